/*
 * Receives the enabled episodes of the podcast named by the id, or the exception raised.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONArray;

public interface IPodcastModelCallback {
    /*
     * Public Methods
     */
    void onPodcastsEnabledEpisodesResult (String podcastID, JSONArray episodes);
    void onPodcastsEnabledEpisodesException (Exception e);
}
