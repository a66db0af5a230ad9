/*
 * Fetches the baggage to be returned for run_info's instruction number and current date, upserts
 * the orders into dtb_orders, and records billing numbers in the return-baggage map. preProc takes
 * the car number and driver from its first two parameters, and mainProc then uses them to build
 * the HttpCommand, so preProc must run first. mainProc sends the request only when demo mode is 0
 * and passes the response through parseResponse to setOrders. setOrders matches each order to a
 * stored row by order_id and distribution_id to choose UPDATE or INSERT.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返却荷物一覧を取得するためのAsyncTaskです。
 */
public class GetReturnBaggageListsAsyncTask extends BaseAsyncTask{

    public GetReturnBaggageListsAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 331;
    }

    @Override
    protected int preProc(String... params) {
        // Fewer than two parameters throws ArrayIndexOutOfBoundsException here.
        this.car_no = params[0];
        this.driver = params[1];
        return 0;
    }

    @Override
    protected int mainProc() {

        String instructNo = run_info.getInstructNoD();

        HttpCommand command = new HttpCommand(car_no, driver);

        int result_code = 0;


        Date date = new Date();
        // An unparsable current date is only printed, leaving the date at the moment the task
        // runs. The time part comes from Utility.getTime() in every case.
        try {
            date = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String target_date = Utility.formatDateParse(date) + " " + Utility.getTime();

        if( mode_info.getDemoMode() == 0){

            result_code = command.get_return_baggage_lists(target_date, instructNo);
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
        // Reached only after an exception while reading or handling the body, reported as 100.
        return 100;
    }

    /*
     * 返却対象荷物一覧
     *
     */
    private int setOrders(String body) {

        DtbOrders model = new DtbOrders(context);

        String sqlString = "";
        JSONArray obj_json_old;
        JSONObject obj_json_main = null;
        JSONObject obj_json_data = null;

        try {

           sqlString = model.select();
           // Empty when nothing is stored, so every order is inserted.
           obj_json_old = new JSONArray();
           if(sqlString != null && !"".equals(sqlString)){
                // JSON文字列から変換
                obj_json_old = new JSONArray(sqlString);
           }

            /*------------------*/
            obj_json_main = new JSONObject(body);

            // An "error" key gives 100, and a missing "response" or "Orders" gives 402, before the
            // map is cleared or any row is written.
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
            // Cleared once the response is checked, so an early return above leaves the map as
            // it was.
            RunInfo.instance.setReturnBaggageClear();

            obj_json_data = obj_json_data.getJSONObject("Orders");
            // Orders are read under the keys "1" to n. Here status is read with getInt, so a null
            // status throws JSONException.
            for(int i = 0 ; i != obj_json_data.length(); i++){
                JSONObject obj_json_orders = obj_json_data.getJSONObject(String.valueOf(i + 1));
                // Set on the first stored row with the same order_id and distribution_id; only
                // that one UPDATE runs and the INSERT is skipped.
                boolean updated = false;
                for (int j=0; j<obj_json_old.length(); j++) {
                    JSONObject model_json_obj = obj_json_old.getJSONObject(j);

                    if (model_json_obj.getInt("order_id") == obj_json_orders.getInt("order_id")
                            && model_json_obj.getInt("distribution_id") == obj_json_orders.getInt("distribution_id")) {
                        // 入力されているデータがあるなら上書き [UPDATE]
                        sqlString = "update dtb_orders set "
                                + "order_no = '" + obj_json_orders.getString("order_no").replace("'", "''") + "', "
                                + "transport_type = " + obj_json_orders.getInt("transport_type") + ", "
                                + "status = " + obj_json_orders.getInt("status") + ", "
                                + "regist_time = '" + obj_json_orders.getString("regist_time").replace("'", "''") + "', "
                                + "loaded_time = '" + obj_json_orders.getString("loaded_time").replace("'", "''") + "', "
                                + "start_time = '" + obj_json_orders.getString("start_time").replace("'", "''") + "' "
                                + "where order_id = " + obj_json_orders.getInt("order_id") + " and "
                                + "distribution_id = " + obj_json_orders.getInt("distribution_id");
                        // Only order_no, transport_type, status and the three time columns are
                        // updated; any other columns in the row keep their stored values.
                        model.update(sqlString);
                        updated = true;
                        break;
                    }
                }
                // 既存データがなければ追加 [INSERT]
                if(!updated){
                    sqlString = "INSERT INTO dtb_orders (  "
                            + " `order_id`, `distribution_id` , `order_no`, `transport_type` , `status`"
                            + ", `regist_time` , `loaded_time` , `start_time`) VALUES ( " + obj_json_orders.getInt("order_id") + ", "
                            + obj_json_orders.getInt("distribution_id") + ", '"
                            + obj_json_orders.getString("order_no").replace("'", "''") + "',"
                            + obj_json_orders.getInt("transport_type") + ","
                            + obj_json_orders.getInt("status") + ", '"
                            + obj_json_orders.getString("regist_time").replace("'", "''") + "', '"
                            + obj_json_orders.getString("loaded_time").replace("'", "''") + "', '"
                            + obj_json_orders.getString("start_time").replace("'", "''") + "') ";
                    model.insert(sqlString);
                }


                // The first order with a given order_no and a billing_number above 0 is kept, and
                // later duplicates are skipped. Because the map was cleared above, only this
                // response's entries count.
                if (!RunInfo.instance.containsKeyReturnBaggage(obj_json_orders.getString("order_no"))
                            && obj_json_orders.getInt("billing_number") > 0) {

                    // メモリに保持
                    RunInfo.instance.setReturnBaggage(obj_json_orders.getString("order_no"), obj_json_orders.getInt("billing_number"));
                }

            }

            /*------------------*/
            // RunInfoを保存
            run_info.save();

        } catch (JSONException ex) {
           // エラー処理
            OperationLog.getInstance().exception(ex);
            // A JSONException ends the method here before run_info.save(), so the rows and map
            // entries added so far stay but run_info is not saved.
            return 100;
        }
        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
