// Stand-in for Firebase Instance ID (not served): there is no push backend, so no token is issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The registration token; null while none has been issued. */
    public String getToken() {
        return null;
    }
}
