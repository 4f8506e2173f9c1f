/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.UserAttributes: custom attributes
 * sent with a login. Not the vendor's code: only Builder().withCustomAttribute(..).build(), which
 * help.PWIntercomHelper uses.
 */
package io.intercom.android.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserAttributes {

    private final Map<String, Object> customAttributes;

    private UserAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    @Override
    public String toString() {
        return "UserAttributes" + customAttributes;
    }

    public static class Builder {
        private final Map<String, Object> customAttributes = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new LinkedHashMap<>(customAttributes));
        }
    }
}
