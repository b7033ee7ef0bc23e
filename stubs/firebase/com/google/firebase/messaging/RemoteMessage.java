// Stands in for Firebase (com.google.firebase:firebase-messaging), whose messages come from
// Google's servers through the Play services app; only the members the app calls, and a public
// constructor so that a test or the start can build a message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data payload, and a notification when it has a title or a body.
 */
public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        mData = (data == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(data)));
        mNotification = (title == null && body == null ? null : new Notification(title, body));
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        private Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
