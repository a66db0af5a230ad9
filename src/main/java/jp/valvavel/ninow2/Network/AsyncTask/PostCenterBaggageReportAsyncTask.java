/*
 * Reports each item of RunInfo's center baggage list to the server with status 80 and the current
 * location, then rebuilds the baggage counts from the response. preProc reads car number, driver
 * and a key, and derives report_time from the run date. mainProc builds the report and, outside
 * demo mode, posts it. On a successful post the baggage data are cleared and the response's Orders
 * are merged into dtb_orders through DtbOrders' statement builders. During the merge, qualifying
 * order numbers are counted into the center baggage map.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;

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
 * 帰着報告
 */

public class PostCenterBaggageReportAsyncTask extends BaseAsyncTask {

    String current_date;
    String report_time;
    String bc_key;

    /**
     * コンストラクタ
     * @param context
     * @param callbacks
     */
    public PostCenterBaggageReportAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        request_code = 342;
    }

    /**
     * 前処理
     * @param params
     * @return
     */
    @Override
    protected int preProc(String... params) {
        // A non-empty list must hold at least three values in order: car number, driver, key; an
        // empty list returns 100.
        if ( params.length > 0 ) {
            car_no = params[0];
            driver = params[1];
            bc_key =  params[2];
        } else {
            return 100;
        }

        // A run date that fails to parse is only logged, report_time stays null, and preProc still
        // returns 0.
        try {
            report_time = Utility.formatDate(Utility.convertDate(run_info.getCurrentDate()));
        } catch (ParseException e) {
            OperationLog.getInstance().exception( e );
        }

        return 0;
    }

    /**
     * 主処理
     * @return
     */
    @Override
    protected int mainProc() {
        // In demo mode this stays 0 and nothing is sent or cleared.
        int result = 0;

        HttpCommand com = new HttpCommand(car_no, driver);


        try {
            JSONObject baggage;
            // The stored baggage must be a JSON array of objects with string "number" and "code";
            // otherwise the exception is logged and 0 is returned with nothing posted.
            JSONArray baggage_array = new JSONArray(RunInfo.getInstance().getCenterBaggage());
            JSONArray report_array = new JSONArray();
            for ( int i = 0;i < baggage_array.length();i++ ) {
                baggage = baggage_array.getJSONObject(i);

                JSONObject report_item = new JSONObject();
                report_item.put("number",baggage.getString("number"));
                report_item.put("code",baggage.getString("code"));
                // Every reported item carries the same fixed status 80.
                report_item.put("status",80);
                report_array.put(report_item);
            }
            String body = report_array.toString();


            if ( mode_info.getDemoMode() == 0 ) {
                result = com.post_center_baggage_report(body, RunInfo.getInstance().getLatitude(),RunInfo.getInstance().getLongitude(),RunInfo.getInstance().getAccuracy());


                // A non-zero post result returns before clearing, so the baggage list stays as it
                // was.
                if ( result != 0 ) return result;

                RunInfo.getInstance().setCenterBaggageClear();
                // The response's orders are merged and the counts rebuilt from them.
                result = this.parseResponse(com.get_http_response());
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception( e );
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
        // A null response gives 100; otherwise setOrders' code is returned, and read or other
        // failures are logged and give 100.
        if ( response == null ) return 100;

        try {
            String response_body = response.body().string();


            return this.setOrders(response_body);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return 100;
    }

    /**
     * 結果処理
     * @param orders
     * @return
     */
    private int setOrders(String orders) {
        int result = 0;

        DtbOrders dtb_orders = new DtbOrders(this.context);

        JSONObject json_object;
        JSONObject json_object2;
        JSONArray json_array_inner;
        String db_orders = "";
        // Both baggage stores are emptied before parsing, so the counts below come only from this
        // response; they stay empty if parsing then fails.
        RunInfo.getInstance().setCenterBaggageClear();

        RunInfo.getInstance().setCenterBaggagetmpClear();

        try {
            db_orders = dtb_orders.select();
            JSONArray db_array = new JSONArray();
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
                        // Orders is keyed by "1", "2", … counted from 1, as in the barcode task.
                        for ( int i = 0;i < json_object2.length();i++ ) {
                            json_object = json_object2.getJSONObject( String.valueOf( i + 1 ) );

                            boolean exists_flag = false;
                            for (int j = 0; j < db_array.length(); j++ ) {
                                JSONObject db_object = db_array.getJSONObject(j);
                                if ( db_object.getInt("order_id") == json_object.getInt("order_id") && db_object.getInt("distribution_id") == json_object.getInt("distribution_id") ) {
                                    // The update text is built by DtbOrders from the server
                                    // object; the match still requires equal order_id and
                                    // distribution_id.
                                    String sql = dtb_orders.getUpdateStatement(json_object);
                                    dtb_orders.update( sql );
                                    exists_flag = true;
                                    break;
                                }
                            }

                            if ( !exists_flag ) {
                                String sql = dtb_orders.getInsertStatement(json_object);
                                dtb_orders.insert(sql);
                            }

                            // A number not yet in the map starts at 1 only when transport type is
                            // 1 and status is 2. Once present, every later entry with that number
                            // adds 1 whatever its type or status. Two qualifying entries for one
                            // number give a count of 2. Entries seen before the first qualifying
                            // one add nothing.
                            if (!RunInfo.getInstance().containsKeyCenterBaggage(json_object.getString("order_no")) && json_object.getInt("transport_type") == 1 && json_object.getInt("status") == 2 ) {
                                RunInfo.getInstance().setCenterBaggage(json_object.getString("order_no"), 1);
                            } else if ( RunInfo.getInstance().containsKeyCenterBaggage(json_object.getString("order_no")) ) {
                                RunInfo.getInstance().setCenterBaggage(json_object.getString("order_no"), RunInfo.getInstance().getCenterBaggageValue(json_object.getString("order_no")) + 1);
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
            // Saved only after the full loop; the 402 and 100 returns skip the save although the
            // baggage was already cleared in memory.
            run_info.save();
        } catch (JSONException e) {
            result = 100;
            OperationLog.getInstance().exception(e);
        }

        return result;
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
