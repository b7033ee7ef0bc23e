/*
 * Loads one podcast's episodes from its feed, marks which ones are enabled according to a separate
 * remote guid list, and publishes the marked list through getEpisodes(). get() starts two
 * independent requests: a background task that fetches and parses the feed, and a
 * PodcastModelAdapter call for the enabled guids. A finished feed always republishes. A guid list
 * republishes the stored raw episodes when there are any, so the list ends up marked against both
 * results. mPodcastId ties an incoming guid list to the current podcast.
 */
package com.landemex.vodacast.view.model;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.IPodcastModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.PodcastModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.iTunesPodcastAdapter;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesViewModel extends AndroidViewModel implements IPodcastModelCallback {

    private String mPodcastId;
    /**
     * Reset to empty in get(), so episodes parsed before the guid list arrives are all marked
     * disabled until it does.
     */
    private JSONArray mEnabledEpisodes;
    private MutableLiveData<List<JSONObject>> mEpisodes;
    /**
     * Holds the same list instance last set on mEpisodes. When a guid list arrives, it is
     * re-marked in place and then published again.
     */
    private List<JSONObject> mRawEpisodes;

    public EpisodesViewModel(@NonNull Application application) {
        super(application);
        this.mEpisodes = new MutableLiveData<>();
        this.mRawEpisodes = new ArrayList<>();
    }

    public void get(String podcastId, String feedUrl, String userAgent) {
        this.mPodcastId = podcastId;
        this.mEnabledEpisodes = new JSONArray();
        // The previous podcast's feed is dropped, so a guid list arriving first republishes nothing.
        this.mRawEpisodes = new ArrayList<>();
        EpisodesTask task = new EpisodesTask();
        // The task reads the feed URL and user agent as strings[0] and strings[1].
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedUrl, userAgent);
        PodcastModelAdapter adapter = new PodcastModelAdapter(this);
        adapter.getEnabledEpisodes(this.mPodcastId);
    }

    private void onEpisodes(List<JSONObject> episodes) {
        episodes = this.enableEpisodes(episodes);
        this.mEpisodes.setValue(episodes);
        this.mRawEpisodes = episodes;
    }

    /**
     * Each episode is first set to disabled, then enabled only if its key from
     * PodcastStateManager.GetEpisodeKey equals some entry's guid field. For example, guids [{guid:
     * a}] and episodes with keys a and b leave a enabled and b disabled. An exception part-way
     * stops the marking, but the list is still returned.
     */
    private List<JSONObject> enableEpisodes(List<JSONObject> episodes) {
        try {
            if (episodes.size() > 0) {

                for ( JSONObject episode : episodes) {
                    episode.put(PodcastAdapter.EPISODE_ENABLED, false);
                    if (mEnabledEpisodes.length() > 0) {
                        String episodeKey = PodcastStateManager.GetEpisodeKey(episode);
                        for (int n = 0; n < this.mEnabledEpisodes.length(); n++) {
                            String enabledGuid = General.GetText(mEnabledEpisodes.getJSONObject(n), "guid");
                            if (episodeKey.equals(enabledGuid)) {
                                episode.put(PodcastAdapter.EPISODE_ENABLED, true);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {

        }
        return episodes;
    }

    @Override
    public void onPodcastsEnabledEpisodesResult(String id, JSONArray guids) {
        // A reply for a podcast other than the current one is ignored, so a late answer to an
        // earlier get() cannot mark the wrong feed.
        if (this.mPodcastId.equals(id)) {
            this.mEnabledEpisodes = guids;
            if (this.mRawEpisodes.size() > 0) {
                this.onEpisodes(this.mRawEpisodes);
            }
        }

    }
    @Override
    public void onPodcastsEnabledEpisodesException(Exception exception) {
    }

    public LiveData<List<JSONObject>> getEpisodes() {
        return this.mEpisodes;
    }
    public List<JSONObject> getRawEpisodes() {
        return this.mRawEpisodes;
    }

    private class EpisodesTask extends AsyncTask<String, Void, List<JSONObject>> {
        @Override
        protected List<JSONObject> doInBackground(String... strings) {
            iTunesPodcastAdapter adapter = new iTunesPodcastAdapter();
            // Runs on a worker thread: it fetches the feed with the context from Preferences and
            // parses the stream into episode objects.
            InputStream xml = adapter.fetchPodcasts(Preferences.GetContext(), strings[0], strings[1]);
            return adapter.parsePodcasts(xml);
        }

        @Override
        protected void onPostExecute(List<JSONObject> jsonObjects) {
            onEpisodes(jsonObjects);
        }
    }
}
