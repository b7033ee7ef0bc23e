/*
 * Fetches the podcast catalog through a catalog task on the thread pool, either for a subcategory
 * or by following a next-page URL. The subcategory call first hands any catalog cached in shared
 * preferences to the listener, so one call can produce two results. The next-page call has no
 * cache step.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.landemex.vodacast.utility.remote.model.task.PodcastCatalogTask;
import com.miravo.clip.utility.Preferences;

import org.json.JSONObject;

public class PodcastCatalogModelAdapter implements IPodcastCatalogModel {
    // Constants
    private static final String FULL_URL = "https://api.vodacast.landemex.services/content/catalogs/%s?depth=%s&key=%s";
    private static final String PARTIAL_URL = "?depth=%s&key=%s";

    // Instance Members
    private IPodcastCatalogModelCallback mListener = null;

    public PodcastCatalogModelAdapter (IPodcastCatalogModelCallback listener) {
        super ();

        mListener = listener;
    }

    @Override
    public void get (int subCatId, int depth) {
        // Deliver the cached catalog first, then refresh it from the network
        if (mListener != null) {
            try {
                // The cache is stored under preference key "1". A missing or empty value, or one
                // that fails to parse as JSON, skips the cached delivery without stopping the
                // network request.
                String podcastsCatalog = Preferences.GetSharedPreference (String.valueOf (1), null);

                if (!TextUtils.isEmpty (podcastsCatalog)) {
                    JSONObject result = new JSONObject (podcastsCatalog);

                    mListener.onPodcastsCatalogResult (result);
                }
            } catch (Exception e) {
            }
        }

        PodcastCatalogTask podcastCatalogTask = new PodcastCatalogTask (mListener);

        podcastCatalogTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), FULL_URL, String.valueOf (subCatId), String.valueOf (depth));
    }

    @Override
    public void get (String nextURL, int depth) {
        PodcastCatalogTask podcastCatalogTask = new PodcastCatalogTask (mListener);
        // The depth and key placeholders are appended to the next URL and left for the task to
        // fill, so abc becomes abc?depth=%s&key=%s. The subcategory id is sent as 0.
        String url = String.format ("%s%s", nextURL, PARTIAL_URL);

        podcastCatalogTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), url, String.valueOf (0), String.valueOf (depth));
    }
}
