/*
 * A Timber tree that appends each log call as one line to an app-private file named by AppInfo's
 * log path. Each line starts with a timestamp, a one-letter level and the caller's class and
 * source line. init must supply a Context before the first log call, because writing goes through
 * that context. The file is opened in append mode and closed on every call, so lines build up
 * across calls.
 */
package jp.valvavel.ninow2.Common;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.valvavel.ninow2.Data.Config.AppInfo;

import timber.log.Timber;

public class ReleaseTree extends Timber.Tree {

    Context context;
    AppInfo app_info = AppInfo.getInstance();
    public void init(Context context){
        this.context = context;
    }

    private void initTimber(){
        Timber.plant(new ReleaseTree());
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String date = Utility.getNow();
        String p = "O";
        // Levels other than the four below, such as VERBOSE or ASSERT, keep "O".
        switch (priority){
            case Log.DEBUG:
                p = "D"; //LOG_DEB:
                break;
            case Log.INFO:
                p = "I"; //LOG_INFO:
                break;
            case Log.WARN:
                p = "W"; //LOG_WARN:
                break;
            case Log.ERROR:
                p = "E"; //LOG_ERROR:
                break;
        }
        // A Throwable created here captures the current call stack, and getCallerInfo picks the
        // caller's frame out of it.
        StackTraceElement[] stackTraces = new Throwable().getStackTrace();
        //メソッド呼び出し元 のStackTraceElement
        String location = this.getCallerInfo(stackTraces);

        try {
            String path =  app_info.getLogPath();
            OutputStream outputStream = context.openFileOutput(path, Context.MODE_APPEND);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream,"UTF-8");
            PrintWriter printWriter =  new PrintWriter(outputStreamWriter);
            // Write the string to the file
            String log = date + "," + p + "/" + location + ", " + message +"\n";
            printWriter.append(log);
            /* ensure that everything is
             * really written out and close */
            printWriter.close();
            outputStream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Write failures are only printed, so a log call never passes an IOException on to its
            // caller.
            e.printStackTrace();
        }

    }

    private String getCallerInfo(StackTraceElement[] stackTraceElements) {
        // Index 5 assumes a fixed number of frames between the logging caller and this method. A
        // shorter stack gives an empty location.
        if (stackTraceElements == null || stackTraceElements.length < 6) {
            return "";
        }

        final StackTraceElement myself = stackTraceElements[5];
        final String fileName = myself.getClassName();
        fileName.substring(0, fileName.lastIndexOf("."));
        int lineNumber = myself.getLineNumber();
        return fileName + "(line:" + lineNumber + ")";
    }

}
