/*
 * Alerter calls onChosen after the user taps the matching OK or cancel button.
 */
package com.evledor.util;

public interface AlertCallback
{
	void onChosen(); 
}
