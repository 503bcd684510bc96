/*
 * Exercises HttpHelper against a local MockWebServer under Robolectric: gzip and charset decoding,
 * query and form encoding, status handling, background pings, cached ad reports, network checks,
 * the User-Agent built from APPID meta-data, and proxy use off Wi-Fi. Each test queues its
 * responses first, calls the helper, then takes the recorded requests in order to check path,
 * headers and body.
 */
package cn.torralor.exitpage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import cn.torralor.exitpage.Host;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private final MockWebServer server = new MockWebServer();

    private Context context;

    private HttpHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singletons keep the first caller's context; without this reset the helper would
        // still point at an earlier test's application.
        Host.reset();
        Host.network(context, ConnectivityManager.TYPE_WIFI, "WIFI");
        Host.metaData(context).putInt("APPID", 77);
        helper = HttpHelper.getInstance(context);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // The proxy test sets these system properties, and clearing them keeps later tests on
        // direct connections.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static Buffer gzip(String text, String charset) throws Exception {
        Buffer body = new Buffer();
        // Closing the stream writes the gzip trailer before the buffer is returned; left open, the
        // body would be truncated.
        try (GZIPOutputStream out = new GZIPOutputStream(body.outputStream())) {
            out.write(text.getBytes(Charset.forName(charset)));
        }
        return body;
    }

    @Test
    public void getTextAppendsParamsAndDecodesTheBody() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=GBK")
                .setHeader("Content-Encoding", "gzip").setBody(gzip("广告\n第二行", "GBK")));
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));

        // The GBK charset is taken from Content-Type and the gzip body is unpacked; the expected
        // value shows lines joined with no separator, so the newline is dropped.
        assertEquals("广告第二行", helper.getText(url("/ad"), Collections.singletonMap("q", "a b")));
        // With no query in the URL, "?" is still added and then "&" before each pair, and the
        // space in "a b" becomes "+". The 404 below gives "", not its body.
        assertEquals("/ad?&q=a+b", server.takeRequest().getPath());
        assertEquals("ok", helper.getText(url("/ad?x=1"), Collections.singletonMap("q", "1")));
        assertEquals("/ad?x=1&q=1", server.takeRequest().getPath());
        assertEquals("", helper.getText(url("/gone"), null));
    }

    @Test
    public void postFormSendsUtf8FormAndRefusesNonStringValues() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));

        assertEquals("posted", helper.postForm(url("/form"), Collections.singletonMap("name", "广告 1")));
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // "广告 1" is sent as its UTF-8 bytes, percent-encoded, with the space as "+".
        assertEquals("name=%E5%B9%BF%E5%91%8A+1", request.getBody().readUtf8());

        // An Integer value is rejected with the message "Net Exception" instead of being turned
        // into text.
        Exception e = assertThrows(Exception.class,
                () -> helper.postForm(url("/form"), Collections.singletonMap("n", 1)));
        assertEquals("Net Exception", e.getMessage());
    }

    @Test
    public void getStreamUnzipsTheBodyAndGivesNullOffStatus200() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip")
                .setBody(gzip("plain", "UTF-8")));
        server.enqueue(new MockResponse().setResponseCode(404));

        try (InputStream in = helper.getStream(url("/s"), null)) {
            assertEquals("plain", new String(in.readAllBytes(), "UTF-8"));
        }
        // The 404 reply yields null instead of a stream, which is why PingThread checks before
        // closing.
        assertNull(helper.getStream(url("/s"), null));
    }

    @Test
    public void postForStatusGivesTheServersStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setResponseCode(404));

        // Success and error codes both come back as the plain status number, with no exception for
        // 404.
        assertEquals(201, helper.postForStatus(url("/st"), Collections.singletonMap("a", "b")));
        assertEquals(404, helper.postForStatus(url("/st"), Collections.singletonMap("a", "b")));
    }

    @Test
    public void pingAsyncGetsTheUrlOnItsOwnThread() throws Exception {
        // An empty URL is expected to produce no request at all.
        helper.pingAsync("");
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse());
        helper.pingAsync(url("/ping"));
        // The ping runs on another thread, so the test waits up to five seconds for it to arrive.
        assertEquals("/ping", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // Let the thread read its reply before the server shuts down.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PingThread) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void reportCachedUrlGetsTheCachedAdsUrlOfItsType() throws Exception {
        // The first getWritableDatabase runs DbHelper.onCreate, which creates the ad_cache table
        // that the inserts need.
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        String insert = "INSERT INTO ad_cache (mobad_id, ad_id, detail_json) VALUES (?, ?, ?)";
        db.execSQL(insert, new Object[] { 7, "ad7", new JSONObject().put("report_url", url("/report"))
                .put("boot_screen_report_url", url("/boot")).toString() });
        // Row 8's detail is not JSON, so its report links parse to empty and no ping should be
        // sent for it.
        db.execSQL(insert, new Object[] { 8, "ad8", "not json" });
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        // Type 0 pings report_url and type 1 pings boot_screen_report_url of the ad cached under
        // mobad_id 7.
        helper.reportCachedUrl(7, 0);
        assertEquals("/report", server.takeRequest().getPath());
        helper.reportCachedUrl(7, 1);
        assertEquals("/boot", server.takeRequest().getPath());
        // Type 2, the unparsable row 8 and the absent id 9 send nothing, so the count stays at
        // two.
        helper.reportCachedUrl(7, 2);
        helper.reportCachedUrl(8, 0);
        helper.reportCachedUrl(9, 0);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void networkChecksTellWifiMobileAndNone() {
        assertTrue(HttpHelper.isWifiConnected(context));
        assertTrue(HttpHelper.isNetworkConnected(context));

        Host.network(context, ConnectivityManager.TYPE_MOBILE, "MOBILE");
        assertFalse(HttpHelper.isWifiConnected(context));
        assertTrue(HttpHelper.isNetworkConnected(context));

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(HttpHelper.isWifiConnected(context));
        assertFalse(HttpHelper.isNetworkConnected(context));
    }

    @Test
    public void requestsCarryTheAppIdAndGoThroughTheProxyOffWifi() throws Exception {
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        server.enqueue(new MockResponse().setBody("direct"));
        server.enqueue(new MockResponse().setBody("proxied"));

        assertEquals("direct", helper.getText(url("/ua"), null));
        RecordedRequest direct = server.takeRequest();
        assertEquals("GET /ua HTTP/1.1", direct.getRequestLine());
        // The agent embeds the APPID meta-data value 77 set in setUp.
        assertEquals("Apache-HttpClient/Sample Ads (77 v87)", direct.getHeader("User-Agent"));

        Host.network(context, ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // The .invalid host cannot resolve, so once the network is mobile the reply can only come
        // from the mock server acting as HTTP proxy, which receives the absolute URL in the
        // request line.
        assertEquals("proxied", helper.getText("http://ads.invalid/ad", null));
        assertEquals("GET http://ads.invalid/ad HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void requestsKeepTheDefaultAgentWithoutAnAppId() throws Exception {
        server.enqueue(new MockResponse().setBody("no block"));
        server.enqueue(new MockResponse().setBody("no key"));

        // With no meta-data bundle there is no APPID, and no User-Agent header is expected.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).applicationInfo.metaData = null;
        assertEquals("no block", helper.getText(url("/ua"), null));
        assertNull(server.takeRequest().getHeader("User-Agent"));
        // An empty bundle, present but without an APPID key, must also leave the header out.
        Host.metaData(context);
        assertEquals("no key", helper.getText(url("/ua"), null));
        assertNull(server.takeRequest().getHeader("User-Agent"));
    }

}
