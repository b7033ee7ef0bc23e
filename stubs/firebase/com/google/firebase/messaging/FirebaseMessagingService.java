// Stands in for Firebase (com.google.firebase:firebase-messaging), whose messages and tokens come
// from Google's servers through the Play services app; only the members the app overrides. A test
// or the start hands a RemoteMessage to onMessageReceived of the app's service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
