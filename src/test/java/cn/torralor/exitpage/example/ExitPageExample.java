package cn.torralor.exitpage.example;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.torralor.exitpage.Host;
import cn.torralor.exitpage.net.HttpHelper;
import cn.torralor.exitpage.params.RequestParams;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests an ad as a host app does, with Robolectric as the host. Start the stand-in server with
 * {@code java stubs/AdServer.java 8080}, then
 * {@code mvn -q test -Dtest=ExitPageExample -Dserver=http://127.0.0.1:8080}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitPageExample {

    @Test
    public void requestAnAd() throws Exception {
        // The host app's part: its network and its manifest meta-data.
        Context context = RuntimeEnvironment.getApplication();
        Host.network(context, ConnectivityManager.TYPE_WIFI, "WIFI");
        Bundle metaData = Host.metaData(context);
        metaData.putInt("APPID", 123);
        metaData.putString("CHANNEL", "example");

        String server = System.getProperty("server", "http://127.0.0.1:8080");
        RequestParams params = new RequestParams(context);
        HttpHelper http = HttpHelper.getInstance(context);
        System.out.println("POST reply: " + http.postForm(server + "/ad", form(params.toJsonLong())));
        System.out.println("GET reply: " + http.getText(server + "/ad", form(params.toJsonShort())));
    }

    /** Each parameter as a form field. */
    private static Map<String, String> form(JSONObject json) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            form.put(key, json.optString(key));
        }
        return form;
    }

}
