/*
 * Downloads the news list, rewrites it as a compact JSON array of date and body pairs, and stores
 * it in run_info. Outside demo mode mainProc sends the request and parseResponse passes the body
 * to set_news; in demo mode set_news reads a bundled file instead. An empty news list is stored as
 * an empty string rather than [].
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせを受信し、保存します。
 */
public class GetNewsAsyncTask extends BaseAsyncTask
{
    public GetNewsAsyncTask(Context context, AsyncTaskCallbacks callbacks)
    {
        super(context,callbacks);

        request_code = 903;
    }

    @Override
    protected int preProc (String... params)
    {
        return 0;
    }

    @Override
    protected int termProc ()
    {
        return 0;
    }

    @Override
    protected int mainProc()
    {
        HttpCommand command = new HttpCommand(car_no, driver);

        // デモ時はファイルから取得する
        if (mode_info.getDemoMode() == 0) {
            // A nonzero request status is returned as is.
            int result = command.get_news();

            if (result != 0) {
                return  result;
            }

            return parseResponse(command.get_http_response());
        } else {
            // The demo path reads file/truck.json, ignores set_news's result and returns 0.
            set_news(DemoFileManager.read("file/truck.json"));
            return 0;
        }
    }

    /**
     * jsonで取得したお知らせを保存します。
     */
    @Override
    protected int parseResponse(Response response)
    {
        if (response == null){
            return 100;
        }
        // Exceptions are logged and the task reports 100.
        int result = 100;
        try {
            result =  set_news(response.body().string());
        } catch (IOException e) {
            // ※exceptionメッセージ出力
            /**　IO例外処理　*/
            OperationLog.getInstance().exception(e);
        } catch (Exception e){
            // ※exceptionメッセージ出力
            /**　予期せぬ例外エラー処理　*/
            OperationLog.getInstance().exception(e);
        }

        return result;
    }

    /**
     * jsonを判定します。
     */
    private int set_news(String json) {
        String news = "";
        StringBuilder list = new StringBuilder();

        // An empty body returns 0 without touching the stored news.
        if ("".equals(json)) {
            return 0;
        }

        try {
            JSONObject jsonAll = new JSONObject(json);
            if (jsonAll.has("error")) {
                return 100;
            }

            if (!jsonAll.has("response")) {
                return 402;
            }

            JSONArray jsonResponse = jsonAll.getJSONArray("response");

            // An empty first element means no news; the loop is skipped and the stored news is
            // cleared below.
            if (!"".equals(jsonResponse.getString(0))) {
                JSONObject jsonRecord = jsonResponse.getJSONObject(0);
                if (!jsonRecord.has("News")) {
                    return 402;
                }

                JSONObject jsonNews = jsonRecord.getJSONObject("News");
                // Records are keyed "1" to length(); a gap throws, so 100 is returned and nothing
                // is saved.
                for( int n = 0; n < jsonNews.length(); n++) {
                    jsonRecord = jsonNews.getJSONObject((n+1)+"");

                    // A comma goes before every entry but the first, so two records give
                    // [{"date":"d1","body":"b1"},{"date":"d2","body":"b2"}].
                    if (n > 0) {
                        list.append(",");
                    }

                    list.append("{\"date\":");
                    list.append(JSONObject.quote(jsonRecord.getString("date")));
                    list.append(",\"body\":");
                    list.append(JSONObject.quote(jsonRecord.getString("body")));
                    list.append("}");
                }
            }

            news = "[" + list.toString() + "]";

            // No entries, whether from an empty reply or an empty News object, store "" instead of
            // "[]".
            if ("[]".equals(news)) {
                news = "";
            }

            run_info.setNews(news);
            run_info.save();

            return 0;
        }catch (JSONException e){
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }
}
