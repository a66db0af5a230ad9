/*
 * Listener contract: a task reports its result code when it finishes, or its request id when it is
 * cancelled.
 */
package jp.valvavel.ninow2.Network.Core;

public interface AsyncTaskCallbacks {

    public void onTaskFinished(int id, int result_code);
    public void onTaskCancelled(int request_id);
}
