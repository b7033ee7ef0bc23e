package com.landemex.vodacast.fragment;

/**
 * What the host tells the audio player panel: it is animating, shown, hidden, or embedded in
 * another screen.
 */
public interface IAudioPlayerListener {
    void onAnimating(boolean animating);

    void onShowing();

    void onHidden();

    /**
     * True when the panel is placed inside another screen, false when it leaves it.
     */
    void onEmbedded(boolean embedded);
}
