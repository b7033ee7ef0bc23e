// Stands in for Firebase (com.google.firebase:firebase-iid), which needs Google's servers and the
// Play services app; only the member the app calls.
package com.google.firebase.iid;

/**
 * The result of FirebaseInstanceId.getInstanceId(): the device's push token.
 */
public interface InstanceIdResult {
    String getToken();
}
