/*
 * Sends debug messages to the Android log under one shared tag, so all of the SDK's output can be
 * filtered together.
 */
package cn.torralor.exitpage.net;

import android.util.Log;

/**
 * 日志工具类，所有日志使用同一个TAG。
 * 
 */
public final class Logger {

    private static final String TAG = "exitpage";

    private Logger() {
    }

    /**
     * 输出一行调试日志
     * 
     * @param message
     *            日志内容
     */
    public static void debug(String message) {
        Log.d(TAG, message);
    }

}
