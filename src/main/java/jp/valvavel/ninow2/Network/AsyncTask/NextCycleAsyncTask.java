/*
 * Starts a new delivery cycle. It resets and saves the cycle state in run_info, then deletes rows
 * from the images, media and transport-record tables using each adapter's own delete statement,
 * and sets the next delivery number to 1. It takes no parameters, always returns 0 and makes no
 * network call.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbMedias;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbTransportRecords;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

public class NextCycleAsyncTask extends BaseAsyncTask {

    private int order_id;

    public NextCycleAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        this.request_code = 702;
    }

    @Override
    protected int preProc(String... params) {
        return 0;
    }

    @Override
    protected int mainProc() {
        // The run state is reset and saved before the tables are cleared.
        run_info.cycle_reset();
        run_info.save();
        DtbImages dtbImages = new DtbImages(context);
        dtbImages.delete(dtbImages.getDeleteStatment());
        dtbImages.close();

        DtbMedias medias = new DtbMedias(context);
        medias.delete(medias.getDeleteStatment());
        medias.close();

        DtbTransportRecords transportRecords = new DtbTransportRecords(context);
        transportRecords.delete(transportRecords.getDeleteStatment());
        transportRecords.close();

        // This is set after the save above.
        run_info.setNextDeliveryNum(1);

        return 0;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
