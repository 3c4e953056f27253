// Stand-in for Firebase Instance ID (not served): issues one registration token per app process.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = "fcm-" + java.util.UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The registration token of this app instance. */
    public String getToken() {
        return token;
    }
}
