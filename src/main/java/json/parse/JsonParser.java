/*
 * Reads an account response, given either as JSON text or as a parsed object, and writes its user
 * details, Intercom fields, purchase expiry and Android product list into the app's settings
 * stores. The two public entry points run extractUserInfo and then extractProducts on the same
 * input, and report success only when both succeed. extractUserInfo calls extractIntercomInfo
 * partway through. Its finally block saves whatever it gathered, so placeholder or partial values
 * reach the stores even when parsing fails. Settings change notifications may be paused while the
 * Intercom fields are written, and are resumed in a finally block.
 */
package json.parse;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.util.SessionHelper;
import purchase.PurchaseDataStore;

import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so it cannot be instantiated directly; callers use its static entry points.
 */
public abstract class JsonParser {

    // log tag
    public static final String TAG = "PWJSONParser";

    // json string names
    private static final String IN_APP_PRODUCTS_NAME = "products";

    /**
     * Key of the product array inside the "products" object, and also the single key of the JSON
     * text that extractProducts rebuilds and stores.
     */
    public static final String IN_APP_ANDROID_PRODUCTS_NAME = "ANDR";
    /**
     * Suffix markers appended to the stored expiry text after the separator, giving for example
     * "expires on <date>#R" for a recurring purchase or "expires on <date>#r" otherwise.
     */
    public static final String RECURRING_BILLING = "R";
    public static final String NO_RECURRING_BILLING = "r";
    public static final String RECURRING_BILLING_SEPARATOR = "#";

    /**
     * Both extractors run even if the first fails, and each parses the text on its own, so the
     * string is parsed twice.
     */
    public static boolean extractAllFromString(final String jsonString) {
        boolean successUserInfo = extractUserInfo(jsonString, null);
        boolean successProducts = extractProducts(jsonString, null);
        return successUserInfo && successProducts;
    }

    /**
     * Same as the string variant, but both extractors read the caller's already-parsed object.
     */
    public static boolean extractAllFromJson(final JSONObject jo_) {
        boolean successUserInfo = extractUserInfo(null, jo_);
        boolean successProducts = extractProducts(null, jo_);
        return successUserInfo && successProducts;
    }

    /**
     * Each key is read in its own try, because getString throws when a key is absent; a missing
     * key then skips only that one setting.
     */
    private static void extractIntercomInfo(final JSONObject jsonObject_) {
        if (jsonObject_ == null) {
            CLogger.log(TAG, Log.ERROR, "extractIntercomInfo -- 'jsonObject' should not be null");
            return;
        }

        // The flag is captured once so that the finally block resumes updates only when this
        // method actually paused them.
        boolean shouldPauseNotify = SettingsChangeNotifier.shouldPause();

        try {
            if (shouldPauseNotify) {
                SettingsChangeNotifier.pauseUpdates("extractIntercomInfo");
            }

            // the instance itself is not used here; only the call is made
            ClientSettingsManager.getInstance();

            String string;
            try {
                string = jsonObject_.getString("userEmail");
                // An empty string is turned into null, so updateIfChanged stores null rather than
                // "".
                string = !TextUtils.isEmpty(string) ? string : null;
                SettingsManager.updateIfChanged("User_Email", string);
            } catch (JSONException e) {
                CLogger.log(TAG, Log.ERROR, "extractIntercomInfo -- userEmail missing");
            }

            try {
                string = jsonObject_.getString("intercomUserId");
                string = !TextUtils.isEmpty(string) ? string : null;
                SettingsManager.updateIfChanged("User_IntercomUserId", string);
            } catch (JSONException e) {
                CLogger.log(TAG, Log.ERROR, "extractIntercomInfo -- intercomUserId missing");
            }

            try {
                string = jsonObject_.getString("intercomJWT");
                string = !TextUtils.isEmpty(string) ? string : null;

                SettingsManager.getSettingAsStringWithConversion("User_IntercomJWT");
                // The last-updated timestamp is written only when updateIfChanged returns true for
                // the new token.
                if (SettingsManager.updateIfChanged("User_IntercomJWT", string)) {
                    ClientSettingsManager.setClientSetting("User_IntercomJWT_LastUpdated", DateUtils2.unixNowUtc());
                }
            } catch (JSONException e) {
                CLogger.log(TAG, Log.ERROR, "extractIntercomInfo -- intercomJWT missing");
            }

            // A missing or false flag leaves the stored setting alone; this method can set it to
            // true but never clears it.
            if (jsonObject_.optBoolean("pushNotificationsRequested", false)) {
                ClientSettingsManager.setClientSetting("Client_PushNotificationsRequested", Boolean.TRUE);
            }
        } catch (Exception ex) {
            SentryLogger.unconditionalInfoWithThrowable(TAG, "extractIntercomInfo -- problem: ", ex);
        } finally {
            if (shouldPauseNotify) {
                SettingsChangeNotifier.resumeUpdates("extractIntercomInfo");
            }
        }
    }

