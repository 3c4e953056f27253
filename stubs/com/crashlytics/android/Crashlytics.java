// Stand-in for the Crashlytics crash-reporting SDK (not served): reports go to the log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception reported", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setString(String key, String value) {
    }

    public static void setBool(String key, boolean value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }
}
