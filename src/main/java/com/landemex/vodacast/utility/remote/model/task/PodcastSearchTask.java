/*
 * Runs a podcast or episode search and passes the resulting JSON array to an ISearchModelCallback.
 * The query type in params[1] decides which pair of result and exception callbacks is used. The
 * query text and popular flag are echoed back with each callback so the listener can match a reply
 * to its request. The search text is URL-encoded and placed, together with the limit, popular flag
 * and API key, into the URL template. retry resends the same six arguments.
 */
package com.landemex.vodacast.utility.remote.model.task;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.adapter.ISearchModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.PodcastSearchModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import java.net.URLEncoder;

import org.json.JSONArray;

public class PodcastSearchTask extends EndpointTask<String>
{
    private ISearchModelCallback mListener = null;

    /**
     * Compared against PodcastSearchModelAdapter's QUERY_TYPE_PODCASTS and QUERY_TYPE_EPISODES;
     * any other value gets no callback at all.
     */
    private int mQueryType;

    private String mURL = null;
    private String mQuery = null;
    private String mLimit = null;
    /**
     * Kept as text: it is sent into the URL as given and turned into a boolean for the callbacks,
     * where anything but a case-insensitive "true" becomes false.
     */
    private String mPopular = null;


    public PodcastSearchTask(ISearchModelCallback listener)
    {
        super();

        this.mListener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        String response = null;

        // These reads happen before the try block, so a non-numeric query type or a short argument
        // array is not reported through publishProgress.
        this.mQueryType = Integer.valueOf(params[1]);
        this.mURL = params[2];
        this.mQuery = params[3];
        this.mLimit = params[4];
        this.mPopular = params[5];

        try
        {
            // Every field must be non-null; otherwise the response is null, the JSONArray
            // constructor throws in onPostExecute, and the listener hears nothing.
            if (null != this.mURL && null != this.mQuery && null != this.mLimit && null != this.mPopular)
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
        {
            if (this.mQueryType == PodcastSearchModelAdapter.QUERY_TYPE_PODCASTS)
                this.mListener.onPodcastsDiscoveryException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception) values[0]), this.mQuery, Boolean.parseBoolean(this.mPopular));
            else if (this.mQueryType == PodcastSearchModelAdapter.QUERY_TYPE_EPISODES)
                this.mListener.onEpisodesDiscoveryException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception) values[0]), this.mQuery, Boolean.parseBoolean(this.mPopular));
        }
    }

    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        try
        {
            if (null != this.mListener)
            {
                if (this.mQueryType == PodcastSearchModelAdapter.QUERY_TYPE_PODCASTS)
                    this.mListener.onPodcastsDiscoveryResult(new JSONArray(value), this.mQuery, Boolean.parseBoolean(this.mPopular));
                else if (this.mQueryType == PodcastSearchModelAdapter.QUERY_TYPE_EPISODES)
                    this.mListener.onEpisodesDiscoveryResult(new JSONArray(value), this.mQuery, Boolean.parseBoolean(this.mPopular));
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
        // Placeholder order is query, limit, popular, API key; the query is form-encoded, so "true
        // crime" becomes "true+crime".
        return super.prepareHttpURLConnection(String.format(this.mURL, URLEncoder.encode(this.mQuery, "UTF-8"), this.mLimit, this.mPopular, Preferences.GetAppAPIKey()), false);
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            // String.valueOf(mQueryType) puts the type back in params[1] so the retried task picks
            // the same callbacks.
            if(super.isRetryable())
                new PodcastSearchTask(this.mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), String.valueOf(this.mQueryType), this.mURL, this.mQuery, this.mLimit, this.mPopular);
        }
    }
}
