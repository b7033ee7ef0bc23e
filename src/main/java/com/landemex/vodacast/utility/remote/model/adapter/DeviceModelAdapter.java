/*
 * Subscribes the device to a podcast's topic, or unsubscribes it, by queuing a device task on the
 * thread pool. The two calls differ only in the method string, POST or DELETE, and the task
 * reports to the listener given to the constructor.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.landemex.vodacast.utility.remote.model.task.DeviceTask;
import com.miravo.clip.utility.General;

import org.json.JSONObject;

public class DeviceModelAdapter implements IDeviceModel {
    /*
     * Constants
     */
    private static String URL = "https://api.vodacast.landemex.services/devices/topics?key=%s";

    /*
     * Instance Members
     */
    private IDeviceModelCallback mListener = null;

    /*
     * Constructors
     */
    public DeviceModelAdapter (IDeviceModelCallback listener) {
        super ();

        mListener = listener;
    }

    /*
     * Public Methods
     */
    @Override
    public void subscribe (JSONObject podcast) {
        try {
            String podcastID = General.GetText (podcast, "id");
            // topicKey.put returns the same object, so for podcast id 42 the body is
            // {"topic":{"key":"show","value":"42"}}.
            JSONObject topicKey = new JSONObject ().put ("key", "show");
            JSONObject topic = new JSONObject ().put ("topic", topicKey.put ("value", podcastID));

            DeviceTask deviceTask = new DeviceTask (mListener);

            // The URL goes to the task with its key placeholder still unformatted, followed by the
            // whole podcast JSON and the topic body as positional string arguments.
            deviceTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, podcast.toString (), topic.toString (), "POST");
        } catch (Exception e) {
        }
    }

    @Override
    public void unsubscribe (JSONObject podcast) {
        try {
            String podcastID = General.GetText (podcast, "id");
            JSONObject topicKey = new JSONObject ().put ("key", "show");
            JSONObject topic = new JSONObject ().put ("topic", topicKey.put ("value", podcastID));

            DeviceTask deviceTask = new DeviceTask (mListener);

            deviceTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf (0), URL, podcast.toString (), topic.toString (), "DELETE");
        } catch (Exception e) {
        }
    }
}
