/*
 * Supplies a fixed set of delivery cancellation reasons as a JSON object, through the same adapter
 * interface as the database-backed tables. The constructor still fetches and opens the DBManager,
 * but no method here uses it. Only select() and select2 return data; the methods that take SQL
 * return null or 0.
 */
package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送取消理由マスター
 */
public class MtbCancelReasons implements ITableAdapter {
    String sql = "";
    DBManager db_mgr;

    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public MtbCancelReasons(Context context) {
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select() {
        // select() and select2 return the same string, {"1":"不在",...,"6":"先方都合"}.
        return this.select2("");
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select2(String where) {
        // This is a fixed list and is never read from the database. The where argument is
        // ignored, and keys "1" to "6" map to cancel-reason labels.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(String.valueOf(1),"不在");
            jsonObj.put(String.valueOf(2),"住所不明");
            jsonObj.put(String.valueOf(3),"住所違い");
            jsonObj.put(String.valueOf(4),"受け取り拒否");
            jsonObj.put(String.valueOf(5),"品切れ");
            jsonObj.put(String.valueOf(6),"先方都合");
        } catch (JSONException e) {
            // A failure here is only printed as a stack trace rather than sent to OperationLog,
            // and the object built so far is still returned.
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public Cursor select(String sql) {
        // This always returns null, so callers going through the interface must check for null
        // before using the cursor.
        return null;
    }

    //------------------------------------------------------------------
    // Insert
    //------------------------------------------------------------------
    public long insert(String sql) {
        // The SQL is ignored and 0 is returned, so nothing is written to the table; update and
        // delete behave the same way.
        return 0;
    }

    //------------------------------------------------------------------
    // Update
    //------------------------------------------------------------------
    public long update(String sql) {
        return 0;
    }

    //------------------------------------------------------------------
    // Delete
    //------------------------------------------------------------------
    public long delete(String sql) {
        return 0;
    }

    //------------------------------------------------------------------
    // Close
    //------------------------------------------------------------------
    public void close() {

    }
}
