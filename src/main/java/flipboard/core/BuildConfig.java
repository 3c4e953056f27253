package flipboard.core;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * Build facts of this (release) build. STETHO is the debugging hook: in a release build it
 * installs nothing and hands out a plain HTTP client.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final Stetho STETHO = new Stetho();

    public static class Stetho {
        public void initialize(Context context) {
        }

        public OkHttpClient createHttpClient() {
            return new OkHttpClient();
        }

        public void enableDebugger(Context context) {
        }
    }
}
