package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.PlayServiceTask;

/**
 * Sends the push registration token to the devices endpoint: POST to register, PUT to update. Both pass the same
 * positional arguments.
 */
public class PlayServiceModelAdapter implements IPlayServiceModel {
    /*
     * Constants
     */
    private static String URL = "https://api.vodacast.landemex.services/devices?key=%s";

    /*
     * Instance Members
     */
    private IPlayServicesModelCallback mListener = null;

    /*
     * Constructors
     */
    public PlayServiceModelAdapter (IPlayServicesModelCallback listener) {
        super();

        mListener = listener;
    }

    /*
     * Public Methods
     */
    @Override
    public void register (String registrationToken) {
        PlayServiceTask playServiceTask = new PlayServiceTask (mListener);

        // The URL is passed unformatted, and its key placeholder is not filled in here.
        playServiceTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, registrationToken, "POST");
    }

    @Override
    public void update (String registrationToken) {
        PlayServiceTask playServiceTask = new PlayServiceTask (mListener);

        playServiceTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, registrationToken, "PUT");
    }
}
