/*
 * Fetches a store's vouchers for a delivery date, or reads them from the demo file, and merges
 * them into dtb_orders. Vouchers whose distribution_id is already stored for that store are
 * updated, and new ones are inserted with a transmission order number. It then reloads every
 * stored order, recounts vouchers and deliveries, and saves these counts, the reply's vouchers and
 * the instruction number to run_info. A reply lacking "response" or "Voucher" leaves a placeholder
 * voucher list instead; that case and an "error" reply both play an error sound and vibrate.
 * mainProc relies on the fields preProc sets.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.IO.Sound.SoundManager;
import jp.valvavel.ninow2.IO.Vibration.VibrationManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;
import jp.valvavel.ninow2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗情報取得の非同期処理
 */
public class GetStoreInfoAsyncTask extends BaseAsyncTask {

    public GetStoreInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        this.request_code = 221;
    }

    /**
     * Both are set only by preProc; store_no also serves as the consignee_code that selects the
     * store's stored vouchers.
     */
    private String delivery_date;   // 配達日
    private String store_no;        // 店舗No

    /**
     * 店情取得前処理
     *
     * @param params コマンド引数
     * 以下の順で設定する
     * car_no : 車番
     * driver : 乗務員名
     * latitude : 緯度
     * longitude : 経度
     * accuracy : 精度(m)
     * delivery_date : 配達日
     * store_no : 店舗No
     * @return 処理結果
     */
    @Override
    protected int preProc(String... params) {
        int result = 0;

        // パラメータ確認
        if (params.length == 0 ) {
            // An empty array returns 100 before any field is set; a non-empty one must hold all
            // seven entries, with the numeric ones parseable.
            return 100;

        } else {
            this.car_no = params[0];
            this.driver = params[1];
            this.latitude = Double.parseDouble(params[2]);
            this.longitude = Double.parseDouble(params[3]);
            this.accuracy = Float.parseFloat(params[4]);
            this.delivery_date = params[5];
            this.store_no = params[6];
        }

        return result;

    }

    /**
     * 店情取得メイン処理
     *
     * @return 処理結果
     */
    @Override
    protected int mainProc() {

        int result = 0x00;

        // Api接続インスタンス生成
        HttpCommand api = new HttpCommand(this.car_no, this.driver);

        if ( mode_info.getDemoMode() == 0 ) { // デモモードでない場合

            // 店舗情報取得APIを実行
            result = api.get_store_info(this.delivery_date, this.store_no);
            if ( result != 0 ) { // エラー時
                return result;
            }

            // レスポンス処理(配送伝票追加用)
            result = this.parseResponse(api.get_http_response());

        } else {
            // The demo sample goes through the same merge and count steps as a live reply.
            String json = DemoFileManager.read("file/data.json");
            result = this.searchStoreInfo(json);
        }
        return result;
    }

    /**
     * 終了後処理
     *
     * @return 終了処理結果
     */
    @Override
    protected int termProc() {
        return 0;
    }

    /**
     * 店舗情報レスポンスのパース処理
     *
     * @return 処理結果
     */
    @Override
    protected int parseResponse(com.squareup.okhttp.Response response) {

        int result = 0x00;

        // A null response, or any exception while reading the body or merging, is reported as 100.
        if ( response == null ) {
            return 100;
        }

        try {
            String responseStr = response.body().string();
            result = this.searchStoreInfo(responseStr);

        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            result = 100;
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
            result = 100;
        }

        return result;
    }

    /**
     * Returns 100 for an "error" reply or malformed JSON, 402 when "response" or "Voucher" is
     * missing, and 0 once run_info has been saved.
     */
    private int searchStoreInfo(String json){
        DtbOrders orders_read = new DtbOrders(context);
        String listDelivery = "";
        DtbOrders orders_write = new DtbOrders(context);
        DtbOrders table = new DtbOrders(context);
        // max_id becomes one past the largest stored _id and is used only for the placeholder list
        // built by createJson in the 402 branches.
        String sql = "SELECT max(_id) as max_id from dtb_orders";
        int max_id = 0;

        Cursor cursor = table.select(sql);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                max_id = cursor.getInt(0);
            }
        }
        max_id += 1;

        try {
            JSONObject item = new JSONObject(json);


            if (item.has("error")) {
                // An error reply only signals the driver, with the sound and a 2000 ms vibration;
                // no placeholder list is stored.
                SoundManager.getInstance().play(R.raw.se_320_error_getinfo);
                new VibrationManager(context).vibrate(2000L);
                return 100;

            } else if (!item.has("response")) {
                // A placeholder list for the store, numbered from max_id with run_info's
                // instruction number, is saved as the temp voucher list before 402 is returned.
                String listTemp = table.createJson(max_id, run_info.getInstructNo(), this.store_no);
                run_info.setTempVoucherList(listTemp);
                run_info.save();
                SoundManager.getInstance().play(R.raw.se_320_error_getinfo);
                new VibrationManager(context).vibrate(2000L);

                return 402;

            } else {

                JSONArray response = item.getJSONArray("response");
                item = response.getJSONObject(0);

                if (!item.has("Voucher")) {

                    String listTemp = table.createJson(max_id, run_info.getInstructNo(), this.store_no);
                    run_info.setTempVoucherList(listTemp);
                    run_info.save();
                    SoundManager.getInstance().play(R.raw.se_320_error_getinfo);
                    new VibrationManager(context).vibrate(2000L);
                    return 402;
                }
            }
            JSONArray voucher = item.getJSONArray("Voucher");

            // 同じ店舗コードの登録済み伝票を取得する
            String listCurrent = orders_write.select2("consignee_code = " + DatabaseUtils.sqlEscapeString(this.store_no));

            // 登録済みの伝票は更新、未登録の伝票は追加する
            if (!"".equals(listCurrent)) {
                // select2 gives the store's stored orders as a JSON array string, with "" meaning
                // none.
                JSONArray current = new JSONArray(listCurrent);

                // Every voucher new to a known store takes the transmission_order_no of the store's
                // first stored voucher, while matched ones keep their own value.
                int transmission_order_no = 0;
                if (voucher.length() > 0) {
                    JSONObject firstVoucher = current.getJSONObject(0);
                    transmission_order_no = firstVoucher.getInt("transmission_order_no");
                }
                for (int i = 0; i < voucher.length(); i++) {
                    boolean same = false;

                    JSONObject objVoucher = voucher.getJSONObject(i);
                    for (int j = 0; j < current.length(); j++) {
                        JSONObject stored_voucher = current.getJSONObject(j);
                        // Matching is by distribution_id alone, and each voucher is checked
                        // against every stored order of the store.
                        if (objVoucher.getInt("distribution_id") == stored_voucher.getInt("distribution_id")) {
                            same = true;
                            break;
                        } else {
                            continue;
                        }
                    }

                    // Matched or not, every voucher gets run_info's current instruction number
                    // before it is written.
                    String instructNo = run_info.getInstructNo();
                    objVoucher.put("instruction_no", instructNo);

                    if (same) {
                        orders_write.update(orders_write.getUpdateStatement(objVoucher));
                    } else {
                        objVoucher.put("transmission_order_no", transmission_order_no);
                        orders_write.insert(orders_write.getInsertStatement(objVoucher));
                    }
                }
            }
            // 未登録の店舗の場合は送信注文Noを採番してOrderテーブルに登録
            else {
                // One number per reply: the run_info counter goes up by one and every voucher of
                // this new store shares it, so a count of 4 gives all vouchers 5. The counter is
                // saved with the other run_info changes at the end.
                int transmission_order_no = run_info.getTransmissionOrderNoCount() + 1;
                run_info.setTransmissionOrderNoCount(transmission_order_no);
                for (int i = 0; i < voucher.length(); i++) {
                    JSONObject objVoucher = voucher.getJSONObject(i);

                    // JSONデータにキー追加：送信注文No、便No
                    objVoucher.put("transmission_order_no", transmission_order_no);
                    objVoucher.put("instruction_no", run_info.getInstructNo());

                    orders_write.insert(orders_write.getInsertStatement(objVoucher));
                }
            }

            // Every stored order, not only this store's, is reloaded for the counts.
            listDelivery = orders_read.select();
            int voucher_num = 0;
            int delivery_num = 0;
            String old_consignee_address = "";
            String old_consignee_name = "";
            String old_consignee_section_name = "";
            String old_consignee_contact = "";
            int old_transport_type = 0;
            String latest_instruction_no = "";
            if (listDelivery == "") {
                voucher_num = 0;
                delivery_num = 0;
            }
            else {
                // 集計中の解析エラーはログに残し、それまでの結果で保存する
                try {
                    // If this parse fails, latest_instruction_no stays "" and both counts stay 0.
                    JSONArray deliveryArray = new JSONArray(listDelivery);
                    // voucher_num counts every stored order, and delivery_num the deliveries among
                    // them.
                    voucher_num = deliveryArray.length();
                    // Every voucher of this reply was given run_info's number above, so this is that
                    // number, or "" when there are no vouchers.
                    if (voucher.length() > 0) {
                        latest_instruction_no = voucher.getJSONObject(voucher.length() - 1).getString("instruction_no");
                    }
                    // Each order is compared only with the last counted one, so a run of
                    // same-destination orders counts once: destinations A, A, B, A give
                    // delivery_num 3 and voucher_num 4. The previous values start as "" and 0, so
                    // a first order with all four fields empty and transport_type 0 is not
                    // counted.
                    for (int i = 0; i < deliveryArray.length(); i++) {
                        JSONObject delivery = deliveryArray.getJSONObject(i);
                        // 届け先と輸送区分が直前と同じ伝票は同一配送として数えない
                        if (old_consignee_address.equals(delivery.getString("consignee_address"))) {
                            if (old_consignee_name.equals(delivery.getString("consignee_name"))) {
                                if (old_consignee_section_name.equals(delivery.getString("consignee_section_name"))) {
                                    if (old_consignee_contact.equals(delivery.getString("consignee_contact"))) {
                                        if (old_transport_type == delivery.getInt("transport_type"))
                                        {
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                        delivery_num++;
                        old_consignee_address = delivery.getString("consignee_address");
                        old_consignee_name = delivery.getString("consignee_name");
                        old_consignee_section_name = delivery.getString("consignee_section_name");
                        old_consignee_contact = delivery.getString("consignee_contact");
                        old_transport_type = delivery.getInt("transport_type");
                    }
                } catch (JSONException e) {
                    OperationLog.getInstance().exception(e);
                }
            }

            // The temp voucher list becomes this reply's vouchers, now carrying instruction_no
            // and, for newly inserted ones, transmission_order_no.
            String voucher_instruction_list = voucher.toString();
            run_info.setTempVoucherList(voucher_instruction_list);
            run_info.setDeliveryList(listDelivery);
            // run_info's instruction number is overwritten even when the count step failed before
            // reading the vouchers, in which case it becomes "".
            run_info.setInstructNo(latest_instruction_no);
            run_info.setVoucherNum(voucher_num);
            run_info.setDeliveryNum(delivery_num);
            run_info.save();

            table.close();
            orders_read.close();
            orders_write.close();

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }
}
