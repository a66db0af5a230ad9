package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;

/**
 * Adapter for dtb_medias, the media kept for an order.
 */
public class DtbMedias extends DtbImages {
    private static final String[] COLUMNS = {"_id", "order_id"};

    public DtbMedias(Context context) {
        super(context);
    }

    @Override
    public String select2(String where) {
        return selectArray("dtb_medias", COLUMNS, where);
    }

    @Override
    public String getDeleteStatment() {
        return "DELETE FROM dtb_medias";
    }
}
