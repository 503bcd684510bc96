/*
 * Collects device, app and locale values into public fields at construction. Several come from the
 * AppConfig JSON when it has them, and from DeviceInfo or the platform otherwise. toJsonLong and
 * toJsonShort then write the same fields under two different key sets.
 */
package cn.torralor.exitpage.params;

import android.content.Context;
import android.location.Location;

import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.net.DeviceInfo;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求广告的参数
 * 
 */
public final class RequestParams extends BaseParams {
	// lat 地理纬度
	public double latitude;
	// lon 地理经度
	public double longitude;
	// 设备Id
	public String deviceId = "";
	// city_id 城市Id
	public String cityId = "";
	// os 设备操作系统（Android）
	public String os = "Android";
	// pkg 包名
	public String packageName = "";
	// vercode app版本号
	public int versionCode;
	// cpu CPU信息
	public String cpu = "";
	// appkey 应用Id
	public String appKey = "";
	// app_version app本身的版本号
	public String appVersion = "";
	// resolution 屏幕分辨率
	public String resolution = "";
	// network 当前的网络连接情况
	public String network = "";
	// country 国家
	public String country = "";
	// os_version os的版本
	public String osVersion = "";
	// device_model 设备型号
	public String deviceModel = "";
	// 时区
	public int timeZoneOffset;
	// carrier 运营商
	public String carrier = "";
	// is_root 越狱
	public int rooted = 0;
	// language 语言
	public String language = "";
	// channel 渠道
	public String channel = "";
	// 屏幕宽高
	public int screenWidth;
	/**
	 * Filled from DeviceInfo in the constructor. Neither JSON form writes screenWidth or
	 * screenHeight, nor deviceId, cpu or rooted.
	 */
	public int screenHeight;

	/**
	 * The whole body sits in one try. If the config string is not valid JSON, nothing after that
	 * parse runs, and every field keeps its default, such as 0 for coordinates and "" for strings.
	 * A JSONException from a later getString or getInt keeps the fields set before it.
	 */
	public RequestParams(Context context) {
		DeviceInfo dvInfo = DeviceInfo.getInstance(context);
		try {
			AppConfig appcfg = AppConfig.getInstance(context);
			JSONObject configJson = new JSONObject(appcfg.getConfig());
			Location location = dvInfo.getLocation();
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} else {
				latitude = 0;
				longitude = 0;
			}
			cityId = dvInfo.getCityId();

			// The config keys pkg, cpu, appkey, resolution and is_root override device values when
			// present. pkg also decides whose version code and version name are looked up.
			packageName = configJson.has("pkg") ? configJson.getString("pkg")
					: context.getPackageName();
			versionCode = dvInfo.getVersionCode(packageName);
			cpu = configJson.has("cpu") ? configJson.getString("cpu") : "";
			appKey = configJson.has("appkey") ? configJson.getString("appkey")
					: "";

			appVersion = dvInfo.getVersionName(packageName);
			resolution = configJson.has("resolution") ? configJson.getString("resolution") : "" ;
			// Any result from isWifi other than Wi-Fi is labelled "2G/3G".
			network = dvInfo.isWifi() ? "Wi-Fi" : "2G/3G";
			country = Locale.getDefault().getCountry();
			osVersion = android.os.Build.VERSION.RELEASE;
			deviceModel = android.os.Build.MODEL;
			// The raw offset excludes daylight saving, and integer division truncates toward zero:
			// UTC+5:30 (19800000 ms) gives 5, and UTC-3:30 gives -3.
			timeZoneOffset = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);
			carrier = dvInfo.getCarrier();
			if(configJson.has("is_root")){
				rooted =configJson.getInt("is_root");
			}else{
				rooted = DeviceInfo.isRooted() ? 1 : 0;
			}
			language = Locale.getDefault().getLanguage();
			channel = dvInfo.getChannel();

			screenWidth = dvInfo.getScreenWidth();
			screenHeight = dvInfo.getScreenHeight();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 长参数
	 * */
	public final JSONObject toJsonLong() {
		// The long form uses keys such as city_id, access and device_model, and includes appkey
		// but not the time zone.
		JSONObject obj = new JSONObject();
		try {
			obj.put("lat", latitude);
			obj.put("lon", longitude);
			obj.put("city_id", cityId);
			obj.put("os", os);
			obj.put("pkg", packageName);
			obj.put("vercode", versionCode);
			obj.put("appkey", appKey);
			obj.put("sdk_version", "v87");
			obj.put("app_version", appVersion);
			obj.put("resolution", resolution);
			obj.put("access", network);
			obj.put("country", country);
			obj.put("os_version", osVersion);
			obj.put("device_model", deviceModel);
			obj.put("carrier", carrier);
			obj.put("language", language);
			obj.put("channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 短参数
	 * */
	public final JSONObject toJsonShort() {
		// The short form uses abbreviated keys, with the carrier under "sp", the model under
		// "spec" and the time zone as "tz"; appkey is left out.
		JSONObject obj = new JSONObject();
		try {
			obj.put("lat", latitude);
			obj.put("lon", longitude);
			obj.put("city", cityId);
			obj.put("os", os);
			obj.put("os_ver", osVersion);
			obj.put("pkg", packageName);
			obj.put("ver_code", versionCode);
			obj.put("sdk_ver", "v87");
			obj.put("app_ver", appVersion);
			obj.put("r", resolution);
			obj.put("network", network);
			obj.put("country", country);
			obj.put("spec", deviceModel);

			obj.put("tz", timeZoneOffset);
			obj.put("sp", carrier);
			obj.put("lang", language);
			obj.put("channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}
