/*
 * Sends a next-delivery request and stores the route it returns. preProc takes eight string values
 * and mainProc posts them through HttpCommand. parseResponse reads the reply body into
 * setDeliveryList, which writes every route entry to the orders table and keeps the whole list as
 * a JSON array string in run_info.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送順リクエスト取得クラス
 */
public class PostNextDeliveryAsyncTask extends BaseAsyncTask
{
	private String current_date = "";
	private String instruct_no = "";
	private int transmission_order_no;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param callbacks コールバック
	 */
	public PostNextDeliveryAsyncTask(Context context, AsyncTaskCallbacks callbacks)
	{
		super(context, callbacks);
		request_code = 312;
	}

	@Override
	protected int preProc(String... params)
	{
		// Only an empty array is answered with 100. Any other array must hold at least eight
		// entries, in this order: car number, driver, latitude, longitude, accuracy, date,
		// instruct number and transmission order number, and the numeric ones must parse.
		if(params.length == 0)
			return 100;

		car_no = params[0];
		driver = params[1];
		latitude = Double.parseDouble(params[2]);
		longitude = Double.parseDouble(params[3]);
		accuracy = Float.parseFloat(params[4]);
		current_date = params[5];
		instruct_no = params[6];
		transmission_order_no = Integer.parseInt(params[7]);
		return 0;
	}

	@Override
	protected int mainProc()
	{
		HttpCommand command = new HttpCommand(car_no, driver);
		return command.post_next_delivery(current_date, instruct_no, transmission_order_no);
	}

	@Override
	protected int parseResponse(Response http_response)
	{
		if(http_response == null)
			return 100;

		try
		{
			// The code from setDeliveryList is passed on. If reading the body throws, the
			// exception is logged and 100 is returned.
			int result = setDeliveryList(http_response.body().string());
			return result;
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

	/**
	 * レスポンスから配送順情報を取り出す
	 * @param response response
	 * @return result
	 */
	private int setDeliveryList(String response)
	{
		DtbOrders orders_dao = new DtbOrders(context);
		try
		{
			JSONObject result = new JSONObject(response);
			// An "error" key gives 100; a reply without "response", or without "Route" in the
			// first response entry, gives 402.
			if(result.has("error"))
				return 100;

			if(!result.has("response"))
				return 402;

			JSONObject response_param = result.getJSONArray("response").getJSONObject(0);
			if(!response_param.has("Route"))
				return 402;

			JSONArray route = response_param.getJSONArray("Route");
			// Each entry is appended with a trailing comma and inserted as a row; e.g. entries {a}
			// and {b} give "[{a},{b}," which the trim below turns into "[{a},{b}]", and an empty
			// Route gives "[]".
			String json = "[";
			for(int cnt = 0 ; cnt < route.length() ; ++cnt)
			{
				JSONObject order = route.getJSONObject(cnt);
				json += order.toString() + ",";
				orders_dao.insert(orders_dao.getInsertStatement(order));
			}

			if(json.endsWith(","))
				json = json.substring(0, json.length() -1);

			json += "]";
			run_info.setDeliveryList(json);
		}
		catch (JSONException e)
		{
			// A malformed body or missing key is logged and gives 100, and rows inserted before
			// the failing entry stay in the table.
			OperationLog.getInstance().exception(e);
			return 100;
		}

		return 0;
	}

	@Override
	protected int termProc()
	{
		return 0;
	}
}
