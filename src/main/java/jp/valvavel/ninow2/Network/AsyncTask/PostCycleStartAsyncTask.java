/*
 * Starts a cycle whose instruction number is always counted locally, with no server lookup. It
 * sets the start time and raises the per-date counter in dtb_routes. It stores "P" plus
 * Utility.getInstructNo of the counter as the instruction number, along with the cycle number, and
 * saves run_info. Outside demo mode it then posts a type "1" report and returns that post's code.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbRoutes;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 回収開始通信
 * 
 */

public class PostCycleStartAsyncTask extends BaseAsyncTask {
	
	String current_date;
	String report_time;
	
	public PostCycleStartAsyncTask( Context context,
			AsyncTaskCallbacks callbacks) {
		super( context, callbacks );
		request_code = 102;
		current_date = Utility.getToday();
	}

	@Override
	protected int preProc(String... params) {
		if ( params.length > 0 ) {
			car_no = params[0];
			driver = params[1];
			latitude = Double.parseDouble( params[2] );
			longitude = Double.parseDouble( params[3] );
			accuracy = Float.parseFloat( params[4] );
		} else {
			return 100;
		}
		return 0;
	}

	@Override
	protected int mainProc() {
		
		HttpCommand com = new HttpCommand( car_no, driver );
		
		// The run date is normalised as in PostCycleStart2AsyncTask; on a parse failure today's
		// date from the constructor is used.
		if ( !"".equals(run_info.getCurrentDate()) ) {
			try {
				current_date = Utility.formatDate( Utility.convertDate( run_info.getCurrentDate() ) );
			} catch (ParseException e) {
				OperationLog.getInstance().exception(e);
			}
		}
		
		int result = 0;
		
		report_time = Utility.getNow();
		// The start time is set before the save below, so it is stored together with the new
		// instruction number.
		run_info.setCycleStartTime( report_time );
		
		// 指示番号をdtb_routesから取得
			DtbRoutes dtb_routes = new DtbRoutes( context );
			DtbRoutes dtb_routes_insert = new DtbRoutes( context );
			
			// The first call for a date finds no row, so no becomes 1 and a row is inserted. The
			// next call reads 1, writes 2 and yields "P" plus getInstructNo(2). This date row is
			// the same one PostCycleStart2AsyncTask's fallback uses, so both draw from one count.
			Cursor cursor = dtb_routes.select( "select no from dtb_routes where date = '" + current_date + "'" );
			int no = 0;
			try {
				if (cursor.getCount() > 0) {
					while(cursor.moveToNext()) {
					    no = cursor.getInt(0);
					}
				}
			} catch ( Exception e ) {
				OperationLog.getInstance().exception( e );
			}

			dtb_routes.close();
			no = no + 1;
			
			if ( no == 1 ) {
				dtb_routes_insert.insert("insert into dtb_routes ( `date`, `no`, `created`, `modified` ) values ( '" + current_date + "', " + no + ",'" + Utility.getNow() + "','" + Utility.getNow() + "' )");
			} else {
				dtb_routes_insert.update("update dtb_routes set no = " + no + " where date = '" + current_date + "'");
			}
				
			dtb_routes_insert.close();
			
			String instruct_no = "P" + Utility.getInstructNo(no);

			run_info.setInstructNo( instruct_no );
			run_info.setCycleNo( no );
			run_info.save();

		
		if ( mode_info.getDemoMode() == 0 ) {
			// The post comes after run_info is saved, so a failed post leaves the new number and
			// cycle count in place.
			result = com.post_cycle_reports( "1",latitude,longitude,accuracy,current_date,report_time,"" );
		}
		
		return result;
	}

	@Override
	protected int termProc() {
		return 0;
	}

}
