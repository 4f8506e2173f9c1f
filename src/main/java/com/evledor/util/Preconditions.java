package com.evledor.util;

/**
 * Argument and state checks that throw when the condition does not hold.
 */
public abstract class Preconditions {

	/**
	 * @throws IllegalArgumentException with the given message when 'expression' is false
	 */
	public static void checkArgument(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(errorMessage);
		}
	}

	/**
	 * @throws IllegalStateException with the given message when 'expression' is false
	 */
	public static void checkState(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalStateException(errorMessage);
		}
	}

	/**
	 * Same as checkState.
	 */
	public static void check(boolean expression, String errorMessage) {
		checkState(expression, errorMessage);
	}

	/**
	 * Same as checkArgument.
	 */
	public static void require(boolean expression, String errorMessage) {
		checkArgument(expression, errorMessage);
	}
}
