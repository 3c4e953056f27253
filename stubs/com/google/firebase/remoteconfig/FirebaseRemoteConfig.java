// Stand-in for Firebase Remote Config (not served): fetches complete at once with no values, so
// every key reads as unset (empty string, false, 0) and the app's defaults apply.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return fetch();
    }

    public boolean activateFetched() {
        return false;
    }

    public java.util.Set<String> getKeysByPrefix(String prefix) {
        return new java.util.TreeSet<String>();
    }

    public String getString(String key) {
        return "";
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }

    public double getDouble(String key) {
        return 0d;
    }
}
