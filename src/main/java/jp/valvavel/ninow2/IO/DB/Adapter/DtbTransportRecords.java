package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;

/**
 * Adapter for dtb_transport_records, which is only ever emptied.
 */
public class DtbTransportRecords extends SQLiteTable {
    public DtbTransportRecords(Context context) {
        super(context);
    }

    public String getDeleteStatment() {
        return "DELETE FROM dtb_transport_records";
    }
}
