/*
 * Fetches the driver roster from the server, or from a local demo file, and mirrors it into the
 * mtb_drivers table and into a JSON text on run_info. preProc takes nothing. mainProc either
 * requests the list and passes the HTTP response through parseResponse to set_driver_list, or in
 * demo mode feeds the file contents straight to set_driver_list. Codes follow the departure task's
 * scheme: 0 for success, 100 for an unreadable body, an error key or bad JSON, 402 for a missing
 * Driver object or response key, and otherwise the HTTP command's own code.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbDrivers;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverListAsyncTask extends BaseAsyncTask {

    public GetDriverListAsyncTask(Context context, AsyncTaskCallbacks callback) {
        super(context, callback);

        request_code = 901;
    }

    @Override
    protected int preProc(String... params) {
        // Ignores any parameters; mainProc builds its HttpCommand from the inherited car_no and
        // driver as they already stand.
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(car_no, driver);

        if (mode_info.getDemoMode() == 0) {
            int result = http_command.get_driver_list();
            if (result != 0) {
                return result;
            } else {
                return parseResponse(http_command.get_http_response());
            }
        } else {
            // In demo mode the file's contents go through the same parsing, but its result code is
            // discarded and mainProc reports 0 regardless.
            set_driver_list(DemoFileManager.read("file/driver.json"));
        }

        return 0;
    }

    @Override
    protected int parseResponse(Response response) {
        // Returns set_driver_list's code; a null response, or any exception while reading or
        // parsing, gives 100.
        if (response != null) {
            try {
                return set_driver_list(response.body().string());
            } catch (IOException e) {
                OperationLog.getInstance().exception(e);
            } catch (Exception e) {
                OperationLog.getInstance().exception(e);
            }
        }
        return 100;
    }

    //SQL文字列リテラル用にシングルクォートをエスケープ
    private static String escape(String value) {
        return value.replace("'", "''");
    }

    private int set_driver_list(String res_body) {
        MtbDrivers tb_driver = new MtbDrivers(this.context);
        MtbDrivers tb_driver_delete = new MtbDrivers(this.context);

        try {
            JSONObject obj  = new JSONObject(res_body);
            if (obj.has("error")) {
                return 100;
            } else if (obj.has("response")) {
                org.json.JSONArray array = obj.getJSONArray("response");

                // There is no null check here as in the departure task: an empty response array
                // makes getJSONObject throw, which is logged and gives 100.
                JSONObject response = array.getJSONObject(0);
                if (!response.has("Driver")) {
                    return 402;
                }

                // Stored drivers are deleted once the response is checked, before the select, and
                // the select result is parsed as an object keyed by driver id.
                String delsql = tb_driver_delete.getDeleteStatment();
                tb_driver_delete.delete(delsql);

                // The select result must be a JSON object whose keys are driver ids as numeric
                // strings; a null or empty result leaves json_object empty.
                String current_driver_info = tb_driver.select();
                JSONObject json_object = new JSONObject();

                if (current_driver_info != null && !"".equals(current_driver_info)) {
                    json_object = new JSONObject(current_driver_info);
                }

                JSONObject response_array = response.getJSONObject("Driver");

                int array_size = response_array.length();
                JSONObject driver;

                String driver_list = "{";

                for (int i = 0; i < array_size; i++) {
                    // Driver entries are keyed "1" to "n" like the departure task's Distribution
                    // object; a missing key throws and ends in 100.
                    driver = response_array.getJSONObject(String.valueOf(i+1));

                    int driver_id = driver.getInt("id");

                    // A null partner_id is written as "0"; id and partner_id go in as quoted
                    // strings and the name through JSONObject.quote, giving members like "7": {
                    // "partner_id" : "0", "name" : "..."},
                    if (driver.isNull("partner_id")) {
                        driver_list += "\"" + driver.getString("id") + "\": { \"partner_id\" : \"" + "0" + "\", \"name\" : " + JSONObject.quote(driver.getString("name")) + "},";
                    } else {
                        driver_list += "\"" + driver.getString("id") + "\": { \"partner_id\" : \"" + driver.getString("partner_id") + "\", \"name\" : " + JSONObject.quote(driver.getString("name")) + "},";
                    }

                    // Scans the stored ids for this driver's id; Integer.parseInt means a
                    // non-numeric key throws NumberFormatException, which is not a JSONException
                    // and so is not caught in this method.
                    Iterator<String> json_object_keys = json_object.keys();
                    boolean is_exist = false;
                    while (json_object_keys.hasNext()) {
                        int json_object_driver = Integer.parseInt(json_object_keys.next());
                        if (json_object_driver == driver_id) {
                            is_exist = true;
                            break;
                        }
                    }

                    if (is_exist) {
                        // A null partner_id becomes 0 in the table too; text columns are
                        // single-quoted after escape, and the row is matched on _id against the
                        // server id.
                        int partner_id = 0;
                        if (!driver.isNull("partner_id")) {
                            partner_id = driver.getInt("partner_id");
                        }

                        String sql = "update mtb_drivers set " +
                                "company_id = " + driver.getInt("company_id") +
                                ", base_id = " + driver.getInt("base_id") +
                                ", partner_id = " + partner_id +
                                ", name = '" + escape(driver.getString("name")) + "'" +
                                ", phone = '" + escape(driver.getString("phone")) + "'" +
                                ", seq_no = '" + escape(driver.getString("seq_no")) + "'" +
                                " where _id = " + driver.getInt("id");

                        tb_driver.update(sql);
                    } else {
                        // New drivers are written through the adapter's own insert statement,
                        // built from the whole driver object.
                        tb_driver.insert(tb_driver.getInsertStatement(driver));
                    }
                }

                // Trims the last comma so the text parses; an empty Driver object yields {}.
                if (driver_list.endsWith(",")) {
                    driver_list = driver_list.substring(0, driver_list.length() - 1);
                }

                driver_list += "}";

                // Only a fully processed list reaches this save and the 0 result; the stored list
                // is not cleared beforehand, so failures keep the previous text.
                run_info.setDriverList(driver_list);
                run_info.save();
                return 0;

            } else {
                return 402;
            }
        } catch (JSONException e) {
            // A JSON error is logged and gives 100, leaving any rows already deleted or written as
            // they are.
            OperationLog.getInstance().exception(e);
        }

        return 100;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
