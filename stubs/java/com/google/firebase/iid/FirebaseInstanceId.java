// Stand-in for Firebase (com.google.firebase, not served here): FirebaseInstanceId.
// There is no Firebase backend here, so the device is never registered and has no token.
package com.google.firebase.iid;

/**
 * The device's messaging registration.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The registration token; null, as no registration completes without the backend. */
    public String getToken() {
        return null;
    }
}
