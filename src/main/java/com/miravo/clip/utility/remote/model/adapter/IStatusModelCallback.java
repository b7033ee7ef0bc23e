/*
 * Receives the status answer as text, or the failure that ended the request.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IStatusModelCallback {

    void onStatusResult(String result);

    void onStatusException(Exception e);
}
