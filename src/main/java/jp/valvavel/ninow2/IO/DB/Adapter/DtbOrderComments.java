/*
 * Reads and writes dtb_order_comments rows through the shared DBManager. select2 returns matching
 * rows as a JSON array of thirteen-field objects. ids lists the stored keys as text.
 * update(JSONObject) overwrites one row using bound parameters, while getInsertStatement builds
 * literal INSERT text whose string values are escaped by hand. Unlike DtbCompanyBase, close here
 * closes the shared DBManager itself, so it acts on the same instance every other adapter uses.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Table adapter for dtb_order_comments.
 */
public class DtbOrderComments implements ITableAdapter
{
    DBManager db_mgr;
    String sql = "";

    public DtbOrderComments(Context context)
    {
        // Construction rebinds the shared manager's context and opens it. The instance is the same
        // one that close below shuts.
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    /**
     * Select all rows.
     * @return json array of rows, or "" if none
     */
    public String select()
    {
        return this.select2("");
    }
    /**
     * Select rows matching a condition.
     * @param cond SQL WHERE clause
     * @return json array of rows, or "" if none
     */
    public String select2(String cond)
    {
        // The column order here fixes the cursor indexes read below (0 is _id through 12 is
        // modified). Adding or moving a column means shifting every getInt and getString index to
        // match.
        sql = "SELECT `_id`, `type`, `order_no`, `voucher_no`, `sub_voucher_no`, `client_id`, `consignee_name`, `consignee_address`," +
            " `consignee_phone`, `memo`, `registrant_id`, `created`, `modified` FROM dtb_order_comments";
        if (!"".equals(cond)) {
            // cond is appended verbatim, so it must be a complete SQL condition. An empty string
            // selects all rows.
            sql += " WHERE " + cond;
        }

        Cursor cur = db_mgr.raw_query(sql);
        if (cur.getCount() <= 0) {
            // No matching rows gives "" rather than "[]", and the cursor is closed first.
            cur.close();
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    // A fresh object is needed for each row. Reusing one would put the same object
                    // in every array slot, leaving all entries equal to the last row.
                    jsonObject = new JSONObject();
                    jsonObject.put("_id", cur.getInt(0));
                    // type, client_id and registrant_id go out as numbers and the rest as strings.
                    // For example, one row gives [{"_id":1,"type":2,"order_no":"A-1",...}]. A NULL
                    // text column yields null from getString, and put then leaves that key out of
                    // the object.
                    jsonObject.put("type", cur.getInt(1));
                    jsonObject.put("order_no", cur.getString(2));
                    jsonObject.put("voucher_no", cur.getString(3));
                    jsonObject.put("sub_voucher_no", cur.getString(4));
                    jsonObject.put("client_id", cur.getInt(5));
                    jsonObject.put("consignee_name", cur.getString(6));
                    jsonObject.put("consignee_address", cur.getString(7));
                    jsonObject.put("consignee_phone", cur.getString(8));
                    jsonObject.put("memo", cur.getString(9));
                    jsonObject.put("registrant_id", cur.getInt(10));
                    jsonObject.put("created", cur.getString(11));
                    jsonObject.put("modified", cur.getString(12));
                    jsonArray.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // The cursor is closed before returning "" when building the JSON fails.
            cur.close();
            return "";
        }
        cur.close();
        return jsonArray.toString();
    }

    /**
     * Run a raw query.
     * @param sql_str SQL statement
     * @return result cursor
     */
    public Cursor select(String sql_str)
    {
        return db_mgr.raw_query(sql_str);
    }

    public long insert(String sql_str)
    {
        return db_mgr.exec_sql(sql_str);
    }

    public long update(String sql_str)
    {
        return db_mgr.exec_sql(sql_str);
    }

    /** Writes a comment from the server over the stored row with its id. */
    public void update(JSONObject jsonObject) throws JSONException
    {
        // Values are bound to the ? placeholders in order, so quotes need no doubling here, unlike
        // in getInsertStatement. The last entry, the record's id key, selects the row by _id. The
        // first twelve entries must follow the SET list order. Any missing key throws
        // JSONException before exec_sql runs, and that exception goes to the caller.
        db_mgr.exec_sql("UPDATE dtb_order_comments SET `type` = ?, `order_no` = ?, `voucher_no` = ?, `sub_voucher_no` = ?," +
                " `client_id` = ?, `consignee_name` = ?, `consignee_address` = ?, `consignee_phone` = ?, `memo` = ?," +
                " `registrant_id` = ?, `created` = ?, `modified` = ? WHERE `_id` = ?", new Object[]{
                jsonObject.getInt("type"), jsonObject.getString("order_no"), jsonObject.getString("voucher_no"),
                jsonObject.getString("sub_voucher_no"), jsonObject.getInt("client_id"), jsonObject.getString("consignee_name"),
                jsonObject.getString("consignee_address"), jsonObject.getString("consignee_phone"), jsonObject.getString("memo"),
                jsonObject.getInt("registrant_id"), jsonObject.getString("created"), jsonObject.getString("modified"),
                jsonObject.getInt("id")});
    }

    public long delete(String sql_str)
    {
        return db_mgr.exec_sql(sql_str);
    }

    public void close() {
        // This closes the shared DBManager instance, not a connection private to this adapter.
        db_mgr.close();
    }

    /** The stored comments' ids, as text. */
    public Iterator<String> ids()
    {
        List<String> ids = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws. Ids are read as text, so
        // _id 12 comes back as "12". The iterator walks a list filled before returning, so later
        // table changes do not affect it.
        try (Cursor c = db_mgr.raw_query("SELECT `_id` FROM dtb_order_comments")) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids.iterator();
    }

    public String getSelectStatement()
    {
        // Selects only _id and memo in ascending _id order. This method only returns the text and
        // runs nothing.
        String sql = "SELECT `_id`, `memo` FROM dtb_order_comments" +
                " ORDER BY `_id`";

        return sql;
    }

    public String getInsertStatement(JSONObject jsonObject)
    {
        try {
            /* single quotes are doubled to keep string literals intact */
            String sql = "INSERT INTO dtb_order_comments (  `_id`, `type`, " +
                    " `order_no`, `voucher_no`, `sub_voucher_no`, `client_id`, " +
                    " `consignee_name`, `consignee_address`, `consignee_phone`," +
                    " `memo`, " +
                    " `registrant_id`, `created`, `modified` )" +
                    " VALUES ( " +
                    "" + jsonObject.getInt("id") +
                    ", " + jsonObject.getInt("type") +
                    ", '" + jsonObject.getString("order_no").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("voucher_no").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("sub_voucher_no").replace("'", "''") + "'" +
                    ", " + jsonObject.getInt("client_id") +
                    ", '" + jsonObject.getString("consignee_name").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("consignee_address").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("consignee_phone").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("memo").replace("'", "''") + "'" +
                    ", " + jsonObject.getInt("registrant_id") +
                    ", '" + jsonObject.getString("created").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("modified").replace("'", "''") + "'";
            // The closing parenthesis is added here, after all thirteen values.
            return sql + " )";
        } catch (JSONException e) {
            // On failure the result is "", not null, so callers test for the empty string before
            // running it.
            OperationLog.getInstance().exception(e);
            return "";
        }
    }
}
