/*
 * Refreshes the truck master data. Outside demo mode it fetches the car list from the server; in
 * demo mode it reads truck.json through DemoFileManager. Either way the text goes to set_car_list.
 * That method checks the reply, updates or inserts each truck in mtb_trucks, and saves a compact
 * JSON map of truck id to partner id and licence plate as run_info's car list. Codes: 0 on
 * success; 100 for no response, an error reply or a parse failure; 402 when an expected key is
 * missing.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbTrucks;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCarListAsyncTask extends BaseAsyncTask {

    public GetCarListAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 902;
    }

    @Override
    protected int preProc(String... params){
        return 0;
    }

    @Override
    protected int mainProc() {
        // preProc reads no arguments, so car_no and driver are whatever values the base task
        // already holds.
        HttpCommand http_command = new HttpCommand(car_no, driver);

        int ret = 0;
        if(mode_info.getDemoMode() == 0){
            ret = http_command.get_car_list();
            if(ret != 0){ return ret ;}
            ret = parseResponse(http_command.get_http_response());
        } else {

            String list = DemoFileManager.read("file/truck.json");
            // In demo mode the code from set_car_list is discarded, so the task reports 0 even if
            // the demo file fails to parse.
            set_car_list(list);
        }

        return ret;
    }
    @Override
    protected int parseResponse(Response response) {
        if(response == null){
            // No response gives 100 without touching mtb_trucks.
            return 100;
        }

        try {
            // Read failures below are logged and return 100.
            return set_car_list(response.body().string());
        }
        catch(IOException e){
            OperationLog.getInstance().exception(e);
        }
        catch(Exception e){
            OperationLog.getInstance().exception(e);
        }

        return 100;
    }

    private int set_car_list(String list){
        MtbTrucks table = new MtbTrucks(context);
        MtbTrucks table_delete = new MtbTrucks(context);

        try {
            JSONObject response = new JSONObject(list);

            if(response.has("error")){
                return 100;
            }
            if(!response.has("response")){
                return 402;
            }

            // Only the first element of the response array is read; its Truck object holds the
            // trucks.
            JSONObject truck_row = response.getJSONArray("response").getJSONObject(0);
            if(!truck_row.has("Truck")){
                return 402;
            }

            // The trucks are deleted once the response is checked, so an error leaves them.
            table_delete.delete(table_delete.getDeleteStatment());

            // The ids already known are read from select() as a JSON object keyed by truck id; a
            // null or empty result gives an empty object, so every truck is inserted.
            String current_car_info = table.select();

            JSONObject object = new JSONObject();
            if(current_car_info != null && !"".equals(current_car_info)){
                object = new JSONObject(current_car_info);
            }

            JSONObject truck = truck_row.getJSONObject("Truck");
            int i = 0;
            String result = "{";

            //set mdb_car
            while (i < truck.length()){
                // Truck entries are keyed "1", "2" and so on up to truck.length(), so i is raised
                // before the lookup. A gap in the numbering makes getJSONObject throw, and the
                // catch returns 100.
                i++;

                JSONObject obj = truck.getJSONObject(String.valueOf(i));
                // A null partner_id is written as "0". For example, id 5 with plate ABC gives "5":
                // { "partner_id" : "0", "name" : "ABC"}.
                if(obj.isNull("partner_id")){
                    result += "\"" + obj.getString("id") + "\": { \"partner_id\" : \"0\", \"name\" : \"" + obj.getString("license_plate") + "\"},";
                } else {
                    result += "\"" + obj.getString("id") + "\": { \"partner_id\" : \"" + obj.getString("partner_id") + "\", \"name\" : \"" + obj.getString("license_plate") + "\"},";
                }

                boolean is_exist = false;
                int id = obj.getInt("id");

                Iterator<String> iter = object.keys();

                while (iter.hasNext()) {
                    // Each existing key is parsed as an integer and compared with the truck's
                    // numeric id.
                    if(Integer.parseInt(iter.next()) == id) {
                        is_exist = true;
                        break;
                    }
                }

                int partner_id = 0;
                // A known id is updated in place with company, base, partner and name; an unknown
                // id is inserted using the adapter's insert statement. The update writes the name
                // field, while the run_info map uses license_plate.
                if(is_exist){

                    if(!obj.isNull("partner_id")){
                        partner_id = obj.getInt("partner_id");
                    }

                    // quotes in the name are doubled so it stays a single SQL literal
                    String sql = "update mtb_trucks set " +
                            "company_id = " + obj.getInt("company_id") + ", " +
                            "base_id = "    + obj.getInt("base_id")    + ", " +
                            "partner_id = " + partner_id + ", " +
                            "name = '"      + obj.getString("name").replace("'", "''") + "' where " +
                            "_id = "        + obj.getInt("id");

                    table.update(sql);
                } else {
                    String sql = table.getInsertStatement(obj);
                    table.insert(sql);
                }
            }
            ///set mdb_car ends

            if(result.endsWith(",")){
                // The trailing comma is cut, so an empty Truck object gives {}.
                result = result.substring(0, result.length() - 1);
            }
            result += "}";

            // The car list is saved only after every truck has been written. A JSON error partway
            // through returns 100 with mtb_trucks already cleared and partly rewritten, and the
            // stored car list left unchanged.
            run_info.setCarList(result);
            run_info.save();

        }
        catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }
        return 0;
    }
    @Override
    protected int termProc() {
        return 0;//should be zero.
    }
}
