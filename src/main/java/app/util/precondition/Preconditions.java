/*
 * Null checks that return their argument unchanged, so they can be used inline; on null they throw
 * NullPointerException, with or without a message.
 */
package app.util.precondition;

public abstract class Preconditions {

    public static Object requireNonNull(final Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static Object requireNonNullWithMessage(final Object obj,
                                                   final String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
