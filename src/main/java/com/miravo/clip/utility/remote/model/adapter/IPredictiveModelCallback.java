/*
 * Reports predictive answers as JSON and file downloads as strings, each with a success path and a
 * failure path, and each tagged with an id string.
 */
package com.miravo.clip.utility.remote.model.adapter;

import org.json.JSONObject;

public interface IPredictiveModelCallback {

    void onPredictiveResult(JSONObject result, String id);

    void onPredictiveException(Exception e, String id);

    void onPredictiveFileResult(String result, String id);

    void onPredictiveFileException(Exception e, String id);

}
