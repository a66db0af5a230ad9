/*
 * Reports return baggage to the server and merges the reply into local order storage and the
 * return baggage counts. mainProc turns the return baggage list from RunInfo into order objects
 * and posts them with an instruct number, a date-time and the position. It then passes the
 * response through parseResponse to setOrders. setOrders updates or inserts a row for each
 * returned order, rebuilds the return baggage counts and saves run_info. In demo mode nothing is
 * sent.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.DatabaseUtils;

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
 * 戻り荷物報告リクエスト
 */
public class PostReturnBaggageReportAsyncTask extends BaseAsyncTask {
    String current_date;
    String report_time;

    public PostReturnBaggageReportAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);

        request_code = 332;
    }

    @Override
    protected int preProc(String... params) {
        // Only an empty array gives 100; otherwise at least car number and driver must be present.
        if (params.length == 0)
            return 100;

        car_no = params[0];
        driver = params[1];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand command = new HttpCommand(car_no, driver);
        Date date = new Date();
        // Holds the post or merge result, and stays 0 in demo mode.
        int status = 0;

        try {
            JSONArray returnBaggageList = new JSONArray(RunInfo.getInstance().getReturnBaggage());
            JSONArray orders = new JSONArray();
            for(int i = 0; returnBaggageList.length() > i; i++) {
                JSONObject returnBaggage = returnBaggageList.getJSONObject(i);
                JSONObject order = new JSONObject();
                // Entries whose number is above 0 are skipped, so only entries with a number of 0
                // or less are sent, each with transport type 2 and status 52.
                if(returnBaggage.getInt("number") > 0) {
                    continue;
                }
                order.put("number", returnBaggage.getString("number"));
                order.put("code", returnBaggage.getString("code"));
                order.put("transport_type", 2);
                order.put("status", 52);
                orders.put(order);
            }
            String instructno = run_info.getInstructNoD();
            try {
                // A parse failure leaves today's date.
                date = Utility.convertDate(run_info.getCurrentDate());
            } catch (ParseException e) {
                OperationLog.getInstance().exception(e);
            }
            String time = Utility.formatDateParse(date) + " " + Utility.getTime();

            if(mode_info.getDemoMode() == 0)
            {
                status = command.post_return_baggage_report(orders.toString(), time, instructno,
                        RunInfo.getInstance().getLatitude(),
                        RunInfo.getInstance().getLongitude(),
                        RunInfo.getInstance().getAccuracy() );
                // A non-zero post code is returned without reading the response.
                if (status != 0) {
                    return status;
                }

                status = parseResponse(command.get_http_response());
            }
        } catch (JSONException e) {
            // A malformed return baggage list is logged and 0 is returned, since the post had not
            // yet run.
            OperationLog.getInstance().exception(e);
        }

        return status;
    }



    @Override
    protected int parseResponse(Response http_response) {
        if (http_response == null)
            return 100;

        try {
            return setOrders(http_response.body().string());
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception exp) {
            OperationLog.getInstance().exception(exp);
        }

        return 100;
    }

    private int setOrders(String response) {
        DtbOrders dtb_orders = new DtbOrders(context);

        // 荷物引き受け情報抽出
        try {
            String stored_orders;
            // The stored orders come back as a JSON array string; null or empty leaves an empty
            // array, so every reply entry is inserted.
            stored_orders = dtb_orders.select();

            JSONArray stored_orders_json = new JSONArray();
            if(stored_orders != null && !"".equals(stored_orders)) {
                stored_orders_json = new JSONArray(stored_orders);
            }

            JSONObject response_process = new JSONObject(response);
            // An "error" key gives 100; a missing "response", or a missing "Orders" in its first
            // entry, gives 402.
            if(response_process.has("error"))
                return 100;
            else if(!response_process.has("response"))
                return 402;

            JSONObject response_param = response_process.getJSONArray("response").getJSONObject(0);
            if(!response_param.has("Orders"))
                return 402;

            JSONObject reply_orders = response_param.getJSONObject("Orders");
            // Both return baggage lists are cleared once the response is checked, so an error
            // response leaves them as they were.
            RunInfo.getInstance().setReturnBaggageClear();
            RunInfo.getInstance().setReturnBaggagetmpClear();
            for(int count = 0; count < reply_orders.length(); count++) {
                // Orders entries are keyed "1", "2" and so on up to its length; a gap throws,
                // which ends with 100 after earlier rows were written and the return lists
                // cleared.
                JSONObject info = reply_orders.getJSONObject(String.valueOf(count + 1));
                boolean update_flag = false;
                // A match needs both order_id and distribution_id to be equal; a matched entry
                // updates that row, and any other entry is inserted as a new row.
                for (int stored_index = 0; stored_index < stored_orders_json.length(); stored_index++) {
                    JSONObject order_obj = stored_orders_json.getJSONObject(stored_index);
                    if(order_obj.getInt("order_id") == info.getInt("order_id")
                            && order_obj.getInt("distribution_id") == info.getInt("distribution_id")) {
                        update_flag = true;
                        break;
                    }
                }

                if(update_flag) {
                    // Text fields pass through sqlEscapeString, so quotes in them stay inside the
                    // SQL literals.
                    dtb_orders.update("update dtb_orders set order_no = " + DatabaseUtils.sqlEscapeString(info.getString("order_no"))
                            +", transport_type = " + info.getInt("transport_type") + ", status = " + info.getInt("status") + ", regist_time = " + DatabaseUtils.sqlEscapeString(info.getString("regist_time"))
                            +", loaded_time = " + DatabaseUtils.sqlEscapeString(info.getString("loaded_time")) + ", start_time = " + DatabaseUtils.sqlEscapeString(info.getString("start_time")) + ", unloaded_time = " + DatabaseUtils.sqlEscapeString(info.getString("unloaded_time"))
                            +" where order_id = " + info.getInt("order_id") + " and distribution_id = " + info.getInt("distribution_id"));
                } else {
                    dtb_orders.insert("INSERT INTO dtb_orders ( "
                            +" `order_id`, `distribution_id`"
                            +" , `order_no`, `transport_type` , `status`, `regist_time` "
                            +" , `loaded_time` , `start_time` , `unloaded_time`"
                            +") VALUES ( "
                            +info.getInt("order_id")+","+info.getInt("distribution_id")
                            +", "+DatabaseUtils.sqlEscapeString(info.getString("order_no"))+","+info.getInt("transport_type")+","+info.getInt("status")
                            +", "+DatabaseUtils.sqlEscapeString(info.getString("regist_time"))+", "+DatabaseUtils.sqlEscapeString(info.getString("loaded_time"))
                            +", "+DatabaseUtils.sqlEscapeString(info.getString("start_time")) + ", "+DatabaseUtils.sqlEscapeString(info.getString("unloaded_time"))
                            +") ");
                }
                // An order number not yet in the list gets count 1 only when its transport type is
                // 1 and its status is 2; one already in the list is raised by one whatever its
                // type and status, e.g. a count of 1 becomes 2.
                if(!RunInfo.getInstance().containsKeyReturnBaggage(info.getString("order_no"))) {
                    if(info.getInt("transport_type") == 1 && info.getInt("status") == 2){
                        RunInfo.getInstance().setReturnBaggage(info.getString("order_no"), 1);
                    }
                } else if(RunInfo.getInstance().containsKeyReturnBaggage(info.getString("order_no"))) {
                    RunInfo.getInstance().setReturnBaggage(info.getString("order_no"), RunInfo.getInstance().getReturnBaggageValue(info.getString("order_no")) + 1);
                }
            }

            run_info.save();

        } catch (JSONException e) {
            // A malformed entry is logged and gives 100 without saving run_info.
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
