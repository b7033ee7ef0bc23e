/*
 * Loads a timeline as a JSON array and delivers it to an ITimelineModelCallback on the UI thread.
 * The single URL argument decides the source: an http address goes through the base class's
 * connection and request calls, and a path ending in ".json" goes to General.LoadJSONAsset.
 * Failures reach onTimelineException through publishProgress. retry restarts the task with the
 * same URL.
 */
package com.landemex.vodacast.utility.remote.model.task;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.adapter.ITimelineModelCallback;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import org.json.JSONArray;

public class TimelineTask extends EndpointTask<String>
{
    private ITimelineModelCallback mListener = null;
    private String mURL = null;


    public TimelineTask(ITimelineModelCallback listener)
    {
        super();

        this.mListener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        String response = null;

        // Only params[1] is read here; params[0] carries the retry count when the task is
        // restarted by retry.
        this.mURL = params[1];

        try
        {
            if (null != this.mURL)
            {
                if (this.mURL.trim().toLowerCase().startsWith("http"))
                    response = this.loadHttpResponse();
                else if (this.mURL.trim().toLowerCase().endsWith(".json"))
                    response = General.LoadJSONAsset(this.mURL);
            }
        }
        catch (Exception ex)
        {
            this.publishProgress(ex);
        }

        return response;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        if ((null != this.mListener) && (values[0] instanceof Exception))
            this.mListener.onTimelineException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception)values[0]));
    }

    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        try
        {
            // An empty, null or non-array response makes the JSONArray constructor throw; the
            // catch swallows it, so the listener is not called.
            if (null != this.mListener)
                this.mListener.onTimeline(new JSONArray(value));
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
            if (this.prepareHttpURLConnection() && super.getRequest())
                response = super.getResponse();
        }
        finally
        {
            // Closing in finally releases the connection even when the request throws; the
            // exception then continues to doInBackground.
            super.closeConnection();
        }

        return response;
    }

    private boolean prepareHttpURLConnection() throws Exception
    {
        // There is no format step: the URL is used exactly as passed.
        return super.prepareHttpURLConnection(this.mURL, false);
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            if(super.isRetryable())
                new TimelineTask(this.mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), this.mURL);
        }
    }
}
