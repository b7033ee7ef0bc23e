package com.landemex.vodacast.fragment;

import org.json.JSONObject;

/**
 * Plays and stops podcast episodes and tells its listeners about playback.
 */
public interface IAudioControl {
    /**
     * Registered listeners receive onPodcastPlaying, onPodcastStopped and onPodcastPosition from
     * this control.
     */
    void addListener(IAudioControlListener listener);

    void removeListener(IAudioControlListener listener);

    boolean hasTimeline();

    boolean isPlayingPodcastEpisode(JSONObject podcast, JSONObject episode);

    void playPodcastEpisode(JSONObject podcast, JSONObject episode, String downloadedFileURL);

    void stopPlayingPodcastEpisode();
}
