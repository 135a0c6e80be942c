// Stand-in for Firebase (com.google.firebase, not served here): FirebaseApp.
package com.google.firebase;

import android.content.Context;

/**
 * The process's Firebase app, made once by initializeApp.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context);
        }
        return instance;
    }
}
