/*
 * Builds the list of sections for a bookmarks screen and publishes it through LiveData. Calling
 * get() starts a background task that reads bookmarked episodes and bookmarked podcasts from
 * PodcastStateManager. The task wraps each non-empty array in a JSONObject tagged with a view type
 * and hands the list back on the main thread, where onBookmarks stores it for observers of
 * getItems().
 */
package com.landemex.vodacast.view.model;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landemex.vodacast.utility.PodcastStateManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksStateViewModel extends AndroidViewModel {

    /**
     * Holds the latest section list; it has no value until the first task finishes, and each
     * finished task replaces it with a fresh list.
     */
    private MutableLiveData<List<JSONObject>> mBookmarksState;

    public BookmarksStateViewModel(@NonNull Application application) {
        super(application);
        this.mBookmarksState = new MutableLiveData<>();
    }

    /**
     * Each call starts a new task on the shared thread pool, so overlapping calls can run in
     * parallel and the last one to finish sets the value.
     */
    public void get() {
        BookmarksTask task = new BookmarksTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reached only through onPostExecute, so it runs on the main thread, where setValue is
     * allowed.
     */
    private void onBookmarks(List<JSONObject> items) {
        this.mBookmarksState.setValue(items);
    }

    public LiveData<List<JSONObject>> getItems() {
        return mBookmarksState;
    }

    private class BookmarksTask extends AsyncTask<String, Void, List<JSONObject>> {
        @Override
        protected List<JSONObject> doInBackground(String... strings) {

            // Episodes come first, then podcasts, and a category with nothing bookmarked is left
            // out, so the list holds zero, one or two sections.
            List<JSONObject> items = new ArrayList<>();
            JSONObject episodes = this.getBookmarkedEpisodes();
            if (episodes != null) {
                items.add(episodes);
            }
            JSONObject podcasts = this.getBookmarkedPodcasts();
            if (podcasts != null) {
                items.add(podcasts);
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<JSONObject> jsonObjects) {
            onBookmarks(jsonObjects);
        }

        private JSONObject getBookmarkedEpisodes() {
            JSONObject item = null;
            try {
                JSONArray bookmarkedEpisodes = PodcastStateManager.GetBookmarkedEpisodes();
                if (bookmarkedEpisodes.length() > 0) {
                    item = new JSONObject();
                    // Uses the key and view-type value defined by EpisodesStateViewModel, so this
                    // section has the same shape as that model's bookmarked section.
                    item.put(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES, EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED);
                    item.put(EpisodesStateViewModel.EPISODES, bookmarkedEpisodes);
                }
            } catch (Exception ignored) {}
            return item;
        }
        private JSONObject getBookmarkedPodcasts() {
            JSONObject item = null;
            try {
                JSONArray bookmarkedPodcasts = PodcastStateManager.GetBookmarkedPodcasts();
                if (bookmarkedPodcasts.length() > 0) {
                    item = new JSONObject();
                    // Tagged with PodcastsStateViewModel's bookmarked view type, value 2, under
                    // its podcasts key.
                    item.put(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS, PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED);
                    item.put(PodcastsStateViewModel.PODCASTS, bookmarkedPodcasts);
                }
            } catch (Exception ignored) {}
            return item;
        }
    }
}
