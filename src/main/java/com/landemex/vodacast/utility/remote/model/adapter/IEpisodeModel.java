/*
 * Looks up one episode by its id, or by podcast id plus GUID.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

public interface IEpisodeModel {
    /*
     * Public Methods
     */
    void findById (String id);
    void findByGuid (String podcastID, String guid);
}
