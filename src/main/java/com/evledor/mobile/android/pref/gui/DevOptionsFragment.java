/*
 * Drives the developer-options preference screen: it fills read-only entries with server, user,
 * device and app details, and wires click and change listeners to the test-server controls, the
 * debug checkboxes and the diagnostic buttons. onRebuildPreferences runs addDynamicPreferences
 * under a static lock and attaches listeners only when all four update steps return true;
 * removePreferenceListeners detaches them, guided by the listenersAdded flag. Most button actions
 * and setting writes are posted to the fragment's handler rather than run inside the callback. Two
 * atomic tap counters, checked against CLICK_LIMIT while hidden mode is on, decide whether the
 * device uid and token are revealed. The clear-all-data button opens a yes/no dialog whose answer
 * returns through onDialogResult.
 */
package com.evledor.mobile.android.pref.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Tracking;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.fcm.FCMUtils;
import com.evledor.mobile.android.fcm.PWIDListenerService;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.notify.PWRegistrationManager;
import com.evledor.mobile.android.notify.RegistrationStatus;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.task.TestPushNotification;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.SessionHelper;
import com.evledor.util.UserAccountHelper;
import com.evledor.util.YesNoDialog;
import app.push.permissions.NotifyPermissions;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements BaseDialogFragment.ResultListener so the clear-all-data dialog, which targets this
 * fragment, reports its result to onDialogResult.
 */
public class DevOptionsFragment extends PWPreferenceFragmentBase implements BaseDialogFragment.ResultListener
{
    /**
     * Also used as the log tag by the separate checkbox listener classes in this package.
     */
    public static final String TAG = "DevOptionsFragment";

    /**
     * Passed by showResetTourDialog with the activity as the dialog target, so that dialog's
     * result goes to the activity rather than to onDialogResult here.
     */
    public static final int RESETTOUR_DIALOG_REQUEST_CODE = 2003;
    /**
     * The clear-all-data dialog reuses OkDialog.OK_REQUEST_CODE; onDialogResult acts only when the
     * returned request code equals this value.
     */
    private static final int CLEAR_DATA_OK_RC = OkDialog.OK_REQUEST_CODE;

    /**
     * Set to true only as the last step of setListenersAdded. An early return there (null activity
     * or handler) leaves it false, so removePreferenceListeners skips its own clearing.
     */
    private boolean listenersAdded; //  do NOT set this outside of addPreferenceListeners() or removePreferenceListeners()

    /**
     * Incremented by the device-uid click listener only while Client_ShowHiddenDevSettings is
     * true; updateDeviceInfo compares it with CLICK_LIMIT before showing the real uid in place of
     * "-hidden-".
     */
    private volatile AtomicInteger uidTapCount = new AtomicInteger(); // no listener on UID, just a tap counter for hidden features
    /**
     * Incremented by the device-token click listener while hidden mode is on; updateDeviceInfo
     * compares it with CLICK_LIMIT before showing the real token.
     */
    private volatile AtomicInteger notificationTapCount = new AtomicInteger(); // no listener on notification, just a tap counter for hidden features

    /**
     * Compared with >=, so the tenth counted tap and every later one meet the limit.
     */
    private static final int CLICK_LIMIT = 10; // number of rapid clicks to register as an action to show hidden items

    /**
     * Static, so rebuilds from every instance of this fragment are serialized on one lock, not
     * only rebuilds on the same instance.
     */
    private static final Object prefsLock = new Object();

    // default-constructor is required

    /**
     * Returns whether add the preferences was able to complete. Note that if the
     * return value is 'false', then no listeners were added! (examine logs for
     * problem reason)
     *
     * @return Returns whether add the preferences was able to complete. Note
     * that if the return value is 'false', then no listeners were added! (examine logs
     * for problem reason)
     */
    private boolean addDynamicPreferences()
    {
        // Holds the outcome of the latest step; each step after the first runs only if this is
        // still true.
        boolean result = false;
        // Set to a step's label just before that step runs, so after a false result the log names
        // the step that stopped the chain, e.g. "problem adding Device Info preferences" when
        // updateDeviceInfo returns false.
        String failedAction = null;

        // Only checked for null here; the update methods fetch the activity again on their own.
        DevOptionsSettings activity = getDevOptionSettings();

        if (activity == null)
        {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " + "parent activity is null! EXITING");
            return false;
        }

        // Without the server category nothing is filled in and, since false is returned,
        // onRebuildPreferences attaches no listeners.
        if (getFirstCategory() == null)
        {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " + "Unable to find the first pref category!");
            return false;
        }

        try
        {
            // Steps run in order server, user, device, app; a false from any step skips every
            // later one, so for example a false from updateUserSettings leaves device and app
            // entries untouched.
            failedAction = "Server Settings";
            result = updateServerSettings();

            if (result)
            {
                failedAction = "User Info";
                result = updateUserSettings();
            }

            if (result)
            {
                failedAction = "Device Info";
                result = updateDeviceInfo();
            }

            if (result)
            {
                failedAction = "App Settings";
                result = updateAppInfo();
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "addDynamicPreferences -- " + "problem: ", ex);
        }

        if (!result)
        {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " + "problem adding " + failedAction + " preferences");
        }

        // Logged as complete whether or not the steps succeeded; the return value carries the
        // outcome.
        CLogger.debugTagged(TAG, "addDynamicPreferences -- " + "complete");

        return result;
    }

    //////////////////////////////////////////////////
    // GETTERS / SETTERS

    /**
     * Helper method to return the current settings for the top-level activity.
     *
     * @return Returns the current settings for the top-level activity. No return
     * value indicates failure for some reason (please see log stream for
     * details);
     */
    private DevOptionsSettings getDevOptionSettings()
    {
        DevOptionsSettings answer = null;

        try
        {
            // A wrong activity type raises ClassCastException, which is caught, so callers get
            // null both for a missing activity and for one of another type.
            answer = (DevOptionsSettings) getSettingsActivity();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "getDevOptionSettings -- " + "problem: ", ex);
        }

