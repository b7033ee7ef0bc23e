/*
 * Builds the podcast sections for a podcasts screen and publishes them through LiveData. get()
 * starts a background task that reads subscribed podcasts, then bookmarked podcasts, from
 * PodcastStateManager. It wraps each non-empty array in a JSONObject tagged with a view type and
 * delivers the list to onPodcasts on the main thread. BookmarksStateViewModel uses the same two
 * keys, so sections from both models share one shape.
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

public class PodcastsStateViewModel extends AndroidViewModel {

    /**
     * Key for a section's view type; its values are catalog 0, subscribed 1 and bookmarked 2, and
     * PODCASTS is the key for the podcast array.
     */
    public static final String ITEM_VIEW_TYPE_PODCASTS = "item_view_type_podcasts";
    public static final int ITEM_VIEW_TYPE_PODCASTS_CATALOG = 0;
    public static final int ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED = 1;
    public static final int ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED = 2;

    public static final String PODCASTS = "podcasts";

    /**
     * Has no value until the first task completes; each completed task replaces the whole list.
     */
    private MutableLiveData<List<JSONObject>> mPodcastsState;

    public PodcastsStateViewModel(@NonNull Application application) {
        super(application);
        this.mPodcastsState = new MutableLiveData<>();
    }

    /**
     * Tasks run on the shared thread pool, so overlapping calls can finish out of order, and the
     * last one to finish sets the value.
     */
    public void get() {
        PodcastsTask task = new PodcastsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called only from onPostExecute, so setValue runs on the main thread as LiveData requires.
     */
    private void onPodcasts(List<JSONObject> items) {
        this.mPodcastsState.setValue(items);
    }

    public LiveData<List<JSONObject>> getItems() {
        return mPodcastsState;
    }

    private class PodcastsTask extends AsyncTask<String, Void, List<JSONObject>> {
        @Override
        protected List<JSONObject> doInBackground(String... strings) {

            // Subscribed comes before bookmarked, and an empty or failed category is omitted, so
            // the list holds zero, one or two sections.
            List<JSONObject> items = new ArrayList<>();
            JSONObject podcasts = this.getSubscribedPodcasts();
            if (podcasts != null) {
                items.add(podcasts);
            }
            podcasts = this.getBookmarkedPodcasts();
            if (podcasts != null) {
                items.add(podcasts);
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<JSONObject> jsonObjects) {
            onPodcasts(jsonObjects);
        }

        private JSONObject getSubscribedPodcasts() {
            JSONObject item = null;
            try {
                JSONArray subscribedPodcasts = PodcastStateManager.GetSubscribedPodcasts();
                if (subscribedPodcasts.length() > 0) {
                    item = new JSONObject();
                    item.put(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS, PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED);
                    item.put(PodcastsStateViewModel.PODCASTS, subscribedPodcasts);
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
                    // The bookmarked section built here has the same key and value as the one
                    // built by BookmarksStateViewModel.
                    item.put(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS, ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED);
                    item.put(PodcastsStateViewModel.PODCASTS, bookmarkedPodcasts);
                }
            } catch (Exception ignored) {}
            return item;
        }
    }
}
