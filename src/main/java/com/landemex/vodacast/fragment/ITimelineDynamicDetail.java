package com.landemex.vodacast.fragment;

/**
 * What the host asks the timeline item detail screen.
 */
public interface ITimelineDynamicDetail {
    /**
     * Lets the host check whether this screen is shown.
     */
    boolean isShowing();
}
