/*
 * Reports received baggage to the server and merges the reply into local order storage. mainProc
 * turns the baggage list held in RunInfo into order objects and posts them with the position and a
 * date-time string, then passes the response to parseResponse, which reads the body into
 * setOrders. setOrders updates or inserts a row for each returned distribution entry, refills the
 * baggage list from report numbers and saves run_info. In demo mode nothing is sent.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.DatabaseUtils;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostReceiptReportAsyncTask extends BaseAsyncTask
{
	String current_date;
	String report_time;

	/**
	 * コンストラクタ
	 * @param context
	 * @param callbacks
	 */
	public PostReceiptReportAsyncTask(Context context, AsyncTaskCallbacks callbacks)
	{
		super(context, callbacks);

		request_code = 326;
	}

	@Override
	protected int preProc(String... params)
	{
		// Only an empty array is answered with 100; otherwise at least car number and driver must
		// be present.
		if(params.length == 0)
			return 100;

		car_no = params[0];
		driver = params[1];

		return 0;
	}

	@Override
	protected int mainProc()
	{
		Date date = new Date();
		HttpCommand command = new HttpCommand(car_no, driver);
		try {
			// The stored baggage must be a JSON array of objects with "number" and "code"; every
			// entry is sent with transport type 1, status 32 and the company and shipper base ids
			// from AppInfo.
			JSONArray receiptList = new JSONArray(RunInfo.getInstance().getbaggage());
			JSONArray orders = new JSONArray();
			int companyBaseId = AppInfo.getInstance().getCompanyBaseId();
			int shipperBaseId = AppInfo.getInstance().getShipperBaseId();
			for(int i = 0; receiptList.length() > i; i++) {
				JSONObject receipt = receiptList.getJSONObject(i);
				JSONObject order = new JSONObject();
				try {
					receipt.getString("number");
				} catch(NumberFormatException e) {
					OperationLog.getInstance().exception(e);
				}
				order.put("number", receipt.getString("number"));
				order.put("code", receipt.getString("code"));
				order.put("transport_type", 1);
				order.put("status", 32);
				order.put("company_base_id", companyBaseId);
				order.put("shipper_base_id", shipperBaseId);
				orders.put(order);
			}
			try {
				date = Utility.convertDate(run_info.getCurrentDate());
			} catch (ParseException e) {
				OperationLog.getInstance().exception(e);
            }
			// If the current date fails to parse, today's date is sent.
			String time = Utility.formatDateParse(date) + " " + Utility.getTime();

			// Only demo mode 0 posts; any other value skips the request and the method ends with
			// 0.
			if(mode_info.getDemoMode() == 0)
			{
				int result = command.post_receipt_report(orders.toString(), RunInfo.getInstance().getLatitude(),
						RunInfo.getInstance().getLongitude(), RunInfo.getInstance().getAccuracy(), time, String.valueOf(companyBaseId), String.valueOf(shipperBaseId));

				// A non-zero code from the post is returned as is, without reading the response.
				if (result != 0)
					return result;

				// Once the post succeeds, the result is that of merging its response.
				return parseResponse(command.get_http_response());
			}
		} catch (JSONException e) {
			// A JSONException from the stored list or the built orders is logged, and the method
			// still returns 0.
			OperationLog.getInstance().exception(e);
		}

		return 0;
	}

	@Override
	protected int termProc()
	{
		return 0;
	}

	@Override
	protected int parseResponse(Response http_response)
	{
		// A missing response gives 100, as does any exception while reading or merging the body.
		if(http_response == null)
			return 100;

		try
		{
			return setOrders(http_response.body().string());
		}
		catch (IOException e)
		{
			OperationLog.getInstance().exception(e);
		}
		catch (Exception exp)
		{
			OperationLog.getInstance().exception(exp);
		}

		return 100;
	}

	private int setOrders(String response)
	{
		DtbOrders dtb_orders = new DtbOrders(context);

		// 荷物引き受け情報抽出
		try
		{
			String stored_orders;
			// The stored orders come back as a JSON array string; null or empty leaves an empty
			// array, so every reply entry is inserted.
			stored_orders = dtb_orders.select();

			JSONArray stored_orders_json = new JSONArray();
			if(stored_orders != null && !"".equals(stored_orders)) {
				stored_orders_json = new JSONArray(stored_orders);
			}

			JSONObject response_process = new JSONObject(response);
			// An "error" key gives 100; a missing "response", or a missing "Distribution" in its
			// first entry, gives 402.
			if(response_process.has("error"))
				return 100;
			else if(!response_process.has("response"))
				return 402;



			JSONObject response_param = response_process.getJSONArray("response").getJSONObject(0);
			if(!response_param.has("Distribution"))
				return 402;

			JSONObject reply_orders = response_param.getJSONObject("Distribution");
			// Both baggage lists are cleared once the response is checked, so an error response
			// leaves them as they were.
			RunInfo.getInstance().setBaggageClear();
			RunInfo.getInstance().setbaggagetmpClear();
			for(int count = 0; count < reply_orders.length(); count++) {
				// Distribution entries are keyed "1", "2" and so on up to its length; a gap
				// throws, which ends with 100 after earlier rows were written and the lists
				// cleared.
				JSONObject info = reply_orders.getJSONObject(String.valueOf(count + 1));
				boolean update_flag = false;
				// A reply entry matches a stored order only when both order_id and distribution_id
				// are equal; e.g. stored (5, 1) and reply (5, 2) do not match, so the reply is
				// inserted.
				for (int stored_index = 0; stored_index < stored_orders_json.length(); stored_index++) {
					JSONObject order_obj = stored_orders_json.getJSONObject(stored_index);
					if(order_obj.getInt("order_id") == info.getInt("order_id")
							&& order_obj.getInt("distribution_id") == info.getInt("distribution_id")) {
						update_flag = true;
						break;
					}
				}

				if(update_flag) {
					// Text fields go through sqlEscapeString so quotes in them stay inside the SQL
					// literals; ids, type and status are written as integers from getInt.
					dtb_orders.update("update dtb_orders set order_no = " + DatabaseUtils.sqlEscapeString(info.getString("order_no"))
							+", transport_type = " + info.getInt("transport_type") + ", status = " + info.getInt("status") + ", regist_time = " + DatabaseUtils.sqlEscapeString(info.getString("regist_time"))
							+", loaded_time = " + DatabaseUtils.sqlEscapeString(info.getString("loaded_time")) + ", start_time = " + DatabaseUtils.sqlEscapeString(info.getString("start_time")) + ", unloaded_time = " + DatabaseUtils.sqlEscapeString(info.getString("unloaded_time"))
							+" where order_id = " + info.getInt("order_id") + " and distribution_id = " + info.getInt("distribution_id"));
				} else {
					dtb_orders.insert("INSERT INTO dtb_orders ( "
							+" `order_id`, `distribution_id`"
							+" , `order_no`, `transport_type` , `status`, `regist_time` "
							+" , `loaded_time` , `start_time` , `unloaded_time`"
							+") VALUES ( "
							+info.getInt("order_id")+","+info.getInt("distribution_id")
							+", "+DatabaseUtils.sqlEscapeString(info.getString("order_no"))+","+info.getInt("transport_type")+","+info.getInt("status")
							+", "+DatabaseUtils.sqlEscapeString(info.getString("regist_time"))+", "+DatabaseUtils.sqlEscapeString(info.getString("loaded_time"))
							+", "+DatabaseUtils.sqlEscapeString(info.getString("start_time")) + ", "+DatabaseUtils.sqlEscapeString(info.getString("unloaded_time"))
							+") ");
				}
				// An order number is added to the baggage list only if it is not already there and
				// its report number is above 0; e.g. report_number 0 leaves it out.
				if(!RunInfo.getInstance().containsKeybaggage(info.getString("order_no"))) {
					if(info.getInt("report_number") > 0) {
						RunInfo.getInstance().setbaggage(info.getString("order_no"), info.getInt("report_number"));
					}
				}
			}

			// Runs only after every entry is merged; a failure on any entry skips this save.
			run_info.save();
		}
		catch (JSONException e)
		{
			OperationLog.getInstance().exception(e);
			return 100;
		}



		return 0;

	}
}
