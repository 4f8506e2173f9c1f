/*
 * Stand-in for Firebase's com.google.firebase.FirebaseOptions. Not the vendor's code: the app only
 * logs it (GooglePWApp.setupFirebase calls toString()), so it holds just the application id the
 * FirebaseApp stand-in gives it (the app's package; there is no Firebase project).
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;

    FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        // The real toString also lists apiKey, projectId and other fields.
        return "FirebaseOptions{applicationId=" + applicationId + "}";
    }
}
