/*
 * Requests the subscription status by running a new PlayStoreStatusTask on AsyncTask's thread
 * pool, with the status template and the listener passed at construction. The class also publishes
 * the keys and values used in a status answer.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.PlayStoreStatusTask;

public class PlayStoreStatusModelAdapter implements IPlayStoreStatusModel {

    /**
     * These keys and values are public for other classes, and this class only declares them
     * without reading any. The paused-scheduled code contains a space, so a match must use that
     * exact text.
     */
    public final static String REGISTRATION_ID = "id";
    public final static String REGISTRATION_SUBSCRIPTION = "subscription";
    public final static String REGISTRATION_STATUS = "status";
    public final static int REGISTRATION_STATUS_CONFIRMED = 0;
    public final static int REGISTRATION_STATUS_ACCOUNT = -1;
    public final static String REGISTRATION_STATUS_CODE = "status_code";
    public final static String REGISTRATION_STATUS_CODE_TRIAL_IN_PROGRESS = "IN_PROGRESS";
    public final static String REGISTRATION_STATUS_CODE_SUBSCRIBED = "SUBSCRIBED";
    public final static String REGISTRATION_STATUS_CODE_EXPIRED = "EXPIRED";
    public final static String REGISTRATION_STATUS_CODE_CANCELLED = "CANCELLED";
    public final static String REGISTRATION_STATUS_CODE_PAUSED = "PAUSED";
    public final static String REGISTRATION_STATUS_CODE_PAUSE_SCHEDULED = "PAUSE SCHEDULED";
    public final static String REGISTRATION_EXPIRES_AT = "expires_at";
    public final static String REGISTRATION_DESCRIPTION = "description";

    private final static String URL = "https://api.backend.example/purchases/subscriptions/status?key=%s";
    private IPlaystoreStatusModelCallback mRegistrationStatusListener = null;

    public PlayStoreStatusModelAdapter(IPlaystoreStatusModelCallback l) {
        mRegistrationStatusListener = l;
    }

    @Override
    public void get() {
        // Only the template is passed, and its key placeholder is not filled here.
        PlayStoreStatusTask playStoreStatusTask = new PlayStoreStatusTask(mRegistrationStatusListener);
        playStoreStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL);
    }
}
