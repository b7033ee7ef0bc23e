// Stands in for Firebase (com.google.firebase:firebase-iid), which needs Google's servers and the
// Play services app; only the members the app calls. The token is made on this device the first
// time it is asked for and kept in the app's shared preferences, so it stays the same across calls
// and starts.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";

    private static final FirebaseInstanceId mInstance = new FirebaseInstanceId();

    private FirebaseInstanceId() { }

    public static FirebaseInstanceId getInstance() {
        return mInstance;
    }

    /**
     * A completed task; its listeners run on the main thread, as Firebase's do.
     */
    public Task<InstanceIdResult> getInstanceId() {
        // Unlike Firebase, whose task completes later off this thread, this reads and may write
        // preferences first.
        final String token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /**
     * Firebase finds the application itself (the app has no init call for it); so does this.
     */
    private static synchronized String getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }
}
