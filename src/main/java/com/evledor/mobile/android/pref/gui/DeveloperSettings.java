/*
 * Builds the developer settings screen at run time. buildDynamicPrefs runs a fixed sequence of
 * add* methods, which insert list, checkbox and button preferences into categories looked up by
 * key. Between them run update* methods, which either write current values into the screen or copy
 * the screen's choices into Consts, SettingsStore and SettingsManager. Each add* method adds its
 * widget only when the widget is absent and its category exists; otherwise it logs unexpected
 * initial conditions, so building the same screen twice adds nothing new. Two confirm dialogs
 * handle the slideshow and logout commands, and finish saves settings before the activity closes.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.util.PWLoginHelper;
import com.evledor.util.Alerter;
import com.evledor.util.AlertCallback;
import com.evledor.util.UserAccountHelper;

/**
 * Overrides the SettingsCommon hooks for setup, building, titles, resources and fragment checks.
 * Helpers such as addListPreference, addCheckBoxPreference, addButtonPreference and
 * removeKeyFromDirtyList are inherited.
 */
public class DeveloperSettings extends SettingsCommon {

  // private constants
  private static final String TAG = "DevSetn";

  // public constants
  public static final String DEV_PREF_FILENAME = "DevPrefsFile";
  public static final String KEY_DEVELOPER                  = "dev_prefs";

  /**
   * Adds the app store list to the app info category, using the dev_appstore arrays for its
   * entries and values.
   */
  private void addAppStoreSelector(PreferenceScreen prefScreen) {
    final String STORE_CATEGORY = PrefKeys.getAppInfoCategory();
    PreferenceCategory prefCategory = getDevCategory(prefScreen, STORE_CATEGORY);
    PWListPreference appStorePref = getAppStorePref(prefScreen);
    // Both conditions must hold. A missing category, or a list left over from an earlier build,
    // falls to the error branch.
    if (appStorePref == null && prefCategory != null) {
      Resources res = getResources();
      appStorePref = addListPreference(this, prefCategory, PrefKeys.getAppStoreKey(),
                                       res.getString(R.string.dev_appstore__label),
                                       res.getString(R.string.general_dialog_list__title),
                                       null);
      if (appStorePref == null) {
        return;
      }
      // Initialize selector
      if (appStorePref != null) {
        // Any failure while filling or initializing the list is swallowed, and the list stays on
        // the screen as added.
        try {
          appStorePref.setEntries(R.array.dev_appstore__labels);
          appStorePref.setEntryValues(R.array.dev_appstore__values);
          // setValue runs after restoreInitialValue, so the list opens on the store
          // SettingsManager currently reports, whatever value the restore applied.
          appStorePref.restoreInitialValue(true, null);
          appStorePref.setValue(SettingsManager.getAppStore());
        } catch (Exception ex) {
          // no op ... assume values were correct and keep going
        }
      }
    } else {
      // Reached when the app info category is missing or the list already exists, for example on a
      // second build of the same screen.
      CLogger.error(TAG, "addAppStoreSelector -- unexpected initial conditions");
    }
  }
  
  
  /**
   * Needs the enable checkbox already on the screen and the server list absent. The list goes into
   * the connection category, and its value is restored from the SettingsStore test server index.
   */
  private void addTestServerSelector(final PreferenceScreen prefScreen){

      final PWCheckBoxPreference enableTestServer = getTestServerCheckPref(prefScreen);
      PWListPreference     TestServerPref   = getTestServerPref(prefScreen);
      final PreferenceCategory devConnectionCategory     = getDevCategory(prefScreen, PrefKeys.getServerSettingsCategory());

      // The checkbox is never created here, so without it the whole selector is skipped and only
      // an error is logged.
      if(enableTestServer != null && TestServerPref == null && devConnectionCategory != null) {

          final Resources res = getResources();
          TestServerPref = addListPreference(
                  this, devConnectionCategory, PrefKeys.getTestServerIndex(),
                  res.getString(R.string.dev_testserverindex__label),
                  res.getString(R.string.general_dialog_list__title),
                  PrefKeys.getUseTestServer());

          if (TestServerPref == null) {
              return;
          }

          if (TestServerPref != null) {
        // Failures while loading the entries or restoring the index are swallowed. The list then
        // stays on the screen but may lack entries or a value.
        try {
          TestServerPref.setEntries(R.array.dev_testservername__labels);
          TestServerPref.setEntryValues(R.array.dev_testservername__values);

          // Initialize selector
          TestServerPref.restoreInitialValue(true, SettingsStore.getInstance().getTestServerIndex());
        } catch (Exception ex) {
          // no op ... assume values were correct and keep going
        }

      }
    } else {
      // Reached when the checkbox or the server settings category is missing, or when the list was
      // added earlier.
      CLogger.error(TAG, "addTestServerSelector -- unexpected initial conditions");
    }
  }

