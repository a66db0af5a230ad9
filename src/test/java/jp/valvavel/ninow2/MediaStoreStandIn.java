/*
 * Answers media store calls in memory. insert records a file, named by the row's TITLE, under the
 * app's external files directory and returns a URI ending in the new id. query returns that file's
 * path in the DATA column, and delete removes rows by id or by path. Page registers this provider
 * under the "media" authority.
 */
package jp.valvavel.ninow2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's media store, which Robolectric lacks: each row names the file that a camera writes. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Maps id to file and keeps insertion order.
     */
    final Map<Long, File> rows = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The first insert gets id 1, the second gets 2, and so on while no row is removed.
        long id = rows.size() + 1;
        rows.put(id, new File(getContext().getExternalFilesDir(null), values.getAsString(MediaStore.MediaColumns.TITLE)));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        File file = rows.get(ContentUris.parseId(uri));
        // An unknown id gives a cursor that has the column but no rows.
        if (file != null) cursor.addRow(new Object[]{file.getPath()});
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = rows.size();
        // Without selection arguments the row is chosen by the URI's id; otherwise every row whose
        // path equals the first argument is removed.
        if (args == null) rows.remove(ContentUris.parseId(uri));
        else rows.values().removeIf(file -> file.getPath().equals(args[0]));
        // Returns the number of rows removed, or 0 when nothing matched.
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report no rows.
        return 0;
    }
}
