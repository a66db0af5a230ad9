/*
 * Sends the barcode scans collected in RunInfo to the server as flap vouchers and merges the
 * orders it returns into dtb_orders. preProc takes the car number and driver. mainProc builds one
 * JSON object per scanned order number and posts them with the stored location and a timestamp.
 * After a post that returns 0 it parses the reply and clears the barcode store. setOrders updates
 * each returned order whose order_id and distribution_id match a stored row, or inserts it
 * otherwise.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class PostBarcodereadFlapVoucher extends BaseAsyncTask {

    String report_time;
    String current_date;

    public PostBarcodereadFlapVoucher(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 322;
    }

    @Override
    protected int preProc(String... params) {
        // An empty params array returns 100; otherwise only the first two positions are read.
        if (params.length == 0) {
            return 100;
        }
        this.car_no = params[0];
        this.driver = params[1];
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(this.car_no, this.driver);

        // Keys are order numbers and each value is the list of scan times. The list size becomes
        // number, so an order scanned three times is sent with number 3.
        Map<String, List<Date>> barcode_map  = RunInfo.getInstance().getBarcodeObject();
        Iterator<String> iterator = barcode_map.keySet().iterator();

        int shipper_code   = AppInfo.getInstance().getShipperBaseId();
        int consignee_code = AppInfo.getInstance().getCompanyBaseId();
        int partner_id     = AppInfo.getInstance().getPartnerId();
        String instruction_no = RunInfo.getInstance().getInstructNo();

        JSONArray flap_vouchers = new JSONArray();

        while (iterator.hasNext()){
            String order_no     = iterator.next();
            int number          = barcode_map.get(order_no).size();
            // Every entry is sent with transport type 1 and status 20. Shipper, consignee and
            // partner ids come from AppInfo and are the same for all entries.
            int transport_type  = 1;
            int status = 20;

            try {
                JSONObject obj = new JSONObject();
                obj.put("order_no", order_no);
                obj.put("number", number);
                obj.put("instruction_no", instruction_no);
                obj.put("transport_type", transport_type);
                obj.put("partner_id", partner_id);
                obj.put("consignee_code", consignee_code);
                obj.put("shipper_code", shipper_code);
                obj.put("status", status);
                flap_vouchers.put(obj);
            } catch (JSONException e) {
                OperationLog.getInstance().exception(e);
            }
        }

        // If the stored current date cannot be parsed, today's date is used.
        Date date = new Date();
        try {
            date = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }

        String str_date      = Utility.formatDateParse(date);
        // The timestamp is the date part of run_info's current date, a space, and the time from
        // Utility.getTime.
        String current_date =  str_date +" "+ Utility.getTime();

        // In demo mode nothing is posted and the barcodes stay stored.
        if (mode_info.getDemoMode() == 0) {
            int ret = http_command.post_flap_voucher(
                flap_vouchers.toString(),
                RunInfo.instance.getLatitude(),
                RunInfo.instance.getLongitude(),
                RunInfo.instance.getAccuracy(),
                current_date
            );
            // When the request fails, its code is returned and the barcodes are not cleared.
            if (ret != 0) {
                return ret;
            }
            parseResponse(http_command.get_http_response());
            RunInfo.getInstance().setBarcodeClear();
        }
        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
    }

    @Override
    protected int parseResponse(Response response) {
        if (response == null) {
            return 100;
        }
        // Failures while reading the body are logged, and the method still returns 0.
        try {
            String body = response.body().string();
            setOrders(body);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return 0;
    }

    // SQL文字列リテラル用に単一引用符をエスケープする
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * All stored rows are loaded first; a null or empty result is treated as an empty array. The
     * method returns 100 for an error object or JSON failure and 402 when response or Orders is
     * missing.
     */
    private int setOrders(String body) {
        DtbOrders dtbOrders = new DtbOrders(context);
        try {
            String str_array = dtbOrders.select();
            JSONArray dtb_orders = new JSONArray();
            if (!(str_array == null || "".equals(str_array))) {
                dtb_orders = new JSONArray(str_array);
            }
            JSONObject obj = new JSONObject(body);

            if (obj.has("error")) {
                return 100;
            }

            if (!obj.has("response")) {
                return 402;
            }

            JSONObject response_obj = (obj.getJSONArray("response")).getJSONObject(0);

            if (!response_obj.has("Orders")) {
                return 402;
            }

            JSONObject orders = response_obj.getJSONObject("Orders");
            // Orders is an object keyed "1", "2" and so on, read by position. With three entries
            // the keys "1" to "3" are read. A missing key throws, which returns 100 and keeps any
            // rows already written.
            for (int i = 0; i < orders.length(); i++) {
                JSONObject detail_orders_array = orders.getJSONObject(String.valueOf(i + 1));

                boolean insert_flag = true;
                // The stored-row snapshot is taken before the loop, so rows inserted here are not
                // seen by later iterations.
                for (int j = 0; j < dtb_orders.length(); j++) {
                    JSONObject order  = dtb_orders.getJSONObject(j);
                    int order_id      = order.getInt("order_id");
                    int distribution_id = order.getInt("distribution_id");
                    // A row matches only when both order_id and distribution_id are equal. The
                    // first match updates order number, date, transport type, status and loaded
                    // time, and stops the search.
                    if ( order_id == detail_orders_array.getInt("order_id") &&
                         distribution_id == detail_orders_array.getInt("distribution_id")) {
                        String sql = "update dtb_orders set " +
                                     "order_no = '" + escapeSql(detail_orders_array.getString("order_no")) + "', " +
                                     "order_date = '" +  escapeSql(detail_orders_array.getString("order_date")) + "', " +
                                     "transport_type = " + detail_orders_array.getInt("transport_type") + ", " +
                                     "status = " + detail_orders_array.getInt("status") + ", " +
                                     "loaded_time = '" + escapeSql(detail_orders_array.getString("loaded_time")) + "' " +
                                     "where order_id = " + detail_orders_array.getInt("order_id") + " " +
                                     "and distribution_id = " + detail_orders_array.getInt("distribution_id");
                        dtbOrders.update(sql);
                        insert_flag = false;
                        break;
                    }
                }

                if (insert_flag) {
                    // Without a match, a row is inserted with the same seven columns, and other
                    // columns take the table defaults.
                    String sql =
                        "INSERT INTO dtb_orders (" +
                        "  `order_id`, " +
                        "`distribution_id` , " +
                        "`order_date` , " +
                        "`order_no`, " +
                        "`status`, " +
                        "`transport_type` , " +
                        "`loaded_time` " +
                        ") VALUES ( " +
                        detail_orders_array.getInt("order_id") + "," +
                        detail_orders_array.getInt("distribution_id") + ", '" +
                        escapeSql(detail_orders_array.getString("order_date")) + "', '" +
                        escapeSql(detail_orders_array.getString("order_no")) + "'," +
                        detail_orders_array.getInt("status") + "," +
                        detail_orders_array.getInt("transport_type") + ", '" +
                        escapeSql(detail_orders_array.getString("loaded_time")) + "') ";

                    dtbOrders.insert(sql);
                }
            }
            run_info.save();
            return 0;
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }
}
