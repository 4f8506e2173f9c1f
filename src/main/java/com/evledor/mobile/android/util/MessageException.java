package com.evledor.mobile.android.util;

/**
 * The Class MessageException -
 * custom exception that provides a simple forwarding constructor.
 */
public class MessageException extends FragmentSetupException {

	/**
	 * Instantiates a new message exception.
	 *
	 * @param message the message
	 */
	public MessageException(final String message) {
		// Only forwards the message; this class offers no way to attach a cause.
		super(message);
	}// constructor
	
}// class
