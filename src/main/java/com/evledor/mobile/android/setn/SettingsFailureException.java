/*
 * Settings failure exception that passes its message unchanged to FragmentSetupException,
 * bypassing SettingsException.
 */
package com.evledor.mobile.android.setn;

import com.evledor.mobile.android.util.FragmentSetupException;

public class SettingsFailureException extends FragmentSetupException {
  public SettingsFailureException(String message) {
    super(message);
  }
}
