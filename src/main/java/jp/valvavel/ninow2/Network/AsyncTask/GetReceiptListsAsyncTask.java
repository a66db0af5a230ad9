/*
 * Fetches the orders already received for the current bases and date, upserts them into
 * dtb_orders, and rebuilds the departure info and baggage map in run_info. mainProc builds a
 * target date-time from run_info's current date plus Utility.getTime() and adds the company and
 * shipper base ids from AppInfo. It calls the API only when demo mode is 0. parseResponse reads
 * the body and hands it to setOrders, which matches each order against the stored rows by order_id
 * and distribution_id to choose UPDATE or INSERT. The departure info string and the baggage
 * entries are built in the same loop, and the departure info is saved to run_info at the end.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 受け取り済み荷物情報を取得するためのAsyncTaskです。
 */
public class GetReceiptListsAsyncTask extends BaseAsyncTask {


    public GetReceiptListsAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 325;
    }

    @Override
    protected int mainProc() {
        HttpCommand command = new HttpCommand(car_no, driver);

        int result_code = 0;

        int companybaseid = AppInfo.getInstance().getCompanyBaseId();
        int shipperbaseid = AppInfo.getInstance().getShipperBaseId();

        Date date = new Date();
        // If the stored current date can't be parsed, the exception is logged and the date stays
        // at the moment the task runs.
        try {
            date = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }

        // Only the date part comes from run_info; the time part comes from Utility.getTime().
        String target_date = Utility.formatDateParse(date) + " " + Utility.getTime();

        // In demo mode nothing is requested and 0 is returned.
        if( mode_info.getDemoMode() == 0){

            result_code = command.get_receipt_lists(target_date, String.valueOf(companybaseid), String.valueOf(shipperbaseid));
            if(result_code != 0){
                return result_code;
            }
            result_code = parseResponse(command.get_http_response());
        }

        return result_code;
    }

    @Override
    protected int parseResponse(Response response) {
        if(null == response){
            return 100;
        }else{
            try {

                return setOrders(response.body().string());

            } catch (IOException e) {
                // エラー処理
                OperationLog.getInstance().exception(e);
            } catch (Exception ex) {
                // エラー処理
                OperationLog.getInstance().exception(ex);
            }
        }
        // Reached only after an exception while reading or handling the body; it is logged and
        // reported as 100.
        return 100;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    private int setOrders(String body) {

        DtbOrders model = new DtbOrders(context);

        String sqlString = "";
        JSONArray obj_json_old;
        JSONObject obj_json_main;
        JSONObject obj_json_data;

        // 連想配列 (配送情報）
        String departure_info = "{";

        try {

            sqlString = model.select();
            // An empty or absent stored result leaves this empty, so every order becomes an
            // INSERT.
            obj_json_old = new JSONArray();
            if(sqlString != null && !"".equals(sqlString)){
                // JSON文字列から変換
                obj_json_old = new JSONArray(sqlString);
            }

            /*------------------*/
            obj_json_main = new JSONObject(body);

            // An "error" key gives 100, and a missing "response" or "Orders" gives 402, all before
            // any table write or run_info change.
            if (obj_json_main.has("error")){
                return 100;
            }

            if (!obj_json_main.has("response")){
                return  402;
            }

            JSONArray obj_json_top_a = obj_json_main.getJSONArray("response");
            obj_json_data = obj_json_top_a.getJSONObject(0);
            if (!obj_json_data.has("Orders")){

                return  402;
            }

            obj_json_data = obj_json_data.getJSONObject("Orders");

            // 配送情報（配送情報）
            RunInfo.instance.setbaggagetmpClear();
            // Both baggage maps are cleared once the response is checked, so an early return above
            // leaves them as they were.
            RunInfo.instance.setBaggageClear();

            // Orders are read under the keys "1" to n for n entries. A missing key or field throws
            // JSONException, which returns 100 with earlier rows already written and the baggage
            // maps already cleared, while departure info is not saved.
            for(int i = 0 ; i != obj_json_data.length(); i++){

                // Each order also adds to departure_info an entry keyed by its order_no, for
                // example "A1": { "order_no" : "A1" , "transport_type": 2 , ... }, followed by a
                // comma that is trimmed after the loop. course_name and flight_name go only into
                // this string, not into the table.
                JSONObject obj_json_orders = obj_json_data.getJSONObject(String.valueOf(i + 1));
                // Set on the first stored row with the same order_id and distribution_id, so at
                // most one UPDATE runs per order and the INSERT is skipped.
                boolean updated = false;
                for (int j=0; j<obj_json_old.length(); j++) {

                    JSONObject model_json_obj = obj_json_old.getJSONObject(j);

                    // Both ids must match. The UPDATE below, like the INSERT, doubles single
                    // quotes in text fields and writes a null status as 0, the same rule the
                    // departure entry uses.
                    if (model_json_obj.getInt("order_id") == obj_json_orders.getInt("order_id")
                            && model_json_obj.getInt("distribution_id") == obj_json_orders.getInt("distribution_id")) {

                        // 入力されているデータがあるなら上書き [UPDATE]
                        sqlString = "update dtb_orders set "
                                + "order_no = '" + obj_json_orders.getString("order_no").replace("'", "''") + "', "
                                + "transport_type = " + obj_json_orders.getInt("transport_type") + ", "
                                + "status = " + (obj_json_orders.isNull("status") ? 0 : obj_json_orders.getInt("status")) + ", "
                                + "regist_time = '" + obj_json_orders.getString("regist_time").replace("'", "''") + "', "
                                + "loaded_time = '" + obj_json_orders.getString("loaded_time").replace("'", "''") + "', "
                                + "start_time = '" + obj_json_orders.getString("start_time").replace("'", "''") + "', "
                                + "consignee_name = '" + obj_json_orders.getString("consignee_name").replace("'", "''") + "', "
                                + "consignee_address = '" + obj_json_orders.getString("consignee_address").replace("'", "''") + "' "
                                + "where order_id = " + obj_json_orders.getInt("order_id") + " and "
                                + "distribution_id = " + obj_json_orders.getInt("distribution_id");
                        model.update(sqlString);
                        updated = true;
                        break;
                    }
                }
                // 既存データがなければ追加 [INSERT]
                if(!updated){

                    sqlString = "INSERT INTO dtb_orders (  "
                            + " `order_id`, `distribution_id` , `order_no`, `transport_type` , `status`, "
                            + "`regist_time` , `loaded_time` , `start_time` , `consignee_name` ,  `consignee_address` "
                            + ") VALUES ( " + obj_json_orders.getInt("order_id") + ", "
                            + obj_json_orders.getInt("distribution_id") + ", '"
                            + obj_json_orders.getString("order_no").replace("'", "''") + "',"
                            + obj_json_orders.getInt("transport_type") + ","
                            + (obj_json_orders.isNull("status") ? 0 : obj_json_orders.getInt("status")) + ", '"
                            + obj_json_orders.getString("regist_time").replace("'", "''") + "', '"
                            + obj_json_orders.getString("loaded_time").replace("'", "''") + "', '"
                            + obj_json_orders.getString("start_time").replace("'", "''") + "', '"
                            + obj_json_orders.getString("consignee_name").replace("'", "''") + "', '"
                            + obj_json_orders.getString("consignee_address").replace("'", "''") + "') ";
                    model.insert(sqlString);
                }
                /*------------------*/

                // 配送情報を作成する
                departure_info = departure_info + JSONObject.quote(obj_json_orders.getString("order_no")) + ": " +
                        "{  \"order_no\" : " + JSONObject.quote(obj_json_orders.getString("order_no")) + " "
                        + ", \"transport_type\": " + obj_json_orders.getInt("transport_type")
                        // statusがnullの場合は0
                        + " , \"status\": " + (obj_json_orders.isNull("status") ? 0 : obj_json_orders.getInt("status"))
                        + " , \"regist_time\": " + JSONObject.quote(obj_json_orders.getString("regist_time"))
                        + " , \"loaded_time\": " + JSONObject.quote(obj_json_orders.getString("loaded_time"))
                        + " , \"consignee_name\": " + JSONObject.quote(obj_json_orders.getString("consignee_name"))
                        + " , \"consignee_address\": " + JSONObject.quote(obj_json_orders.getString("consignee_address"))
                        + " , \"course_name\": " + JSONObject.quote(obj_json_orders.getString("course_name"))
                        + " , \"flight_name\": " + JSONObject.quote(obj_json_orders.getString("flight_name")) + " }"
                        + ",";


                // メモリに持つ （荷物管理システム用）
                if (!RunInfo.instance.containsKeybaggage(obj_json_orders.getString("order_no"))
                        && obj_json_orders.getInt("report_number") > 0) {
                        // Reached only for the first order with a given order_no whose
                        // report_number is above 0. Because the map was cleared above, entries
                        // from earlier responses don't block it.
                        RunInfo.instance.setbaggage(obj_json_orders.getString("order_no"),
                                obj_json_orders.getInt("report_number"));
                }
            }

            /*------------------*/
            // 末尾の,をカット (配送情報）
            if (departure_info.endsWith(",")) {
                departure_info = departure_info.substring(0, departure_info.length() - 1); // 末尾の","を除去
            }
            // An empty Orders object yields {}.
            departure_info = departure_info + "}";
            // メモリに保持
            run_info.setDepartureInfo(departure_info);
            // RunInfoを保存
            run_info.save();
        } catch (JSONException ex) {
            // エラー処理
            OperationLog.getInstance().exception(ex);
            return 100;
        }

        return 0;

    }

    @Override
    protected int termProc() {
        return 0;
    }
}
