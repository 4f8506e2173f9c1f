/*
 * Stand-in for the Intercom Android SDK's
 * io.intercom.android.sdk.helpcenter.collections.HelpCenterCollection: one help-centre collection.
 * Not the vendor's code: the three values help.PWIntercomHelper logs.
 */
package io.intercom.android.sdk.helpcenter.collections;

public class HelpCenterCollection {

    private final String id;
    private final String title;
    private final String summary;

    public HelpCenterCollection(String id, String title, String summary) {
        this.id = id;
        this.title = title;
        this.summary = summary;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
