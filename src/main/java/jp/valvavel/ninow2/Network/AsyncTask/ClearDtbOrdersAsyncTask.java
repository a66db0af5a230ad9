/*
 * Ends the current course. Outside demo mode it posts a clear-course request with the run's date,
 * instruct number and stored location, then parses the reply. In either mode it then empties
 * dtb_orders and blanks the delivery list in run_info. A non-zero code from the post returns at
 * once and leaves the local orders as they were.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import java.text.ParseException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

public class ClearDtbOrdersAsyncTask extends BaseAsyncTask {
    public ClearDtbOrdersAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 290;
    }

    @Override
    protected int preProc(String... params) {
        // Arguments are read by position: car number, driver, latitude, longitude, accuracy.
        if(params.length == 0){ return 100; }

        car_no    = params[0];
        driver    = params[1];
        latitude  = Double.parseDouble(params[2]);
        longitude = Double.parseDouble(params[3]);
        accuracy  = Float.parseFloat(params[4]);
        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(car_no, driver);
        int ret = 0;

        if(mode_info.getDemoMode() == 0){
            String current_date = "";
            try {
                // If the stored date cannot be parsed, the failure is logged and an empty date is
                // sent.
                current_date = Utility.formatDate(Utility.convertDate(run_info.getCurrentDate()));
            } catch (ParseException e) {
                OperationLog.getInstance().exception(e);
            }

            ret = http_command.post_clear_course(current_date, run_info.getInstructNoD(), run_info.getLatitude(), run_info.getLongitude(), run_info.getAccuracy());
            if(ret != 0){
                return ret;
            }
            // The parse result does not stop the local clear below; it becomes the task's return
            // value.
            ret = parseResponse(http_command.get_http_response());
        }


        DtbOrders dtb_orders = new DtbOrders(context);
        // The bare delete statement has no where clause, so every order row is removed.
        dtb_orders.delete(dtb_orders.getDeleteStatment());
        run_info.setDeliveryList("");
        run_info.save();

        return ret;
    }

    @Override
    protected int termProc() {
        return 0;//should be zero.
    }

}
