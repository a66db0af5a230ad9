/*
 * Wipes all local run data without contacting the server. Orders are deleted first, then run_info
 * is cleared and saved, then images, media and transport records are deleted. Each adapter is
 * opened for a single delete and closed before the next one. Last, SQLiteTable resets the id
 * counters of those four tables. preProc takes no arguments, and preProc, mainProc and termProc
 * all return 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbMedias;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbTransportRecords;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

public class ClearInfoAsyncTask extends BaseAsyncTask {

    private int order_id;

    public ClearInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 802;
    }

    @Override
    protected int preProc(String... params){
        return 0;
    }
    @Override
    protected int mainProc() {
        String delete_statement;

        //delete orders
        DtbOrders dtb_orders = new DtbOrders(context);
        delete_statement = dtb_orders.getDeleteStatment();
        dtb_orders.delete(delete_statement);
        dtb_orders.close();

        //clear run_info
        run_info.clear();
        run_info.save();

        //delete images
        DtbImages dtb_images = new DtbImages(context);
        delete_statement = dtb_images.getDeleteStatment();
        dtb_images.delete(delete_statement);
        dtb_images.close();

        //delete medias
        DtbMedias dtb_medias = new DtbMedias(context);
        delete_statement = dtb_medias.getDeleteStatment();
        dtb_medias.delete(delete_statement);
        dtb_medias.close();

        //delete transport
        DtbTransportRecords dtb_transport_records = new DtbTransportRecords(context);
        delete_statement = dtb_transport_records.getDeleteStatment();
        dtb_transport_records.delete(delete_statement);
        dtb_transport_records.close();

        SQLiteTable table = new SQLiteTable(context);
        // clearIncrementID builds a statement for each table name, and it is run through delete;
        // these resets come after all four tables have been emptied.
        table.delete(table.clearIncrementID("dtb_orders"));
        table.delete(table.clearIncrementID("dtb_images"));
        table.delete(table.clearIncrementID("dtb_medias"));
        table.delete(table.clearIncrementID("dtb_transport_records"));
        table.close();

        return 0;
    }
    @Override
    protected int termProc() {
        return 0;//should be zero.
    }
}
