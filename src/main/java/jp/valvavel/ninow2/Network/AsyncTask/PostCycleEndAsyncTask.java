/*
 * Reports the end of a cycle. It stores the current time as the cycle end time in run_info and
 * saves it. Outside demo mode it then posts report type "2" with the location, date, that time and
 * the instruction number, and marks delivery as ended. The date defaults to today in the
 * constructor and is replaced by run_info's current date when that is non-empty.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 回収終了通信
 * 
 */

public class PostCycleEndAsyncTask extends BaseAsyncTask {
	
	String current_date;
	String instruct_no;
	String report_time;

    /**
     * コンストラクタ
     * @param context
     * @param callbacks
     */
	public PostCycleEndAsyncTask( Context context, AsyncTaskCallbacks callbacks) {
		super( context, callbacks );
        request_code = 701;
		current_date = Utility.getToday();
	}

    /**
     * 前処理
     * @param params
     * @return
     */
	@Override
	protected int preProc(String... params) {
		// The values are car number, driver, latitude, longitude, accuracy and instruction number,
		// in that order; an empty list returns 100.
		if ( params.length > 0 ) {
			car_no = params[0];
			driver = params[1];
			latitude = Double.parseDouble( params[2] );
			longitude = Double.parseDouble( params[3] );
			accuracy = Float.parseFloat( params[4] );
			instruct_no = params[5];
		} else {
			return 100;
		}
		return 0;
	}

    /**
     * 主処理
     * @return
     */
	@Override
	protected int mainProc() {
		
		HttpCommand com = new HttpCommand( car_no, driver );

		if ( !"".equals(run_info.getCurrentDate()) ) {
			current_date = run_info.getCurrentDate();
		}
		
		// The end time is saved before posting, so it stays recorded even when the post fails or
		// demo mode skips it.
		report_time = Utility.getNow();
		run_info.setCycleEndTime( report_time );
		run_info.save();

		
		int result = 0;
		if ( mode_info.getDemoMode() == 0 ) {
			result = com.post_cycle_reports("2",latitude,longitude,accuracy,current_date,report_time,instruct_no );
			// The END flag is set whatever code the post returns, but never in demo mode.
			run_info.setDeliveryEndFlag( "END" );
			run_info.save();
		}

		return result;
	}

    /**
     * 終了処理
     * @return
     */
	@Override
	protected int termProc() {
		return 0;
	}

}
