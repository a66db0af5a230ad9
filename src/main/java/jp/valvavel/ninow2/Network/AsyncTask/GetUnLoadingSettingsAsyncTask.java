/*
 * Downloads two master lists outside demo mode, shipper bases first and then company bases. For
 * each list it upserts the rows into the matching local table and stores an id-to-name JSON map in
 * run_info. mainProc stops at the first nonzero code, so a failed shipper fetch skips the company
 * fetch entirely. The getters turn any HTTP, read or parse failure into 100, while the setters
 * return 402 when the expected response keys are absent.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbCompanyBase;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbShipperBase;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUnLoadingSettingsAsyncTask extends BaseAsyncTask {

	/**
	 * Defaults to request code 390.
	 */
	public GetUnLoadingSettingsAsyncTask(Context con, AsyncTaskCallbacks callback) {
		super(con, callback);
		this.request_code = 390;	
	}


	public GetUnLoadingSettingsAsyncTask(Context con, AsyncTaskCallbacks callback, int request_code) {
		super(con, callback);
		this.request_code = request_code;
	}

	/**
	 * Ignores its arguments and returns 0.
	 */
	@Override
	protected int preProc(String... params) {
		return 0;
	}

	/**
	 * 荷卸リスト・入出庫先リストの取得
	 * @see jp.valvavel.ninow2.Network.AsyncTask.BaseAsyncTask#mainProc()
	 */
	@Override
	protected int mainProc() {
		int ret = 0;
		
		HttpCommand hc = new HttpCommand(car_no,driver);
		// In demo mode neither list is fetched and 0 is returned. Otherwise the result is the
		// shipper code if it is nonzero, else the company code.
		if(mode_info.getDemoMode() ==0){
			ret = getShipperBaseList();
			if(ret != 0){
				return ret;
			}
			ret = getCompanyBaseList();
			
		}
		return ret;
	}
	
	/**
	 * 入荷元リストの取得
	 * @return
	 */
	protected int getShipperBaseList(){
		int ret = 0;
		HttpCommand hc = new HttpCommand(car_no,driver);
		ret = hc.get_shipper_bases_list();
		// Any nonzero HTTP result becomes 100; an exception while reading or parsing is logged and
		// gives 100 too.
		if (ret != 0) {
			ret = 100;
		} else {
			Response response = hc.get_http_response();
			if (response == null) {
				ret = 100;
			} else {
				try {
					ret = setShipperBasesList(response.body().string());

				} catch (IOException e) {
					OperationLog.getInstance().exception(e);
					ret = 100;
				} catch (Exception e) {
					OperationLog.getInstance().exception(e);
					ret = 100;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * 入荷元リストの設定
	 * @param json
	 * @return
	 */
	private int setShipperBasesList(String json) {
		int ret = 0;
		DtbShipperBase db = new DtbShipperBase(context);
		try {
			// Stored rows are read first as a JSON object keyed by id. A null or empty result
			// gives an empty object, so every incoming row is then inserted.
			String base = db.select();
			JSONObject base_json = new JSONObject();
			if (base != null && !"".equals(base)) {
				base_json = new JSONObject(base);
			}
			JSONObject jsonobj = new JSONObject(json);
			//エラー
			if (jsonobj.has("error")) {						
				ret = 100;
				return ret;
			}
			
			if (!jsonobj.has("response")) {
				ret = 402; 
				return ret;
			}
			
			//入荷元リストデータの取得
			JSONObject ins_obj = jsonobj.getJSONArray("response").getJSONObject(0);
			
			// Reaching here needs a non-empty response array; an empty one makes getJSONObject(0)
			// throw, which gives 100 rather than 402.
			if (!ins_obj.has("Shipperbases")) {
				ret = 402; 
				return ret;
			}
			
			// 入荷元情報を取得
			JSONObject comment_s = ins_obj.getJSONObject("Shipperbases");
			// Builds the map for run_info from entries keyed "1" to "n": ids 1 and 2 named A and B
			// give {"1":"A","2":"B"}. Names are escaped with JSONObject.quote, while ids are
			// written as their raw string.
			String str_json_base = "{";
			for (int i = 0; i < comment_s.length(); i++) {
				JSONObject obj = comment_s.getJSONObject(String.valueOf(i+1));
				int id = obj.getInt("id");
				//状態情報の設定
				str_json_base = str_json_base + "\"" + obj.getString("id") + "\"" + ":"
										+ JSONObject.quote(obj.getString("name")) + ",";
				
				int flag = 0;
				// Stored keys must be numeric; otherwise Integer.parseInt throws
				// NumberFormatException, which the caller's catch logs and reports as 100.
				Iterator<String> key = base_json.keys(); 
				//指定したIDのデータが存在する場合は更新 
				while(key.hasNext()) {
				    int tb_key = Integer.parseInt(key.next()); 
				    if(tb_key == id) {
				    	flag = 1;
				        break; 
				    }
				}
				if(flag == 1){
					// Single quotes in name and code are doubled so the literal stays valid SQL,
					// so A'B becomes 'A''B'. The id is appended as an integer.
					StringBuilder sql_update = new StringBuilder();
					sql_update.append("update dtb_shipper_base ");
					sql_update.append("set name = ");
					sql_update.append("'" +obj.getString("name").replace("'", "''") + "'");
					sql_update.append(", code = ");
					sql_update.append("'" + obj.getString("code").replace("'", "''") + "'");
					sql_update.append(" where _id = ");
					sql_update.append(obj.getInt("id"));
					
					db.update(sql_update.toString());
				}else{
				
					//DBへのインサート処理
					String statement = db.getInsertStatement(obj);
					db.insert(statement);
				}
			}
			db.close();
			// The trailing comma is trimmed, and with no entries the map is "{}".
			str_json_base = (str_json_base.endsWith(",") ? str_json_base.substring(0, str_json_base.length() - 1) : str_json_base);
			str_json_base += "}";
			//Run_infoへの格納
			run_info.setShipperBasesList(str_json_base);
			run_info.save();

			
		} catch (JSONException e) {
			// A JSON error gives 100; rows written before it remain, and run_info keeps its
			// previous map.
			ret = 100;
			OperationLog.getInstance().exception(e);
		}
		return ret;
	}

	/**
	 * 入出庫先リストの取得
	 * @return
	 */
	protected int getCompanyBaseList(){
		int ret = 0;
		// Follows getShipperBaseList against the company endpoint: a nonzero HTTP result, a null
		// response or any exception while reading or parsing gives 100.
		HttpCommand hc = new HttpCommand(car_no,driver);
		ret = hc.get_company_bases_list();
		if (ret != 0) {
			ret = 100;
		} else {
			Response response = hc.get_http_response();
			if (response == null) {
				ret = 100;
			} else {
				try {
					ret = setCompanyBasesList(response.body().string());

				} catch (IOException e) {
					OperationLog.getInstance().exception(e);
					ret = 100;
				} catch (Exception e) {
					OperationLog.getInstance().exception(e);
					ret = 100;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 入出庫先リストの設定
	 * @param json
	 * @return
	 */
	private int setCompanyBasesList(String json) {
		int ret = 0;
		DtbCompanyBase company_base_table = new DtbCompanyBase(context);
		try {
			// Follows setShipperBasesList's steps, with stored dtb_company_base rows deciding
			// update versus insert by matching their numeric keys to each incoming id.
			String stored_company_bases = company_base_table.select();
			JSONObject stored_company_bases_json = new JSONObject();
			if (stored_company_bases != null && !"".equals(stored_company_bases)) {
				stored_company_bases_json = new JSONObject(stored_company_bases);
			}
			JSONObject jsonobj = new JSONObject(json);
			//エラー
			if (jsonobj.has("error")) {						
				ret = 100;
				return ret;
			}
			
			if (!jsonobj.has("response")) {
				ret = 402; 
				return ret;
			}
			
			//入出庫先リストデータの取得
			JSONObject ins_obj = jsonobj.getJSONArray("response").getJSONObject(0);
			
			if (!ins_obj.has("Companybases")) {
				ret = 402; 
				return ret;
			}
			
			// 入出庫先情報を取得
			JSONObject comment_s = ins_obj.getJSONObject("Companybases");
			String str_json_base = "{";
			for (int i = 0; i < comment_s.length(); i++) {
				JSONObject obj = comment_s.getJSONObject(String.valueOf(i+1));
				int id = obj.getInt("id");
				//状態情報の設定
				str_json_base = str_json_base +"\"" + obj.getString("id") + "\"" + ":"
										+ JSONObject.quote(obj.getString("name")) + ",";	
				int flag = 0;
				// Stored keys must parse as integers. A NumberFormatException propagates to
				// getCompanyBaseList, which logs it and reports 100.
				Iterator<String> key = stored_company_bases_json.keys(); 
				//指定したIDのデータが存在する場合は更新 
				while(key.hasNext()) {
				    int tb_key = Integer.parseInt(key.next()); 
				    if(tb_key == id) {
				    	flag = 1;
				        break; 
				    }
				}
				if(flag == 1){
					StringBuilder sql_update = new StringBuilder();
					sql_update.append("update dtb_company_base ");
					sql_update.append("set name = ");
					sql_update.append("'" +obj.getString("name").replace("'", "''") + "'");
					sql_update.append(", code = ");
					sql_update.append("'" + obj.getString("code").replace("'", "''") + "'");
					sql_update.append(" where _id = ");
					sql_update.append(obj.getInt("id"));
					
					company_base_table.update(sql_update.toString());
				}else{
				
					//DBへのインサート処理
					String statement = company_base_table.getInsertStatement(obj);
					company_base_table.insert(statement);
				}
			}
			
			company_base_table.close();
			// The trimmed map replaces the previous company map in run_info and is saved.
			str_json_base = (str_json_base.endsWith(",") ? str_json_base.substring(0, str_json_base.length() - 1) : str_json_base);
			str_json_base += "}";
			//Run_infoへの格納
			run_info.setCompanyBasesList(str_json_base);
			run_info.save();
			

			
		} catch (JSONException e) {
			ret = 100;
			OperationLog.getInstance().exception(e);
		}
		return ret;
	}

	@Override
	protected int termProc() {
		return 0;
	}

}
