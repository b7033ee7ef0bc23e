package com.landemex.vodacast.fragment;

/**
 * What the host asks the dynamic timeline screen.
 */
public interface ITimelineDynamic {
    /**
     * Lets the host check whether this screen is shown.
     */
    boolean isShowing();
}
