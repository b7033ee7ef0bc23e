/*
 * Sends a POST for one of three development actions named in params[2]: TYPE_CLEAR, TYPE_END_TRIAL
 * or TYPE_RESET. The URL format in params[1] is filled in with the app API key. The body is the
 * standard device JSON from getPostRequest, plus a device-id header. The response body, or an
 * exception, goes to the listener method matching the action.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IPlayStoreDevelopmentModelCallback;

public class PlayStoreDevelopmentTask extends EndpointTask<String>
{
    /**
     * Selects the listener callback; a value other than the three cases gets no callback at all.
     */
    private String _type;
    private String _url;
    protected IPlayStoreDevelopmentModelCallback _listener = null;

    public PlayStoreDevelopmentTask(IPlayStoreDevelopmentModelCallback listener)
    {
        super();
        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        String result = null;

        _url = params[1];
        _type = params[2];

        try
        {
            result = loadHttpResponse();
        }
        catch (Exception e)
        {
            publishProgress(e);
        }

        return result;
    }

    private String loadHttpResponse() throws Exception
    {
        String result = null;

        try
        {
            if (prepareHttpURLConnection())
            {
                // The body is read only when getPostResult reports success. Otherwise result stays
                // null and is still delivered to the listener.
                if (getPostRequest())
                    result = getResponse();
            }
        }
        finally
        {
            closeConnection();
        }

        return result;
    }

    private boolean prepareHttpURLConnection() throws Exception
    {
        // String.format substitutes the API key for the format specifier in _url. isAuthorized
        // false skips the location check and coordinates, but authenticateURL still adds the
        // language parameter and any stored non-guest token.
        if (super.prepareHttpURLConnection(String.format(_url, Preferences.GetAppAPIKey()), "POST", false))
            super.setRequestProperty("device-id", Preferences.GetDeviceId());
        else
            return false;

        return true;
    }

    @Override
    protected void onProgressUpdate(Object... progress)
    {
        if (_listener != null)
        {
            if (progress[0] instanceof Exception)
            {
                Exception e = new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception) progress[0]);

                switch (_type)
                {
                case "TYPE_CLEAR":
                    _listener.onPlayStoreDevelopmentClearException(e);
                    break;
                case "TYPE_END_TRIAL":
                    _listener.onPlayStoreDevelopmentEndTrialException(e);
                    break;
                case "TYPE_RESET":
                    _listener.onPlayStoreDevelopmentResetException(e);
                    break;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (_listener != null)
        {
            switch (_type)
            {
            case "TYPE_CLEAR":
                _listener.onPlayStoreDevelopmentClear(result);
                break;
            case "TYPE_END_TRIAL":
                _listener.onPlayStoreDevelopmentEndTrial(result);
                break;
            case "TYPE_RESET":
                _listener.onPlayStoreDevelopmentReset(result);
                break;
            }
        }
    }

    @Override
    protected void retry() throws Exception
    {
        if (isRetryable())
        {
            // Passes the unformatted URL, so the new task formats it again, and keeps the type so
            // the same callback fires.
            new PlayStoreDevelopmentTask(_listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), _url, _type);
        }
    }
}
