/*
 * Pairs a text result with an exception callback for both tweet requests.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface ITwitterModelCallback {

    void onGetAudioTweetsResult(String result);

    void onGetAudioTweetsException(Exception e);

    void onAddUserHandleResult(String result);

    void onAddUserHandleException(Exception e);
}
