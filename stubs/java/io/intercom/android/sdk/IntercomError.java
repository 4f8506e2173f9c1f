/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.IntercomError: why an Intercom
 * request failed. Not the vendor's code: help.PWIntercomHelper reads getErrorCode() and
 * toString(); a test makes one to refuse a login (Intercom.completePendingLogin).
 */
package io.intercom.android.sdk;

public class IntercomError {

    private final int errorCode;
    private final String errorMessage;

    public IntercomError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "IntercomError(" + errorCode + ", " + errorMessage + ")";
    }
}
