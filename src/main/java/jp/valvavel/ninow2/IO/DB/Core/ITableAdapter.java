package jp.valvavel.ninow2.IO.DB.Core;

import android.database.Cursor;

/**
 * What each table adapter offers: reads as JSON text or a cursor, and statements run as given.
 */
public interface ITableAdapter {
    String select();

    String select2(String where);

    Cursor select(String sql);

    long insert(String sql);

    long update(String sql);

    long delete(String sql);

    void close();
}
