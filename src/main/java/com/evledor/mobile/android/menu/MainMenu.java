/*
 * Builds and holds the main menu as a static list of MenuRow items shared across the app, filled
 * when the class loads and rebuilt by refreshMainMenu. Most rows come from page definitions looked
 * up by id, with section header rows, a location row labelled with the current location name and a
 * next-update row whose text is cached in a static field. Lookups by id go through findItem, which
 * maps alias ids first. setNextUpdateText changes the cached text and the matching row's label,
 * then asks the current activity by reflection to refresh its action bar.
 */
package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.intro.SupportedLocale;
import com.evledor.mobile.android.locn.LocationMenu;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.RevenueCatHelper;
import com.evledor.util.UserAccountHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public abstract class MainMenu {

    private static final String TAG = MainMenu.class.getSimpleName();
    private static final String LOCATION_MENU_ICON = "location";

    public static final String LOADING_EN = "Loading";
    public static final String LOADING_ES = "Cargando";
    public static final String LOADING_FR = "Chargement";
    public static final String LOADING_IT = "Caricamento";

    /**
     * Public and mutable: refreshMainMenu clears and refills this same list instance, so anyone
     * holding the reference sees the rebuilt rows.
     */
    public static ArrayList<MenuRow> menuItems;

    /**
     * menuItems is the master menu data source.
     */
    static {

        // Must be assigned before the refresh call, since refreshMainMenu starts by clearing this
        // list and findItem reads it.
        menuItems = new ArrayList<>();
        refreshMainMenu();
    }

    /**
     * Looks up a public no-argument refreshActionBar method on the current activity's class and
     * invokes it. It returns false when there is no current activity, no such method, or the call
     * throws. Every failure is logged only at verbose priority.
     */
    private static boolean applyUpdateTextToActionbar() {

        boolean success = false;

        //
        // Invoke 'refreshActionBar()' on the current Activity via reflection, if it has one
        //

        Activity refreshActivity = EvleDorApp.getCurrentActivity();
        if (refreshActivity != null) {

            String refreshActivityClassname = refreshActivity.getClass().getName();
            String methodName = "refreshActionBar";

            try {

                Method method = refreshActivity.getClass().getMethod(methodName);

                method.invoke(refreshActivity);

                success = true;

            } catch (NoSuchMethodException e) {
                CLogger.logWithPriority(TAG, Log.VERBOSE, "applyUpdateTextToActionbar" + " -- No such method '" + methodName + "'' in class: " + refreshActivityClassname, e);
            } catch (IllegalAccessException e) {
                CLogger.logWithPriority(TAG, Log.VERBOSE, "applyUpdateTextToActionbar" + " -- " + "Illegal Access: " + methodName, e);
            } catch (InvocationTargetException e) {
                CLogger.logWithPriority(TAG, Log.VERBOSE, "applyUpdateTextToActionbar" + " -- " + "Invocation Target Exception: " + methodName, e);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.VERBOSE, "applyUpdateTextToActionbar" + " -- " + "Problem invoking: " + methodName, e);
            }
        }

        return success;
    }

    //----------------------------------------------------------------------------------------------------------------------
    // SINGLE MENU ITEM CREATION/ACCESS METHODS
    //----------------------------------------------------------------------------------------------------------------------


    public static MenuRow getBillingItem() {

        MenuRow menuItem = null;
        // Returns the row whose id is Billing, or a new Tables row when no row matches.
        menuItem = findOrCreateItem("Billing");

        return menuItem;
    }

    public static MenuRow getTablesItem() {
        MenuRow menuItem = null;
        // If no row has the id Tables, findItem hands back the freshly built Tables row, so the
        // result is never null.
        menuItem = findOrCreateItem("Tables");
        return menuItem;
    }

    public static MenuRow getFindLocationItem() {
        // Builds a new row on each call rather than taking one from the shared list.
        return new MenuRow(null, PagesJson.pageWithId("FindLocation"));
    }


    public static String getAddLocationText() {
        String add = "Add Location";

        // Uses the current activity's resources; the fixed English text stays when there is no
        // current activity.
        Context ctx = EvleDorApp.getCurrentActivity();
        Resources res;

        if (ctx != null && (res = ctx.getResources()) != null) {
            add = res.getString(R.string.menu_addlocation);
        }

        return add;
    }


    /**
     * Cached location label, written by getCurrentLocationName and setLocationMenuText; volatile,
     * so a write on one thread is seen by later reads on others.
     */
    private static volatile String locationMenuText;

    /**
     * Return the current location name
     *
     * @return String - location name if found else the 'Add Location' text
     */
    public static String getCurrentLocationName() {
        long locationId = -1;

        try {
            locationId = SettingsManager.getCurrentLocationId();
            // -1 marks no selected location; the code then selects the first location and reads
            // the id again, which can still be -1.
            if (-1 == locationId) {
                LocationMenu.selectFirstLocation();
                locationId = SettingsManager.getCurrentLocationId();
                CLogger.debugTagged(TAG, "getCurrentLocationName() -- LocationId was invalid, attempted to select first locn: " + locationId);
            }

            // A null label sets the cache to null. If this call throws, the previous cached value
            // survives, possibly a prefix from setLocationMenuText. The finally block falls back
            // to the Add Location text only when the cache is null.
            locationMenuText = LocationMenu.getMenuLabel(locationId);

        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in getCurrentLocationName", e);
        } finally {
            if (locationMenuText == null) {
                locationMenuText = getAddLocationText();
            }
        }

        CLogger.debugTagged(TAG, "getCurrentLocationName() -- mLocationMenu is: " + locationMenuText);

        return locationMenuText;
    }

    /**
     * Matches the two-letter code ignoring case; any other code, including en, gives the English
     * word. For example, "FR" gives Chargement.
     */
    private static String getLoadingText(String langCode) {

        String loadingText;

        if ("es".equalsIgnoreCase(langCode)) {
            loadingText = LOADING_ES;
        } else if ("fr".equalsIgnoreCase(langCode)) {
            loadingText = LOADING_FR;
        } else if ("it".equalsIgnoreCase(langCode)) {
            loadingText = LOADING_IT;
        } else {
            loadingText = LOADING_EN;
        }

        return loadingText;
    }

    public static MenuRow getNextUpdateItem() {
        // The label is fixed when the row is built, from the cached or loading text;
        // setNextUpdateText changes it later.
        MenuRow menuItem = new MenuRow(null, PagesJson.pageWithId("NextUpdate"));
        menuItem.setLabel(getNextUpdateText());
        return menuItem;
    }

    private static String getNextUpdateLoadingText() {
        // Stays empty when there is no current activity, which getNextUpdateText takes as the
        // signal to use the locale fallback.
        String loading = "";

        Context ctx = EvleDorApp.getCurrentActivity();
        Resources res;

        if (ctx != null && (res = ctx.getResources()) != null) {
            loading = res.getString(R.string.menu_nextupdate_loading);
        }

        return loading;
    }

    /**
     * Latest text passed to setNextUpdateText; while null or empty, getNextUpdateText returns the
     * loading text instead.
     */
    private static volatile String nextUpdateText;

    public static String getNextUpdateText() {

        String loadingText = getNextUpdateLoadingText();

        // Without resources, the loading word comes from the first two characters of the settings
        // locale. For example, "fr_FR" gives "fr", then "Chargement&#8230".
        if (TextUtils.isEmpty(loadingText)) {
            Locale loc = SupportedLocale.getSettingsLocale(EvleDorApp.getAppContext());
            String app_lang = loc.toString().substring(0, 2);

            // Get the Loading text for the user's locale.
            loadingText = getLoadingText(app_lang);
            // Append the Ellipses to the Loading text...
            loadingText = loadingText + "&#8230";
        }

        String nextUpdate = loadingText;

        // A non-empty cached text replaces the loading word.
        if (!TextUtils.isEmpty(nextUpdateText)) {
            nextUpdate = nextUpdateText;
        }
        return nextUpdate;
    }

    /**
     * Returns the current text only when resources gave a loading string and the current text
     * differs from it. For example, with loading text L and cached text "Update in 3h" it returns
     * "Update in 3h". It returns an empty string when there is no current activity or the text
     * still equals the loading string.
     */
    public static String getChangedNextUpdateText() {
        String changedNextUpdate = "";

        String loadingUpdate = getNextUpdateLoadingText();
        if (!TextUtils.isEmpty(loadingUpdate))
        {
            String nextUpdate = getNextUpdateText();

            if (!loadingUpdate.equals(nextUpdate))
                changedNextUpdate = nextUpdate;

        }

        return changedNextUpdate;
    }

    public static MenuRow getSupportItem() {
        // The badge count is read when the row is built, so it reflects the unread count only as
        // of the last refreshMainMenu or call here.
        MenuRow menuItem = new MenuRow("support", PagesJson.pageWithId("Support"), "/native-Support");
        menuItem.setBadgeCount(PWIntercomHelper.getUnreadCount());
        return menuItem;
    }

    public static void refreshMainMenu() {

        try {

            // The list is cleared in place, so an exception part-way leaves a partial menu holding
            // only the rows added before it.
            MainMenu.menuItems.clear();

            // The trial banner goes first, and only for free accounts that are also
            // trial-eligible.
            if (UserAccountHelper.isFreeAccount() && RevenueCatHelper.isTrialEligible()) {
                MainMenu.menuItems.add(new MenuRow("Take a 7 day free trial.", "Start Free Trial", null, null, "TrialBanner"));
            }

            // The label is resolved now through getCurrentLocationName, which may select the first
            // location as a side effect.
            MenuRow locationSelectItem = new MenuRow("location", getCurrentLocationName(), null, "/native-select-location", null, null, "free", "Location");

            MainMenu.menuItems.add(locationSelectItem);

            MenuRow nxtUpdtItem = MainMenu.getNextUpdateItem();

            MainMenu.menuItems.add(nxtUpdtItem);

            MenuRow dailyBrfngItem = new MenuRow("dailybriefing", PagesJson.pageWithId("Overview"));

            MainMenu.menuItems.add(dailyBrfngItem);
            MainMenu.menuItems.add(MainMenu.createTablesItem());
            MenuRow graphsItem = new MenuRow("graphs", PagesJson.pageWithId("Graphs"));

            MainMenu.menuItems.add(graphsItem);
            MenuRow unifiedMapItem = new MenuRow("unifiedmap", PagesJson.pageWithId("UnifiedMap"));

            MainMenu.menuItems.add(unifiedMapItem);
            MenuRow gmdssItem = new MenuRow("gmdss", PagesJson.pageWithId("GMDSS"));

            MainMenu.menuItems.add(gmdssItem);
            MenuRow solunarItem = new MenuRow("solunar", PagesJson.pageWithId("Solunar"));

            MainMenu.menuItems.add(solunarItem);
            MenuRow validationItem = new MenuRow("validation", PagesJson.pageWithId("Validation"));

            MainMenu.menuItems.add(validationItem);
            MenuRow hindcastItem = new MenuRow("hindcast", PagesJson.pageWithId("Hindcast"));

            MainMenu.menuItems.add(hindcastItem);
            // Section header rows use the eight-argument constructor with a section title and an
            // Hdr_ id, and pass null for the first four arguments.
            MenuRow HdrObsItem = new MenuRow(null, null, null, null, "Observations", null, null, "Hdr_Observations");

            MainMenu.menuItems.add(HdrObsItem);
            MenuRow obsItem = new MenuRow("observations", PagesJson.pageWithId("Observations"));
            MainMenu.menuItems.add(obsItem);
            MenuRow rainRadarItem = new MenuRow("rainradar", PagesJson.pageWithId("RainRadar"));

            MainMenu.menuItems.add(rainRadarItem);
            MenuRow satellImagiryItem = new MenuRow("satelliteimagery", PagesJson.pageWithId("SatelliteImagery"));

            MainMenu.menuItems.add(satellImagiryItem);
            MenuRow lightningItem = new MenuRow("lightning", PagesJson.pageWithId("Lightning"));

            MainMenu.menuItems.add(lightningItem);
            MenuRow HdrLocKnowlItem = new MenuRow(null, null, null, null, "LocalKnowledge", null, null, "Hdr_LocalKnowledge");

            MainMenu.menuItems.add(HdrLocKnowlItem);
            MenuRow localKnowlItem = new MenuRow("localknowledge", PagesJson.pageWithId("LocalKnowledge"));

            MainMenu.menuItems.add(localKnowlItem);
            MenuRow HdrWeathItem = new MenuRow(null, null, null, null, "Weather Routing", null, null, "Hdr_WeatherRouting");

            MainMenu.menuItems.add(HdrWeathItem);
            MenuRow sailRoutingItem = new MenuRow("sailrouting", PagesJson.pageWithId("SailRouting"));

            MainMenu.menuItems.add(sailRoutingItem);
            MenuRow pwrRoutingItem = new MenuRow("powerrouting", PagesJson.pageWithId("PowerRouting"));

            MainMenu.menuItems.add(pwrRoutingItem);
            MenuRow HdrDepPlanItem = new MenuRow(null, null, null, null, "Departure Planning", null, null, "Hdr_DeparturePlanning");

            MainMenu.menuItems.add(HdrDepPlanItem);
            MenuRow sailPlannerItem = new MenuRow("sailplanner", PagesJson.pageWithId("SailPlanner"));

            MainMenu.menuItems.add(sailPlannerItem);
            MenuRow PowPlannerItem = new MenuRow("powerplanner", PagesJson.pageWithId("PowerPlanner"));

            MainMenu.menuItems.add(PowPlannerItem);
            MenuRow HdrToolsItem = new MenuRow(null, null, null, null, "Tools", null, null, "Hdr_Tools");

            MainMenu.menuItems.add(HdrToolsItem);
            MenuRow boatTrckItem = new MenuRow("boattracking", PagesJson.pageWithId("BoatTracking"));

            MainMenu.menuItems.add(boatTrckItem);
            MenuRow yb3iTrckItem = new MenuRow("yb3itracking", PagesJson.pageWithId("YBTracking"));

            MainMenu.menuItems.add(yb3iTrckItem);
            MenuRow forecastAlertItem = new MenuRow("forecastalerts", PagesJson.pageWithId("ForecastAlerts"));

            MainMenu.menuItems.add(forecastAlertItem);
            MenuRow aisDataItem = new MenuRow("aisdata", PagesJson.pageWithId("AISData"));

            MainMenu.menuItems.add(aisDataItem);
            MenuRow climDataItem = new MenuRow("climatedata", PagesJson.pageWithId("ClimateData"));

            MainMenu.menuItems.add(climDataItem);
            MenuRow HdrPrefItem = new MenuRow(null, null, null, null, "Preferences", null, null, "Hdr_Preferences");

            MainMenu.menuItems.add(HdrPrefItem);
            MenuRow settingsItem = new MenuRow("settings", PagesJson.pageWithId("Settings"), "/native-general-settings");

            MainMenu.menuItems.add(settingsItem);
            MenuRow billingItem = new MenuRow("billing", PagesJson.pageWithId("Billing"), "/native-/android-billing");

            MainMenu.menuItems.add(billingItem);
            MenuRow profileItem = new MenuRow("profile", PagesJson.pageWithId("Profile"));

            MainMenu.menuItems.add(profileItem);
            MenuRow helpCntrItem = new MenuRow("helpcentre", PagesJson.pageWithId("HelpCentre"), "/native-HelpCentre");

            MainMenu.menuItems.add(helpCntrItem);
            MenuRow vidTutItem = new MenuRow("videotutorials", PagesJson.pageWithId("VideoTutorials"), "/native-VideoTutorials");

            MainMenu.menuItems.add(vidTutItem);

            MainMenu.menuItems.add(getSupportItem());

            MenuRow logoutItem = new MenuRow("logout", PagesJson.pageWithId("Logout"), "/native-logout");

            MainMenu.menuItems.add(logoutItem);  // this adds Logout menu item to MainMenu.MENU_ITEMS

            SettingsManager.getAppVersion();
            MenuRow versionItem = new MenuRow(null, PagesJson.pageWithId("Version"), "/native-version-number");

            MainMenu.menuItems.add(versionItem);

        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, TAG + ".refreshMainMenu -- problem: ", e);
        } finally {
            // The field is public and can be reassigned; a null list makes clear throw, the catch
            // logs it and this branch reports the null.
            if (menuItems != null) {
                CLogger.debugTagged(TAG, TAG + ".refreshMainMenu -- (Re)Built main menu -- items: " + menuItems.size());
            } else {
                CLogger.log(TAG, Log.ERROR, TAG + ".refreshMainMenu -- MENU_ITEMS is null!");
            }

        }
    }

    /**
     * Stores the prefix plus a trailing space. The next getCurrentLocationName call replaces it.
     */
    public static void setLocationMenuText(String prefix) {

        locationMenuText = prefix + " ";
    }

    /**
     * Returns true only when the text changed, a NextUpdate row exists showing a different label,
     * and the reflective action-bar refresh succeeded. A null argument stands for the loading
     * text. The cache is updated even when no row is found, so a later getNextUpdateItem uses the
     * new text.
     */
    public static boolean setNextUpdateText(String nextUpdate) {

        boolean updated = false;
        if (nextUpdate == null) {
            nextUpdate = MainMenu.getNextUpdateLoadingText();
        }
        if (Objects.equals(nextUpdate, nextUpdateText)) {
            return updated;
        }
        nextUpdateText = nextUpdate;
        MenuRow row = findItem("NextUpdate", false);
        if (row == null) {
            return updated;
        }
        String label = row.getLabel();
        // If the row already shows this text, nothing is redrawn and false is returned.
        if (!nextUpdate.equals(label)) {
            CLogger.log(TAG, Log.VERBOSE, "setNextUpdateText -- updated text: " + nextUpdate);
            row.setLabel(nextUpdate);
            return applyUpdateTextToActionbar();
        }
        return updated;
    }

    //----------------------------------------------------------------------------------------------------------------------
    // SINGLE MENU ITEM CREATION/ACCESS METHODS
    //----------------------------------------------------------------------------------------------------------------------

    /**
     * Create a menu item for the "upgrade" link, which opens the billing page.
     *
     * @return MenuRow for upgrade link
     */
    public static MenuRow getUpgradeItem() {

        // Reuses the billing page and link but overrides the id and label with Upgrade; the row is
        // not added to the shared list.
        MenuRow menuItem = new MenuRow("billing", PagesJson.pageWithId("Billing"), "/native-/android-billing");
        menuItem.setId("Upgrade");
        menuItem.setLabel("Upgrade");

        return menuItem;
    }

    private static MenuRow createTablesItem() {
        return new MenuRow("tables", PagesJson.pageWithId("Tables"));
    }

    /**
     * Null means no alias, and findItem then keeps the given id.
     */
    private static String mapMenuAlias(String menuId) {
        String altMenuId = null;

        if ("ExtremeWeatherAlerts".equals(menuId)) {
            altMenuId = "ForecastAlerts";
        } else if ("Upgrade".equals(menuId)) {
            altMenuId = "Billing";
        }

        return altMenuId;
    }


    /**
     * False for null items and items with an empty id; true only for the HelpCentre and Support
     * ids.
     */
    public static boolean isHelpOrSupportItem(MenuRow item) {

        String MenuItemID = null;

        if (item == null) {
            return false;
        }
        MenuItemID = item.getId();

        if (TextUtils.isEmpty(MenuItemID)) {
            return false;
        }
        if ("HelpCentre".equals(MenuItemID)) {
            return true;
        } else if ("Support".equals(MenuItemID)) {
            return true;
        }

        return false;
    }

    public static MenuRow findOrCreateItem(String menuId) {
        return findItem(menuId, true);
    }

    // Return the item with the given id; if none is found, a new Tables item when
    // 'returnNew' is set, else null.
    public static MenuRow findItem(String menuId, boolean returnNew) {

        MenuRow menuItem = null;

        // Aliases are mapped before matching, so findItem("Upgrade", false) searches for the row
        // with id Billing.
        String altMenuId = mapMenuAlias(menuId);
        if (altMenuId != null) {
            menuId = altMenuId;
        }

        // default behaviour
        MenuRow newMenuRow = createTablesItem();

        // The loop runs only when menuId is non-null and the list exists. It takes the first row
        // whose id equals menuId; empty ids never match. menuItem is reset to null on each
        // mismatch, so it holds a row only after the break.
        for (int idx = 0, count = (menuItems != null ? menuItems.size() : 0); menuId != null && idx < count; idx++) {
            menuItem = (MenuRow) menuItems.get(idx);
            // A null entry leaves menuItem null and moves on to the next row.
            if (menuItem == null) {
                continue;
            }

            String id = menuItem.getId();

            if (TextUtils.isEmpty(id) || !menuId.equals(id)) {
                menuItem = null;
                continue;
            }
            break;
        }

        // The Tables row built above is the fallback, so both findItem(null, true) and any
        // unmatched id give a new Tables row.
        if ((menuItem == null) && (returnNew))
            menuItem = newMenuRow;

        return menuItem;
    }

}
