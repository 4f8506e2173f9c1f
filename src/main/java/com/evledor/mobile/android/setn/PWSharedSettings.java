/*
 * Moves the app's settings between the in-memory SettingsStore singleton and a private
 * SharedPreferences file, and ties both directions to the lifecycle of the activities that extend
 * this class. loadPrefs fills the store from the file once, until the store is marked ready, and
 * upgrades older format numbers on the way. doSave writes back only the entries the store lists as
 * changed. Each entry is named by the setter that changed it, and writeASetting maps that name to
 * a pref key. Both paths run under one static lock, and loadPrefs flushes pending changes before
 * it reads so the reads do not overwrite them.
 */
package com.evledor.mobile.android.setn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import billing.BillingState;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.MessageWrapper;
import com.evledor.mobile.android.util.PWActivityBase;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

// ---------------------------------------------------------------------------
//
// Common settings class allowing other activities to derive from
// instead of PWActivityBase
//
// ---------------------------------------------------------------------------

public abstract class PWSharedSettings extends PWActivityBase {
  private static final String TAG = "PWSharedSettings";
  /**
   * Because this is false, logPrefs prints nothing; only logAllPrefs(true) produces output.
   */
  private static final boolean LOG_DETAILS = false;

  /**
   * Per-instance flag, set after the first load in initActivity or prepareSetupResult. resetState
   * clears it only after a successful save, so the next init reloads.
   */
  private volatile boolean settingsLoaded;

  private static final boolean UNSAVED_EXCEPTION_IF_UNSAVED_CHANGES = true;

  /**
   * Prefix for the defaults of missing identity strings, for example "INVALID TOKEN". It is also
   * the replacement prefix when BOGUS values are migrated.
   */
  static final String INVALID = "INVALID";

  // constants relating to the shared prefs file
  private static final String PW_PREF_FILENAME = "PWPrefsFile";
  /**
   * loadPrefs compares the stored format against this value to detect an upgrade; logAllPrefs
   * records it under pref_format.
   */
  private static final int PW_PREF_CURRENT_VERSION_NUMBER = 4;
  // last version with BOGUS values: 3
  private static final String PW_PREF_FORMAT = "pref_format";
  /**
   * A stored format of 0 marks an unversioned file in loadPrefs.
   */
  private static final int PW_PREF_FORMAT_DEFAULT = 0;

  /**
   * Shared by all instances and 0 until initActivity sets it from the version code; while it is 0,
   * getPrefFormat returns 3.
   */
  private static long appVersion = 0;

  // synchronization lock object
  private static final Object lock = new Object();
  /**
   * Raw map used only for debug output. A TreeMap prints keys in sorted order, and entries persist
   * between calls, overwritten by key.
   */
  private static TreeMap prefMap = new TreeMap();

  /**
   * Writes only the keys in the store's changed list, then clears that list. Does nothing when the
   * store is not dirty. It takes no lock itself; savePrefs and loadPrefs call it while holding
   * lock.
   */
  @Keep
  @SuppressLint("CommitPrefEdits")
  private static void doSave(@NonNull Context context) {

    SettingsStore store = SettingsStore.getInstance();
    if (!store.isDirty()) {
      CLogger.debugTagged(TAG, "All setting have previously been saved! ... Done");
      return;
    }

    // mark a reload as pending
    store.setPendingReload(true);

    // Puts on the editor take effect only at commit. If writing a setting throws first, nothing is
    // stored and the changed list is kept for the next save.
    SharedPreferences.Editor editor = context.getSharedPreferences(PW_PREF_FILENAME, Context.MODE_PRIVATE).edit();

    // prefs are stored as key:value pairs. Each time we WRITE we update the current format pref
    final int prefFormat = getPrefFormat();
    // The format is stamped on every save, so once appVersion yields 4, the first save restamps a
    // version-3 file as 4.
    editor.putInt(PW_PREF_FORMAT, prefFormat);
    CLogger.debugTagged(TAG, " - pref_format = " + prefFormat);

    writeChangedSettingValues(editor, store);

    editor.commit();

    // reset dirty list
    store.resetState();

    CLogger.debugTagged(TAG, "Saving prefs... done!");

    logPrefs();

  } // end: doSave