    // saves the Android product list as its own json string, for example "{"ANDR":[.............]}"
    private static boolean extractProducts(final String jsonString_, final JSONObject jsonObject_) {
        if (jsonString_ == null && jsonObject_ == null) {
            return false;
        }

        try {
            // When both arguments are given, the string wins and the object is ignored.
            JSONObject jo = jsonString_ != null ? new JSONObject(jsonString_) : jsonObject_;
            if (jo == null) {
                return false;
            }

            JSONObject objProducts = jo.optJSONObject(IN_APP_PRODUCTS_NAME);
            if (objProducts == null) {
                CLogger.debugTagged(TAG, "extractProducts_asString -- 'products' was null");
                return false;
            }

            // so parse the 'ANDR' object, expecting it to be a 'JSONArray' object
            JSONArray arr = objProducts.optJSONArray(IN_APP_ANDROID_PRODUCTS_NAME);
            // A missing "ANDR" key, a non-array value and an empty array all count as failure and
            // leave the stored products unchanged.
            if ((arr != null ? arr.length() : 0) == 0) {
                CLogger.debugTagged(TAG, "extractProducts_asString - 'ANDR' had no elements");
                return false; // no elements found...
            }

            // Only the Android array is kept, rewrapped under its key, so the stored text has the
            // form {"ANDR":[...]} and any other entries in "products" are dropped.
            String jsonProductString = "{" + "\"" + IN_APP_ANDROID_PRODUCTS_NAME + "\"" + ":" + arr.toString() + "}";
            SettingsStore.getInstance().setAvailableProducts2(jsonProductString);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "extractProducts_asString -- exception parsing json data:\n", e);
            return false;
        }

