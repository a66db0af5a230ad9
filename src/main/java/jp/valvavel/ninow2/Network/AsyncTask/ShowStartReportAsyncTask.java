/*
 * Prepares the list screen: deletes every order row with status below 20, then reloads all
 * remaining rows into run_info's delivery list. Parameters are ignored and preProc always returns
 * 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

/**
 * 業務開始報告→一覧画面前のDB更新処理
 */
public class ShowStartReportAsyncTask extends BaseAsyncTask{

	public ShowStartReportAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 310;
	}

	@Override
	protected int preProc(String... params) {

		return 0;
	}

	@Override
	protected int mainProc() {
		// 配送DB初期化（ステータスが20未満のレコードを削除）
		DtbOrders orders = new DtbOrders(context);
        // The delete runs before the select, so the reloaded list already excludes those rows.
        orders.delete("delete from dtb_orders where status < 20");

		// 配送DB再取得
		String delivery_list = orders.select();
		run_info.setDeliveryList(delivery_list);
		orders.close();
		return 0;
	}

	@Override
	protected int termProc() {

		return 0;
	}
}
