/*
 * Asks the server to delete registered vouchers from a course, then rebuilds the local orders from
 * its reply. preProc reads eight positional arguments, and mainProc posts the delete and passes
 * the HTTP response to parseResponse. parseResponse reads the body and hands it to
 * setDeliveryList. That method checks the reply's shape, replaces every row of dtb_orders with the
 * returned route entries, and saves the same entries as a JSON array string in run_info's delivery
 * list. Codes: 0 on success; 100 for no response, an error reply, or a read or parse failure; 402
 * when an expected key is missing.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCourseRegisterVoucherAsyncTask extends BaseAsyncTask {

    private String current_date;
    private String instruct_no;
    private String list;
    public DeleteCourseRegisterVoucherAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 214;
        // Both fields start as empty strings, so they are never null before preProc runs.
        current_date = "";
        instruct_no = "";
    }

    @Override
    protected int preProc(String... params){
        // Positions 0 to 7 are car number, driver, latitude, longitude, accuracy, date, instruct
        // number and the voucher list.
        if(params.length == 0){ return 100; }

        car_no       = params[0];
        driver       = params[1];
        latitude     = Double.parseDouble(params[2]);
        longitude    = Double.parseDouble(params[3]);
        accuracy     = Float.parseFloat(params[4]);
        current_date = params[5];
        instruct_no  = params[6];
        list         = params[7];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(car_no, driver);

        // A non-zero code from the post is returned as it is, and the response is never read.
        int ret = http_command.post_delete_course_register_vouchers(current_date, instruct_no, list);

        if(ret != 0){return ret;}

        ret = parseResponse(http_command.get_http_response());

        return ret;
    }

    @Override
    protected int parseResponse(Response response) {
        if(response == null){
            // No response gives 100 without touching local data.
            return 100;
        }


        // Read and parse failures are logged and end in 100.
        try {
            return setDeliveryList(response.body().string());
        }
        catch(IOException e){
            OperationLog.getInstance().exception(e);
        }
        catch(Exception e){
            OperationLog.getInstance().exception(e);
        }

        return 100;
    }

    private int setDeliveryList(String list){

        DtbOrders dtb_orders = new DtbOrders(context);

        try {
            JSONObject object = new JSONObject(list);

            // An error key is checked first, so its presence gives 100 even when a response key is
            // also there.
            if(object.has("error")){return 100;}
            if(!object.has("response")){return 402;}

            JSONArray array_all = object.getJSONArray("response");
            // Only the first element of the response array is read; its Route array holds the
            // orders.
            JSONObject obj = array_all.getJSONObject(0);
            if(!obj.has("Route")){return 402;}
            JSONArray array = obj.getJSONArray("Route");

            // dtb_orders is emptied once the reply is checked, so an error reply leaves the local
            // orders as they were.
            dtb_orders.delete(dtb_orders.getDeleteStatment());
            dtb_orders.close();
            dtb_orders = new DtbOrders(context);

            // The route list is rebuilt by hand. Each order is written with a trailing comma and
            // the last comma is cut afterwards, so two orders give [{...},{...}] and an empty
            // Route gives [].
            String result = "[";

            for(int i = 0; i < array.length(); i++){
                obj = array.getJSONObject(i);

                result += obj.toString() + ",";
                // Each order is also inserted as its own row, built by the adapter from the JSON
                // object.
                String sql = dtb_orders.getInsertStatement(obj);
                dtb_orders.insert(sql);
            }
            if(result.endsWith(",")){
                result = result.substring(0, result.length() - 1);
            }
            result += "]";


            // If an element fails to parse partway through the loop, the catch returns 100. By
            // then dtb_orders has been emptied and partly refilled, and run_info has not been
            // updated.
            run_info.setDeliveryList(result);
            run_info.save();

        }catch (JSONException e){
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    private JSONArray getDelivery(String name, String list, int status){

        JSONArray ret = new JSONArray();
        try {
            JSONArray array = new JSONArray(list);

            for(int i = 0; i < array.length(); i++){
                JSONObject obj = array.getJSONObject(i);
                if(( name.equals(obj.getString("order_no")))&&(obj.getInt("status") == status)){
                    ret.put(obj);
                }
            }

        }
        catch(Exception e){
            OperationLog.getInstance().exception(e);
        }

        return ret;
    }

    @Override
    protected int termProc() {
        return 0;//should be zero.
    }
}
