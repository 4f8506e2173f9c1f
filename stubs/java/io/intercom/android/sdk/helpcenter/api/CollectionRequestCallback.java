/*
 * Stand-in for the Intercom Android SDK's
 * io.intercom.android.sdk.helpcenter.api.CollectionRequestCallback: the answer to
 * Intercom.fetchHelpCenterCollections. Not the vendor's code: the three callbacks
 * help.PWIntercomHelper implements.
 */
package io.intercom.android.sdk.helpcenter.api;

import io.intercom.android.sdk.helpcenter.collections.HelpCenterCollection;

import java.util.List;

public interface CollectionRequestCallback {

    void onComplete(List<HelpCenterCollection> collections);

    void onError(int code);

    void onFailure();
}
