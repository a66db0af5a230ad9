/*
 * Registers the scanned barcodes as orders under an instruction number, then replaces the stored
 * delivery list with the route the server returns. preProc reads positional parameters. mainProc
 * merges the barcode list in RunInfo with the current delivery list so each code gets a
 * transmission order number and a count, then posts the result through HttpCommand. parseResponse
 * hands the body to setDeliveryList, which rewrites the dtb_orders table and RunInfo's delivery
 * list. After a successful parse, syncInfo runs and the barcode list is cleared; JSON failures
 * return 100, and a response missing "response" or "Route" returns 402.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostInstructsRegisterVoucherAsyncTask extends BaseSyncInfoAsyncTask {

    /**
     * Taken from params[5] and sent as the first argument of the post; the run's own current date
     * is used separately to build date_param.
     */
    private String current_date;
    private String instruct_no;

    public PostInstructsRegisterVoucherAsyncTask(Context context, AsyncTaskCallbacks ac) {
        super(context, ac);
        request_code = 213;
        current_date = "";
        instruct_no = "";
    }

    @Override
    protected int preProc(String... params) {
        // Parameters are positional: car number, driver, latitude, longitude, accuracy, current
        // date, instruction number. An empty call returns 100 before any of them is read.
        if (params.length == 0) {
            return 100;
        }
        car_no = params[0];
        driver = params[1];
        latitude = Double.parseDouble(params[2]);
        longitude = Double.parseDouble(params[3]);
        accuracy = Float.parseFloat(params[4]);
        current_date = params[5];
        instruct_no = params[6];
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand hc = new HttpCommand(car_no, driver);
        String delivery_item = RunInfo.getInstance().getDeliveryList();
        String order = "";

        // Both base ids are copied unchanged into every order entry built below.
        int shipper_base_code = AppInfo.getInstance().getShipperBaseId();
        int company_base_code = AppInfo.getInstance().getCompanyBaseId();

        try {
            // With an existing list, each code is matched against it to reuse its transmission
            // order number. When the list is an empty string or "[]", every code is numbered from
            // 1 in barcode order.
            if (!delivery_item.isEmpty() && !delivery_item.equals("[]")) {
                JSONArray item = new JSONArray(delivery_item);
                // 既存の配送リストから最大の送信順を求める
                int max_transmission_order_no = 0;
                // Entries whose transmission_order_no is null are skipped, and the maximum stays 0
                // if none has one. Example: entries numbered 3, null and 7 give 7, so the first
                // unmatched code gets 8.
                for (int i = 0; i < item.length(); i++) {
                    JSONObject delivery = item.getJSONObject(i);

                    if (!delivery.isNull("transmission_order_no")) {
                        if (max_transmission_order_no < delivery.getInt("transmission_order_no")) {
                            max_transmission_order_no = delivery.getInt("transmission_order_no");
                        }
                    }
                }

                // Each barcode entry must have "code" and "size". If either is missing, a
                // JSONException ends the method with 100 and nothing is posted.
                JSONArray list = new JSONArray(RunInfo.getInstance().getDeliveryBarcodeList());
                JSONArray send_param = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item_obj = list.getJSONObject(i);
                    // Status 40 is looked up first and then 41, and only the first match is used.
                    JSONArray ret = getDelivery(item_obj.getString("code"), delivery_item, 40);
                    if (ret.length() == 0) {
                        ret = getDelivery(item_obj.getString("code"), delivery_item, 41);
                    }
                    if (ret.length() > 0) {
                        // optInt gives 0 when billing_number is absent, so number equals size.
                        // Example: billing_number 3 and size 2 send number 5.
                        int billing_number = ret.getJSONObject(0).optInt("billing_number");
                        JSONObject param = new JSONObject();
                        param.put("order_no", item_obj.getString("code"));
                        param.put("number", billing_number + item_obj.getInt("size"));
                        param.put("transmission_order_no", ret.getJSONObject(0).getInt("transmission_order_no"));
                        param.put("shipper_base_code", shipper_base_code);
                        param.put("company_base_code", company_base_code);
                        // All three branches send transport_type 2 and status 40; only number and
                        // transmission_order_no differ.
                        param.put("transport_type", 2);
                        param.put("status", 40);
                        send_param.put(param);
                        // Skips the status 10 lookup, so a code found with status 40 or 41 yields
                        // a single entry.
                        continue;
                    }

                    // A status 10 match keeps its existing transmission order number, but number
                    // is only the scanned size.
                    ret = getDelivery(item_obj.getString("code"), delivery_item, 10);
                    if (ret.length() > 0) {
                        JSONObject param = new JSONObject();
                        param.put("order_no", item_obj.getString("code"));
                        param.put("number", item_obj.getInt("size"));
                        param.put("transmission_order_no", ret.getJSONObject(0).getInt("transmission_order_no"));
                        param.put("shipper_base_code", shipper_base_code);
                        param.put("company_base_code", company_base_code);
                        param.put("transport_type", 2);
                        param.put("status", 40);
                        send_param.put(param);
                    } else {
                        JSONObject param = new JSONObject();
                        param.put("order_no", item_obj.getString("code"));
                        param.put("number", item_obj.getInt("size"));
                        // A code missing from the list is numbered after the current maximum. The
                        // pre-increment means a maximum of 7 gives 8 to the first such code and 9
                        // to the next.
                        param.put("transmission_order_no", ++max_transmission_order_no);
                        param.put("shipper_base_code", shipper_base_code);
                        param.put("company_base_code", company_base_code);
                        param.put("transport_type", 2);
                        param.put("status", 40);
                        send_param.put(param);
                    }
                }

                order = send_param.toString();
            } else {
                JSONArray list = new JSONArray(RunInfo.getInstance().getDeliveryBarcodeList());
                JSONArray send_param = new JSONArray();
                // Pre-increment makes the first code 1, the second 2, and so on.
                int transmission_order_no = 0;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject delivery = list.getJSONObject(i);
                    JSONObject param = new JSONObject();
                    param.put("order_no", delivery.getString("code"));
                    param.put("number", delivery.getInt("size"));
                    param.put("transmission_order_no", ++transmission_order_no);
                    param.put("shipper_base_code", shipper_base_code);
                    param.put("company_base_code", company_base_code);
                    param.put("transport_type", 2);
                    param.put("status", 40);
                    send_param.put(param);
                }

                order = send_param.toString();
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        // Today's date stays as the fallback when the run's date can't be parsed.
        Date date = new Date();

        try {
            // If the current date fails to parse, today's date is sent.
            date = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }
        // The date formatted by formatDateParse, a space, and the time from Utility.getTime form
        // the date parameter.
        String date_param = Utility.formatDateParse(date);
        date_param += " " + Utility.getTime();
        String list_order = run_info.getRouteIdD();

        // Location comes from RunInfo, not from the latitude, longitude and accuracy parsed in
        // preProc. A nonzero result is returned at once, without reading a response.
        int ret = hc.post_instructs_register_voucher(current_date, list_order, instruct_no, order, RunInfo.getInstance().getLatitude(), RunInfo.getInstance().getLongitude(), RunInfo.getInstance().getAccuracy(), date_param);
        if (ret != 0) {
            return ret;
        }

        Response response = hc.get_http_response();
        // A response that can't be taken leaves the list and the scanned barcodes as they were.
        ret = parseResponse(response);
        if (ret != 0) {
            return ret;
        }
        // syncInfo's result becomes the return value, and the barcode list below is cleared
        // whatever it returns.
        ret = syncInfo();

        RunInfo.getInstance().setDeliveryBarcodeListClear();

        return ret;
    }

    @Override
    protected int parseResponse(Response response) {
        // A null response returns 100.
        if (response == null) {
            return 100;
        }

        try {
            // responseからjsonをparse
            String json_data = response.body().string();
            return setDeliveryList(json_data);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return 100;
    }

    /**
     * 配送リストを取得、
     * sqliteにinsert
     * 配送リストデータ作成
     * @return 結果コード
     */
    private int setDeliveryList(String json_data) {
        // 配送リストテーブルをきれいにする
        DtbOrders dtb_orders_d = new DtbOrders(context);

        try {
            JSONObject json_object = new JSONObject(json_data);
            // An "error" key at the top level returns 100 before the table is touched.
            if (json_object.has("error")) {
                return 100;
            }

            if (!json_object.has("response")) {
                return 402;
            }

            JSONArray deli_response = json_object.getJSONArray("response");

            // An empty "response" array makes getJSONObject(0) throw; the JSONException is caught
            // below and returns 100.
            JSONObject response = deli_response.getJSONObject(0);
            if (!response.has("Route")) {
                return 402;
            }

            // The table is emptied once the response is checked, so an error response leaves it
            // as it was.
            dtb_orders_d.delete(dtb_orders_d.getDeleteStatment());
            // The delete runs on the first adapter, which is then closed, and a new adapter does
            // the inserts.
            dtb_orders_d.close();
            dtb_orders_d = new DtbOrders(context);

            JSONArray routes = response.getJSONArray("Route");

            // The list text is built by concatenation: each route object plus a comma, with the
            // final comma removed below. Two routes give "[{...},{...}]", and zero routes give
            // "[]".
            String delivery_item = "[";

            // 配送リストはsqliteに格納する
            for(int i=0; i<routes.length(); i++) {
                JSONObject delivery = routes.getJSONObject(i);
                delivery_item += delivery.toString() + ",";
                // Rows are inserted one at a time. A JSONException partway leaves the earlier rows
                // in the cleared table and returns 100 before RunInfo is updated.
                String sqlstatment = dtb_orders_d.getInsertStatement(delivery);
                dtb_orders_d.insert(sqlstatment);
            }

            // 配送リスト形式に合わせる
            if (delivery_item.endsWith(",")) {
                delivery_item = delivery_item.substring(0, delivery_item.length()-1);
            }
            delivery_item += "]";
            // The in-memory list now holds the same routes as the table.
            run_info.setDeliveryList(delivery_item);

        }catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    /**
     * Re-parses the delivery text on every call and returns, in list order, each entry whose
     * order_no equals code and whose status equals status. Callers use only the first entry.
     */
    private JSONArray getDelivery(String code, String delivery, int status) {

        JSONArray ret = new JSONArray();

        try {
            JSONArray list = new JSONArray(delivery);
            for (int i = 0; i < list.length(); i++) {
                JSONObject param = list.getJSONObject(i);
                // An entry without order_no or status throws and ends the scan. The catch logs it
                // and returns the matches found so far, which may be none.
                if (code.equals(param.getString("order_no"))) {
                    if (param.getInt("status") == status) {
                        ret.put(param);
                    }
                }
            }
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return ret;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
