// Stand-in for Firebase Analytics (not served): events are accepted and dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public void setUserId(String id) {
    }

    public void setUserProperty(String name, String value) {
    }
}
