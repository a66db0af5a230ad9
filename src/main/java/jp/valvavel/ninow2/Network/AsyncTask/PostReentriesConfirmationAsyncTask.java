/*
 * Confirms re-delivery orders with the server and replaces the local route with the one it
 * returns. mainProc builds one object per detail order, tagging each with the instruct number and
 * route id held in RunInfo, and posts them with the position and a date-time string. It then
 * passes the response through parseResponse to setOrders. setOrders empties the orders table,
 * inserts every returned route entry and saves the route as a JSON array string in run_info.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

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
 * 再集配登録
 */
public class PostReentriesConfirmationAsyncTask extends BaseAsyncTask {
    String current_date;
    String report_time;

    public PostReentriesConfirmationAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        request_code = 493;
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
        String instructnoD = RunInfo.getInstance().getInstructNoD();
        String routeidD = RunInfo.getInstance().getRouteIdD();

        String param = RunInfo.getInstance().getDetailOrderInfo();

        JSONArray orders = new JSONArray();

        try {
            // The detail order info must be a JSON array whose entries are JSON object strings,
            // each with an "order_no".
            JSONArray param_json = new JSONArray(param);
            JSONObject orderinfo = null;
            for(int cnt = 0; cnt < param_json.length(); cnt++) {
                orderinfo = new JSONObject(param_json.getString(cnt));

                JSONObject order_temp = new JSONObject();
                order_temp.put("instruct_no", instructnoD);
                order_temp.put("route_id", routeidD);
                order_temp.put("order_no", orderinfo.getString("order_no"));

                orders.put(order_temp);
            }

            // A current date that fails to convert throws here and is caught below, so the method
            // returns 100 without posting.
            String time = Utility.formatDateParse(Utility.convertDate(run_info.getCurrentDate())) + " " + Utility.getTime();

            // Only demo mode 0 posts and reads the reply; otherwise 0 is returned after the orders
            // are built.
            if(mode_info.getDemoMode() == 0)
            {
                int result = command.post_reentries_confirmation(orders.toString(),
                                    RunInfo.getInstance().getLatitude(),
                                    RunInfo.getInstance().getLongitude(),
                                    RunInfo.getInstance().getAccuracy(), time);

                if (result != 0)
                    return result;

                return parseResponse(command.get_http_response());
            }

        } catch (Exception e) {
            // Any exception while building the orders, converting the date or posting is logged
            // and gives 100.
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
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

        // 配送情報抽出
        try {
            JSONObject response_process = new JSONObject(response);
            // An "error" key gives 100; a missing "response", or a missing "Route" in its first
            // entry, gives 402.
            if (response_process.has("error"))
                return 100;
            else if (!response_process.has("response"))
                return 402;

            JSONObject response_param = response_process.getJSONArray("response").getJSONObject(0);
            if (!response_param.has("Route"))
                return 402;

            // The whole table is emptied once the response is checked, so an error response or a
            // missing Route leaves it as it was.
            dtb_orders.delete(dtb_orders.getDeleteStatment());
            // The closed adapter is replaced by a new one before the inserts below use it.
            dtb_orders.close();
            dtb_orders = new DtbOrders(context);

            JSONArray orders = response_param.getJSONArray("Route");

            // Entries are joined with commas and the trailing comma is cut; e.g. two entries
            // {a},{b} become "[{a},{b}]", and an empty Route gives "[]".
            String route = "[";

            for (int cnt = 0; cnt < orders.length(); ++cnt) {
                JSONObject order = orders.getJSONObject(cnt);
                route += order.toString() + ",";
                dtb_orders.insert(dtb_orders.getInsertStatement(order));
            }

            if (route.endsWith(","))
                route = route.substring(0, route.length() - 1);

            route += "]";
            run_info.setDeliveryList(route);
            run_info.save();

        } catch (JSONException e) {
            // A malformed entry is logged and gives 100 after the table was emptied and earlier
            // entries inserted, without saving run_info.
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }
}
