/*
 * Stand-in for Smart Lock for Passwords (the credentials API): keeps the saved e-mail/password
 * pairs of the app on the device and hands back the last one saved. With none saved, a request
 * finds nothing, as on a device without saved credentials.
 */
package stubs.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class CredentialStore {

    private CredentialStore() {
    }

    /** The saved {id, password, idToken}, or null. */
    public static String[] request(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        return new String[]{id, prefs.getString("password", null), "smartlock-" + id};
    }

    public static void save(Context context, String id, String password) {
        prefs(context).edit().putString("id", id).putString("password", password).apply();
    }

    public static boolean delete(Context context, String id) {
        SharedPreferences prefs = prefs(context);
        if (id == null || !id.equals(prefs.getString("id", null))) {
            return false;
        }
        prefs.edit().clear().apply();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("stub_smart_lock", Context.MODE_PRIVATE);
    }
}
