/*
 * Requests audio ids for formats, for stations, or for both, and each call has a form with and
 * without a buckets string.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioIdsModel {

    void getAllAudioIds(String key);

    void getAllAudioIds(String key, String buckets);

    void getFormatsAudioIds(String key);

    void getFormatsAudioIds(String key, String buckets);

    void getStationsAudioIds(String key);

    void getStationsAudioIds(String key, String buckets);
}
