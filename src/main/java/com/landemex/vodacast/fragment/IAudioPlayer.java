package com.landemex.vodacast.fragment;

/**
 * What the host asks the audio player panel.
 */
public interface IAudioPlayer {
    boolean isAnimating();

    boolean isShowing();
}
