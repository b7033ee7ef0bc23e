/*
 * Runs one search term as four parallel queries: podcasts and episodes, each with popular set to
 * true and to false, all with a limit of 16 and all reporting to the same listener. The replies
 * arrive independently, in no fixed order.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.PodcastSearchTask;

public class PodcastSearchModelAdapter implements IPodcastSearchModel {
    private static final String PODCASTS_URL = "https://discovery.vodacast.landemex.services/podcasts/search?words=%s&operation=and&limit=%s&popular=%s&key=%s";
    private static final String EPISODES_URL = "https://discovery.vodacast.landemex.services/episodes/search?words=%s&operation=and&limit=%s&popular=%s&key=%s";
    /**
     * Query type codes, sent to the task as strings to choose between podcast and episode search.
     */
    public static final int QUERY_TYPE_PODCASTS = 0;
    public static final int QUERY_TYPE_EPISODES = 1;

    private ISearchModelCallback mListener = null;

    public PodcastSearchModelAdapter (ISearchModelCallback listener) {
        super ();

        mListener = listener;
    }

    @Override
    public void get (String searchTerm) {
        PodcastSearchTask podcastsSearchTask = new PodcastSearchTask (mListener);

        // Each query needs its own task object, since an AsyncTask can be executed only once; the
        // variable is reused for the second query.
        podcastsSearchTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (1), String.valueOf (QUERY_TYPE_PODCASTS), PODCASTS_URL, searchTerm, "16", "true");
        podcastsSearchTask = new PodcastSearchTask (mListener);
        podcastsSearchTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (1), String.valueOf (QUERY_TYPE_PODCASTS), PODCASTS_URL, searchTerm, "16", "false");

        PodcastSearchTask episodesSearchTask = new PodcastSearchTask (mListener);

        episodesSearchTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (1), String.valueOf (QUERY_TYPE_EPISODES), EPISODES_URL, searchTerm, "16", "true");
        episodesSearchTask = new PodcastSearchTask (mListener);
        episodesSearchTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (1), String.valueOf (QUERY_TYPE_EPISODES), EPISODES_URL, searchTerm, "16", "false");
    }
}
