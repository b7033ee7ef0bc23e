/*
 * Receives an audio answer as text, or a failure together with an id string.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioModelCallback {

    void onAudioResult(String result);

    void onAudioException(Exception e, String id);
}
