/*
 * Fetches today's center-held baggage orders and merges them into dtb_orders, matching each one on
 * order_id together with distribution_id. mainProc builds an eight-character date from
 * Utility.getNow and sends it through HttpCommand unless demo mode is on. parseResponse passes the
 * body text to setOrders. setOrders updates or inserts each order and rebuilds the per-order
 * baggage counts in RunInfo.instance. It then saves the table, read back from the database, as the
 * delivery list in run_info.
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
 * 事業所預かり手荷物リストを取得
 * <p/>
 * センター手荷物預かり受注一覧取得
 */
public class GetCenterBaggageListsAsyncTask extends BaseAsyncTask
{
    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param callback コールバック
     */
    public GetCenterBaggageListsAsyncTask(Context context, AsyncTaskCallbacks callback)
    {
        super(context, callback);
        this.request_code = 341;
    }

    /**
     * 事前処理
     *
     * @param args リクエストリクエスト
     * @return ステータスコード
     */
    @Override
    protected int preProc(String... args)
    {
        // Reads only the vehicle number and driver, so at least two arguments are needed.
        car_no = args[0];
        driver = args[1];
        return 0;
    }

    /**
     * メイン処理
     *
     * @return ステータスコード
     */
    @Override
    protected int mainProc()
    {
        HttpCommand http = new HttpCommand(car_no, driver);
        int ret = 0;

        if (mode_info.getDemoMode() == 0) {
            // Slashes are removed from the current time text and the first eight characters are
            // sent. If fewer than eight characters remain, substring throws
            // StringIndexOutOfBoundsException.
            String today = Utility.getNow();
            today = today.replaceAll("/", "");
            today = today.substring(0, 8);
            if ((ret = http.get_center_baggage_lists(today)) != 0) {
                return ret;
            }
            return parseResponse(http.get_http_response());
        }
        return 0;
    }

    /**
     * レスポンス処理
     *
     * @param response Response
     * @return ステータスコード
     */
    @Override
    protected int parseResponse(Response response)
    {
        if (response == null) return 100;

        try {
            return setOrders(response.body().string());
        }
        catch (IOException e) {
            OperationLog.getInstance().exception(e);
        }
        catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return 100;
    }

    /**
     * 受信した受注をdtb_ordersに書き出し
     *
     * @param result レスポンス文字列
     * @return ステータスコード
     */
    private int setOrders(String result)
    {
        DtbOrders dtb_orders = new DtbOrders(context);
        JSONArray json_orders = null;
        try {
            // A null or empty table read starts from an empty array. This snapshot is taken once,
            // so orders inserted earlier in the loop are not matched against later entries.
            String json_str = dtb_orders.select();
            if (json_str != null && !"".equals(json_str)) {
                json_orders = new JSONArray(json_str);
            }
            else {
                json_orders = new JSONArray();
            }
            JSONObject order_response = new JSONObject(result);

            // An error key gives 100, and a missing response key or missing Orders object gives
            // 402.
            if (order_response.has("error")) return 100;
            else if (!order_response.has("response")) return 402;

            JSONObject jsoResponse = order_response.getJSONArray("response").getJSONObject(0);
            if (jsoResponse.has("Orders")) {
                JSONObject jsoOrders = jsoResponse.getJSONObject("Orders");
                // The baggage counts are cleared once the response holds its orders, so they
                // reflect only this response, and an error response leaves them as they were.
                RunInfo.instance.setCenterBaggageClear();
                // Orders are read by the keys "1" up to the object's length. A missing key throws
                // JSONException, giving 100.
                for (int i = 0; i < jsoOrders.length(); ++i) {
                    JSONObject jsoData = jsoOrders.getJSONObject(String.valueOf(i + 1));

                    boolean newly = true;
                    for (int j = 0; j < json_orders.length(); ++j) {
                        JSONObject order = json_orders.getJSONObject(j);
                        // An update needs both order_id and distribution_id to match. A match on
                        // order_id alone inserts a new row.
                        if (order.getInt("order_id") == jsoData.getInt("order_id") &&
                                order.getInt("distribution_id") == jsoData.getInt("distribution_id")) {
                            dtb_orders.update(dtb_orders.getUpdateStatement(jsoData));
                            newly = false;
                            break;
                        }
                    }
                    if (newly) {
                        dtb_orders.insert(dtb_orders.getInsertStatement(jsoData));
                    }

                    // A count starts at 1 only for an order with transport_type 2 and status 80.
                    // After that, every later entry with the same order_no adds one whatever its
                    // type or status. Example: three entries for one order_no, where only the
                    // second has type 2 and status 80, end with a count of 2.
                    if (!RunInfo.instance.containsKeyCenterBaggage(jsoData.getString("order_no")) &&
                            jsoData.getInt("transport_type") == 2 &&
                            jsoData.getInt("status") == 80) {
                        RunInfo.instance.setCenterBaggage(jsoData.getString("order_no"), 1);
                    }
                    else if(RunInfo.instance.containsKeyCenterBaggage(jsoData.getString("order_no"))) {
                        RunInfo.instance.setCenterBaggage(jsoData.getString("order_no"), RunInfo.instance.getCenterBaggageValue(jsoData.getString("order_no")) + 1);
                    }
                }
                // The table is read again so the delivery list holds every stored order, not just
                // those received now.
                json_str = dtb_orders.select();
                run_info.setDeliveryList(json_str);
                run_info.save();
            }
            else {
                return 402;
            }
        }
        catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    /**
     * 事後処理
     *
     * @return ステータスコード
     */
    @Override
    protected int termProc()
    {
        return 0;
    }
}
