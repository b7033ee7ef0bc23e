/*
 * Receives a catalog result as one JSON object, or the exception from the request.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONObject;

public interface IPodcastCatalogModelCallback {
    /*
     * Public Methods
     */
    void onPodcastsCatalogResult (JSONObject results);
    void onPodcastsCatalogException (Exception e);
}
