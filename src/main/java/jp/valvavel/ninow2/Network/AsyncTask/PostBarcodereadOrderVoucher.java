/*
 * Sends every order number held as a key in RunInfo's order-code map to the server as one JSON
 * array, with the current location and a run-date-plus-time string. preProc must run first to set
 * car_no and driver, which mainProc hands to HttpCommand. When demo mode is 0 and the post returns
 * 0, the response body's Orders are merged into dtb_orders. Rows matching on both order_id and
 * distribution_id are updated and the rest are inserted. The order-code map is then cleared. In
 * demo mode nothing is sent and the map is kept.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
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

/**
 * バーコード読み込み
 */

public class PostBarcodereadOrderVoucher extends BaseAsyncTask {


    String current_date;
    String report_time;

    /**
     * コンストラクタ
     * @param context
     * @param callbacks
     */
    public PostBarcodereadOrderVoucher(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        request_code = 321;
    }

    /**
     * 前処理
     * @param params
     * @return
     */
    @Override
    protected int preProc(String... params) {
        // An empty parameter list returns 100 without setting any field; otherwise the first two
        // values are taken as car number and driver.
        if ( params.length > 0 ) {
            car_no = params[0];
            driver = params[1];
        } else {
            return 100;
        }
        return 0;
    }

    /**
     * 主処理
     * @return
     */
    @Override
    protected int mainProc() {
        // In demo mode this stays 0, so the task reports success without sending anything.
        int result = 0;

        HttpCommand com = new HttpCommand(car_no, driver);

        String parameter;
        Map<String, Date> order;
        order = RunInfo.getInstance().getOrderCodeObject();
        JSONArray orders = new JSONArray();
        JSONObject one_order;
        // Every entry gets transport type 1 here and a fixed status of 1 below.
        int transport_type = 1;
        // The shipper base id is sent as shipper_code and the company base id as consignee_code.
        int company_base_id = AppInfo.getInstance().getShipperBaseId();
        int consignee_code = AppInfo.getInstance().getCompanyBaseId();
        int partner_id = AppInfo.getInstance().getPartnerId();
        // One JSON object is built per map key in the map's iteration order; the Date values are
        // not read.
        Iterator<String> it = order.keySet().iterator();
        while(it.hasNext()) {
            one_order = new JSONObject();
            String order_no = it.next();

            try {
                one_order.put("order_no",order_no);
                one_order.put("transport_type",transport_type);
                one_order.put("partner_id",partner_id);
                one_order.put("consignee_code",consignee_code);
                one_order.put("shipper_code",company_base_id);
                one_order.put("status",1);
            } catch (JSONException e) {
                OperationLog.getInstance().exception(e);
            }

            orders.put(one_order);
        }

        // If the run date cannot be parsed, run_date stays null and is passed on as is.
        Date run_date = null;
        try {
            run_date = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }
        // The parameter is the formatted run date, a space, then the time from Utility.getTime.
        parameter = Utility.formatDateParse(run_date) + " " + Utility.getTime();

        if ( mode_info.getDemoMode() == 0 ) {
            result = com.post_order_voucher(orders.toString(), RunInfo.getInstance().getLatitude(),RunInfo.getInstance().getLongitude(),RunInfo.getInstance().getAccuracy(),parameter);

            // A non-zero code from the post is returned at once, before any parsing, and the
            // order-code map is left as it was.
            if ( result != 0 ) return result;

            Response result_response = com.get_http_response();


            // The code from parseResponse is not checked, so the map is cleared and 0 returned
            // even when the body carries an error.
            parseResponse(result_response);


            RunInfo.getInstance().setOrderCodeClear();
        }
        return result;
    }

