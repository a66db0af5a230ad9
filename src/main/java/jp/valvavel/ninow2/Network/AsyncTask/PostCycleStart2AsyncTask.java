/*
 * Starts a delivery cycle by first asking the server, outside demo mode, for the instruction
 * number of the run date. set_instruct_no stores the returned instruct_no and route id in run_info
 * and fills instruct_no_d. If instruct_no_d is still empty afterwards, which is always the case in
 * demo mode, mainProc counts cycles per date in dtb_routes. It then builds the number as "D" plus
 * Utility.getInstructNo of that count. The start time is set either way, and outside demo mode a
 * type "1" report is posted last, whose code mainProc returns.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.Cursor;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbRoutes;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回収開始通信
 * 
 */

public class PostCycleStart2AsyncTask extends BaseAsyncTask {
	
	String current_date;
	String instruct_no_d;
	String report_time;
	
	public PostCycleStart2AsyncTask( Context context,
			AsyncTaskCallbacks callbacks) {
		super( context, callbacks );
		request_code = 103;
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
		
		// The run date is normalised through convertDate and formatDate; if parsing fails the
		// constructor's value for today is kept.
		if ( !"".equals(run_info.getCurrentDate()) ) {
			try {
				current_date = Utility.formatDate( Utility.convertDate( run_info.getCurrentDate() ) );
			} catch (ParseException e) {
				OperationLog.getInstance().exception(e);
			}
		}
		
		int result = 0;
		// Cleared on each run so the local fallback below depends only on this run's server
		// answer.
		instruct_no_d = "";
		
		if ( mode_info.getDemoMode() == 0 ) {
			result = com.get_instructs_no( current_date );
			// A failed lookup returns its code before the start time is set or any report is sent.
			if ( result != 0 ) return result;

			Response result_response = com.get_http_response();

			// Whatever parseResponse returns is overwritten by the report post below, which runs
			// under the same demo-mode condition.
			result = parseResponse(result_response);
		}
		
		report_time = Utility.getNow();
		run_info.setCycleStartTime( report_time );
		
		// 指示番号をdtb_routesから取得
		if ( instruct_no_d.isEmpty() ) {
			DtbRoutes dtb_routes = new DtbRoutes( context );
			DtbRoutes dtb_routes_insert = new DtbRoutes( context );
			
			// Reads this date's counter; with several rows the last one read wins, and no row
			// leaves no at 0.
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
			// No row for the date gives 1 and inserts a row; a stored 2 gives 3, updates the row
			// and yields "D" plus getInstructNo(3).
			no = no + 1;
			
			if ( no == 1 ) {
				dtb_routes_insert.insert("insert into dtb_routes ( `date`, `no`, `created`, `modified` ) values ( '" + current_date + "', " + no + ",'" + Utility.getNow() + "','" + Utility.getNow() + "' )");
			} else {
				dtb_routes_insert.update("update dtb_routes set no = " + no + " where date = '" + current_date + "'");
			}
				
			dtb_routes_insert.close();
			
			String instruct_no = "D" + Utility.getInstructNo(no);

			run_info.setInstructNoD( instruct_no );
			run_info.setCycleNo( no );
			run_info.save();
		}
		
		
		if ( mode_info.getDemoMode() == 0 ) {
			// The start report always carries an empty instruction number.
			result = com.post_cycle_reports( "1",latitude,longitude,accuracy,current_date,report_time,"" );
		}
		
		return result;
	}

	@Override
	protected int parseResponse(Response response) {
		// A null response gives 100; any body gives 0, even one set_instruct_no rejects, so a
		// failure shows only as instruct_no_d staying empty.
		if ( response == null ) return 100;
		try {
			String response_body = response.body().string();
			this.set_instruct_no(response_body);
			return 0;
		} catch (IOException e) {
			OperationLog.getInstance().exception(e);
		} catch (Exception e) {
			OperationLog.getInstance().exception(e);
		}
		return 0;
	}
	
	private int set_instruct_no(String response_body) {
		int result = 0;
		JSONObject json_object;
		JSONObject json_object2;
		JSONArray json_array_inner;
		
		try {
			// An "error" key or a JSON failure gives 100, and a missing "response" or "Route"
			// gives 402. Only a Route holding string instruct_no and id changes state.
			json_object = new JSONObject(response_body);
			if ( !json_object.has("error") ) {
				if ( json_object.has( "response" ) ) {
					json_array_inner = json_object.getJSONArray("response");
				} else {
					return 402;
				}
			} else {
				return 100;
			}
			
			json_object2 = json_array_inner.getJSONObject(0);
			
			if ( json_object2.has( "Route" ) ) {
				json_object2 = json_object2.getJSONObject("Route");
				instruct_no_d = json_object2.getString("instruct_no");
				
				run_info.setInstructNoD( instruct_no_d );
				run_info.setRouteIdD( json_object2.getString("id") );
				run_info.save();
			} else {
				return 402;
			}
		} catch (JSONException e) {
			result = 100;
			OperationLog.getInstance().exception(e);
		}

		return result;
	}

	@Override
	protected int termProc() {
		return 0;
	}

}
