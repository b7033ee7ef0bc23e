/*
 * Fetches a Play Store status string over HTTP on a worker thread and hands it to an
 * IPlaystoreStatusModelCallback. doInBackground reads the URL template, and loadHttpResponse
 * prepares the connection with a device-id header, sends the request through the EndpointTask
 * helpers and reads the body, closing the connection in every case. Failures travel through
 * publishProgress to onProgressUpdate, which wraps them for the listener's exception callback.
 * onPostExecute then delivers the result, which is null after any failure. retry() starts a fresh
 * task with the same listener and URL.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IPlaystoreStatusModelCallback;

public class PlayStoreStatusTask extends EndpointTask<String> {
    protected IPlaystoreStatusModelCallback mRegistrationStatusListener = null;
    private String mRegistrationStatusURL;

    public PlayStoreStatusTask(IPlaystoreStatusModelCallback listener) {
        mRegistrationStatusListener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        super.doInBackground(args);

        // Index 0 carries the retry count that retry() passes along, so this task's own argument
        // starts at index 1.
        mRegistrationStatusURL = args[1];

        String res = null;
        try {
            // A null URL skips the request entirely and the listener receives null.
            if (mRegistrationStatusURL != null) {
                res = loadHttpResponse();
            }
        } catch (Exception e) {
            publishProgress(e);
        }
        return res;
    }

    private String loadHttpResponse() throws Exception {
        try {
            // Short-circuit: if preparation fails, no request is sent and null is returned, and
            // exceptions still pass through finally before reaching doInBackground.
            return (prepareHttpURLConnection() && super.getRequest()) ?
                    super.getResponse() :
                    null;
        } finally {
            super.closeConnection();
        }
    }

    private boolean prepareHttpURLConnection() throws Exception {
        boolean res = super.prepareHttpURLConnection(
                String.format(mRegistrationStatusURL, Preferences.GetAppAPIKey()),
                false);
        if (res) {
            super.setRequestProperty("device-id", Preferences.GetDeviceId());
        }
        return res;
    }

    @Override
    protected void retry() throws Exception {
        if (isAuthorized() && isRetryable()) {
            new PlayStoreStatusTask(mRegistrationStatusListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{
                                    String.valueOf(super.getRetryCount()),
                                    mRegistrationStatusURL});
        }
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (mRegistrationStatusListener != null &&
                args[0] instanceof Exception) {
            mRegistrationStatusListener.onPlaystoreStatusException(
                    new Exception(
                            getURL() == null ?
                                    "" :
                                    String.format("\n\nURL: %s", getURL()),
                            (Exception) args[0])
            );
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mRegistrationStatusListener != null) {
            mRegistrationStatusListener.onPlayStoreStatusResult(result);
        }
    }
}
