package com.evledor.mobile.android.util;

/**
 * Back-key listener that can be cleared, enabled or disabled, reset and released.
 */
public interface BackKeyListener2 {
	void clear();
	void setEnabled(boolean enable);
	void reset();
	void release();
}
