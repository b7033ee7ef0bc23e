/*
 * Receives the episode found by an episode lookup, or the exception raised.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONObject;

public interface IEpisodeModelCallback {
    /*
     * Public Methods
     */
    void onEpisode (JSONObject episode);
    void onEpisodeException (Exception e);
}
