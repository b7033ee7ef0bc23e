/*
 * Runs each lyrics request for a clip id as a new LyricsTask on AsyncTask's thread pool, giving
 * the task the listener passed at construction.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.LyricsTask;

public class LyricsModelAdapter implements ILyricsModel {
    private ILyricsModelCallback mLyricsListener = null;

    public LyricsModelAdapter (ILyricsModelCallback listener) {
        mLyricsListener = listener;
    }

    @Override
    public void get(String clipId) {
        // A new task is made on each call, because an AsyncTask instance can be executed only
        // once.
        LyricsTask lyricsTask = new LyricsTask(mLyricsListener);
        lyricsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), clipId);
    }
}
