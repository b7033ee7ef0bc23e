/*
 * Sends a JSON payload with a chosen request method to a URL, tagged with a device-id header, and
 * reports to an IDeviceModelCallback on the UI thread. doInBackground copies its arguments into
 * fields, and loadHttpResponse prepares the connection, sends the body and reads the reply. The
 * callbacks then turn the outcome into a subscribed, unsubscribed or exception call. The podcast
 * JSON string is carried along only to be handed back to the listener.
 */
package com.landemex.vodacast.utility.remote.model.task;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.adapter.IDeviceModelCallback;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import org.json.JSONObject;

public class DeviceTask extends EndpointTask<String>
{
    private IDeviceModelCallback mListener = null;
    private String mURL = null;
    private String mPodcast = null;
    private String mPayload = null;
    private String mRequestMethod = null;


    public DeviceTask(IDeviceModelCallback listener)
    {
        super();

        this.mListener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        // params[0] carries the retry count when the task is started by retry; after it come the
        // URL template, podcast, payload and request method.
        this.mURL = params[1];
        this.mPodcast = params[2];
        this.mPayload = params[3];
        this.mRequestMethod = params[4];

        try
        {
            return this.loadHttpResponse();
        }
        catch (Exception ex)
        {
            this.publishProgress(ex);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        try
        {
            if (null != this.mListener)
            {
                // The original error is wrapped with the base class's URL as its message; if
                // mPodcast is not valid JSON, the constructor throws and the empty catch drops the
                // report.
                if (values[0] instanceof Exception)
                    this.mListener.onSubscribeException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception) values[0]), new JSONObject(this.mPodcast));
            }
        }
        catch (Exception ex) {}
    }

    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        try
        {
            if (null != this.mListener && null != value)
            {
                // Only POST and DELETE reach the listener; any other method completes with no
                // callback, and so does a request that failed or got no response.
                if (this.mRequestMethod.equals("POST"))
                    this.mListener.onSubscribed(new JSONObject(this.mPodcast));
                else if (this.mRequestMethod.equals("DELETE"))
                    this.mListener.onUnsubscribed(new JSONObject(this.mPodcast));
            }
        }
        catch (Exception ex) {}
    }

    ///////////////////////
    //
    // PRIVATE FUNCTIONS
    //
    ///////////////////////

    private String loadHttpResponse() throws Exception
    {
        String response = null;

        try
        {
            // The payload is parsed before sending, so malformed JSON throws and nothing is sent;
            // a failed prepare or send leaves the response null.
            if (this.prepareHttpURLConnection() && super.getJSONPostRequest(new JSONObject(this.mPayload)))
                response = super.getResponse();
        }
        finally
        {
            super.closeConnection();
        }

        return response;
    }

    private boolean prepareHttpURLConnection() throws Exception
    {
        boolean success = false;

        // mURL is a format template whose placeholder takes the app API key; the device-id header
        // is added only after the connection is prepared.
        if (success = super.prepareHttpURLConnection(String.format(this.mURL, Preferences.GetAppAPIKey()), this.mRequestMethod, false))
            super.setRequestProperty("device-id", Preferences.GetDeviceId());

        return success;
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            if(super.isRetryable())
                new DeviceTask(this.mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), this.mURL, this.mPodcast, this.mPayload, this.mRequestMethod);
        }
    }
}
