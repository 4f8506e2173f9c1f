package observer;

import org.json.JSONObject;

/**
 * Changed keys may carry the name of whoever should be told of the change, as "key^notifier".
 */
public final class NotifierConstants {

    /** Separates a key from its notifier. */
    public static final String NOTIFIER_KEY_SEPARATOR = "^";

    /** The separator as a regular expression, for String.split. */
    public static final String NOTIFIER_KEY_SEPARATOR_REGEX = "\\^";

    /** Notifier meaning "tell everyone". */
    public static final String NOTIFIER_ALL = "@all";

    /** Notifier meaning "tell no one". */
    public static final String NOTIFIER_NONE = "@none";

    /**
     * @return the notifier as a javascript literal: null, or the quoted and escaped text.
     */
    public static String toJsArgument(String notifier) {
        return (notifier == null) ? "null" : JSONObject.quote(notifier);
    }

    private NotifierConstants() {
    }
}
