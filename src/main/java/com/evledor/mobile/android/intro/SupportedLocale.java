package com.evledor.mobile.android.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;

@Keep
public enum SupportedLocale {
    EN(Locale.ENGLISH),
    ES(Locale.forLanguageTag("es-ES")),
    FR(Locale.FRENCH),
    IT(Locale.ITALIAN);

    private static final String TAG = SupportedLocale.class.getSimpleName();

    private final Locale mLocale;
    private final String mLanguage;

    SupportedLocale(@NonNull Locale locale){
        mLocale = locale;
        // Derived from the locale string. For example, "es-ES" gives "es_ES", which gives "es".
        // ENGLISH gives "en".
        mLanguage = languageFromLocaleString(locale);
    }

    private static String getSettingsLanguage(Context context) {
        return getSettingsLocale(context).getLanguage();
    }

    /**
     * Returns the locale currently in use.
     * @return the locale defined by the current system settings.
     */
    public static Locale getSettingsLocale(@NonNull Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (config != null) {
            return getSettingsLocale_new(config);
        }

        // Returns null when there is no configuration. getLanguage(Context) catches the failure
        // that follows.
        return null;
    }

    private static Locale getSettingsLocale_new(@NonNull Configuration config) {
        // The first entry in the locale list is the user's primary locale.
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    private static Locale getSettingsLocale_old(@NonNull Configuration config) {
        return config.locale;
    }

    public static boolean isDefaultLanguage(String language) {
        // A null locale resolves to EN, so the default language is "en".
        String defaultLanguage = languageFromLocaleString(null);
        return defaultLanguage != null && defaultLanguage.equals(language);
    }

    public static String languageFromLocaleString(Locale locale) {
        if (locale == null) {
            locale = EN.mLocale;
        }
        // split always returns at least one element, so the part before "_" is returned. For
        // example, "fr_FR" gives "fr" and "it" gives "it".
        String[] parts = locale.toString().split("_");
        if (parts != null) {
            return parts[0];
        }
        return locale.toString();
    }
    /**
     * A null or unknown language never matches, so it falls back to EN.
     */
    public static SupportedLocale valueFor(String lang) {
        for (SupportedLocale locale : values()) {
            if (locale.mLanguage.equals(lang)) {
                return locale;
            }
        }
        return EN;
    }

    public String getLanguage() {
        return mLanguage != null ? mLanguage : "";
    }

    public Locale getLocale() {
        return mLocale;
    }

    @NonNull
    @Override
    public String toString() {
        return mLocale != null ? mLocale.toString() : "";
    }

    /**
     * Returns the language ISO code for the current locale settings.
     * This will either resolve to a suitable 2 char substitute if the detected
     * language is not supported or it will be valid, one of: en, es, fr, it
     * @return the 2 char language code to use for HTML file reads.
     */
    public static String getLanguage(Context context) {
        String defaultLangCode = EN.toString();
        String lang = null;
        try {
            lang = getSettingsLanguage(context);
        } catch (Exception e) {
            CLogger.debugWithThrowable(TAG, "getLanguage -- problem getting language", e);
        }

        String langcode;
        try {
            // this uses EN as the default/fallback return value.
            langcode = SupportedLocale.valueFor(lang).toString().substring(0, 2);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in getLanguage; using 'default'", e);
            langcode = defaultLangCode;
        }

        CLogger.log(TAG, Log.DEBUG, "Converting language -- " + defaultLangCode + " -> " + langcode);
        return langcode;
    }
}
