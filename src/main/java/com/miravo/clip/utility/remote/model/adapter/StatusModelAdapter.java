/*
 * Starts a StatusTask on the shared thread-pool executor, passing "0" and the status URL as
 * positional parameters; the task reports to the listener given at construction.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.StatusTask;

public class StatusModelAdapter implements IStatusModel {

    private static final String URL = "https://api.forecast-host.example/cfr/status?key=%s";

    private IStatusModelCallback mStatusListener = null;

    public StatusModelAdapter(IStatusModelCallback listener) {
        mStatusListener = listener;
    }

    @Override
    public void get() {
        new StatusTask(mStatusListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL);
    }
}
