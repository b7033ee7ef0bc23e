/*
 * Receives the raw answer or failure of one audio-id request from an AudioIdsTask.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioIdsAdapterModelCallback {

    void onAudioIdsResult(String result);

    void onAudioIdsException(Exception e);
}