        return true;
    }

    private static boolean extractUserInfo(String jsonString_, JSONObject jsonObject_) {
        boolean success = false;

        // actual values that will be stored as "user info" and retrieved from json response...
        String sessionId = null, userToken = null, userEmail = null, userRegistration = null, userProduct = null;

        // With neither input there is nothing to parse; the stores are not touched.
        if (jsonString_ == null && jsonObject_ == null) {
            CLogger.log(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- both args are null!");
            return false;
        }

        JSONObject jo;
        // A string argument takes priority over an object; malformed text leaves jo null and the
        // method returns false before anything is saved.
        if (jsonString_ != null) {
            try {
                jo = new JSONObject(jsonString_);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- problem: ", e);
                jo = null;
            }
        } else {
            jo = jsonObject_;
        }
        if (jo == null) {
            CLogger.log(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- jsonObject was null. Exiting");
            return false;
        }

        final SettingsStore settsStore = SettingsStore.getInstance();

        // The flags decide which fields get an error log in the finally block; a missing product
        // also clears the expiry there.
        boolean isUserTokenNA = false, isUserEmailNA = false, isUserRegistrationNA = false, isUserProductNA = false; // keeps track of apparent missing 'SettingStore' values (track them individually as opposed to a global flag)
        boolean parsed = false;
        try {
            // just grab immediate attributes that exist on parent object
            // NOTE: if server doesn't send particular string, replace with error/na value for storage...

            userToken = jo.optString("userToken") ;
            // optString returns "" for an absent key, so a missing token becomes the placeholder
            // text that is later saved as the token.
            if (TextUtils.isEmpty(userToken)) {
                userToken = "MISSING TOKEN";
                isUserTokenNA = true;
            }

            userEmail = jo.optString("userEmail");
            if (TextUtils.isEmpty(userEmail)) {
                userEmail = "MISSING EMAIL";
                isUserEmailNA = true;
            }

            // The billing email setting gets null rather than the placeholder when the server sent
            // no email.
            SettingsManager.addSettingNatively("Billing_UserEmail", !isUserEmailNA ? userEmail : null, "extractUserInfo");

            userRegistration = jo.optString("userRegistrationId");
            if (TextUtils.isEmpty(userRegistration)) {
                userRegistration = "MISSING REGISTRATION";
                isUserRegistrationNA = true;
            }

            // Unlike the other fields, sessionId has no placeholder, so an absent key passes "" to
            // the session helper.
            sessionId = jo.optString("sessionId");
            SessionHelper.setSessionId(sessionId);

            // This runs before userProduct is read, and it catches its own exceptions, so Intercom
            // problems never stop purchase parsing.
            extractIntercomInfo(jo);

            userProduct = jo.optString("userProduct");
            if (TextUtils.isEmpty(userProduct)) {
                userProduct = "MISSING PRODUCT";
                isUserProductNA = true;
            }

            JSONArray purchasesArray = jo.optJSONArray("userPurchases");
            if (purchasesArray == null) {
                // A missing array is replaced by an empty one, so storePurchases always receives
                // an array and the reset at the end of the loop applies.
                purchasesArray = new JSONArray();
            }

            PurchaseDataStore.storePurchases(purchasesArray);
            int max = purchasesArray == null ? 0 : purchasesArray.length();
            for (int x = 0; x < max; ++x) {
                JSONObject childJO = purchasesArray.getJSONObject(x);
                if (childJO == null) {
                    continue;
                }

                String itemProduct = childJO.optString("product");
                if (itemProduct == null) {
                    continue;
                }

                boolean recurring = childJO.optBoolean("recurring");
                // Only purchases whose product matches the user's product, ignoring case, set the
                // expiry; if several match, each overwrites it and the last one wins.
                if (!userProduct.equalsIgnoreCase(itemProduct)) {
                    continue;
                }

                boolean newExpKey = childJO.has("expiry");
                // If "expiry" is absent or JSON null, the expiry text is "Never"; if it is
                // present, it must parse to a non-zero number.
                boolean dateValid = newExpKey ? !childJO.isNull("expiry") : false;

                if (dateValid) {
                    // optLong falls back to 0 for a value it cannot convert, so such values and a
                    // literal 0 both end up as "Invalid Expiry".
                    long dt = childJO.optLong("expiry", 0);

                    if (0L != dt) {
                        Locale currentLocale = Locale.getDefault(); // current locale for expiry date formatting...
                        DateTime dateTime = DateUtils2.dateTimeFromUnixInZone(dt, DateUtils2.getDefaultTimeZone()); // will be "in" system timezone...
                        String dateString = org.joda.time.format.DateTimeFormat.mediumDate().withLocale(currentLocale).print(dateTime);

                        String formatString = "%s on %s";
                        String expiryString = String.format(currentLocale, formatString, "expires", dateString);
                        // For a recurring purchase this yields text like "expires on <medium date
                        // in default locale>#R".
                        expiryString += RECURRING_BILLING_SEPARATOR + (recurring ? RECURRING_BILLING : NO_RECURRING_BILLING);
                        settsStore.setUserProductExpiry2(expiryString);
                    } else {
                        settsStore.setUserProductExpiry2("Invalid Expiry");
                    }
                } else {
                    settsStore.setUserProductExpiry2("Never");
                }
            }

            // Only an empty array resets the expiry; a non-empty array with no matching product
            // leaves the previously stored expiry in place.
            if (max == 0) { // if purchases array was empty, reset the expiry!
                settsStore.setUserProductExpiry2("");
            }

            boolean fTimeExists = false;
            try {
                // get throws when the key is absent, but a JSON null counts as present; in that
                // case optBoolean gives false.
                jo.get("firstTime"); // adding this simply to see if child exists at all (including possible null value)
                fTimeExists = true;
            } catch (JSONException jae) {
                CLogger.debugTagged(TAG, "PWJSONParser.extractUserInfo -- Problem looking for '" + "firstTime" + "'");
            }

            if (fTimeExists) {
                boolean firstTime = jo.optBoolean("firstTime");
                CLogger.debugTagged(TAG, "firstTime was: '" + firstTime + "'");
                settsStore.setIsFirstLogin2(firstTime);
            } else {
                CLogger.debugTagged(TAG, "PWJSONParser.extractUserInfo -- '" + "firstTime" + "' not found.");
            }

            // This is reached only if every step above completed without throwing, and it is what
            // lets success become true.
            parsed = true;
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "PWJSONParser.extractUserInfo -- problem parsing json data (userToken/userProduct/sessionId/firstLogin may not have been extracted):\n", e);
        } finally {
            // whatever was extracted is saved, even after a parsing problem
            try {
                // The real token is never logged; only the placeholder is printed in full.
                CLogger.debugTagged(TAG, "PWJSONParser.extractUserInfo -- userToken was: '" + (isUserTokenNA ? userToken : "[redacted]") + "'");
                settsStore.setUserToken(userToken);
                if (isUserTokenNA) {
                    CLogger.log(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- userToken was MISSING");
                }

                CLogger.debugTagged(TAG, "PWJSONParser.extractUserInfo -- userEmail was: '" + userEmail + "'");
                settsStore.setUserEmail(userEmail, false);
                if (isUserEmailNA) {
                    CLogger.log(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- userEmail was MISSING");
                }

                CLogger.debugTagged(TAG, "PWJSONParser.extractUserInfo -- userRegistration was: '" + userRegistration + "'");
                settsStore.setUserRegistration(userRegistration);
                if (isUserRegistrationNA) {
                    CLogger.log(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- userRegistration was MISSING");
                }

                CLogger.debugTagged(TAG, "PWJSONParser.extractUserInfo -- userProduct was: '" + userProduct + "'");
                settsStore.setUserProduct2(userProduct);
                if (isUserProductNA) {
                    // This overrides any expiry set during the purchase loop, because an expiry is
                    // meaningless without a product.
                    settsStore.setUserProductExpiry2(""); // if there's no user product, the user product expiry isn't available either!
                    CLogger.log(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- userProduct was MISSING; Also cleared user product expiry!");
                }

                // The timestamp is written even after a parsing failure, because this finally
                // block always runs.
                ClientSettingsManager.setClientSetting("User_SPD_LastUpdated", DateUtils2.unixNowUtc());

                // The result is true only when parsing completed and every save above succeeded.
                success = parsed;
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "PWJSONParser.extractUserInfo -- problem saving expected params: ", e);
            }
        }

        return success;
    }
}
