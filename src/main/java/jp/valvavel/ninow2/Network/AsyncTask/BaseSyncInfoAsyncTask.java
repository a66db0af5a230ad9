/*
 * Runs one network job behind a modal progress dialog and reports a status code to an
 * AsyncTaskCallbacks listener. It also provides syncInfo, which refreshes re-entry and carte data
 * kept in RunInfo and the dtb_order_comments table. doInBackground checks connectivity first. It
 * then runs preProc, runs mainProc only if preProc returned 0, and always runs termProc,
 * publishing 30, 80 and 100 percent along the way. syncInfo fetches the re-entry list and then the
 * carte for one chosen delivery through HttpCommand, and the private set_ methods store each
 * parsed response. Subclasses supply the hooks and decide when to call syncInfo.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrderComments;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSyncInfoAsyncTask extends AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener {

    /**
     * car_no and driver are passed to each HttpCommand built in syncInfo; nothing in this class
     * assigns them.
     */
    protected String car_no;
    protected String driver;
    protected double longitude;
    protected double latitude;
    protected float accuracy;

    protected ProgressDialog dialog;
    protected Context context;
    protected AsyncTaskCallbacks callback;
    protected int request_code;
    protected int result;

    protected AppInfo app_info;
    protected RunInfo run_info;
    protected ModeInfo mode_info;


    /**
     * コンストラクタ
     *
     * @param context
     * @param callback
     */
    public BaseSyncInfoAsyncTask(Context context, AsyncTaskCallbacks callback) {
        this.context = context;
        this.callback = callback;
        request_code = 0;
        result = 0;

        app_info = AppInfo.getInstance();
        run_info = RunInfo.getInstance();
        mode_info = ModeInfo.getInstance();
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setTitle( "情報" );
        dialog.setMessage( "通信中です。しばらくお待ちください。" );
        dialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
        dialog.setCancelable(false);
        dialog.setOnCancelListener(this);
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.show();
    }

    @Override
    protected Long doInBackground(String... params) {

        long rtn = 0;

        //デモモードの時は通信しない。
        if ((mode_info.getDemoMode() == 0) && (request_code != 802) ) {
            if (! Utility.CheckNetwork(context)) {
                result = 202;
                return (long)result;
            }
        }

        // preProc's status decides whether mainProc runs.
        rtn = preProc(params);

        publishProgress(30);

        // リクエスト/パース処理
        if (rtn == 0) {

            result = mainProc();
            publishProgress(80);
        }

        // 終了前の共通処理
        rtn = termProc();

        publishProgress(100);

        return rtn;
    }

    @Override
    protected void onProgressUpdate( Integer... values ) {
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Long aLong) {
        dialog.dismiss();
        callback.onTaskFinished(request_code, result);
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // onPostExecute does not run after cancel(true), so only onTaskCancelled reaches the
        // callback.
        cancel( true );
        arg0.dismiss();
        callback.onTaskCancelled(request_code);
    }

    /**
     * 同期用
     *
     * 再入/カルテをHTTPコマンドを介して取得してくる
     *
     * @return エラーコード
     */
    protected int syncInfo() {
        int rtn = 0;

        HttpCommand http_command = new HttpCommand(car_no, driver);

        // 再入情報取得
        if (mode_info.getDemoMode() == 0) {
            rtn = http_command.get_reentries_list(RunInfo.getInstance().getCurrentDate());
            if (rtn != 0) return rtn;

            rtn = parseReentryResponse(http_command.get_http_response());
        }

        // カルテ情報取得
        http_command = new HttpCommand(car_no, driver);

        final String delivery_list = run_info.getDeliveryList();
        // With no delivery list, the re-entry status is returned as is, without the zeroing at the
        // end; for example, a null re-entry response returns 100 here.
        if (delivery_list.isEmpty() ) return rtn;

        // Maps deliveries by transmission_order_no, keeping the first entry for a duplicate
        // number; max_log_seq_no tracks the largest number seen.
        Map<Integer, JSONObject> delivery_map = new HashMap<>();
        try {
            JSONArray delivery_array = new JSONArray(delivery_list);

            int max_log_seq_no = 0;
            for (int i = 0; i < delivery_array.length(); i++) {
                JSONObject jobj = delivery_array.getJSONObject(i);
                int order = jobj.getInt("transmission_order_no");
                if (! delivery_map.containsKey(order)) {
                    delivery_map.put(order, jobj);
                    if (max_log_seq_no < order) max_log_seq_no = order;
                }
            }

            // カルテ取得対象の配送を抽出
            boolean carte_set = false;

            int next_no = run_info.getNextDeliveryNum();
            int client_id = 0;
            String order_no = "";
            String consignee_name = "";
            String consignee_address = "";
            String consignee_phone = "";

            // The next delivery is chosen when its status is 40 or 41. A null client_id becomes 0,
            // and a missing string field throws JSONException.
            if ((delivery_map.containsKey(next_no)) &&
                    ((delivery_map.get(next_no).getInt("status") == 40) ||
                            (delivery_map.get(next_no).getInt("status") == 41))) {
                client_id = delivery_map.get(next_no).isNull("client_id") ? 0 : delivery_map.get(next_no).getInt("client_id");
                order_no = delivery_map.get(next_no).getString("order_no");
                consignee_name = delivery_map.get(next_no).getString("consignee_name");
                consignee_address = delivery_map.get(next_no).getString("consignee_address");
                consignee_phone = delivery_map.get(next_no).getString("consignee_phone");
                carte_set = true;
            }

            // Otherwise the lowest order number below max_log_seq_no with status 40 or 41 is used;
            // for example, orders 1 (status 40) and 3 (status 41) with next number 5 pick order 1.
            if (! carte_set) {
                for (int i = 0; i < max_log_seq_no; i++) {
                    if (delivery_map.containsKey(i)) {
                        if ((delivery_map.get( i).getInt("status") == 40) ||
                                (delivery_map.get( i).getInt("status") == 41)) {
                            client_id = delivery_map.get(i).isNull("client_id") ? 0 : delivery_map.get(i).getInt("client_id");
                            order_no = delivery_map.get(i).getString("order_no");
                            consignee_name = delivery_map.get(i).getString("consignee_name");
                            consignee_address = delivery_map.get(i).getString("consignee_address");
                            consignee_phone = delivery_map.get(i).getString("consignee_phone");
                            carte_set = true;
                            break;
                        }
                    }
                }
            }

            // A carte is requested only outside demo mode and only when a delivery was chosen; a
            // failed request returns its code directly.
            if ((mode_info.getDemoMode() == 0) && carte_set) {
                rtn = http_command.get_carte_list(client_id, order_no, consignee_name, consignee_address, consignee_phone);
                if (rtn != 0) return rtn;

                rtn = parseCarteResponse(http_command.get_http_response());
            }
        }
        catch (JSONException j) {
            // A malformed delivery list is only logged, and control falls through to the zeroing
            // below.
            OperationLog.getInstance().exception(j);
        }

        // Every status that reaches this point, including carte parse failures, becomes 0, so
        // callers see nonzero only from a failed request or the empty-list return above.
        if (rtn != 0) {
            // エラーは握りつぶす。
            rtn = 0;
        }

        return rtn;
    }

    /**
     * レスポンスをパースし、解析する
     *
     * @param http_response
     * @return
     */
    protected int parseReentryResponse(Response http_response) {
        // Returns 100 only for a null response; otherwise it returns 0, and set_reentres_list's
        // status and any read or parse exception are only logged.
        if(http_response == null) return 100;

        try {
            String data_string = http_response.body().string();

            set_reentres_list(data_string);
        }
        catch (IOException i) {
            OperationLog.getInstance().exception(i);
        }
        catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return 0;
    }

    /**
     * レスポンスをパースし、解析する
     *
     * @param http_response
     * @return
     */
    protected int parseCarteResponse(Response http_response) {
        // Unlike the re-entry parser, this returns set_carte_list's status; exceptions are logged
        // and yield 0.
        if(http_response == null) return 100;

        try {
            String data_string = http_response.body().string();

            return set_carte_list(data_string);
        }
        catch (IOException i) {
            OperationLog.getInstance().exception(i);
        }
        catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return 0;
    }

    /**
     * 同期用
     *
     * 再入情報を取得しJSONAarrayに格納する
     *
     * @param data_string
     * @return エラーコード
     */
    private int set_reentres_list(String data_string) {
        // Returns 100 for an "error" object or a JSONException, and 402 when a required part of
        // the response is missing.
        int rtn = 100;

        // The stored list is cleared and saved before parsing, so any failure leaves an empty
        // re-entry list rather than the previous one.
        run_info.setReentriesList("");
        run_info.save();

        try {
            // エラーか?
            JSONObject jObj = new JSONObject(data_string);
            if (jObj.has("error")) {
                return rtn;
            }
            // 再入情報は必須
            if (! jObj.has("response")) {
                return 402;
            }

            JSONArray response_array = jObj.getJSONArray("response");
            // isNull is also true for an empty array, so an empty response gives 402.
            if (response_array.isNull(0)) {
                return 402;
            }

            JSONObject obj = response_array.optJSONObject(0);
            if (obj == null) {
                return 402;
            }

            // 再入情報
            if (! obj.has("Reentry")) {
                return 402;
            }

            // Entries are read under keys "1", "2" and so on up to the object's size, so a gap in
            // the keys throws JSONException and returns 100 with the list left empty. For example,
            // {"1":A,"2":B} becomes "[A,B]" and an empty object becomes "[]".
            JSONObject reentries = obj.getJSONObject("Reentry");
            String reentries_list = "[";
            for (int i = 0; i < reentries.length(); i++) {
                JSONObject reentry = reentries.getJSONObject(String.valueOf(i + 1));
                reentries_list += reentry.toString() + ",";
            }
            if (reentries_list.endsWith(",")) {
                reentries_list = reentries_list.substring(0, reentries_list.length() - 1);
            }
            reentries_list += "]";
            run_info.setReentriesList(reentries_list);
            run_info.save();
            rtn = 0;
        }
        catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        return rtn;
    }

    /**
     * 同期用
     *
     * カルテ情報を取得しテーブルに格納する
     *
     * @param data_string
     * @return エラーコード
     */
    private int set_carte_list(String data_string) {
        int rtn = 100;

        // Four adapters are used: updater also reads the table before parsing, and select supplies
        // the ids and the final listing.
        DtbOrderComments updater = new DtbOrderComments(this.context);
        DtbOrderComments deleter = new DtbOrderComments(this.context);
        DtbOrderComments inserter = new DtbOrderComments(this.context);
        DtbOrderComments select = new DtbOrderComments(this.context);

        try {
            // Takes a snapshot of the current rows before the response is parsed; "{}" is taken to
            // mean the table is empty.
            String select_string = updater.select();

            // エラーか?
            JSONObject jObj = new JSONObject(data_string);
            if (jObj.has("error")) {
                return rtn;
            }

            // カルテ情報は必須
            if (! jObj.has("response")) {
                return 402;
            }

            JSONArray response_array = jObj.getJSONArray("response");
            // An empty response array gives 402, as does a missing Comment object below.
            if (response_array.length() == 0) {
                return 402;
            }
            JSONObject obj = response_array.getJSONObject(0);
            JSONObject cartes;

            // カルテ情報
            if (! obj.has("Comment")) {
                return 402;
            }
            cartes = obj.getJSONObject("Comment");

            // Carteレコード件数が1件以上あれば今あるレコードを削除する
            // Done once the response holds its comments, so an error leaves the table as it was.
            if (select_string != null && (! "{}".equals(select_string))) {
                // カルテが1件以上あれば、一旦テーブルをクリアする
                String command = "delete from dtb_order_comments";
                deleter.delete(command);

                // 紐づいているオートインクリメントもクリアする
                SQLiteTable sqlite_table = new SQLiteTable(this.context);
                sqlite_table.clearIncrementID("dtb_order_comments");
            }

            // Comments are keyed "1".."n". Each comment's id is checked against a fresh
            // select.ids() iteration, and the comment updates the matching row or is inserted when
            // no id matches.
            for (int i = 0; i < cartes.length(); i++) {

                JSONObject carte = cartes.getJSONObject(String.valueOf(i + 1));
                int id_carte = carte.getInt("id");

                boolean carte_insert = true;

                for (Iterator<String> iterator = select.ids(); iterator.hasNext();) {
                    String key = iterator.next();
                    if (Integer.parseInt(key) == id_carte) {
                        // Update
                        updater.update(carte);
                        carte_insert = false;

                        break;
                    }
                }

                if (carte_insert) {
                    // Insert
                    inserter.insert(inserter.getInsertStatement(carte));
                }
            }

            // After all writes the table is read again and stored in RunInfo as the carte list.
            String carte_list = select.select();
            run_info.setCarteList(carte_list);
            run_info.save();
            updater.close();
            rtn = 0;
        }
        catch (JSONException e) {
            // On a JSONException, rtn stays 100, and rows already deleted, updated or inserted
            // stay as they are.
            OperationLog.getInstance().exception(e);
        }

        return rtn;
    }

    /**
     * メイン処理
     * @return
     */
    protected int mainProc() {
        // Default hooks return 0; subclasses override them, and termProc's value becomes the
        // task's return value.
        return 0;
    }

    /**
     * レスポンス解析/セット処理
     * @param response
     * @return
     */
    protected int parseResponse(Response response) {
        return 0;
    }

    /**
     * 開始前の共通処理
     * @param params
     * @return
     */
    protected int preProc(String... params) {
        return 0;
    }

    protected int termProc() {
        // 終了処理

        return 0;
    }
}
