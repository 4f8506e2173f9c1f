/*
 * Looks up a string resource by its name as it resolves under the English locale, whatever
 * language the device uses. getEnglishString builds a context from a copy of the app's current
 * configuration with only the locale swapped. It then resolves the name against that context's
 * resources.
 */
package com.evledor.mobile.android.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;
import java.util.Objects;

/**
 * Class to get String from English Resources
 */
public class EnglishStrings {

    private static final String TAG = "b";
    private static Context getAppContext() {
        return EvleDorApp.getAppContext();
    }

    /**
     * Copying the current configuration keeps every other resource qualifier unchanged, so lookups
     * differ from the normal ones only by language.
     */
    private Configuration getEnglishConfiguration() {
        String tag = TAG + ".getEnglishConfiguration -- ";
        Context ctx = getAppContext();
        Objects.requireNonNull(ctx, tag + "context was null");

        Resources res = ctx.getResources();        // existing resources
        Objects.requireNonNull(res, tag + "resources was null");

        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(Locale.ENGLISH);
        return config;
    }

    public String getEnglishString(String aeKey) {
        String tag = TAG + ".getEnglishString -- ";
        try {
            Context ctx = getAppContext();
            Objects.requireNonNull(ctx, tag + "context was null");

            Context enCtx = ctx.createConfigurationContext(getEnglishConfiguration());
            Resources enRes = enCtx.getResources();
            Objects.requireNonNull(enRes, tag + "enRes was null");

            String pkg = ctx.getPackageName();
            // An unknown name gives id 0, and getString(0) throws; the catch turns that, or a
            // missing context, into a null result, so callers must handle null.
            int id = enRes.getIdentifier(aeKey, "string", pkg);
            return enRes.getString(id);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getEnglishString -- problem: ", e);
            return null;
        }
    }
}
