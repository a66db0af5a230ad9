/*
 * Reads mtb_partners into a flat id-to-name JSON object and builds INSERT text for the table from
 * a JSON record. select2 queries through the DBManager opened in the constructor.
 * getInsertStatement only returns a string, which is meant to go through insert to the manager's
 * exec_sql. The raw select, insert, update and delete methods forward caller SQL unchanged.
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
 * 取引先マスター
 */
public class MtbPartners implements ITableAdapter{
    String sql = "";
    DBManager db_mgr;
    
    //<!-- ---------------------------------------------------------------- -->
    //<!-- Public                                                           -->
    //<!-- ---------------------------------------------------------------- -->

    /**
     * コンストラクタ
     * @param context
     */
    public MtbPartners(Context context) {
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
        // The where argument goes verbatim after WHERE. code and kana are selected, but only _id
        // and name reach the result.
        this.sql =
                "SELECT `_id`,`code`, `name`, `kana` " +
                "FROM mtb_partners"
        ;
        if (!"".equals(where)) {
            this.sql += " WHERE " + where;
        }
        Cursor c = db_mgr.raw_query(this.sql);
        // An empty result is "" rather than "{}".
        if (c.getCount() <= 0) return "";

        JSONObject jsonObj = new JSONObject();
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // For example, a row with _id 3 and name "abc" adds the pair "3":"abc". A
                    // repeated _id overwrites the earlier name.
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
        // The cursor comes from the manager unchanged, and closing it is left to the caller.
        return db_mgr.raw_query(sql);
    }

    //------------------------------------------------------------------
    // insert
    //------------------------------------------------------------------
    public long insert(String sql) {
        // Returns the value from exec_sql unchanged; update and delete forward in the same way.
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
    public String getInsertStatement(JSONObject jsonObj){
        String statement = "";
        
        try {
            // The JSON key id becomes `_id`, and code is not inserted. Each single quote in name
            // or kana is doubled; for example, id 3, name "abc" and kana "a'b" give VALUES ( 3,
            // 'abc', 'a''b' ).
            statement =
                    "INSERT INTO mtb_partners (  " +
                    "`_id`,  " +  
                    "`name`, " + 
                    "`kana` " +
                    ") VALUES ( " +    
                            jsonObj.getInt("id") + ", " +
                            "'"+ jsonObj.getString("name").replace("'", "''") + "', " +
                            "'"+ jsonObj.getString("kana").replace("'", "''") + "'"
            ;
            statement += " )";
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // A missing id, name or kana, or an id that is not an int, is logged and "" is
            // returned. Callers should test for "" before passing the result to insert.
            return "";
        }

        return statement;
    }
}
