/*
 * Unchecked exception extending FragmentSetupException, so any handler that catches the parent
 * type also catches it.
 */
package com.evledor.mobile.android.util;

public class FragmentStateException extends FragmentSetupException {
	public FragmentStateException(String message) {
		super(message);
	}

	public FragmentStateException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