  /**
   * For example, appVersion 0 (not yet set) or 5029 gives 3, and 5030 or more gives 4.
   */
  private static int getPrefFormat() {
    return appVersion < 5030 ? 3 : 4;
  }

  public static void logPrefs() {
    logAllPrefs(false);
  }

  /**
   * Builds the output from the store's getters rather than from the file, so it shows in-memory
   * values under their pref key names. billing_state appears via toString, while the file holds
   * its int code.
   */
  public static void logAllPrefs(boolean showAll) {
    if (!(LOG_DETAILS || showAll)) return;

    // for debugging purposes, it is sometimes useful to display ALL the prefs being handled
    prefMap.put(PW_PREF_FORMAT, String.valueOf(PW_PREF_CURRENT_VERSION_NUMBER));

    SettingsStore ss = SettingsStore.getInstance();

    String user_token = ss.getUserToken();
    prefMap.put("user_token", user_token);

    String user_email = ss.getUserEmail();
    prefMap.put("user_email", user_email);

    String user_reg = ss.getUserRegistration();
    prefMap.put("user_reg", user_reg);

    String user_product = ss.getUserProduct();
    prefMap.put("user_product", user_product);

    String available_products = ss.getAvailableProducts();
    prefMap.put("available_products", available_products);

    String session_id = ss.getSessionId();
    prefMap.put("session_id", session_id);

    boolean logged_in = ss.isLoggedIn();
    prefMap.put("logged_in", Boolean.toString(logged_in));

    String cookie_str = ss.getStoredCookiesString();
    prefMap.put("cookie_storage", cookie_str);

    boolean first_login = ss.getIsFirstLogin();
    prefMap.put("first_login", Boolean.toString(first_login));

    String device_id = ss.getDeviceId();
    prefMap.put("device_id", device_id);

    String device_token = ss.getDeviceToken();
    prefMap.put("device_token", device_token);

    String user_agent = ss.getUserAgent();
    prefMap.put("user_agent", user_agent);

    boolean live = ss.isLiveSite();
    prefMap.put("live", Boolean.toString(live));

    int test_idx = ss.getTestServerIndex();
    prefMap.put("test_index", Integer.toString(test_idx));

    boolean page_timers = ss.hasPageTimers();
    prefMap.put("page_timeouts_enabled", Boolean.toString(page_timers));

    int initial = ss.getInitialPageTimeout();
    prefMap.put("page_timeout_initial", Integer.toString(initial));

    boolean gps = ss.isGPSEnabled();
    prefMap.put("gps_enabled", Boolean.toString(gps));

    boolean background_gps = ss.isBackgroundLocationTrackingEnabled();
    prefMap.put("background_gps", Boolean.toString(background_gps));

    String nav_tables = ss.getNavTables();
    prefMap.put("nav_tables", nav_tables);
    String nav_contours = ss.getNavContours();
    prefMap.put("nav_contours", nav_contours);
    String nav_graphs = ss.getNavGraphs();
    prefMap.put("nav_graphs", nav_graphs);
    String nav_maps = ss.getNavMaps();
    prefMap.put("nav_maps", nav_maps);

    String user_id = ss.getUserId();
    prefMap.put("user_id", user_id);

    String purchase_json = ss.getPurchaseJson();
    prefMap.put("purchase_json", purchase_json);

    long purchase_time = ss.getPurchaseTime();
    prefMap.put("purchase_time", Long.toString(purchase_time));

    BillingState billingState = ss.getBillingState();
    prefMap.put("billing_state", billingState.toString());

    long last_billing_check = ss.getBillingLastChecked();
    prefMap.put("billing_checked", Long.toString(last_billing_check));

    long sub_expiry = ss.getSubscriptionExpiry();
    prefMap.put("subscription_expiry", Long.toString(sub_expiry));

    boolean update_server = ss.getUpdateServer();
    prefMap.put("billing_update", Boolean.toString(update_server));

    boolean update_products = ss.getUpdateProducts();
    prefMap.put("product_update", Boolean.toString(update_products));

    boolean expiry_allowed = ss.isExpiryAllowed();
    prefMap.put("expiry_allowed", Boolean.toString(expiry_allowed));

    // output the pref mappings
    CLogger.debugTagged(TAG, "PWSharedSettings.logPrefs() --");
    // Raw entries are cast to String; a null value prints as "null".
    for (Object o : prefMap.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      CLogger.debugTagged(TAG, " - " + (String) entry.getKey() + " = " + (String) entry.getValue());
    }

    // output the changed prefs key list
    ArrayList<String> dirty_list = ss.getChangedKeys();
    // Lists the setter names still waiting to be written.
    CLogger.debugTagged(TAG, "PWSharedSettings.logPrefs() -- dirty list: " + dirty_list.toString());

  } // end: logAllPrefs

