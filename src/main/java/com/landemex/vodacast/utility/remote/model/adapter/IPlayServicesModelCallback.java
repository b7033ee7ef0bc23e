/*
 * Results of registering or updating the push registration token, including an expired session and
 * other failures.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

public interface IPlayServicesModelCallback {

    /*
     * Public Methods
     */
    void onRegistered (String registrationId);
    void onUpdated (String registrationId);
    void onSessionExpired ();
    void onSessionException (Exception e);
}
