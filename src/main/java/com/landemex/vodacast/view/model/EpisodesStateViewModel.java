/*
 * Assembles the episode sections for an episodes screen, continue listening, queued, downloaded,
 * bookmarked and history, and publishes them through LiveData. get() runs a background task that
 * reads each source in that fixed order and wraps each non-empty array with its view-type number.
 * The task delivers the list to onEpisodes on the main thread. The audio control set by the
 * getItems overloads is shared state that the task reads. When a control is set, the
 * continue-listening section drops the episode currently playing, so the matching getItems call
 * must come before get().
 */
package com.landemex.vodacast.view.model;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landemex.vodacast.fragment.IAudioControl;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesStateViewModel extends AndroidViewModel {

    /**
     * Key under which each section stores its view type; the int constants below are its values, 0
     * to 5, and EPISODES is the key for the episode array.
     */
    public static final String ITEM_VIEW_TYPE_EPISODES = "item_view_type_episodes";
    public static final int ITEM_VIEW_TYPE_EPISODES_CATALOG = 0;
    public static final int ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING = 1;
    public static final int ITEM_VIEW_TYPE_EPISODES_QUEUED = 2;
    public static final int ITEM_VIEW_TYPE_EPISODES_DOWNLOADED = 3;
    public static final int ITEM_VIEW_TYPE_EPISODES_BOOKMARKED = 4;
    public static final int ITEM_VIEW_TYPE_EPISODES_HISTORY = 5;

    public static final String EPISODES = "episodes";

    private MutableLiveData<List<JSONObject>> mEpisodesState;
    /**
     * Written by getItems on the caller's thread and read by the task on a worker thread; null
     * means no playing episode is filtered out.
     */
    private IAudioControl mAudioControl;

    public EpisodesStateViewModel(@NonNull Application application) {
        super(application);
        this.mEpisodesState = new MutableLiveData<>();
    }
    
    public void get() {
        EpisodesTask task = new EpisodesTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onEpisodes(List<JSONObject> items) {
        this.mEpisodesState.setValue(items);
    }

    /**
     * Clears the audio control, so the next task keeps every continue-listening episode.
     */
    public LiveData<List<JSONObject>> getItems() {
        mAudioControl = null;

        return mEpisodesState;
    }

    /**
     * Keeps the control so that later tasks can ask which episode is playing.
     */
    public LiveData<List<JSONObject>> getItems(IAudioControl audioControl) {
        mAudioControl = audioControl;

        return mEpisodesState;
    }

    private class EpisodesTask extends AsyncTask<String, Void, List<JSONObject>> {
        @Override
        protected List<JSONObject> doInBackground(String... strings) {

            // Sections keep a fixed order and empty ones are omitted, so a position in the list
            // does not identify a section; the view-type key inside each section does.
            List<JSONObject> items = new ArrayList<>();
            JSONObject episodes = this.getContinueListeningEpisodes();
            if (episodes != null) {
                items.add(episodes);
            }
            episodes = this.getQueuedEpisodes();
            if (episodes != null) {
                items.add(episodes);
            }
            episodes = this.getDownloadedEpisodes();
            if (episodes!= null) {
                items.add(episodes);
            }
            episodes = this.getBookmarkedEpisodes();
            if (episodes != null) {
                items.add(episodes);
            }
            episodes = this.getEpisodesHistory();
            if (episodes != null) {
                items.add(episodes);
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<JSONObject> jsonObjects) {
            onEpisodes(jsonObjects);
        }

        private JSONObject getContinueListeningEpisodes() {
            JSONObject item = null;
            try {
                JSONArray continueListeningEpisodes = PodcastStateManager.GetContinueListeningEpisodes();
                if (continueListeningEpisodes.length() > 0) {
                    if (mAudioControl == null) {
                        item = new JSONObject();
                        item.put(ITEM_VIEW_TYPE_EPISODES, ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING);
                        item.put(EPISODES, continueListeningEpisodes);
                    }
                    else {
                        // Leave out the first episode that is currently playing
                        JSONArray updatedEpisodes = new JSONArray();
                        // Only the first match is removed, and later duplicates stay; for example,
                        // with episodes A, B and C and B playing, the section holds A and C.
                        boolean alreadyFound = false;
                        for (int n = 0; n < continueListeningEpisodes.length(); n++) {
                            JSONObject episode = continueListeningEpisodes.getJSONObject(n);
                            // The podcast passed to the control is derived from the episode itself
                            // through PodcastStateManager.
                            if (!alreadyFound && mAudioControl.isPlayingPodcastEpisode(PodcastStateManager.GetEpisodePodcast(episode), episode)) {
                                alreadyFound = true;
                            }
                            else {
                                updatedEpisodes.put(episode);
                            }
                        }
                        // If the playing episode was the only one, the section is dropped rather
                        // than shown empty.
                        if (updatedEpisodes.length() > 0) {
                            item = new JSONObject();
                            item.put(ITEM_VIEW_TYPE_EPISODES, ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING);
                            item.put(EPISODES, updatedEpisodes);
                        }
                    }
                }
            } catch (Exception ignored) {}
            return item;
        }
        private JSONObject getQueuedEpisodes() {
            JSONObject item = null;
            try {
                JSONArray queuedEpisodes = PodcastStateManager.GetQueuedEpisodes();
                if (queuedEpisodes.length() > 0) {
                    item = new JSONObject();
                    item.put(ITEM_VIEW_TYPE_EPISODES, ITEM_VIEW_TYPE_EPISODES_QUEUED);
                    item.put(EPISODES, queuedEpisodes);
                }
            } catch (Exception ignored) {}
            return item;
        }
        private JSONObject getDownloadedEpisodes() {
            JSONObject item = null;
            try {
                // Unlike the other sections, downloads are read from FileDownloader rather than
                // from PodcastStateManager.
                JSONArray downloadEpisodes = FileDownloader.GetDownloads(PodcastAdapter.EPISODE_URL);
                if (downloadEpisodes.length() > 0) {
                    item = new JSONObject();
                    item.put(ITEM_VIEW_TYPE_EPISODES, ITEM_VIEW_TYPE_EPISODES_DOWNLOADED);
                    item.put(EPISODES, downloadEpisodes);
                }
            } catch (Exception ignored) {}
            return item;
        }
        private JSONObject getBookmarkedEpisodes() {
            JSONObject item = null;
            try {
                JSONArray bookmarkedEpisodes = PodcastStateManager.GetBookmarkedEpisodes();
                if (bookmarkedEpisodes.length() > 0) {
                    item = new JSONObject();
                    item.put(ITEM_VIEW_TYPE_EPISODES, ITEM_VIEW_TYPE_EPISODES_BOOKMARKED);
                    item.put(EPISODES, bookmarkedEpisodes);
                }
            } catch (Exception ignored) {}
            return item;
        }
        /**
         * The history section is built last, so when it is present it is the final entry in the
         * list.
         */
        private JSONObject getEpisodesHistory() {
            JSONObject item = null;
            try {
                JSONArray historyEpisodes = PodcastStateManager.GetEpisodesHistory();
                if (historyEpisodes.length() > 0) {
                    item = new JSONObject();
                    item.put(ITEM_VIEW_TYPE_EPISODES, ITEM_VIEW_TYPE_EPISODES_HISTORY);
                    item.put(EPISODES, historyEpisodes);
                }
            } catch (Exception ignored) {}
            return item;
        }
    }
}
