/*
 * Sends the orders stored in dtb_orders to the server together with a date and an instruction
 * number. preProc takes seven values in fixed order: car number, driver, latitude, longitude,
 * accuracy, date and instruction number. mainProc reduces each stored order to its order_id,
 * distribution_id and transmission_order_no. It returns the post's code directly, with no
 * demo-mode check and no response handling.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送引き受け
 */
public class PostCourseRegisterVoucherAsyncTask extends BaseAsyncTask {

    private String current_date = "";
    private String instruct_no = "";

    /**
     * コンストラクタ
     * @param context
     * @param callbacks
     */
    public PostCourseRegisterVoucherAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        request_code = 212;
    }

    /**
     * 前処理
     * @param params
     * @return
     */
    @Override
    protected int preProc(String... params) {

        // The location values must parse as numbers, and a non-empty list must have all seven
        // entries.
        if ( params.length > 0 ) {
            car_no = params[0];
            driver = params[1];
            latitude = Double.parseDouble( params[2] );
            longitude = Double.parseDouble( params[3] );
            accuracy = Float.parseFloat( params[4] );
            current_date = params[5];
            instruct_no = params[6];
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
        DtbOrders dtb_orders = new DtbOrders(context);
        // The select result is read as a JSON array whose elements each carry integer order_id,
        // distribution_id and transmission_order_no.
        String inner = dtb_orders.select();
        String transmission_order_list = "";

        // JSON配列の作成
        try {
            JSONArray orders = new JSONArray(inner);
            JSONArray registered_orders = new JSONArray();
            JSONObject registered_order = null;
            // Two stored rows give a two-element array holding only those three keys; all other
            // columns are dropped.
            for (int i=0;i<orders.length();i++) {
                registered_order = new JSONObject();
                JSONObject order = orders.getJSONObject(i);
                registered_order.put("order_id",order.getInt("order_id"));
                registered_order.put("distribution_id",order.getInt("distribution_id"));
                registered_order.put("transmission_order_no",order.getInt("transmission_order_no"));

                registered_orders.put(registered_order);
            }
            transmission_order_list = registered_orders.toString();

        } catch (JSONException e) {
            // Invalid stored JSON leaves transmission_order_list as "", and that is still posted.
            OperationLog.getInstance().exception(e);
        }

        // HTTPリクエストの組み立て
        HttpCommand http_command = new HttpCommand(car_no,driver);
        // The latitude, longitude and accuracy set in preProc are not passed to this call.
        return http_command.post_course_register_voucher(current_date, instruct_no,transmission_order_list);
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
