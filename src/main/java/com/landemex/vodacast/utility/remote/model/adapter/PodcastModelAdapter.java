/*
 * Requests the enabled episodes of one podcast by running a podcast task on the thread pool, which
 * reports to the listener given to the constructor.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.PodcastTask;

public class PodcastModelAdapter implements IPodcastModel {
    // Constants
    private static final String URL = "https://discovery.vodacast.landemex.services/episodes/enabled?podcast_id=%s&key=%s";

    // Instance Members
    private IPodcastModelCallback mListener = null;

    public PodcastModelAdapter (IPodcastModelCallback listener) {
        super ();

        mListener = listener;
    }

    @Override
    public void getEnabledEpisodes (String podcastID) {
        PodcastTask podcastTask = new PodcastTask (mListener);

        // The URL template is passed unformatted along with the podcast id, leaving its
        // placeholders to the task.
        podcastTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, podcastID);
    }
}
