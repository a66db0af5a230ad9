package jp.valvavel.ninow2;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

import static org.robolectric.Shadows.shadowOf;

/** Runs a task to its end, as the app's main thread sees it, and records what its callback heard. */
class Tasks implements AsyncTaskCallbacks {
    final List<int[]> finished = new ArrayList<>();

    @Override
    public void onTaskFinished(int id, int result_code) {
        finished.add(new int[]{id, result_code});
    }

    @Override
    public void onTaskCancelled(int request_id) {
    }

    /** The task's result code. */
    int run(AsyncTask<String, ?, ?> task, String... params) throws Exception {
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return finished.get(finished.size() - 1)[1];
    }
}
