/*
 * Fetches a status string from a URL template filled with the app API key and hands it to an
 * IStatusModelCallback. doInBackground runs the request on a worker thread, and loadHttpResponse
 * prepares it with a no-cache header, sends it and reads the body, always closing the connection.
 * Exceptions are published to onProgressUpdate, which wraps them with the URL for
 * onStatusException, and onPostExecute delivers the body or null.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IStatusModelCallback;

public class StatusTask extends EndpointTask<String> {
    protected IStatusModelCallback mStatusListener = null;
    private String mStatusURL;

    public StatusTask(IStatusModelCallback listener) {
        mStatusListener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        super.doInBackground(args);

        // Index 0 holds the retry count that retry() supplies, and the URL follows at index 1.
        mStatusURL = args[1];

        String res = null;
        try {
            if (mStatusURL != null) {
                res = loadHttpResponse();
            }
        } catch (Exception e) {
            publishProgress(e);
        }
        return res;
    }

    private String loadHttpResponse() throws Exception {
        try {
            return (prepareHttpURLConnection() &&
                    super.getRequest()) ?
                    super.getResponse() :
                    null;
        } finally {
            super.closeConnection();
        }
    }

    private boolean prepareHttpURLConnection() throws Exception {
        boolean isSuccess = super.prepareHttpURLConnection(
                String.format(mStatusURL, Preferences.GetAppAPIKey()), null);
        if(isSuccess){
            setRequestProperty("Cache-Control", "no-cache");
        }
        return isSuccess;
    }

    @Override
    protected void retry() throws Exception {
        // A retry needs both isAuthorized() and isRetryable(), and it reuses the listener and the
        // unformatted URL so the key is filled in again.
        if (isAuthorized() && isRetryable()) {
            new StatusTask(mStatusListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{
                                    String.valueOf(super.getRetryCount()),
                                    mStatusURL});
        }
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (mStatusListener != null &&
                args[0] instanceof Exception) {
            mStatusListener.onStatusException(
                    new Exception(
                            getURL() == null ?
                                    "" :
                                    String.format("\n\nURL: %s", getURL()),
                            (Exception) args[0]));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mStatusListener != null) {
            mStatusListener.onStatusResult(result);
        }
    }
}
