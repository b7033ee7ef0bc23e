/*
 * Sends JSON requests to two audio-post endpoints. Each method starts a TwitterTask on the shared
 * thread-pool executor with "0", the endpoint URL, the serialized JSON and a boolean flag as text.
 * The flag is false when fetching audio tweets and true when adding a user handle. Results go to
 * the listener given at construction.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.TwitterTask;

import org.json.JSONObject;

public class TwitterModelAdapter implements ITwitterModel {
    private static final String GET_AUDIO_TWEETS_URL = "https://audio-posts.example/api/GetAudioTweets?code=GET_AUDIO_TWEETS_FUNCTION_KEY";

    private static final String ADD_USER_HANDLE_URL = "https://audio-posts.example/api/AddUserHandle?code=ADD_USER_HANDLE_FUNCTION_KEY";

    ITwitterModelCallback mTwitterModelListener = null;

    public TwitterModelAdapter(ITwitterModelCallback listener) {
        mTwitterModelListener = listener;
    }

    @Override
    public void getAudioTweets(JSONObject jsonObject) {
        new TwitterTask(mTwitterModelListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), GET_AUDIO_TWEETS_URL, jsonObject.toString(), String.valueOf(false));
    }

    @Override
    public void addUserHandle(JSONObject jsonObject) {
        new TwitterTask(mTwitterModelListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), ADD_USER_HANDLE_URL, jsonObject.toString(), String.valueOf(true));
    }
}
