/*
 * Ends the course on the server when there is one, then wipes all local run data. Outside demo
 * mode, when run_info holds a non-empty instruct number, it posts a clear-course request and
 * parses the reply. A failed post returns its code before any local data is touched. Otherwise
 * run_info is cleared and saved, the order, image, media and transport tables are emptied, and
 * their id counters are reset. The parse result, not the local wipe, sets the return value.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import java.text.ParseException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbMedias;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbTransportRecords;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

public class ForceClearInfoAsyncTask extends BaseAsyncTask {

    private int order_id;

    public ForceClearInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 911;
    }

    @Override
    protected int preProc(String... params){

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
        String instruct_no;

        if(mode_info.getDemoMode() == 0){
            String current_date = "";
            try {
                // An unparsable stored date is logged, and an empty date is sent.
                current_date = Utility.formatDate(Utility.convertDate(run_info.getCurrentDate()));
            } catch (ParseException e) {
                OperationLog.getInstance().exception(e);
            }

            instruct_no = run_info.getInstructNo();
            // An empty instruct number skips the server call. ret stays 0 and the local wipe still
            // runs.
            if(!"".equals(instruct_no)){
                ret = http_command.post_clear_course(current_date, instruct_no, run_info.getLatitude(), run_info.getLongitude(), run_info.getAccuracy());
                if(ret != 0){
                    return ret;
                }
                // A parse error code does not stop the wipe below; it is returned at the end.
                ret = parseResponse(http_command.get_http_response());
            }
        }

        //clear run_info
        run_info.clear();
        // run_info is cleared only after the server step, so the date, instruct number and
        // location sent above still come from the old run.
        run_info.save();

        //delete orders
        DtbOrders dtb_orders = new DtbOrders(context);
        dtb_orders.delete(dtb_orders.getDeleteStatment());
        dtb_orders.close();

        //delete images
        DtbImages dtb_images = new DtbImages(context);
        dtb_images.delete(dtb_images.getDeleteStatment());
        dtb_images.close();

        //delete medias
        DtbMedias dtb_medias = new DtbMedias(context);
        dtb_medias.delete(dtb_medias.getDeleteStatment());
        dtb_medias.close();

        //delete transport
        DtbTransportRecords dtb_transport_records = new DtbTransportRecords(context);
        dtb_transport_records.delete(dtb_transport_records.getDeleteStatment());
        dtb_transport_records.close();

        SQLiteTable table = new SQLiteTable(context);
        // The id counters are reset after all four tables have been emptied.
        table.delete(table.clearIncrementID("dtb_orders"));
        table.delete(table.clearIncrementID("dtb_images"));
        table.delete(table.clearIncrementID("dtb_medias"));
        table.delete(table.clearIncrementID("dtb_transport_records"));
        table.close();


        return ret;
    }

    @Override
    protected int termProc() {
        return 0;//should be zero.
    }
}
