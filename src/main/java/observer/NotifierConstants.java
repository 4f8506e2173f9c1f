/*
 * Helpers for the "key^notifier" form of changed keys.
 */
package observer;

import org.json.JSONObject;

/**
 * Changed keys may carry the name of whoever should be told of the change, as "key^notifier".
 */
public final class NotifierConstants {

    /** The key/notifier separator as a regular expression, for String.split. */
    public static final String NOTIFIER_KEY_SEPARATOR_REGEX = "\\^";

    /**
     * @return the notifier as a javascript literal: null, or the quoted and escaped text.
     */
    public static String toJsArgument(String notifier) {
        // JSONObject.quote adds surrounding quotes and escapes quotes and backslashes; null
        // becomes the bare literal null, not a quoted string.
        return (notifier == null) ? "null" : JSONObject.quote(notifier);
    }

    private NotifierConstants() {
    }
}
