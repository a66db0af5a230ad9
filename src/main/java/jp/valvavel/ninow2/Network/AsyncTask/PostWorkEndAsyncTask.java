/*
 * Reports the end of the working day and, once the server accepts it, wipes the day's local data.
 * mainProc saves the end time in run_info first and then posts a type "2" work report. After that
 * it empties the orders, images, medias and transport record tables and resets run_info. Last, it
 * runs the clearIncrementID statement for each of those four tables. In demo mode the post and all
 * clearing are skipped, so local data stays and the result is 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbMedias;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbTransportRecords;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 業務終了報告送信タスク
 */
public class PostWorkEndAsyncTask extends BaseAsyncTask {
	// パラメータ
	String current_date;
	String report_time;

	public PostWorkEndAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 801;
		// Defaults to today. mainProc prefers run_info's current date when that is non-empty.
		current_date = Utility.getToday();
		report_time = "";
	}

	@Override
	protected int preProc(String... params) {
		if (params.length == 0)
			return 100;

		// Five values are read: car_no, driver, latitude, longitude and accuracy. An empty array
		// returns 100.
		car_no = params[0];
		driver = params[1];
		latitude = Double.parseDouble(params[2]);
		longitude = Double.parseDouble(params[3]);
		accuracy = Float.parseFloat(params[4]);

		return 0;
	}

	@Override
	protected int mainProc() {
		HttpCommand command = new HttpCommand(car_no, driver);

		if (!run_info.getCurrentDate().isEmpty())
			current_date = run_info.getCurrentDate();

		report_time = Utility.getNow();

		// 業務終了時刻を保存
		run_info.setWorkEndTime(report_time);
		run_info.save();

		int ret = 0;
		if (mode_info.getDemoMode() == 0) {
			// The local clearing below runs only once the server took the report, so a failed
			// post keeps the data for a retry.
			ret = command.post_work_report("2", latitude, longitude, accuracy, current_date, report_time);
			if (ret != 0) return ret;

			// 配送DBの全レコードを削除
			DtbOrders db_ord = new DtbOrders(context);
			db_ord.delete(db_ord.getDeleteStatment());
			db_ord.close();
            //run_infoの全フィールドを初期化
            run_info.clear();
            run_info.save();

            // 配送DBの全レコードを再度削除
			DtbOrders db_ord_2 = new DtbOrders(context);
			db_ord_2.delete(db_ord_2.getDeleteStatment());
			db_ord_2.close();
            //イメージDBを削除
            DtbImages db_img = new DtbImages(context);
            db_img.delete(db_img.getDeleteStatment());
            db_img.close();
            //メディアDBを削除
            DtbMedias db_media = new DtbMedias(context);
            db_media.delete(db_media.getDeleteStatment());
            db_media.close();
            //取扱DBを削除
            DtbTransportRecords db_tran = new DtbTransportRecords(context);
            db_tran.delete(db_tran.getDeleteStatment());
            db_tran.close();

			// This runs after all four tables are emptied, so each clearIncrementID statement
			// applies to an empty table.
			SQLiteTable sqliteTable = new SQLiteTable(context);
			sqliteTable.delete(sqliteTable.clearIncrementID("dtb_orders"));
			sqliteTable.delete(sqliteTable.clearIncrementID("dtb_images"));
			sqliteTable.delete(sqliteTable.clearIncrementID("dtb_medias"));
			sqliteTable.delete(sqliteTable.clearIncrementID("dtb_transport_records"));
			sqliteTable.close();
		}

		return ret;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
