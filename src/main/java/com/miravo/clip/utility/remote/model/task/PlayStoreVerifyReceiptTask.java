/*
 * Posts a receipt payload as JSON to a verification endpoint on a worker thread and passes the
 * response body to an IPlayStoreVerifyReceiptModelCallback. doInBackground stores the URL and
 * payload, and loadHttpResponse prepares a POST with a device-id header, sends the parsed payload
 * and reads the response, closing the connection in every case. Exceptions reach the listener
 * through publishProgress and onProgressUpdate. onPostExecute reports the result, which is null
 * after any failure.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IPlayStoreVerifyReceiptModelCallback;

import org.json.JSONObject;

public class PlayStoreVerifyReceiptTask extends EndpointTask<String> {

    protected IPlayStoreVerifyReceiptModelCallback mListener = null;
    private String mPayload;
    private String mURL;

    public PlayStoreVerifyReceiptTask(IPlayStoreVerifyReceiptModelCallback listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        super.doInBackground(args);

        mURL = args[1];
        // mPayload must be a JSON object string: a parse failure in loadHttpResponse is thrown,
        // reported through onProgressUpdate, and leaves the result null.
        mPayload = args[2];

        String res = null;
        try {
            res = loadHttpResponse();
        } catch (Exception e) {
            publishProgress(e);
        }
        return res;
    }

    private String loadHttpResponse() throws Exception {
        try {
            return (prepareHttpURLConnection() && super.getJSONPostRequest(new JSONObject(mPayload))) ?
                    super.getResponse() :
                    null;
        } finally {
            super.closeConnection();
        }
    }

    private boolean prepareHttpURLConnection() throws Exception {
        // mURL is a format template, so with a template such as "/verify/%s" and key abc the
        // request goes to "/verify/abc".
        boolean res = super.prepareHttpURLConnection(
                String.format(mURL, Preferences.GetAppAPIKey()), "POST", false);
        if (res) {
            super.setRequestProperty("device-id", Preferences.GetDeviceId());
        }
        return res;
    }

    @Override
    protected void retry() throws Exception {
        // Unlike the other tasks, only isRetryable() is checked here before re-posting the same
        // URL and payload.
        if (isRetryable()) {
            new PlayStoreVerifyReceiptTask(mListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{
                                    String.valueOf(super.getRetryCount()),
                                    mURL,
                                    mPayload});
        }
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (mListener != null &&
                args[0] instanceof Exception) {
            mListener.onPlayStoreVerifyReceiptException(
                    new Exception(
                            getURL() == null ?
                                    "" :
                                    String.format("\n\nURL: %s", getURL()),
                            (Exception) args[0]));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            mListener.onPlayStoreVerifyReceipt(result);
        }
    }
}
