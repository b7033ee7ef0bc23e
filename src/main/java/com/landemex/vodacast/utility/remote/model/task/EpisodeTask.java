/*
 * Loads one episode as a JSON object, from the network or from a local JSON source, and hands it
 * to an IEpisodeModelCallback on the UI thread. doInBackground picks the source from the URL,
 * loadHttpResponse makes the request through the base class, and onPostExecute parses the text.
 * Failures go through publishProgress to onEpisodeException. retry restarts the task with the
 * saved URL.
 */
package com.landemex.vodacast.utility.remote.model.task;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.adapter.IEpisodeModelCallback;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import org.json.JSONObject;

public class EpisodeTask extends EndpointTask<String>
{
    private IEpisodeModelCallback mListener = null;
    private String mURL = null;


    public EpisodeTask(IEpisodeModelCallback listener)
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
            this.mListener.onEpisodeException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception)values[0]));
    }

    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        try
        {
            // A null or unparsable value makes the JSONObject constructor throw; the catch absorbs
            // it, so the listener gets neither a result nor an error.
            if (null != this.mListener)
                this.mListener.onEpisode(new JSONObject(value));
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
        // The URL is used as given, with no format arguments filled in.
        return super.prepareHttpURLConnection(this.mURL, false);
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            if(super.isRetryable())
                new EpisodeTask(this.mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), this.mURL);
        }
    }
}
