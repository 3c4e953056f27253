package com.rallelio.sdk.internal.secure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the purchase-path SDK's secure store (not in the first commit): string values by
 * key in the SDK's own private preferences file (the stand-in does not encrypt them).
 */
public class SecureStore {

    private final SharedPreferences preferences;

    public SecureStore(Context context) {
        preferences = context.getSharedPreferences("rallelio_secure_store", Context.MODE_PRIVATE);
    }

    public boolean has(String key) {
        return preferences.contains(key);
    }

    public String retrieve(String key) {
        return preferences.getString(key, null);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
