/*
 * Fetches a podcast catalog as a JSON object for a given id and depth and passes it to an
 * IPodcastCatalogModelCallback. doInBackground chooses between an HTTP request and a local JSON
 * source. prepareHttpURLConnection fills the URL template differently depending on the id.
 * onPostExecute caches the catalog for id "1" in shared preferences before handing the parsed
 * object to the listener. Errors travel through publishProgress to onPodcastsCatalogException.
 */
package com.landemex.vodacast.utility.remote.model.task;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.adapter.IPodcastCatalogModelCallback;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import org.json.JSONObject;

public class PodcastCatalogTask extends EndpointTask<String>
{
    private IPodcastCatalogModelCallback mListener = null;
    private String mURL = null;
    private String mID = null;
    private String mDepth = null;


    public PodcastCatalogTask(IPodcastCatalogModelCallback listener)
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
        this.mID = params[2];
        this.mDepth = params[3];

        try
        {
            // All three arguments are required; if any is null, the response stays null and no
            // callback fires.
            if (null != this.mURL && null != this.mID && null != this.mDepth)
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
            this.mListener.onPodcastsCatalogException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception)values[0]));
    }


    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        try
        {
            // The raw text is cached before parsing, so it is stored even when it is not valid
            // JSON.
            if (this.mID.equals(String.valueOf(1)))
                Preferences.SetSharedPreference(String.valueOf(1), value);

            if (null != this.mListener)
                this.mListener.onPodcastsCatalogResult(new JSONObject(value));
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
        // A positive id goes into the template ahead of depth and key: id "7" with depth "2" fills
        // three placeholders as 7, 2, key. An id of 0 or below is left out, so the template takes
        // only depth and key. A non-numeric id throws NumberFormatException, which is reported
        // through onProgressUpdate.
        return (Integer.parseInt(this.mID) > 0 ? super.prepareHttpURLConnection(String.format(this.mURL, this.mID, this.mDepth, Preferences.GetAppAPIKey()), false) : super.prepareHttpURLConnection(String.format(this.mURL, this.mDepth, Preferences.GetAppAPIKey()), false));
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            if(super.isRetryable())
                new PodcastCatalogTask(this.mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), this.mURL, this.mID, this.mDepth);
        }
    }
}
