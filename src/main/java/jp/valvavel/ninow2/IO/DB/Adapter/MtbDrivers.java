/*
 * Reads mtb_drivers into a JSON object keyed by driver id, and builds INSERT, SELECT and DELETE
 * statement text for the same table. select2 runs its query through the DBManager opened in the
 * constructor. The statement builders only return strings, which callers then pass to select,
 * insert or delete, and each of those hands the SQL to the manager. close() closes that manager.
 */
package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MtbDrivers implements ITableAdapter{
    String sql = "";
    DBManager db_mgr;

    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public MtbDrivers(Context context) {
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
        // The where argument is appended verbatim after WHERE. Eleven columns are selected, but
        // only _id, partner_id and name reach the result.
        this.sql =
                "SELECT `_id`, `company_id`, `base_id`, `partner_id`, `name`, " +
                        "`phone`, `seq_no`, `status`, `created`, `modified`, " +
                        "`registrant_id` " +
                        "FROM mtb_drivers"
        ;
        if (!"".equals(where)) {
            this.sql += " WHERE " + where;
        }
        Cursor c = db_mgr.raw_query(this.sql);
        // No matching drivers returns "" rather than "{}", so callers must check for "" before
        // parsing.
        if (c.getCount() <= 0) return "";

        JSONObject jsonObj = new JSONObject();
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    JSONObject json = new JSONObject();
                    // partner_id is read with getString, so it reaches the JSON as text, not as a
                    // number.
                    json.put("partner_id", c.getString(3));
                    json.put("name", c.getString(4));
                    // For example, a row with _id 7, partner_id "12" and name "abc" gives
                    // {"7":{"partner_id":"12","name":"abc"}}. A repeated _id replaces the earlier
                    // entry.
                    jsonObj.put(String.valueOf(c.getInt(0)), json);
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
    // Insert
    //------------------------------------------------------------------
    public long insert(String sql) {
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
        // Closes the manager, unlike DtbRoutes, whose close() does nothing.
        db_mgr.close();
    }

    //<!-- ---------------------------------------------------------------- -->
    //<!-- 固有                                                               -->
    //<!-- ---------------------------------------------------------------- -->
    public String getSelectStatement(){
        // Selects only _id and name for drivers with status 1, ordered by seq_no. The string is
        // returned, not run.
        String statement =
                "SELECT `_id`, `name` FROM mtb_drivers WHERE `status` = 1 ORDER BY `seq_no`"
        ;
        return statement;
    }

    //------------------------------------------------------------------
    // 挿入文字列生成
    //------------------------------------------------------------------
    public String getInsertStatement(JSONObject jsonObj){
        String statement = "";
        try {
            // This default is used when partner_id arrives as the text "null", so the column gets
            // 0 instead.
            int partner_id = 0;
            String partner_id_str = jsonObj.getString("partner_id");
            // Any other value must parse as an int. A non-numeric value throws
            // NumberFormatException, which is not a JSONException, so the handler below does not
            // catch it and it reaches the caller.
            if (!"null".equals(partner_id_str)) {
                partner_id = Integer.parseInt(partner_id_str);
            }
            // status, created, modified and registrant_id are not set here. seq_no is written as a
            // quoted string, and each single quote in a text value is doubled. For example, id 7,
            // company_id 1, base_id 2, partner_id "null", name "a'b", phone "0" and seq_no "3"
            // give VALUES ( 7, 1, 2, 0, 'a''b', '0', '3' ).
            statement =
                    "INSERT INTO mtb_drivers (  " +
                    "`_id`, " +
                    "`company_id`, " +
                    "`base_id`, " +
                    "`partner_id`, " +
                    "`name`, " +
                    "`phone`, " +
                    "`seq_no` " +
                    ") VALUES ( " +
                            jsonObj.getInt("id") + ", " +
                            jsonObj.getInt("company_id") + ", " +
                            jsonObj.getInt("base_id") + ", " +
                            partner_id + ", " +
                            "'"+ jsonObj.getString("name").replace("'", "''") + "', " +
                            "'"+ jsonObj.getString("phone").replace("'", "''") + "', " +
                            "'"+ jsonObj.getString("seq_no").replace("'", "''") + "'"
            ;
            statement += " )";
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // A missing field, or an id, company_id or base_id that is not an int, is logged and
            // "" is returned; callers should check for "" before calling insert.
            return "";
        }
        return statement;
    }

    public String getDeleteStatment(){
        // There is no WHERE clause, so passing this to delete removes every driver row.
        String statement = "DELETE FROM mtb_drivers";
        return statement;
    }
}
