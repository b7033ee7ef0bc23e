/*
 * Downloads either a feed list as JSON or a named file from a predictive endpoint and reports it,
 * tagged with a feed code, to an IPredictiveModelCallback. mFilename picks the mode: an empty name
 * means a feed list, whose JSON gains the response's etag and last-modified values in
 * onPostExecute, while a non-empty name routes the body through getResponse(mFilename) and the
 * file callbacks. A stored ETag is sent as If-None-Match so an unchanged resource can be answered
 * without a body. Errors go through onProgressUpdate to the exception callback matching the mode,
 * and retry() re-runs the task with the same five arguments.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.remote.model.adapter.IPredictiveModelCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictiveTask extends EndpointTask<String> {
    protected IPredictiveModelCallback mPredictiveListener = null;
    private String mPredictiveURL;
    private String mETag;
    private String mFilename;
    private String mFeedCode;

    public PredictiveTask(IPredictiveModelCallback listener) {
        mPredictiveListener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        super.doInBackground(args);

        mPredictiveURL = args[1];
        mETag = args[2];
        mFilename = args[3];
        // Index 0 is the retry count set by retry(), and indexes 1 to 4 must match the order in
        // which retry() rebuilds them.
        mFeedCode = args[4];

        String res = null;
        try {
            // All four must be non-null for any request to be made, but mETag and mFilename may be
            // empty strings, and an empty mFilename selects the feed-list mode.
            if (mPredictiveURL != null &&
                    mETag != null &&
                    mFilename != null &&
                    mFeedCode != null) {
                res = loadHttpResponse();
            }
        } catch (Exception e) {
            publishProgress(e);
        }
        return res;
    }

    private String loadHttpResponse() throws Exception {
        String res = null;
        try {
            if (prepareHttpURLConnection() &&
                    super.getRequest()) {
                res = TextUtils.isEmpty(mFilename) ?
                        super.getResponse() :
                        super.getResponse(mFilename);
            }
        } catch (Exception e) {
            // Exceptions are logged and reported, and the listener then gets a null result.
            General.Log.d(e.getMessage());
            publishProgress(e);
        } finally {
            super.closeConnection();
        }
        return res;
    }

    private boolean prepareHttpURLConnection() throws Exception {
        boolean res = super.prepareHttpURLConnection(mPredictiveURL, null);
        if (res && !TextUtils.isEmpty(mETag)) {
            super.setRequestProperty("If-None-Match", mETag);
        }
        return res;
    }

    @Override
    protected void retry() throws Exception {
        if (isAuthorized() && isRetryable()) {
            new PredictiveTask(mPredictiveListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{
                                    String.valueOf(super.getRetryCount()),
                                    mPredictiveURL,
                                    mETag,
                                    mFilename,
                                    mFeedCode});
        }
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        if (mPredictiveListener != null && args[0] instanceof Exception) {
            // The message is empty when no URL is known, otherwise two newlines followed by "URL:
            // " and the address, and the original exception is kept as the cause.
            Exception ex = new Exception(getURL() == null ?
                    "" : String.format("\n\nURL: %s", getURL()), (Exception) args[0]);
            if (TextUtils.isEmpty(mFilename)) {
                mPredictiveListener.onPredictiveException(ex, mFeedCode);
            } else {
                mPredictiveListener.onPredictiveFileException(ex, mFeedCode);
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (mPredictiveListener != null) {
                if (TextUtils.isEmpty(mFilename)) {
                    // An empty or null body yields a null feedList, which is still passed to the
                    // listener, while a non-empty body that is not JSON throws JSONException.
                    JSONObject feedList = TextUtils.isEmpty(result) ? null: new JSONObject(result);
                    if (feedList != null) {
                        // The response's validators are stored inside the feed object itself,
                        // under the keys etag and last-modified.
                        feedList.put("etag", getETag());
                        feedList.put("last-modified", getLastModified());
                    }
                    mPredictiveListener.onPredictiveResult(feedList, mFeedCode);
                } else {
                    mPredictiveListener.onPredictiveFileResult(result, mFeedCode);
                }
            }
        } catch (JSONException e) {
            // A feed body that is not JSON is reported as an exception, then as a null result.
            onProgressUpdate(e);
            if (mPredictiveListener != null)
                mPredictiveListener.onPredictiveResult(null, mFeedCode);
        } catch (Exception e) {
        }
    }
}
