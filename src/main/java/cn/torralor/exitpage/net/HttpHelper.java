/*
 * Wraps Apache HttpClient for text GETs, form POSTs and streamed GETs, and adds connectivity
 * checks and ad report calls. Each method that sends a request builds a fresh client through
 * createClient. That client gets timeouts, the system proxy when not on Wi-Fi, and a user agent
 * carrying appId. fetchBody, postForm and postForStatus shut that client's connection manager down
 * when done. getStream keeps it open on a 200 so the returned stream can still be read. A single
 * instance made by getInstance holds the application context that createClient and reportCachedUrl
 * read.
 */
package cn.torralor.exitpage.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.text.TextUtils;

import cn.torralor.exitpage.params.AdRecord;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Http助手类，封装了基础的Http操作，包括POST，GET，流下载等。
 * 
 */
public final class HttpHelper {

    /**
     * Static and shared by every caller and thread. Once it holds a non-empty value, set directly
     * or from the manifest APPID meta-data, createClient reuses it without looking it up again.
     */
    public static String appId = "";

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static HttpHelper instance = null;

    /**
     * Set only inside getInstance, so the non-static request methods depend on getInstance having
     * run before them.
     */
    private Context appContext;

    private HttpHelper() {
    }

    /**
     * 获取Helper的唯一实例。
     * 
     * @param context
     *            一个Context
     * @return 从HttpHelper返回实例
     */
    public static HttpHelper getInstance(Context context) {
        // Only the first call's context is used. Later calls return the existing instance and
        // ignore their argument. The application context is kept, not the Context passed in.
        if (instance == null) {
            instance = new HttpHelper();
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * 创建一个HttpClient对象
     * 
     * @return
     */
    private HttpClient createClient() {

        // A new client is built on every call, so connections are not pooled across requests.
        HttpClient httpClient = null;
        try {
            BasicHttpParams param = new BasicHttpParams();
            // Timeouts in milliseconds: 2000 to obtain a connection from the manager, 10000 to
            // connect, and 20000 of silence while reading.
            ConnManagerParams.setTimeout(param, 2000L);
            HttpConnectionParams.setConnectionTimeout(param, 10000);
            HttpConnectionParams.setSoTimeout(param, 20000);
            HttpProtocolParams.setVersion(param, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(param,
                    "UTF-8");
            HttpClientParams.setRedirecting(param, true);
            HttpConnectionParams.setTcpNoDelay(param, true);

            // Only plain http on port 80 is registered in this registry.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // ----添加http协议
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
                    param, schemeRegistry);
            httpClient = new DefaultHttpClient(connectionManager, param);
        } catch (Exception e) {
            // If building the configured client throws, a default client is returned at once,
            // without the timeouts, proxy and user agent set below.
            return new DefaultHttpClient();
        }

        // 非WiFi网络时使用系统代理
        if (!isWifiConnected(appContext)) {
            // A null or empty system proxy host means no proxy route is set and requests go
            // direct.
            String proxyHost = Proxy.getDefaultHost();
            if (proxyHost != null && !proxyHost.equals("")) {
                int port = Proxy.getDefaultPort();
                HttpHost proxy = new HttpHost(proxyHost, port);
                httpClient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        try {
            // 把APPID 附加到头部UA上
            if (TextUtils.isEmpty(appId)) {
                // The lookup runs only while appId is empty. No meta-data, no APPID in it or a
                // NameNotFoundException leaves it empty, and the default agent stays in place.
                Bundle metaData = appContext
                        .getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(),
                                PackageManager.GET_META_DATA).metaData;
                // Any meta-data type is accepted, because String.valueOf turns a numeric APPID
                // such as 12345 into "12345".
                if (metaData != null && metaData.get("APPID") != null) {
                    appId = String.valueOf(metaData.get("APPID"));
                }
            }
            // Example: appId "12345" gives the agent "Apache-HttpClient/Sample Ads (12345 v87)".
            if (!TextUtils.isEmpty(appId)) {
                HttpProtocolParams.setUserAgent(httpClient.getParams(),
                        "Apache-HttpClient/Sample Ads (" + appId
                                + " v87)");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing
        }
        return httpClient;

    }

    /**
     * Performs a GET on a finished URL and returns the whole body as one string; getText is its
     * caller here. A non-200 status returns an empty string rather than throwing. Any failure is
     * rethrown as "Net Exception" with the cause attached.
     */
    @SuppressWarnings("deprecation")
    private String fetchBody(String url) throws Exception {
        StringBuffer docBuffer = new StringBuffer();
        HttpClient httpClient = null;
        InputStream responseStream = null;
        BufferedReader br = null;
        try {
            httpClient = createClient();
            HttpGet request = new HttpGet(url);
            // Offers gzip; the Content-Encoding check below decides whether the body actually gets
            // unzipped.
            request.addHeader("Accept-Encoding", "gzip");
            HttpResponse httpResponse = httpClient.execute(request);
            // Used when no Content-Type header names a charset.
            String charset = "utf-8";

            Header[] contentTypes = httpResponse.getHeaders("Content-Type");
            if (contentTypes != null) {
                for (Header contentType : contentTypes) {
                    String content = contentType.getValue();
                    if (content == null || content.equals("")) {
                        continue;
                    }
                    // Example: "text/html; Charset=GBK" splits into "text/html" and "
                    // Charset=GBK". Trimming and lowercasing gives "charset=gbk", so charset
                    // becomes "gbk". The break leaves only this header's loop, so a later
                    // Content-Type header with a charset overrides it.
                    String[] parts = content.split(";");
                    if (parts != null) {
                        for (String part : parts) {
                            if (part.trim().toLowerCase().startsWith("charset=")) {
                                charset = part.trim().toLowerCase()
                                        .replace("charset=", "");
                                break;
                            }
                        }
                    }
                }
            }

            // 设置使用gzip压缩
            String encoding = null;
            Header[] contentEncodings = httpResponse
                    .getHeaders("Content-Encoding");
            if (contentEncodings != null) {
                for (Header contentEncoding : contentEncodings) {
                    if (contentEncoding.getValue() == null
                            || contentEncoding.getValue().equals("")) {
                        continue;
                    }
                    // The last non-empty Content-Encoding header wins.
                    encoding = contentEncoding.getValue();
                }
            }
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseStream = httpResponse.getEntity().getContent();
                // Only the exact value "gzip" wraps the stream in a decompressor; any other value
                // is read as is.
                if (encoding != null
                        && encoding.equals("gzip")) {
                    responseStream = new GZIPInputStream(responseStream);
                }
                br = new BufferedReader(new InputStreamReader(responseStream,
                        charset));
                String line;
                // readLine strips line terminators and none are added back, so a body "a\nb" comes
                // out as "ab".
                while ((line = br.readLine()) != null) {
                    docBuffer.append(line);
                }
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and decoding errors all surface under this one message, with the
            // original kept as the cause.
            throw new Exception("Net Exception", e);
        } finally {
            // The reader is closed first, then the raw stream, then the connection manager, which
            // releases the connection this request used.
            if (br != null) {
                br.close();
            }
            if (responseStream != null) {
                responseStream.close();
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return docBuffer.toString();
    }

    /**
     * 判断网络是否是wifi连接
     * 
     * @param context
     *            an Activity or Application Context
     * @return boolean 是否是wifi网络
     */
    public static boolean isWifiConnected(Context context) {
        boolean wifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null) {
                // Compares the network type name exactly with "WIFI". A missing service or no
                // active network yields false, and createClient then tries the system proxy.
                wifiConnected = networkInfo.getTypeName().equals("WIFI");
            }
        }
        return wifiConnected;
    }

    /**
     * 检查网络是否连通的有效方法
     * 
     * @param context
     *            an Activity or Application Context
     * @return boolean
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * 通过POST方式访问Http请求
     * 
     * @param url
     *            web service的URL地址
     * @param paramsMap
     *            表单参数
     * @return 返回string类型的字符串
     * @throws Exception
     */
    public final String postForm(String url, Map paramsMap) throws Exception {
        // Response handling is the same as in fetchBody, but paramsMap is sent as a UTF-8
        // url-encoded form body. A non-200 status gives an empty string. A null map or a
        // non-String value fails inside the try and is rethrown as "Net Exception".
        StringBuffer docBuffer = new StringBuffer();
        HttpClient httpClient = null;
        InputStream responseStream = null;
        BufferedReader br = null;
        try {
            httpClient = createClient();
            HttpPost request = new HttpPost(url);
            request.addHeader("Accept-Encoding", "gzip");
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            Iterator<String> itr = paramsMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                // Field order in the body follows whatever order the map's keySet yields.
                data.add(new BasicNameValuePair(key, (String) paramsMap.get(key)));
            }
            request.setEntity(new UrlEncodedFormEntity(data, "utf-8"));
            HttpResponse httpResponse = httpClient.execute(request);
            String charset = "utf-8";

            // The charset and gzip detection below repeats fetchBody's step for step, so both
            // methods decode responses the same way only while they are changed together.
            Header[] contentTypes = httpResponse.getHeaders("Content-Type");
            if (contentTypes != null) {
                for (Header contentType : contentTypes) {
                    String content = contentType.getValue();
                    if (content == null || content.equals("")) {
                        continue;
                    }
                    String[] parts = content.split(";");
                    if (parts != null) {
                        for (String part : parts) {
                            if (part.trim().toLowerCase().startsWith("charset=")) {
                                charset = part.trim().toLowerCase()
                                        .replace("charset=", "");
                                break;
                            }
                        }
                    }
                }
            }

            // 设置使用gzip压缩
            String encoding = null;
            Header[] contentEncodings = httpResponse
                    .getHeaders("Content-Encoding");
            if (contentEncodings != null) {
                for (Header contentEncoding : contentEncodings) {
                    if (contentEncoding.getValue() == null
                            || contentEncoding.getValue().equals("")) {
                        continue;
                    }
                    encoding = contentEncoding.getValue();
                }
            }
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseStream = httpResponse.getEntity().getContent();
                if (encoding != null
                        && encoding.equals("gzip")) {
                    responseStream = new GZIPInputStream(responseStream);
                }
                br = new BufferedReader(new InputStreamReader(responseStream,
                        charset));
                String line;
                while ((line = br.readLine()) != null) {
                    docBuffer.append(line);
                }
            }
        } catch (Exception e) {
            throw new Exception("Net Exception", e);
        } finally {
            if (br != null) {
                br.close();
            }
            if (responseStream != null) {
                responseStream.close();
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return docBuffer.toString();
    }

    /**
     * 上报本地缓存链接数据
     * 
     * @param mobadId
     * @param type
     */
    public final void reportCachedUrl(int mobadId, int type) {

        try {

            // Called for its effect before the static queryById call; the returned instance is not
            // kept.
            DbHelper.getInstance(appContext);

            AdRecord ar = null;
            Cursor c = DbHelper.queryById(mobadId);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Each row builds a fresh record and overwrites ar, so with several rows only
                    // the last row's URLs are used. A null or empty cursor leaves ar null, and no
                    // report is sent.
                    do {
                        ar = new AdRecord();
                        // Columns 2 and 22 are read by position, so this relies on the column
                        // order of the cursor queryById returns. parseDetail runs only after
                        // detailJson has been set.
                        ar.adId = c.getString(2);
                        ar.detailJson = c.getString(22);
                        ar.parseDetail();
                    } while (c.moveToNext());
                }

                c.close();
            }

            String url = "";
            if (ar != null) {
                // Type 0 selects reportUrl and type 1 bootScreenReportUrl. Any other value leaves
                // url empty, so no request is made.
                if (type == 0) {
                    url = ar.reportUrl;
                } else if (type == 1) {
                    url = ar.bootScreenReportUrl;
                }

            }

            if (!TextUtils.isEmpty(url)) {
                // Only the request matters here. The returned stream is closed unread.
                InputStream reportStream = getStream(url, null);
                if (reportStream != null) {
                    reportStream.close();
                }
            }

        } catch (Exception e) {
            // Database and network errors are printed and swallowed, and the caller gets no
            // signal.
            e.printStackTrace();
        }

    }

    /**
     * 异步Ping一个url，但是不接受相应的数据
     * 
     * @param url
     */
    public final void pingAsync(String url) {
        // A null or empty url starts no thread. Otherwise each call starts a new PingThread and
        // returns without waiting for it.
        if (!TextUtils.isEmpty(url)) {
            new PingThread(this, url).start();
        }
    }

    /**
     * GET 访问 URL 返回一个InputStream
     * 
     * @param url
     *            待访问的URL
     * @param paramsMap
     *            GET的参数
     * @return 返回InputStream
     * @throws Exception
     */
    public final InputStream getStream(String url, Map paramsMap)
            throws Exception {
        // On a 200 response the caller owns the returned stream. The client is left open on
        // success because the stream reads from its connection. Any other status shuts the client
        // down and returns null.
        InputStream retResult = null;
        HttpClient httpClient = null;
        try {
            httpClient = createClient();
            // Appends "&key=value" pairs, URL-encoding values in UTF-8 and adding keys as they
            // are. Example: url "/p" with {a: "x y"} becomes "/p?&a=x+y", and url "/p?z=1" becomes
            // "/p?z=1&a=x+y". A null value makes URLEncoder throw, and the catch below rethrows
            // it.
            if (paramsMap != null) {
                StringBuffer paramsBuffer = new StringBuffer();
                Iterator<String> itr = paramsMap.keySet().iterator();
                while (itr.hasNext()) {
                    String key = itr.next();
                    String value = (String) paramsMap.get(key);
                    paramsBuffer
                            .append("&" + key + "="
                                    + URLEncoder.encode(value, "utf-8"));
                }
                if (!url.contains("?")) {
                    url = url + "?" + paramsBuffer.toString();
                } else {
                    url = url + paramsBuffer.toString();
                }
            }
            Logger.debug("doGetAsInputstream URL:" + url);
            HttpGet request = new HttpGet(url);
            request.addHeader("Accept-Encoding", "gzip");
            HttpResponse httpResponse = httpClient.execute(request);
            // 设置使用gzip压缩
            String encoding = null;
            Header[] contentEncodings = httpResponse
                    .getHeaders("Content-Encoding");
            if (contentEncodings != null) {
                for (Header contentEncoding : contentEncodings) {
                    if (contentEncoding.getValue() == null
                            || contentEncoding.getValue().equals("")) {
                        continue;
                    }
                    encoding = contentEncoding.getValue();
                }
            }

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                retResult = httpResponse.getEntity().getContent();
                if (encoding != null
                        && encoding.equals("gzip")) {
                    retResult = new GZIPInputStream(retResult);
                }
            } else {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            // close open InputStream
            if (retResult != null) {
                retResult.close();
            }
            // 关闭client
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            throw new Exception("Net Exception", e);
        }
        return retResult;
    }

    /**
     * GET 访问 URL 返回一个String字符串
     * 
     * @param url
     *            待访问的URL
     * @param paramsMap
     *            GET的参数
     * @return 返回string类型的字符串
     * @throws Exception
     */
    public final String getText(String url, Map paramsMap) throws Exception {
        try {
            // Builds the query the same way as getStream: url "/p" with {a: "1"} becomes
            // "/p?&a=1". fetchBody already wraps its failures as "Net Exception", so a network
            // error reaches the caller wrapped twice, with the real cause two levels down.
            if (paramsMap != null) {
                StringBuffer paramsBuffer = new StringBuffer();
                Iterator<String> itr = paramsMap.keySet().iterator();
                while (itr.hasNext()) {
                    String key = itr.next();
                    String value = (String) paramsMap.get(key);
                    paramsBuffer
                            .append("&" + key + "="
                                    + URLEncoder.encode(value, "utf-8"));
                }
                if (!url.contains("?")) {
                    url = url + "?" + paramsBuffer.toString();
                } else {
                    url = url + paramsBuffer.toString();
                }
            }
            Logger.debug("getUrl--->" + url);
            return fetchBody(url);
        } catch (Exception e) {
            throw new Exception("Net Exception", e);
        }
    }

    /**
     * 通过POST方式访问Http请求，并返回HTTPStatus的Code
     * 
     * @param url
     *            web service的URL地址
     * @param paramsMap
     *            表单参数
     * @return HTTP状态码
     * @throws Exception
     */
    public final int postForStatus(String url, Map paramsMap) throws Exception {

        // Sends the same form body as postForm but reads only the status line. Any status, such as
        // 404, is returned as a number rather than thrown. The initial 0 is never returned,
        // because a failure before the status is read throws instead.
        int code = 0;

        HttpClient httpClient = null;
        try {
            httpClient = createClient();
            HttpPost request = new HttpPost(url);
            request.addHeader("Accept-Encoding", "gzip");
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            Iterator<String> itr = paramsMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                data.add(new BasicNameValuePair(key, (String) paramsMap.get(key)));
            }
            request.setEntity(new UrlEncodedFormEntity(data, "utf-8"));
            HttpResponse httpResponse = httpClient.execute(request);

            code = httpResponse.getStatusLine().getStatusCode();

        } catch (Exception e) {
            throw new Exception("Net Exception", e);
        } finally {

            if (httpClient != null) {
                // The body is never read; shutting the connection manager down releases the
                // connection either way.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return code;
    }

}
