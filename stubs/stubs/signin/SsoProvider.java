/*
 * Stand-in for the single sign-on SDKs (Google, Facebook, Twitter, Samsung accounts): each
 * "signs in" the device's one account of that service at once and hands back an access token.
 * The token is made once per device and service and kept, so signing up and later logging in
 * with the same service give the same token, which the stand-in server links to the account.
 * Nothing is asked of the user; a test may pre-set the token with setToken or cancel with
 * setCancelled.
 */
package stubs.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class SsoProvider {

    public interface Callback {
        void onToken(String token, String secret, String username);

        void onCancelled();
    }

    private static boolean cancelled;

    private SsoProvider() {
    }

    /** Every stand-in service is there. */
    public static boolean isAvailable(Context context, String service) {
        return true;
    }

    public static void signIn(Context context, String service, Callback callback) {
        if (cancelled) {
            callback.onCancelled();
            return;
        }
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(service, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(service, token).apply();
        }
        callback.onToken(token, null, null);
    }

    public static void setToken(Context context, String service, String token) {
        prefs(context).edit().putString(service, token).apply();
    }

    public static void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("stub_sso_accounts", Context.MODE_PRIVATE);
    }
}
