package com.landemex.vodacast.utility.remote.model.adapter;

/**
 * Receives device registration and update results, session expiry, or session errors.
 */
public interface IPlayServicesModelCallback {

    /*
     * Public Methods
     */
    void onRegistered (String device);
    void onUpdated (String device);
    void onSessionExpired ();
    void onSessionException (Exception e);
}