    /**
     * レスポンス処理
     * @param response
     * @return
     */
    @Override
    protected int parseResponse(Response response) {
        // A null response gives 100; every other path returns 0, including read failures, which
        // are only logged.
        if ( response == null ) return 100;

        try {
            String response_body = response.body().string();
            this.setOrders(response_body);
            return 0;
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return 0;
    }

    /**
     * 結果処理
     * @param orders
     * @return
     */
    private int setOrders(String orders) {
        // Returns 0 after merging and saving run_info. It returns 100 if the body has an "error"
        // key or any JSON step fails, and 402 if "response" is absent or its first element has no
        // "Orders".
        int result = 0;

        DtbOrders dtb_orders = new DtbOrders(this.context);

        JSONObject json_object;
        JSONObject json_object2;
        JSONArray json_array_inner;
        String db_orders = "";
        try {
            db_orders = dtb_orders.select();
            JSONArray db_array = new JSONArray();
            // A null or empty select result leaves db_array empty, so every returned order is
            // inserted.
            if ( db_orders == null || "".equals(db_orders) ) {

            } else {
                db_array = new JSONArray(db_orders);
            }

            json_object = new JSONObject(orders);
            if (!json_object.has("error")) {
                if (json_object.has("response")) {
                    json_array_inner = json_object.getJSONArray("response");
                    json_object2 = json_array_inner.getJSONObject(0);

                    if ( json_object2.has("Orders") ) {
                        json_object2 = json_object2.getJSONObject("Orders");
                        // Orders is keyed by the strings "1", "2", … counted from 1; with three
                        // entries the loop reads keys "1", "2" and "3". A missing key throws and
                        // yields 100, with earlier rows already written.
                        for ( int i = 0;i < json_object2.length();i++ ) {
                            json_object = json_object2.getJSONObject( String.valueOf( i + 1 ) );

                            boolean exists_flag = false;
                            // Linear scan of the stored rows; the first row matching both ids is
                            // updated and the scan stops.
                            for (int j = 0; j < db_array.length(); j++ ) {
                                JSONObject db_object = db_array.getJSONObject(j);
                                if ( db_object.getInt("order_id") == json_object.getInt("order_id") && db_object.getInt("distribution_id") == json_object.getInt("distribution_id") ) {
                                    // String fields pass through escape before being quoted, while
                                    // numeric fields are written as plain integers.
                                    String sql = "update dtb_orders set order_no = '" + escape(json_object.getString("order_no")) + "', order_date = '" + escape(json_object.getString("order_date")) + "', transport_type = " + json_object.getInt("transport_type") + ", status = " + json_object.getInt("status") + ", regist_time = '" + escape(json_object.getString("regist_time")) + "' where order_id = " + json_object.getInt("order_id") + " and distribution_id = " + json_object.getInt("distribution_id") ;
                                    dtb_orders.update( sql );
                                    exists_flag = true;
                                    break;
                                }
                            }

                            if ( !exists_flag ) {
                                String sql = "INSERT INTO dtb_orders (  `order_id` , `distribution_id` , `order_date` , `order_no`, `status`, `transport_type` , `regist_time`) VALUES ( " + json_object.getInt("order_id") + "," + json_object.getInt("distribution_id") + ", '" + escape(json_object.getString("order_date")) + "', '" + escape(json_object.getString("order_no")) + "'," + json_object.getInt("status") + "," + json_object.getInt("transport_type") + ", '" + escape(json_object.getString("regist_time")) + "') ";
                                dtb_orders.insert(sql);
                            }

                        }
                    } else {
                        return 402;
                    }
                } else {
                    return 402;
                }
            } else {
                return 100;
            }
            // run_info is saved only when the whole merge finishes; the early 402 and 100 returns
            // skip it.
            run_info.save();
        } catch (JSONException e) {
            result = 100;
            OperationLog.getInstance().exception(e);
        }

        return result;
    }

    /**
     * SQL文字列リテラル用にシングルクォートをエスケープ
     * @param value
     * @return
     */
    private String escape(String value) {
        // Null is returned as null; otherwise each single quote is doubled, so a'b becomes a''b.
        if ( value == null ) return null;
        return value.replace("'", "''");
    }

    /**
     * 終了処理
     * @return
     */
    @Override
    protected int termProc() {
        return 0;
    }

}
