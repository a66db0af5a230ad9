/*
 * Downloads the shipper base list, upserts each base into dtb_shipper_base, and stores an
 * id-to-name JSON object string as run_info's shipper base list. preProc reads no parameters, so
 * HttpCommand is built from whatever car_no and driver the base class holds. In demo mode mainProc
 * fetches nothing and returns 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.DatabaseUtils;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbShipperBase;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 荷主拠点リスト取得の非同期処理
 */
public class GetShipperBasesListAsyncTask extends BaseAsyncTask {

    public GetShipperBasesListAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);

        this.request_code = 905;
    }

    /**
     * 荷主拠点リスト取得前処理
     *
     * @param params コマンド引数
     * @return 処理結果
     */
    @Override
    protected int preProc(String... params) {
        return 0;
    }

    /**
     * 荷主拠点リスト取得メイン処理
     *
     * @return 処理結果
     */
    @Override
    protected int mainProc() {
        int result = 0x00;

        // Api接続インスタンス生成
        HttpCommand api = new HttpCommand(this.car_no, this.driver);

        if ( mode_info.getDemoMode() == 0 ) { // デモモードでない場合
            // 荷主拠点リスト取得APIを実行
            result = api.get_shipper_bases_list();
            if ( result != 0 ) { // エラー時
                return result;
            }

            // レスポンス処理
            result = this.parseResponse(api.get_http_response());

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
     * 荷主拠点リストレスポンスのパース処理
     *
     * @return 処理結果
     */
    @Override
    protected int parseResponse(com.squareup.okhttp.Response response) {

        int result = 0x00;

        // A null response yields 100. Exceptions other than JSONException, such as a stored key
        // that Integer.parseInt rejects, are logged here and return 0.
        if ( response == null ) {
            return 100;
        }

        try {
            String responseStr = response.body().string();
            result = this.set_shipper_bases_list(responseStr);

        } catch (IOException e) {
            OperationLog.getInstance().exception(e);

        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return result;
    }

    /**
     * Returns 100 on an "error" key or malformed JSON and 402 when "response" or "Shipperbases" is
     * missing. run_info is written only on success, but table writes made before a JSONException
     * stay.
     */
    private int set_shipper_bases_list(String json){
        String listShipper = "{";
        // ShipperBasesテーブル取得
        DtbShipperBase dbShipperBase = new DtbShipperBase(context);
        try {
            // The stored bases are read once as a JSON object whose keys are compared as integer
            // ids; a null or empty result counts as an empty table.
            String jsonDb = dbShipperBase.select();
            JSONObject shipperBasesDb = new JSONObject();
            if ( jsonDb != null && !"".equals(jsonDb) ) {
                shipperBasesDb = new JSONObject(jsonDb);
            }
            JSONObject item = new JSONObject(json);
            if (item.has("error")) {
                return 100;

            } else if (!item.has("response")) {
                return 402;

            } else {

                JSONArray response = item.getJSONArray("response");
                item = response.getJSONObject(0);

                if (!item.has("Shipperbases")) {
                    return 402;
                }

                JSONObject shipperBases = item.getJSONObject("Shipperbases");
                for (int i = 0; i < shipperBases.length(); i++){
                    // Bases are read by keys "1" to length, as in {"1":{...},"2":{...}}.
                    JSONObject shipperBase = shipperBases.getJSONObject(String.valueOf(i + 1));
                    int shipperBaseId = shipperBase.getInt("id");

                    // Adds "id":"name" with the name escaped by JSONObject.quote, so a base with
                    // id 5 and name A adds "5":"A".
                    listShipper += "\"" + shipperBase.getString("id") + "\"" + ":" + JSONObject.quote(shipperBase.getString("name")) + ",";

                    // 登録済みの拠点は更新、未登録の拠点は追加する
                    boolean isExist = false;
                    // Runs a linear search over the stored ids for each base. The stored set is
                    // not refreshed, so an id repeated within one reply takes the insert branch
                    // both times.
                    Iterator<String> keys = shipperBasesDb.keys();
                    while (keys.hasNext()){
                        int storedId = Integer.parseInt(keys.next());
                        if ( storedId == shipperBaseId ) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        // Matched bases get their name and code rewritten, escaped by
                        // sqlEscapeString, keyed by _id.
                        dbShipperBase.update("update dtb_shipper_base set name = " + DatabaseUtils.sqlEscapeString(shipperBase.getString("name")) +
                                ", code = " + DatabaseUtils.sqlEscapeString(shipperBase.getString("code")) +
                                " where _id = " + shipperBase.getInt("id"));
                    } else {
                        dbShipperBase.insert(dbShipperBase.getInsertStatement(shipperBase));
                    }
                }

                // An empty Shipperbases object skips the trim and gives "{}".
                if (listShipper.endsWith(",")) {
                    listShipper
                            = listShipper.substring(0, listShipper.length() - 1);
                }

                listShipper += "}";
                run_info.setShipperBasesList(listShipper);
                run_info.save();

            }

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }
}
