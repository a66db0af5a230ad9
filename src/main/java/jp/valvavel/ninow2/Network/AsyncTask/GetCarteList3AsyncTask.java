/*
 * Fetches comment records for the next delivery that is still to be handled. Unlike the other
 * carte list tasks, it takes only vehicle, driver and position as arguments. It picks the order
 * fields from the delivery list held in run_info. mainProc chooses the delivery entry and sends
 * the request through HttpCommand unless demo mode is on. parseResponse then passes the body to
 * set_carte_list, which merges the Comment entries into dtb_order_comments by id, reads the table
 * back and saves it in run_info as the carte list.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
public class GetCarteList3AsyncTask extends BaseAsyncTask
{
    /**
     * Filled in by mainProc from the chosen delivery entry. If no entry qualifies, they keep the
     * values they hold, which are 0 and null on a new task, and those values are still sent.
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
    public GetCarteList3AsyncTask(Context context, AsyncTaskCallbacks callback)
    {
        super(context, callback);
        // Request code for this task; the other two carte list tasks use 490 and 491.
        this.request_code = 492;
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
        // Only the first five arguments are read: vehicle number, driver, latitude, longitude and
        // accuracy.
        if (args.length == 0) return 100;

        car_no = args[0];
        driver = args[1];
        latitude = Double.parseDouble(args[2]);
        longitude = Double.parseDouble(args[3]);
        accuracy = Float.parseFloat(args[4]);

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
        // When the delivery list is empty, no request is made and 0 is returned.
        String str = run_info.getDeliveryList();
        int ret;
        if (!str.isEmpty()) {
            // Entries are indexed by transmission_order_no. For a repeated number only the first
            // entry is kept. max_value tracks the highest number seen and never drops below 0.
            Map<Integer, JSONObject> data = new HashMap<>();
            try {
                JSONArray json_array = new JSONArray(str);
                int max_value = 0;
                for (int i = 0; i < json_array.length(); ++i) {
                    JSONObject json_obj = json_array.getJSONObject(i);
                    int no = json_obj.getInt("transmission_order_no");
                    if (!data.containsKey(no)) {
                        data.put(no, json_obj);
                        if (max_value < no) {
                            max_value = no;
                        }
                    }
                }
                // The entry whose number equals getNextDeliveryNum is used when its status is 40
                // or 41.
                int seq = run_info.getNextDeliveryNum();
                if (data.containsKey(seq) && (data.get(seq).getInt("status") == 40 ||
                        data.get(seq).getInt("status") == 41)) {
                    // A null client_id becomes 0. The other four fields must be present, otherwise
                    // getString throws and mainProc returns 100.
                    client_id = data.get(seq).isNull("client_id") ? 0 : data.get(seq).getInt("client_id");
                    order_no = data.get(seq).getString("order_no");
                    name = data.get(seq).getString("consignee_name");
                    address = data.get(seq).getString("consignee_address");
                    phone = data.get(seq).getString("consignee_phone");
                }
                else {
                    // Otherwise the numbers from 0 to max_value are scanned upward, and the lowest
                    // entry with status 40 or 41 is used; negative numbers are never visited.
                    // Example: entries 1, 2 and 3 with statuses 50, 40 and 41 and a next number of
                    // 1 select entry 2.
                    for (int i = 0; i <= max_value; ++i) {
                        if (data.containsKey(i)) {
                            if (data.get(i).getInt("status") == 40 ||
                                    data.get(i).getInt("status") == 41) {
                                client_id = data.get(i).isNull("client_id") ? 0 : data.get(i).getInt("client_id");
                                order_no = data.get(i).getString("order_no");
                                name = data.get(i).getString("consignee_name");
                                address = data.get(i).getString("consignee_address");
                                phone = data.get(i).getString("consignee_phone");
                                break;
                            }
                        }
                    }
                }
                // The demo check comes after the entry is chosen, so a malformed delivery list
                // still gives 100 even in demo mode.
                if (mode_info.getDemoMode() == 0) {
                    if (client_id == 0) {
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
            }
            catch (Exception e) {
                // Any failure while parsing the delivery list or reading the chosen entry is
                // logged and gives 100. Failures inside parseResponse are already handled there.
                OperationLog.getInstance().exception(e);
                return 100;
            }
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
            // The table is read before the response is parsed. That snapshot decides below whether
            // the table is cleared.
            String json_str = comments.select();

            JSONObject response = new JSONObject(result);
            // A body with an error key gives 100, and one without a response key gives 402.
            if (response.has("error")) return 100;
            else if (!response.has("response")) return 402;

            // Only the first element of the response array is read. An empty array throws
            // JSONException, and the method then returns 100.
            JSONObject jsoResponse = response.getJSONArray("response").getJSONObject(0);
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
                // Entries are read by the keys "1" up to the object's length. A missing key throws
                // JSONException, and the method then returns 100.
                for (int i = 0; i < jsoComment.length(); ++i) {
                    JSONObject jsoData = jsoComment.getJSONObject(String.valueOf(i + 1));

                    int id = jsoData.getInt("id");
                    // The received id is compared with each existing id from comments. A match
                    // updates that row; if nothing matches, a new row is inserted.
                    Iterator<String> it = comments.ids();
                    boolean newly = true;
                    while (it.hasNext()) {
                        String str = it.next();
                        // A non-numeric key throws NumberFormatException, which is not caught
                        // here, so parseResponse logs it and returns 100.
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
                // The whole table is read back after the merge and saved in run_info as the carte
                // list.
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
