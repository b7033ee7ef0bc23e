package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.PredictiveTask;

/**
 * Requests the current predictive forecasters, optionally for one feed code, on the thread pool.
 */
public class PredictiveModelAdapter implements IPredictiveModel {

    private static final String URL = "https://api.forecast-host.example/predictive/forecasters/current?key=%s";

    private static final String URL_FEED_CODE = "https://api.forecast-host.example/predictive/forecasters/current?key=%s&feed_code=%s";

    private IPredictiveModelCallback mPredictiveListener = null;

    public PredictiveModelAdapter(IPredictiveModelCallback listener) {
        mPredictiveListener = listener;
    }

    @Override
    public void get(String etag, String feedCode) {
        // The etag is not part of the URL; the stored app API key is.
        String url = (TextUtils.isEmpty(feedCode) ? String.format(URL, Preferences.GetAppAPIKey()) : String.format(URL_FEED_CODE, Preferences.GetAppAPIKey(), feedCode));

        // The task's parameters are passed by position. The slots for filename and feed code are
        // given "" rather than null.
        new PredictiveTask(mPredictiveListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), url, etag, "", (TextUtils.isEmpty(feedCode) ? "" : feedCode));
    }

    @Override
    public void getAsset(String url, String filename, String id) {
        new PredictiveTask(mPredictiveListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), url, "", filename, (TextUtils.isEmpty(id) ? "" : id));
    }
}
