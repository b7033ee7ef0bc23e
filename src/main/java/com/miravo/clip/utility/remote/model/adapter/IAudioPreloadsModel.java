package com.miravo.clip.utility.remote.model.adapter;

/**
 * Requests audio preloads, with an optional second value for buckets.
 */
public interface IAudioPreloadsModel {

    void get(String value);

    void get(String value1, String value2);
}
