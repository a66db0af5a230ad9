/*
 * Overrides only how a saved signature is recorded. It reads the current order from RunInfo,
 * inserts one dtb_images row pointing at the saved file and its thumbnail, then reads the newest
 * type-2 row for that order back into RunInfo and saves RunInfo. A JSON error in the order data is
 * logged, and nothing is inserted or stored.
 */
package jp.valvavel.ninow2.Pages.Control;

import android.content.Context;
import android.util.AttributeSet;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;

/**
 * The delivery signature pad: drawn and saved as UnloadingSignView's, but recorded in dtb_images for
 * the current order (image_type 2), where the delivery detail reads it back.
 */
public class SignView extends UnloadingSignView {
    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void saveDB(String signpath) {
        RunInfo run = RunInfo.getInstance();
        DtbImages dtb = new DtbImages(context);
        try {
            // The order info is held as a JSON array string; stripping the brackets turns a
            // one-element array such as [{"order_id":5,...}] into the object {"order_id":5,...}.
            JSONObject order = new JSONObject(run.getDetailOrderInfo().replace("[", "").replace("]", ""));
            String now = Utility.getNow();
            // Fixed values in the statement: image_type 2, seq_no 1, empty edit_path and
            // edit_time, is_send 0. The create time, created and modified all get the same now
            // value.
            dtb.insert("insert into dtb_images ( order_id, distribution_id, order_no, voucher_no, sub_voucher_no, route_id, "
                            + "transmission_order_no, image_type, seq_no, image_path, create_time, edit_path, edit_time, thumbnail, "
                            + "is_send, created, modified, driver ) VALUES (?, ?, ?, ?, ?, ?, ?, 2, 1, ?, ?, '', '', ?, 0, ?, ?, ?)",
                    order.getInt("order_id"), order.getInt("distribution_id"), order.getString("order_no"),
                    order.getString("voucher_no"), order.getString("sub_voucher_no"), order.getInt("route_id"),
                    order.getInt("transmission_order_no"), signpath, now, signpath.replace(".jpg", "_tmb.jpg"), now, now,
                    run.getDriverId());
            // The row just inserted is re-read as the newest type-2 row for this order, so the
            // stored sign reflects what is in the table.
            run.setSign(dtb.select2("order_id = " + order.getInt("order_id") + " and image_type = 2 ORDER BY create_time DESC LIMIT 1"));
            run.save();
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }
        // Closed after the catch, so the adapter is released when the order JSON fails to parse as
        // well.
        dtb.close();
    }
}