  /**
   * Saves the store's pending changes to the prefs file using the application context, under the
   * shared lock.
   */
  public static void savePrefs() {
    Context context = EvleDorApp.getAppContext();
    // This check sits outside the try, so the MessageWrapper reaches the caller without being
    // logged here.
    if (context == null) {
      throw new MessageWrapper("PWSharedSettings.savePrefs - context is null!");
    }
    try {
      // lock serialises saves with loadPrefs, which also calls doSave.
      synchronized (lock)  { doSave(context); }
    }
    // runtime exceptions are logged and rethrown
    catch (RuntimeException e) {
      CLogger.errorWithThrowable(TAG, "savePrefs -- runtime exception: ", e);
      throw e;
    }
    // other exceptions are logged only and ignored
    catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "savePrefs -- exception: ", e);
    }
  } // end: savePrefs

  /**
   * Prefix used for placeholder values in format-3 files; loadPrefs migrates it to INVALID.
   */
  static final String BOGUS = "BOGUS";

  /**
   * Synchronised on the class, not on lock. When called from loadPrefs, lock is already held.
   * Example: "BOGUS TOKEN" with BOGUS to INVALID becomes "INVALID TOKEN". Missing keys default to
   * INVALID-prefixed text, which is left as is.
   */
  private static synchronized void replacePrefixValues(@NonNull Context context,
                                                       @NonNull SharedPreferences prefs,
                                                       @NonNull String old_prefix,
                                                       @NonNull String new_prefix) {

    // Repeats the condition loadPrefs checks before calling, so the migration only runs when the
    // app computes format 4.
    if (3 == getPrefFormat()) {
      // nothing to migrate while still on the old format
      return;
    }

    int old_prefix_length = old_prefix.length();
    SettingsStore ss = SettingsStore.getInstance();

    // A missing key yields "INVALID TOKEN", which does not start with BOGUS and is stored
    // unchanged; the store receives a value either way.
    String user_token = prefs.getString("user_token", "INVALID TOKEN");
    if (user_token.startsWith(old_prefix)) {
      user_token = new_prefix + user_token.substring(old_prefix_length);
    }
    ss.setUserToken(user_token);

    String user_email = prefs.getString("user_email", "INVALID EMAIL");
    if (user_email.startsWith(old_prefix)) {
      user_email = new_prefix + user_email.substring(old_prefix_length);
    }
    ss.setUserEmail(user_email);

    String user_reg = prefs.getString("user_reg", "INVALID REGISTRATION");
    if (user_reg.startsWith(old_prefix)) {
      user_reg = new_prefix + user_reg.substring(old_prefix_length);
    }
    ss.setUserRegistration(user_reg);

    String user_product = prefs.getString("user_product", "INVALID PRODUCT");
    if (user_product.startsWith(old_prefix)) {
      user_product = new_prefix + user_product.substring(old_prefix_length);
    }
    ss.setUserProduct2(user_product);

    // the user agent is not reloaded from the prefs
    String user_agent = "INVALID USER AGENT";
    if (user_agent.startsWith(old_prefix)) {
      user_agent = new_prefix + user_agent.substring(old_prefix_length);
    }
    ss.setUserAgent(user_agent, context);

    String user_id = prefs.getString("user_id", "INVALID USER ID");
    if (user_id.startsWith(old_prefix)) {
      user_id = new_prefix + user_id.substring(old_prefix_length);
    }
    ss.setUserId(user_id);

    // save back to prefs if we had any changes to save!
    if (ss.isDirty() && ss.getChangedKeys().size() > 0) {
      doSave(context);
    }

  } // end: replacePrefixValues

  /**
   * Maps one setter name to its pref key and writes the store's current value read through the
   * matching getter. For example, "setTestServerIndex" becomes putInt("test_index", ...). If a
   * getter throws, the catch logs it and that setting is skipped, but doSave still commits the
   * rest and clears the list.
   */
  private static void writeASetting(SharedPreferences.Editor editor,
                                    SettingsStore settings,
                                    String setMethodName) {

    // Null arguments return quietly instead of throwing, so nothing is written for that entry.
    if (editor == null || settings == null) {
      CLogger.warn(TAG, "writeASetting -- editor or settings were null. Ignoring...");
      return;
    }

    if (setMethodName == null || setMethodName.length() == 0) {
      CLogger.warn(TAG, "writeASetting -- methodName is null. Ignoring...");
      return;
    }

    try {
      CLogger.debugTagged(TAG, " . attempting to write value set with: '" + setMethodName + "'");
      if (setMethodName.equals("setUserToken")) {
        editor.putString("user_token", settings.getUserToken());
        return;
      }

      if (setMethodName.equals("setUserEmail")) {
        editor.putString("user_email", settings.getUserEmail());
        return;
      }

      if (setMethodName.equals("setUserRegistration")) {
        editor.putString("user_reg", settings.getUserRegistration());
        return;
      }

      if (setMethodName.equals("setUserProduct")) {
        editor.putString("user_product", settings.getUserProduct());
        return;
      }

      if (setMethodName.equals("setUserProductExpiry")) {
        editor.putString("user_product_expiry", settings.getUserProductExpiry());
        return;
      }

      if (setMethodName.equals("setAvailableProducts")) {
        editor.putString("available_products", settings.getAvailableProducts());
        return;
      }

      if (setMethodName.equals("setSessionId")) {
        editor.putString("session_id", settings.getSessionId());
        return;
      }

      // clearSessionId writes the same session_id key as setSessionId, storing whatever the store
      // now holds.
      if (setMethodName.equals("clearSessionId")) {
        editor.putString("session_id", settings.getSessionId());
        return;
      }

      if (setMethodName.equals("setLoggedIn")) {
        editor.putBoolean("logged_in", settings.isLoggedIn());
        return;
      }

      if (setMethodName.equals("setIsFirstLogin")) {
        editor.putBoolean("first_login", settings.getIsFirstLogin());
        return;
      }

      if (setMethodName.equals("storeCookies")) {
        editor.putString("cookie_storage", settings.getStoredCookiesString());
        return;
      }

      if (setMethodName.equals("setDeviceId")) {
        editor.putString("device_id", settings.getDeviceId());
        return;
      }

      // these values are not written to the prefs
      if (setMethodName.equals("setDeviceToken")) {
        return;
      }
      if (setMethodName.equals("setUserAgent")) {
        return;
      }

      if (setMethodName.equals("setLiveSite")) {
        editor.putBoolean("live", settings.isLiveSite());
        return;
      }

      if (setMethodName.equals("setTestServerIndex")) {
        editor.putInt("test_index", settings.getTestServerIndex());
        return;
      }

      if (setMethodName.equals("setHasPageTimers")) {
        editor.putBoolean("page_timeouts_enabled", settings.hasPageTimers());
        return;
      }

      if (setMethodName.equals("setInitialPageTimeout")) {
        editor.putInt("page_timeout_initial", settings.getInitialPageTimeout());
        return;
      }

      if (setMethodName.equals("setGPSEnabled")) {
        editor.putBoolean("gps_enabled", settings.isGPSEnabled());
        return;
      }

      if (setMethodName.equals("setBackgroundLocationTrackingEnabled")) {
        editor.putBoolean("background_gps", settings.isBackgroundLocationTrackingEnabled());
        return;
      }

      if (setMethodName.equals("setNavTables")) {
        editor.putString("nav_tables", settings.getNavTables());
        return;
      }

      if (setMethodName.equals("setNavContours")) {
        editor.putString("nav_contours", settings.getNavContours());
        return;
      }

      if (setMethodName.equals("setNavGraphs")) {
        editor.putString("nav_graphs", settings.getNavGraphs());
        return;
      }

      if (setMethodName.equals("setNavMaps")) {
        editor.putString("nav_maps", settings.getNavMaps());
        return;
      }

      if (setMethodName.equals("setUserId")) {
        editor.putString("user_id", settings.getUserId());
        return;
      }

      if (setMethodName.equals("setPurchaseJson")) {
        editor.putString("purchase_json", settings.getPurchaseJson());
        return;
      }

      if (setMethodName.equals("setPurchaseTime")) {
        editor.putLong("purchase_time", settings.getPurchaseTime());
        return;
      }

      if (setMethodName.equals("setBillingState")) {
        // Stored as the state's int code; loadPrefs reads it back through setBillingState2(int).
        editor.putInt("billing_state", settings.getBillingState().code);
        return;
      }

      if (setMethodName.equals("setBillingLastChecked")) {
        editor.putLong("billing_checked", settings.getBillingLastChecked());
        return;
      }

      if (setMethodName.equals("setSubscriptionExpiry")) {
        editor.putLong("subscription_expiry", settings.getSubscriptionExpiry());
        return;
      }

      if (setMethodName.equals("setUpdateServer")) {
        editor.putBoolean("billing_update", settings.getUpdateServer());
        return;
      }

      if (setMethodName.equals("setUpdateProducts")) {
        editor.putBoolean("product_update", settings.getUpdateProducts());
        return;
      }

      if (setMethodName.equals("setExpiryAllowed")) {
        editor.putBoolean("expiry_allowed", settings.isExpiryAllowed());
        return;
      }
    } catch (Exception e) {
      CLogger.unconditionalInfoWithThrowable(TAG,
          "problem writing setting with " + setMethodName, e);
      return;
    }

    // putting something invalid here will cause runtime issues and
    // any changes to the list of supported methods must be accompanied
    // by a new case to write the reference value.
    final String msg = "PWSharedSettings.writeASetting -- unknown methodName: " + setMethodName;

    CLogger.warn(TAG, "About to throw runtime exception for this:" + msg);
    throw new FragmentStateException(msg);
  } // end: writeASetting

  /**
   * Walks the changed names in list order and skips null entries and names starting with "*", "("
   * or "#". For example, ["setUserEmail", "#x", null] writes only user_email. Repeated names for
   * one key just overwrite the same editor entry.
   */
  private static void writeChangedSettingValues(@NonNull SharedPreferences.Editor editor,
                                                @NonNull SettingsStore settings) {

    ArrayList<String> changedKeys = settings.getChangedKeys();
    int keyCount = changedKeys.size();
    String methodName;

    for (int i = 0; i < keyCount; i++) {
      methodName = changedKeys.get(i);

      if (methodName != null) {
        if (methodName.startsWith("*") || methodName.startsWith("(")
            || methodName.startsWith("#")) {
          CLogger.debugTagged(TAG, "writeChangedSettingValues -- ignoring this method: " + methodName);
        } else {
          writeASetting(editor, settings, methodName);
        }
      }
    }
  } // end: writeChangedSettingValues

  @Keep
  public static void loadPrefs() {

    Context context = EvleDorApp.getAppContext();
    if (context == null) {
      throw new MessageWrapper("PWSharedSettings.loadPrefs - context is null!");
    }
    CLogger.info(TAG, "Loading prefs for: "
        + CLogger.shortClassName(context.getClass().getName()) + "...");

    // catch and log loading problems
    try {

      synchronized (lock) {

        SettingsStore settings = SettingsStore.getInstance();

        if (settings.isDirty()) {
          ArrayList<String> unSavedItems = settings.getChangedKeys();
          int unsaved = unSavedItems.size();
          if (unsaved > 0) {
            CLogger.unconditionalInfo(TAG, "WARNING: There were unsaved settings, which should have been saved before loading!");
            CLogger.unconditionalInfo(TAG, "WARNING: unsaved setting include: " + unSavedItems.toString());

            // Flushes first, since the reads below would replace these in-memory values with the
            // file's.
            doSave(context);
            CLogger.unconditionalInfo(TAG, "Values have been saved");
          }
        }

        if (settings.isNotReady()) {

          SharedPreferences prefs = context.getSharedPreferences(PW_PREF_FILENAME, Context.MODE_PRIVATE);
          String pref_value;

          int newID = 0;

          // A missing format key defaults to getPrefFormat(), so a new file reads as 3 or 4; only
          // a stored 0 takes the first branch.
          int pref_format = prefs.getInt(PW_PREF_FORMAT, getPrefFormat());

          if (pref_format == PW_PREF_FORMAT_DEFAULT) {
            CLogger.info(TAG, "No pref version # -- newly created perhaps?");
          }
          else if (PW_PREF_CURRENT_VERSION_NUMBER != pref_format){
            CLogger.info(TAG, "Version # (" + pref_format + ") < > current version: (" +
                PW_PREF_CURRENT_VERSION_NUMBER + ") -- upgrading?");

            // if the format being replaced is before version 3, we will assign a new device ID
            if (3 > pref_format) {
              CLogger.info(TAG, "requesting regeneration of device id");
              // Forces device_id to "new" below. For example, a stored format of 2 sets this, but
              // the BOGUS migration is skipped.
              newID = 1;
            }

            // version 3 prefs: replace BOGUS-prefixed values with INVALID ones
            if (3 == pref_format && getPrefFormat() > pref_format) {
              // For example, a stored 3 with appVersion 5030 gives 4 > 3, so the migration runs;
              // with appVersion below 5030 both values are 3 and it is skipped.
              replacePrefixValues(context, prefs, BOGUS, INVALID);
            }
          }

          // These reads run after any migration and overwrite the store's values with what the
          // file now holds, or with the INVALID-prefixed default.
          pref_value = prefs.getString("user_token", INVALID + " TOKEN");
          settings.setUserToken(pref_value);

          pref_value = prefs.getString("user_email", INVALID + " EMAIL");
          settings.setUserEmail(pref_value);

          pref_value = prefs.getString("user_reg", INVALID + " REGISTRATION");
          settings.setUserRegistration(pref_value);

          pref_value = prefs.getString("user_product", INVALID + " PRODUCT");
          settings.setUserProduct2(pref_value);

          pref_value = prefs.getString("user_product_expiry", "");
          settings.setUserProductExpiry2(pref_value);

          pref_value = prefs.getString("available_products", "{}");
          settings.setAvailableProducts2(pref_value);

          pref_value = prefs.getString("session_id", "");
          settings.setSessionId(pref_value);

          boolean b_value = prefs.getBoolean("logged_in", false);
          settings.setLoggedIn(b_value);

          b_value = prefs.getBoolean("first_login", false);
          settings.setIsFirstLogin2(b_value);

          // A missing cookie entry restores from an empty JSON object.
          String cookie_string = prefs.getString("cookie_storage", "{}");
          settings.restoreCookies(cookie_string);

          // A missing device id defaults to "new", the same value the upgrade path forces.
          pref_value = prefs.getString("device_id", "new");
          if (newID != 0) {
            pref_value = "new";
          }
          settings.setDeviceId(pref_value);

          pref_value = prefs.getString("device_token", "");
          settings.setDeviceToken(pref_value);

          // the user agent is not reloaded from the prefs
          pref_value = "INVALID USER AGENT";
          settings.setUserAgent(pref_value, context);

          // Defaults for a missing key: live site on, test index 0, page timers on with an initial
          // timeout of 20.
          b_value = prefs.getBoolean("live", true);
          settings.setLiveSite(b_value);

          int i_value = prefs.getInt("test_index", 0);
          settings.setTestServerIndex(i_value);

          b_value = prefs.getBoolean("page_timeouts_enabled", true);
          settings.setHasPageTimers(b_value);

          i_value = prefs.getInt("page_timeout_initial", 20);
          settings.setInitialPageTimeout(i_value);

          b_value = prefs.getBoolean("gps_enabled", true);
          settings.setGPSEnabled(b_value);

          b_value = prefs.getBoolean("background_gps", true);
          settings.setBackgroundLocationTrackingEnabled(b_value);

          pref_value = prefs.getString("nav_tables", "");
          settings.setNavTables(pref_value);
          pref_value = prefs.getString("nav_contours", "");
          settings.setNavContours(pref_value);
          pref_value = prefs.getString("nav_graphs", "");
          settings.setNavGraphs(pref_value);
          pref_value = prefs.getString("nav_maps", "");
          settings.setNavMaps(pref_value);

          pref_value = prefs.getString("user_id", INVALID + " USER ID");
          settings.setUserId(pref_value);

          pref_value = prefs.getString("purchase_json", "{}");
          if (pref_value != null) {
            settings.setPurchaseJson2(pref_value);
          }

          long l_value = prefs.getLong("purchase_time", 0);
          settings.setPurchaseTime2(l_value);

          // A missing key falls back to the store's own default billing code.
          i_value = prefs.getInt("billing_state", SettingsStore.PREF_BILLING_STATE_DEFAULT);
          settings.setBillingState2(i_value);

          l_value = prefs.getLong("billing_checked", 0);
          settings.setBillingLastChecked2(l_value);

          l_value = prefs.getLong("subscription_expiry", 0);
          settings.setSubscriptionExpiry2(l_value);

          b_value = prefs.getBoolean("billing_update", true);
          settings.setUpdateServer(b_value);

          b_value = prefs.getBoolean("product_update", true);
          settings.setUpdateProducts2(b_value);

          b_value = prefs.getBoolean("expiry_allowed", true);
          settings.setExpiryAllowed2(b_value);

          CLogger.debugTagged(TAG, "Loading prefs... done!");

          // From here on, calls to loadPrefs take the else branch while the store reports ready.
          settings.markReady();

          logPrefs();

          // Setters called during the load may have marked keys as changed; this writes them back
          // and restamps the format.
          if (settings.isDirty()) {
            CLogger.info(TAG, "Loading prefs... request to save un-saved changes");
            // savePrefs takes lock again while it is already held. Java monitors are re-entrant,
            // so this does not deadlock.
            savePrefs();
          }
        }
        else {
          logPrefs();
          CLogger.debugTagged(TAG, "All setting have previously been loaded! ... Done");
        }
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "loadPrefs -- exception occurred", e);
    }

  } // end: loadPrefs

  @Override
  protected void initActivity() {
    super.initActivity();

    if (!settingsLoaded) {
      appVersion = AppUtils.getVersionCodeAsLong();
      loadPrefs();
      CLogger.debugTagged(TAG, "PWSharedSettings.init [" + getClassSimpleName() + "] -- settings loaded.");
      settingsLoaded = true;
    }

  } // end: initActivity

  @Override
  protected void resetState() {
    try {
      savePrefs();
      settingsLoaded = false;
    }
    catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, "PWSharedSettings.reset -- problem; incomplete: ", ex);
    }

    super.resetState();

  } // end: resetState

  @Override
  protected void prepareSetupResult() {
    super.prepareSetupResult();

    if (!settingsLoaded) {
      loadPrefs();
      CLogger.debugTagged(TAG, "PWSharedSettings.setup [" + getClassSimpleName() + "] -- settings loaded.");
      settingsLoaded = true;
    }

  } // end: prepareSetupResult

  @Override
  protected void runStartupSetup() {
    super.runStartupSetup();

    savePrefs();
    CLogger.debugTagged(TAG, "PWSharedSettings.setupDone [" + getClassSimpleName() + "] -- settings saved.");

  } // end: runStartupSetup

  @Override
  protected void onPause() {
    savePrefs();
    super.onPause();

    CLogger.debugTagged(TAG, "onPause[PWSharedSettings]("  + getClassSimpleName() + ") -- settings saved.");

  } // end: onPause

  @Override
  protected void onResume() {
    super.onResume();
    try {
      loadPrefs();
    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, "problem in loadPrefs: ", ex);
    }
    CLogger.debugTagged(TAG, "onResume[PWSharedSettings](" + getClassSimpleName() + ") -- settings (re)loaded?");

  } // end: onResume


} // end: PWSharedSettings
