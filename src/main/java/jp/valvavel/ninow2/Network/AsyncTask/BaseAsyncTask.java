/*
 * Adds nothing of its own. The constructor only passes the context and callback up, so subclasses
 * get BaseSyncInfoAsyncTask's behaviour unchanged.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

/**
 * Base of the tasks: BaseSyncInfoAsyncTask's lifecycle (progress dialog; preProc, mainProc,
 * termProc; the callback told the request code and result), without its own syncInfo.
 */
public class BaseAsyncTask extends BaseSyncInfoAsyncTask {
    public BaseAsyncTask(Context context, AsyncTaskCallbacks callback) {
        super(context, callback);
    }
}
