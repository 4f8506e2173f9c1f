package com.evledor.mobile.android.util;

/**
 * Thrown when a fragment does not properly setup or is generally in the wrong state
 */
public class FragmentSetupException extends RuntimeException {
	/**
	 * Unchecked, so lifecycle callbacks can throw it without declaring it.
	 */
	public FragmentSetupException(String message) {
		super(message);
	}
	public FragmentSetupException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
