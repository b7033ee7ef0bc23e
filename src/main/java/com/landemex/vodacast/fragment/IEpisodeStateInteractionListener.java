package com.landemex.vodacast.fragment;

import org.json.JSONObject;

/**
 * Told when an episode, or a card of episodes (its UI model), is tapped in a library list, and how
 * many episodes a filter left.
 */
public interface IEpisodeStateInteractionListener {
    void onEpisodeStateInteraction(JSONObject episode);

    void onEpisodesStateInteraction(JSONObject uiModel);

    /**
     * How many episodes the filter left; this may be zero.
     */
    void onEpisodesFiltered(int count);
}
