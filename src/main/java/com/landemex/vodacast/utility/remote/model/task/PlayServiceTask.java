/*
 * Registers or updates a push registration token with the server and reports the outcome to an
 * IPlayServicesModelCallback. The request method in params[3] steers the whole path. It is used
 * for the connection, decides whether the device-id header is sent, and picks onRegistered for
 * POST or onUpdated for PUT. loadHttpResponse returns the token itself rather than the server's
 * reply. When retry finds the request unauthorized, the listener is told the session expired.
 */
package com.landemex.vodacast.utility.remote.model.task;

import com.landemex.vodacast.utility.remote.model.adapter.IPlayServicesModelCallback;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

public class PlayServiceTask extends EndpointTask<String>
{
    private IPlayServicesModelCallback mListener = null;
    private String mURL = null;
    private String mRegistrationToken = null;
    private String mRequestMethod = null;

    public PlayServiceTask(IPlayServicesModelCallback listener)
    {
        super();

        this.mListener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        // params[0] carries the retry count when the task is started by retry; after it come the
        // URL template, the token and the request method.
        this.mURL = params[1];
        this.mRegistrationToken = params[2];
        this.mRequestMethod = params[3];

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
        if ((null != this.mListener) && (values[0] instanceof Exception))
            this.mListener.onSessionException(new Exception((null == super.getURL() ? "" : String.format("\n\nURL: %s", super.getURL())), (Exception)values[0]));
    }

    @Override
    protected void onPostExecute(String value)
    {
        super.onPostExecute(value);

        // A null value, from a failed or empty request, produces no callback; methods other than
        // POST and PUT produce none either.
        if (null != value && null != this.mListener)
        {
            if (this.mRequestMethod.equals("POST"))
                this.mListener.onRegistered(value);
            else if (this.mRequestMethod.equals("PUT"))
                this.mListener.onUpdated(value);
        }
    }

    ///////////////////////
    //
    // PRIVATE FUNCTIONS
    //
    ///////////////////////

    private String loadHttpResponse() throws Exception
    {
        String id = null;

        try
        {
            if (this.prepareHttpURLConnection() && super.getRegistrationPostRequest(this.mRegistrationToken))
                id = super.getResponse();

            // Any response means success; the caller receives the registration token itself
            id = (null == id ? null : this.mRegistrationToken);
        }
        finally
        {
            super.closeConnection();
        }

        return id;
    }

    private boolean prepareHttpURLConnection() throws Exception
    {
        boolean success = false;

        if (success = super.prepareHttpURLConnection(String.format(this.mURL, Preferences.GetAppAPIKey()), this.mRequestMethod, false))
        {
            // Only updates identify the device; a POST registration goes out without the device-id
            // header.
            if (this.mRequestMethod.equals("PUT"))
                super.setRequestProperty("device-id", Preferences.GetDeviceId());
        }

        return success;
    }

    @Override
    protected void retry() throws Exception
    {
        if (super.isAuthorized())
        {
            // Unlike the other tasks, this one restarts with execute, so the retry runs on
            // AsyncTask's default executor.
            if  (super.isRetryable())
                new PlayServiceTask(this.mListener).execute(String.valueOf(super.getRetryCount()), this.mURL, this.mRegistrationToken, this.mRequestMethod);
        }
        else
        {
            if (null != this.mListener)
                this.mListener.onSessionExpired();
        }
    }
}
