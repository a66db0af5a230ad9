/*
 * Fetches the day's delivery schedule, stores it in dtb_orders and as run_info's delivery list,
 * then fetches the reentry list and reports a new cycle when the instruction number changes.
 * preProc must run first: it loads car, driver, position, delivery date and acquire flag from the
 * positional parameters and snapshots run_info's instruction number and route ID. setDeliveryList
 * may overwrite that snapshot while parsing, and setInstructNo fills it when it is still empty.
 * mainProc chains the requests through one HttpCommand, reads each reply from it, and saves the
 * results through the shared run_info. In demo mode only the bundled sample JSON is loaded into
 * the order list.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbRoutes;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送スケジュール情報取得の非同期処理
 */
public class GetScheduleInfoAsyncTask extends BaseAsyncTask {
    private String delivery_date;
    /**
     * Seeded from run_info in preProc, replaced while parsing by the last route entry that has an
     * instruction_no, and written back to run_info by mainProc.
     */
    private String current_instruct_no;
    private String current_route_id;
    private int acquire_flag;

    public GetScheduleInfoAsyncTask(Context context, AsyncTaskCallbacks scheduleInfoCallbacks){
        super(context, scheduleInfoCallbacks);
        this.request_code = 202;
    }

    /**
     * 配送スケジュール情報取得前処理
     *
     * @param params コマンド引数
     * 以下の順で設定する
     * car_no : 車番
     * driver : 乗務員名
     * latitude : 緯度
     * longitude : 経度
     * accuracy : 精度(m)
     * delivery_date : 配達日
     * acquire_flag : 情報取得区分
     * @return 処理結果
     */
    @Override
    protected int preProc(String... params) {
        int result = 0x00;

        // パラメータ確認
        if (params.length == 0 ) {
            // An empty array yields 100, yet the run_info snapshot below still runs; a non-empty
            // array is read by position and must hold all seven entries, with the numeric ones
            // parseable.
            result = 100;

        } else {
            this.car_no = params[0];
            this.driver = params[1];
            this.latitude = Double.parseDouble(params[2]);
            this.longitude = Double.parseDouble(params[3]);
            this.accuracy = Float.parseFloat(params[4]);
            this.delivery_date = params[5];
            this.acquire_flag = Integer.parseInt(params[6]);
        }

        // 便No
        this.current_instruct_no = run_info.getInstructNoD();
        // ルートID
        this.current_route_id = run_info.getRouteIdD();

        return result;
    }

    /**
     * 配送スケジュール情報取得メイン処理
     *
     * @return 処理結果
     */
    @Override
    protected int mainProc() {
        int result = 0x00;

        // Api接続インスタンス生成
        HttpCommand api = new HttpCommand(this.car_no, this.driver);
        // 現便No
        String old_route_id = run_info.getRouteIdD();
        String old_instruct_no = String.valueOf(run_info.getInstructNoD());

        if ( mode_info.getDemoMode() == 0 ) { // デモモードでない場合
            // 動態配送指示取得APIを実行
            result = api.get_course_info(this.delivery_date, this.acquire_flag, this.latitude,
                    this.longitude, this.accuracy, old_route_id, old_instruct_no);
            // A failed course request returns its code at once, leaving dtb_orders and run_info
            // untouched.
            if ( result != 0 ) { // エラー時
                return result;
            }

            // 配送スケジュールレスポンス処理
            result = this.parseCourseResponse(api.get_http_response());

            // 便Noが未設定の場合は便Noを設定する
            if ("".equals(this.current_instruct_no)) {
                // The parse result is not checked, so the steps below run even after 100 or 402.
                // An empty number here means neither run_info nor the reply supplied one, so one
                // is numbered from dtb_routes.
                this.setInstructNo(this.delivery_date);
            }

            // 便No, ルートIDを保持する
            run_info.setInstructNoD(this.current_instruct_no);
            run_info.setRouteIdD(String.valueOf(this.current_route_id));

            // The reentry request never changes the returned code: a failed request is skipped and
            // its parse result is dropped.
            run_info.save();

            // 再配リスト取得APIを実行
            if ( api.get_reentries_list(this.delivery_date) == 0x00 ) {
                // 再配リストレスポンスを処理
                this.parseRentryResponse(api.get_http_response());
            }

            // 実サイクル送信
            if (!this.current_instruct_no.equals(old_instruct_no)){

                // Runs when the number differs from the pre-fetch one, for example after
                // setInstructNo or when the reply brings a new number. One timestamp is both
                // stored as the cycle start and sent, and the report's code becomes the return
                // value.
                String now = Utility.getNow();
                run_info.setCycleStartTime(now);
                return api.post_cycle_reports("1", this.latitude, this.longitude, this.accuracy,
                        this.delivery_date, now, this.current_instruct_no);
            }

        } else { // デモモードの場合

            // サンプルデータを利用して配送スケジュール情報を作成する
            String json = DemoFileManager.read("file/data.json");
            // Its return code is discarded, so demo mode returns 0 and skips numbering, reentries
            // and cycle reports.
            this.setDeliveryList(json);
        }

        return result;
    }

