/*
 * Receives a timeline reply as a JSON array, or the exception raised.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONArray;

public interface ITimelineModelCallback {
    /*
     * Public Methods
     */
    void onTimeline (JSONArray timeline);
    void onTimelineException (Exception e);
}
