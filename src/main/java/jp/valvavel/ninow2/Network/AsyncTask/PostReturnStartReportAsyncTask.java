/*
 * Sends the start-of-return report. mainProc stores the current time as the delivery last time in
 * run_info and saves it. Outside demo mode it then posts report kind "1" with the instruct number
 * and position passed to preProc, the date and that time.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 戻り作業開始リクエスト
 */
public class PostReturnStartReportAsyncTask extends BaseAsyncTask
{
	String current_date;
	String report_time;

	private String delivery_date;
	private String instruct_no;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param callbacks コールバック
	 */
	public PostReturnStartReportAsyncTask(Context context, AsyncTaskCallbacks callbacks)
	{
		super(context, callbacks);

		request_code = 501;

		this.current_date = Utility.getToday();
	}

	@Override
	protected int preProc(String... params)
	{
		// Only an empty array gives 100; otherwise seven entries are read, and the third to fifth
		// must parse as numbers.
		if(params.length == 0)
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
	protected int mainProc()
	{
		HttpCommand command = new HttpCommand(car_no, driver);
		if(!"".equals(run_info.getCurrentDate())){
			current_date = run_info.getCurrentDate();
		}
		this.report_time = Utility.getNow();
		this.run_info.setDeliveryLastTime(this.report_time);
		this.run_info.save();

		// The time is saved before this check, so it is kept in demo mode and when the post fails.
		if(mode_info.getDemoMode() == 0) {
			return command.post_return_report(
					"1", instruct_no, latitude, longitude, accuracy, current_date, report_time);
		}

		return 0;
	}

	@Override
	protected int termProc()
	{
		return 0;
	}
}
