/*
 * Reads the dtb_routes table through the DBManager obtained in the constructor and turns the rows
 * into a JSON string. The raw select, insert, update and delete methods pass caller-written SQL
 * straight to that manager. The constructor must run first, because it sets the context on the
 * manager and opens it for every other method. select() and select2 share the sql field, which
 * each select2 call rebuilds from scratch, so its value reflects only the latest query.
 */
package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DtbRoutes implements ITableAdapter{
    /**
     * Rebuilt on every select2 call; the methods taking a SQL argument never read or write it.
     */
    String sql = "";
    DBManager db_mgr;

    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public DtbRoutes(Context context) {
        // The manager gets this context and is opened here, before any query, so the adapter is
        // ready for use as soon as it is constructed.
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select() {
        // An empty string makes select2 skip the WHERE clause and return every row.
        return this.select2("");
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select2(String where) {
        // The where argument is appended verbatim after WHERE. Pass a complete condition without
        // the keyword, for example "`no` = 3".
        this.sql = "SELECT `_id`, `date`, `no`, `created`, `modified` FROM dtb_routes";
        if (!"".equals(where)) {
            this.sql += " WHERE " + where;
        }
        Cursor c = db_mgr.raw_query(this.sql);
        // No rows yields an empty string rather than an empty JSON object, so callers must check
        // for "" before parsing.
        if (c.getCount() <= 0) return "";

        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    JSONObject json = new JSONObject();
                    json.put("_id", c.getInt(0));
                    json.put("date", c.getString(1));
                    json.put("no", c.getInt(2));
                    json.put("created", c.getString(3));
                    json.put("modified", c.getString(4));
                    jsonArray.put(json);
                }
                // The result has the shape
                // {"Routes":[{"_id":1,"date":"...","no":3,"created":"...","modified":"..."}]},
                // with one array element per row in cursor order.
                jsonObj.put("Routes", jsonArray);
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // A JSON failure is logged and reported the same way as an empty result.
            return "";
        }
        c.close();
        return jsonObj.toString();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public Cursor select(String sql) {
        return db_mgr.raw_query(sql);
    }

    //------------------------------------------------------------------
    // Insert
    //------------------------------------------------------------------
    public long insert(String sql) {
        // The value from exec_sql comes back unchanged. insert, update and delete all make the
        // same call, so the method name places no limit on the SQL passed.
        return db_mgr.exec_sql(sql);
    }

    //------------------------------------------------------------------
    // Update
    //------------------------------------------------------------------
    public long update(String sql) {
        return db_mgr.exec_sql(sql);
    }

    //------------------------------------------------------------------
    // Delete
    //------------------------------------------------------------------
    public long delete(String sql) {
        return db_mgr.exec_sql(sql);
    }

    //------------------------------------------------------------------
    // Close
    //------------------------------------------------------------------
    public void close() {

    }
}
