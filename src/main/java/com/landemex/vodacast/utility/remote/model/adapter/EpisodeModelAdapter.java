/*
 * Looks up a single episode either by its id or by podcast id plus GUID. It builds the query URL
 * with the app API key and runs an episode task on the thread pool, whose result goes to the
 * listener given to the constructor.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import android.net.Uri;
import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.EpisodeTask;
import com.miravo.clip.utility.Preferences;

public class EpisodeModelAdapter implements IEpisodeModel {
    /*
     * Constants
     */
    private static String URL_ID = "https://discovery.vodacast.landemex.services/episodes/find?id=%s&key=%s";
    private static String URL_GUID = "https://discovery.vodacast.landemex.services/episodes/find?podcast_id=%s&guid=%s&key=%s";

    /*
     * Instance Members
     */
    private IEpisodeModelCallback mListener = null;

    /*
     * Constructors
     */
    public EpisodeModelAdapter (IEpisodeModelCallback listener) {
        super ();

        mListener = listener;
    }

    /*
     * Public Methods
     */
    @Override
    public void findById (String id) {
        // The id is inserted as given, without the URL encoding that findByGuid applies to the
        // GUID.
        String url = String.format (URL_ID, id, Preferences.GetAppAPIKey ());
        EpisodeTask episodeTask = new EpisodeTask (mListener);

        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        episodeTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), url);
    }

    @Override
    public void findByGuid (String podcastID, String guid) {
        // The GUID is URL-encoded, as it may be a URL or hold characters such as & or #.
        String url = String.format (URL_GUID, podcastID, Uri.encode (guid), Preferences.GetAppAPIKey ());
        EpisodeTask episodeTask = new EpisodeTask (mListener);

        episodeTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), url);
    }
}
