/*
 * Sends one analytics event as a JSON POST on an AsyncTask, or, when its cache flag is set,
 * appends the event to a JSON list kept in shared preferences under CACHED_EVENTS. doInBackground
 * unpacks five string arguments and loadHttpResponse picks the cache path or the send path. Errors
 * go through publishProgress to onProgressUpdate, which reports them to the IEventModelCallback on
 * the UI thread. After a send that returns a response, onPostExecute drops from the front of the
 * cached list as many entries as the payload's events array held, then calls onEventResult. retry,
 * an EndpointTask override, re-runs the same arguments in a fresh task.
 */
package com.miravo.clip.analytics.utility.remote.model.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModelCallback;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is the raw response body; null means the event was cached, or a step failed or
 * was refused, and onPostExecute treats null as nothing to clean up.
 */
public class EventTask extends EndpointTask<String>
{
    //--------------------------------------------------------------------------
    // Public Constants
    //--------------------------------------------------------------------------
    public static final String CACHED_EVENTS = "CACHED_EVENTS";

    //--------------------------------------------------------------------------
    // Private members.
    //--------------------------------------------------------------------------
    private IEventModelCallback mEventListener;
    /**
     * Argument 2; it is written as event_name only on the cache path, and retry passes it on
     * unchanged.
     */
    private String mEventName;
    /**
     * Format string into which String.format inserts the app API key before connecting.
     */
    private String mURL;
    /**
     * JSON object text: sent as the request body, merged key by key into a cached event, and read
     * for its events array after a successful send.
     */
    private String mPayload;
    /**
     * Set from argument 4 in doInBackground; onProgressUpdate and onPostExecute read it
     * afterwards, so they rely on doInBackground having run first.
     */
    private Boolean mCache;

    //--------------------------------------------------------------------------
    public EventTask(IEventModelCallback eventListener)
    {
        // The listener may be null; both callbacks check for that before calling it.
        mEventListener = eventListener;
    }

    //--------------------------------------------------------------------------
    @Override
    protected String doInBackground(String... arguments)
    {
        // Argument 0 goes only to the base class; retry fills it with the current retry count.
        super.doInBackground(arguments);

        mURL = arguments[1];
        mEventName = arguments[2];
        mPayload = arguments[3];
        // A missing flag, or any text other than true (case ignored), means send rather than
        // cache.
        mCache = arguments[4] != null && Boolean.parseBoolean(arguments[4]);

        try
        {
            return loadHttpResponse();
        }
        catch (Exception ex)
        {
            // Any exception escaping here yields null, so onPostExecute neither trims the cache
            // nor notifies the listener.
            return null;
        }
    }

    //--------------------------------------------------------------------------
    private String loadHttpResponse()
    {
        try
        {
            if (mCache)
            {
                // Tasks run at once on the thread pool: the list is read, appended and written under one lock.
                synchronized (EventTask.class)
                {
                    cacheEvent();
                }
                // Returning null keeps onPostExecute from touching the cache or calling
                // onEventResult for a cached event.
                return null;
            }

            // Each refused step returns null without publishing, so the listener hears nothing
            // about refusals that don't throw.
            if (!this.prepareHttpURLConnection())
            {
                return null;
            }

            // The payload must parse as a JSON object; a parse error throws into the catch below
            // and is reported.
            if (!super.getJSONPostRequest(new JSONObject(mPayload)))
            {
                return null;
            }

            return super.getResponse();
        }
        catch (Exception ex)
        {
            // publishProgress hands the exception to onProgressUpdate on the UI thread, where the
            // listener is called.
            publishProgress(ex);

            return null;
        }
        finally
        {
            // Runs on every path, including the cache path, where no connection was prepared.
            super.closeConnection();
        }
    }

    //--------------------------------------------------------------------------
    private boolean prepareHttpURLConnection() throws Exception
    {
        // If mURL holds no format specifier, String.format ignores the API key and leaves the text
        // as it is.
        if (!super.prepareHttpURLConnection(String.format(mURL, Preferences.GetAppAPIKey()), "POST", false))
        {
            return false;
        }

        // The device id travels as a request header rather than in the JSON body.
        super.setRequestProperty("device-id", Preferences.GetDeviceId());

        return true;
    }

