/*
 * Fetches comment records for one delivery from the server and stores them on the device. preProc
 * takes the vehicle, driver, position and search fields from its string arguments. mainProc sends
 * them through HttpCommand unless demo mode is on, then hands the response to parseResponse, which
 * passes the body text to set_carte_list. That method merges the received Comment entries into
 * dtb_order_comments by id, reads the whole table back and saves it in run_info as the carte list.
 * Each step returns a status code: 0 when done, 100 or 402 otherwise.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrderComments;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顧客リストを取得
 */
public class GetCarteList2AsyncTask extends BaseAsyncTask
{
    /**
     * Search values sent with the request. client_id is parsed only when args[5] has text, so an
     * empty value leaves it at 0.
     */
    int client_id;
    String order_no;
    String name;
    String address;
    String phone;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param callback コールバック
     */
    public GetCarteList2AsyncTask(Context context, AsyncTaskCallbacks callback)
    {
        super(context, callback);
        // Request code for this task. GetCarteListAsyncTask uses 490 and GetCarteList3AsyncTask
        // uses 492, and all three send the same request.
        this.request_code = 491;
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
        // Expects ten arguments in this order: vehicle number, driver, latitude, longitude,
        // accuracy, client id, order number, name, address and phone. The position and client id
        // are parsed as numbers, and text that is not a number throws NumberFormatException.
        if (args.length == 0) return 100;

        car_no = args[0];
        driver = args[1];
        latitude = Double.parseDouble(args[2]);
        longitude = Double.parseDouble(args[3]);
        accuracy = Float.parseFloat(args[4]);
        if (!TextUtils.isEmpty(args[5])) {
            client_id = Integer.parseInt(args[5]);
        }
        order_no = args[6];
        name = args[7];
        address = args[8];
        phone = args[9];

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

        // In demo mode, meaning any value other than 0, no request is sent and the task reports 0.
        if (mode_info.getDemoMode() == 0) {
            if (client_id == 0) {
                // A nonzero code from the request is returned unchanged, and the response is then
                // not read.
                if ((ret = http.get_carte_list(client_id, order_no, name, address, phone)) != 0) {
                    return ret;
                }
            }
            else {
                if ((ret = http.get_carte_list(client_id, order_no, name, address, phone)) != 0) {
                    return ret;
                }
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
        // A missing response is error 100. Read or other failures below are logged and end in 100.
        if (response == null) return 100;

        try {
            return set_carte_list(response.body().string());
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
     * @param result 文字列
     * @return ステータスコード
     */
    private int set_carte_list(String result)
    {
        DtbOrderComments comments = new DtbOrderComments(context);
        DtbOrderComments comment_delete = new DtbOrderComments(context);
        DtbOrderComments comment_insert = new DtbOrderComments(context);
        DtbOrderComments comment_reload = new DtbOrderComments(context);

        try {
            // The table contents are read before the response is parsed. This snapshot decides
            // below whether the table is cleared, and it also supplies the existing ids.
            String json_str = comments.select();

            JSONObject response = new JSONObject(result);
            // A body with an error key gives 100. A body with no response key, or with an empty
            // response array, gives 402.
            if (response.has("error")) return 100;
            else if (!response.has("response")) return 402;

            JSONArray jsaResponse = response.getJSONArray("response");
            if (jsaResponse.length() == 0) return 402;

            // Only the first element of the response array is used. A missing Comment key in it
            // gives 402.
            JSONObject jsoResponse = jsaResponse.getJSONObject(0);
            if (jsoResponse.has("Comment")) {
                JSONObject jsoComment = jsoResponse.getJSONObject("Comment");
                // The table is emptied once the response holds its comments, so an error or a
                // 402 result leaves it as it was.
                if (json_str != null && !"{}".equals(json_str)) {
                    String sql = "delete from dtb_order_comments";
                    comment_delete.delete(sql);

                    SQLiteTable table = new SQLiteTable(context);
                    table.clearIncrementID("dtb_order_comments");
                }
                // Entries are read by the keys "1" up to the object's length, so three entries
                // must have the keys "1", "2" and "3". A missing key throws JSONException, and the
                // method then returns 100.
                for (int i = 0; i < jsoComment.length(); ++i) {
                    JSONObject jsoData = jsoComment.getJSONObject(String.valueOf(i + 1));

                    int id = jsoData.getInt("id");
                    // A key equal to the row's id means an update, otherwise the row is inserted.
                    // A non-numeric key throws NumberFormatException, which is not caught here, so
                    // parseResponse logs it and returns 100.
                    Iterator<String> it = comments.ids();
                    boolean newly = true;
                    while (it.hasNext()) {
                        String str = it.next();
                        int _id = Integer.parseInt(str);
                        if (_id == id) {
                            comments.update(jsoData);
                            newly = false;
                            break;
                        }
                    }
                    if (newly) {
                        comment_insert.insert(comment_insert.getInsertStatement(jsoData));
                    }
                }
                // After the merge the table is read again. That full result, not only the received
                // entries, becomes the carte list that run_info saves.
                String str_list = comment_reload.select();
                run_info.setCarteList(str_list);
                run_info.save();
            }
            else {
                return 402;
            }
            comments.close();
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