  /**
   * Adds the logout button to the server settings category, using the same button layout as the
   * slideshow and test notification buttons.
   */
  private void addLogoutButton(PreferenceScreen devPrefScreen){
      final PWCheckBoxPreference enableTestServer = getTestServerCheckPref(devPrefScreen);
      final ListPreference     TestServerPref   = getTestServerPref(devPrefScreen);
      final PreferenceCategory LogoutCategory     = getDevCategory(devPrefScreen, PrefKeys.getServerSettingsCategory());
      final Preference LogoutPref = getLogoutPref(devPrefScreen);
      // The button needs both test server widgets to exist. That is why buildDynamicPrefs calls
      // this method only after addTestServerSelector.
      if (enableTestServer != null && TestServerPref != null && LogoutCategory != null && LogoutPref == null) {
          final Resources res = getResources();
          Preference logout = addButtonPreference(this, LogoutCategory, PrefKeys.getLogoutCommand(),
            res.getString(R.string.dev_command_logout__label),
            res.getString(R.string.dev_command_logout__summary), null,
            R.layout.dev_logout_button_preference);

          if (logout == null) {
              return;
          }
      } else {
        CLogger.error(TAG, "addLogoutButton -- unexpected initial conditions");
      }
  }

  /**
   * Shows the version name and the version code as read-only rows. The value becomes the title,
   * with a trailing non-breaking space, and the summary names the field. Each row has its own try,
   * so a failure on the name row still lets the code row update. The outer catch covers errors
   * from the lookups themselves.
   */
  private void updateAppInfo(PreferenceScreen devPrefScreen) {
    try {
        Preference versionNamePref = getVersionNamePref(devPrefScreen);
        if (versionNamePref != null) {
            String s = AppUtils.getVersionNameAsString();
            try {
                String msg = "App version name is: " + s;

                // Apply the current setting
                versionNamePref.setTitle(s + "\u00a0");
                versionNamePref.setSummary("versionName (RAW)");
                versionNamePref.setEnabled(false);
                versionNamePref.setSelectable(false);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem updating app version name", ex);
            }
        }

        // App Version Code
        Preference versionCodePref = getVersionCodePref(devPrefScreen);
        if (versionCodePref != null) {
            String s = AppUtils.getVersionCodeAsString();
            try {
                String msg = "App version code is: " + s;

                // Apply the current setting
                versionCodePref.setTitle(s + "\u00a0");
                versionCodePref.setSummary("versionCode");
                versionCodePref.setEnabled(false);
                versionCodePref.setSelectable(false);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem updating app version code", ex);
            }
        }
    } catch (Exception ex) {
        CLogger.errorWithThrowable(TAG, "Problem in updateAppInfo", ex);
    }
  }

  /**
   * Adds the test notification button to the device info category. The button is added even when
   * no device token exists, but it is then shown disabled.
   */
  private void addTestNotificationButton(PreferenceScreen prefScreen){
      final String _tag = "addTestNotificationButton -- ";

      final String _webviewCategory = PrefKeys.getDeviceInfoCategory();
      PreferenceCategory oTestCategory = getDevCategory(prefScreen, _webviewCategory);
      Preference testNotification = getTestNotificationPref(prefScreen);
      final Resources res = getResources();
      final String _testNotification = PrefKeys.getTestNotificationCommand();
      final String _testNotification_label = res.getString(R.string.dev_command_testnotification__label);
      final String _testNotification_summary = res.getString(R.string.dev_command_testnotification__summary);
      Preference button = null;
      SettingsStore.getInstance();
      // Read once, so the same answer drives both the summary text and the enabled state of the
      // button.
      boolean disableit = !SettingsStore.hasDeviceToken();
      if (oTestCategory != null && testNotification == null) {

        // Without a token, the summary switches to the
        // dev_command_testnotification__summary_disabled text instead of the normal summary.
        button = addButtonPreference(this, oTestCategory, _testNotification, _testNotification_label,
                            (disableit) ?
                                    res.getString(R.string.dev_command_testnotification__summary_disabled) :
                                    _testNotification_summary, _webviewCategory, R.layout.dev_logout_button_preference);
        if (button == null) {
          return;
        }
        // A disabled button that is also unselectable cannot be tapped, so the test command can't
        // be sent without a token.
        if (disableit) {
          button.setEnabled(false);
          button.setSelectable(false);
        }
      } else {
        CLogger.error(TAG, _tag + "unexpected initial conditions");
      }
  }

