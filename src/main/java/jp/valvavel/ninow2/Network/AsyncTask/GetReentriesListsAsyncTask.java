/*
 * Fetches the list of completed re-entry procedures for run_info's current date and stores it in
 * run_info as a JSON array string. mainProc calls the API only when demo mode is 0 and passes the
 * response through parseResponse to set_reentres_list. That method first empties and saves the
 * stored list, so any failure after that point leaves an empty string rather than the previous
 * list.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReentriesListsAsyncTask extends BaseAsyncTask {

    public GetReentriesListsAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 907;
    }

    @Override
    protected int mainProc() {
        int result_code = 0;

        HttpCommand command = new HttpCommand(car_no, driver);

        // In demo mode nothing is requested and the result code stays 0.
        if( mode_info.getDemoMode() == 0){

            /*------------------
             * 再入国手続き済み情報取得 API
             ------------------*/

            result_code = command.get_reentries_list( RunInfo.getInstance().getCurrentDate());
            if(result_code != 0){
                return result_code;
            }
            result_code = parseResponse(command.get_http_response());
            /*------------------*/
        }

        return result_code;
    }

    @Override
    protected int parseResponse(Response response) {
        if(null == response){
            return 100;
        }else{
            try {
                return set_reentres_list(response.body().string());

            } catch (IOException e) {
                // エラー処理
                OperationLog.getInstance().exception(e);
            } catch (Exception ex) {
                // エラー処理
                OperationLog.getInstance().exception(ex);
            }
        }
        // Reached only after an exception while reading or handling the body; it is logged and
        // reported as 100.
        return 100;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    /**
     * 再入国手続き情報を保存する
     * @param p_data レスポンス本文
     * @return 0以外はエラー
     *
     */
    private int set_reentres_list(String p_data) {

        run_info.setReentriesList("");
        run_info.save();

        try {
            JSONObject obj_json_main = null;
            JSONObject obj_json_data = null;

            // 再入国情報の配列
            String reentries_info = "[";

            /*------------------*/
            obj_json_main = new JSONObject(p_data);

            // An "error" key gives 100. A missing "response", a null or non-object first element,
            // or no "Reentry" key gives 402.
            if (obj_json_main.has("error")){
                return 100;
            }

            if (!obj_json_main.has("response")){
                return  402;
            }

            JSONArray obj_json_top_a = obj_json_main.getJSONArray("response");

            if (obj_json_top_a.isNull(0)){
                return  402;
            }

            // optJSONObject returns null instead of throwing when the first element is not an
            // object, and the next check turns that into 402.
            obj_json_data = obj_json_top_a.optJSONObject(0);

            if (null == obj_json_data) {
                return  402;
            }

            if (!obj_json_data.has("Reentry")) {
                return  402;
            }

            obj_json_data = obj_json_data.getJSONObject("Reentry");
            // Entries are read under the keys "1" to n and each is serialized whole. So
            // {"1":{a},"2":{b}} becomes [{a},{b}] after the trailing comma is cut, and an empty
            // Reentry gives [].
            for(int i = 0 ; i != obj_json_data.length(); i++){

                JSONObject json_data = obj_json_data.getJSONObject(String.valueOf(i+1));

                // 配列にプラス
                reentries_info = reentries_info + json_data.toString() + ",";
            }

            // 末尾の,をカット（再入国手続き済み 一覧）
            if (reentries_info.endsWith(",")) {
                reentries_info = reentries_info.substring(0, reentries_info.length() - 1); // 末尾の","を除去
            }
            reentries_info = reentries_info + "]";


            // メモリに保持
            run_info.setReentriesList(reentries_info);

            // RunInfoを保存
            run_info.save();


        } catch (JSONException ex) {
            // エラー処理
            OperationLog.getInstance().exception(ex);
            return 100;
        }

        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
