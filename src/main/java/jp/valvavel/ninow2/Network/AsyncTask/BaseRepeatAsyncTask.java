/*
 * Runs a repeated background job behind a modal horizontal progress dialog and reports the outcome
 * to an AsyncTaskCallbacks listener. doInBackground calls preProc once. It then runs max_count
 * rounds, each calling getParams, then mainProc only while the latest status is zero, then
 * termProc. The dialog is built in onPreExecute, updated in onProgressUpdate and dismissed in
 * onPostExecute, which passes request_code and the last mainProc result to the callback.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.squareup.okhttp.Response;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

public class BaseRepeatAsyncTask extends AsyncTask<String, Integer, Long>  implements DialogInterface.OnCancelListener{

    /**
     * Set in doInBackground as three steps per round plus one, so max_count 2 gives 7.
     */
    protected int max_step;
    /**
     * Never assigned here, so a subclass or preProc must set it before the loop; at 0 no round
     * runs and only progress 100 is published.
     */
    protected int max_count;
    protected String car_no;
    protected String driver;
    protected double longitude;
    protected double latitude;
    protected float accuracy;

    protected ProgressDialog dialog;
    protected Context context;
    protected AsyncTaskCallbacks callback;
    /**
     * request_code identifies this task to the callback on both finish and cancel; result is the
     * code handed to onTaskFinished.
     */
    protected int request_code;
    protected int result;

    protected AppInfo app_info;
    protected RunInfo run_info;
    protected ModeInfo mode_info;


    /**
     * コンストラクタ
     *
     * @param context
     * @param callback
     */
    public BaseRepeatAsyncTask(Context context, AsyncTaskCallbacks callback) {
        this.context = context;
        this.callback = callback;
        request_code = 0;
        result = 0;

        app_info = AppInfo.getInstance();
        run_info = RunInfo.getInstance();
        mode_info = ModeInfo.getInstance();
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setTitle( "情報" );
        dialog.setMessage( "通信中です。しばらくお待ちください。" );
        dialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
        // The back key cannot dismiss the dialog, so onCancel runs only if something calls cancel
        // on the dialog itself.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(this);
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.show();
    }

    @Override
    protected Long doInBackground(String... params) {

        // preProc's status decides whether mainProc runs in the first round.
        long rtn = preProc(params);

        max_step = max_count * 3 + 1;
        float step = 1 / max_step;

        publishProgress((int)(step * 100));
        for (int cnt = 0; cnt < max_count; cnt++) {

            // パラメータ取得処理（最初に行う処理）
            getParams(cnt);

            publishProgress((int)((1 / max_step + cnt) * 100.0));

            // メイン処理
            if (rtn == 0) {

                // result is overwritten in every round, so the callback sees only the last
                // mainProc value; a round that skips mainProc keeps the previous one.
                result = mainProc();
                publishProgress((int)((2 / max_step + cnt) * 100.0));
            }

            // 終了前の共通処理（最後に行う処理）
            rtn = termProc();
        }
        publishProgress(100);

        return rtn;
    }

    @Override
    protected void onProgressUpdate( Integer... values ) {
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Long aLong) {
        dialog.dismiss();
        callback.onTaskFinished(request_code, result);
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
        // callback gets onTaskCancelled and not onTaskFinished.
        cancel( true );
        arg0.dismiss();
        callback.onTaskCancelled(request_code);
    }

    /**
     * パラメータ取得処理（最初に行う処理）
     * @return
     */
    protected int getParams(int step) {
        // The hooks below return 0, so an unmodified subclass runs every step as a no-op success;
        // this class never calls parseResponse.
        return 0;
    }

    /**
     * メイン処理
     * @return
     */
    protected int mainProc() {
        return 0;
    }

    /**
     * レスポンス解析/セット処理
     * @param response
     * @return
     */
    protected int parseResponse(Response response) {
        return 0;
    }

    /**
     * 開始前の共通処理
     * @param params
     * @return
     */
    protected int preProc(String... params) {
        return 0;
    }

    /**
     * 終了前の共通処理
     * @return
     */
    protected int termProc() {
        return 0;
    }
}
