/*
 * Requests audio preloads for a key by running a new AudioPreloadsTask on AsyncTask's thread pool,
 * with either the plain template or the buckets template.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.AudioPreloadsTask;

public class AudioPreloadsModelAdapter implements IAudioPreloadsModel {
    private IAudioPreloadsModelCallback mListener;

    public AudioPreloadsModelAdapter (IAudioPreloadsModelCallback listener) {
        mListener = listener;
    }

    private final static String URL = "https://api.backend.example/cfr/audio_preloads?preloads_key=%s&key=%s";
    private final static String URL_BUCKETS ="https://api.backend.example/cfr/audio_preloads?preloads_key=%s&buckets=%s&key=%s";

    @Override
    public void get(String key) {
        new AudioPreloadsTask(mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL, key, "");
    }

    /**
     * An empty buckets string still selects the buckets template here, since no emptiness check is
     * made.
     */
    @Override
    public void get(String key, String buckets) {
        new AudioPreloadsTask(mListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_BUCKETS, key, buckets);
    }
}
