package com.landemex.vodacast.utility.remote.model.adapter;

/**
 * Registers or updates a device, given as a serialised JSON string, with the remote service.
 */
public interface IPlayServiceModel {

    /*
     * Public Methods
     */
    void register (String deviceJSONString);
    void update (String deviceJSONString);
}
