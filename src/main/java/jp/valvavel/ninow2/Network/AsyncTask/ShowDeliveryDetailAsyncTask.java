/*
 * Loads one delivery's detail into run_info: the order row for the given local ID, its photos, its
 * latest signature and its media records. The photo list also sets run_info's image sequence
 * number to one past the value getSeqNo reads from it, for the next photo taken.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbMedias;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 配送詳細表示タスク
 */
public class ShowDeliveryDetailAsyncTask extends BaseAsyncTask{
	private int id;

	public ShowDeliveryDetailAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 402;
	}

	@Override
	protected int preProc(String... params) {
		if (params.length == 0)
			return 100;

		// params[0] must be an integer string, or parseInt throws.
		id = Integer.parseInt(params[0]);

		return 0;
	}

	@Override
	protected int mainProc() {
		// 指定IDの配送情報を取得
		DtbOrders db = new DtbOrders(context);
		String orders = db.select2("`_id` = " + id);
		db.close();

		int order_id = 0;
		try {
			// If the row is missing or lacks order_id, the JSONException is logged and order_id
			// stays 0, and the queries below run with 0.
			JSONArray orders_arr = new JSONArray(orders);
			order_id = orders_arr.getJSONObject(0).getInt("order_id");
		} catch (JSONException e) {
			OperationLog.getInstance().exception(e);
		}

		String strJPG = "order_id = " + order_id + " and image_type = 1";
		// Only the most recent signature by create_time is kept.
		String strSign = "order_id = " + order_id + " and image_type = 2 ORDER BY create_time DESC LIMIT 1";
		String strMedia = "order_id = " + order_id;

		// 配送番号写真
		DtbImages imgDb = new DtbImages(context);
		String pictureList = imgDb.select2(strJPG);
		// 新規写真追加時のseq_noをセット
		int intMaxSeqNo = imgDb.getSeqNo(pictureList) + 1;
		run_info.setPictureList(pictureList);
		run_info.setImageSeqNo(intMaxSeqNo);
		imgDb.close();

		// サイン
		imgDb = new DtbImages(context);
		String signList = imgDb.select2(strSign);
		imgDb.close();
		run_info.setSign(signList);

		// 取扱
		DtbMedias mediaDb = new DtbMedias(context);
		String mediaList = mediaDb.select2(strMedia);
		mediaDb.close();
		run_info.setMediaList(mediaList);

		run_info.save();

		return 0;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
