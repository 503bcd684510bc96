/*
 * Lazily builds one shared holder of the application context and reads the SDK's JSON
 * configuration string from private preferences on every call, so later writes to those
 * preferences are seen without rebuilding the instance.
 */
package cn.torralor.exitpage.common;

import android.content.Context;

/**
 * 应用配置，保存在SharedPreferences "exitpage" 的 "config" 中。
 * 
 */
public final class AppConfig {

    private static AppConfig instance = null;

    private Context appContext;

    private AppConfig() {
    }

    /**
     * 获取唯一实例，使用第一个调用者的Application Context。
     * 
     * @param context
     *            一个Context
     * @return 从AppConfig返回实例
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
            // Keeping the application context, not the caller's, stops the static field from
            // holding an Activity.
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * @return 应用配置JSON，没有时为 "{}"
     */
    public String getConfig() {
        return appContext.getSharedPreferences("exitpage", Context.MODE_PRIVATE)
                .getString("config", "{}");
    }

}
