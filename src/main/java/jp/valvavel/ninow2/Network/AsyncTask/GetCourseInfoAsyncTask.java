/*
 * Fetches the course for a car and driver and stores its orders on the device. preProc unpacks the
 * string parameters into fields. In production mode mainProc then sends the request through
 * HttpCommand and hands the response to parseResponse; in demo mode it reads a bundled JSON file
 * instead. Both paths end in setDeliveryList, which replaces the stored orders, rebuilds the
 * delivery list held in run_info and updates the instruction number. Results use HttpCommand
 * codes: 0 for success, 100 for failure, and 402 when the response or Route entry is missing.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.Demo.DemoFileManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コース情報取得タスク
 */
public class GetCourseInfoAsyncTask extends BaseAsyncTask {

	/**
	 * Sent unchanged with the production request.
	 */
	private String delivery_date;
	/**
	 * Parsed from params[6] and sent with the production request.
	 */
	private int acquire_flag;

	public GetCourseInfoAsyncTask(Context context,AsyncTaskCallbacks callSource)
	{
		super(context,callSource);
		request_code= 201;
	}

	@Override
	protected int preProc(String... params) 
	{
		
		// Parameters come in this order: car number, driver, latitude, longitude, accuracy,
		// delivery date, acquire flag; an empty array returns 100 before any parsing.
		if(params.length==0)
		{
			return 100;
		}
		car_no			=params[0];
		driver			=params[1];
		latitude		=Double.parseDouble(params[2]);
		longitude		=Double.parseDouble(params[3]);
		accuracy		=Float.parseFloat(params[4]);
		delivery_date	=params[5];
		acquire_flag	=Integer.parseInt(params[6]);
		
		return 0;
	}

	@Override
	protected int mainProc(){
		int ret_code;

		HttpCommand http_command = new HttpCommand(car_no, driver);
		// ルートキーを取得
		
		String route_id=run_info.getRouteIdD();
		String instruction_no=String.valueOf(run_info.getInstructNoD());

		ret_code = 0;
		
		// Only 0 selects production; any other value reads the demo file.
		if(mode_info.getDemoMode()==0)
		{
			// 本番モードの場合
			ret_code= http_command.get_course_info(delivery_date,	acquire_flag, latitude, longitude, accuracy,route_id,instruction_no);
			if(ret_code==0)
			{
				ret_code= parseResponse(http_command.get_http_response());
			}			
		}else{
			// デモモードの場合（結果コードは常に成功）
			String demo_data=DemoFileManager.read("file/data.json");
			// Demo data goes through the same parsing and storing as a server response, but its
			// result code is not used.
			setDeliveryList(demo_data);
		}
		
		
		return ret_code;
	}

	@Override
	protected int parseResponse(Response res) {
		// A null response means the request itself failed.
		if(res==null)
		{
			// HTTPレスポンス取得失敗
			return 100;
		}
		
		try {
			String res_string=res.body().string();
			// RouteをDBに保存
			return setDeliveryList(res_string);

		} catch (IOException e) {
			OperationLog.getInstance().exception(e);
		} catch (Exception e) {
			OperationLog.getInstance().exception(e);
		}
		
		
		// Reached only when reading the body or handling it threw; the exception has already been
		// logged.
		return 100;
	}

