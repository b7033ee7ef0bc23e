/*
 * Requests an audio-preloads response for a key and optional buckets on a background thread, then
 * delivers the body or any exception to a callback. doInBackground captures the arguments and
 * calls loadHttpResponse. That method prepares, sends and reads the request and closes the
 * connection in a finally block. Both URL forms send app-version and device-id headers.
 * onPostExecute hands over the result, and retry re-runs the same request as a new task when
 * authorization and the retry limit allow it.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IAudioPreloadsModelCallback;

import java.net.URLEncoder;

public class AudioPreloadsTask
    extends EndpointTask<String>
{
    /**
     * Set once in the constructor and handed on unchanged to any retry task, so retries report to
     * the same callback.
     */
    private IAudioPreloadsModelCallback mAudioPreloadsListener;
    
    public AudioPreloadsTask(IAudioPreloadsModelCallback mAudioPreloadsListener)
    {
        this.mAudioPreloadsListener = mAudioPreloadsListener;
    }
    
    private String mAudioPreloadsURL;
    private String mKey;
    private String mBuckets;
    
    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);
        
        // Needs at least four arguments; slot 0 is consumed only by super.doInBackground. Null
        // buckets means no request and a null result, but an empty string is valid and picks the
        // bucket-less URL.
        mAudioPreloadsURL = params[1];
        mKey = params[2];
        mBuckets = params[3];
        
        try
        {
            if (mAudioPreloadsURL != null &&
                mKey != null &&
                mBuckets != null)
            {
                return loadHttpResponse();
            }
        }
        catch (Exception ex)
        {
            // Reported through onProgressUpdate on the UI thread; null is still returned, so the
            // listener also gets a null result afterwards.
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
            // Runs even when preparation fails or throws, so the connection is closed before any
            // exception reaches doInBackground.
            super.closeConnection();
        }
    }
    
    private boolean prepareHttpURLConnection()
        throws Exception
    {
        if (TextUtils.isEmpty(mBuckets))
        {
            // The bucket-less template is filled with the key and then the API key, so it must
            // hold exactly those placeholders or format throws.
            String bucketLessURL = String.format(mAudioPreloadsURL, mKey, Preferences.GetAppAPIKey());
            
            if (super.prepareHttpURLConnection(bucketLessURL, false))
            {
                super.setRequestProperty("app-version", Preferences.GetAppVersion());
                super.setRequestProperty("device-id", Preferences.GetDeviceId());
                
                return true;
            }
        }
        else
        {
            // Buckets are URL-encoded, e.g. "a b" becomes "a+b", and filled in between the key and
            // the API key.
            String bucketisedAudioPreloadsURL = String.format(mAudioPreloadsURL, mKey, URLEncoder.encode(mBuckets, "UTF-8"), Preferences.GetAppAPIKey());
            
            if (super.prepareHttpURLConnection(bucketisedAudioPreloadsURL, false))
            {
                super.setRequestProperty("app-version", Preferences.GetAppVersion());
                super.setRequestProperty("device-id", Preferences.GetDeviceId());
                
                return true;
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
            // The new task gets the same listener and arguments with the current retry count in
            // slot 0.
            new AudioPreloadsTask(mAudioPreloadsListener)
                .executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { String.valueOf(super.getRetryCount()), mAudioPreloadsURL, mKey, mBuckets });
        }
    }
    
    @Override
    protected void onProgressUpdate(Object... params)
    {
        if (mAudioPreloadsListener != null && params[0] instanceof Exception)
        {
            // The wrapper carries the request URL as its message when getURL is set, otherwise an
            // empty message, with the original exception as cause.
            mAudioPreloadsListener
                .onAudioPreloadsException(
                    new Exception(
                        (getURL() == null ? "" : 
                            String.format("\n\nURL: %s", getURL())),
                        (Exception) params[0]));
        }
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        if (mAudioPreloadsListener != null)
        {
            // Receives null when the request failed or an argument was null, after any exception
            // callback has already run.
            mAudioPreloadsListener.onAudioPreloadsResult(result);
        }
    }
}
