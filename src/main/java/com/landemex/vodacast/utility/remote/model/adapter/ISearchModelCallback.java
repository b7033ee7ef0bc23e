/*
 * Receives podcast and episode search results, or failures, through separate calls. Each call
 * carries the search term and the popular flag, so replies from parallel queries can be told
 * apart.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONArray;

public interface ISearchModelCallback {
    /*
     * Public Methods
     */
    void onPodcastsDiscoveryResult (JSONArray podcasts, String searchTerm, boolean popular);
    void onEpisodesDiscoveryResult (JSONArray episodes, String searchTerm, boolean popular);
    void onPodcastsDiscoveryException (Exception e, String searchTerm, boolean popular);
    void onEpisodesDiscoveryException (Exception e, String searchTerm, boolean popular);
}
