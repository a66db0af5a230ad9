/*
 * Looks up one voucher by delivery date and voucher number and merges the returned voucher rows
 * into the dtb_orders table. In normal mode the data comes from the server through HttpCommand; in
 * demo mode it comes from the bundled file/data.json. Both paths end in searchVoucherInfo, which
 * either inserts or updates the rows and then recounts vouchers and delivery stops. It stores the
 * voucher list, the delivery list, the instruction number and both counts in run_info and saves
 * it. The error and not-found paths play an error sound and vibrate before returning a nonzero
 * code.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.Cursor;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.IO.Sound.SoundManager;
import jp.valvavel.ninow2.IO.Vibration.VibrationManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;
import jp.valvavel.ninow2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVoucherInfoAsyncTask extends BaseAsyncTask {

    /**
     * Filled by preProc from params[5] and params[6]; mainProc sends both in the request, and
     * searchVoucherInfo also uses voucher_no as the lookup key.
     */
    private String delivery_date;
    private String voucher_no;

    public GetVoucherInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 211;
    }

    @Override
    protected int preProc(String... params) {
        // An empty params array returns 100 before any field is set. Otherwise positions 0 to 6
        // are read in order: car number, driver, latitude, longitude, accuracy, delivery date and
        // voucher number. The numeric positions are parsed with parseDouble or parseFloat.
        if (params.length == 0) {
            return 100;
        }
        this.car_no = params[0];
        this.driver = params[1];
        this.latitude = Double.parseDouble(params[2]);
        this.longitude = Double.parseDouble(params[3]);
        this.accuracy = Float.parseFloat(params[4]);
        this.delivery_date = params[5];
        this.voucher_no = params[6];
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(this.car_no, this.driver);
        // Demo mode 0 goes to the server; any other value runs the same search on the demo file,
        // so both give the same return codes.
        if (this.mode_info.getDemoMode() == 0) {
            int ret = http_command.get_voucher_info(this.delivery_date , this.voucher_no);
            // A nonzero result from the request is returned as-is and no body is parsed.
            if (ret != 0) {
                return ret;
            }
            return parseResponse(http_command.get_http_response());
        } else {
            String body = DemoFileManager.read("file/data.json");
            return searchVoucherInfo(body);
        }
    }

    @Override
    protected int termProc() {
        return 0;
    }

    @Override
    protected int parseResponse(Response response) {
        if (response == null) {
            return 100;
        }
        // Exceptions while reading the body are logged and fall through to return 100.
        try {
            String body = response.body().string();
            return searchVoucherInfo(body);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return 100;
    }

    /**
     * Returns 0 after writing to the database and run_info. It returns 100 for a server error
     * object or a JSON failure, and 402 when the response array or its Voucher key is missing.
     */
    private int searchVoucherInfo(String body) {

        int delivery_num = 0;
        int voucher_num = 0;
        int temp_transport_type = 0;
        String temp_consignee_address = "";
        String temp_consignee_name = "";
        String temp_consignee_section_name = "";
        String temp_consignee_contact = "";
        String temp_instructNo = "";

        DtbOrders max_dtbOrders       = new DtbOrders(context);
        DtbOrders voucher_dtbOrders   = new DtbOrders(context);
        DtbOrders delivery_dtbOrders = new DtbOrders(context);

        // The loop keeps the last row's value, and the result is one above the highest _id (for
        // example, 41 becomes 42). If the cursor has no rows, max_no stays 0 and becomes 1.
        Cursor cursor       = max_dtbOrders.select("SELECT max(_id) as max_id from dtb_orders");
        try {
            int int_count = cursor.getCount();

            int max_no = 0;

            if (int_count > 0) {
                while (cursor.moveToNext()) {
                    max_no = cursor.getInt(0);
                }
            }
            max_no = max_no + 1;

            JSONObject obj = new JSONObject(body);

            // An error key plays the error sound, calls vibrate(2000L) and returns 100 without
            // touching the database.
            if (obj.has("error")) {
                SoundManager.getInstance().play(R.raw.se_320_error_getinfo);
                VibrationManager vibrator = new VibrationManager(this.context);
                vibrator.vibrate(2000L);
                return 100;
            }

            if (!obj.has("response")) {
                // When nothing is returned, createJson builds a temporary voucher entry from the
                // next id, the current instruction number and the scanned voucher number. It is
                // saved to run_info before returning 402.
                String temp_list = max_dtbOrders.createJson(max_no, run_info.getInstructNo(), this.voucher_no);
                run_info.setTempVoucherList(temp_list);
                run_info.save();
                SoundManager.getInstance().play(R.raw.se_320_error_getinfo);
                VibrationManager vibrator = new VibrationManager(this.context);
                vibrator.vibrate(2000L);
                return 402;
            }

            // Only the first element of the response array is read.
            JSONObject response_obj = (obj.getJSONArray("response")).getJSONObject(0);

            if (!response_obj.has("Voucher")) {
                String temp_list = max_dtbOrders.createJson(max_no, run_info.getInstructNo(), this.voucher_no);
                run_info.setTempVoucherList(temp_list);
                run_info.save();
                SoundManager.getInstance().play(R.raw.se_320_error_getinfo);
                VibrationManager vibrator = new VibrationManager(this.context);
                vibrator.vibrate(2000L);
                return 402;
            }


            JSONArray voucher = response_obj.getJSONArray("Voucher");

            // 伝票未登録・一時保存データとして登録
            // DBに伝票が存在しているか
            // 単一引用符をエスケープしてSQLに埋め込む
            String escaped_voucher_no = (this.voucher_no == null) ? null : this.voucher_no.replace("'", "''");
            // The scanned number is matched against four columns. For example, A'1 produces
            // order_no = 'A''1' or voucher_no = 'A''1' and so on.
            String select_sql = "order_no = '" + escaped_voucher_no + "' " +
                                "or voucher_no = '" + escaped_voucher_no + "' " +
                                "or sub_voucher_no = '" + escaped_voucher_no + "' " +
                                "or line_tracking_no = '" + escaped_voucher_no + "'" ;

            String str_array = voucher_dtbOrders.select2(select_sql);
            // An empty string from select2 means no stored row matched, so the rows are inserted;
            // otherwise they are updated.
            if ("".equals(str_array)) {

                // The counter is increased once per lookup, not once per row, so every row
                // inserted here shares one value (a count of 4 gives all rows 5).
                int transmission_order_no = run_info.getTransmissionOrderNoCount();
                transmission_order_no++;
                run_info.setTransmissionOrderNoCount(transmission_order_no);

                // 登録
                for (int i = 0; i < voucher.length(); i++) {
                    JSONObject voucher_obj = voucher.getJSONObject(i);
                    voucher_obj.put("transmission_order_no", transmission_order_no);
                    voucher_obj.put("instruction_no", run_info.getInstructNo());
                    String insert_sql = voucher_dtbOrders.getInsertStatement(voucher_obj);
                    voucher_dtbOrders.insert(insert_sql);
                }
            } else {
                // 更新(1件のみ更新されるはず・・・）
                for (int i = 0; i < voucher.length(); i++) {
                    // Updated rows get the current instruction number, but their
                    // transmission_order_no is left as stored.
                    JSONObject voucher_obj = voucher.getJSONObject(i);
                    voucher_obj.put("instruction_no", run_info.getInstructNo());
                    voucher_dtbOrders.update(voucher_dtbOrders.getUpdateStatement(voucher_obj));
                }
            }

            // The result is the whole table as a JSON array string, so voucher_num is the row
            // count after the writes above.
            String listResults = delivery_dtbOrders.select();
            if (listResults != "") {
                try {
                    //　件数取得
                    voucher_num = new JSONArray(listResults).length();

                    //　配送先件数取得について
                    for (int count = 0; count < voucher.length(); count++) {
                        JSONObject voucher_item  = voucher.getJSONObject(count);
                        // After the loop this holds the last row's instruction_no, which becomes
                        // run_info's instruction number; it stays "" if the voucher array is
                        // empty.
                        temp_instructNo = voucher_item.getString("instruction_no");
                        if (!temp_consignee_address.equals(voucher_item.getString("consignee_address")) ||
                            !temp_consignee_name.equals(voucher_item.getString("consignee_name")) ||
                            !temp_consignee_section_name.equals(voucher_item.getString("consignee_section_name")) ||
                            !temp_consignee_contact.equals(voucher_item.getString("consignee_contact")) ||
                            temp_transport_type != voucher_item.getInt("transport_type")) {
                            delivery_num++;
                            temp_consignee_address      = voucher_item.getString("consignee_address");
                            temp_consignee_name         = voucher_item.getString("consignee_name");
                            temp_consignee_section_name = voucher_item.getString("consignee_section_name");
                            temp_consignee_contact      = voucher_item.getString("consignee_contact");
                            temp_transport_type   = voucher_item.getInt("transport_type");
                        }
                    }
                } catch (JSONException e) {
                    OperationLog.getInstance().exception(e);
                }
            }



            // The raw voucher array from the response becomes the temporary voucher list.
            String temp_list = voucher.toString();
            run_info.setTempVoucherList(temp_list);
            run_info.setDeliveryList(listResults);
            run_info.setInstructNo(temp_instructNo);
            run_info.setVoucherNum(voucher_num);
            run_info.setDeliveryNum(delivery_num);
            run_info.save();

            max_dtbOrders.close();
            voucher_dtbOrders.close();
            delivery_dtbOrders.close();
            return 0;
        }
        catch(JSONException e){
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }
}
