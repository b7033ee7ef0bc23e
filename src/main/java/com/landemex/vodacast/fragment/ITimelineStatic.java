package com.landemex.vodacast.fragment;

/**
 * What the host asks the static timeline screen.
 */
public interface ITimelineStatic {
    /**
     * Lets the host check whether this screen is shown.
     */
    boolean isShowing();
}
