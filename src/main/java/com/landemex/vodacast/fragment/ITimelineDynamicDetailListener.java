package com.landemex.vodacast.fragment;

import org.json.JSONObject;

/**
 * What the timeline item detail screen is told: the item to show, and that it is shown or hidden.
 */
public interface ITimelineDynamicDetailListener {
    /**
     * Supplies the item whose details this screen shows.
     */
    void onTimelineItem(JSONObject item);

    void onShowing();

    void onHidden();
}
