/*
 * Requests the enabled episodes of one podcast by its id.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

public interface IPodcastModel {
    /*
     * public Methods
     */
    void getEnabledEpisodes (String podcastID);
}
