/*
 * Starts the working day. It first uploads the app's log file with a device and settings header,
 * then posts a type "1" work report. A failed log upload returns before the start time is recorded
 * or reported. The start time is saved to run_info before the report is posted. In demo mode
 * neither post is made, so only the start time is recorded and the result is 0.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.os.Build;

import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

/**
 * 業務開始報告送信タスク
 */
public class PostWorkStartAsyncTask extends BaseAsyncTask {
	// パラメータ
	String current_date;
	String report_time;

	public PostWorkStartAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 101;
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
		// current_date comes from the caller here, not from run_info as in the other report tasks.
		current_date = params[5];

		return 0;
	}

	@Override
	protected int mainProc() {
		HttpCommand command = new HttpCommand(car_no, driver);

		// ログ送信
		int ret = 0;
		String log_msg = "";
		String log_path = app_info.getLogPath();
		// An empty log path skips the upload entirely, and log_msg stays empty.
		if ( !("".equals(log_path)) ){
			try{
				StringBuilder sb = new StringBuilder();

				sb.append( "[Machine Info]-----------------------------------------------\n" );
				sb.append( "[Maker]\t\t\t" + Build.MANUFACTURER + "\n" );
				sb.append( "[Model]\t\t\t" + Build.MODEL + "\n" );
				sb.append( "[Product]\t\t" + Build.PRODUCT + "\n" );
				sb.append( "[BaseOS]\t\t" + Build.VERSION.BASE_OS + "\n" );
				sb.append( "[Version]\t\t" + Build.VERSION.RELEASE + "\n" );
				sb.append( "[CodeName]\t\t" + Build.VERSION.CODENAME + "\n" );
				sb.append( "[Memory]\t\t" + Utility.getTotalMemory(context) + "Byte" + "\n" );
				sb.append( "[Application Info]-------------------------------------------\n" );
				sb.append( "[application]\tNinow2\n" );
				sb.append( "[Version]\t\t" + app_info.getVersion() + "\n" );
				sb.append( "[UUID]\t\t\t" + app_info.getUUID() + "\n" );
				sb.append( "[Settings]---------------------------------------------------\n" );
				sb.append( "[User]\t\t\t" + app_info.getUserName() + "\n" );
				sb.append( "[Driver]\t\t" + app_info.getDriverId() + ", " + app_info.getDriverName() + "\n" );
				sb.append( "[Truck]\t\t\t" + app_info.getCarId() + ", " + app_info.getCarNo() + "\n" );
				sb.append( "[Server]\t\t" + app_info.getServerName() + "\n" );
				sb.append( "[SendTime]\t\t" + Utility.getNow() + "\n");
				sb.append( "-------------------------------------------------------------\n" );

				// ログファイル読み込み
				if (Utility.fileExists(context, log_path)){
					FileInputStream file = context.openFileInput(log_path);

					BufferedReader reader = new BufferedReader(new InputStreamReader(file, "UTF-8"));
					String buf;

					while ((buf = reader.readLine()) != null)
						sb.append(buf + "\n");

					log_msg = sb.toString();
				}else{
					sb.append("Log is None\n");
				}

			}catch(IOException e){
				// The IOException is logged. If it happens before log_msg is set, the upload is
				// skipped.
				OperationLog.getInstance().exception(e);
			}
		}

		if (mode_info.getDemoMode() == 0 && log_msg.length() > 0){
			ret = command.post_logs(log_msg);

			// A failed upload returns its code before the work report. After a successful upload
			// the file named log.txt is deleted.
			if (0 != ret) {
				return ret;
			} else {
				// ログ送信完了後ログをクリア
				context.deleteFile("log.txt");
			}
		}

		report_time = Utility.getNow();

		// 業務開始報告による配送状況更新
		run_info.setWorkStartTime(report_time);
		run_info.save();

		if (mode_info.getDemoMode() == 0) {
			ret = command.post_work_report("1", latitude, longitude, accuracy, current_date, report_time);

			// On success the response goes to parseResponse, which in this class always returns 0.
			if (ret == 0) {
				Response res = command.get_http_response();
                ret = parseResponse(res);
			} else {
				return ret;
			}
		}
		run_info.save();

		return ret;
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
