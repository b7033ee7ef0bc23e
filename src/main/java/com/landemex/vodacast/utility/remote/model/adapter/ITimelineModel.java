/*
 * Requests the timeline of the episode with the given id.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

public interface ITimelineModel {
    /*
     * Public Methods
     */
    void findById (String episodeID);
}
