/*
 * Carries only a message and adds nothing to PWException beyond its type.
 */
package com.evledor.mobile.android.util;

/**
 * Thrown when the server answers with an HTTP status the request cannot use.
 */
public class BadResponseException extends PWException {
	public BadResponseException(String message) {
		super(message);
	}
}
