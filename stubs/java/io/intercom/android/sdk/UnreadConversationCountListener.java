/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.UnreadConversationCountListener.
 * Not the vendor's code: the one callback MenuActivity implements (via help.PWIntercomHelper).
 */
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {

    void onCountUpdate(int count);
}