    /**
     * 終了後処理
     *
     * @return 終了処理結果
     */
    @Override
    protected int termProc() {
        return 0;
    }

    /**
     * 配送スケジュールレスポンスのパース処理
     *
     * @return 配送スケジュールレスポンス処理結果コード
     */
    protected int parseCourseResponse(com.squareup.okhttp.Response response) {

        int result = 0x00;

        // A null response yields 100; an exception while reading the body or storing it is logged
        // and leaves result at 0.
        if ( response == null ) {
            return 100;
        }

        try {
            String body = response.body().string();
            result = this.setDeliveryList(body);

        } catch (IOException e) {
            OperationLog.getInstance().exception(e);

        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return result;
    }


    /**
     * 再配リストレスポンスのパース処理
     *
     * @return 処理結果
     */
    protected int parseRentryResponse(com.squareup.okhttp.Response response) {

        int result = 0x00;

        if ( response == null ) {
            return 100;
        }

        try {
            String body = response.body().string();
            result = this.setReentriesList(body);

        } catch (IOException e) {
            OperationLog.getInstance().exception(e);

        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return result;
    }

    /**
     * Returns 100 for an "error" key or malformed JSON, 402 when "response" or the first element's
     * "Route" is missing, and 0 otherwise. Every Route entry is inserted into dtb_orders and
     * joined into the JSON array string saved as run_info's delivery list.
     */
    private int setDeliveryList(String json) {

        // Orderテーブルにデータを設定
        DtbOrders dtb_orders = new DtbOrders(context);
        try {
            JSONObject item = new JSONObject(json);

            if (item.has("error")) {
                return 100;

            } else if (!item.has("response")) {
                return 402;

            } else {
                JSONArray response = item.getJSONArray("response");
                // An empty response array throws here and ends as 100.
                item = response.getJSONObject(0);

                if (!item.has("Route")) {
                    return 402;
                }

            }
            // The table is emptied once the body is checked, so an error reply or a missing key
            // leaves dtb_orders as it was, with run_info's delivery list.
            dtb_orders.delete(dtb_orders.getDeleteStatment());
            dtb_orders.close();
            dtb_orders = new DtbOrders(context);
            JSONArray route = item.getJSONArray("Route");
            String listDelivery = "[";
            // A JSONException in this loop returns 100 after the table was emptied and partly
            // refilled, and before run_info changes.
            for (int i = 0; i < route.length(); i++) {
                JSONObject delivery = route.getJSONObject(i);

                listDelivery += delivery.toString() + ",";

                // Order情報をDBに登録する
                dtb_orders.insert(dtb_orders.getInsertStatement(delivery));

                // 便No, ルートIDを保持する
                if ( !delivery.isNull("instruction_no") &&
                        !"".equals(delivery.getString("instruction_no")))
                {
                    // Later entries win: numbers "A", null, "B" in that order leave "B" together
                    // with its route_id.
                    this.current_instruct_no = delivery.getString("instruction_no");
                    this.current_route_id = String.valueOf(delivery.getInt("route_id"));
                }
            }

            // An empty Route array skips the trim and yields "[]".
            if (listDelivery.endsWith(",")) {
                listDelivery
                        = listDelivery.substring(0, listDelivery.length() - 1);
            }
            listDelivery += "]";
            run_info.setDeliveryList(listDelivery);

            run_info.save();

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    /**
     * The reentry list is cleared and saved first, so every non-zero return leaves it empty.
     */
    private int setReentriesList(String json){

        run_info.setReentriesList("");
        run_info.save();

        try {
            JSONObject item = new JSONObject(json);
            if (item.has("error")) {
                return 100;

            } else if (!item.has("response")) {
                return 402;

            } else {
                JSONArray response = item.getJSONArray("response");
                // An empty response array gives 402 instead of throwing.
                if ("".equals(response.optString(0))) {
                    return 402;
                }
                item = response.getJSONObject(0);

                if (!item.has("Reentry")) {
                    return 402;
                }

            }

            JSONObject reentry = item.getJSONObject("Reentry");
            String listReentry = "[";
            // Entries are looked up by keys "1" to length, so {"1":a,"2":b} becomes "[a,b]"; a gap
            // such as {"1":a,"3":b} throws and returns 100.
            for (int i = 0; i < reentry.length(); i++) {
                JSONObject r = reentry.getJSONObject(String.valueOf(i + 1));
                listReentry += r.toString() + ",";
            }

            if (listReentry.endsWith(",")) {
                listReentry
                        = listReentry.substring(0, listReentry.length() - 1);
            }

            listReentry += "]";
            run_info.setReentriesList(listReentry);
            run_info.save();

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    /**
     * Gives the date its next instruction number from dtb_routes and stores it in run_info, along
     * with the raw count as the cycle number.
     */
    private void setInstructNo(String date) {
        DtbRoutes table = new DtbRoutes(context);
        DtbRoutes route_table = new DtbRoutes(context);
        String sql = "select no from dtb_routes where date = " + DatabaseUtils.sqlEscapeString(date);

        // 最終レコードを取得し便Noを+1する
        Cursor cursor = table.select(sql);
        int last_no = 0;
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Each row overwrites last_no, so the last row the cursor returns decides; a
                    // cursor exception is logged and keeps what was read so far.
                    last_no = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        table.close();

        last_no = last_no + 1;
        // レコードが存在しない場合はレコード追加
        if (last_no == 1) {
            // last_no is 1 when no row was read or the stored no was 0, and a row is inserted;
            // otherwise the row is updated, so a stored 3 becomes 4.
            String sql_reg = "insert into dtb_routes "
                    + "( `date`, `no`, `created`, `modified` ) "
                    + "values ( " + DatabaseUtils.sqlEscapeString(date) + ", " + last_no + "," + "'" + Utility.getNow() + "'" + "," + "'" + Utility.getNow() + "' )";
            // SQL実行
            route_table.insert(sql_reg);
        } else {
            String sql_up = "update dtb_routes set no = " + last_no + " where date = " + DatabaseUtils.sqlEscapeString(date);
            // SQL実行
            route_table.update(sql_up);
        }
        route_table.close();

        // Replacing current_instruct_no makes mainProc save this number and, since it differs from
        // the empty pre-fetch one, post a cycle report.
        this.current_instruct_no = "D" + Utility.getInstructNo(last_no);
        run_info.setInstructNoD(this.current_instruct_no);
        run_info.setCycleNo(last_no);

        run_info.save();

    }

    private String setDemoOrder(String json) {

        JSONObject obj = null;
        try {
            obj = new JSONObject(json);

            JSONArray response = obj.getJSONArray("response");
            JSONObject resultObject = response.getJSONObject(0);

            JSONObject routeJson = resultObject.getJSONObject("Route");
            Calendar c = Calendar.getInstance();
            Date date = new Date();
            c.set(date.getYear(), date.getMonth(), date.getDay(),0,0,0);
            c.add(Calendar.DATE, -1);
            Date dateDb = c.getTime();
            c.add(Calendar.DATE, -1);
            Date dateDelivery = c.getTime();
            String order_date = Utility.formatDate(dateDb);
            String pickup_date = Utility.formatDate(dateDelivery);
            String delivery_date = Utility.formatDate(date);
            String transmiss_date = date.toString();
            String code = "DM" + order_date + "0001";

            String driver_name = run_info.getDriverName();
            for (int i = 0; i < routeJson.length(); i++) {
                int j = i + 1;
                JSONObject routeObj = routeJson.getJSONObject(String.valueOf(j));
                routeObj.put("instruction_no", code);
                routeObj.put("pickup_date", pickup_date);
                routeObj.put("delivery_date", delivery_date);
                routeObj.put("order_date", order_date);
                routeObj.put("driver", driver_name);
                routeObj.put("created", transmiss_date);
            }

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        return obj.toString();
    }

    private String getJSONString(String key, JSONObject object) {
        String value = "";

        if (!object.isNull(key)) {
            try {
                value = object.getString(key);

            } catch (Exception e) {
                OperationLog.getInstance().exception(e);
                return "";
            }
        }

        String returnValue = "\"" + key + "\":" + "\"" + value + "\"" + ","; // カンマ付き

        return returnValue;
    }

    private String getJSONInt(String key, JSONObject object) {
        int value = 0;

        if (!object.isNull(key)) {
            try {
                value = object.getInt(key);

            } catch (Exception e) {
                OperationLog.getInstance().exception(e);
                return "";
            }
        }

        String returnValue = "\"" + key + "\":" + value + ","; // カンマ付き

        return returnValue;
    }

    /**
     * サイクル送信レスポンスのパース処理
     *
     * @return 処理結果
     */
    protected int parseCycleResponse(com.squareup.okhttp.Response response) {

        int result = 0x00;

        // Only a null response is checked, giving 100; otherwise 0 is returned without reading the
        // body.
        if ( response == null ) {
            return 100;
        }

        return result;
    }
}
