/*
 * Requests audio tweets, or adds a user handle, each driven by a JSON parameter object.
 */
package com.miravo.clip.utility.remote.model.adapter;

import org.json.JSONObject;

public interface ITwitterModel {

    void getAudioTweets(JSONObject params);

    void addUserHandle(JSONObject params);
}
