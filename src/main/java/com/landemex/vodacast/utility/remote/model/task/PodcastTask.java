/*
 * Fetches the enabled episodes of one podcast as a JSON array and reports them to an
 * IPodcastModelCallback together with the podcast id. doInBackground chooses an HTTP request or a
 * local JSON source by the shape of the URL. The URL template is filled with the podcast id and
 * API key, and failures go through publishProgress to the exception callback. retry restarts the
 * task with the stored URL and id.
 */
package com.landemex.vodacast.utility.remote.model.task;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.adapter.IPodcastModelCallback;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import org.json.JSONArray;

public class PodcastTask extends EndpointTask<String>
{
    private IPodcastModelCallback mListener = null;
    private String mURL = null;
    private String mPodcastId = null;

    public PodcastTask(IPodcastModelCallback listener)
    {
        super();

        this.mListener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        String response = null;

        this.mURL = params[1];
        this.mPodcastId = params[2];

        try
        {
            // Both URL and id are required; a URL that neither starts with "http" nor ends with
            // ".json" also leaves the response null.
            if (null != this.mURL && null != this.mPodcastId)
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
            this.mListener.onPodcastsEnabledEpisodesException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception)values[0]));
    }

    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        try
        {
            // The id is passed back unchanged so the listener can tell which podcast the array
            // belongs to; a null or non-array value throws inside the try and no callback runs.
            if (null != this.mListener)
                this.mListener.onPodcastsEnabledEpisodesResult(this.mPodcastId, new JSONArray(value));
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
            super.closeConnection();
        }

        return response;
    }

    private boolean prepareHttpURLConnection() throws Exception
    {
        // The template takes the podcast id first and the API key second.
        return super.prepareHttpURLConnection(String.format(this.mURL, this.mPodcastId, Preferences.GetAppAPIKey()), false);
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            if(super.isRetryable())
                new PodcastTask(this.mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), this.mURL, this.mPodcastId);
        }
    }
}
