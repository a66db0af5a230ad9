/*
 * Downloads the partner list from the server and merges it into the local mtb_partners table. It
 * also keeps a JSON map from partner id to name in run_info. mainProc sends the request only when
 * demo mode is 0 and passes the HTTP response to parseResponse, which reads the body and hands it
 * to set_partner_list. That method loads the stored partners as a JSON object keyed by id, updates
 * each matching row or inserts a new one, and builds the map string in the same loop. A nonzero
 * code from the request is returned from mainProc unchanged.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbPartners;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提携先情報を取得するためのAsyncTaskです。
 */
public class GetPartnerListAsyncTask extends BaseAsyncTask {


    public GetPartnerListAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 904;
    }

    @Override
    protected int mainProc() {
        // Stays 0 in demo mode, so the task reports success without contacting the server.
        int result_code = 0;

        HttpCommand command = new HttpCommand(car_no, driver);

        if( mode_info.getDemoMode() == 0){

            /*------------------
             * 提携先情報取得 API
             ------------------*/

            result_code = command.get_partner_list();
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
            // A missing response counts as failure code 100 before any body is read.
            return 100;
        }else{
            try {
                return set_partner_list(response.body().string());

            } catch (IOException e) {
                // エラー処理
                OperationLog.getInstance().exception(e);
            } catch (Exception ex) {
                // エラー処理
                OperationLog.getInstance().exception(ex);
            }
        }
        return 0;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    private int set_partner_list(String body) {
        MtbPartners model_mtb_partners = new MtbPartners(context);

        String sqlString;

        JSONObject obj_json_old;
        JSONArray obj_json_top;
        JSONObject obj_json_main;
        JSONObject obj_json_data;
        JSONObject obj_json_partner;

        int partner_id = 0;

        // 提携先IDと名前の連想配列
        String partners_list = "{";

        try {
            /*
             * 既存データから
             */
            sqlString = model_mtb_partners.select();
            // Starts empty so that, when nothing is stored yet, every partner in the response
            // falls through to an insert.
            obj_json_old = new JSONObject();
            if(sqlString != null && !"".equals(sqlString)){
                // JSON文字列から変換
                obj_json_old = new JSONObject(sqlString);
            }

            /*------------------*/
            obj_json_main = new JSONObject(body);

            // An "error" key gives 100, and a missing "response" or "Partner" gives 402, before
            // the table or run_info is touched.
            if (obj_json_main.has("error")){
                return 100;
            }

            if (!obj_json_main.has("response")){
                return  402;
            }

            obj_json_top = obj_json_main.getJSONArray("response");
            obj_json_data = obj_json_top.getJSONObject(0);

            if (!obj_json_data.has("Partner")){

                return  402;

            }
            obj_json_data = obj_json_data.getJSONObject("Partner");
            // Partner entries are looked up under the keys "1" to n, where n is the entry count. A
            // missing key or field throws JSONException, which returns 100 after earlier entries
            // were already written to the table.
            for(int i = 0 ; i != obj_json_data.length(); i++){
                int partner_id_tmp = 0;

                obj_json_partner = obj_json_data.getJSONObject(String.valueOf(i+1));
                partner_id = obj_json_partner.getInt("id");

                // Example: entries {id 5, name A} and {id 7, name B} build {"5":"A","7":"B"} once
                // the trailing comma is cut below; quote escapes the name.
                partners_list = partners_list + "\"" + obj_json_partner.getString("id") + "\":" + JSONObject.quote(obj_json_partner.getString("name")) + ",";

                Iterator<String> keys = obj_json_old.keys();
                while( keys.hasNext() ){
                        String key = keys.next();
                        partner_id_tmp = Integer.parseInt(key);
                        if (partner_id_tmp ==  partner_id ) {
                            sqlString = "update mtb_partners set name = '" + obj_json_partner.getString("name").replace("'", "''") + "', kana = '"
                                    + obj_json_partner.getString("kana").replace("'", "''") + "' where _id = " + obj_json_partner.getInt("id");
                            model_mtb_partners.update(sqlString);

                            // -1 marks that a stored row matched, so the insert below is skipped.
                            // With no stored keys the value stays 0, and with no match it holds
                            // the last parsed key, so both cases insert.
                            partner_id_tmp = -1;
                            break;
                        }
                }
                if(partner_id_tmp != -1){
                    sqlString = model_mtb_partners.getInsertStatement(obj_json_partner);
                    model_mtb_partners.insert(sqlString);
                }
            }

            // 末尾の,をカット
            if (partners_list.endsWith(",")) {
                partners_list = partners_list.substring(0, partners_list.length() - 1); // 末尾の","を除去
            }
            // With no entries the map comes out as {} because no comma was ever added.
            partners_list = partners_list + "}";

            // メモリに保持
            run_info.setPartnersList(partners_list);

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
