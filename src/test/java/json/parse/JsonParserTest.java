/*
 * Feeds hand-built login responses to JsonParser.extractAllFromJson, or extractAllFromString for
 * raw text, and reads the results back from SettingsStore, SessionHelper and SettingsManager, and
 * in one test from the PWPrefsFile shared preferences. USER ends with a comma and PRODUCTS does
 * not, so a body is composed by concatenation with PRODUCTS or another closing field last. Several
 * tests first store a full login, so that a later failing or partial response can be checked
 * against what it leaves in place.
 */
package json.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.util.SessionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login response: JsonParser stores user, session and products
 * into SettingsStore/SessionHelper; a response without products fails.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    /**
     * Every user field the parser reads on login; the -42 suffix tells these values apart from
     * later ones, such as s-43 in the products test.
     */
    private static final String USER = "\"sessionId\":\"s-42\",\"userToken\":\"t-42\",\"userEmail\":\"sailor@example.com\","
            + "\"userRegistrationId\":\"r-42\",\"userProduct\":\"standard\",\"firstTime\":true,";
    /**
     * Products are keyed by platform; ANDR is the list that the failing-response test empties.
     */
    private static final String PRODUCTS = "\"products\":{\"ANDR\":[{\"product_id\":\"standard\",\"status\":\"available\"}]}";

    private static JSONObject login(String body) throws Exception {
        return new JSONObject("{" + body + "}");
    }

    /** The job: a login response's user, session and products land in the stores. */
    @Test
    public void loginResponseStoresUserSessionAndProducts() throws Exception {
        // Product STANDARD still matches the user's product standard, so the match ignores case;
        // recurring true gives the #R suffix checked below.
        String purchase = "\"userPurchases\":[{\"product\":\"STANDARD\",\"recurring\":true,\"expiry\":1893456000}],";

        assertTrue(JsonParser.extractAllFromJson(login(USER + purchase + PRODUCTS)));

        SettingsStore store = SettingsStore.getInstance();
        assertEquals("s-42", SessionHelper.getSessionId());
        assertTrue(store.isLoggedIn());
        assertEquals("t-42", store.getUserToken());
        assertEquals("sailor@example.com", store.getUserEmail());
        assertEquals("r-42", store.getUserRegistration());
        assertEquals("standard", store.getUserProduct());
        assertTrue(store.getIsFirstLogin());
        // Only the shape is checked, not the formatted date.
        assertTrue(store.getUserProductExpiry(), store.getUserProductExpiry().matches("expires on .+#R"));
        // Stored as the text of the products object, ANDR list included.
        assertEquals("{\"ANDR\":[{\"product_id\":\"standard\",\"status\":\"available\"}]}", store.getAvailableProducts());
        assertEquals("sailor@example.com", SettingsManager.getSetting("User_Email"));
        assertEquals("s-42", SettingsManager.getSetting(SettingsManager.getSessionKey()));
        assertTrue(SettingsManager.isLoggedIn());
        // The response's userPurchases array is kept as JSON, with expiry still in raw seconds.
        assertEquals(1893456000L, new JSONObject(store.getPurchaseJson()).getJSONArray("userPurchases")
                .getJSONObject(0).getLong("expiry"));
    }

    /** Without products (absent or an empty ANDR list) the response fails; the user part is still stored. */
    @Test
    public void responseWithoutProductsFails() throws Exception {
        // A full login first, so the failing call below can be checked against the products it
        // leaves behind.
        assertTrue(JsonParser.extractAllFromJson(login(USER + PRODUCTS)));
        String stored = SettingsStore.getInstance().getAvailableProducts();

        // An empty ANDR list counts as no products. The call fails, yet the new session id s-43 is
        // stored, while the products stay those of the first login.
        assertFalse(JsonParser.extractAllFromJson(login(USER.replace("s-42", "s-43") + "\"products\":{\"ANDR\":[]}")));
        assertEquals("s-43", SessionHelper.getSessionId());
        assertEquals(stored, SettingsStore.getInstance().getAvailableProducts());

        // The body ends in x:1 instead of products, so it parses and fails only on the missing
        // products.
        assertFalse(JsonParser.extractAllFromString("{" + USER + "\"x\":1}"));
    }

    /** Missing fields get placeholders; an empty session id logs out; no product leaves no expiry. */
    @Test
    public void missingUserFieldsGetPlaceholdersAndAnEmptySessionLogsOut() throws Exception {
        assertTrue(JsonParser.extractAllFromJson(login(USER + PRODUCTS)));

        // Only an empty sessionId and products: every user field is absent.
        assertTrue(JsonParser.extractAllFromJson(login("\"sessionId\":\"\"," + PRODUCTS)));

        SettingsStore store = SettingsStore.getInstance();
        // An empty id is stored as null and logs out both stores.
        assertNull(SessionHelper.getSessionId());
        assertFalse(store.isLoggedIn());
        assertFalse(SettingsManager.isLoggedIn());
        assertEquals("MISSING TOKEN", store.getUserToken());
        assertEquals("MISSING EMAIL", store.getUserEmail());
        assertEquals("MISSING REGISTRATION", store.getUserRegistration());
        assertEquals("MISSING PRODUCT", store.getUserProduct());
        // With no userProduct there is no purchase to match, so expiry is empty rather than a
        // placeholder.
        assertEquals("", store.getUserProductExpiry());
        assertNull(SettingsManager.getSetting("Billing_UserEmail"));
    }

    /** The expiry of the user's product: a date with the billing kind, never, invalid, cleared, or kept. */
    @Test
    public void expiryFollowsTheMatchingPurchase() throws Exception {
        SettingsStore store = SettingsStore.getInstance();
        JsonParser.extractAllFromJson(login(USER + "\"userPurchases\":[{\"product\":\"standard\",\"expiry\":1893456000}]," + PRODUCTS));
        // Without the recurring flag the suffix is a lower-case r.
        assertTrue(store.getUserProductExpiry().endsWith("#r"));

        JsonParser.extractAllFromJson(login(USER + "\"userPurchases\":[{\"product\":\"standard\"}]," + PRODUCTS));
        // A matching purchase with no expiry reads Never.
        assertEquals("Never", store.getUserProductExpiry());

        JsonParser.extractAllFromJson(login(USER + "\"userPurchases\":[{\"product\":\"standard\",\"expiry\":0}]," + PRODUCTS));
        // Expiry 0 reads Invalid Expiry.
        assertEquals("Invalid Expiry", store.getUserProductExpiry());

        JsonParser.extractAllFromJson(login(USER + "\"userPurchases\":[{\"product\":\"basic\",\"expiry\":0}]," + PRODUCTS));
        // A purchase for basic does not match standard, so the previous Invalid Expiry is kept.
        assertEquals("Invalid Expiry", store.getUserProductExpiry());

        JsonParser.extractAllFromJson(login(USER + PRODUCTS));
        // No userPurchases at all clears the expiry to empty.
        assertEquals("", store.getUserProductExpiry());
    }

    /** Intercom fields: a new token is stamped once, the push request flag is only ever set. */
    @Test
    public void intercomTokenIsStampedOnlyWhenItChanges() throws Exception {
        String intercom = "\"intercomUserId\":\"ic-1\",\"intercomJWT\":\"jwt-1\",\"pushNotificationsRequested\":true,";
        JsonParser.extractAllFromJson(login(USER + intercom + PRODUCTS));
        assertEquals("ic-1", SettingsManager.getSetting("User_IntercomUserId"));
        assertEquals("jwt-1", SettingsManager.getSetting("User_IntercomJWT"));
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("Client_PushNotificationsRequested"));
        // A known stamp of 1, so the next two calls show whether it is rewritten.
        SettingsManager.addSettingNatively("User_IntercomJWT_LastUpdated", 1L, "test");

        // Same JWT with pushNotificationsRequested false: the stamp stays 1, and the flag stays
        // TRUE because it is never cleared.
        JsonParser.extractAllFromJson(login(USER + intercom.replace("true", "false") + PRODUCTS));
        assertEquals(1L, SettingsManager.getSetting("User_IntercomJWT_LastUpdated"));
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("Client_PushNotificationsRequested"));

        // A new JWT, jwt-2, restamps with a value above 1.
        JsonParser.extractAllFromJson(login(USER + intercom.replace("jwt-1", "jwt-2") + PRODUCTS));
        assertTrue(SettingsManager.getSettingAsLongWithConversion("User_IntercomJWT_LastUpdated") > 1L);
        // After the restamp, SettingsChangeNotifier.shouldPause() reports true.
        assertTrue(com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier.shouldPause());
    }

    /** Text that is not JSON stores nothing and fails. */
    @Test
    public void textThatIsNotJsonFails() throws Exception {
        JsonParser.extractAllFromJson(login(USER + PRODUCTS));

        // HTML from a sign-in page is not JSON: the call fails, and t-42 and s-42 from the earlier
        // login remain.
        assertFalse(JsonParser.extractAllFromString("<html>sign in</html>"));
        assertEquals("t-42", SettingsStore.getInstance().getUserToken());
        assertEquals("s-42", SessionHelper.getSessionId());
    }

    /** The stored login is written to the account prefs file, and the next load reads it from there. */
    @Test
    public void storedLoginIsSavedAndLoadedBack() throws Exception {
        // A logged-out response with basic products first, so what is saved must come from the
        // login that follows.
        JsonParser.extractAllFromJson(login("\"sessionId\":\"\"," + PRODUCTS.replace("standard", "basic")));
        assertTrue(JsonParser.extractAllFromJson(login(USER + PRODUCTS)));

        // Writes the store to the PWPrefsFile shared preferences under snake_case keys.
        PWSharedSettings.savePrefs();

        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("PWPrefsFile", Context.MODE_PRIVATE);
        assertEquals("s-42", file.getString("session_id", null));
        assertTrue(file.getBoolean("logged_in", false));
        assertEquals("t-42", file.getString("user_token", null));
        assertEquals(SettingsStore.getInstance().getAvailableProducts(), file.getString("available_products", null));

        // Edits the file directly; commit writes synchronously, so loadPrefs below sees the
        // change.
        file.edit().putString("session_id", "s-99").putString("user_product", "basic").commit();
        // The store is marked not ready before loading; the asserts then show loadPrefs taking
        // session and product from the file.
        SettingsStore.getInstance().markNotReady();
        PWSharedSettings.loadPrefs();

        assertEquals("s-99", SessionHelper.getSessionId());
        assertTrue(SettingsStore.getInstance().isLoggedIn());
        assertEquals("basic", SettingsStore.getInstance().getUserProduct());
        // Fields that were not edited come back as saved.
        assertEquals("sailor@example.com", SettingsStore.getInstance().getUserEmail());
    }
}
