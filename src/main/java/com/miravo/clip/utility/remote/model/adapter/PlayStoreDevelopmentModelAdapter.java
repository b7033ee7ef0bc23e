/*
 * Sends development purchase requests (clear, end trial and reset), each as a new
 * PlayStoreDevelopmentTask on AsyncTask's thread pool. Each post gives the task its template and
 * the matching type string, and the task is built with the listener passed at construction.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.PlayStoreDevelopmentTask;

public class PlayStoreDevelopmentModelAdapter implements IPlayStoreDevelopmentModel {
    /**
     * One of these is passed with each request, so the task receives which of the three posts it
     * runs. The values are public for use outside this class.
     */
    public static final String TYPE_CLEAR = "TYPE_CLEAR";
    public static final String TYPE_END_TRIAL = "TYPE_END_TRIAL";
    public static final String TYPE_RESET = "TYPE_RESET";

    /**
     * Each template holds one key placeholder, which this class does not fill.
     */
    private static final String URL_CLEAR = "https://api.backend.example/purchases/development/clear?key=%s";
    private static final String URL_END_TRIAL = "https://api.backend.example/purchases/development/end_trial?key=%s";
    private static final String URL_RESET = "https://api.backend.example/purchases/development/reset?key=%s";

    private IPlayStoreDevelopmentModelCallback mListener = null;

    public PlayStoreDevelopmentModelAdapter(IPlayStoreDevelopmentModelCallback l) {
        mListener = l;
    }

    @Override
    public void postClear() {
        // A new task is made per call, because an AsyncTask instance can be executed only once.
        PlayStoreDevelopmentTask playStoreDevelopmentTask = new PlayStoreDevelopmentTask(mListener);
        playStoreDevelopmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_CLEAR, TYPE_CLEAR);
    }

    @Override
    public void postEndTrial() {
        PlayStoreDevelopmentTask playStoreDevelopmentTask = new PlayStoreDevelopmentTask(mListener);
        playStoreDevelopmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_END_TRIAL, TYPE_END_TRIAL);
    }
    @Override
    public void postReset() {
        PlayStoreDevelopmentTask playStoreDevelopmentTask = new PlayStoreDevelopmentTask(mListener);
        playStoreDevelopmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL_RESET, TYPE_RESET);
    }
}
