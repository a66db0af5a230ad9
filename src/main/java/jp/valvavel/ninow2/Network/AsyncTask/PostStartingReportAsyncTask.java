/*
 * Records a departure: it posts the report to the server with the location and course keys from
 * preProc, then marks the local orders as started. The report time is saved in run_info before the
 * post. Order statuses change only after the post succeeds, or when demo mode skips the post.
 * current_date starts as today and is replaced by run_info's current date when that is non-empty.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 出発報告送信タスク
 */
public class PostStartingReportAsyncTask extends BaseAsyncTask {
	// パラメータ
	private String delivery_date;
	private String instruct_no;
    String current_date;
	String report_time;

	public PostStartingReportAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 311;
        current_date = Utility.getToday();
	}

	@Override
	protected int preProc(String... params) {
		// Callers must pass seven values in the order read below. An empty array yields 100, and
		// non-numeric coordinates make the parse calls throw.
		if (params.length == 0)
			return 100;

		car_no = params[0];
		driver = params[1];
		latitude = Double.parseDouble(params[2]);
		longitude = Double.parseDouble(params[3]);
		accuracy = Float.parseFloat(params[4]);
		delivery_date = params[5];
		instruct_no = params[6];

		return 0;
	}

	@Override
	protected int mainProc() {
		HttpCommand command = new HttpCommand(car_no, driver);

        if(!"".equals(run_info.getCurrentDate())){
            current_date = run_info.getCurrentDate();
        }
		report_time = Utility.getNow();

        // 出発報告による配送状況更新
		run_info.setStartingReportTime(report_time);
		run_info.save();

		int ret = 0;
		if (mode_info.getDemoMode() == 0) {
			ret = command.post_starting_report(delivery_date, instruct_no, latitude, longitude, accuracy, current_date, report_time);
			// A failed post returns its code before the order table is touched, so statuses stay
			// as they were.
			if (0 != ret)
				return ret;
		}

		DtbOrders orders = new DtbOrders(context);
        // 配送分
        orders.update("update dtb_orders SET status = 30, start_time = '" + report_time + "' " +
                "where transport_type = 1 and ( not ( status = 90 ) )");
        // 回収分
        orders.update("update dtb_orders SET status = 40, start_time = '" + report_time + "' " +
                "where transport_type = 2 and ( not ( status >= 42 ) )");

		// The delivery counter starts at 1 only if it is still 0; any later value is left alone.
		if (run_info.getNextDeliveryNum() == 0)
			run_info.setNextDeliveryNum(1);

        // 情報保存
        run_info.save();

		orders.close();

		return ret;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
