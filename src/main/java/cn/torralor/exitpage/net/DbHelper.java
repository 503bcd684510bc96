/*
 * Opens the local SQLite cache of ads, created at schema version 1 with one table looked up by its
 * numeric mobad_id, and runs queries through the static instance. getInstance must have run before
 * queryById, which reads that static field.
 */
package cn.torralor.exitpage.net;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地广告缓存数据库。
 * 
 */
public final class DbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "ad_cache";

    private static DbHelper instance = null;

    private DbHelper(Context context) {
        super(context, "exitpage.db", null, 1);
    }

    /**
     * 获取Helper的唯一实例，使用第一个调用者的Application Context。
     * 
     * @param context
     *            一个Context
     * @return 从DbHelper返回实例
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 查询mobad_id为mobadId的全部缓存广告
     * 
     * @param mobadId
     * @return 全部列的Cursor，失败时为null
     */
    public static Cursor queryById(int mobadId) {
        try {
            // If getInstance has not run, instance is null, the call throws inside this try, and
            // null comes back like any other query failure; the null column list selects every
            // column.
            return instance.getReadableDatabase().query(TABLE, null, "mobad_id = ?",
                    new String[] { String.valueOf(mobadId) }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // HttpHelper reads the ad id from column 2 and the detail JSON from column 22.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY, mobad_id INTEGER, ad_id TEXT");
        // The 19 filler columns, field3 to field21, pad each row so that, counting _id as 0, ad_id
        // sits at index 2 and detail_json at index 22, 23 columns in all.
        for (int i = 3; i <= 21; i++) {
            sql.append(", field").append(i).append(" TEXT");
        }
        db.execSQL(sql.append(", detail_json TEXT)").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
