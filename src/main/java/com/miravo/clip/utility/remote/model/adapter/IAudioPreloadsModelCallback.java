/*
 * Receives the preloads answer as text, or the failure that ended the request.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioPreloadsModelCallback {

    void onAudioPreloadsResult(String result);

    void onAudioPreloadsException(Exception e);
}
