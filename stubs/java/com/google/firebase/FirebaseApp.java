/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (the Firebase core SDK, which this build
 * cannot use). Not the vendor's code: only the members the app calls (GooglePWApp.setupFirebase),
 * written from that caller. There is no Firebase project and no network behind it: initializeApp
 * only makes the one local default app for the application, with options naming the app's package.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /**
     * Makes the default app on the first call and returns it on every later call; null without a
     * context.
     */
    public static FirebaseApp initializeApp(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (LOCK) {
            if (defaultApp == null) {
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                // Options hold only the package name here; the real FirebaseApp reads them from
                // resources, returning null when they are missing.
                defaultApp = new FirebaseApp(new FirebaseOptions(appContext.getPackageName()));
            }
            return defaultApp;
        }
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
