package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

/**
 * Adapter for SQLite's own sqlite_sequence, which holds each AUTOINCREMENT table's last id.
 */
public class SQLiteTable implements ITableAdapter {
    DBManager db_mgr;

    public SQLiteTable(Context context) {
        db_mgr = DBManager.getInstance();
        db_mgr.set_context(context);
        db_mgr.open();
    }

    public String select() {
        return this.select2("");
    }

    public String select2(String where) {
        return "";
    }

    public Cursor select(String sql) {
        return db_mgr.raw_query(sql);
    }

    public long insert(String sql) {
        return db_mgr.exec_sql(sql);
    }

    public long update(String sql) {
        return db_mgr.exec_sql(sql);
    }

    public long delete(String sql) {
        return db_mgr.exec_sql(sql);
    }

    public void close() {
        db_mgr.close();
    }

    /** The statement that starts the table's ids again from 1. */
    public String clearIncrementID(String table) {
        return "DELETE FROM sqlite_sequence WHERE name = " + DatabaseUtils.sqlEscapeString(table);
    }
}
