/*
 * Posts a JSON payload to an endpoint on a worker thread for one of two operations, chosen by
 * mAddUserHandle: adding a user handle or getting audio tweets. loadHttpResponse handles its own
 * failures by publishing them to onProgressUpdate, which calls the exception callback for the
 * chosen operation. onPostExecute calls the matching result callback only for a non-null body, so
 * a failed request reaches the listener as an exception alone. retry() rebuilds the four
 * arguments, turning the flag back into a string.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.adapter.ITwitterModelCallback;

import org.json.JSONObject;

public class TwitterTask extends EndpointTask<String> {

    private final ITwitterModelCallback mTwitterListener;
    private String mURL;
    private String mPayload;
    private Boolean mAddUserHandle;

    public TwitterTask(ITwitterModelCallback listener) {
        mTwitterListener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        super.doInBackground(args);

        mURL = args[1];
        mPayload = args[2];
        // Only "true", in any letter case, enables the add-user-handle mode, and null or any other
        // text yields false.
        mAddUserHandle = args[3] != null && Boolean.parseBoolean(args[3]);

        String res = null;
        try {
            res = loadHttpResponse();
        } catch (Exception e) {
            // request failures are already reported by loadHttpResponse
        }
        return res;
    }

    private String loadHttpResponse() {
        String res = null;
        try {
            // An invalid payload makes the JSONObject constructor throw, and the catch below
            // reports it so the method returns null.
            if (prepareHttpURLConnection() && super.getJSONPostRequest(new JSONObject(mPayload))) {
                res = super.getResponse();
            }
        } catch (Exception e) {
            publishProgress(e);
        } finally {
            super.closeConnection();
        }
        return res;
    }

    private boolean prepareHttpURLConnection() throws Exception {
        return super.prepareHttpURLConnection(mURL, "POST", false);
    }

    @Override
    protected void retry() throws Exception {
        if (isAuthorized() && isRetryable()) {
            new TwitterTask(mTwitterListener)
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{
                                    String.valueOf(super.getRetryCount()),
                                    mURL,
                                    mPayload,
                                    String.valueOf(mAddUserHandle)
                            }
                    );
        }
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (mTwitterListener != null &&
                args[0] instanceof Exception) {
            if (mAddUserHandle) {
                mTwitterListener.onAddUserHandleException(
                        new Exception(
                                getURL() == null ? "" : String.format("\n\nURL: %s", getURL()),
                                (Exception) args[0]));
            } else {
                mTwitterListener.onGetAudioTweetsException(
                        new Exception(
                                getURL() == null ? "" : String.format("\n\nURL: %s", getURL()),
                                (Exception) args[0]));
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null body, whether from failed preparation or from an exception, calls neither result
        // callback.
        if (result != null && mTwitterListener != null) {
            if (mAddUserHandle) {
                mTwitterListener.onAddUserHandleResult(result);
            } else {
                mTwitterListener.onGetAudioTweetsResult(result);
            }
        }
    }
}
