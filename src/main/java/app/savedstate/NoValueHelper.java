/*
 * Reports an error message through ErrorHelper.reportError and returns its Void result.
 */
package app.savedstate;

public abstract class NoValueHelper {

    public static final Void fail(final String errMsg) {
        return ErrorHelper.reportError(errMsg);
    }
}
