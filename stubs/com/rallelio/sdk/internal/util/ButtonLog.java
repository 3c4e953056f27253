package com.rallelio.sdk.internal.util;

import android.util.Log;

/**
 * Stand-in for the purchase-path SDK's logger (not in the first commit).
 */
public final class ButtonLog {

    private ButtonLog() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