    //--------------------------------------------------------------------------
    @Override
    protected void retry() throws Exception
    {
        //------------------------------------------------------------------
        // Only resend the request while authorized and retries remain.
        //------------------------------------------------------------------
        if (!super.isAuthorized() || !super.isRetryable())
        {
            return;
        }

        // A new task is needed because an AsyncTask instance can execute only once. The URL, name,
        // payload and cache flag keep their original slots, with the retry count in slot 0.
        new EventTask(mEventListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(super.getRetryCount()),
                        mURL,
                        mEventName,
                        mPayload,
                        String.valueOf(mCache));
    }

    //--------------------------------------------------------------------------
    private void cacheEvent()
    {
        // Starts empty, so a missing preference yields a one-element list.
        JSONArray eventArray = new JSONArray();

        try
        {
            String json = Preferences.GetSharedPreference(CACHED_EVENTS, null);
            if (json != null)
            {
                // If the stored text is not a JSON array this throws, and the catch drops the new
                // event, leaving the stored list unchanged.
                eventArray = new JSONArray(json);
            }

            JSONObject event = new JSONObject();
            event.put("event_name", mEventName);
            // Whole seconds, truncated; for example, 12345 ms becomes 12.
            event.put("event_time", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

            // An empty or null payload gives an event with only a name and a time.
            JSONObject parameters = TextUtils.isEmpty(mPayload)
                    ? new JSONObject()
                    : new JSONObject(mPayload);
            Iterator<String> iterator = parameters.keys();

            while (iterator.hasNext())
            {
                String key = iterator.next();

                // Payload keys are copied flat onto the event after name and time, so a payload
                // key named event_name or event_time replaces that value.
                event.put(key, parameters.get(key));
            }

            eventArray.put(event);

            // The whole list is rewritten as one string on each append.
            Preferences.SetSharedPreference(CACHED_EVENTS, eventArray.toString());
        }
        catch (Exception ex)
        {
            //------------------------------------------------------------------
            // No need to do anything.
            //------------------------------------------------------------------
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onProgressUpdate(Object... errors)
    {
        // Errors from cached events are never reported; only sends notify the listener.
        if (!mCache && mEventListener != null)
        {
            if (errors[0] instanceof Exception)
            {
                // The message is empty, or two newlines plus the URL when one is known; the
                // original exception is kept as the cause.
                mEventListener.onEventException(new Exception((getURL() == null ? "" : String.format("\n\nURL: %s", getURL())), (Throwable) errors[0]));
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String response)
    {
        super.onPostExecute(response);

        if (response != null && !mCache)
        {
            // A successful send removes the events it sent from the front of the cached list; those
            // cached while it was in flight stay for the next flush.
            synchronized (EventTask.class)
            {
                try
                {
                    // A missing preference reads as an empty array, so nothing is kept and the
                    // preference is cleared.
                    JSONArray cached = new JSONArray(Preferences.GetSharedPreference(CACHED_EVENTS, "[]"));
                    JSONArray kept = new JSONArray();
                    // Skips the first N cached entries, where N is the size of the payload's
                    // events array; for example, with 5 cached and 3 sent, entries 3 and 4 are
                    // kept.
                    for (int i = new JSONObject(mPayload).getJSONArray("events").length(); i < cached.length(); i++)
                    {
                        kept.put(cached.get(i));
                    }
                    // An empty remainder clears the preference instead of storing an empty array.
                    Preferences.SetSharedPreference(CACHED_EVENTS, kept.length() == 0 ? null : kept.toString());
                }
                catch (Exception ex)
                {
                    // Any parse error, including a payload without an events array, discards the
                    // whole cache.
                    Preferences.SetSharedPreference(CACHED_EVENTS, null);
                }
            }

            if (mEventListener != null)
            {
                // Reached only after a non-null response on the send path.
                mEventListener.onEventResult();
            }
        }
    }
}
