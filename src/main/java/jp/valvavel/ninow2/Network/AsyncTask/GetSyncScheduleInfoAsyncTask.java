/*
 * Synchronises delivery schedule data for the current car and driver. Outside demo mode it first
 * fetches the day's re-delivery entries into run_info. It then picks one undelivered stop from
 * run_info's delivery list and fetches that stop's comment records into the dtb_order_comments
 * table and into run_info. preProc fills the car, driver and location fields that mainProc passes
 * to each HttpCommand. A body is parsed only when the HTTP call returns 0, parse failures are
 * logged through OperationLog rather than thrown, and mainProc returns 0 on every path that
 * completes.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrderComments;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSyncScheduleInfoAsyncTask extends BaseAsyncTask {

	/**
	 * Uses request code 1201 unless the other constructor supplies one.
	 */
	public GetSyncScheduleInfoAsyncTask(Context context, AsyncTaskCallbacks callback) {
		super(context, callback);
		this.request_code = 1201;
	}

	public GetSyncScheduleInfoAsyncTask(Context context, AsyncTaskCallbacks callback, int request_code) {
		super(context, callback);
		this.request_code = request_code;
	}

	@Override
	protected int preProc(String... params) {
		int ret = 0; 
		// An empty argument list gives 100; otherwise five values are read in order: car number,
		// driver, latitude, longitude and accuracy, with the last three parsed as numbers.
		if(params.length == 0){
			ret = 100;
		}else{
			car_no		= params[0];
			driver		= params[1];
			latitude	= Double.parseDouble(params[2]);
			longitude	= Double.parseDouble(params[3]);
			accuracy	= Float.parseFloat(params[4]);			
		}
		return ret;
	}

	@Override
	protected int mainProc() {
		int client_id = 0;
		String order_no = "";
		String name = "";
		String address = "";
		String tel = "";
		
		HttpCommand hc = null;
		
		//再配達情報の抽出
		hc = new HttpCommand(car_no,driver);
		// Re-delivery data is fetched only when demo mode is 0 and parsed only when the HTTP call
		// returns 0; the outcome does not affect the rest of mainProc.
		if(mode_info.getDemoMode() == 0){
			if(hc.get_reentries_list(RunInfo.getInstance().getCurrentDate()) == 0){
				parseReentryResponse(hc.get_http_response());
			}
		}
		
		
		// A fresh HttpCommand is used for the comment request, and an empty delivery list ends the
		// task before any JSON parsing.
		hc = new HttpCommand(car_no,driver);
		String seq_list = run_info.getDeliveryList();
		if(seq_list.isEmpty()){
			return 0;
		}
		//配送ファイル取得
		
		try {
			// Entries are keyed by transmission_order_no, and for duplicate numbers the first
			// entry in the array is kept. max_order_no bounds the fallback scan below and stays 0
			// if every number is 0 or less.
			Map<Integer,JSONObject> seq_list_map = new HashMap<Integer,JSONObject>();
			int max_order_no = 0;
			JSONArray seq_array = new JSONArray(seq_list);
			for(int i = 0; i < seq_array.length(); i++){
				JSONObject obj = seq_array.getJSONObject(i);
				int seq_order_no = obj.getInt("transmission_order_no");
				if(!seq_list_map.containsKey(seq_order_no)){
					seq_list_map.put(seq_order_no, obj);
					if(max_order_no < seq_order_no){
						max_order_no = seq_order_no;
					}
				}
			}
			
			// The stop named by run_info's next delivery number is preferred when its status is 40
			// or 41. client_id stays 0 when the entry holds JSON null.
			int running_order_no=run_info.getNextDeliveryNum();
			boolean is_running_list=false;
			
			//配送先情報が設定されている/未配達ステータスの場合
			if(seq_list_map.containsKey(running_order_no)){
				if(seq_list_map.get(running_order_no).getInt("status")==40 ||
						seq_list_map.get(running_order_no).getInt("status")==41){
					
					is_running_list=true;
					if(!seq_list_map.get(running_order_no).isNull("client_id")){
						client_id = seq_list_map.get(running_order_no).getInt("client_id");
					}
					order_no = seq_list_map.get(running_order_no).getString("order_no");
					name = seq_list_map.get(running_order_no).getString("consignee_name");
					address = seq_list_map.get(running_order_no).getString("consignee_address");
					tel = seq_list_map.get(running_order_no).getString("consignee_phone");
				}
				
			}
			
			//選択されたシーケンス番号の情報が未配達ではない場合
			if(!is_running_list){
				// Ascending scan over numbers 0 to max_order_no; the first undelivered entry wins.
				for(int i = 0; i <= max_order_no; i++){
					// Example: entries numbered 1 (status 40) and 3 (status 41), with next
					// delivery number 2 absent. Number 0 is skipped, number 1 matches and the loop
					// breaks, so number 3 is never reached.
					if(seq_list_map.containsKey(i)){
						if(seq_list_map.get(i).getInt("status")==40 ||
								seq_list_map.get(i).getInt("status")==41){
							
							is_running_list=true;
							
							if(!seq_list_map.get(i).isNull("client_id")){
								client_id = seq_list_map.get(i).getInt("client_id");
							}
							order_no = seq_list_map.get(i).getString("order_no");
							name = seq_list_map.get(i).getString("consignee_name");
							address = seq_list_map.get(i).getString("consignee_address");
							tel = seq_list_map.get(i).getString("consignee_phone");
							break;
						}
						
					}
				}
			}
			
			
			// Comments are requested only outside demo mode and only when an undelivered entry was
			// found. A JSONException above, such as a missing string field, skips this request and
			// is only logged.
			if(mode_info.getDemoMode() == 0){
				if(is_running_list){
					if(hc.get_carte_list(client_id,order_no,name,address,tel) == 0){
						parseCarteResponse(hc.get_http_response());
					}
				}
				
			}
		} catch (JSONException e) {
			OperationLog.getInstance().exception(e);
		}
		return 0;

	}
	
	@Override
	protected int termProc() {
		return 0;
	}



	/**
	 * Returns 100 only for a null response and 0 otherwise, because set_reentres_list's code is
	 * not kept and read or parse exceptions are only logged.
	 */
	protected int parseReentryResponse(Response response) {
		int ret = 0;
		if (response == null) {
			ret = 100;
		} else {
			try {
				set_reentres_list(response.body().string());
			} catch (IOException e) {
				OperationLog.getInstance().exception(e);
			} catch (Exception e) {
				OperationLog.getInstance().exception(e);
			}
		}
		return ret;
	}

	/**
	 * Passes back set_carte_list's code (0, 100 or 402). A null response gives 100, and an
	 * exception while reading the body is logged with the code left at 0.
	 */
	protected int parseCarteResponse(Response response) {
		int ret = 0;
		if (response == null) {
			ret = 100;
		} else {
			try {
				ret = set_carte_list(response.body().string());
			} catch (IOException e) {
				OperationLog.getInstance().exception(e);
			} catch (Exception e) {
				OperationLog.getInstance().exception(e);
			}
		}
		return ret;
	}


	
	/*
	 * 再配達リストの設定
	 * @param 再配達情報
	 * @return result 処理結果
	 */
	private int set_reentres_list(String json) {
		int result = 0;
		// The stored list is cleared and saved before parsing. An error code, a missing field or a
		// parse failure therefore leaves run_info with an empty string rather than the previous
		// list.
		run_info.setReentriesList("");
		run_info.save();
		try {
			JSONObject jsonobj = new JSONObject(json);
			//エラー
			if (jsonobj.has("error")) {						
				result = 100;
				return result;
			}
			
			if (!jsonobj.has("response")) {
				result = 402; 
				return result;
			}
			
			JSONArray jsonarray = jsonobj.getJSONArray("response");
		  	JSONObject ins_obj;
		  	
			//再配達データの取得
			if(jsonarray.isNull(0)){	
				//JSON上にnull値が入っている場合
				result = 402; 
				return result;
			}else{
				// A first element that is not a JSON object, or one lacking Reentry, also gives
				// 402.
				ins_obj = jsonarray.optJSONObject(0);
				
				
				if(ins_obj == null){
					//JSON解析エラー
					result = 402; 
					return result;
				}
				if (!ins_obj.has("Reentry")) {
					result = 402; 
					return result;
				}
			// Reentryの情報を取得
				JSONObject reentry_s = ins_obj.getJSONObject("Reentry");
				
				// Reentry is an object keyed "1" to "n", and its values are joined into a JSON
				// array string: {"1":{A},"2":{B}} becomes "[{A},{B}]", and an empty object gives
				// "[]". Keys "1" and "3" make the loop ask for "2", which throws and gives 100.
				String reentries_list="[";
				
				for (int i = 0; i < reentry_s.length(); i++) {
					JSONObject obj = reentry_s.getJSONObject(String.valueOf(i+1));
					reentries_list +=obj.toString()+",";
				}
				reentries_list=(reentries_list.endsWith(",") ? reentries_list.substring(0, reentries_list.length() - 1) : reentries_list);
				reentries_list+="]";
				run_info.setReentriesList(reentries_list);
				run_info.save();
			}
		} catch (JSONException e) {
			result = 100; 
			OperationLog.getInstance().exception(e);
		}
		return result;
	}
	
	/*
	 * コメント内容の設定
	 * @param コメント情報
	 * @return result 処理結果
	 */
	private int set_carte_list(String json) {
		int result = 0;
		// Four adapters on the same table handle reading, deleting, inserting and re-selecting;
		// dtb_comments is closed at the end of a successful run.
		DtbOrderComments dtb_comments = new DtbOrderComments(context);
		DtbOrderComments delete_comments = new DtbOrderComments(context);
		DtbOrderComments ins_comments = new DtbOrderComments(context);
		DtbOrderComments sel_comments = new DtbOrderComments(context);
		try {
			//コメント情報の取得
			String str_json_comments = dtb_comments.select();
			JSONObject jsonobj = new JSONObject(json);
			//エラー
			if (jsonobj.has("error")) {						
				result = 100;
				return result;
			}
			
			if (!jsonobj.has("response")) {
				result = 402; 
				return result;
			}
			
			JSONArray jsonarray = jsonobj.getJSONArray("response");
		  	
			//コメントデータの取得
			if(jsonarray.length() == 0){
				result = 402; 
				return result;
			}
			// An empty response array or a first element without Comment gives 402 and leaves the
			// table untouched.
			JSONObject ins_obj = jsonarray.getJSONObject(0);
			
			if (!ins_obj.has("Comment")) {
				result = 402; 
				return result;
			}
			// カルテ情報を取得
			JSONObject comment_s = ins_obj.getJSONObject("Comment");
			// Existing rows are deleted and the id counter reset once the response is checked,
			// so an error response leaves the table as it was.
			if(str_json_comments != null && !"{}".equals(str_json_comments)){
				//DB削除
				delete_comments.delete("delete from dtb_order_comments");
				//主キーのID初期化
				SQLiteTable table = new SQLiteTable(context);		
				table.clearIncrementID("dtb_order_comments");	
			}
			
			//コメント情報の設定
			for (int i = 0; i < comment_s.length(); i++) {
				// Comments are keyed "1" to "n". Each one is updated when sel_comments.ids()
				// already lists its id and inserted otherwise, and the id list is re-read for
				// every comment.
				JSONObject obj = comment_s.getJSONObject(String.valueOf(i+1));
				int id = obj.getInt("id");
				int flag = 0;
				Iterator<String> key = sel_comments.ids(); 
				//指定したIDのデータが存在する場合は更新 
				while(key.hasNext()) {
				    int tb_key = Integer.parseInt(key.next()); 
				    if(tb_key == id) {
				    	flag = 1;
				        break; 
				    }
				}
				if(flag == 1){
					dtb_comments.update(obj);
					
				}else{
					//DBへのインサート処理
					String ins_statement = ins_comments.getInsertStatement(obj);
					ins_comments.insert(ins_statement);		
				}
				
			}
			//DBよりコメント情報を取得する
			String json_comments = sel_comments.select();
			// run_info receives what the table holds after the upserts, not the raw response.
			run_info.setCarteList(json_comments);
			run_info.save();
			dtb_comments.close();
		} catch (JSONException e) {
			// Any JSON error, including a missing key, gives 100, and rows already deleted or
			// written stay as they are.
			result = 100; 
			OperationLog.getInstance().exception(e);
		}
		return result;
	}


}
