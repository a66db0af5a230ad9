/*
 * Gives the map type choices as a fixed JSON object, through the same adapter interface as the
 * table adapters. The constructor opens the DBManager like the others, yet every method here
 * answers without it. select2 builds the list in memory, and the methods that take SQL return null
 * or 0.
 */
package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地図タイプマスター
 */
public class MtbMapTypes implements ITableAdapter{
    String sql = "";
    DBManager db_mgr;
    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public MtbMapTypes(Context context) {
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select() {
        // Returns the same string as select2, and nothing is queried.
        return this.select2("");
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select2(String where) {

        // This is a fixed list and is never read from the database. The where argument is
        // ignored. The keys are "0", "2" and "3", and "1" is absent, so callers must not assume
        // the keys are contiguous.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(String.valueOf(0),"使用しない");
            jsonObj.put(String.valueOf(2),"Google Map");
            jsonObj.put(String.valueOf(3),"住宅地図(Maps API)");
        } catch (JSONException e) {
            // On failure the trace is printed rather than logged through OperationLog, and
            // whatever was put so far is returned.
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public Cursor select(String sql) {
        // This returns null, so any caller using the cursor through the interface must check for
        // null first.
        return null;
    }

    //------------------------------------------------------------------
    // Insert
    //------------------------------------------------------------------
    public long insert(String sql) {
        // Nothing is executed, and 0 is returned whatever SQL is passed; update and delete behave
        // the same way.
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
