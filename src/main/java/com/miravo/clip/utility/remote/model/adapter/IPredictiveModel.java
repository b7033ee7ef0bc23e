package com.miravo.clip.utility.remote.model.adapter;

/**
 * Requests predictive data by id, or an asset by id and title.
 */
public interface IPredictiveModel {

    void get(String id, String value);

    void getAsset(String id, String title, String value);
}
