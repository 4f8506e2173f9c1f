/*
 * Base settings exception that passes its message unchanged to FragmentSetupException.
 */
package com.evledor.mobile.android.setn;

import com.evledor.mobile.android.util.FragmentSetupException;

// base class for settings exceptions
public class SettingsException extends FragmentSetupException {
  public SettingsException(String message) {
    super(message);
  }
}
