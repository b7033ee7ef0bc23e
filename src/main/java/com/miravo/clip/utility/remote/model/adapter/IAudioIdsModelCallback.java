/*
 * Delivers the answer or failure of each of the three audio-id queries, combined, formats only and
 * stations only, as JSON text.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioIdsModelCallback {

    void onAllAudioIdsResult(String result);

    void onAllAudioIdsException(Exception e);

    void onFormatsAudioIdsResult(String result);

    void onFormatsAudioIdsException(Exception e);

    void onStationsAudioIdsResult(String result);

    void onStationsAudioIdsException(Exception e);
}
