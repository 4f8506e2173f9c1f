/*
 * Exception for reading settings before load; for example, "x" becomes "READ EXCEPTION: 'x' --
 * Attempting use before settings loaded!".
 */
package com.evledor.mobile.android.setn;

public class SettingsReadException extends SettingsException {

  private static final String TYPE = "READ EXCEPTION: ";
  private static final String REASON = " -- Attempting use before settings loaded!";

  public SettingsReadException(String message) {
    super(buildReadMessage(message));
  }

  private static String buildReadMessage(String message) {
    return TYPE + "'" + message + "'" + REASON;
  }
}
