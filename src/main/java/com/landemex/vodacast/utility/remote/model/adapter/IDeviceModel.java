/*
 * Subscribes a podcast to the device's topic, or unsubscribes it.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import org.json.JSONObject;

public interface IDeviceModel {
    /*
     * Public Methods
     */
    void subscribe (JSONObject podcast);
    void unsubscribe (JSONObject podcast);
}
