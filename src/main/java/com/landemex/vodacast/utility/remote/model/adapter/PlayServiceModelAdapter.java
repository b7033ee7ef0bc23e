package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.PlayServiceTask;

/**
 * Sends device JSON to the devices endpoint: POST to register, PUT to update. Both pass the same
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
    public void register (String deviceJSONString) {
        PlayServiceTask playServiceTask = new PlayServiceTask (mListener);

        // The URL is passed unformatted, and its key placeholder is not filled in here.
        playServiceTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, deviceJSONString, "POST");
    }

    @Override
    public void update (String deviceJSONString) {
        PlayServiceTask playServiceTask = new PlayServiceTask (mListener);

        playServiceTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, deviceJSONString, "PUT");
    }
}
