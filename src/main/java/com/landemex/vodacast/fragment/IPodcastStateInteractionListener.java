package com.landemex.vodacast.fragment;

import org.json.JSONObject;

/**
 * Told when a podcast, or a card of podcasts (its UI model), is tapped in a library list.
 */
public interface IPodcastStateInteractionListener {
    void onPodcastStateInteraction(JSONObject podcast);

    /**
     * Receives the card's UI model rather than a single podcast.
     */
    void onPodcastsStateInteraction(JSONObject uiModel);
}
