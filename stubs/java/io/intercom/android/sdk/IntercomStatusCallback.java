/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.IntercomStatusCallback: the
 * result of Intercom.loginIdentifiedUser. Not the vendor's code: the two callbacks
 * help.PWIntercomHelper implements.
 */
package io.intercom.android.sdk;

public interface IntercomStatusCallback {

    void onSuccess();

    void onFailure(IntercomError intercomError);
}
