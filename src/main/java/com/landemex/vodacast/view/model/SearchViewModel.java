/*
 * Holds the results of one search query as a single observable list, merging the popular and
 * normal lists of podcasts and of episodes under section headers. search starts a lookup through
 * the adapter, or feeds empty results straight in for short queries. The adapter then calls the
 * four result or exception callbacks. Each callback acts only if its query matches the current
 * one: it stores its list, marks its part complete and rebuilds the combined list. searchComplete
 * turns true once all four parts have reported for the current query.
 */
package com.landemex.vodacast.view.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.ISearchModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.PodcastSearchModelAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchViewModel extends AndroidViewModel implements ISearchModelCallback {

    /**
     * Key put into every JSONObject in the items list to mark its row type: the constants below
     * separate section headers from value rows.
     */
    public static final String ITEM_VIEW_TYPE = "item_view_type";
    public static final int ITEM_VIEW_TYPE_PODCAST_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_PODCAST_VALUE = 1;
    public static final int ITEM_VIEW_TYPE_EPISODE_HEADER = 2;
    public static final int ITEM_VIEW_TYPE_EPISODE_VALUE = 3;

    private String mQuery;
    /**
     * One flag per part of the search. Each is set by that part's result or exception callback and
     * reset when a new query starts.
     */
    private boolean normalPodcastSearchComplete, popularPodcastSearchComplete, normalEpisodeSearchComplete, popularEpisodeSearchComplete;
    private List<JSONObject> mPopularPodcasts = new ArrayList<>(), mNormalPodcasts = new ArrayList<>();
    private List<JSONObject> mPopularEpisodes = new ArrayList<>(), mNormalEpisodes = new ArrayList<>();
    /**
     * Rebuilt from the four lists after every callback, so observers see partial results as each
     * part arrives.
     */
    private MutableLiveData<List<JSONObject>> mItems = new MutableLiveData<>();

    public SearchViewModel(@NonNull Application application) {
        super(application);
    }

    public String getQuery() {
        return this.mQuery;
    }

    /**
     * Returns false and does nothing if the query equals the current one, so repeating a search
     * keeps the existing results and flags.
     */
    public boolean search(String query) {
        if (mQuery == null || !mQuery.equals(query)) {
            normalPodcastSearchComplete = false;
            popularPodcastSearchComplete = false;
            normalEpisodeSearchComplete = false;
            popularEpisodeSearchComplete = false;
        }
        else
            return false;

        // Only queries of three or more characters reach the adapter. For "ab" all four parts are
        // answered at once with empty arrays, so the items become an empty list and searchComplete
        // turns true before this returns.
        if (query.length() > 2) {
            // Fresh lists drop the previous query's results, so the rebuild after the first
            // callback does not show old rows.
            mPopularPodcasts = new ArrayList<>();
            mNormalPodcasts = new ArrayList<>();
            mPopularEpisodes = new ArrayList<>();
            mNormalEpisodes = new ArrayList<>();

            PodcastSearchModelAdapter searchModelAdapter = new PodcastSearchModelAdapter(this);
            // mQuery is set before get because every callback compares its query against mQuery
            // and discards non-matching results.
            mQuery = query;
            searchModelAdapter.get(query);
        }
        else {
            // Must be set before the calls below, or their query check would reject them.
            mQuery = query;
            onPodcastsDiscoveryResult(new JSONArray(), query, false);
            onPodcastsDiscoveryResult(new JSONArray(), query, true);
            onEpisodesDiscoveryResult(new JSONArray(), mQuery, false);
            onEpisodesDiscoveryResult(new JSONArray(), mQuery, true);
        }

        return true;
    }

    public boolean searchComplete() {
        return normalPodcastSearchComplete && popularPodcastSearchComplete && normalEpisodeSearchComplete && popularEpisodeSearchComplete;
    }

    public LiveData<List<JSONObject>> getItems() {
        return this.mItems;
    }

    /**
     * Podcasts come before episodes, and each section gets its own header only if it has rows.
     */
    private void setItems() {
        List<JSONObject> items = new ArrayList<>();

        items.addAll(removeDuplicates(true, mPopularPodcasts, mNormalPodcasts));
        items.addAll(removeDuplicates(false, mPopularEpisodes, mNormalEpisodes));

        mItems.setValue(items);
    }

    // Appends the items whose key is not already in original, then prepends a section header if anything is left.
    private List<JSONObject> removeDuplicates(boolean isPodcasts, List<JSONObject> original, List<JSONObject> items) {
        List<JSONObject> newItems = new ArrayList<>(original);

        try {
            if (original.size() > 0) {
                if (items.size() > 0) {
                    for (JSONObject newItem : items) {
                        // Duplicates are found by key, a linear scan of original for each item.
                        // Popular [A, B] and normal [B, C] give [header, A, B, C].
                        String newItemKey = isPodcasts ? PodcastStateManager.GetPodcastKey(newItem) : PodcastStateManager.GetEpisodeSearchKey(newItem);

                        boolean foundItem = false;
                        for (JSONObject existingItem : original) {
                            String existingItemKey = isPodcasts ? PodcastStateManager.GetPodcastKey(existingItem) : PodcastStateManager.GetEpisodeSearchKey(existingItem);

                            if (newItemKey.equals(existingItemKey)) {
                                foundItem = true;
                                break;
                            }
                        }

                        if (!foundItem)
                            newItems.add(newItem);
                    }
                }
            }
            else
                newItems.addAll(items);

            // With no rows in either list no header is added, so an empty section leaves nothing
            // in the list. If an exception is thrown, the list built so far is returned.
            if (newItems.size() > 0)
                if (isPodcasts)
                    newItems.add(0, new JSONObject().put(ITEM_VIEW_TYPE, ITEM_VIEW_TYPE_PODCAST_HEADER));
                else
                    newItems.add(0, new JSONObject().put(ITEM_VIEW_TYPE, ITEM_VIEW_TYPE_EPISODE_HEADER));
        } catch (Exception e) {}

        return newItems;
    }

    public void onPodcastsDiscoveryResult(@NonNull JSONArray jsonArray, String query, boolean isPopular) {
        // Results for a query other than the current one are ignored, so late answers to an older
        // search cannot overwrite newer results.
        if (mQuery.equals(query)) {
            if (isPopular)
                popularPodcastSearchComplete = true;
            else
                normalPodcastSearchComplete = true;

            try {
                List<JSONObject> podcasts = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++)
                    podcasts.add(jsonArray.getJSONObject(i).put(ITEM_VIEW_TYPE, ITEM_VIEW_TYPE_PODCAST_VALUE));

                if (isPopular) {
                    mPopularPodcasts.clear();
                    mPopularPodcasts.addAll(podcasts);
                } else {
                    mNormalPodcasts.clear();
                    mNormalPodcasts.addAll(podcasts);
                }
                this.setItems();
            } catch (Exception e) {
                // A failure while reading the array still marks this part complete and rebuilds
                // the list with the lists from before the failure.
                this.onPodcastsDiscoveryException(e, query, isPopular);
            }
        }
    }

    public void onPodcastsDiscoveryException(@NonNull Exception e, String query, boolean isPopular) {
        if (mQuery.equals(query)) {
            if (isPopular)
                popularPodcastSearchComplete = true;
            else
                normalPodcastSearchComplete = true;

            this.setItems();
        }
    }

    /**
     * Mirrors the podcast callback, using the episode flags and lists and tagging rows as episode
     * values.
     */
    public void onEpisodesDiscoveryResult(@NonNull JSONArray jsonArray, String query, boolean isPopular) {
        if (mQuery.equals(query)) {
            if (isPopular)
                popularEpisodeSearchComplete = true;
            else
                normalEpisodeSearchComplete = true;

            try {
                List<JSONObject> episodes = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++)
                    episodes.add(jsonArray.getJSONObject(i).put(ITEM_VIEW_TYPE, ITEM_VIEW_TYPE_EPISODE_VALUE));

                if (isPopular) {
                    mPopularEpisodes.clear();
                    mPopularEpisodes.addAll(episodes);
                } else {
                    mNormalEpisodes.clear();
                    mNormalEpisodes.addAll(episodes);
                }
                this.setItems();
            } catch (Exception e) {
                this.onEpisodesDiscoveryException(e, query, isPopular);
            }
        }
    }

    /**
     * Marks this episode part complete for the current query so that searchComplete can still turn
     * true when the lookup fails.
     */
    public void onEpisodesDiscoveryException(@NonNull Exception e, String query, boolean isPopular) {
        if (mQuery.equals(query)) {
            if (isPopular)
                popularEpisodeSearchComplete = true;
            else
                normalEpisodeSearchComplete = true;

            this.setItems();
        }
    }
}
