/*
 * Reads dtb_unload_images rows into a JSON array string, supplies fixed SELECT and DELETE
 * statement text, and finds the highest seq_no in such an array. The constructor opens the
 * DBManager that select2 and the raw select, insert, update and delete methods use, and close()
 * closes it again. getSeqNo takes the array string in the form select2 produces, including the ""
 * that select2 returns when no rows match.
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

public class DtbUnloadImages implements ITableAdapter{
    String sql = "";
    DBManager db_mgr;

    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public DtbUnloadImages(Context context) {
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
        // The column order here fixes the cursor indexes read below. Adding or moving a column
        // means renumbering every getInt and getString call that follows.
        this.sql =
                "SELECT `_id`, `proc_date`, `from_id`, `to_id`, `order_id`, " +
                        "`distribution_id`, `order_no`, `instruct_no`, `route_id`, `image_type`, " +
                        "`seq_no`, `image_path`, `create_time`, `edit_path`, `edit_time`, " +
                        "`thumbnail`, `is_send`, `created`, `modified`, `driver` " +
                        "FROM dtb_unload_images"
        ;
        if (!"".equals(where)) {
            this.sql += " WHERE " + where;
        }
        Cursor c = db_mgr.raw_query(this.sql);
        // No rows returns "" rather than "[]", and getSeqNo treats "" as 0.
        if (c.getCount() <= 0) return "";

        JSONArray jsonArray = new JSONArray();
        try {
            if (c.getCount() > 0) {
                // Each row becomes one object holding all twenty columns under their own names,
                // appended in cursor order.
                while (c.moveToNext()) {
                    JSONObject json = new JSONObject();
                    json.put("_id", c.getInt(0));
                    json.put("proc_date", c.getString(1));
                    json.put("from_id", c.getInt(2));
                    json.put("to_id", c.getInt(3));
                    json.put("order_id", c.getInt(4));

                    json.put("distribution_id", c.getInt(5));
                    json.put("order_no", c.getString(6));
                    json.put("instruct_no", c.getString(7));
                    json.put("route_id", c.getInt(8));
                    json.put("image_type", c.getInt(9));

                    json.put("seq_no", c.getInt(10));
                    json.put("image_path", c.getString(11));
                    json.put("create_time", c.getString(12));
                    json.put("edit_path", c.getString(13));
                    json.put("edit_time", c.getString(14));

                    json.put("thumbnail", c.getString(15));
                    // is_send is read as text, not as a number, so consumers see it as a JSON
                    // string.
                    json.put("is_send", c.getString(16));
                    json.put("created", c.getString(17));
                    json.put("modified", c.getString(18));
                    json.put("driver", c.getString(19));

                    jsonArray.put(json);
                }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
        c.close();
        // The result is a bare JSON array, such as [{"_id":1,...,"seq_no":2,...}], rather than an
        // object, which is the form getSeqNo parses.
        return jsonArray.toString();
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
        // This class closes the manager here, while the close() of DtbRoutes does nothing.
        db_mgr.close();
    }

    //<!-- ---------------------------------------------------------------- -->
    //<!-- 固有                                                           -->
    //<!-- ---------------------------------------------------------------- -->
    public String getSelectStatment(){
        // Returns text only and runs nothing. The query keeps rows with status 1, sorts them by
        // seq_no, and names columns such as voucher_no and course_id that select2 does not read.
        String statement =
                "SELECT `_id`, `order_id`, `distribution_id`, `order_no`, `voucher_no`, `sub_voucher_no`, " +
                        "`course_id`, `transmission_order_no`, `image_path`, `orginal_time`, `edit_image_path`, " +
                        "`edit_time`, `thumbnail`, `is_send`, `created`, `modified`, `driver` " +
                        "FROM dtb_unload_images WHERE `status` = 1 ORDER BY `seq_no`"
                ;
        return statement;
    }

    public String getDeleteStatment(){
        // There is no WHERE clause, so running this through delete clears every row of the table.
        String statement = "DELETE FROM dtb_unload_images";
        return statement;
    }

    /**
     * 渡されたJSON配列の中で最大のシーケンス番号を取得
     * @param jsonString
     * @return
     */
    public int getSeqNo(String jsonString){
        // Starts at 0, so an empty array, or one whose seq_no values are all 0 or negative,
        // returns 0.
        int maxSeq = 0;
        try {
            // An empty string, which select2 returns for no rows, short-circuits to 0 without
            // parsing.
            if (jsonString.length() <= 0) return 0;
                JSONArray jArray = new JSONArray(jsonString);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    // For example, seq_no values 2, 5 and 3 give 5. Text that is not a JSON array,
                    // or an element without an integer seq_no, throws JSONException. That
                    // exception stops the scan, is logged, and the maximum found so far is
                    // returned.
                    if (maxSeq < jObj.getInt("seq_no")) {
                        maxSeq = jObj.getInt("seq_no");
            }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }
        return maxSeq;
    }
}
