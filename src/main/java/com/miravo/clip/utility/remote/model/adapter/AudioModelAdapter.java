/*
 * Starts one audio request as a new AudioTask on AsyncTask's thread pool, choosing among three
 * templates: track and artist, audio id, or station code.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.AudioTask;

public class AudioModelAdapter implements IAudioModel {
    private IAudioModelCallback mListener;

    public AudioModelAdapter (IAudioModelCallback listener) {
        mListener = listener;
    }

    private final static String URL_STATION_CODE = "https://api.backend.example/cfr/audio?station_code=%s&audio_id=%s&key=%s";
    private final static String URL_AUDIO_ID = "https://api.backend.example/cfr/secure_url?audio_id=%s&key=%s";
    private final static String URL_TRACK_ARTIST = "https://api.backend.example/cfr/audio?track_name=%s&artist_name=%s&key=%s";

    @Override
    public void get(boolean isTrack, String value1, String value2) {
        AudioTask request;

        // isTrack true picks the track-and-artist template. Otherwise a value1 equal to PRELOAD
        // picks the audio-id template, and any other value1 picks the station-code template. Each
        // task gets the template, isTrack as "true" or "false", and both values. value1 must not
        // be null when isTrack is false, because equals is called on it.
        if (isTrack) {
            request = new AudioTask(mListener);
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_TRACK_ARTIST, String.valueOf(isTrack), value1, value2);
        } else if (value1.equals(("PRELOAD"))) {
            request = new AudioTask(mListener);
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_AUDIO_ID, String.valueOf(isTrack), value1, value2);
        } else {
            request = new AudioTask(mListener);
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_STATION_CODE, String.valueOf(isTrack), value1, value2);
        }
    }
}
