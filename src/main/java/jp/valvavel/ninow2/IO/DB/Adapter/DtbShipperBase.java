/*
 * Maps dtb_shipper_base rows to a flat JSON lookup and builds INSERT statements for that table
 * from JSON records. select2 queries through the DBManager opened in the constructor and keeps
 * only each row's _id and name, keyed by the id as a string. getInsertStatement only builds a
 * string and runs nothing itself; its output is meant to go to insert, which forwards it to the
 * manager's exec_sql.
 */
package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 荷主基本マスタ
 */
public class DtbShipperBase implements ITableAdapter {
    String sql = "";
    DBManager db_mgr;

    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public DtbShipperBase(Context context) {
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select() {
        return this.select2("");
    }

    //------------------------------------------------------------------
    // 検索
    //------------------------------------------------------------------
    public String select2(String where) {
        // The where argument goes verbatim after WHERE. Only _id and name reach the result.
        this.sql = "SELECT `_id`, `code`, `name` FROM dtb_shipper_base";
        if (!"".equals(where)) {
            this.sql += " WHERE " + where;
        }
        Cursor c = db_mgr.raw_query(this.sql);
        // An empty table or no matching rows returns "" instead of "{}".
        if (c.getCount() <= 0) return "";

        JSONObject jsonObj = new JSONObject();
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // For example, rows (4, "A01", "north") and (9, "B02", "south") give
                    // {"4":"north","9":"south"}. A repeated _id would replace the earlier entry,
                    // because JSONObject.put overwrites an existing key.
                    jsonObj.put(String.valueOf(c.getInt(0)), c.getString(2));
                }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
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
    // insert
    //------------------------------------------------------------------
    public long insert(String sql) {
        // Typical input is the string from getInsertStatement, and the manager's return value
        // comes back unchanged.
        return db_mgr.exec_sql(sql);
    }

    //------------------------------------------------------------------
    // update
    //------------------------------------------------------------------
    public long update(String sql) {
        return db_mgr.exec_sql(sql);
    }

    //------------------------------------------------------------------
    // delete
    //------------------------------------------------------------------
    public long delete(String sql) {
        return db_mgr.exec_sql(sql);
    }

    //------------------------------------------------------------------
    // Close
    //------------------------------------------------------------------
    public void close() {

    }

    //------------------------------------------------------------------
    // 挿入文字列生成
    //------------------------------------------------------------------
    public String getInsertStatement(JSONObject jsonObj) {
        String statement = "";

        try {
            // The JSON key id fills the `_id` column. Each single quote in a text value is doubled
            // so that it stays inside its SQL literal; for example, code ab'c becomes 'ab''c'.
            statement =
                    "INSERT INTO dtb_shipper_base (  " +
                            "`_id`,  " +
                            "`code`, " +
                            "`name` " +
                            ") VALUES ( " +
                            jsonObj.getInt("id") + ", " +
                            "'" + jsonObj.getString("code").replace("'", "''") + "', " +
                            "'" + jsonObj.getString("name").replace("'", "''") + "'"
            ;
            statement += " )";
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // A missing id, code or name, or an id that is not an int, raises JSONException. The
            // exception is logged and "" is returned, so callers must check for "" before passing
            // the result to insert.
            return "";
        }
        return statement;
    }
}
