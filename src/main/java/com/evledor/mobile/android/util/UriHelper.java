package com.evledor.mobile.android.util;

import android.net.Uri;

import java.util.Locale;

/**
 * Uri helpers.
 */
public abstract class UriHelper {

	/**
	 * @return the host of 'uri' in lower case, e.g. "accounts.example.com"; null when there is none
	 */
	public static String getDomain(Uri uri) {
		String host = (uri != null) ? uri.getHost() : null;
		return (host != null) ? host.toLowerCase(Locale.US) : null;
	}
}
