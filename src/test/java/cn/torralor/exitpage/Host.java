package cn.torralor.exitpage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.net.DbHelper;
import cn.torralor.exitpage.net.DeviceInfo;
import cn.torralor.exitpage.net.HttpHelper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host app's part under Robolectric: its active network and its manifest meta-data.
 */
public final class Host {

    private Host() {
    }

    /** Makes a connected network of this type and type name the active one. */
    public static void network(Context context, int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    /** Gives the app manifest meta-data and returns it to be filled. */
    public static Bundle metaData(Context context) {
        Bundle metaData = new Bundle();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).applicationInfo.metaData = metaData;
        return metaData;
    }

    /** Drops the singletons that keep an earlier test's context. */
    public static void reset() {
        for (Class<?> singleton : new Class<?>[] { HttpHelper.class, DbHelper.class,
                DeviceInfo.class, AppConfig.class }) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        HttpHelper.appId = "";
    }

}
