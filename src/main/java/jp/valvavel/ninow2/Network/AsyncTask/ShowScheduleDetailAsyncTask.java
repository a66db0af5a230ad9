/*
 * Looks up orders by transmission_order_no, then stores the select2 result in run_info as the
 * detail order and saves it. UpdateDeliveryCheckInfoAsyncTask later reads that value and accepts
 * either an array or a single object.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

/**
 * 配送予定詳細表示タスク
 */
public class ShowScheduleDetailAsyncTask extends BaseAsyncTask {
	private int transmission_order_no;

	public ShowScheduleDetailAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 403;
	}

	@Override
	protected int preProc(String... params) {
		if (params.length == 0)
			return 100;

		// params[0] must parse as an int.
		transmission_order_no = Integer.parseInt(params[0]);

		return 0;
	}

	@Override
	protected int mainProc() {
		DtbOrders db = new DtbOrders(context);
		String order = db.select2("`transmission_order_no` = " + transmission_order_no);
		db.close();

		run_info.setDetailOrderInfo(order);
		run_info.save();

		return 0;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
