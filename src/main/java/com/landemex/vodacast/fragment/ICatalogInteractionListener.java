package com.landemex.vodacast.fragment;

import org.json.JSONObject;

/**
 * Told when a catalog row is tapped: "show all" of its podcasts or episodes, a sub-catalog, a
 * podcast or an episode.
 */
public interface ICatalogInteractionListener {
    /**
     * These first two receive the catalog row itself, for its "show all" list, not a podcast or
     * episode.
     */
    void onCatalogPodcastsInteraction(JSONObject item);

    void onCatalogEpisodesInteraction(JSONObject item);

    void onCatalogCatalogInteraction(JSONObject catalog);

    void onCatalogPodcastInteraction(JSONObject podcast);

    void onCatalogEpisodeInteraction(JSONObject episode);
}
