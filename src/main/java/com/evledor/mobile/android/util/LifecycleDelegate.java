/*
 * Declares the four control calls a screen can make on a lifecycle delegate, without state of its
 * own.
 */
package com.evledor.mobile.android.util;

/**
 * Activity-lifecycle delegate that can be cleared, enabled or disabled, reset and released.
 */
public interface LifecycleDelegate {
	void clear();
	void setEnabled(boolean enable);
	void reset();
	void release();
}
