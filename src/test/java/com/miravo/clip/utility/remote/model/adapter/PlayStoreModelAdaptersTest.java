/*
 * Runs the Play Store verify, development and status adapters in a fixed order against the local
 * BackendServer. It checks that every answer still reports this device as an expired account. All
 * callbacks add to one list, and each request waits until the list has grown by one, so index 0 is
 * verify, 1 clear, 2 end trial, 3 reset and 4 status. An exception is stored as "error: " and its
 * text, which is not JSON, so the final loop fails on it.
 */
package com.miravo.clip.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.utility.Preferences;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreModelAdaptersTest {

    @Test
    public void thisDeviceIsUnpaidAndStaysSoAfterVerifyAndTheDevelopmentCalls() throws Exception {
        BackendServer.start();
        List<String> results = new ArrayList<>();
        IPlayStoreDevelopmentModelCallback development = new IPlayStoreDevelopmentModelCallback() {
            @Override public void onPlayStoreDevelopmentClear(String result) { results.add(result); }
            @Override public void onPlayStoreDevelopmentClearException(Exception e) { results.add("error: " + e); }
            @Override public void onPlayStoreDevelopmentEndTrial(String result) { results.add(result); }
            @Override public void onPlayStoreDevelopmentEndTrialException(Exception e) { results.add("error: " + e); }
            @Override public void onPlayStoreDevelopmentReset(String result) { results.add(result); }
            @Override public void onPlayStoreDevelopmentResetException(Exception e) { results.add("error: " + e); }
        };
        IPlaystoreStatusModelCallback status = new IPlaystoreStatusModelCallback() {
            @Override public void onPlayStoreStatusResult(String result) { results.add(result); }
            @Override public void onPlaystoreStatusException(Exception e) { results.add("error: " + e); }
        };

        // The receipt names an order, a product and a purchase token; the verify answer must echo
        // the order id while still saying verified is false.
        new PlayStoreVerifyReceiptModelAdapter(new IPlayStoreVerifyReceiptModelCallback() {
            @Override public void onPlayStoreVerifyReceipt(String result) { results.add(result); }
            @Override public void onPlayStoreVerifyReceiptException(Exception e) { results.add("error: " + e); }
        }).post("{\"orderId\":\"GPA.0000-0000\",\"productId\":\"com.landemex.vodacast.subscription.monthly\",\"purchaseToken\":\"token\"}");
        HostLoop.waitFor("the verify answer", 10000, () -> results.size() == 1);
        new PlayStoreDevelopmentModelAdapter(development).postClear();
        HostLoop.waitFor("the clear answer", 10000, () -> results.size() == 2);
        new PlayStoreDevelopmentModelAdapter(development).postEndTrial();
        HostLoop.waitFor("the end trial answer", 10000, () -> results.size() == 3);
        new PlayStoreDevelopmentModelAdapter(development).postReset();
        HostLoop.waitFor("the reset answer", 10000, () -> results.size() == 4);
        new PlayStoreStatusModelAdapter(status).get();
        HostLoop.waitFor("the status", 10000, () -> results.size() == 5);

        JSONObject verify = new JSONObject(results.get(0));
        assertFalse(verify.getBoolean("verified"));
        assertEquals("GPA.0000-0000", verify.getString("order_id"));
        // Only the end-trial answer, at index 2, is checked for its action; the clear and reset
        // answers are checked only by the loop below.
        assertEquals("end_trial", new JSONObject(results.get(2)).getString("action"));
        // No call changes the device's standing: each of the five answers carries the id from
        // Preferences.GetDeviceId(), the account registration status and the expired status code.
        for (String result : results) {
            JSONObject answer = new JSONObject(result);
            assertEquals(Preferences.GetDeviceId(), answer.getString(PlayStoreStatusModelAdapter.REGISTRATION_ID));
            assertEquals(PlayStoreStatusModelAdapter.REGISTRATION_STATUS_ACCOUNT, answer.getInt(PlayStoreStatusModelAdapter.REGISTRATION_STATUS));
            assertEquals(PlayStoreStatusModelAdapter.REGISTRATION_STATUS_CODE_EXPIRED, answer.getString(PlayStoreStatusModelAdapter.REGISTRATION_STATUS_CODE));
        }
    }
}
