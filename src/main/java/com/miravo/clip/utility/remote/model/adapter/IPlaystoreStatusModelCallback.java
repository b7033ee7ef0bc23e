/*
 * Receives the subscription status answer as text, or the failure that ended it.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IPlaystoreStatusModelCallback {

    void onPlayStoreStatusResult(String result);

    void onPlaystoreStatusException(Exception e);
}
