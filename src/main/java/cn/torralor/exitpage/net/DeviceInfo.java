/*
 * Gathers device and app facts for ad requests through the one application context kept by a
 * lazily built singleton: last known location, GSM area code, package versions, Wi-Fi state, a
 * root check, carrier, the manifest CHANNEL value and screen size. Several getters turn a failed
 * system lookup into a fixed fallback of null, "" or 0 after printing the stack trace, so callers
 * get a value instead of an exception; getCarrier and the screen getters have no such guard. The
 * Wi-Fi check is handed to HttpHelper with the kept context.
 */
package cn.torralor.exitpage.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;

/**
 * 设备信息：位置、基站、应用版本、网络、运营商、渠道和屏幕。
 * 
 */
public final class DeviceInfo {

    private static DeviceInfo instance = null;

    private Context appContext;

    private DeviceInfo() {
    }

    /**
     * 获取唯一实例，使用第一个调用者的Application Context。
     * 
     * @param context
     *            一个Context
     * @return 从DeviceInfo返回实例
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo();
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * @return 网络定位的最后位置，没有时为GPS的，都没有或无权限时为null
     */
    public Location getLocation() {
        // The catch turns a SecurityException from missing location permission, or a null
        // LocationManager, into a null result.
        try {
            LocationManager locationManager = (LocationManager) appContext
                    .getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network fix is tried first and GPS only as a fallback, so any cached network fix
            // is taken even when a GPS fix exists.
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            return location;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 当前GSM基站的位置区码，未知时为 ""
     */
    @SuppressWarnings("deprecation")
    public String getCityId() {
        try {
            // A null or non-GSM cell location falls through to "", as does any exception from the
            // telephony lookup.
            CellLocation cell = telephony().getCellLocation();
            // getLac() is -1 when the area code is unknown.
            if (cell instanceof GsmCellLocation && ((GsmCellLocation) cell).getLac() != -1) {
                return String.valueOf(((GsmCellLocation) cell).getLac());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @return 包pkg的版本号，找不到时为0
     */
    @SuppressWarnings("deprecation")
    public int getVersionCode(String pkg) {
        try {
            // versionCode is the deprecated int form; a package that is not installed gives 0
            // instead of an exception.
            return appContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * @return 包pkg的版本名，找不到时为 ""
     */
    public String getVersionName(String pkg) {
        try {
            String versionName = appContext.getPackageManager().getPackageInfo(pkg, 0).versionName;
            // A package may have no versionName, so null is mapped to "" just like a missing
            // package.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return 是否是wifi网络
     */
    public boolean isWifi() {
        return HttpHelper.isWifiConnected(appContext);
    }

    /**
     * @return /system/bin、/system/xbin或/sbin中是否有su
     */
    public static boolean isRooted() {
        for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/" }) {
            // Only the presence of an su file in these directories is checked, not whether it can
            // run.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 运营商名称
     */
    public String getCarrier() {
        return telephony().getNetworkOperatorName();
    }

    /**
     * @return manifest meta-data "CHANNEL"，没有时为 ""
     */
    public String getChannel() {
        try {
            Bundle metaData = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey("CHANNEL")) {
                // String.valueOf accepts any stored type, so an integer CHANNEL such as 5 comes
                // back as "5".
                return String.valueOf(metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @return 屏幕宽度（像素）
     */
    public int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return 屏幕高度（像素）
     */
    public int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

}
