/*
 * Asks the server to update course info for a delivery date and instruct number. preProc reads
 * seven values like the report tasks, but mainProc sends only delivery_date and instruct_no. No
 * demo-mode check is made, so the request is sent in either mode. Success always yields 0 because
 * parseResponse returns 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import com.squareup.okhttp.Response;

import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 配送コース情報更新タスク
 */
public class UpdateCourseInfoAsyncTask extends BaseAsyncTask{
	// パラメータ
	private String delivery_date;
	private String instruct_no;

	public UpdateCourseInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 291;
	}

	@Override
	protected int preProc(String... params) {
		if (params.length == 0)
			return 100;

		car_no = params[0];
		driver = params[1];
		latitude = Double.parseDouble(params[2]);
		longitude = Double.parseDouble(params[3]);
		accuracy = Float.parseFloat(params[4]);
		delivery_date = params[5];
		instruct_no = params[6];

		return 0;
	}

	@Override
	protected int mainProc() {
		HttpCommand command = new HttpCommand(car_no, driver);

		int ret = command.update_course_info(delivery_date, instruct_no);

		if (ret == 0){
			Response res = command.get_http_response();
			return parseResponse(res);

		} else {

			return ret;
		}
	}

	@Override
	protected int parseResponse(Response response) {
		return 0;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
