/*
 * Fetches the list of company bases and merges it into dtb_company_base by id. While doing so it
 * builds a JSON text that maps each received id to its name, and saves that text in run_info as
 * the company bases list. mainProc sends the request through HttpCommand unless demo mode is on,
 * and parseResponse passes the body text to set_company_bases_list.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbCompanyBase;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会社・拠点一覧取得
 *
 */
public class GetCompanyBasesListAsyncTask extends BaseAsyncTask
{
    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param callback コールバック
     */
    public GetCompanyBasesListAsyncTask(Context context, AsyncTaskCallbacks callback)
    {
        super(context, callback);
        this.request_code = 906;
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
        // Ignores its arguments. mainProc uses car_no and driver as they are already set on the
        // task.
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

        // In demo mode no request is sent and 0 is returned.
        if (mode_info.getDemoMode() == 0) {
            if((ret = http.get_company_bases_list()) != 0) {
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

        // Any exception while reading the body or merging is logged, and the method then returns
        // 0.
        try {
            return set_company_bases_list(response.body().string());
        }
        catch (IOException e) {
            OperationLog.getInstance().exception(e);
        }
        catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return 0;
    }

    /**
     * @param result 文字列
     * @return ステータスコード
     */
    private int set_company_bases_list(String result)
    {
        DtbCompanyBase company_bases = new DtbCompanyBase(context);
        JSONObject company_bases_values = new JSONObject();
        try {
            // Existing rows are read once as a JSON object whose keys are ids. A null or empty
            // read leaves it empty, so every received entry is inserted.
            String json_str = company_bases.select();
            if (json_str != null && !"".equals(json_str)) {
                company_bases_values = new JSONObject(json_str);
            }

            JSONObject jsoResponseData = new JSONObject(result);
            // An error key gives 100, and a missing response key or missing Companybases object
            // gives 402.
            if (jsoResponseData.has("error")) return 100;
            else if (!jsoResponseData.has("response")) return 402;

            JSONObject jsoResponse = jsoResponseData.getJSONArray("response").getJSONObject(0);
            if (jsoResponse.has("Companybases")) {
                JSONObject jsoCompany = jsoResponse.getJSONObject("Companybases");
                // The list text is built by hand. Each entry adds "id":"name" and a comma, and the
                // trailing comma is cut before the brace is closed. Example: ids 3 and 5 named A
                // and B give {"3":"A","5":"B"}, and no entries give {}.
                String json_add = "{";
                for (int i = 0; i < jsoCompany.length(); ++i) {
                    // Entries are read by the keys "1" up to the object's length. A missing key
                    // throws JSONException, giving 100.
                    JSONObject jsoData = jsoCompany.getJSONObject(String.valueOf(i + 1));

                    int company_base_id = jsoData.getInt("id");
                    {
                        String str = jsoData.getString("id");
                        String name = jsoData.getString("name");
                        json_add = json_add + "\"" + str + "\":\"" + name + "\",";
                    }
                    Iterator<String> it = company_bases_values.keys();
                    boolean newly = true;
                    while (it.hasNext()) {
                        String str = it.next();
                        // A stored key that is not a number throws NumberFormatException, which
                        // parseResponse catches and logs.
                        int _id = Integer.parseInt(str);
                        if (_id == company_base_id) {
                            // 文字列値はシングルクォートをエスケープして埋め込む
                            String sql = "update dtb_company_base" +
                                    " set name = '" + jsoData.getString("name").replace("'", "''") + "'" +
                                    ", code = '" + jsoData.getString("code").replace("'", "''") + "'" +
                                    " where _id = " + jsoData.getInt("id");
                            company_bases.update(sql);
                            newly = false;
                            break;
                        }
                    }
                    if (newly) {
                        // An id not found among the stored keys is inserted as a new row.
                        company_bases.insert(company_bases.getInsertStatement(jsoData));
                    }
                }
                if (json_add.endsWith(",")) {
                    json_add = json_add.substring(0, json_add.length() - 1);
                }
                json_add = json_add + "}";
                run_info.setCompanyBasesList(json_add);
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