        return answer;
    }

    /**
     * Returns the preference category containing the dev settings, or 'null' to
     * indicate failure.
     *
     * @return -- returns the preference category containing the dev settings, or
     * 'null' to indicate failure.
     */
    private PreferenceCategory getDevCategory()
    {
        PreferenceCategory answer = null;

        // try to find the preference category
        answer = findCategory (PrefKeys.getAppInfoCategory());

        return answer;
    }

    /**
     * This is a convenience method that is NULL-safe, and does some
     * generalized logging so the calling code can be smaller.
     *
     * @param key
     * @return - the category used to lay out the preferences, or NULL
     * if it wasn't found.
     */
    private PreferenceCategory findCategory (String key)
    {
        PreferenceCategory answer = null;

        do // pseudo-loop
        {
            if (key == null)
            {
                CLogger.warn (TAG, "getPref_Dev_Category -- categoryKey is null!");
                break;
            }

            // If the key names a preference that is not a category, the cast throws; that is not
            // caught here and reaches the caller's own try block.
            answer = (PreferenceCategory) findPreference(key);

            // A missing category is only logged at debug level; callers decide what a null means.
            if (answer == null)
            {
                CLogger.debugTagged(TAG, "Didn't find the expected Category: " + key + " ... exiting!");
            }
            else
            {
                CLogger.debugTagged(TAG, "Found category -- title: "
                        + answer.getTitle() + " ; key: " + key);
            }
        }
        while (false);

        return answer;
    }


    /**
     * Convenience method for getting the category preference for the device uid and token section,
     * or NULL to indicate it wasn't found.
     *
     * @return -- the category for the device info section, or NULL.
     */
    private PreferenceCategory getDeviceInfoCategory ()
    {
        // Looked up by key on every call rather than cached, so it reflects the current preference
        // tree.
        PreferenceCategory answer = null;

        answer = findCategory(PrefKeys.getDeviceInfoCategory());

        return answer;
    }

    /**
     * Returns the first preference category (the server category)
     *
     * @return -- returns the first preference category
     */
    private PreferenceCategory getFirstCategory()
    {
        PreferenceCategory answer = null;

        // addDynamicPreferences treats a null from this lookup as fatal and adds no preferences or
        // listeners.
        answer = findCategory(PrefKeys.getServerSettingsCategory());

        return answer;
    }

    /**
     * Returns the preference category containing the user settings, or 'null' to
     * indicate failure.
     *
     * @return -- returns the preference category containing the user settings, or
     * 'null' to indicate failure.
     */
    private PreferenceCategory getUserInfoCategory()
    {
        PreferenceCategory answer = null;

        // try to find the preference category
        answer = findCategory (PrefKeys.getUserSettingsCategory());

        return answer;
    }

    /**
     * Either closes the activity (when opened from dev settings) or starts the login.
     */
    private void logoutForFragment()
    {
        String logPrefix = TAG + ".logoutForFragment -- ";
        // The cast sits outside the try, so a wrong activity type throws to the caller; the logout
        // click runnable, which reaches here through invokeLogout, catches and logs it.
        DevOptionsSettings activity = (DevOptionsSettings)getSettingsActivity();
        try
        {
            // Opened from dev settings, the activity is just finished; otherwise the login flow is
            // started instead.
            if (activity.isCalledFromDevSettings())
            {
                // force back to main settings page!
                activity.finish();
            }
            else
            {
                activity.startLogin();
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem: ", ex);
        }
    }

    // ----------------------------------------------

    /**
     * Sets up the GUI for the current test-server state kept in SettingsStore.
     *
     * @return Returns whether completed with no problems. Note that this
     * function does NOT check for the correct Thread!
     */
    private boolean setupServerSettings()
    {
        // Only the outer catch clears this; failures inside the inner try are logged and the
        // method still reports success.
        boolean answer = true; // presume success
        String logPrefix = "setupServerSettings -- ";

        try
        {
            SettingsStore settingsStore = SettingsStore.getInstance();
            // The checkbox shows test-server mode, the inverse of the stored live-site flag: a
            // live-site value of true gives an unchecked box.
            boolean useTestServer = !settingsStore.isLiveSite();
            int serverIndex = settingsStore.getTestServerIndex();

            ClientSettingsManager.getInstance();

            PWXCheckBoxPreference useTestServerPref = getUseTestServerPreference();
            PWXListPreference listPref = getTestServerIndexPreference();

            // Both preferences must exist; if either is missing nothing is pushed to the screen
            // and the method still returns true.
            if ((useTestServerPref != null) && (listPref != null))
            {
                try
                {
                    // The box is set first, then the same boolean is written to the settings under
                    // the checkbox's own key.
                    useTestServerPref.setCheckedValue (useTestServer);
                    SettingsManager.addSettingNatively (
                            useTestServerPref.getKey(),
                            useTestServer,
                            logPrefix);

                    // set the list value to the *INDEX*
                    String strInx = String.valueOf(serverIndex);
                    // The list is given the index as a string, e.g. index 2 becomes "2", and that
                    // same string is then written to the settings under the list's key.
                    listPref.setValueInternal(strInx, true);
                    SettingsManager.addSettingNatively (
                            listPref.getKey(),
                            strInx,
                            logPrefix);

                    CLogger.log(TAG, Log.ERROR, logPrefix + "Test Server Index init'd to: " + serverIndex + " ; enabled: " + useTestServer);
                }
                catch (Exception ex)
                {
                    CLogger.errorWithThrowable(TAG, logPrefix + "Problem converting test server setting into an index", ex);
                }
            }
        }
        catch (Exception ex)
        {
            CLogger.unconditionalInfoWithThrowable(TAG, logPrefix + "Problem: ", ex);
            answer = false;
        }

        return answer;
    }

    /**
     * Put up the confirmation dialog for resetting the tour/slides.
     *
     * @param activity - the parent activity of this fragment.
     */
    private void showResetTourDialog(DevOptionsSettings activity)
    {
        // Title and body strings come from the activity's resources, so the activity must be
        // non-null; the caller's catch handles a null.
        Resources r = activity.getResources();

        final String title = r.getString(R.string.dialog_devsettings_slideshow_title);
        final String body = r.getString(R.string.dialog_devsettings_slideshow_body);

        BaseDialogFragment dlg = OkDialog.makeOkDialog (title, body);
        // The activity is the dialog's target, so the confirmation is reported to the activity
        // under RESETTOUR_DIALOG_REQUEST_CODE, not to onDialogResult here.
        dlg.setTargetCallback (activity, RESETTOUR_DIALOG_REQUEST_CODE);
        dlg.show (activity.getSupportFragmentManager(), "reset-tour");
    }

    /**
     * Method to launch the resetting of the tour/slides.
     */
    private void slideshowForFragment()
    {
        // The cast is outside the try, so a wrong activity type throws to the caller; the
        // show-slides runnable catches it through invokeSlideshow.
        DevOptionsSettings activity = (DevOptionsSettings)getSettingsActivity();
        try
        {
            showResetTourDialog (activity);
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in slideshowForFragment", ex);
        }
    }
    // ----------------------------------------------

    /**
     * Updates the app version and device name preferences.
     * @return - whether the settings were updated
     */
    private boolean updateAppInfo()
    {
        String methodTag = "updateAppInfo -- ";
        // Becomes true only after all three blocks finish; each block's catch returns false early,
        // while a missing preference simply skips its block.
        boolean result = false;

        try
        {
            // Every block also requires devCat, so without the app-info category none of the three
            // entries is touched and the method still returns true.
            PreferenceCategory devCat = getDevCategory();
            Preference versionNamePref = getVersionNamePreference();

            if ((devCat != null) && (versionNamePref != null))
            {
                // Read before the inner try, so a failure here goes to the outer catch instead of
                // the block's own.
                String verName = AppUtils.getVersionNameAsString ();

                try
                {
                    CLogger.debugTagged(TAG, "App version name is: " + verName);
                    versionNamePref.setTitle(verName + "\u00a0");// add a space to force the layout
                    versionNamePref.setSummary("versionName (RAW)");
                    // Display-only entries: disabled and not selectable, so taps do nothing.
                    versionNamePref.setEnabled(false);
                    versionNamePref.setSelectable(false);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating app version name:", ex);
                    return result;
                }
            }

            Preference versionCodePref = getVersionCodePreference();

            if ((devCat != null) && (versionCodePref != null))
            {
                String verCode = AppUtils.getVersionCodeAsString ();

                try
                {
                    CLogger.debugTagged(TAG, "App version code is: " + verCode);
                    versionCodePref.setTitle(verCode + "\u00a0");// add a space to force the layout
                    versionCodePref.setSummary("versionCode");
                    versionCodePref.setEnabled(false);
                    versionCodePref.setSelectable(false);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating app version code: ", ex);
                    return result;
                }
            }

            Preference deviceNamePref = getDeviceNamePreference();

            if ((devCat != null) && (deviceNamePref != null))
            {
                try
                {
                    ClientSettingsManager.getInstance();
                    // An unset Client_DeviceFriendlyName falls back to the given default, giving
                    // an empty summary.
                    String devName = SettingsManager.getSettingAsStringWithConversion(
                            "Client_DeviceFriendlyName", "");

                    String friendlyName = (devName);
                    deviceNamePref.setSummary(friendlyName);
                    deviceNamePref.setEnabled(false);
                    deviceNamePref.setSelectable(false);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device-friendly name: ", ex);
                    return result;
                }
            }

			// Any one block failing returns false, which makes addDynamicPreferences report "App
			// Settings" as the failed step.
			result = true; // presume success

		} catch (Exception ex)
		{
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem: ", ex);
		}

		return result;
	}

	/**
	 * Updates the device uid / token, registration and notification preferences.
	 * @return - whether the settings were updated
	 */
	private boolean updateDeviceInfo()
	{
		String methodTag = "updateDeviceInfo -- ";
		boolean result = false;

		try
		{
            // Resources are fetched first through the activity; a wrong activity type or null
            // resources throw before any entry is touched, and the outer catch returns false.
            Resources localRes = ((DevOptionsSettings)getSettingsActivity()).getResources();
            Objects.requireNonNull(localRes, methodTag + "getResources returned null");

            String text; // used in several blocks for temporary display strings

			// Each entry below is updated only when both this category and that entry's preference
			// exist; a missing entry is skipped without affecting the result.
			PreferenceCategory devCat = getDeviceInfoCategory();
			Preference deviceUidPref = getDeviceUidPreference();
			Preference deviceTokenPref = getDeviceTokenPreference();
            Preference newTokenPref = getNewTokenTimePreference(); // Time any new device token was received
            Preference fcmTimePref = getFcmPreference(); // Time received FCM service last called back
            Preference tokenSentPref = getTokenSentPreference(); // Time the device token has been SENT to PWS
			Preference deviceIsRegisteredPref = getRegistrationStatusPreference();
            Preference intercomTokenStatePref = getIntercomTokenPreference();
            Preference prodLevelForNotifications = getProdLevelPreference();

            SettingsStore settingsStore = SettingsStore.getInstance();

            // These two flags pick the "-valid-"/"-invalid-" labels, force the three timestamps to
            // "-invalid-" when no token exists, and decide whether the test-notification button is
            // disabled.
            boolean hasDeviceUid = SettingsStore.hasDeviceId();
			boolean hasDeviceToken = SettingsStore.hasDeviceToken();

            // Hidden mode gates both reveals: with this setting false, any number of taps keeps
            // both values hidden.
            boolean answer = SettingsManager.getSettingAsBoolean("Client_ShowHiddenDevSettings");

            // Example: hidden mode on and uidTapCount at 10 gives true and the real uid is shown;
            // at 9, or with hidden mode off, the title stays "-hidden-".
            boolean tappedEnoughForHiddenUid = (answer && (uidTapCount.get() >= CLICK_LIMIT));
            // Uses notificationTapCount, the counter the device-token listener increments, so the
            // token is revealed independently of the uid.
            boolean tappedEnoughForHiddenToken = (answer && (notificationTapCount.get() >= CLICK_LIMIT));

			if ((devCat != null) && (deviceUidPref != null))
			{
                try
				{
					String uidDisplay = "-hidden-"; // probably
                    String strValid = (hasDeviceUid) ? "-valid-" : "-invalid-";
                    String summary = "DeviceUid: " + strValid;

                    if (tappedEnoughForHiddenUid)
                    {
                        uidDisplay = settingsStore.getDeviceId();
                    }

					deviceUidPref.setTitle(uidDisplay + "\u00a0");// add a space to force the layout
					deviceUidPref.setSummary(summary);
                    // Left enabled and selectable, unlike the app and user entries, so taps reach
                    // the tap-counting click listener.
                    deviceUidPref.setEnabled(true);
                    deviceUidPref.setSelectable(true);
                }
				catch (Exception ex)
				{
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device uid: ", ex);
                    return result;
                }
            }

			if ((devCat != null) && (deviceTokenPref != null))
			{
                try
				{
					String tokenDisplay = "-hidden-"; // probably
                    String strValid = (hasDeviceToken) ? "-valid-" : "-invalid-";
                    String summary = "DeviceToken: " + strValid;

                    if (tappedEnoughForHiddenToken)
                    {
                        // unconditional print to make grep easier!
                        tokenDisplay = settingsStore.getDeviceToken();
                        CLogger.log(TAG, Log.ERROR, methodTag + "token: " + tokenDisplay);
                    }

                    deviceTokenPref.setTitle(tokenDisplay + "\u00a0"); // add a space to force the layout
					deviceTokenPref.setSummary(summary);
                    deviceTokenPref.setEnabled(true);
                    deviceTokenPref.setSelectable(true);
                }
				catch (Exception ex)
				{
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device token: ", ex);
                    return result;
                }
            }

            if ((devCat != null) && (newTokenPref != null))
            {
                try
                {
                    // -1 is the default when no receipt time is stored and selects "-awaiting new
                    // token-"; a stored time is formatted with seconds. The next line replaces
                    // either text with "-invalid-" when there is no token, so a stored time
                    // without a token still shows "-invalid-".
                    long nticMillis = SettingsManager.getSettingAsLongWithConversion("Internal_NewTokenReceivedTs", -1L);
                    String nticFmt = (-1L != nticMillis) ? DateUtils2.formatUnixTimeWithSeconds(nticMillis) : "-awaiting new token-";
                    nticFmt = (!hasDeviceToken) ? "-invalid-" : nticFmt;

                    newTokenPref.setSummary(nticFmt);
                    newTokenPref.setEnabled(true);
                    newTokenPref.setSelectable(true);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device token: ", ex);
                    return result;
                }
            }

            if ((devCat != null) && (fcmTimePref != null))
            {
                try
                {

                    // No sentinel check here: whatever time FCMUtils reports is formatted, and the
                    // text is replaced by "-invalid-" only when there is no device token.
                    long fcmMs = FCMUtils.getLastUpdatedTime();

                    String fcmTimeStr = DateUtils2.formatUnixTimeWithSeconds(fcmMs);
                    fcmTimeStr = (!hasDeviceToken) ? "-invalid-" : fcmTimeStr;

                    fcmTimePref.setSummary(fcmTimeStr);
                    fcmTimePref.setEnabled(true);
                    fcmTimePref.setSelectable(true);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device token: ", ex);
                    return result;
                }
            }

            if ((devCat != null) && (tokenSentPref != null))
            {
                try
                {
                    // Read with no default, then placed in the UTC zone before formatting, so the
                    // send time is always shown in UTC whatever the device's zone.
                    long stsMillis = SettingsManager.getSettingAsLongWithConversion("Client_DeviceTokenSentAt");

                    DateTimeZone timeZone = DateTimeZone.UTC;

                    DateTime dt = DateUtils2.dateTimeFromUnixInZone(stsMillis, timeZone);
                    String stsTimeStr = DateUtils2.formatDateTimeWithSeconds(dt);
                    stsTimeStr = (!hasDeviceToken) ? "-invalid-" : stsTimeStr;

                    tokenSentPref.setSummary(stsTimeStr);
                    tokenSentPref.setEnabled(true);
                    tokenSentPref.setSelectable(true);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device token: ", ex);
                    return result;
                }
            }

            // text starts as "-null-"; the intercom block below uses it as its fallback summary
            // before the production-level block reassigns it.
            text = "-null-";

            if ((devCat != null) && (deviceIsRegisteredPref != null))
            {
                try
                {
                    String title = localRes.getString(R.string.dev_deviceisregistered__label);
                    RegistrationStatus regStatus = PWRegistrationManager.getRegistrationStatus();
                    String summary = "-null-";

                    // A null status leaves the summary as "-null-"; otherwise the status's
                    // toString is shown.
                    if (regStatus != null)
                    {
                        summary = regStatus.toString();
                    }

                    deviceIsRegisteredPref.setTitle(title + "\u00a0"); // add a space to force the layout
                    deviceIsRegisteredPref.setSummary(summary);
                    deviceIsRegisteredPref.setEnabled(true);
                    deviceIsRegisteredPref.setSelectable(true);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device registration display: ", ex);
                    return result;
                }
            }

            if ((devCat != null) && (intercomTokenStatePref != null))
            {
                try
                {
                    PWIntercomHelper.IntercomTokenState state = PWIntercomHelper.getTokenState();
                    String title = localRes.getString(R.string.dev_intercomtokenstate__label);
                    // At this point text still holds "-null-", so a null token state is displayed
                    // as "-null-".
                    String summary = text;

                    if (state != null)
                    {
                        summary = state.toString();
                    }

                    intercomTokenStatePref.setTitle(title + "\u00a0"); // add a space to force the layout
                    intercomTokenStatePref.setSummary(summary);
                    intercomTokenStatePref.setEnabled(true);
                    intercomTokenStatePref.setSelectable(true);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device registration display: ", ex);
                    return result;
                }
            }

            if ((devCat != null) && (prodLevelForNotifications != null))
            {
                try
                {
                    String title = localRes.getString(R.string.dev_prodlevelfornotifications__label);
                    String userProduct = UserAccountHelper.getFullAccountType();
                    // Only the exact string "free" counts as not production level; any other
                    // account type, including null, shows "Yes".
                    boolean prodLevel = ("free".equals(userProduct)) ? false : true;

                    if (!prodLevel)
                    {
                        text = "NO (free)";
                    }
                    else
                    {
                        text = "Yes";
                    }

                    prodLevelForNotifications.setTitle(title + "\u00a0"); // add a space to force the layout
                    prodLevelForNotifications.setSummary(text);
                    prodLevelForNotifications.setEnabled(true);
                    prodLevelForNotifications.setSelectable(true);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating device registration display: ", ex);
                    return result;
                }
            }

			{
				// hide the test-notification button if we have no uid/token

				if (!(hasDeviceUid && hasDeviceToken))
				{
					Preference testButt = getTestNotificationPreference();

                    if (testButt != null)
                    {
                        testButt.setEnabled(false);
                        testButt.setSelectable(false);
                    }
				}
			}

			// Reached only if no block returned early; a false here makes addDynamicPreferences
			// report "Device Info" as the failed step.
			result = true; // presume success

		} catch (Exception ex)
		{
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem: ", ex);
		}

		return result;
	}

    /**
     * Updates the server settings: applies the selected test server index.
     *
     * @return - whether the settings were updated
     */
    private boolean updateServerSettings()
    {
        String methodTag = "updateServerSettings -- ";
        boolean result = false;

        try
        {
            // the test-server flag is derived from the live-site setting in SettingsStore
            SettingsStore settingsStore = SettingsStore.getInstance();
            // The test-server flag is only reported in the log line; the index actually applied
            // comes from the list preference, not from SettingsStore.
            boolean useTestServer = !settingsStore.isLiveSite();
            int serverIndex = settingsStore.getTestServerIndex();

            Preference useTestServerPref = getUseTestServerPreference();
            PWXListPreference listPref = getTestServerIndexPreference();
            String useTestServerKey = useTestServerPref.getKey();

            // Without the list preference result stays false, which stops addDynamicPreferences at
            // its first step and prevents listener setup.
            if (listPref != null)
            {
                ClientSettingsManager.hasSetting(useTestServerKey);

                // get the index from the GUI ...
                try
                {
                    // The list holds the index as a string, e.g. "3", which parses to 3 below.
                    String intStr = listPref.getValue();

                    if (intStr == null)
                    {
                        // no value yet: fall back to the list's default entry
                        intStr = listPref.getDefaultValue();
                        // Writing the default back into the list lets later calls read it directly
                        // instead of falling back again.
                        listPref.setValueInternal(intStr, true);
                    }

                    // A non-numeric value throws NumberFormatException, caught below; result stays
                    // false and Consts is not updated.
                    serverIndex = Integer.parseInt(intStr);
                    Consts.setTestServerIndex(serverIndex);

                    CLogger.log(TAG, Log.ERROR, methodTag + "Set Test Server Index to: " + serverIndex + " ; enabled: " + useTestServer);
                    // Success here also lets the index listener's posted runnable apply a newly
                    // chosen index the same way.
                    result = true;
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(
                            TAG,
                            Log.ERROR,
                            methodTag + "Problem converting test server setting into an index: ",
                            ex);
                }
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem: ", ex);
        }

        return result;
    }

    /**
     * @return Used for resetting the uid state. Note this variable is
     * atomic-integer due to timer threading considerations ...
     */
    static AtomicInteger getUidTapCounter(DevOptionsFragment frag)
    {
        // Gives the uid click listener access to the private counter; the fragment is passed in
        // explicitly.
        return frag.uidTapCount;
    }

    /**
     * Updates the user settings.
     *
     * @return - whether the properties were updated. Failure could indicate an
     * exception (i.e. npe) or that the settings were not available for some
     * reason.
     */
    private boolean updateUserSettings()
    {
        String methodTag = "updateUserSettings -- ";
        boolean result = false;

        try
        {
            // Same scheme as updateAppInfo: a missing category or entry skips that block, and only
            // an exception in a block returns false.
            PreferenceCategory userCat = getUserInfoCategory();
            Preference userUserNamePref = getUserNamePreference();
            Preference userUserProductPref = getUserProductPreference();

            if ((userCat != null) && (userUserNamePref != null))
            {
                // Read before the inner try, so an exception here goes to the outer catch and
                // still returns false.
                String userName = UserAccountHelper.getSettingsUserId();

                try
                {
                    CLogger.debugTagged(TAG, methodTag + "Current User Token is: " + userName);
                    userUserNamePref.setTitle(userName + "\u00a0"); // add a space to force the layout
                    userUserNamePref.setSummary("Username");
                    // Display-only: disabled and not selectable.
                    userUserNamePref.setEnabled(false);
                    userUserNamePref.setSelectable(false);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating user name", ex);
                    return result;
                }
            }

            if ((userCat != null) && (userUserProductPref != null))
            {
                String product = UserAccountHelper.getFullAccountType();

                try
                {
                    CLogger.debugTagged(TAG, methodTag + "Current User Product is: " + product);
                    userUserProductPref.setTitle(product + "\u00a0"); // add a space to force the layout
                    userUserProductPref.setSummary("Product");
                    userUserProductPref.setEnabled(false);
                    userUserProductPref.setSelectable(false);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem updating user account type: ", ex);
                    return result;
                }
            }

            // Reached only if neither block returned early; a false makes addDynamicPreferences
            // report "User Info" as the failed step.
            result = true; // presume success

        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem: ", ex);
        }

        return result;
    }

    //////////////////////////////////////////////////
    // EVENT HANDLERS

    /**
     * Saves the current settings and the shared preferences.
     */
    private void writePrefs()
    {
        // Used both as the caller tag handed to the first save and as the prefix of both error
        // logs.
        String banner = TAG + ".writePrefs";

        try
        {
            // The two saves are independent: a failure in the first is logged and the second still
            // runs.
            SettingsPrefsBase.saveCurrentSettingsToStorage (banner);
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, banner + " -- problem #1: ", ex);
        }

        try
        {
            PWSharedSettings.savePrefs();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, banner + " -- problem #2: ", ex);
        }
    }

    //////////////////////////////////////////////////
    // PREFERENCE GETTERS / SETTERS / LISTENERS

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getDeviceNamePreference()
    {
        return getPreferenceOrNull(PrefKeys.getDeviceFriendlyName());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getVersionCodePreference()
    {
        return getPreferenceOrNull(PrefKeys.getAppVersionCode());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getVersionNamePreference()
    {
        return getPreferenceOrNull(PrefKeys.getAppVersionName());
    }

    /**
     * Adds the preference listeners required by this fragment. Called after
     * adding the dynamic preferences.
     */
    @Override
    protected void setListenersAdded()
    {
        // super runs first. The early returns below leave listenersAdded false, so the later
        // removal skips this class's clearing.
        String logPrefix = TAG + ".addPreferenceListeners -- ";

        super.setListenersAdded();

        // The activity is used later only by the clear-all-data listener, yet a null activity
        // stops the whole listener setup and leaves listenersAdded false.
        DevOptionsSettings activity = getDevOptionSettings();

        if (activity == null)
        {
            CLogger.log(TAG, Log.ERROR, logPrefix + "activity was null! EXITING");
            return;
        }

        // Every listener that defers work captures this handler, so a null handler also stops all
        // setup.
        Handler handler = getHandler();

        if (handler == null)
        {
            CLogger.log(TAG, Log.ERROR, logPrefix + "handler was null!");
            return; // just in case something still manages to slip through!
        }

        // Fetched once and passed to each of the six checkbox listener objects built below.
        ClientSettingsManager clientSettings = ClientSettingsManager.getInstance();
        Preference.OnPreferenceClickListener clickListener;
        Preference.OnPreferenceChangeListener changeListener;
        Preference pref;
        String prefKey;


        // Test Server Enable setting listener
        pref = getUseTestServerPreference();

        if (pref != null)
        {
            final Handler listenerHandler = handler;

            // with Android, we need to snag the key *now*
            prefKey = pref.getKey();
            final String settingKey = prefKey;

            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            // Handles the test-server checkbox: a checked box arrives as Boolean true, while null
            // or any non-Boolean value is treated as unchecked.
            changeListener = new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue)
                {
                    PWXCheckBoxPreference xpref = (PWXCheckBoxPreference) pref;
                    String logPrefix2 = logPrefix + " {onPreferenceChange} ";

                    CLogger.log(TAG, Log.DEBUG, logPrefix2
                            + xpref.getKeyDescription() + "changed to: " + newValue);

                    // Example: checking the box gives newValue true, so useTestServer is true, and
                    // false is stored both under the checkbox key and as the live-site flag.
                    final boolean useTestServer = ((newValue == null)
                            || !(newValue instanceof Boolean)) ? false : (boolean) newValue;

                    // the stored setting is the live-site flag, i.e. the inverse of the checkbox
                    SettingsManager.addSettingNatively(settingKey, !useTestServer, logPrefix);
                    SettingsStore.getInstance().setLiveSite(!useTestServer);

                    // Preferences are saved inside the callback itself, before the redraw is
                    // posted to the handler.
                    invokeWritePrefs(DevOptionsFragment.this);

                    // The page rebuild is posted to the handler rather than run from within the
                    // change callback.
                    listenerHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            rebuildPrefsForFragment(); // redraw the page
                        }
                    });

                    return true;
                }
            };

            pref.setOnPreferenceChangeListener(changeListener);
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find use-testserver checkbox pref!");
        }


        // TestServer Index
        pref = getTestServerIndexPreference();

        if (pref != null)
        {
            final Handler listenerHandler = handler;
            prefKey = pref.getKey();
            final String settingKey = prefKey;

            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            // Handles the server-index list: the raw new value is stored under the list key, then
            // updateServerSettings is posted, which re-reads the list's value and applies it
            // through Consts.
            changeListener = new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue)
                {
                    PWXListPreference xpref = (PWXListPreference) pref;
                    String logPrefix2 = logPrefix + " {onPreferenceChange} ";

                    CLogger.log(
                            TAG, Log.DEBUG,
                            logPrefix2 + xpref.getKeyTag() + "changed to: " + newValue);

                    SettingsManager.addSettingNatively(settingKey, newValue, logPrefix);

                    listenerHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            invokeServerSettingsUpdate(DevOptionsFragment.this);
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceChangeListener(changeListener);
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find testserver-index pref!");
        }

        // Button to trigger any manual logout
        pref = getLogoutPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the logout button: the logout runs from the handler, and its try catches
            // anything thrown by the cast or by finish or startLogin.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ logoutButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                invokeLogout(DevOptionsFragment.this);
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(
                                        TAG,
                                        Log.ERROR,
                                        "Problem with logout action: ",
                                        ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find logout Button!");
        }

        //  device UID button (simply a 'tap-detector' for testing)
        pref = getDeviceUidPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles taps on the device uid entry; nothing is counted unless
            // Client_ShowHiddenDevSettings is true, so with hidden mode off the counter stays
            // where it is.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                private void onTapThreshold()
                {
                    // invoke the dynamic-preference rebuild
                    invokeDeviceInfoUpdate(DevOptionsFragment.this);
                }

                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ deviceUid ] fired");

                    boolean isHiddenMode = SettingsManager.getSettingAsBooleanWithConversion(
                            "Client_ShowHiddenDevSettings");

                    if (isHiddenMode)
                    {
                        // incrementAndGet counts each tap exactly once; from the tenth counted tap
                        // on, every tap posts a device-info refresh.
                        int tapCount = getUidTapCounter(DevOptionsFragment.this).incrementAndGet();

                        if (tapCount >= CLICK_LIMIT)
                        {
                            // The posted refresh runs updateDeviceInfo, which now sees the count
                            // at or above CLICK_LIMIT and shows the real uid.
                            clickHandler.post(() -> onTapThreshold());
                        }
                    }

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find device Uid!");
        }

        // Device token (simply a 'tap-detector' for testing)
        pref = getDeviceTokenPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Same scheme as the uid listener but counts with notificationTapCount, the counter
            // updateDeviceInfo checks before revealing the token.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                private void onTapThreshold()
                {
                    // invoke the dynamic-preference rebuild
                    invokeDeviceInfoUpdate (DevOptionsFragment.this);
                }

                // ------------------------------------------------------------

                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ testNotificationButton ] fired");

                    boolean isHiddenMode = SettingsManager.getSettingAsBooleanWithConversion(
                            "Client_ShowHiddenDevSettings");

                    if (isHiddenMode)
                    {
                        int tapCount = getNotificationTapCounter(DevOptionsFragment.this).incrementAndGet();

                        if (tapCount >= CLICK_LIMIT)
                        {
                            // invoke Runnable in same thread as UI
                            clickHandler.post(() -> onTapThreshold());
                        }
                    }

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find device Uid!");
        }

        // button .................... trigger test de-register ASYNCHRONOUSLY
        pref = getTestRegistrationPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the deregister button by posting PWRegistrationManager.unregisterForFCM; any
            // failure is caught and logged inside the runnable.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ testNotificationButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                PWRegistrationManager.unregisterForFCM();
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(TAG, Log.ERROR, "Problem with notifications: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find test-notification Button!");
        }

        // button .................... trigger test notification ASYNCHRONOUSLY
        pref = getTestNotificationPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the test-notification button; the check and the queuing of the notification
            // both run from the handler.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ testNotificationButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // When the platform needs notification permission and it is not
                                // granted, a snackbar explains and no test notification is queued.
                                if ((NotifyPermissions.requiresNotifyPermission())
                                        && (!NotifyPermissions.hasPermissions()))
                                {// Notification permissions required
                                    AppUtils.showLongSnackbar(
                                            "Permission Required: ",
                                            "You don't have the required NOTIFICATION permission.\n\n"
                                                    + "Open \"Forecast Alerts\" page or use Settings app to give permission.");
                                    return;
                                }

                                // The example alert text becomes a TestPushNotification, handed to
                                // EvleDorApp.addTask with a null second argument.
                                String text = PWIDListenerService.examplePWGForecastAlertText();
                                TestPushNotification tpn = new TestPushNotification(text);
                                EvleDorApp.addTask(tpn, null);
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(TAG, Log.ERROR, "Problem with notifications: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find test-notification Button!");
        }


        // debug WEBVIEW checkbox
        pref = getDebugWebViewPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);
            // The six checkbox listeners set from here on follow one pattern: each gets this
            // fragment, the log prefix, the handler, the client settings and the key read now, and
            // posts a task that stores the new value.
            pref.setOnPreferenceChangeListener(new DebugWebViewListener(this, logPrefix, handler, clientSettings, prefKey));
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find debug-webview checkbox!");
        }


        // debug WEBVIEW bridge checkbox
        pref = getBridgeLoggingPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);
            pref.setOnPreferenceChangeListener(new BridgeLoggingListener(this, logPrefix, handler, clientSettings, prefKey));
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find enable-bridgelogging checkbox!");
        }

        // debug WEBCLIENT checkbox
        pref = getDebugWebClientPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);
            pref.setOnPreferenceChangeListener(new DebugWebClientListener(this, logPrefix, handler, clientSettings, prefKey));
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find debug-webclient checkbox!");
        }

        // javascript debug checkbox
        pref = getJavascriptLoggingPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);
            pref.setOnPreferenceChangeListener (new JavascriptLoggingListener(this, logPrefix, handler, clientSettings, prefKey));
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find enable-javascriptlogging checkbox!");
        }

        // native logging checkbox
        pref = getNativeLoggingPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);
            // Unlike the other five, this listener's task also resets CLogger state after storing
            // the value.
            pref.setOnPreferenceChangeListener (new NativeLoggingListener(this, logPrefix, handler, clientSettings, prefKey));
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find enable-nativelogging checkbox!");
        }

        // debug GPS updates checkbox
        pref = getGpsUpdatePreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);
            pref.setOnPreferenceChangeListener (new GpsUpdateListener(this, logPrefix, handler, clientSettings, prefKey));
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find enable-gpsupdatedisplay checkbox!");
        }

        // button .................... shows slides ASYNCHRONOUSLY
        pref = getShowSlidesPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the show-slides button by posting invokeSlideshow, which opens the
            // reset-tour confirmation dialog.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ showSlidesButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                invokeSlideshow(DevOptionsFragment.this);
                            }
                            catch (Exception ex)
                            {
                                CLogger.errorWithThrowable(TAG,
                                        "Problem dumping data: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find show-slideshow Button!");
        }

        // dump-data Button ASYNCHRONOUSLY
        pref = getDumpDataPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the dump-data button by posting DataManager.dumpAllData with a caller label
            // built from TAG.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ dumpDataButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                DataManager.dumpAllData("" + TAG + " ; Dump Data button");
                            }
                            catch (Exception ex)
                            {
                                CLogger.errorWithThrowable(TAG,
                                        "Problem dumping data: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find dump-data Button!");
        }

        // clear-all-data Button ASYNCHRONOUSLY
        pref = getClearAllDataPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            // Captured here because the dialog is shown on this activity's fragment manager when
            // the runnable runs.
            final DevOptionsSettings settings = activity;
            final Handler clickHandler = handler;

            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ clearAllDataButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The third argument is false, which per its own note means the
                                // dialog is not cancelable.
                                BaseDialogFragment dialog = YesNoDialog.makeYesNoDialog (
                                        "Clearing all data",
                                        "The app will now exit. Please re-open the application after it has closed.",
                                        false // true = cancelable
                                );

                                // The target is this fragment, not the activity, so the answer
                                // returns through onDialogResult under CLEAR_DATA_OK_RC.
                                dialog.setTargetCallback (DevOptionsFragment.this, getClearDataOkRequestCode());
                                dialog.show (settings.getSupportFragmentManager(), "dev-clearalldatabutton");
                            }
                            catch (Exception ex)
                            {
                                CLogger.errorWithThrowable(TAG,
                                        "Problem dumping data: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find clear-all-button Button!");
        }

        // dump-setn Button ASYNCHRONOUSLY
        pref = getDumpSetnPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the dump-settings button by posting SettingsManager.dumpAllSettings with a
            // caller label.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ dumpSetnButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                SettingsManager.dumpAllSettings("" + TAG + " ; Dump Settings button");
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(TAG, Log.ERROR, "Problem dumping settings: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find dump-setn Button!");
        }

        // dump-prefs Button ASYNCHRONOUSLY
        pref = getDumpPrefsPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the dump-prefs button by posting SettingsPrefsBase.dumpAllPrefs.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ dumpPrefsButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                SettingsPrefsBase.dumpAllPrefs();
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(TAG, Log.ERROR, "Problem dumping settings: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find dump-prefs Button!");
        }

        // clear-session Button ASYNCHRONOUSLY
        pref = getClearSessionPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Handles the clear-session button by posting a call that sets the session to null.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ clearSessionButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                SessionHelper.setSession(null); // clear!
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(TAG, Log.ERROR, "Problem dumping settings: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find clear-session Button!");
        }

        // dump-tracking Button ASYNCHRONOUSLY
        pref = getClearTrackingPreference();

        if (pref != null)
        {
            prefKey = pref.getKey();
            CLogger.debugTagged(TAG, getClassname() + logPrefix + "adding listener for: " + prefKey);

            final Handler clickHandler = handler;

            // Attached to the dump-events command preference; it posts Tracking.dumpEventStats.
            clickListener = new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference pref)
                {
                    CLogger.log(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ clearSessionButton ] fired");

                    clickHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Tracking.dumpEventStats();
                            }
                            catch (Exception ex)
                            {
                                CLogger.logWithPriority(TAG, Log.ERROR, "Problem dumping settings: ", ex);
                            }
                        }
                    }, 0L);

                    return true;
                }
            };

            pref.setOnPreferenceClickListener(clickListener);
        }
        else
        {
            CLogger.warn (TAG, getClassname() + " Failed to find clear-session Button!");
        }

        // Reached only when the activity and handler were both present; removePreferenceListeners
        // checks this flag before clearing listeners one by one.
        listenersAdded = true;
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getClearAllDataPreference()
    {
        return getPreference(PrefKeys.getClearAllDataCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public PWXCheckBoxPreference getDebugWebViewPreference()
    {
        // Returns the typed checkbox so the listener's cast to PWXCheckBoxPreference matches.
        return findCheckBoxPreference(PrefKeys.getDebugWebView());
    }

    /**
     * Rebuilds the dynamic preferences and, if that succeeds, attaches the listeners.
     */
    @Override
    protected void onRebuildPreferences()
    {
        String logPrefix = "buildDynamicPrefsForFragment -- ";

        // Holding the static lock across both steps keeps another rebuild from running its update
        // or attach between this rebuild's two steps.
        synchronized (prefsLock)
        {
            // ensure we can add the preferences before attaching listeners!

            if (addDynamicPreferences())
            {
                setListenersAdded();
            }
            else
            {
                CLogger.log(TAG, Log.ERROR, logPrefix + "problem adding prefs (no listeners added either)");
            }
        }
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getTestRegistrationPreference()
    {
        return getPreference(PrefKeys.getDeregisterCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getDeviceTokenPreference()
    {
        return getPreferenceOrNull (PrefKeys.getDeviceToken());
    }

    /**
     * Pushes the current server settings into the GUI; must run on the GUI thread.
     */
    @Override
    protected void onPrefsReloaded()
    {
        String logPrefix = TAG + ".createPreferencesSetup -- ";

        // setupServerSettings touches preference widgets, so it runs only on the main thread;
        // otherwise the call is skipped and only an error is logged.
        if (AppUtils.isOnMainThread())
        {
            // trigger pushing our current values into the GUI from settings
            setupServerSettings();
        }
        else
        {
            CLogger.log(TAG, Log.ERROR, logPrefix + "not on GUI Thread. Fix me!");
        }
    }

    /**
     * Getter for the preference - this is now essentially a 'hidden' button!
     *
     * @return Getter for the preference
     */
    public Preference getDeviceUidPreference()
    {
        return getPreferenceOrNull (PrefKeys.getDeviceUid());
    }

    /**
     * Getter for the preference displaying whether device is registered (for
     * FCM push notifications)
     *
     * @return Getter for the preference displaying whether device is
     * registered (for FCM push notifications)
     */
    public Preference getRegistrationStatusPreference()
    {
        return getPreferenceOrNull (PrefKeys.getDeviceIsRegistered());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getDumpDataPreference()
    {
        return getPreference(PrefKeys.getDumpDataCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getDumpPrefsPreference()
    {
        return getPreference(PrefKeys.getDumpPrefsCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getDumpSetnPreference()
    {
        return getPreference(PrefKeys.getDumpSettingsCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public PWXCheckBoxPreference getGpsUpdatePreference()
    {
        return findCheckBoxPreference(PrefKeys.getDebugGpsUpdates());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public PWXCheckBoxPreference getJavascriptLoggingPreference()
    {
        return findCheckBoxPreference(PrefKeys.getDebugJsLogs());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public PWXCheckBoxPreference getBridgeLoggingPreference()
    {
        return findCheckBoxPreference(PrefKeys.getEnableNativeBridgeLogs());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public PWXCheckBoxPreference getNativeLoggingPreference()
    {
        return findCheckBoxPreference(PrefKeys.getDebugNativeLogs());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public PWXCheckBoxPreference getDebugWebClientPreference()
    {
        return findCheckBoxPreference(PrefKeys.getEnableWebViewClientLogs());
    }
    /**
     * Getter for the preference displaying the INTERCOM token state
     *
     * @return Getter for the preference displaying the INTERCOM token state
     */
    public Preference getIntercomTokenPreference()
    {
        return getPreferenceOrNull (PrefKeys.getIntercomTokenState());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getLogoutPreference()
    {
        return getPreference(PrefKeys.getLogoutCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getTestNotificationPreference()
    {
        // note: may be hidden IF we lack uid/token!

        return getPreference(PrefKeys.getTestNotificationCommand());
    }

    /**
     * Overridden to return the proper XML resource.
     *
     * @return Overridden to return the proper XML resource.
     */
    @Override
    protected String getPrefXmlFile()
    {
        // Names the preference layout resource this screen is built from.
        return "devoptions_prefs";
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getProdLevelPreference()
    {
        return getPreferenceOrNull (PrefKeys.getProdLevelForNotifications());
    }

    @Override
    public String getClassname()
    {
        // Returns TAG, which then prefixes the listener log lines built in the setup pass.
        return TAG;
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getShowSlidesPreference()
    {
        return getPreference(PrefKeys.getSlideshowCommand());
    }

    /**
     * Getter for the test server index selection list
     *
     * @return Getter for the test server index selection list
     */
    public PWXListPreference getTestServerIndexPreference()
    {
        // Returns the typed list so callers can use getValue, getDefaultValue and
        // setValueInternal.
        return findListPreference(PrefKeys.getTestServerIndex());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getNewTokenTimePreference()
    {
        return getPreferenceOrNull (PrefKeys.getTokenRecTime());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getTokenSentPreference()
    {
        return getPreferenceOrNull (PrefKeys.getTokenSendTime());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getFcmPreference()
    {
        // Backs the entry that updateDeviceInfo fills with the FCM callback time.
        return getPreferenceOrNull (PrefKeys.getDeviceTokenTime());
    }

    /**
     * Getter for the checkbox
     *
     * @return Getter for the checkbox used to enable 'Test Server' mode
     */
    public PWXCheckBoxPreference getUseTestServerPreference()
    {
        // Its key is also the setting key both setupServerSettings and the test-server change
        // listener write to.
        return findCheckBoxPreference (PrefKeys.getUseTestServer());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getUserProductPreference()
    {
        return getPreferenceOrNull(PrefKeys.getUserProduct());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getUserNamePreference()
    {
        return getPreferenceOrNull (PrefKeys.getUserToken());
    }

    /**
     * Callback from dialog; handles the confirmation of the clear-all-data dialog.
     *
     * @param requestCode - code used in setting up the dialog
     * @param resultCode  - the final state of the dialog (OK, cancel, etc)
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data)
    {
        final String logPrefix = "onDialogResult -- ";
        // A null data intent is logged as "-null-".
        final String strData = (data == null) ? "-null-" : data.toString();

        CLogger.log(TAG, Log.INFO, logPrefix + "dialog phoned home with: "
                + "requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: " + strData);

        // Only the clear-all-data dialog answered with RESULT_OK acts; any other request code or
        // result is logged and ignored.
        if (getClearDataOkRequestCode() == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                // Fetched now so the posted runnable can hand it to forceExit.
                final DevOptionsSettings activity = getDevOptionSettings();

                Handler handler = getHandler();

                if (handler == null)
                {
                    CLogger.log(TAG, Log.ERROR, "onDialogResult -- " + "handler was null!");
                    return; // just in case something still manages to slip through!
                }

                // The clear runs from the handler; the flag is written before forceExit, so it is
                // stored by the time the exit is triggered.
                handler.post(new Runnable()
                {
                    final private static String TASK_TAG = "FR-clearAndExit";

                    // ------------------------------------------------------------

                    @Override
                    public void run()
                    {
                        try
                        {
                            // Any exception from the write or the exit is caught and logged inside
                            // the runnable.
                            SettingsManager.addSettingNatively (
                                    "App_RemoveAllDataOnExit", Boolean.TRUE, "clearDataAndExit");

                            EvleDorApp.forceExit (activity);
                        }
                        catch (Exception ex)
                        {
                            CLogger.logWithPriority(TAG, Log.ERROR, "onDialogResult -- " + "problem: ", ex);
                        }
                    }
                });
            }
        }
    }

    //////////////////////////////////////////////////
    // HELPER METHODS

    /**
     * Removes the listeners added by this fragment, then resets the flag and
     * delegates to super.
     */
    @Override
    protected void removePreferenceListeners()
    {
        final String logPrefix = TAG + ".removePreferenceListeners -- ";

        // clear out the listeners ...
        try
        {
            // If the setup pass stopped early, listenersAdded is false and none of the clearing
            // below runs; the finally block still runs either way.
            if (listenersAdded)
            {
                Preference pref;

                // server enabled override
                pref = getUseTestServerPreference();
                // Checkboxes, the list and the two tap-counter entries go through resetPreference,
                // while plain buttons have their click listener set to null after a null check.
                resetPreference(pref);

                pref = getTestServerIndexPreference();
                resetPreference(pref);

                // UID (now just a button)
                pref = getDeviceUidPreference();
                resetPreference(pref);

                // Device token (now just a button)
                pref = getDeviceTokenPreference();
                resetPreference(pref);

                // logout button
                pref = getLogoutPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // deregister button
                pref = getTestRegistrationPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // test notification button
                pref = getTestNotificationPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // debug webview checkbox
                pref = getDebugWebViewPreference();
                resetPreference(pref);

                // bridge logging checkbox
                pref = getBridgeLoggingPreference();
                resetPreference(pref);

                // debug webclient checkbox
                pref = getDebugWebClientPreference();
                resetPreference(pref);

                // javascript logging checkbox
                pref = getJavascriptLoggingPreference();
                resetPreference(pref);

                // native logging checkbox
                pref = getNativeLoggingPreference();
                resetPreference(pref);

                // debug gps updates checkbox
                pref = getGpsUpdatePreference();
                resetPreference(pref);

                // show slides Button
                pref = getShowSlidesPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // dump data Button
                pref = getDumpDataPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // clear all data Button
                pref = getClearAllDataPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // dump setn Button
                pref = getDumpSetnPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // dump prefs Button
                pref = getDumpPrefsPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // clear session Button
                pref = getClearSessionPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // dump tracking Button
                pref = getClearTrackingPreference();

                if (pref != null)
                {
                    pref.setOnPreferenceClickListener(null);
                }

                // Reset only after every preference above was cleared without an exception.
                listenersAdded = false;
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem removing listeners: ", ex);
        }
        finally
        {
            // Runs even after an exception or when nothing was cleared, so the base class always
            // gets its own removal pass.
            clearListenersAdded(); // reset the 'listeners added' flag
            super.removePreferenceListeners();
        }
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getClearSessionPreference()
    {
        return getPreference(PrefKeys.getClearSessionCommand());
    }

    /**
     * Getter for the preference
     *
     * @return Getter for the preference
     */
    public Preference getClearTrackingPreference()
    {
        return getPreference(PrefKeys.getDumpEventsCommand());
    }

    // accessors used by the listeners
    static void invokeSlideshow(DevOptionsFragment frag)
    {
        // Static helpers like this let the anonymous listeners call the private slideshow, update,
        // write and logout methods, taking the fragment as an argument.
        frag.slideshowForFragment();
    }

    static boolean invokeDeviceInfoUpdate(DevOptionsFragment frag)
    {
        // Returns updateDeviceInfo's result; the tap listeners do not use it.
        return frag.updateDeviceInfo();
    }

    static boolean invokeServerSettingsUpdate(DevOptionsFragment frag)
    {
        // Called from the index listener's posted runnable, which ignores the returned flag.
        return frag.updateServerSettings();
    }

    static void invokeWritePrefs(DevOptionsFragment frag)
    {
        frag.writePrefs();
    }

    static AtomicInteger getNotificationTapCounter(DevOptionsFragment frag)
    {
        // Gives the device-token click listener access to the private counter.
        return frag.notificationTapCount;
    }

    static int getClearDataOkRequestCode()
    {
        // Read by the clear-all-data listener when setting the dialog target and by onDialogResult
        // when matching the answer.
        return CLEAR_DATA_OK_RC;
    }

    // -----------------------
    // logout

    static void invokeLogout(DevOptionsFragment frag)
    {
        // Called from the logout runnable, whose try catches anything thrown here.
        frag.logoutForFragment();
    }
}
