/*
 * Loads one audio record over HTTP in one of two modes, chosen by the boolean in argument slot 2:
 * by track and artist name, or by station code and audio id. doInBackground splits the arguments
 * into fields, which prepareHttpURLConnection uses to fill the URL template. Station code
 * "PRELOAD" selects a template with only the audio id and API key. loadHttpResponse sends the
 * request and closes the connection afterwards. onPostExecute reshapes preload bodies before
 * handing results to the listener, and retry rebuilds the argument array in the same layout for a
 * fresh task.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IAudioModelCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AudioTask
    extends EndpointTask<String>
{
    private IAudioModelCallback mListener;
    
    public AudioTask(IAudioModelCallback listener)
    {
        mListener = listener;
    }
    
    /**
     * Selects the mode: track and artist names are set only when true, station code and audio id
     * only when false, and the other pair stays null.
     */
    private boolean mTrackArtist;
    private String mTrackName;
    private String mArtistName;
    private String mStationCode;
    private String mAudioID;
    private String mAudioURL;
    
    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);
        
        mAudioURL = params[1];
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // including null, selects station mode.
        mTrackArtist = Boolean.parseBoolean(params[2]);
        if (mTrackArtist)
        {
            mTrackName = params[3];
            mArtistName = params[4];
        }
        else
        {
            mStationCode = params[3];
            mAudioID = params[4];
        }
        
        try
        {
            // Track mode needs a URL and both names, station mode a station code and audio id;
            // otherwise no request is made and null is returned.
            if (
                (
                    mAudioURL != null && mTrackArtist &&
                    mTrackName != null &&
                    mArtistName != null
                )
                ||
                (
                    !mTrackArtist &&
                    mStationCode != null &&
                    mAudioID != null
                )
               )
            {
                return loadHttpResponse();
            }
        }
        catch (Exception ex)
        {
            // The exception goes to the listener through onProgressUpdate, and the null result
            // still reaches onPostExecute afterwards.
            publishProgress(ex);
        }
        
        return null;
    }
    
    private String loadHttpResponse()
        throws Exception
    {
        try
        {
            if (prepareHttpURLConnection())
            {
                if (super.getRequest())
                {
                    return super.getResponse();
                }
            }
            
            return null;
        }
        finally
        {
            super.closeConnection();
        }
    }
    
    private boolean prepareHttpURLConnection()
        throws Exception
    {
        if (mTrackArtist)
        {
            // URLEncoder writes spaces as '+', which replaceAll turns into %20, e.g. "Blue Sky"
            // becomes "Blue+Sky" and then "Blue%20Sky"; a literal plus is already encoded as %2B
            // and is unaffected.
            String gracenoteAudioURL = String.format(
                mAudioURL,
                URLEncoder.encode(mTrackName, "UTF-8").replaceAll("\\+", "%20"),
                URLEncoder.encode(mArtistName, "UTF-8").replaceAll("\\+", "%20"),
                Preferences.GetAppAPIKey());
            
            if (super.prepareHttpURLConnection(gracenoteAudioURL, false))
            {
                super.setRequestProperty("app-version", Preferences.GetAppVersion());
                super.setRequestProperty("device-id", Preferences.GetDeviceId());
                
                return true;
            }
        }
        else
        {
            // The comparison is case-sensitive, so only the exact code "PRELOAD" uses this
            // template of audio id and API key.
            if (mStationCode.equals("PRELOAD"))
            {
                String preloadURL = String.format(
                    mAudioURL,
                    mAudioID,
                    Preferences.GetAppAPIKey());
                
                if (super.prepareHttpURLConnection(preloadURL, false))
                {
                    super.setRequestProperty("app-version", Preferences.GetAppVersion());
                    super.setRequestProperty("device-id", Preferences.GetDeviceId());
                    
                    return true;
                }
            }
            else
            {
                // Rotation templates take the station code, audio id and API key in that order;
                // unlike the names, these values go in without URL encoding.
                String rotationAudioURL = String.format(
                    mAudioURL,
                    mStationCode,
                    mAudioID,
                    Preferences.GetAppAPIKey());
                
                if (super.prepareHttpURLConnection(rotationAudioURL, false))
                {
                    super.setRequestProperty("app-version", Preferences.GetAppVersion());
                    super.setRequestProperty("device-id", Preferences.GetDeviceId());
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @Override
    protected void retry()
        throws Exception
    {
        if (isAuthorized() && isRetryable())
        {
            if (mTrackArtist)
            {
                // The mode flag is written back as "true" or "false" so the new task parses it
                // into the same branch, with the current retry count in slot 0.
                new AudioTask(mListener)
                    .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[] { String.valueOf(super.getRetryCount()), mAudioURL, String.valueOf(true), mTrackName, mArtistName });
            }
            else
            {
                new AudioTask(mListener)
                    .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[] { String.valueOf(super.getRetryCount()), mAudioURL, String.valueOf(false), mStationCode, mAudioID });
            }
        }
    }
    
    @Override
    protected void onProgressUpdate(Object... params)
    {
        if (mListener != null && params[0] instanceof Exception)
        {
            // The audio id tells the listener which request failed; in track mode it is always
            // null because that mode never sets it.
            mListener
                .onAudioException(
                    new Exception(
                        (getURL() == null ? "" : 
                            String.format("\n\nURL: %s", getURL())),
                        (Exception) params[0]),
                        mAudioID);
        }
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        
        if (mListener != null)
        {
            if (mTrackArtist)
            {
                mListener.onAudioResult(result);
            }
            else
            {
                // Preload responses are reshaped so the listener gets the same shape as rotation
                // audio: "secure_url" is moved into feed.stream_url. A body that lacks the key
                // goes to the exception callback.
                if (mStationCode.equals("PRELOAD"))
                {
                    try
                    {
                        // For example, {"secure_url":"s","id":1} becomes an object holding "id":1
                        // and "feed":{"stream_url":"s"}. getString throws JSONException when the
                        // key is absent.
                        JSONObject audioObject = new JSONObject(result);
                        
                        audioObject
                            .put(
                                "feed",
                                (new JSONObject().put(
                                    "stream_url",
                                    audioObject.getString("secure_url"))));
                        
                        audioObject.remove("secure_url");
                        mListener.onAudioResult(audioObject.toString());
                    }
                    catch (Exception ex)
                    {
                        // A failed request has already reported its exception from
                        // doInBackground; a body without the key is reported here.
                        if (result != null)
                            onProgressUpdate(ex);
                    }
                }
                else
                {
                    // Rotation results, including null after a failed request, go to the listener
                    // unchanged.
                    mListener.onAudioResult(result);
                }
            }
        }
    }
}
