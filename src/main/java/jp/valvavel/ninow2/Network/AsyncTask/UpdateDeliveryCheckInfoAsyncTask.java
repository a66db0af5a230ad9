/*
 * Applies check flags from a JSON array to matching order rows, then refreshes run_info's delivery
 * list and detail order from the table. Each entry becomes one UPDATE keyed by order_id and
 * distribution_id. A bad entry is logged and skipped, and the rest still apply. mainProc always
 * returns 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送チェック情報更新タスク
 */
public class UpdateDeliveryCheckInfoAsyncTask extends BaseAsyncTask{
	private String list;

	public UpdateDeliveryCheckInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 420;
	}

	@Override
	protected int preProc(String... params) {
		if (params.length == 0)
			return 100;

		list = params[0];

		return 0;
	}

	@Override
	protected int mainProc() {
		JSONArray checkInfos = new JSONArray();

		// An unparsable list is logged and treated as empty, so no rows change but the refresh
		// still runs.
		try {
			checkInfos = new JSONArray(list);
		} catch (Exception e) {
			OperationLog.getInstance().exception(e);
		}

		DtbOrders db = new DtbOrders(context);
		for (int i = 0; i < checkInfos.length(); i++){
			try {
				db.update(getUpdateStatement(checkInfos.getJSONObject(i)));
			}catch (JSONException e){
				OperationLog.getInstance().exception(e);
			}
		}

		db.close();

		// 配送DB再取得
		db = new DtbOrders(context);
		String delivery_list = db.select();
		run_info.setDeliveryList(delivery_list);

		// 詳細配送情報更新
		db = new DtbOrders(context);
		String detail_order = run_info.getDetailOrderInfo();
		int id = 0;
		// The stored detail may be an array, as ShowScheduleDetailAsyncTask stores it, so its
		// first element is used. An empty or invalid value leaves id at 0.
		try {
			if (!detail_order.isEmpty() && detail_order.substring(0, 1).equals("[")) {
				JSONArray detail_order_array = new JSONArray(detail_order);
				detail_order = detail_order_array.get(0).toString();
			}
			JSONObject detail_order_json = new JSONObject(detail_order);
			id = detail_order_json.getInt("id");
		} catch (JSONException e) {
			OperationLog.getInstance().exception(e);
		}
		String order = db.select2("_id = " + id);
		run_info.setDetailOrderInfo(order);
		run_info.save();

		return 0;
	}

	/**
	 * Example: order_id 5, distribution_id 2, is_receipt_payment 1, is_recycle 1 and the other
	 * flags 0 give "update dtb_orders SET is_receipt_payment = 1, is_trade_in = 0, trade_in_num =
	 * 0, is_exchange = 0, is_recycle = 1 where `order_id` = 5 and `distribution_id` = 2". Any
	 * missing key returns an empty string.
	 */
	private String getUpdateStatement(JSONObject json){
		int is_exchange;
		int is_receipt_payment;
		int is_recycle;
		int is_trade_in;
		int trade_in_num;
		String where;

		try {
			where = " where `order_id` = " + json.getLong("order_id") + " and `distribution_id` = " + json.getLong("distribution_id");
			is_receipt_payment = json.getInt("is_receipt_payment");
			is_trade_in = json.getInt("is_trade_in");
			trade_in_num = json.getInt("trade_in_num");
			is_exchange = json.getInt("is_exchange");
			is_recycle = json.getInt("is_recycle");
		} catch (JSONException e) {
			OperationLog.getInstance().exception(e);
			return "";
		}

		return "update dtb_orders" +
				" SET is_receipt_payment = " + is_receipt_payment + ", is_trade_in = " + is_trade_in + ", " +
				"trade_in_num = " + trade_in_num + ", is_exchange = " + is_exchange + ", is_recycle = " + is_recycle +
				where;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
