package com.landemex.vodacast.utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback that receives the current podcast, the current episode, a status string and the podcast
 * list in one call.
 */
public interface ITimelineManagerListener
{
    void onTimeline(JSONObject currentPodcast, JSONObject currentEpisode, String status, JSONArray podcasts);
}
