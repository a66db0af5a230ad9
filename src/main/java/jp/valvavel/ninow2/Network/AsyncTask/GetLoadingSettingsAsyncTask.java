/*
 * Downloads five master lists (partners, drivers, trucks, shipper bases, company bases) from the
 * server, merges each into its local database table, and keeps a compact id-keyed JSON string of
 * each in run_info. mainProc calls the five get...List methods in a fixed order and stops at the
 * first nonzero result, so lists after a failed one are left as they were. Each get...List sends
 * one request through a new HttpCommand built from car_no and driver, then hands the response body
 * to its set...List partner. Each set...List reads the local table as JSON, updates rows whose id
 * already exists and inserts the rest, then saves run_info. Results are 0 on success, 100 when the
 * request fails, the reply carries an error or parsing throws, and 402 when an expected key is
 * missing from the reply.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbCompanyBase;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbShipperBase;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbDrivers;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbPartners;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbTrucks;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//マスター情報（業者、ドライバ、トラック、荷主拠点、自社拠点）を取得します
public class GetLoadingSettingsAsyncTask extends BaseAsyncTask {
    /**
     * Uses 390 as request_code; the three-argument constructor below lets the caller pick the code
     * instead.
     */
    public GetLoadingSettingsAsyncTask(Context context, AsyncTaskCallbacks callback) {
        super(context, callback);

        request_code = 390;
    }

    public GetLoadingSettingsAsyncTask(Context context, AsyncTaskCallbacks callback, int code) {
        super(context, callback);

        request_code = code;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    @Override
    protected int mainProc() {

        // Only outside demo mode; in demo mode nothing is fetched or stored and 0 is returned.
        // Each later step runs only if every earlier one returned 0, so for example a 402 from the
        // driver list skips trucks and both base lists and 402 becomes the task result.
        if (mode_info.getDemoMode() == 0) {
            // パートナー情報(Partner)を取得します。
            int result = getPartnerList();

            // ドライバ情報(Driver)を取得します。
            if (result == 0)
                result = getDriverList();

            // トラック情報(Truck)を取得します。
            if (result == 0)
                result = getTruckList();

            // 荷主の拠点情報を取得します。
            if (result == 0)
                result = getShipperBaseList();

            // 自社の拠点情報を取得します。
            if (result == 0)
                result = getCompanyBaseList();

            // The first nonzero code met, or 0 when all five lists were merged.
            return result;
        }

        return 0;
    }


    @Override
    protected int termProc() {

        return 0;
    }

    //パートナー情報(Partner)を取得します。
    protected int getPartnerList() {
        HttpCommand command = new HttpCommand(car_no, driver);
        // Any nonzero status from the request is reported as 100 rather than passed through.
        int result = command.get_partner_list();
        if (result != 0)
            return 100;

        Response response = command.get_http_response();
        // A missing response is treated like a failed request.
        if (response == null) {
            return 100;
        }

        // If reading the body or parsing throws, the exception is logged and gives 100. The other
        // get...List methods behave the same way.
        try {
            // The code from setPartnerList, including 402, becomes this method's result.
            result = setPartnerList(response.body().string());
        } catch (IOException e) {
            // ※exceptionメッセージ出力
            /** IO例外処理 */
            OperationLog.getInstance().exception(e);
            result = 100;
        } catch (Exception e) {
            /**予期せぬ例外をキャッチ */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        }

        return result;
    }

    /**
     * Merges the Partner records of the reply into mtb_partners and stores an id-to-name JSON
     * object in run_info; returns 0, 100 or 402.
     */
    private int setPartnerList(String json) {
        // 業者に関しては、ローカルと比較する
        MtbPartners mtbPartners = new MtbPartners(context);

        try {
            // select() gives the local table as a JSON object string whose keys are compared with
            // record ids below; null or empty leaves an empty object, so every server record is
            // then inserted.
            String local_partner_list = mtbPartners.select();

            JSONObject jsonLocalPartner = new JSONObject();

            if (local_partner_list != null && !"".equals(local_partner_list))
                jsonLocalPartner = new JSONObject(local_partner_list);

            JSONObject jsonAll = new JSONObject(json);
            // An error key in the reply wins over any data and gives 100.
            if (jsonAll.has("error")) {
                return 100;
            }

            if (!jsonAll.has("response")) {
                return 402;
            }

            // The reply is read as {"response":[{"Partner":{"1":{...},"2":{...}}}]}; only the
            // first array element is used.
            JSONArray jsonResponse = jsonAll.getJSONArray("response");

            // 空の場合Activityを呼び出し元へ戻す。
            if (jsonResponse.getString(0).equals("")) {
                // Returning here skips the table and run_info, so the stored partner list keeps
                // its previous value.
                return 0;
            }

            JSONObject jsonRecord = jsonResponse.getJSONObject(0);

            if (!jsonRecord.has("Partner")) {
                return 402;
            }

            JSONObject jsonPartner = jsonRecord.getJSONObject("Partner");

            String partner_list = "{";
            // Records are looked up by the keys "1" to length(), so they must be numbered
            // consecutively from 1; a gap makes getJSONObject throw and the method return 100
            // after earlier records were already written to the table.
            for (int i = 0; i < jsonPartner.length(); i++) {
                jsonRecord = jsonPartner.getJSONObject((i + 1) + "");
                int id = jsonRecord.getInt("id");
                // Appends "id":"name" with a trailing comma, e.g. id 5 named A gives "5":"A",;
                // quote() escapes the name so it stays a valid JSON string.
                partner_list = partner_list + "\"" + jsonRecord.getString("id") + "\":"
                        + JSONObject.quote(jsonRecord.getString("name")) + ",";

                boolean exist = false;
                Iterator<String> itr = jsonLocalPartner.keys();
                while (itr.hasNext()) {
                    String localkey = itr.next();
                    // Each server record scans all local keys, so the cost grows with both list
                    // sizes. Local keys must parse as integers; otherwise NumberFormatException
                    // leaves this method, is caught by getPartnerList and gives 100.
                    int local_key_int = Integer.parseInt(localkey);
                    // On a match the row is rewritten with the server name and kana; doubling
                    // single quotes keeps them inside the SQL string literal, e.g. it's becomes
                    // it''s.
                    if (local_key_int == id) {
                        // Updateの処理を呼び出す（文字列中の ' はエスケープする）
                        mtbPartners.update("update mtb_partners " +
                                "set name = '" + jsonRecord.getString("name").replace("'", "''") +
                                "', kana = '" + jsonRecord.getString("kana").replace("'", "''") +
                                "' where _id = " + jsonRecord.getInt("id"));
                        exist = true;
                        break;
                    }
                }

                // No local row has this id, so the adapter builds an INSERT from the whole record.
                if (!exist)
                    // Insertの処理を呼び出す
                    mtbPartners.insert(mtbPartners.getInsertStatement(jsonRecord));
            }

            mtbPartners.close();

            // Drops the last comma so two records give {"5":"A","7":"B"}; with no records there is
            // no comma to trim and the result is {}.
            if (partner_list.endsWith(",")) {
                partner_list = partner_list.substring(0, partner_list.length() - 1);
            }

            partner_list = partner_list + "}";

            // The new string replaces the stored partner list and save() persists run_info.
            run_info.setPartnersList(partner_list);
            run_info.save();

            return 0;
            
        } catch (JSONException e) {
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
        }

        // Reached only after a JSONException, which has already been logged.
        return 100;
    }

    // トラック情報(Truck)を取得します。
    protected int getTruckList() {
        HttpCommand command = new HttpCommand(car_no, driver);
        // Same request pattern as getPartnerList: a nonzero command status or a null response
        // gives 100.
        int result = command.get_car_list();
        if (result != 0)
            return 100;

        Response response = command.get_http_response();
        if (response == null) {
            return 100;
        }

        try {
            result = setTruckList(response.body().string());
        } catch (IOException e) {
            /**IO例外処理*/
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        } catch (Exception e) {
            /**予期せぬ例外をキャッチ */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        }

        return result;
    }

    /**
     * Merges Truck records into mtb_trucks and stores a map from truck id to partner id and plate
     * in run_info.
     */
    private int setTruckList(String json) {
        //トラックの基本情報をデータベースに保存する
        MtbTrucks mtbTrucks = new MtbTrucks(context);

        try {
            String local_truck_list = mtbTrucks.select();

            JSONObject jsonLocalTruck = new JSONObject();

            if (local_truck_list != null && !"".equals(local_truck_list))
                jsonLocalTruck = new JSONObject(local_truck_list);

            JSONObject jsonResponse = new JSONObject(json);

            if (jsonResponse.has("error")) {
                return 100;
            }

            if (!jsonResponse.has("response")) {
                return 402;
            }

            JSONArray jsonResponseItem = jsonResponse.getJSONArray("response");

            // Unlike the partner list there is no empty-reply shortcut: if the first element is
            // not an object, getJSONObject throws and 100 is returned.
            JSONObject jsonRecord = jsonResponseItem.getJSONObject(0);

            // トラック情報(Truck)が空ではないことを確認します。
            if (!jsonRecord.has("Truck")) {
                return 402;
            }

            JSONObject jsonTruck = jsonRecord.getJSONObject("Truck");

            String truck_list = "{";

            for (int i = 0; i < jsonTruck.length(); i++) {
                jsonRecord = jsonTruck.getJSONObject((i + 1) + "");

                // A null partner_id is written as "0", e.g. id 3 with plate X and no partner gives
                // "3": { "partner_id" : "0", "name" : "X"},. The list's name comes from
                // license_plate, while the table update below uses the name field.
                if (jsonRecord.isNull("partner_id")) {
                    truck_list = truck_list + "\"" + jsonRecord.getString("id") + "\": { \"partner_id\" : \"0\", \"name\" : \"" + jsonRecord.getString("license_plate") + "\"},";
                } else {
                    truck_list = truck_list + "\"" + jsonRecord.getString("id") + "\": { \"partner_id\" : \"" + jsonRecord.getString("partner_id") + "\", \"name\" : \"" + jsonRecord.getString("license_plate") + "\"},";
                }
                int id = jsonRecord.getInt("id");

                boolean exist = false;
                Iterator<String> itr = jsonLocalTruck.keys();
                while (itr.hasNext()) {
                    String localkey = itr.next();
                    int local_key_int = Integer.parseInt(localkey);
                    if (local_key_int == id) {
                        // Updateの処理を呼び出す

                        int partner_id = 0;
                        // partner_id falls back to 0 here too, so the table and run_info agree for
                        // trucks without a partner.
                        if (!jsonRecord.isNull("partner_id"))
                            partner_id = jsonRecord.getInt("partner_id");

                        // company_id and base_id are read with getInt, so a record without them
                        // throws and ends the merge with 100.
                        mtbTrucks.update("update mtb_trucks set company_id = " +
                                jsonRecord.getInt("company_id") +
                                ", base_id = " + jsonRecord.getInt("base_id") +
                                ", partner_id = " + partner_id +
                                ", name = '" + jsonRecord.getString("name").replace("'", "''") +
                                "' where _id = " + jsonRecord.getInt("id"));
                        exist = true;
                        break;
                    }
                }

                if (!exist)
                    // Insertの処理を呼び出す
                    mtbTrucks.insert(mtbTrucks.getInsertStatement(jsonRecord));
            }

            if (truck_list.endsWith(",")) {
                truck_list = truck_list.substring(0, truck_list.length() - 1);
            }

            truck_list = truck_list + "}";

            // The truck map is stored through setCarList and persisted by save().
            run_info.setCarList(truck_list);
            run_info.save();
            return 0;
        } catch (JSONException e) {
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }

    // ドライバ情報(Driver)を取得します。
    protected int getDriverList() {
        HttpCommand command = new HttpCommand(car_no, driver);
        int result = command.get_driver_list();
        if (result != 0)
            return 100;

        Response response = command.get_http_response();
        if (response == null) {
            return 100;
        }

        try {
            result = setDriverList(response.body().string());
        } catch (IOException e) {
            /**IO例外処理*/
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        } catch (Exception e) {
            /**予期せぬ例外をキャッチ */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        }

        return result;
    }

    /**
     * Merges Driver records into mtb_drivers and stores a map from driver id to partner id and
     * name in run_info, following the same steps as setTruckList.
     */
    private int setDriverList(String json) {
        MtbDrivers mtbDrivers = new MtbDrivers(context);

        try {
            String local_driver_list = mtbDrivers.select();

            JSONObject jsonLocalDriver = new JSONObject();

            if (local_driver_list != null && !"".equals(local_driver_list))
                jsonLocalDriver = new JSONObject(local_driver_list);

            JSONObject jsonResponse = new JSONObject(json);

            if (jsonResponse.has("error")) {
                return 100;
            }

            if (!jsonResponse.has("response")) {
                return 402;
            }

            JSONArray jsonResponseItem = jsonResponse.getJSONArray("response");
            JSONObject jsonRecord = jsonResponseItem.getJSONObject(0);

            // ドライバ情報(Driver)が空ではないことを確認します。
            if (!jsonRecord.has("Driver")) {
                return 402;
            }

            JSONObject jsonDriver = jsonRecord.getJSONObject("Driver");
            String driver_list = "{";
            for (int i = 0; i < jsonDriver.length(); i++) {
                jsonRecord = jsonDriver.getJSONObject((i + 1) + "");
                int id = jsonRecord.getInt("id");

                if (jsonRecord.isNull("partner_id")) {
                    // Same null-partner rule as trucks, but the name is escaped with quote(), e.g.
                    // "12": { "partner_id" : "4", "name" : "D1"},.
                    driver_list = driver_list + "\"" + jsonRecord.getString("id") + "\": { \"partner_id\" : \"0\", \"name\" : " + JSONObject.quote(jsonRecord.getString("name")) + "},";
                } else {
                    driver_list = driver_list + "\"" + jsonRecord.getString("id") + "\": { \"partner_id\" : \"" + jsonRecord.getString("partner_id") + "\", \"name\" : " + JSONObject.quote(jsonRecord.getString("name")) + "},";
                }

                boolean exist = false;
                Iterator<String> itr = jsonLocalDriver.keys();
                while (itr.hasNext()) {
                    String localkey = itr.next();
                    int local_key_int = Integer.parseInt(localkey);
                    if (local_key_int == id) {
                        // Updateの処理を呼び出す
                        int partner_id = 0;
                        if (!jsonRecord.isNull("partner_id"))
                            partner_id = jsonRecord.getInt("partner_id");

                        // Besides company, base and partner, the update rewrites name, phone and
                        // seq_no, with seq_no written as a quoted string.
                        mtbDrivers.update("update mtb_drivers set company_id = " +
                                jsonRecord.getInt("company_id") +
                                ", base_id = " + jsonRecord.getInt("base_id") +
                                ", partner_id = " + partner_id +
                                ", name = '" + jsonRecord.getString("name").replace("'", "''") +
                                "', phone = '" + jsonRecord.getString("phone").replace("'", "''") +
                                "', seq_no = '" + jsonRecord.getString("seq_no").replace("'", "''") +
                                "' where _id = " + jsonRecord.getInt("id"));
                        exist = true;
                        break;
                    }
                }

                if (!exist)
                    // Insertの処理を呼び出す
                    mtbDrivers.insert(mtbDrivers.getInsertStatement(jsonRecord));
            }

            mtbDrivers.close();

            if (driver_list.endsWith(",")) {
                driver_list = driver_list.substring(0, driver_list.length() - 1);
            }

            driver_list = driver_list + "}";

            // Replaces the stored driver map; save() persists it.
            run_info.setDriverList(driver_list);
            run_info.save();

            return 0;
        } catch (JSONException e) {
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }

    //荷主の拠点情報を取得します。
    protected int getShipperBaseList() {
        HttpCommand command = new HttpCommand(car_no, driver);
        int result = command.get_shipper_bases_list();
        if (result != 0)
            return 100;

        Response response = command.get_http_response();
        if (response == null) {
            return 100;
        }

        try {
            result = setShipperBasesList(response.body().string());
        } catch (IOException e) {
            /**IO例外処理*/
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        } catch (Exception e) {
            /**予期せぬ例外をキャッチ */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        }

        return result;
    }

    /**
     * Merges Shipperbases records into dtb_shipper_base and stores an id-to-name object in
     * run_info, like setPartnerList but without its empty-reply shortcut.
     */
    private int setShipperBasesList(String json) {
        DtbShipperBase dtbShipperBase = new DtbShipperBase(context);

        try {
            String local_shipper_base_list = dtbShipperBase.select();

            JSONObject jsonLocalShipperBase = new JSONObject();

            if (local_shipper_base_list != null && !"".equals(local_shipper_base_list))
                jsonLocalShipperBase = new JSONObject(local_shipper_base_list);

            JSONObject jsonResponse = new JSONObject(json);

            if (jsonResponse.has("error")) {
                return 100;
            }

            if (!jsonResponse.has("response")) {
                return 402;
            }

            JSONArray jsonResponseItem = jsonResponse.getJSONArray("response");
            JSONObject jsonRecord = jsonResponseItem.getJSONObject(0);

            if (!jsonRecord.has("Shipperbases")) {
                return 402;
            }

            JSONObject jsonShipperBases = jsonRecord.getJSONObject("Shipperbases");
            String shipper_bases_list = "{";
            for (int i = 0; i < jsonShipperBases.length(); i++) {
                jsonRecord = jsonShipperBases.getJSONObject((i + 1) + "");
                int id = jsonRecord.getInt("id");
                // Same "id":"name", entry format as the partner list.
                shipper_bases_list += "\"" + jsonRecord.getString("id") + "\":" + JSONObject.quote(jsonRecord.getString("name")) + ",";

                boolean exist = false;
                Iterator<String> itr = jsonLocalShipperBase.keys();
                while (itr.hasNext()) {
                    String localkey = itr.next();
                    int local_key_int = Integer.parseInt(localkey);
                    // Matching rows get the server name and code, with single quotes doubled for
                    // the SQL literal.
                    if (local_key_int == id) {
                        // Updateの処理を呼び出す
                        dtbShipperBase.update("update dtb_shipper_base set name = '" +
                                jsonRecord.getString("name").replace("'", "''") +
                                "', code = '" + jsonRecord.getString("code").replace("'", "''") +
                                "' where _id = " + jsonRecord.getInt("id"));
                        exist = true;
                        break;
                    }
                }

                if (!exist)
                    // Insertの処理を呼び出す
                    dtbShipperBase.insert(dtbShipperBase.getInsertStatement(jsonRecord));
            }

            dtbShipperBase.close();
            if (shipper_bases_list.endsWith(",")) {
                shipper_bases_list = shipper_bases_list.substring(0, shipper_bases_list.length() - 1);
            }

            shipper_bases_list = shipper_bases_list + "}";

            // Replaces the stored shipper base list; save() persists it.
            run_info.setShipperBasesList(shipper_bases_list);
            run_info.save();

            return 0;
        } catch (JSONException e) {
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }

    //自社の拠点情報を取得します。
    protected int getCompanyBaseList() {
        HttpCommand command = new HttpCommand(car_no, driver);
        int result = command.get_company_bases_list();
        if (result != 0)
            return 100;

        Response response = command.get_http_response();
        if (response == null) {
            return 100;
        }

        try {
            result = setCompanyBasesList(response.body().string());
        } catch (IOException e) {
            /**IO例外処理*/
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        } catch (Exception e) {
            /**予期せぬ例外をキャッチ */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            result = 100;
        }

        return result;
    }

    /**
     * Merges Companybases records into dtb_company_base in the same way setShipperBasesList
     * handles shipper bases.
     */
    private int setCompanyBasesList(String json) {
        DtbCompanyBase dtbCompanyBase = new DtbCompanyBase(context);

        try {
            String local_company_base_list = dtbCompanyBase.select();

            JSONObject jsonLocalCompanyBase = new JSONObject();

            if (local_company_base_list != null && !"".equals(local_company_base_list))
                jsonLocalCompanyBase = new JSONObject(local_company_base_list);

            JSONObject jsonResponse = new JSONObject(json);
            if (jsonResponse.has("error")) {
                return 100;
            }

            if (!jsonResponse.has("response")) {
                return 402;
            }

            JSONArray jsonResponseItem = jsonResponse.getJSONArray("response");
            JSONObject jsonRecord = jsonResponseItem.getJSONObject(0);

            // A reply without Companybases gives 402, and the table and stored list stay unchanged
            // because nothing has been written yet.
            if (!jsonRecord.has("Companybases")) {
                return 402;
            }

            JSONObject jsonCompanyBases = jsonRecord.getJSONObject("Companybases");
            String company_bases_list = "{";
            for (int i = 0; i < jsonCompanyBases.length(); i++) {
                jsonRecord = jsonCompanyBases.getJSONObject((i + 1) + "");
                int id = jsonRecord.getInt("id");
                company_bases_list += "\"" + jsonRecord.getString("id") + "\":" + JSONObject.quote(jsonRecord.getString("name")) + ",";

                boolean exist = false;
                Iterator<String> itr = jsonLocalCompanyBase.keys();
                while (itr.hasNext()) {
                    String localkey = itr.next();
                    int local_key_int = Integer.parseInt(localkey);
                    if (local_key_int == id) {
                        // Updateの処理を呼び出す
                        dtbCompanyBase.update("update dtb_company_base set name = '" +
                                jsonRecord.getString("name").replace("'", "''") +
                                "', code = '" + jsonRecord.getString("code").replace("'", "''") +
                                "' where _id = " + jsonRecord.getInt("id"));
                        exist = true;
                        break;
                    }
                }

                if (!exist)
                    // Insertの処理を呼び出す
                    dtbCompanyBase.insert(dtbCompanyBase.getInsertStatement(jsonRecord));
            }

            dtbCompanyBase.close();
            if (company_bases_list.endsWith(",")) {
                company_bases_list = company_bases_list.substring(0, company_bases_list.length() - 1);
            }

            company_bases_list = company_bases_list + "}";

            // Last step of mainProc's chain; a 0 from here makes the whole task return 0.
            run_info.setCompanyBasesList(company_bases_list);
            run_info.save();

            return 0;
        } catch (JSONException e) {
            /** JSONパーサーエラー処理 */
            // ※exceptionメッセージ出力
            OperationLog.getInstance().exception(e);
            return 100;
        }
    }
}
