package jp.valvavel.ninow2.Common;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.valvavel.ninow2.Data.Config.AppInfo;

import timber.log.Timber;

/**
 * Timber tree that appends each line to an app-private file named by AppInfo.getLogPath(). init()
 * must run before the first log call, because log() uses context.
 */
public class ReleaseTree extends Timber.Tree {

    Context context;
    AppInfo app_info = AppInfo.getInstance();
    public void init(Context context){
        this.context = context;
    }

    private void initTimber(){
        Timber.plant(new ReleaseTree());
    }

    /**
     * Each line reads "date,P/Class(line:N), message". For example, a debug call gives
     * "…,D/a.b.C(line:42), text".
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String date = Utility.getNow();
        String separator = System.getProperty("line.separator");
        String p = "O";
        // Priorities 3 to 6 are android.util.Log DEBUG, INFO, WARN and ERROR. Any other level,
        // such as VERBOSE or ASSERT, keeps "O".
        switch (priority){
            case 3:
                p = "D"; //LOG_DEB:
                break;
            case 4:
                p = "I"; //LOG_INFO:
                break;
            case 5:
                p = "W"; //LOG_WARN:
                break;
            case 6:
                p = "E"; //LOG_ERROR:
                break;
        }
        StackTraceElement[] stackTraces = new Throwable().getStackTrace();
        //メソッド呼び出し元 のStackTraceElement
        String location = this.getCallerInfo(stackTraces);

        try {
            String path =  app_info.getLogPath();
            // The file is opened in append mode and closed on every call, so earlier lines are
            // kept. A failure to open or write is printed and never rethrown.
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
            e.printStackTrace();
        }

    }

    /**
     * Reads the sixth frame of a trace taken inside log(). It returns "" when the trace is shorter
     * than that.
     */
    private String getCallerInfo(StackTraceElement[] stackTraceElements) {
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
