/*
 * Wraps a Play Billing client for one activity. createBillingClientConnection builds the client,
 * registers this object as the purchase listener and connects. Each query or purchase request then
 * goes through executeServiceRequest, which runs it at once when connected, or else reconnects and
 * runs it after a successful setup. Results from the purchase flow, from queryPurchases and from
 * purchase history all reach onPurchasesUpdated, which saves them to Preferences as a JSON object
 * holding a purchases array. mIsServiceConnected is the shared flag that decides whether a request
 * runs now or waits for a connection.
 */
package com.miravo.clip.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClientManager implements PurchasesUpdatedListener {
    /**
     * Host activity, used as the context for debug alerts and as the activity that launches the
     * billing flow.
     */
    private Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * When true, failed purchase updates are shown in an alert; when false they are dropped
     * without notice.
     */
    private boolean mDebugEnabled;
    /**
     * Set on a successful setup and cleared on disconnect; executeServiceRequest reads it to
     * choose between running a request and reconnecting.
     */
    private boolean mIsServiceConnected;

    public void createBillingClientConnection(Activity activity, Runnable services, boolean enableDebug) {
        // Any earlier client is ended first, and the services runnable runs only after setup
        // reports OK.
        destroyBillingClient();
        mActivity = activity;
        // setListener(this) sends every purchase update from this client to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        setDebugEnabled(enableDebug);
        startServiceConnection(services);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        mDebugEnabled = debugEnabled;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // A non-OK setup result leaves the flag as it was and drops the runnable, so a
                // request queued behind a failed connection never runs.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;

                    executeServiceRequest(executeOnSuccess);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next request start a new connection rather than call
                // a disconnected client.
                mIsServiceConnected = false;
            }
        });
    }

    public boolean areSubscriptionsSupported() {
        // Any non-OK result, whatever its reason, gives false, so callers get a plain yes or no.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void querySkuDetails(final String type, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(type);
                // The result is passed on unchanged, so the caller's listener gets the same
                // BillingResult and a list that may be null.
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK result with a non-null list is saved; an OK result with an empty list writes
        // an empty purchases array.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                try {
                    JSONArray jPurchases = new JSONArray();
                    for (Purchase p : purchases) {
                        // Each purchase is kept as the JSON the store returned for it; a parse
                        // failure drops the whole batch through the empty catch, so nothing is
                        // saved.
                        JSONObject jPurchase = new JSONObject(p.getOriginalJson());
                        jPurchases.put(jPurchase);
                    }
                    JSONObject jsState = new JSONObject()
                            .put("purchases", jPurchases);
                    Preferences.SetPurchases(jsState.toString());
                } catch (Exception ex) {
                }
            }
        } else {
            // Errors stay silent unless debugging is on. The switch only picks a message, and
            // codes without a case get the generic text wherever the default sits.
            if (mDebugEnabled) {
                final AlertDialog alert = new AlertDialog.Builder(mActivity).create();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        alert.setMessage("Purchase Cancelled");
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        alert.setMessage("Purchase Service Currently Unavailable");
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        alert.setMessage("Purchase Billing Currently Unavailable");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        alert.setMessage("Item Unavailable For Purchase");
                        break;
                    default:
                        alert.setMessage("A Purchase Error Has Occurred");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        alert.setMessage("Purchased Item Already Owned");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        alert.setMessage("Purchased Item Not Owned");
                        break;
                }
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        alert.dismiss();
                    }
                });
                alert.show();

                // The message view is looked up only after show, because the dialog builds its
                // content views when it is shown.
                TextView message = (TextView) alert.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER);
            }
        }
    }

    public void queryPurchases(final String type) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(type);
                int responseCode = purchasesResult.getResponseCode();
                // Non-OK results are dropped here, so this query never raises a debug dialog.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
                }
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String type) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(type, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchasesHistoryList) {
                        try {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                // History records are rebuilt as Purchase objects from their JSON
                                // and signature so they share the storage path; a null list or bad
                                // JSON throws into the empty catch and nothing is saved.
                                List<Purchase> purchases = new ArrayList<>();
                                for (PurchaseHistoryRecord p : purchasesHistoryList) {
                                    purchases.add(new Purchase(p.getOriginalJson(), p.getSignature()));
                                }
                                onPurchasesUpdated(billingResult, purchases);
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        });
    }

    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The outcome of the flow arrives later through onPurchasesUpdated, not from this
                // call.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    /**
     * A null runnable is allowed: when connected it does nothing, otherwise it only reconnects.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            startServiceConnection(runnable);
        }
    }

    public void destroy() {
        destroyBillingClient();
    }

    private void destroyBillingClient() {
        // The connection is ended and the field cleared only while the client reports ready;
        // otherwise the field keeps its client.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
