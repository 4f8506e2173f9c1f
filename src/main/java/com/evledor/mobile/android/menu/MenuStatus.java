package com.evledor.mobile.android.menu;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import java.util.Locale;
import java.util.Objects;

/**
 * Contains information on which menu item is currently selected
 * (the current menu row selection, which can be null).
 */
public class MenuStatus {
  private static final String TAG = "k";
  private static final String NULL = "-null-";
  /**
   * Created during class initialisation, so the first access reads the stored current page,
   * defaulting to "Tables".
   */
  private static final MenuStatus INSTANCE = new MenuStatus();
  /**
   * Selection and loaded state are static, so every access shares them regardless of instance.
   */
  private static MenuRow mLastMenuSelection;
  private static boolean mLoaded;

  private static boolean debug;

  /* ===================================================== */

  private MenuStatus() {
    final String locStr = TAG + ".MenuStatus() <ctor>";
    final String url = SettingsManager.getSettingAsStringWithConversion("App_CurrentPage", "Tables");
    MenuRow row = MainMenu.findOrCreateItem(url);

    // A stored native page is not restored; the Tables row is selected instead.
    if ((row != null) && row.isNativeUrl()) {
      row = MainMenu.getTablesItem();
    }

    rememberSelection(row);

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + " done"); }
  }

  public static MenuStatus getInstance() {
    return INSTANCE;
  }

  /* ========================== */

  private void outputTrace() {
    if ( ! isDebug()) {
      return;
    }

    try {
      if (true) {
        throw new FragmentStateException(TAG + ".outputTrace(); requesting stacktrace");
      }
    } catch (Exception x) {
      CLogger.logWithPriority(TAG, Log.ERROR, "trace output: ", x);
    }
  }

  /* ========================== */

  private boolean isDebug() {
    return debug;
  }

  /**
   * @return the menu row that is currently selected.
   */
  public MenuRow getSelection() {
    return mLastMenuSelection;
  }

  /**
   * @return the menu row that is currently selected (or a default) if selection is null.
   */
  public MenuRow getSelectionWithDefault(final String callee) {
    final String locStr = TAG + ".getSelectionWithDefault -- ";

    if (! hasSelection()) {
      mLastMenuSelection = MainMenu.getTablesItem(); // NOTE: When a client uses the App for the first time we need to have a selection (null menu causes issues).

      if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "no selection, using default: " + mLastMenuSelection + " ; caller: " + callee); }
    }

    // With no saved locations, the Find Location row replaces any selection, and the stored
    // selection stays changed.
    if (ClientDataManager.getLocationCount() == 0) {
      mLastMenuSelection = MainMenu.getFindLocationItem();
    }

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "selection is: " + mLastMenuSelection + " ; caller: " + callee); }
    return mLastMenuSelection;
  }

  /** @return true if a menu row is currently set. */
  public boolean hasSelection() {
    final String locStr = TAG + ".hasSelection -- ";
    boolean result = (mLastMenuSelection != null);

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "result: " + result); }
    return result;
  }

  /* ============================ */

  /**
   * @return true if the url of the most recently selected menu row was loaded (never for native urls).
   */
  public boolean isLastUrlLoaded() {
    final String locStr = TAG + ".lastUrlLoaded -- ";
    boolean result;

    // Native rows never count as loaded, whatever mLoaded holds.
    if (urlIsNative()) {
      result = false;    // for native urls, we NEVER want to match

      if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "loaded? FALSE (isNative)"); }
    } else {
      final MenuRow row = mLastMenuSelection;

      result = (row != null) && wasUrlLoaded(row.getUrl());

      if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "result? " + result); }
    }

    return result;
  }

  /**
   * Remembers the row as the current selection and marks its page as 'not loaded'.
   * @param row the row to become the current selection.
   */
  public void rememberSelection(final MenuRow row) {
    final String locStr = TAG + ".rememberSelection -- ";

    mLastMenuSelection = row;
    mLoaded = false;   // always clear the loaded flag as a NEW MenuRow has been remembered

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "remembering: " + row); }
    outputTrace();
  }

  /** Clears any state this model may hold (such as current menu selection) */
  public void resetSelection() {
    final String locStr = TAG + ".reset -- ";

    mLastMenuSelection = null;
    mLoaded = false;
    CLogger.log(TAG, Log.INFO, locStr + "done");
  }

  /**
   * Returns true if the row matches the CURRENT menu selection!
   * @param currRow the row to compare to the current menu selection (may be null).
   * @return true if the row matches last menu selection
   */
  public boolean rowMatches(final MenuRow currRow) {
    final String locStr = TAG + ".rowMatches -- ";

    boolean result;

    if (currRow == null) {
      CLogger.log(TAG, Log.INFO, locStr + "bad arg; currRow is null");
      result = false;
    } else {
      final MenuRow lastMr = mLastMenuSelection;

      if (lastMr == null) {
        if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "mLastMenuSelection is null"); }
        result = false;
      } else {
        // Relies on MenuRow.equals, so an equal row that is a different object still matches.
        result = lastMr.equals(currRow);

        if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "matches? " + result); }
      }
    }

    return result;
  }

  /**
   * @param loaded 'true' when a url is being opened on the webview or 'false' when a different native activity is bring brought-up.
   */
  public void setUrlLoaded(final boolean loaded) {
    final String locStr = TAG + ".setUrlLoaded -- ";

    mLoaded = loaded;

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "loaded? " + loaded); }
  }

  /**
   * Remembers the row as the current selection unless it is already selected.
   * @param mr the row to select.
   */
  public void updateSelection(final MenuRow mr) {

    final String locStr = TAG + ".updateSelection -- ";

    // Objects.equals treats two nulls as equal. Re-selecting the same row keeps the loaded flag,
    // while a different row clears it.
    if (Objects.equals(mr, mLastMenuSelection)) {
      CLogger.log(TAG, Log.INFO, locStr + "selection unchanged: " + mr);
    } else {
      rememberSelection(mr);

      if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "done"); }
    }
  }

  /**
   * @return true if the selected menu row is a native activity.
   */
  public boolean urlIsNative() {
    final String locStr = TAG + ".urlIsNative -- ";

    String url = null;
    boolean result = false;
    MenuRow mr = mLastMenuSelection;

    if (mr != null) {
      url = mr.getUrl();

      if (url != null) {
        // Only urls starting with "/native-" count as native; a null row or url gives false.
        result = url.startsWith("/native-");
      }
    }

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "native? " + result); }

    return result;
  }

  /**
   * @param isUrl the url to check (not compared at present).
   * @return 'true' if a url is currently loaded in our webview (with cookies!).
   */
  public boolean wasUrlLoaded(final String isUrl) {
    final String locStr = TAG + ".wasUrlLoaded -- ";
    boolean result;

    result = mLoaded;

    if (isDebug()) { CLogger.log(TAG, Log.INFO, locStr + "loaded? " + mLoaded); }
    return result;
  }

  @Override
  public String toString() {
    final MenuRow row = mLastMenuSelection;
    final String rowString = (row != null) ? row.toString() : NULL;
    final String loaded = (mLoaded ? "true" : "false");

    return String.format(Locale.US, "mLoaded:%s, mLastMenuSelection:%s", loaded, rowString);
  }
}
