// Stand-in for the Firebase SDK's FirebaseApp (not served): initialization is accepted and does nothing else.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        return initializeApp(null);
    }
}
