/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.IntercomContent: what
 * Intercom.presentContent shows. Not the vendor's code: only the two kinds help.PWIntercomHelper
 * makes (an article by id, help-centre collections by ids), written from that caller.
 */
package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class IntercomContent {

    private IntercomContent() {
    }

    /** One help-centre article. */
    public static final class Article extends IntercomContent {
        private final String id;

        public Article(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Article[" + id + "]";
        }
    }

    /** One or more help-centre collections. */
    public static final class HelpCenterCollections extends IntercomContent {
        private final List<String> ids;

        public HelpCenterCollections(List<String> ids) {
            this.ids = (ids == null) ? new ArrayList<>() : new ArrayList<>(ids);
        }

        @Override
        public String toString() {
            return "HelpCenterCollections" + ids;
        }
    }
}
