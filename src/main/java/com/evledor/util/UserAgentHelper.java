/*
 * Builds the user-agent string from the caller's mark, the app and OS versions, the screen class
 * and the chosen language. It then publishes the string as the process-wide http.agent system
 * property and returns it. getUiType supplies the screen class, and offshore builds leave out the
 * ui and lang parts. The language lookup runs outside any try block, so its exceptions reach the
 * caller.
 */
package com.evledor.util;

import android.content.Context;
import android.content.res.Configuration;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.intro.SupportedLocale;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

/**
 * This class helps build the user agent string.
 */
public abstract class UserAgentHelper
{
	public static final String UITYPE_PHONE = "phone";
	public static final String UITYPE_TABLET = "pad";
	public static final String UITYPE_UNKNOWN = UITYPE_PHONE;
	
	private final static String TAG = "UAHlpr"; 

	public static String getUiType(Context context)
	{
		String result = UITYPE_UNKNOWN;
		try
        {
			Configuration config = context.getResources().getConfiguration();
			int sizeOrig = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			// Large and extra-large size buckets count as tablet: a size value of 3 (large) gives
			// "pad", 2 (normal) gives "phone", and any exception leaves "phone".
			result = sizeOrig >= Configuration.SCREENLAYOUT_SIZE_LARGE ? UITYPE_TABLET : UITYPE_PHONE;
		}
		catch( Exception ex)
        {
			CLogger.errorWithThrowable( TAG, "Problem in getUiType", ex );
		}
    		
		return result;
	}

	public static String buildUserAgent(Context context, String sysMark, String uid)
	{
		String versionKey = null;
		String appVersion = "0.0";
		String sysVersion = AppUtils.getReleaseVersion();
		String appLang = null;
		String theUiType = UITYPE_UNKNOWN;
		try
		{
			theUiType = getUiType(context);
			// If the version lookup throws, appVersion stays "0.0".
			appVersion = AppUtils.getVersionNameAsString();
		}
		catch (Exception ex)
		{
			CLogger.errorWithThrowable(TAG, "Problem in getUserAgent", ex);
		}

		// retrieving user's currently selected locale
		appLang = SupportedLocale.valueFor(SupportedLocale.getSettingsLocale(context).getLanguage()).getLocale().getLanguage();

		if (EvleDorApp.isOffshoreApp())
		{
			// build special UA for offshore app
			versionKey = "app=%s_%s; sys=ANDR_%s";
			versionKey = String.format(versionKey, sysMark, appVersion, sysVersion);
		} else
		{
			// non-offshore app build normal UA
			versionKey = "app=%s_%s; sys=ANDR_%s; ui=%s; lang=%s";
			// For mark X, version 1.2, OS 14, a phone UI and English, this gives "app=X_1.2;
			// sys=ANDR_14; ui=phone; lang=en".
			versionKey = String.format(versionKey, sysMark, appVersion, sysVersion, theUiType, appLang);
		}

		if (uid != null)
		{
			// A non-null uid appends the device id and model, e.g. "...; deviceuid=abc;
			// deviceModel=M".
			versionKey = String.format("%s; deviceuid=%s; deviceModel=%s", versionKey, uid, AppUtils.getModel());
		}

		// update the http.agent system property
		System.setProperty("http.agent", versionKey);
		
		String message = "getUserAgent -- returning: " + versionKey;
		CLogger.debugTagged(TAG, message);
		return versionKey;
	}

}//eof-cls
