/*
 * Pairs a result callback with an exception callback for each of the three development requests.
 * Results arrive as plain strings, so callers parse them.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IPlayStoreDevelopmentModelCallback {

    void onPlayStoreDevelopmentClear(String result);
    void onPlayStoreDevelopmentClearException(Exception e);

    void onPlayStoreDevelopmentEndTrial(String result);
    void onPlayStoreDevelopmentEndTrialException(Exception e);

    void onPlayStoreDevelopmentReset(String result);
    void onPlayStoreDevelopmentResetException(Exception e);
}
