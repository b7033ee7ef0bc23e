/*
 * Delivers a list of user-handle JSON objects, or reports an exception instead.
 */
package com.miravo.clip.audio;

import java.util.List;

import org.json.JSONObject;

public interface ITwitterAudioAddUserCallback
{
    void onAddUserHandle(List<JSONObject> handles);
    void onAddUserHandleException();
}
