package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.valvavel.ninow2.Common.OperationLog;

/**
 * Adapter for dtb_images, the photos and signs taken for an order. It reads like
 * DtbUnloadImages, whose getSeqNo it shares.
 */
public class DtbImages extends DtbUnloadImages {
    // Read back as these JSON keys, in this order.
    private static final String[] COLUMNS = {"_id", "order_id", "distribution_id", "order_no", "voucher_no",
            "sub_voucher_no", "route_id", "transmission_order_no", "image_type", "seq_no", "image_path",
            "create_time", "edit_path", "edit_time", "thumbnail", "is_send", "created", "modified", "driver"};

    public DtbImages(Context context) {
        super(context);
    }

    /** The rows as a JSON array, "" when there is none. */
    @Override
    public String select2(String where) {
        return selectArray("dtb_images", COLUMNS, where);
    }

    @Override
    public String getDeleteStatment() {
        return "DELETE FROM dtb_images";
    }

    /** Inserts a row, the values bound to the statement's ? marks. */
    public void insert(String sql, Object... args) {
        db_mgr.exec_sql(sql, args);
    }

    /** SELECT the columns of the table, as a JSON array of rows with those keys; "" when there is none. */
    String selectArray(String table, String[] columns, String where) {
        String sql = "SELECT `" + String.join("`, `", columns) + "` FROM " + table;
        if (!"".equals(where)) {
            sql += " WHERE " + where;
        }
        JSONArray rows = new JSONArray();
        try (Cursor c = db_mgr.raw_query(sql)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
        return rows.length() == 0 ? "" : rows.toString();
    }
}
