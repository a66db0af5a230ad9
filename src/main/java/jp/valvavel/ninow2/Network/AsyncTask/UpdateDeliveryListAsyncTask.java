/*
 * Marks one order in the local orders table as picked up or delivered, based on the order
 * currently held in run_info's detail info. preProc must run first: it fills the order id, an
 * optional status override and the two cancel-reason strings. mainProc then builds a WHERE clause
 * from the order's shipper or consignee fields, checks the order's stage and updates the row. On
 * success it reloads the order list and the single order back into run_info. Results are 0 for
 * success, 100 for empty arguments or bad JSON, 402 when no row matches and 403 when the order has
 * not reached the expected stage.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.Sound.SoundManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送状況更新処理
 */

public class UpdateDeliveryListAsyncTask extends BaseAsyncTask {
    /**
     * Row _id of the target order, parsed from the first argument.
     */
    private int id;
    /**
     * Target status from the second argument; 0 keeps the default status chosen per transport type
     * in mainProc.
     */
    private int status;
    private String cancel_reason;
    private String reason_text;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param listener リスナー
     */
    public UpdateDeliveryListAsyncTask(Context context, AsyncTaskCallbacks listener) {
        super(context, listener);
        request_code = 410;
    }

    @Override
    protected int preProc(String... args) {
        // 引数の数をチェック
        if (args.length == 0) {
            // Only an empty argument list is rejected here; otherwise four arguments are read in
            // order: id, status, cancel reason, reason text.
            return 100;
        }

        // 引数の取得
        id = Integer.parseInt(args[0]);
        status = Integer.parseInt(args[1]);
        cancel_reason = args[2];
        reason_text = args[3];

        // finish
        return 0;
    }

    // SQL文字列リテラル用にシングルクォートをエスケープする
    private static String escape(String value) {
        // Doubling each single quote keeps the value inside its quoted SQL literal, e.g. O'Neil
        // becomes O''Neil; null stays null, and string concatenation then writes it as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected int mainProc() {
        // A JSONException is logged and gives 100.
        int result = 0;

        // 配車状況を取得
        String detail_info = run_info.getDetailOrderInfo();
        String current_datetime = Utility.getNow();

        try {
            // The stored detail may be either a JSON array, whose first element is used, or a
            // single object.
            JSONObject jsonObject = detail_info.startsWith("[") ? new JSONArray(detail_info).getJSONObject(0) : new JSONObject(detail_info);

            // 積込み 荷卸し別の状態を持つ
            String load_key = "";            // 実際の対応に含めるキー
            String where_key = "";     // 実際の対応を持つキー
            int sql_status = 0;              // 実際の対応後のステータス
            int compare_status = 0;          // 実際の対応前のステータス

            // Type 1 is pickup and type 2 is unloading; any other value leaves the key strings
            // empty and both statuses at 0.
            switch (jsonObject.getInt("transport_type")) {
                case 1://積込み
                    load_key = "pickup_time";
                    // A pickup targets rows whose four shipper fields and transport type equal the
                    // order's own values.
                    where_key = "shipper_name = '" + escape(jsonObject.getString("shipper_name")) + "' and " +
                            "shipper_section_name = '" + escape(jsonObject.getString("shipper_section_name")) + "' and " +
                            "shipper_contact = '" + escape(jsonObject.getString("shipper_contact")) + "' and " +
                            "shipper_address = '" + escape(jsonObject.getString("shipper_address")) + "' and " +
                            "transport_type = " + jsonObject.getInt("transport_type") + " ";
                    // A pickup moves the order from status 31 to 32.
                    sql_status = 32;
                    compare_status = 31;
                    break;
                case 2://荷卸し
                    load_key = "delivery_time";
                    where_key = "consignee_name = '" + escape(jsonObject.getString("consignee_name")) + "' and " +
                            "consignee_section_name = '" + escape(jsonObject.getString("consignee_section_name")) + "' and " +
                            "consignee_contact = '" + escape(jsonObject.getString("consignee_contact")) + "' and " +
                            "consignee_address = '" + escape(jsonObject.getString("consignee_address")) + "' and " +
                            "transport_type = " + jsonObject.getInt("transport_type") + " ";
                    // An unloading moves the order from status 41 to 42.
                    sql_status = 42;
                    compare_status = 41;
                    break;
            }

            // 指定身以外の場合にはUPDATEを除外 注文cancel・完了は除外
            where_key += "and `_id` = " + id + " and ( not status = 90 )";
            // A nonzero argument replaces the default target, e.g. status 90 is written instead of
            // 32.
            if (status != 0) {
                sql_status = status;
            }

            // SQL発行
            DtbOrders dtbOrders = new DtbOrders(context);
            // 単体の取得
            String detail_where = dtbOrders.select2(where_key);


            // 状態が対応前のステータスより小さい = 対象外のアイテム Result code 403

            // 状態をチェックする
            if (compare_status > jsonObject.getInt("status")) {
                // 実際の対応が間違い
                result = 403;
                // 異常音再生処理
                SoundManager.getInstance().play(R.raw.se_410_error_destination);
            } else if (detail_where.length() > 0) {
                // 条件が合えば
                // SQLの発行を実施し状態等を変更する
                String sql = "update dtb_orders set "
                        + "status = " + sql_status + ", "
                        + load_key + " = '" + current_datetime + "', "
                        + "cancel_reason = '" + escape(cancel_reason) + "', "
                        + "cancel_reason_text = '" + escape(reason_text) + "' where " + where_key;
                // The update is reached only when the order's JSON status is at least
                // compare_status (for example 31 or more for a pickup) and select2 returned a
                // non-empty string for the WHERE clause. A lower status gives 403, and an empty
                // string gives 402.
                dtbOrders.update(sql);
                // listの再取得
                String order_list = dtbOrders.select();
                // 情報の再読み込み
                String detail_order_info = dtbOrders.select2("_id = " + jsonObject.getInt("id"));
                // Drops the first and last character of select2's text, so the value stored as
                // detail info is only the inner text.
                detail_order_info = detail_order_info.substring(1, detail_order_info.length() - 1);
                dtbOrders.close();

                // オーダーリストの更新
                run_info.setDeliveryList(order_list);
                // 個別オーダーの更新
                run_info.setDetailOrderInfo(detail_order_info);
                // Persists both the refreshed order list and the refreshed single order together.
                run_info.save();
                // 成功音
                SoundManager.getInstance().play(R.raw.se_000_success);
                result = 0;
            } else {
                // 正常な処理アイテムの指定ではない
                // Result code 402
                result = 402;
                // 異常音再生処理
                SoundManager.getInstance().play(R.raw.se_410_error_destination);
            }

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // Any JSON read failure, whether parsing or a missing key, is logged and reported as
            // 100 with no sound played.
            result = 100;
        }
        return result;
    }

    @Override
    protected int termProc() {
        // There is nothing to release after mainProc, so this always reports 0.
        return 0;
    }
}
