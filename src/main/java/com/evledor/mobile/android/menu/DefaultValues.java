package com.evledor.mobile.android.menu;

import java.util.Objects;

public abstract class DefaultValues {
    /**
     * Like {@link Objects#requireNonNull(Object)}, except it also allows you to return
     * a default value
     *
     * @param obj The object to test that shouldn't be null
     * @param defaultObj The Default value to use if 'obj' is null.
     * @return 'obj' or the default. If both are null, then a NPE is thrown.
     */
    public static Object firstNonNull(Object obj, Object defaultObj) {
        // Returns obj when it is non-null. Otherwise it returns the default, which must itself be
        // non-null or a NullPointerException naming "defaultObj" is thrown.
        return (obj != null) ? obj : Objects.requireNonNull(defaultObj, "defaultObj");
    }
}
