/*
 * Posts one receipt string for verification, which the adapter passes to its task.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IPlayStoreVerifyReceiptModel {

    void post(String receipt);
}
