/*
 * Derives the user's account tier from the active subscription id or, failing that, the stored
 * product setting, then decides whether that tier meets a required one. getFullAccountType falls
 * back to free when the subscription is empty and the setting is null, or when either lookup
 * throws. getAccountTier cuts off everything from the first underscore, and satisfiesTier and
 * hasAccess compare the resulting tier names.
 */
package com.evledor.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;

/**
 * Helper for extracting the different types of account information from various logins.
 */
public abstract class UserAccountHelper {

    private static final String TAG = "UserInfoHlpr";


    public static final String PRD_FREE = "free";
    public static final String PRD_BASIC = "basic";
    public static final String PRD_PRO = "professional";
    public static final String PRD_STANDARD = "standard";


    public static String getFullAccountType() {
        String account;

        try {
            // active subscription, if any
            account = BillingConfig.getActiveSubscriptionId();
            if (!TextUtils.isEmpty(account))
                return account;

            // from settings
            account = SettingsStore.getInstance().getUserProduct(false);
            // Only null is skipped here; an empty setting string is returned as it is.
            if (null != account) {
                return account;
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(UserAccountHelper.TAG, Log.ERROR, UserAccountHelper.TAG + ".fullUserAccountType -- problem: ", e);
        }

        return PRD_FREE;
    }


    /**
     * An empty tier and free are treated alike, and both give null.
     */
    public static String getAccountTypeOrNull() {
        final String type = UserAccountHelper.getAccountTier();
        if (TextUtils.isEmpty(type))
            return null;
        else if (PRD_FREE.equals(type))
            return null;

        return type;
    }


    /**
     * Rules apply in this order: professional meets any need, free meets none, standard meets
     * every need except professional, and basic meets only basic. For example, a need of standard
     * with basic held returns false.
     */
    public static boolean satisfiesTier(String needsLevel, String hasLevel) {
        if (PRD_PRO.equals(hasLevel))
            return true;
        if (PRD_FREE.equals(hasLevel))
            return false;
        if (PRD_STANDARD.equals(hasLevel) && !PRD_PRO.equals(needsLevel))
            return true;
        else if (PRD_BASIC.equals(needsLevel))
            return PRD_BASIC.equals(hasLevel);

        return false;
    }


    /**
     * A null or free requirement is met by every account. Otherwise the current tier is compared;
     * for example, a need of basic with the full type standard_2345 gives true.
     */
    public static boolean hasAccess(String type) { // a null or free type needs no check
        if (type != null && !PRD_FREE.equals(type))  // must make a determination
            return satisfiesTier(type, getAccountTier());

        return true;
    }


    public static boolean isFreeAccount() {
        return (PRD_FREE.equals(getAccountTier()));
    }


    /**
     * Only the first underscore counts, and a value without one is returned unchanged.
     */
    public static String getAccountTier() {
        // examples: free, basic, standard_2345, pro_5678...
        String mineTier = UserAccountHelper.getFullAccountType();

        // examine the tier only, exclude optional id, eg 2345 to 5678 above
        int ndx = mineTier.indexOf("_");

        // strip away unwanted info, if present
        if (-1 < ndx)
            mineTier = mineTier.substring(0, ndx);

        return mineTier;
    }


    public static String getSettingsUserId() {
        String uid = SettingsStore.getInstance().getUserEmail();
        return uid;
    }


    public static String getSettingsUserName() {
        String uName = SettingsStore.getInstance().getUserRegistration();
        return uName;
    }
}