	/**
	 * Routeでもらった注文リストの保存を行う
	 * @param res_string レスポンスのJSON文字列
	 * @return HttpCommand用のERROR CODE
	 */
	private int setDeliveryList(String res_string)
	{
		// Kept so it can be compared with the last instruction number found in the new route list.
		String now_instruction_no=run_info.getInstructNoD();	// 現在のインストラクションNOを記憶
		DtbOrders dtb = new DtbOrders(context);
		
		try {
			// JSONParse
			JSONObject json_object = new JSONObject(res_string);

			// エラーの場合はerror objectがある
			if (json_object.has("error")) {
				return 100;
			}
			
			// 正常時 response objectがある
			if( !json_object.has("response"))
			{
				return 402;
			}
			
			// responseグラフを取り出す
			JSONObject res_object = json_object.getJSONArray("response")//
					.getJSONObject(0);
			
			// ROUTEグラフがあるはず
			if (!res_object.has("Route")) {
				return 402;
			}

			// Stored orders are deleted once the response is checked, so an early return above
			// leaves them as they were.
			dtb.delete(dtb.getDeleteStatment());
			// The adapter is closed after the delete and a fresh one is opened for the inserts.
			dtb.close();
			
			// インサート処理
			dtb= new DtbOrders(context);

			JSONArray route_list = res_object.getJSONArray("Route");

			// Joins each route object into JSON array text; for example, two routes give
			// "[{...},{...}]" once the trailing comma is cut, and no routes give "[]".
			String orderList = "[";
			String new_instruction_no="";
			for (int i = 0; i < route_list.length(); i++) {
				JSONObject route = route_list.getJSONObject(i);
				orderList += route.toString() + ",";
				dtb.insert(dtb.getInsertStatement(route));
				// The last non-empty instruction_no wins; if none is found the value stays "",
				// which replaces the current number unless that is already "".
				if(!route.isNull("instruction_no") && !"".equals(route.getString("instruction_no")))
				{
					// 一応null出ないことを確認してから取得
					new_instruction_no=route.getString("instruction_no");
				}
			}
			if (orderList.endsWith(",")) {
				orderList = orderList.substring(0, orderList.length() - 1);
			}
			orderList += "]";

			// RunInfoにも保存しておく
			run_info.setDeliveryList(orderList);
			
			// もし、現在保持しているNOと異なっていたら更新
			if(!new_instruction_no.equals(now_instruction_no))
			{
				run_info.setInstructNoD(new_instruction_no);
			}
			
			
			// Persists both the delivery list and any new instruction number.
			run_info.save();

		} catch (JSONException e) {
			// This also covers errors raised after the old orders were deleted.
			OperationLog.getInstance().exception(e);
			return 100;
		}
		
		return 0;
	}
	
	/**
	 * Stamps each demo entry, keyed "1", "2" and so on in the Route object, with an instruction
	 * number, order, pickup and delivery dates, the driver and a creation time.
	 */
	private String setDemoOrder(String json) {// デモファイルから取れた場合
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
			JSONArray responseArray = jsonObject.getJSONArray("response");
			JSONObject responseObject = responseArray.getJSONObject(0);
			JSONObject routeObject = responseObject.getJSONObject("Route");

			Calendar cal=Calendar.getInstance();
			Date today=new Date();
			cal.set(today.getYear(), today.getMonth(), today.getDay(),0, 0, 0);
			// The order date is one day back and the pickup date two days back.
			cal.add(Calendar.DAY_OF_MONTH,-1);
			Date order_date=cal.getTime();
			cal.add(Calendar.DAY_OF_MONTH,-1);
			Date pickup_date=cal.getTime();


			String order_date_str=Utility.formatDate(order_date);
			String pickup_date_str=Utility.formatDate(pickup_date);
			String delivery_date_str=Utility.formatDate(today);
			String created=today.toString();
			// For example, "DM" + order date + "0001".
			String instruction_no="DM"+order_date_str+"0001";
			String driver=run_info.getDriverName();
			int index=0;
			while(index<routeObject.length())
			{
				index++;
				JSONObject deliveryObject=routeObject.getJSONObject(String.valueOf(index));
				deliveryObject.put("instruction_no", instruction_no);
				deliveryObject.put("pickup_date", pickup_date_str);
				deliveryObject.put("delivery_date", delivery_date_str);
				deliveryObject.put("order_date", order_date_str);
				deliveryObject.put("driver", driver);
				deliveryObject.put("created", created);
			}



		} catch (JSONException e) {
			OperationLog.getInstance().exception(e);
		}
		
		return jsonObject.toString();
	}
	
	/**
	 * Returns a "key":"value", fragment; a null or missing key gives an empty value, and a read
	 * failure gives "".
	 */
	private String getJSONString(String key,JSONObject jsonObject) {
		String temp="";
		if(!jsonObject.isNull(key)){
			try {
				temp= jsonObject.getString(key);
			} catch (Exception e) {
				OperationLog.getInstance().exception(e);
				return "";
			}
		}	
		
		String ret="\""+key+"\":\""+temp+"\",";
		
		return ret;
	}
	
	private String getJSONInt(String key,JSONObject jsonObject) {
		int temp=0;
		if(!jsonObject.isNull(key)){
			try {
				temp= jsonObject.getInt(key);
			} catch (Exception e) {
				OperationLog.getInstance().exception(e);
				return "";
			}
		}	
		
		// Same as the string form but unquoted, with 0 when the key is null or missing.
		String ret="\""+key+"\":"+temp+",";
		
		return ret;
	}
	

	@Override
	protected int termProc() 
	{
		// No cleanup is needed, so this always reports 0.
		return 0;
	}



}
