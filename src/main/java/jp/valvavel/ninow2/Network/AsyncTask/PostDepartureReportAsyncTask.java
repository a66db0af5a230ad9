/*
 * Reports departure for local orders that still await it, then merges the orders the server sends
 * back into dtb_orders. preProc takes only car and driver. mainProc reads all local orders and
 * keeps those with dist_transport_type 1 whose status is neither 3 nor 30. It posts each kept
 * order as status 30, with the run date and the location held in RunInfo. On success it passes the
 * HTTP response to parseResponse, which hands the body to setOrders, and then clears the barcode
 * state; in demo mode nothing is posted or merged and 0 is returned.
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

public class PostDepartureReportAsyncTask extends BaseAsyncTask {

    String report_time;
    String current_date;

    public PostDepartureReportAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);

        request_code = 324;

    }

    @Override
    protected int preProc(String... arg) {

        // Empty arguments give 100; otherwise arg[0] and arg[1] are required, and location comes
        // from RunInfo rather than from arguments.
        if (arg.length == 0) {
            return 100;
        }

        car_no    = arg[0];
        driver    = arg[1];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(car_no, driver);

        DtbOrders orders = new DtbOrders(context);

        String order_info = orders.select();
        if (order_info == "") {
            return 0;
        }

        int result_code = 0;

        try {
            JSONArray json_array = new JSONArray(order_info);
            JSONObject json;

            JSONArray post_orders = new JSONArray();

            for (int i = 0; i < json_array.length(); i++) {
                json = json_array.getJSONObject(i);

                // Only orders with dist_transport_type 1 are reported. Status 3 or 30 is skipped,
                // so an order already marked 30 is not sent again.
                if (json.getInt("dist_transport_type") != 1) {
                    continue;
                }

                if (json.getInt("status") == 3 || json.getInt("status") == 30) {
                    continue;
                }

                JSONObject order_json = new JSONObject();
                order_json.put("order_id", json.getString("order_id"));
                order_json.put("order_no", json.getString("order_no"));

                // type 1 when both regist_time and loaded_time hold a value, type 2 when either is
                // the text "null". For example, regist_time set and loaded_time "null" gives 2.
                if (!json.getString("regist_time").equals("null") && !json.getString("loaded_time").equals("null")) {
                    order_json.put("type", 1);
                } else {
                    order_json.put("type", 2);
                }

                // Every posted entry carries transport type 1 and the new status 30, whatever its
                // local status.
                order_json.put("transport_type", 1);

                order_json.put("status", 30);

                post_orders.put(order_json);
            }


            // Defaults to now, so a run date that fails to parse falls back to the device clock.
            Date today = new Date();
            try {
                today = Utility.convertDate(run_info.getCurrentDate());
            } catch (ParseException e) {
                OperationLog.getInstance().exception(e);
            }

            String param_delivery_date = Utility.formatDateParse(today) + " " + Utility.getTime();

            if (mode_info.getDemoMode() == 0) {
                // 出発報告
                result_code = http_command.post_departure_report(post_orders.toString(), RunInfo.instance.getLatitude(), RunInfo.instance.getLongitude(), RunInfo.instance.getAccuracy(), param_delivery_date);
                // A failed post returns before the response is read, leaving the local table and
                // barcode state untouched.
                if (result_code != 0) {
                    return result_code;
                }

                Response response = http_command.get_http_response();
                // The parse result is not checked; after a successful post mainProc returns 0.
                parseResponse(response);

                RunInfo.getInstance().setBarcodeClear();
            }

        } catch (JSONException e) {
            // The JSON work above happens before the post, so a malformed local order aborts with
            // 100 and nothing is sent.
            OperationLog.getInstance().exception(e);
            result_code = 100;
        }

        return result_code;
    }

    /**
     * Returns 100 only for a null response. Read or merge failures are logged and still yield 0,
     * and the codes returned by setOrders are dropped.
     */
    @Override
    protected int parseResponse(Response response) {
        if (response == null) {
            return 100;
        }

        try {
            String http_contents = response.body().string();
            setOrders(http_contents);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return 0;
    }

    /**
     * Merges the server's orders into dtb_orders. The local table is read once before the loop, so
     * matching only sees rows that existed before this merge.
     */
    private int setOrders(String http_contents) {

        DtbOrders orders = new DtbOrders(context);

        try {
            String order_info = orders.select();
            JSONArray json_array = new JSONArray();
            if (order_info != null && !"".equals(order_info)) {
                json_array = new JSONArray(order_info);
            }
            JSONObject json = new JSONObject(http_contents);

            // An error key yields 100, and a missing response or Orders key yields 402, both
            // before any write.
            if (json.has("error")) {
                return 100;
            }

            //　データを取得できたかを確認
            if (!json.has("response")) {
                return 402;
            }

            JSONArray response_json = json.getJSONArray("response");
            JSONObject orders_json = response_json.getJSONObject(0);

            if (!orders_json.has("Orders")) {
                return 402;
            }

            JSONObject orders_detail_json = orders_json.getJSONObject("Orders");

            JSONObject order_json;

            boolean register_flag = false;

            for (int i = 0; i < orders_detail_json.length(); i++) {
                // Orders is an object keyed "1", "2", and so on up to its size. A missing key
                // throws and ends the merge with 100, after earlier entries were already written.
                order_json = orders_detail_json.getJSONObject(String.valueOf(i + 1));

                register_flag = false;

                JSONObject detail_json;

                for (int j = 0; j < json_array.length(); j++) {
                    detail_json = json_array.getJSONObject(j);

                    // A local row matches only when both order_id and distribution_id agree. A
                    // match updates six columns; otherwise a new row with those eight columns is
                    // inserted.
                    if (detail_json.getInt("order_id") == order_json.getInt("order_id") && detail_json.getInt("distribution_id") == order_json.getInt("distribution_id")) {

                        // update
                        String statement = "update dtb_orders set " +
                                "order_no = " + DatabaseUtils.sqlEscapeString(order_json.getString("order_no")) + ", " +
                                "transport_type = " + order_json.getInt("transport_type") + ", " +
                                "status = " + order_json.getInt("status") + ", " +
                                "regist_time = " + DatabaseUtils.sqlEscapeString(order_json.getString("regist_time")) + ", " +
                                "loaded_time = " + DatabaseUtils.sqlEscapeString(order_json.getString("loaded_time")) + ", " +
                                "start_time = " + DatabaseUtils.sqlEscapeString(order_json.getString("start_time")) + " " +
                                "where order_id = " + order_json.getInt("order_id") +
                                " and distribution_id = " + order_json.getInt("distribution_id");
                        // String fields go through sqlEscapeString, which wraps them in quotes and
                        // doubles any embedded quote; numeric ids are inserted directly.
                        orders.update(statement);
                        register_flag = true;
                        break;
                    }
                }
                if (!register_flag) {
                    // insert
                    String statement = "INSERT INTO dtb_orders" +
                            " (  `order_id`, `distribution_id` , `order_no`, `transport_type` , `status`,  `regist_time` , `loaded_time` , `start_time`) VALUES ( " +
                            order_json.getInt("order_id") + "," +
                            order_json.getInt("distribution_id") + ", " +
                            DatabaseUtils.sqlEscapeString(order_json.getString("order_no")) + "," +
                            order_json.getInt("transport_type") + "," +
                            order_json.getInt("status") + ", " +
                            DatabaseUtils.sqlEscapeString(order_json.getString("regist_time")) + ", " +
                            DatabaseUtils.sqlEscapeString(order_json.getString("loaded_time")) + ", " +
                            DatabaseUtils.sqlEscapeString(order_json.getString("start_time")) + ") ";
                    orders.insert(statement);
                }
            }

            // run_info is saved only when the whole merge finishes without a JSON error.
            run_info.save();

        } catch (JSONException e) {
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
