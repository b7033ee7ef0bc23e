/*
 * Under Robolectric no store billing service can be reached. The test calls each entry point of
 * BillingClientManager in turn: connect, query purchases, query history and start a purchase. It
 * then checks that none had an effect: no connection callback, no subscription support, no stored
 * purchases and no purchase screen.
 */
package com.miravo.clip.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingClientManagerTest {

    @Test
    public void withNoStoreAppBillingIsUnavailableAndNothingIsPurchased() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the lambda can set the flag.
        boolean[] connected = new boolean[1];
        BillingClientManager manager = new BillingClientManager();

        manager.createBillingClientConnection(activity, () -> connected[0] = true, false);
        manager.queryPurchases(BillingClient.SkuType.SUBS);
        manager.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS);
        manager.initiatePurchaseFlow(new SkuDetails("{\"productId\":\"subscription.monthly\",\"type\":\"subs\",\"price\":\"$1.00\"}"));
        // Runs whatever the calls posted to the main looper before the checks read the results.
        ShadowLooper.idleMainLooper();

        assertFalse(connected[0]);
        assertFalse(manager.areSubscriptionsSupported());
        assertNull(Preferences.GetPurchases());
        // A purchase flow would start an activity, so none must be queued.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        manager.destroy();
    }
}
