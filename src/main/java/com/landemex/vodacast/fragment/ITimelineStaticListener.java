package com.landemex.vodacast.fragment;

/**
 * What the host tells the static timeline screen: it is shown or hidden.
 */
public interface ITimelineStaticListener {
    /**
     * onShowing and onHidden report changes in whether the screen is shown.
     */
    void onShowing();

    void onHidden();
}
