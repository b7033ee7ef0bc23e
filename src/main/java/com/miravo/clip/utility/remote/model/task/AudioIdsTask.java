/*
 * Fetches an audio-ids response over HTTP on a background thread and hands the body, or any
 * exception, to a callback. doInBackground stores the URL template, key and buckets from its
 * arguments. loadHttpResponse then builds the URL, opens and reads the connection through the
 * EndpointTask helpers, and closes it in a finally block. The result reaches the listener through
 * onPostExecute, and retry starts a fresh task with the same arguments and the current retry
 * count.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IAudioIdsAdapterModelCallback;

import java.net.URLEncoder;

public class AudioIdsTask
    extends EndpointTask<String>
{
    private final IAudioIdsAdapterModelCallback mListener;
    
    public AudioIdsTask(IAudioIdsAdapterModelCallback mListener)
    {
        this.mListener = mListener;
    }
    
    private String mURL;
    private String mKey;
    private String mBuckets;
    
    @Override
    protected String doInBackground(String... params)
    {
        super.doInBackground(params);
        
        // Expects at least four arguments: slot 0 goes only to the superclass, then the URL
        // template, key and buckets. A null buckets value skips the request and yields null, while
        // an empty one selects the bucket-less URL.
        mURL = params[1];
        mKey = params[2];
        mBuckets = params[3];
        
        try
        {
            if (mURL != null &&
                mKey != null &&
                mBuckets != null)
            {
                return loadHttpResponse();
            }
        }
        catch (Exception ex)
        {
            // Failures reach the listener on the UI thread through onProgressUpdate; the task
            // still returns null, so onPostExecute then passes null to the listener as well.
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
        if (TextUtils.isEmpty(mBuckets))
        {
            // The template must take just the key and then the API key here; a template with more
            // placeholders makes String.format throw, which ends up in the exception callback.
            String bucketLessURL = String.format(mURL, mKey, Preferences.GetAppAPIKey());
            
            if (super.prepareHttpURLConnection(bucketLessURL, false))
            {
                super.setRequestProperty("device-id", Preferences.GetDeviceId());
                
                return true;
            }
        }
        else
        {
            // Buckets are URL-encoded before insertion, e.g. "a b,c" becomes "a+b%2Cc", and go
            // between the key and the API key.
            String bucketisedURL = String.format(mURL, mKey, URLEncoder.encode(mBuckets, "UTF-8"), Preferences.GetAppAPIKey());
            
            if (super.prepareHttpURLConnection(bucketisedURL, false))
            {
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
            // The retry reuses the same listener and arguments, putting the current retry count in
            // slot 0, which the new task hands to super.doInBackground.
            new AudioIdsTask(mListener)
                .executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { String.valueOf(super.getRetryCount()), mURL, mKey, mBuckets });
        }
    }
    
    @Override
    protected void onProgressUpdate(Object... params)
    {
        if (mListener != null && params[0] instanceof Exception)
        {
            // The wrapper's message is the request URL when one is known, or empty, and the
            // original exception is kept as its cause.
            mListener
                .onAudioIdsException(
                    new Exception(
                        (getURL() == null ? "" : 
                            String.format("\n\nURL: %s", getURL())),
                        (Exception) params[0]));
        }
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        if (mListener != null)
        {
            mListener.onAudioIdsResult(result);
        }
    }
}
