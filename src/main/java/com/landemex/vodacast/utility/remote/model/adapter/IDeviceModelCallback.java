/*
 * Results of device topic requests; the podcast passed back identifies which subscription each
 * result or failure concerns.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONObject;

public interface IDeviceModelCallback {
    /*
     * Public Methods
     */
    void onSubscribed (JSONObject podcast);
    void onUnsubscribed (JSONObject podcast);
    void onSubscribeException (Exception e, JSONObject podcast);
}
