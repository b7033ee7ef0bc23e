/*
 * Starts a search for podcasts and episodes that match a term.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

public interface IPodcastSearchModel {
    /*
     * Public Methods
     */
    void get (String searchTerm);
}
