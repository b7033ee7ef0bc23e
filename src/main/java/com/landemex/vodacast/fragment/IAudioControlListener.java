package com.landemex.vodacast.fragment;

import org.json.JSONObject;

/**
 * Told by IAudioControl when an episode starts or stops playing, and of its position.
 */
public interface IAudioControlListener {
    void onPodcastPlaying(JSONObject podcast, JSONObject episode);

    void onPodcastStopped();

    /**
     * Duration comes before position, the reverse of what a reader might expect.
     */
    void onPodcastPosition(int duration, int position);
}
