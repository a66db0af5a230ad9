/*
 * Posts one media file for a delivery, together with the location. preProc reads ten positional
 * parameters: car, driver, latitude, longitude, accuracy, delivery date, instruction number,
 * transmission order number, type and file. mainProc passes them to HttpCommand.post_medias.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

public class PostMediasAsyncTask extends BaseAsyncTask {

    private String delivery_date;
    private String instruct_no;
    /**
     * Kept as text and passed on unchanged; only type is parsed to an int.
     */
    private String transmission_order_no;
    private int type;
    private String file;

    public PostMediasAsyncTask(Context context, AsyncTaskCallbacks ac) {
        super(context, ac);
        request_code = 422;
    }

    @Override
    protected int preProc(String... params) {
        // An empty call returns 100 before any parameter is read.
        if (params.length == 0) {
            return 100;
        }
        car_no = params[0];
        driver = params[1];
        latitude = Double.parseDouble(params[2]);
        longitude = Double.parseDouble(params[3]);
        accuracy = Float.parseFloat(params[4]);
        delivery_date = params[5];
        instruct_no = params[6];
        transmission_order_no = params[7];
        type = Integer.parseInt(params[8]);
        file = params[9];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand hc = new HttpCommand(car_no, driver);

        int ret = 0;
        // The post is made only outside demo mode. In demo mode 0 is returned without sending.
        if (mode_info.getDemoMode() == 0) {
            ret = hc.post_medias(delivery_date, instruct_no, transmission_order_no, type, file, latitude, longitude, accuracy);
        }

        return ret;
    }

    @Override
    protected int termProc() {
        return 0;
    }

}
