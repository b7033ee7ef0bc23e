/*
 * Requests the timeline of one episode by id. It builds the URL with the app API key and runs a
 * timeline task on the thread pool, which reports to the listener given to the constructor.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.TimelineTask;
import com.miravo.clip.utility.Preferences;

public class TimelineModelAdapter implements ITimelineModel {
    /*
     * Constants
     */
    private static String URL_ID = "https://discovery.vodacast.landemex.services/timelines?id=%s&key=%s";

    /*
     * Instance Members
     */
    private ITimelineModelCallback mListener = null;

    /*
     * Constructors
     */
    public TimelineModelAdapter (ITimelineModelCallback listener) {
        super ();

        mListener = listener;
    }

    /*
     * Public Methods
     */
    @Override
    public void findById (String episodeID) {
        // The episode id is inserted as given, without URL encoding.
        String url = String.format (URL_ID, episodeID, Preferences.GetAppAPIKey ());

        TimelineTask timelineTask = new TimelineTask (mListener);

        timelineTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), url);
    }
}
