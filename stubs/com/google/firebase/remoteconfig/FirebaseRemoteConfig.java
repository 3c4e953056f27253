// Stand-in for Firebase Remote Config (not served): fetches complete at once and bring nothing new, so
// every key reads as its in-app default (setDefaults) or, without one, as unset (empty string,
// false, 0) and the app's own fallbacks apply.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new TreeMap<>();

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

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : defaults.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // This stub reads only true, 1, yes and on, in any case, as true. The library also takes t
        // and y as true.
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
