package com.evledor.mobile.android.setn;

// base class for fixed configuration classes, with an enabled flag
public abstract class FixedSettings {
  /**
   * The enabled flag below is static, so every subclass shares one value.
   */
  private static final String TAG = "PWSettingsFixed";

  // whether the configured feature is enabled
  protected static boolean enabled = true;
}
