/*
 * Checks how RequestParams fills its fields from two sources: the JSON config stored in the
 * exitpage preferences and device values read through the shadowed Android services. One test
 * shows config values taking precedence, one shows device values used when no config is stored,
 * and one shows a config that is not JSON leaving fields empty. toJsonLong and toJsonShort are
 * checked for the keys each carries.
 */
package cn.torralor.exitpage.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.torralor.exitpage.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Clearing the singletons binds AppConfig and DeviceInfo to this test's application, and
		// an active Wi-Fi network gives the access field a known value.
		Host.reset();
		Host.network(context, ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	private void config(String config) {
		// commit writes synchronously, so the value is stored before RequestParams reads it
		// through AppConfig.
		context.getSharedPreferences("exitpage", Context.MODE_PRIVATE).edit()
				.putString("config", config).commit();
	}

	private static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void configValuesWinOverTheDevices() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.versionCode = 5;
		other.versionName = "5.0";
		// Installing the other package lets version lookups for the configured pkg succeed, giving
		// 5 and "5.0".
		shadowOf(context.getPackageManager()).installPackage(other);
		config("{\"pkg\":\"com.example.other\",\"cpu\":\"arm64\",\"appkey\":\"key1\","
				+ "\"resolution\":\"720x1280\",\"is_root\":1}");

		RequestParams params = new RequestParams(context);
		assertEquals("arm64", params.cpu);
		assertEquals(1, params.rooted);
		JSONObject longJson = params.toJsonLong();
		assertEquals("com.example.other", longJson.getString("pkg"));
		assertEquals(5, longJson.getInt("vercode"));
		assertEquals("5.0", longJson.getString("app_version"));
		assertEquals("key1", longJson.getString("appkey"));
		assertEquals("720x1280", longJson.getString("resolution"));
		// tz appears only in the short form and appkey only in the long one.
		assertFalse(longJson.has("tz"));
		JSONObject shortJson = params.toJsonShort();
		assertTrue(shortJson.has("tz"));
		assertFalse(shortJson.has("appkey"));
	}

	@Test
	public void deviceValuesFillTheParamsWithoutConfig() throws Exception {
		ShadowLocationManager locations = shadowOf(
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location("gps", 1, 2));
		// Both providers have fixes; the network one at 31.2, 121.5 is expected to win over GPS at
		// 1, 2.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				location("network", 31.2, 121.5));
		GsmCellLocation cell = new GsmCellLocation();
		// Area code 4321 is expected back as the string city_id "4321".
		cell.setLacAndCid(4321, 1);
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setNetworkOperatorName("Carrier");
		// The app's own package info is edited in place, because with no pkg in config the version
		// is read for this package.
		PackageInfo own = shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName());
		own.versionCode = 3;
		own.versionName = "3.1";
		Host.metaData(context).putString("CHANNEL", "store");

		JSONObject json = new RequestParams(context).toJsonLong();
		assertEquals(31.2, json.getDouble("lat"), 0);
		assertEquals(121.5, json.getDouble("lon"), 0);
		assertEquals("4321", json.getString("city_id"));
		assertEquals(context.getPackageName(), json.getString("pkg"));
		assertEquals(3, json.getInt("vercode"));
		assertEquals("3.1", json.getString("app_version"));
		assertEquals("Wi-Fi", json.getString("access"));
		assertEquals("Carrier", json.getString("carrier"));
		assertEquals("store", json.getString("channel"));

		// Without a network location the GPS one is taken; a mobile network is "2G/3G".
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		Host.network(context, ConnectivityManager.TYPE_MOBILE, "MOBILE");
		RequestParams params = new RequestParams(context);
		assertEquals(1, params.latitude, 0);
		assertEquals("2G/3G", params.network);
	}

	@Test
	public void configThatIsNotJsonLeavesTheFieldsEmpty() {
		// A config that is not JSON leaves even device-derived fields such as network at their
		// empty defaults, not only the config ones.
		config("not json");

		RequestParams params = new RequestParams(context);
		assertEquals("", params.packageName);
		assertEquals(0, params.versionCode);
		assertEquals("", params.network);
	}

}
