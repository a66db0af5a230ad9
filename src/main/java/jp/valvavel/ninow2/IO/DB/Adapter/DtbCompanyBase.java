/*
 * Reads and writes the dtb_company_base table through the shared DBManager. select2 turns matching
 * rows into a JSON object that maps each _id to its name. getInsertStatement builds the INSERT
 * text for one record, which a caller then passes to insert. The raw select, insert, update and
 * delete pass SQL straight to DBManager.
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
 * Table adapter for dtb_company_base.
 */
public class DtbCompanyBase implements ITableAdapter
{
    private final String TAG = "DtbCompanyBase";
    DBManager db_mgr;
    /**
     * Keeps the text of the last query built by select2.
     */
    String sql = "";

    public DtbCompanyBase(Context context)
    {
        // Every adapter shares this one DBManager, so construction rebinds its context and opens
        // it. close below does nothing, which leaves the shared manager open.
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    /**
     * Select all rows.
     * @return json object of id to name, or "" if none
     */
    public String select()
    {
        return this.select2("");
    }

    /**
     * Select rows matching a condition.
     * @param cond SQL WHERE clause
     * @return json object of id to name, or "" if none
     */
    public String select2(String cond)
    {
        // cond is appended verbatim after WHERE, so callers pass a complete SQL condition such as
        // `code` = 'A1'. An empty string selects every row.
        sql = "SELECT `_id`, `code`, `name` FROM dtb_company_base";
        if (!"".equals(cond)) {
            sql += " WHERE " + cond;
        }

        Cursor cur = db_mgr.raw_query(sql);
        if (cur.getCount() <= 0) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    // Only columns 0 and 2 are used; code is selected but not returned. For
                    // example, rows (3,'A1','Foo') and (7,'B2','Bar') give {"3":"Foo","7":"Bar"}.
                    jsonObject.put(String.valueOf(cur.getInt(0)), cur.getString(2));
               }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
        cur.close();
        return jsonObject.toString();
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

    public long delete(String sql_str)
    {
        return db_mgr.exec_sql(sql_str);
    }

    public void close() {
        /* DO NOTHING. */
    }

    public String getInsertStatement(JSONObject jsonObject)
    {
        try {
            /* single quotes are doubled to keep string literals intact */
            String sql = "INSERT INTO dtb_company_base (  `_id`, " +
                    " `code`, `name` )" +
                    " VALUES ( " +
                    "" + jsonObject.getInt("id") +
                    ", '" + jsonObject.getString("code").replace("'", "''") + "'" +
                    ", '" + jsonObject.getString("name").replace("'", "''") + "'";
            // The id is written unquoted as a number and the closing parenthesis is added here.
            // For example, {"id":5,"code":"C1","name":"Joe's"} gives INSERT INTO dtb_company_base
            // (...) VALUES ( 5, 'C1', 'Joe''s' ).
            return sql + " )";
        } catch (JSONException e) {
            // A missing or wrongly typed key makes this return "" instead of SQL, after logging
            // through OperationLog.
            OperationLog.getInstance().exception(e);
            return "";
        }
    }
}
