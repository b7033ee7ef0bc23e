package com.landemex.vodacast.utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback that receives the current podcast, the current episode, the timeline rendered as HTML and
 * the timeline items in one call.
 */
public interface ITimelineManagerListener
{
    void onTimeline(JSONObject currentPodcast, JSONObject currentEpisode, String timelineHTML, JSONArray timelineItems);
}
