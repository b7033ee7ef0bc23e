package com.miravo.clip.utility.remote.model.adapter;

/**
 * Requests the current forecasters, sending the etag of the last answer, or downloads an asset
 * from its url into a file.
 */
public interface IPredictiveModel {

    void get(String etag, String feedCode);

    void getAsset(String url, String filename, String id);
}