  /**
   * Returns the category stored under the given key, or null. A null screen or a null key is
   * logged and returns null. A missing category also returns null but logs nothing here; the add*
   * callers then log their own unexpected-conditions error, and the update* callers simply skip
   * their rows.
   */
  private PreferenceCategory getDevCategory(PreferenceScreen prefScreen, String category_key) {
    final String _tag = "getPref_Dev_Category -- ";
    if (prefScreen == null) {
      CLogger.error(TAG, _tag + "prefScreen is null!");
      return null;
    }
    if (category_key == null) {
      CLogger.error(TAG, _tag + "categoryKey is null!");
      return null;
    }
    // The cast assumes that the key belongs to a PreferenceCategory. A preference of any other
    // type under that key would throw ClassCastException here.
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(category_key);
    if (pc == null) {
      String msg = "Didn't find the expected Category: " + category_key + " ... exiting!";
    }
    return pc;
  }

  /**
   * These static lookups find a preference by its PrefKeys key and return null when the screen has
   * none. A null screen throws NullPointerException.
   */
  public static Preference getDevExtraPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getDumpPrefsCommand());
  }

  public static Preference getDevMiscPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getDumpSettingsCommand());
  }

  public static Preference getDevKeyPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getDumpDataCommand());
  }

  public static Preference getDeviceUidPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getDeviceUid());
  }

  public static Preference getDeviceTokenPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getDeviceToken());
  }

  /**
   * The typed getters cast the preference they find, so they expect a PWCheckBoxPreference, or a
   * PWListPreference, under that key. A null result passes through the cast unchanged.
   */
  public static PWCheckBoxPreference getDebugWebviewPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.getDebugWebView());
  }

  public static PWListPreference getAppStorePref(PreferenceScreen prefScreen) {
    return (PWListPreference) prefScreen.findPreference(PrefKeys.getAppStoreKey());
  }

  public static PWCheckBoxPreference getNativeBridgeLogsPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.getEnableNativeBridgeLogs());
  }

  public static PWCheckBoxPreference getJSLogsPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.getDebugJsLogs());
  }

  public static PWCheckBoxPreference getNativeLogsPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.getDebugNativeLogs());
  }

  /**
   * Adds the debug WebView checkbox to the app info category, initialized from the stored setting.
   */
  private void addDebugWebview(PreferenceScreen prefScreen) {
    final String _webviewCategory = PrefKeys.getAppInfoCategory();
    PWCheckBoxPreference debugWebviewPref = getDebugWebviewPref(prefScreen);
    PreferenceCategory oCategory = getDevCategory(prefScreen, _webviewCategory);
    if (debugWebviewPref == null && oCategory != null) {
      final Resources res = getResources();
      final String _debugWebview = PrefKeys.getDebugWebView();
      final String _debugWebview_label = res.getString(R.string.dev_debug_webview__label);
      // Starts as false, so if reading the stored setting throws, the checkbox starts unchecked
      // and the failure is logged.
      boolean checked = false;
      try {
        checked = SettingsManager.getSettingAsBooleanWithConversion(_debugWebview);
      } catch (Exception ex) {
        CLogger.error(TAG, "addDebugWebview -- unable to get value for: " + _debugWebview);
      }
      // The stored value is passed when the checkbox is created and applied again with setChecked
      // below, so the box always shows that value once it is added.
      debugWebviewPref = addCheckBoxPreference(this, oCategory, _debugWebview, _debugWebview_label, checked, null);
      if (debugWebviewPref == null) {
        return;
      }
      // initialize Checkbox
      debugWebviewPref.setChecked(checked);
    } else {
      CLogger.error(TAG, "addDebugWebview -- unexpected initial conditions");
    }
  }

  /**
   * Follows the same steps as addDebugWebview for the native bridge log toggle: read the setting
   * with conversion, default to false on failure, add the box to the app info category, then set
   * it checked.
   */
  private void addNativeBridgeLogs(PreferenceScreen prefScreen) {
    final String _nativebridgeCategory = PrefKeys.getAppInfoCategory();
    PWCheckBoxPreference nativebridgeLogsPref = getNativeBridgeLogsPref(prefScreen);
    PreferenceCategory oCategory = getDevCategory(prefScreen, _nativebridgeCategory);
    if (nativebridgeLogsPref == null && oCategory != null) {
      final Resources res = getResources();
      final String _nativebridgeLogs = PrefKeys.getEnableNativeBridgeLogs();
      final String _nativebridgeLogs_label = res.getString(R.string.dev_enable_nativebridgelogs__label);
      boolean checked = false;
      try {
        checked = SettingsManager.getSettingAsBooleanWithConversion(_nativebridgeLogs);
      } catch (Exception ex) {
        CLogger.error(TAG, "addNativeBridgeLogs -- unable to get value for: " + _nativebridgeLogs);
      }
      nativebridgeLogsPref = addCheckBoxPreference(this, oCategory, _nativebridgeLogs, _nativebridgeLogs_label, checked, null);
      if (nativebridgeLogsPref == null) {
        return;
      }
      // initialize Checkbox
      nativebridgeLogsPref.setChecked(checked);
    } else {
      CLogger.error(TAG, "addNativeBridgeLogs -- unexpected initial conditions");
    }
  }

  /**
   * Follows the same steps as addDebugWebview for the JavaScript log toggle, in the same app info
   * category.
   */
  private void addJSLogs(PreferenceScreen prefScreen) {
    final String _jsLogsCategory = PrefKeys.getAppInfoCategory();
    PWCheckBoxPreference jsLogsPref = getJSLogsPref(prefScreen);
    PreferenceCategory oCategory = getDevCategory(prefScreen, _jsLogsCategory);
    if (jsLogsPref == null && oCategory != null) {
      final Resources res = getResources();
      final String _jsLogs = PrefKeys.getDebugJsLogs();
      final String _jsLogs_label = res.getString(R.string.dev_debug_jslogs__label);
      boolean checked = false;
      try {
        checked = SettingsManager.getSettingAsBooleanWithConversion(_jsLogs);
      } catch (Exception ex) {
        CLogger.error(TAG, "addJSLogs -- unable to get value for: " + _jsLogs);
      }
      jsLogsPref = addCheckBoxPreference(this, oCategory, _jsLogs, _jsLogs_label, checked, null);
      if (jsLogsPref == null) {
        return;
      }
      // initialize Checkbox
      jsLogsPref.setChecked(checked);
    } else {
      CLogger.error(TAG, "addJSLogs -- unexpected initial conditions");
    }
  }

  /**
   * Follows the same steps as addDebugWebview for the native log toggle.
   */
  private void addNativeLogs(PreferenceScreen prefScreen) {
    final String _nativeLogsCategory = PrefKeys.getAppInfoCategory();
    PWCheckBoxPreference nativeLogsPref = getNativeLogsPref(prefScreen);
    PreferenceCategory dprefCategory = getDevCategory(prefScreen, _nativeLogsCategory);
    if (nativeLogsPref == null && dprefCategory != null) {
      final Resources res = getResources();
      // Despite the local names, this reads and adds the native logs key, not the debug WebView
      // key.
      final String _debugWebview = PrefKeys.getDebugNativeLogs();
      final String _debugWebview_label = res.getString(R.string.dev_debug_nativelogs__label);
      boolean checked = false;
      try {
        checked = SettingsManager.getSettingAsBooleanWithConversion(_debugWebview);
      } catch (Exception ex) {
        CLogger.error(TAG, "addNativeLogs -- unable to get value for: " + _debugWebview);
      }
      nativeLogsPref = addCheckBoxPreference(this, dprefCategory, _debugWebview, _debugWebview_label, checked, null);
      if (nativeLogsPref == null) {
        return;
      }
      // initialize Checkbox
      nativeLogsPref.setChecked(checked);
    } else {
      CLogger.error(TAG, "addNativeLogs -- unexpected initial conditions");
    }
  }

  /////// Getter methods

  public static PWCheckBoxPreference getTestServerCheckPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.getUseTestServer());
  }

  public static PWListPreference getTestServerPref(PreferenceScreen prefScreen) {
    return (PWListPreference) prefScreen.findPreference(PrefKeys.getTestServerIndex());
  }

  public static Preference getVersionCodePref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getAppVersionCode());
  }

  public static Preference getVersionNamePref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getAppVersionName());
  }

  public static Preference getLogoutPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getLogoutCommand());
  }

  /**
   * Copies the screen's test server choice into the running app. Errors from the lookups are
   * logged by the outer catch.
   */
  private void updateServerSelection(PreferenceScreen prefScreen) {
    try {
        CheckBoxPreference enableTestServer = getTestServerCheckPref(prefScreen);
        ListPreference TestServerPref = getTestServerPref(prefScreen);
        if (enableTestServer != null && TestServerPref != null) {
            // A checked box turns the live site off, and an unchecked box turns it on.
            boolean checked = enableTestServer.isChecked();
            SettingsStore.getInstance().setLiveSite((checked) ? false : true);
            try {
                String s = TestServerPref.getValue();
                String msg = "Current Test Server value is: " + s;
                // The list value is parsed as an index; for example, "2" sets the Consts test
                // server index to 2. A null or non-numeric value throws here, and the error is
                // logged. The index then stays as it was, but the live site flag has already
                // changed.
                int n = Integer.parseInt(s);
                Consts.setTestServerIndex(n);
                msg = "Set Test Server Index to: " + n;
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem converting test server setting into an index", ex);
            }
        }
    } catch (Exception ex) {
        CLogger.errorWithThrowable(TAG, "Problem in updateServerSelection", ex);
    }
  }

  /**
   * Copies the app store chosen in the list into SettingsManager.
   */
  private void updateStoreSelection(PreferenceScreen prefScreen) {
    try {
        ListPreference appStorePref = getAppStorePref(prefScreen);
        if (appStorePref != null) {
            try {
                String s = appStorePref.getValue();
                String google = Consts.GOOGLE;
                String amazon = Consts.AMAZON;
                // Only a value equal to Consts.GOOGLE selects Google. Every other value takes the
                // else branch, which sets Amazon and logs the warning. A null value makes equals
                // throw, and the inner catch logs it without changing the store.
                if (s.equals(google)) {
                    SettingsManager.setAppStore(google);
                } else {
                    SettingsManager.setAppStore(amazon);
                    CLogger.error(TAG, "*** WARNING: NONE << App Store value!");
                }
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem setting app store", ex);
            }
        }
    } catch (Exception ex) {
        CLogger.errorWithThrowable(TAG, "Problem in updateStoreSelection", ex);
    }
  }

  public static Preference getUserProductPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getUserProduct());
  }
  public static Preference getUserNamePref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getUserToken());
  }

  /**
   * Fills the user name and account type rows as read-only entries. The value is the title, and a
   * fixed label is the summary.
   */
  private void updateUserSettings(PreferenceScreen prefScreen) {
    try {
        String msg;
        // Username
        final String tag_Category = PrefKeys.getUserSettingsCategory();
        PreferenceCategory uiPrefCategory = getDevCategory(prefScreen, tag_Category);
        Preference userNameFrefs = getUserNamePref(prefScreen);
        Preference userProductPref = getUserProductPref(prefScreen);
        // Both rows need the user settings category. Each row updates inside its own try, so a
        // failure on one row leaves the other intact.
        if (uiPrefCategory != null && userNameFrefs != null) {
            String s = UserAccountHelper.getSettingsUserName();
            try {
                msg = "Current User Token is: " + s;
                // Apply the current setting
                userNameFrefs.setTitle(s + "\u00a0");
                userNameFrefs.setSummary("Username");
                userNameFrefs.setEnabled(false);
                userNameFrefs.setSelectable(false);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem updating user name", ex);
            }
        }
        // Account Type
        if (uiPrefCategory != null && userProductPref != null) {
            String s = UserAccountHelper.getFullAccountType();
            try {
                msg = "Current User Product is: " + s;
                // Apply the current setting
                userProductPref.setTitle(s + "\u00a0");
                userProductPref.setSummary("Product");
                userProductPref.setEnabled(false);
                userProductPref.setSelectable(false);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem updating user account type", ex);
            }
        }
    } catch (Exception ex) {
        CLogger.errorWithThrowable(TAG, "Problem in updateUserSettings", ex);
    }
  }

  /**
   * Shows only whether a device id and a device token exist, never their values.
   */
  private void updateDeviceInfo(PreferenceScreen prefScreen) {
    try {
        final String tag_Category = PrefKeys.getDeviceInfoCategory();
        PreferenceCategory deviceCategory = getDevCategory(prefScreen, tag_Category);
        Preference deviceUid = getDeviceUidPref(prefScreen);
        Preference deviceToken = getDeviceTokenPref(prefScreen);
        SettingsStore.getInstance();
        String s = null;
        // The summary reports validity; for example, a missing id gives "DeviceUid: -invalid-".
        // The title always shows the same fixed placeholder.
        if (deviceCategory != null && deviceUid != null) {
            boolean isvalid = false;
            try {
                isvalid = SettingsStore.hasDeviceId();
                s = "DeviceUid: " + ((isvalid) ? "-valid-" : "-invalid-");
                // Apply the current setting; the value itself stays masked
                deviceUid.setTitle("-hidden-" + "\u00a0");
                deviceUid.setSummary(s);
                deviceUid.setEnabled(false);
                deviceUid.setSelectable(false);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem updating device uid", ex);
            }
        }
        if (deviceCategory != null && deviceToken != null) {
            boolean isvalid = false;
            try {
                isvalid = SettingsStore.hasDeviceToken();
                s = "DeviceToken: " + ((isvalid) ? "-valid-" : "-invalid-");
                // Apply the current setting; the value itself stays masked
                deviceToken.setTitle("-hidden-" + "\u00a0");
                deviceToken.setSummary(s);
                deviceToken.setEnabled(false);
                deviceToken.setSelectable(false);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "Problem updating device token", ex);
            }
        }
    } catch (Exception ex) {
        CLogger.errorWithThrowable(TAG, "Problem in updateDeviceInfo", ex);
    }
  }

  /**
   * Adds the dynamic widgets and syncs values between the screen and the settings stores. A null
   * screen is logged and nothing is built.
   */
  @Override
  protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
    String msg = "buildDynamicPrefsForActivity -- prefScreen: " + prefScreen;

    if (prefScreen == null) {
      CLogger.error(TAG, "buildDynamicPrefsForActivity -- prefScreen is null. Help!!!");
      return;
    }

    // The test server list has to exist before updateServerSelection reads it and before
    // addLogoutButton, which refuses to add its button without the list.
    addTestServerSelector(prefScreen);
    updateServerSelection(prefScreen);

    // The logout button goes into the server settings category after the test server list.
    addLogoutButton(prefScreen);
    updateUserSettings(prefScreen);
    updateDeviceInfo(prefScreen);
    addTestNotificationButton(prefScreen);           
    // The store list is added before updateStoreSelection reads its value back.
    addAppStoreSelector(prefScreen);
    updateStoreSelection(prefScreen);
    // These checkboxes and the slideshow button are all added to the app info category, after the
    // store list.
    addDebugWebview(prefScreen);
    addNativeBridgeLogs(prefScreen);
    addJSLogs(prefScreen);
    addNativeLogs(prefScreen);
    addSlideshowButton(prefScreen);
    updateAppInfo(prefScreen);
  }

  /**
   * Adds the slideshow command button to the app info category, once per screen, using the shared
   * button layout.
   */
  private void addSlideshowButton(PreferenceScreen prefScreen) {
    final String _webviewCategory = PrefKeys.getAppInfoCategory();
    PreferenceCategory dprefCategory = getDevCategory(prefScreen, _webviewCategory);
    Preference slideshow = getSlideshowPref(prefScreen);
    final Resources res = getResources();
    final String _slideshow = PrefKeys.getSlideshowCommand();
    final String _slideshow_label = res.getString(R.string.dev_command_slideshow__label);
    final String _slideshow_summary = res.getString(R.string.dev_command_slideshow__summary);
    // Show Slide Show button after Debug WebView...
    if (dprefCategory != null && slideshow == null) {
      if ((addButtonPreference(this, dprefCategory, _slideshow, _slideshow_label,
                          _slideshow_summary, _webviewCategory, R.layout.dev_logout_button_preference)) == null) {
        return;
      }
    } else {
      CLogger.error(TAG, "addSlideshowButton -- unexpected initial conditions");
    }
  }

  public static Preference getSlideshowPref(PreferenceScreen prefScreen) {
    return prefScreen.findPreference(PrefKeys.getSlideshowCommand());
  }

  public static Preference getTestNotificationPref(PreferenceScreen prefScreen) {
      return prefScreen.findPreference(PrefKeys.getTestNotificationCommand());
  }

  /**
   * Confirms the slideshow command. OK turns the tour on for the next start and leaves the slideshow
   * key dirty; cancel removes the key from the dirty list so nothing is acted on.
   */
  public void isBundleRequired(){

      final Resources res = getResources();
      // The first callback is the OK action and the second is the cancel action. This activity
      // serves as the dialog's context.
      Alerter.showConfirm(this, res.getString(R.string.dialog_devsettings_slideshow_title),
              res.getString(R.string.dialog_devsettings_slideshow_body),
              new AlertCallback() {
                  @Override
                  public void onChosen() {
                      SettingsManager.setTourEnabled(true);
                  }

              },
              new AlertCallback() {
                  @Override
                  public void onChosen() {
                      // CANCEL
                      removeKeyFromDirtyList(PrefKeys.getSlideshowCommand());
                  }

              }
      );
  }

  /**
   * Confirms logout. Both answers clear the logout key from the dirty list. Only OK marks a login
   * as required and then logs out, with this activity passed to PWLoginHelper.
   */
  public void getActionBarTitle(){

      final Resources res = getResources();
      Alerter.showConfirm(this, res.getString(R.string.dialog_logout_title), res.getString(R.string.dialog_logout_body),
              new AlertCallback() {
                  @Override
                  public void onChosen() {
                      // The flag is raised before the logout key is cleared and before
                      // startLoginFlow is called.
                      PWLoginHelper.setLoginRequired(true);
                      removeKeyFromDirtyList(PrefKeys.getLogoutCommand());
                      PWLoginHelper.startLoginFlow(DeveloperSettings.this);
                  }

              },
              new AlertCallback() {
                  @Override
                  public void onChosen() {
                      removeKeyFromDirtyList(PrefKeys.getLogoutCommand());
                  }

          }
        );
  }

  /**
   * Accepts only DeveloperFragment as a pane. The check compares fully qualified class names, so
   * the simple name "DeveloperFragment" is rejected.
   */
  @Override
  protected boolean isValidPrefFragment(String fragmentName) {
    return DeveloperFragment.class.getName().equals(fragmentName);
  }

  /**
   * Saves the shared prefs and the current settings to storage before super.finish(), so choices
   * made on this screen persist once the activity closes.
   */
  @Override
  public void finish() {
    PWSharedSettings.savePrefs();
    SettingsPrefsBase.saveCurrentSettingsToStorage("DevSetn.finish");

    super.finish();
    String msg = getLogTag() + ".finish() ... done.";
  }

  @Override
  protected String getPrefsSubtitle() {
    return null;
  }

  @Override
  protected int getPrefsResourceId() {
    return R.xml.dev_headers;
  }

  @Override
  protected String getPrefsTitle() {
    return getString(R.string.pref_dev_title);
  }

  /**
   * Always reports RESULT_CANCELED to the caller. The changes made here reach the app through the
   * stores written by the update* methods, not through this result.
   */
  @Override
  protected void returnChangedPrefs() {
    setResult(RESULT_CANCELED);
  }

  /**
   * Config refresh is turned off for this screen.
   */
  @Override
  protected boolean isConfigRefreshEnabled() {
    return false;
  }

  /**
   * Static, so the value outlives any one opening of the screen: the Sentry info entry is sent at
   * most once per process.
   */
  private static boolean logged;

  /**
   * setBundleOptional runs before the base setup, and the pref mode is set to dynamic after it.
   * buildStaticPrefs only logs an error, so this screen relies on the dynamic build.
   */
  @Override
  protected void performSetup() {
    setBundleOptional();
    super.performSetup();
    setPrefMode(PrefMode.DYNAMIC);
    if (!logged) {
      SentryLogger.unconditionalInfo(TAG, "Dev Settings Accessed");
      logged = true;
    }
  }

  /**
   * Builds nothing. Reaching this method is logged as an error.
   */
  @Override
  protected void buildStaticPrefs(PreferenceScreen prefScreen) {
    CLogger.error(TAG, "addPreferenceListenersForActivity() -- shouldn't be here!");

  }

  /**
   * Gives the developer prefs file name without needing an instance.
   */
  public static String getPrefsFileName() {
    return DEV_PREF_FILENAME;
  }
}
