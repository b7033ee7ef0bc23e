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
    public void get(String key, String feedCode) {
        // The key argument is not used in the URL. The stored app API key is used instead.
        String url = (TextUtils.isEmpty(feedCode) ? String.format(URL, Preferences.GetAppAPIKey()) : String.format(URL_FEED_CODE, Preferences.GetAppAPIKey(), feedCode));

        // The task's parameters are passed by position. The slots for guid and feed code are given
        // "" rather than null.
        new PredictiveTask(mPredictiveListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), url, key, "", (TextUtils.isEmpty(feedCode) ? "" : feedCode));
    }

    @Override
    public void getAsset(String url, String guid, String key) {
        new PredictiveTask(mPredictiveListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), url, "", guid, (TextUtils.isEmpty(key) ? "" : key));
    }
}
