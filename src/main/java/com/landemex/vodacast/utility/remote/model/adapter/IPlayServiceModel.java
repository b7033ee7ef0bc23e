package com.landemex.vodacast.utility.remote.model.adapter;

/**
 * Registers or updates the device's push registration token with the remote service.
 */
public interface IPlayServiceModel {

    /*
     * Public Methods
     */
    void register (String registrationToken);
    void update (String registrationToken);
}
