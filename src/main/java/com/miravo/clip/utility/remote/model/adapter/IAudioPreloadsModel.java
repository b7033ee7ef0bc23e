/*
 * Requests audio preloads for a key, with or without a buckets string.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioPreloadsModel {

    void get(String key);

    void get(String key, String buckets);
}
