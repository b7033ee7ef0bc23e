package com.landemex.vodacast.fragment;

import org.json.JSONArray;

/**
 * What the dynamic timeline screen is told: the timeline's HTML and items, which item to scroll
 * to, and that it is shown or hidden.
 */
public interface ITimelineDynamicListener {
    void onTimeline(String htmlText, JSONArray timelineItems);

    /**
     * id names the timeline item to scroll to.
     */
    void onScrollTimeline(String id);

    void onShowing();

    void onHidden();
}
