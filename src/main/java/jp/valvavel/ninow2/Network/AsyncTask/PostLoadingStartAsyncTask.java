/*
 * Records the start of loading and posts it with the location. mainProc saves the current time as
 * the run's loading start time before posting, so PostLoadingRouteReportAsyncTask can later report
 * it as the loading time. In demo mode nothing is sent and 0 is returned.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

public class PostLoadingStartAsyncTask extends BaseAsyncTask {

    String current_date;
    String report_time;

    public PostLoadingStartAsyncTask(Context context, AsyncTaskCallbacks ac) {
        super(context, ac);
        request_code = 308;
        // Replaced in mainProc by the run's current date when that is not empty.
        current_date = Utility.getToday();
    }

    @Override
    protected int preProc(String... params) {
        // Order: car, driver, latitude, longitude, accuracy. An empty call returns 100.
        if (params.length == 0) {
            return 100;
        }
        car_no = params[0];
        driver = params[1];
        latitude = Double.parseDouble(params[2]);
        longitude = Double.parseDouble(params[3]);
        accuracy = Float.parseFloat(params[4]);

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand hc = new HttpCommand(car_no, driver);

        int ret = 0;

        if (!"".equals(run_info.getCurrentDate())) {
            // Unlike the route report, the run's date is passed without being parsed or
            // reformatted.
            current_date = run_info.getCurrentDate();
        }
        report_time = Utility.getNow();

        // The report time is stored as the loading start time and saved before the post, whatever
        // the post returns.
        run_info.setLoadingStartTime(report_time);
        run_info.save();

        // 荷積み状態は"1"で送信する
        if (mode_info.getDemoMode() == 0) {
            ret = hc.post_loading_start("1", latitude, longitude, accuracy, current_date, report_time);
        }

        // The post's result outside demo mode, otherwise 0.
        return ret;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
