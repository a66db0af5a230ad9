/*
 * Uploads the app's log file with a header of device and app details. mainProc reads the file
 * named in app settings, prepends Build fields, version, UUID, server and send time, and posts the
 * whole text. After a successful post outside demo mode it deletes the file named "log.txt".
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

public class PostLogsAsyncTask extends BaseAsyncTask {

    private String log_path;

    public PostLogsAsyncTask(Context context, AsyncTaskCallbacks ac) {
        super(context, ac);

        request_code = 990;
    }

    @Override
    protected int preProc(String... params) {
        if(params.length == 0) {
            return 100;
        }
        car_no = params[0];
        driver = params[1];
        latitude = Double.parseDouble(params[2]);
        longitude = Double.parseDouble(params[3]);
        accuracy = Float.parseFloat(params[4]);
        // Stored here but overwritten in mainProc by the path from app_info.
        log_path = params[5];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand hc = new HttpCommand(car_no, driver);

        String log_message = "";
        log_path = app_info.getLogPath();
        // With an empty path no file is read, and an empty message is still posted.
        if (!"".equals(log_path)) {
            try {
                // openFileInput opens a file in the app's private files directory. A missing file
                // throws FileNotFoundException, caught below, so log_message stays empty.
                FileInputStream fin = context.openFileInput(log_path);
                // read file
                BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

                StringBuilder builder = new StringBuilder();
                String textLine;

                // The header uses bracketed labels with tab padding, then the file's lines follow.
                builder.append("[Machine Info]-----------------------------------------------\n");
                builder.append("[Maker]\t\t\t" + Build.MANUFACTURER + "\n");
                builder.append("[Model]\t\t\t" + Build.MODEL + "\n");
                builder.append("[Product]\t\t" + Build.PRODUCT + "\n");
                builder.append("[BaseOS]\t\t" + Build.VERSION.BASE_OS + "\n");
                builder.append("[Version]\t\t" + Build.VERSION.RELEASE + "\n");
                builder.append("[CodeName]\t\t" + Build.VERSION.CODENAME + "\n");
                builder.append("[Memory]\t\t" + Utility.getTotalMemory(context) + "Byte" + "\n");
                builder.append("[Application Info]-------------------------------------------\n");
                builder.append("[application]\t" + "Ninow2" + "\n");
                builder.append("[Version]\t\t" + app_info.getVersion() + "\n");
                builder.append("[UUID]\t\t\t" + app_info.getUUID() + "\n");
                builder.append("[Settings]---------------------------------------------------\n");
                builder.append("[Server]\t\t" + app_info.getServerName() + "\n");
                builder.append("[SendTime]\t\t" + Utility.getNow() + "\n");
                builder.append("-------------------------------------------------------------\n");

                // readLine strips line endings, so each line is terminated again with "\n".
                while (( textLine = br.readLine()) != null) {
                    builder.append(textLine + "\n");
                }
                log_message = builder.toString();

            }catch(IOException e) {
                // log_message is set only after the whole read, so a read failure leaves it empty
                // and the post still goes ahead.
                e.printStackTrace();
            }
        }

        int ret = 0;
        // In demo mode nothing is sent, the file is kept, and 0 is returned.
        if (mode_info.getDemoMode() == 0) {
            ret = hc.post_logs(log_message);

            // ログ送信成功
            if (ret == 0) {
                // ログファイルを削除
                context.deleteFile("log.txt");
            }
        }

        return ret;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
