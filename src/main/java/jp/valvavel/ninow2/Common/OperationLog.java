/*
 * A singleton front over Timber for debug messages tagged by class and method, by tag, or as SQL;
 * each one is written only when AppInfo's log flag equals 1.
 */
package jp.valvavel.ninow2.Common;


import java.util.Arrays;

import jp.valvavel.ninow2.Data.Config.AppInfo;

import timber.log.Timber;

public class OperationLog {

    public static OperationLog instance = new OperationLog();

    public static OperationLog getInstance(){
        return instance;
    }

    public void log(String tag, String msg){
        // Any other flag value, including 0, drops the message. The flag is read on every call, so
        // a change takes effect at once.
        if (AppInfo.getInstance().getIsLog() == 1) {
            Timber.d("["+tag+"]"+msg);
        }
    }
    public void d(String clazz, String method, String msg){
        if (AppInfo.getInstance().getIsLog() == 1) {
            Timber.d("["+clazz+"."+method+"]"+msg);
        }
    }

    public void task(String clazz, String method, String msg){
        if (AppInfo.getInstance().getIsLog() == 1) {
            Timber.d("["+clazz+"."+method+"]"+msg);
        }
    }

    public void sql(String msg){
        if (AppInfo.getInstance().getIsLog() == 1) {
            Timber.d("[SQL]%s", msg);
        }
    }

    public void sql(String msg, String prm){
        if (AppInfo.getInstance().getIsLog() == 1) {
            Timber.d("[SQL]%s\n[PRM]%s", msg, prm);
        }
    }

    /**
     * Exceptions bypass the flag: the stack trace goes to Timber at error level and is also
     * printed to standard error.
     */
    public void exception(Exception e){
        Timber.e("[ERR]%s", Arrays.toString(e.getStackTrace()));
        e.printStackTrace();
    }

}
