/*
 * Posts a receipt string for verification by running a new PlayStoreVerifyReceiptTask on
 * AsyncTask's thread pool with the verify template and the listener passed at construction.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;

import com.miravo.clip.utility.remote.model.task.PlayStoreVerifyReceiptTask;

public class PlayStoreVerifyReceiptModelAdapter implements IPlayStoreVerifyReceiptModel {
    private final static String URL = "https://api.backend.example/purchases/subscriptions/playstore_verify?key=%s";

    private IPlayStoreVerifyReceiptModelCallback mListener = null;

    public PlayStoreVerifyReceiptModelAdapter(IPlayStoreVerifyReceiptModelCallback l) {
        mListener = l;
    }

    /**
     * The string goes to the task as given, right after the template; the interface calls this
     * parameter receipt.
     */
    @Override
    public void post(String json) {
        PlayStoreVerifyReceiptTask playStoreVerifyReceiptTask = new PlayStoreVerifyReceiptTask(mListener);
        playStoreVerifyReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), URL, json);
    }
}
