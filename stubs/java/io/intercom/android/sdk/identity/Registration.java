/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.identity.Registration: the user
 * to log in with Intercom.loginIdentifiedUser. Not the vendor's code: only
 * create().withUserAttributes(..).withUserId(..).withEmail(..), which help.PWIntercomHelper uses.
 */
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {

    private String userId;
    private String email;
    private UserAttributes userAttributes;

    private Registration() {
    }

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserAttributes(UserAttributes attributes) {
        this.userAttributes = attributes;
        return this;
    }

    public Registration withUserId(String id) {
        this.userId = id;
        return this;
    }

    public Registration withEmail(String address) {
        this.email = address;
        return this;
    }

    @Override
    public String toString() {
        return "Registration{userId=" + userId + ", email=" + email + ", " + userAttributes + "}";
    }
}
