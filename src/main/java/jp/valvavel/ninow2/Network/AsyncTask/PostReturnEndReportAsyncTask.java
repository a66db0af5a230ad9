/*
 * Sends the end-of-return report. mainProc stores the current time as the return time in run_info
 * and saves it. Outside demo mode it then posts report kind "2" with the RunInfo instruct number,
 * the position from preProc, the date and that time.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 戻り作業終了リクエスト
 */
public class PostReturnEndReportAsyncTask extends BaseAsyncTask
{
	/**
	 * Set from RunInfo.getInstance() in the constructor; every run info call in this class goes
	 * through it.
	 */
	RunInfo run_info;
	String current_date;
	String report_time;

	private String delivery_date;
	private String instruct_no;

	public PostReturnEndReportAsyncTask(Context context, AsyncTaskCallbacks callbacks)
	{
		super(context, callbacks);
		request_code = 511;

		this.run_info = RunInfo.getInstance();
		this.current_date = Utility.getToday();
	}

	@Override
	protected int preProc(String... params)
	{
		// Only an empty array gives 100; otherwise car number, driver, latitude, longitude and
		// accuracy must be present and the last three must parse.
		if(params.length == 0)
			return 100;

		car_no = params[0];
		driver = params[1];
		latitude = Double.parseDouble(params[2]);
		longitude = Double.parseDouble(params[3]);
		accuracy = Float.parseFloat(params[4]);

		return 0;
	}

	@Override
	protected int mainProc()
	{
		HttpCommand command = new HttpCommand(car_no, driver);
		// Today's date from the constructor is kept unless run_info holds a non-empty current
		// date.
		if(!"".equals(this.run_info.getCurrentDate())){
			current_date = this.run_info.getCurrentDate();
		}
		this.report_time = Utility.getNow();
		this.run_info.setReturnTime(this.report_time);
		this.run_info.save();

		if(mode_info.getDemoMode() == 0) {
			this.instruct_no = run_info.getInstructNoD();
			return command.post_return_report("2", this.instruct_no, latitude, longitude, accuracy, current_date, report_time);
		}

		return 0;
	}

	@Override
	protected int termProc()
	{
		return 0;
	}
}
