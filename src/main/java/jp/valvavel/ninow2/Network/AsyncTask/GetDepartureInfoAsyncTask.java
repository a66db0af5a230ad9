/*
 * Fetches the delivery assignments for a car and driver on the current date held by run_info, and
 * mirrors them into two places: rows of the dtb_orders table and a JSON text kept on run_info. The
 * car number and driver come in through preProc. mainProc issues the request unless demo mode is
 * on, then passes the HTTP response to parseResponse, which reads the body and hands it to
 * set_departure_info. Results are integer codes: 0 for success and 100 when the body cannot be
 * read, carries an error or fails JSON parsing. 402 means the expected response data is absent,
 * and otherwise the HTTP command's own nonzero code is returned.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDepartureInfoAsyncTask extends BaseAsyncTask {

    public GetDepartureInfoAsyncTask(Context context, AsyncTaskCallbacks callback) {
        super(context, callback);

        request_code = 323;
    }

    @Override
    protected int preProc(String... params) {
        // Expects at least two parameters, car number then driver, and fewer throws
        // ArrayIndexOutOfBoundsException. Both go into inherited fields that mainProc reads.
        car_no = params[0];
        driver = params[1];
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(car_no, driver);

        // Only a demo mode of 0 makes a request; any other mode skips the network and the table
        // entirely and reports success with 0.
        if (mode_info.getDemoMode() == 0) {
            int result = http_command.get_departure_info(run_info.getCurrentDate());
            // A nonzero code from the HTTP command is returned unchanged, so only a successful
            // request reaches parsing.
            if (result != 0) {
                return result;
            } else {
                return parseResponse(http_command.get_http_response());
            }
        }

        return 0;
    }

    @Override
    protected int parseResponse(Response response) {
        // Returns the result of set_departure_info. A null response, or a failure to read it,
        // gives 100.
        if (response != null) {
            try {
                return set_departure_info(response.body().string());
            } catch (IOException e) {
                OperationLog.getInstance().exception(e);
            } catch (Exception e) {
                OperationLog.getInstance().exception(e);
            }
        }
        return 100;
    }

    //SQL文字列リテラル用にシングルクォートをエスケープ
    private static String escape(String value) {
        return value.replace("'", "''");
    }

    private int set_departure_info(String res_body) {
        // The stored departure info is blanked and saved first, so every path that returns before
        // the final save leaves it as an empty string.
        run_info.setDepartureInfo("");
        run_info.save();

        DtbOrders tb_order = new DtbOrders(this.context);

        try {
            JSONObject obj  = new JSONObject(res_body);
            // A top-level error key is checked before response: the result is 100 and dtb_orders
            // is not touched.
            if (obj.has("error")) {
                return 100;
            } else if (obj.has("response")) {
                org.json.JSONArray array = obj.getJSONArray("response");

                // An empty response array, or a null first element, gives 402 before any row is
                // deleted.
                if (array.isNull(0)) {
                    return 402;
                }

                JSONObject response = array.getJSONObject(0);
                if (!response.has("Distribution")) {
                    return 402;
                }

                //delete all dtb_orders (once the response is checked, so an error leaves them)
                DtbOrders tb_order_delete = new DtbOrders(this.context);
                // Every stored order row is deleted through a separate adapter, closed right
                // after; tb_order itself stays open until the finally block.
                String delsql = tb_order_delete.getDeleteStatment();
                tb_order_delete.delete(delsql);
                tb_order_delete.close();

                // The current rows are read back as JSON array text; null, empty and "[]" all
                // leave array_dtb_orders empty, and then no distribution can match a stored row.
                String current_order_info = tb_order.select();
                org.json.JSONArray array_dtb_orders = new org.json.JSONArray();
                if (current_order_info != null && !"".equals(current_order_info) && !"[]".equals(current_order_info) ) {
                    array_dtb_orders = new org.json.JSONArray(current_order_info);
                }

                JSONObject response_array = response.getJSONObject("Distribution");

                int array_size = response_array.length();

                String departure_info = "{";

                for (int i = 0; i < array_size; i++) {
                    // Distribution is an object, not an array, keyed by the strings "1" to "n"; a
                    // gap in that numbering makes getJSONObject throw, which ends in 100 after the
                    // rows were already deleted.
                    org.json.JSONObject distribution = response_array.getJSONObject(String.valueOf(i+1));

                    //登録済みの同じ注文があれば更新、なければ追加
                    boolean is_exist = false;

                    for(int j = 0; j < array_dtb_orders.length(); j++) {
                        org.json.JSONObject stored_order = array_dtb_orders.getJSONObject(j);
                        // A stored row matches only when both order_id and distribution_id are
                        // equal; the first match is updated and the search stops.
                        if(stored_order.getInt("order_id")==distribution.getInt("order_id") && stored_order.getInt("distribution_id")==distribution.getInt("distribution_id")) {
                            // Text values are wrapped in single quotes after escape doubles any
                            // quote inside them, so it's becomes 'it''s'; a null status is written
                            // as 0.
                            String sql = "update dtb_orders set order_no = '" + escape(distribution.getString("order_no")) + "'"
                                    + ", transport_type = " + distribution.getInt("transport_type")
                                    + ", status = " + (distribution.isNull("status") ? 0 : distribution.getInt("status"))
                                    + ", regist_time = '" + escape(distribution.getString("regist_time")) + "'"
                                    + ", loaded_time = '" + escape(distribution.getString("loaded_time")) + "'"
                                    + ", consignee_name = '" + escape(distribution.getString("consignee_name")) + "'"
                                    + ", consignee_address = '" + escape(distribution.getString("consignee_address")) + "'"
                                    + ", dist_transport_type = '" + escape(distribution.getString("dist_transport_type")) + "'"
                                    + " where order_id = " + distribution.getInt("order_id")
                                    + " and distribution_id = " + distribution.getInt("distribution_id");
                            tb_order.update(sql);
                            is_exist = true;
                            break;
                        }
                    }

                    if (!is_exist) {
                        // Without a match, a new row is inserted with the same ten columns, using
                        // the same quoting and null-status rule as the update.
                        String insertSql = "INSERT INTO dtb_orders ( "
                                + " `order_id`, "
                                + "`distribution_id` , "
                                + "`transport_type` , "
                                + "`order_no`, "
                                + "`status`, "
                                + "`regist_time` , "
                                + "`loaded_time` , "
                                + "`consignee_name` , "
                                + " `consignee_address` , "
                                + "`dist_transport_type` "
                                + ") VALUES ( "
                                + distribution.getInt("order_id") + ","
                                + distribution.getInt("distribution_id") + ","
                                + distribution.getInt("transport_type") + ", "
                                + "'" + escape(distribution.getString("order_no")) + "',"
                                + (distribution.isNull("status") ? 0 : distribution.getInt("status")) + ", "
                                + "'" + escape(distribution.getString("regist_time")) + "', "
                                + "'" + escape(distribution.getString("loaded_time")) + "', "
                                + "'" + escape(distribution.getString("consignee_name")) + "', "
                                + "'" + escape(distribution.getString("consignee_address")) + "', "
                                + "'" + escape(distribution.getString("dist_transport_type")) + "') ";
                        tb_order.insert(insertSql);
                    }

                    // Each distribution adds one member keyed by its order_id, followed by a
                    // comma, and JSONObject.quote escapes each string; dist_transport_type goes in
                    // as a number here, while the table gets it as quoted text.
                    departure_info += JSONObject.quote(distribution.getString("order_id")) + ": {  \"order_no\" : " + JSONObject.quote(distribution.getString("order_no")) + " , " +
                            "\"transport_type\": " + distribution.getInt("transport_type") + " , " +
                            "\"dist_transport_type\": " + distribution.getInt("dist_transport_type") + " , " +
                            "\"status\": " + (distribution.isNull("status") ? 0 : distribution.getInt("status")) + " , " +
                            "\"regist_time\": " + JSONObject.quote(distribution.getString("regist_time")) + " , " +
                            "\"loaded_time\": " + JSONObject.quote(distribution.getString("loaded_time")) + " , " +
                            "\"consignee_name\": " + JSONObject.quote(distribution.getString("consignee_name")) + " , " +
                            "\"consignee_address\": " + JSONObject.quote(distribution.getString("consignee_address")) + " },";

                }

                // Drops the comma after the last member: one order 5 with order_no A1 gives {"5":
                // {  "order_no" : "A1" , ... },} trimmed to {"5": {...}}, and an empty
                // Distribution leaves "{" so the result is {}.
                if (departure_info.endsWith(",")) {
                    departure_info = departure_info.substring(0, departure_info.length() - 1);
                }

                departure_info += "}";

                // Only this path stores the new text and returns 0.
                run_info.setDepartureInfo(departure_info);
                run_info.save();
                return 0;

            } else {
                return 402;
            }
        } catch (JSONException e) {
            // A JSON error anywhere, including a missing field in one distribution, is logged and
            // falls through to 100; rows written before it stay in the table.
            OperationLog.getInstance().exception(e);
        } finally {
            // Closes tb_order on every exit, including the early returns.
            tb_order.close();
        }

        return 100;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
