/*
 * Requests a URL on its own thread through HttpHelper.getStream only so the server registers the
 * hit; the body is closed unread, and any failure is printed, not passed to the caller.
 */
package cn.torralor.exitpage.net;

import java.io.InputStream;

/**
 * Ping一个url的线程，不读取相应的数据。
 * 
 */
final class PingThread extends Thread {

    private final HttpHelper helper;

    private final String url;

    PingThread(HttpHelper helper, String url) {
        this.helper = helper;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // The stream is null when the status isn't 200.
            InputStream stream = helper.getStream(url, null);
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
