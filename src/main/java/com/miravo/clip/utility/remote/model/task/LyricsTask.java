/*
 * Fetches lyrics text for the URL in params[1]. It looks first in a JSON array of url/lyrics pairs
 * kept in Preferences and, on a miss, issues a plain request through EndpointTask, appending each
 * fetched text to that array. Results reach the listener in onPostExecute with a flag saying
 * whether they came from the cache, and exceptions reach it through publishProgress.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.ILyricsModelCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricsTask extends EndpointTask<String>
{
    private String _url;
    /**
     * Set only on a cache hit, so a network result reports false.
     */
    private boolean _cached;
    protected ILyricsModelCallback _listener = null;

    public LyricsTask(ILyricsModelCallback listener)
    {
        super();
        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);

        String result = null;

        // params[0] holds the retry count, read by super. A null URL skips both lookups and
        // reports null.
        _url = params[1];

        try
        {
            if (_url != null)
            {
                result = getCachedLyrics();
                if (result == null)
                    result = loadHttpResponse();
            }
        }
        catch (Exception e)
        {
            publishProgress(e);
        }

        return result;
    }

    /**
     * Returns the first entry whose url matches. A malformed array, or an entry missing "url" or
     * "lyrics", ends the search with null, so the task falls back to the network.
     */
    private String getCachedLyrics()
    {
        try
        {
            String lyrics = Preferences.GetLyrics();
            if (lyrics != null)
            {
                JSONArray array = new JSONArray(lyrics);
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject object = array.getJSONObject(i);
                    if (object != null)
                    {
                        if (object.getString("url").equals(_url))
                        {
                            _cached = true;
                            return object.getString("lyrics");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Appends without looking for an existing entry for the URL. It only runs after
     * getCachedLyrics has missed.
     */
    private void setCachedLyrics(String lyrics)
    {
        if (lyrics != null)
        {
            try
            {
                String cachedLyrics = Preferences.GetLyrics();
                JSONArray array = cachedLyrics == null ? new JSONArray() : new JSONArray(cachedLyrics);

                JSONObject newObject = new JSONObject();
                newObject.put("url", _url);
                newObject.put("lyrics", lyrics);

                Preferences.SetLyrics(array.put(newObject).toString());
            }
            catch (Exception e)
            {
            }
        }
    }

    private String loadHttpResponse() throws Exception
    {
        String result = null;

        try
        {
            if (prepareHttpURLConnection())
            {
                if (getRequest())
                {
                    result = getResponse();
                    setCachedLyrics(result);
                }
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
        // Uses the overload that adds no language, location or token parameters to the URL.
        return prepareHttpURLConnection(_url, null);
    }

    @Override
    protected void onProgressUpdate(Object... progress)
    {
        if (_listener != null)
        {
            // The wrapped exception's message is empty or "\n\nURL: <url>", with the original as
            // its cause. getURL may return a redirect target.
            if (progress[0] instanceof Exception)
                _listener.onLyricsException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Exception) progress[0]));
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        if (_listener != null)
            _listener.onLyricsResult(result, _cached);
    }

    @Override
    protected void retry() throws Exception
    {
        // isRetryable sleeps, then a replacement task reuses the listener and URL. This task still
        // finishes and reports null to the listener through onPostExecute.
        if (isRetryable())
        {
            new LyricsTask(_listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()), _url);
        }
    }
}
