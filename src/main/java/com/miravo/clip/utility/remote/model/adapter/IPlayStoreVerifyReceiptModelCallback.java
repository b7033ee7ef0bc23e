/*
 * Receives the verification answer as text, or the failure that ended it.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IPlayStoreVerifyReceiptModelCallback {

    void onPlayStoreVerifyReceipt(String result);

    void onPlayStoreVerifyReceiptException(Exception e);
}
