/*
 * Exercises the settings store end to end. It covers SettingsManager's static setters and getters,
 * the shared-preferences file they write, the reload from that file, and the rounds
 * ClientSettingsManager sends to registered observers. Each test registers a Recorder before it
 * runs and removes it afterwards. The page baseline is refreshed at the start, so changedKeyList
 * and anyUnnotifiedChanges see only the test's own writes. Reload reaches the protected state
 * setters to empty memory, and constructing it reruns the load, which checks persistence without
 * restarting the app.
 */
package com.evledor.mobile.android.pref.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.webfrag.RequestSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import observer.DataObserver;
import observer.DataSubject;

/**
 * Settings store: a setting set natively is kept, written to the GUI prefs file, read back
 * after a reload, and the observers and the page-change list are told. The app (GooglePWApp) has
 * loaded the settings at start, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreJobsTest {

    /**
     * Name of the shared-preferences file the settings manager writes and reads. The tests open it
     * directly to check stored entries and to break them.
     */
    private static final String PREFS_FILE = "V2GUIPrefsFile";

    /** Records what the settings manager tells it. */
    static class Recorder implements DataObserver {
        final String name;
        /**
         * One entry per update call, in arrival order, each holding the keys of that round.
         */
        final List<ArrayList<String>> updates = new ArrayList<>();

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setSubject(@NonNull DataSubject subject, @NonNull SourceType type) {
        }

        @Override
        public void update(@NonNull SourceType type, ArrayList<String> list) {
            // The list is copied so the record keeps the keys as they were at the call, even if
            // the same list object is changed later.
            updates.add(new ArrayList<>(list));
        }
    }

    /**
     * A second settings manager built over the same storage: its construction is the load the app
     * runs at start. wipeMemory() drops the in-memory settings first, so only the file can supply them.
     */
    static class Reload extends SettingsManager {
        static void wipeMemory() {
            // Both the current and the previous settings are emptied, so after the reload every
            // value must have come from the file.
            setCurrentSettings(new JSONObject());
            setPreviousSettings(new JSONObject());
        }
    }

    private Recorder recorder;

    @Before
    public void observe() {
        recorder = new Recorder("SettingsStoreJobsTest");
        // The manager is a singleton shared by all tests, so the observer must be removed in
        // stopObserving or it would record the next test's rounds.
        ClientSettingsManager.getInstance().addObserver(recorder);
        // Makes the current settings the baseline the page was last told about.
        SettingsManager.refreshPreviousSettings("test start");
    }

    @After
    public void stopObserving() {
        ClientSettingsManager.getInstance().removeObserver(recorder);
    }

    private static SharedPreferences guiPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** The job: set natively, kept, in the GUI prefs file, back after a reload, observers and page told. */
    @Test
    public void settingSetNativelyIsKeptStoredReloadedAndAnnounced() {
        // The text "45" becomes a Long because the settings model gives this key a whole-number
        // type. The file keeps it with the "#!SL" prefix, as the next assertion shows.
        SettingsManager.addSettingNatively("Routing_TackPenalty", "45", "test");

        assertEquals(45L, SettingsManager.getSetting("Routing_TackPenalty"));
        assertEquals("#!SL45", guiPrefs().getString("Routing_TackPenalty", null));
        // A single native write makes exactly one update round, carrying just that key.
        assertEquals(1, recorder.updates.size());
        assertEquals(List.of("Routing_TackPenalty"), recorder.updates.get(0));
        assertTrue(SettingsManager.anyUnnotifiedChanges());
        assertEquals(List.of("Routing_TackPenalty"), SettingsManager.changedKeyList());

        // The wipe must come first: with the value still in memory, the reload would pass even if
        // nothing had reached the file.
        Reload.wipeMemory();
        new Reload();
        assertEquals(45L, SettingsManager.getSetting("Routing_TackPenalty"));
    }

    /** Rules of the stored types: numbers of the model take its number type, others keep a stored form. */
    @Test
    public void storedValuesTakeTheTypeOfTheSetting() throws Exception {
        // Each value type takes its own path, as the assertions show. Text for a model number is
        // parsed, so 97.5 becomes a Double stored with "#!SD". An Integer widens to a Long stored
        // with "#!SL". A JSONObject is kept as its JSON text with "#!SS". A Boolean is written as
        // a real boolean preference. A plain Object is not stored at all.
        SettingsManager.addSettingNatively("Routing_BoatPolarScalingNight", "97.5", "test");
        SettingsManager.addSettingNatively("Test_Counter", Integer.valueOf(3), "test");
        SettingsManager.addSettingNatively("Test_Shape", new JSONObject("{\"a\":1}"), "test");
        SettingsManager.addSettingNatively("Test_Flag", Boolean.TRUE, "test");
        SettingsManager.addSettingNatively("Test_Odd", new Object(), "test");

        assertEquals(97.5, SettingsManager.getSetting("Routing_BoatPolarScalingNight"));
        assertEquals("#!SD97.5", guiPrefs().getString("Routing_BoatPolarScalingNight", null));
        assertEquals(3L, SettingsManager.getSetting("Test_Counter"));
        assertEquals("#!SL3", guiPrefs().getString("Test_Counter", null));
        assertEquals("{\"a\":1}", SettingsManager.getSetting("Test_Shape"));
        assertEquals("#!SS{\"a\":1}", guiPrefs().getString("Test_Shape", null));
        assertTrue(guiPrefs().getBoolean("Test_Flag", false));
        assertFalse(SettingsManager.hasSetting("Test_Odd"));

        assertTrue(SettingsManager.getSettingAsBoolean("Test_Flag"));
        try {
            // The strict getter refuses a value held as text. The conversion getters below parse
            // "TRUE" to true, cut 97.5 down to 97, and return the given default 7 for a key that
            // was never set.
            SettingsManager.getSettingAsBoolean("Test_Shape");
            fail("a text setting read as a Boolean");
        } catch (TypeMismatchException expected) {
        }
        SettingsManager.addSettingNatively("Test_Text", "TRUE", "test");
        assertTrue(SettingsManager.getSettingAsBooleanWithConversion("Test_Text"));
        assertEquals(97L, SettingsManager.getSettingAsLongWithConversion("Routing_BoatPolarScalingNight"));
        assertEquals(7L, SettingsManager.getSettingAsLongWithConversion("Test_Missing", 7L));
    }

    /** The load decodes each stored type; an entry that does not decode falls back to the model default. */
    @Test
    public void reloadDecodesEachStoredTypeAndDefaultsABrokenEntry() {
        // The default is read before the key is changed, so it can be compared once the stored
        // entry is broken.
        Object gybeDefault = SettingsManager.getSetting("Routing_GybePenalty");
        SettingsManager.addSettingNatively("Units_WindSpeed", "kts", "test");
        SettingsManager.addSettingNatively("Routing_BoatPolarScalingNight", 80.5, "test");
        SettingsManager.addSettingNatively("Test_Shown", Boolean.TRUE, "test");
        SettingsManager.addSettingNatively("Routing_GybePenalty", 30L, "test");
        // Overwrites the good "#!SL" entry with text that is not a number. commit writes
        // synchronously, so the reload below sees it.
        guiPrefs().edit().putString("Routing_GybePenalty", "#!SLthirty").commit();

        Reload.wipeMemory();
        new Reload();

        assertEquals("kts", SettingsManager.getSetting("Units_WindSpeed"));
        assertEquals(80.5, SettingsManager.getSetting("Routing_BoatPolarScalingNight"));
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("Test_Shown"));
        // The broken entry decodes to nothing and the key falls back to the value read before any
        // change, while the other three types come back as stored.
        assertEquals(gybeDefault, SettingsManager.getSetting("Routing_GybePenalty"));
    }

    /** Paused notifications come with the resume; a "~" tag waits for the next notifying change. */
    @Test
    public void pausedAndDelayedChangesAreToldLater() {
        // While updates are paused, a change is stored but its round is held. resumeUpdates then
        // delivers it as one round with that key.
        SettingsChangeNotifier.pauseUpdates("test");
        SettingsManager.addSettingNatively("Test_PauseA", "1", "test");
        assertFalse(SettingsChangeNotifier.shouldPause());
        assertTrue(recorder.updates.isEmpty());
        SettingsChangeNotifier.resumeUpdates("test");
        assertEquals(List.of(List.of("Test_PauseA")), recorder.updates);

        // The "~" tag keeps this change out of a round of its own, so no update arrives until the
        // next untagged write. That round carries both keys, in order.
        SettingsManager.addSettingNatively("Test_PauseB", "2", "~test");
        assertEquals(1, recorder.updates.size());
        SettingsManager.addSettingNatively("Test_PauseC", "3", "test");
        assertEquals(List.of("Test_PauseB", "Test_PauseC"), recorder.updates.get(1));

        // A resume with no matching pause throws FragmentSetupException.
        try {
            SettingsChangeNotifier.resumeUpdates("test");
            fail("a resume without a pause");
        } catch (FragmentSetupException expected) {
        }
        assertTrue(SettingsChangeNotifier.shouldPause());
    }

    /** A write that changes nothing tells no one; a default never overrides; null removes from memory and file. */
    @Test
    public void unchangedWritesAreQuietAndNullRemoves() {
        SettingsManager.addSettingNatively("Test_Quiet", "1", "test");
        recorder.updates.clear();

        // Writing the same value reports no change. A default does not replace an existing value,
        // and a replace on an absent key adds nothing, so no observer is told.
        assertFalse(SettingsManager.updateIfChanged("Test_Quiet", "1"));
        SettingsManager.setDefaultSetting("Test_Quiet", "9", "test", RequestSource.NATIVE);
        SettingsManager.replaceSettingIfPresent("Test_Quietbsent", "9", "test", RequestSource.NATIVE);
        assertEquals("1", SettingsManager.getSetting("Test_Quiet"));
        assertFalse(SettingsManager.hasSetting("Test_Quietbsent"));
        assertTrue(recorder.updates.isEmpty());

        // Removing deletes the key from memory and from the file, and is told as one round.
        SettingsManager.removeSetting("Test_Quiet", "test", RequestSource.NATIVE);
        assertFalse(SettingsManager.hasSetting("Test_Quiet"));
        assertFalse(guiPrefs().contains("Test_Quiet"));
        assertEquals(List.of(List.of("Test_Quiet")), recorder.updates);
    }

    /** What an observer writes back during its update is applied after the round, and told in turn. */
    @Test
    public void observerWriteBackIsApplied() {
        // This observer writes a derived setting while it handles Test_Source. The write is only
        // remembered during the round and applied afterwards, which gives the recorder a second
        // round with just the derived key.
        Recorder writer = new Recorder("WriteBack") {
            @Override
            public void update(@NonNull SourceType type, ArrayList<String> list) {
                super.update(type, list);
                if (list.contains("Test_Source")) {
                    SettingsChangeNotifier.rememberUpdatesForObserver("Test_Derived", "from-observer", this);
                }
            }
        };
        ClientSettingsManager.getInstance().addObserver(writer);
        try {
            SettingsManager.addSettingNatively("Test_Source", "x", "test");
        } finally {
            // Removed in finally so the write-back observer does not stay on the shared manager if
            // the write throws.
            ClientSettingsManager.getInstance().removeObserver(writer);
        }
        assertEquals("from-observer", SettingsManager.getSetting("Test_Derived"));
        assertEquals(List.of(List.of("Test_Source"), List.of("Test_Derived")), recorder.updates);
    }

    /** The page's list: current against what the page was last told, key by key. */
    @Test
    public void pageChangeListFollowsWhatThePageWasTold() {
        SettingsManager.addSettingNatively("Test_PageA", "1", "test");
        SettingsManager.addSettingNatively("Test_PageB", "1", "test");
        // Marks both keys as told to the page, so afterwards there are no unnotified changes.
        SettingsManager.refreshPreviousSettings("page told");
        assertFalse(SettingsManager.anyUnnotifiedChanges());

        SettingsManager.addSettingNatively("Test_PageA", "2", "test");
        SettingsManager.addSettingNatively("Test_PageB", "2", "test");
        // Dropping A from the updated keys leaves only B listed, even though A still differs from
        // what the page was told.
        SettingsManager.removeUpdatedKey("Test_PageA");
        assertEquals(List.of("Test_PageB"), SettingsManager.changedKeyList());

        // Setting B back to the told value leaves no unnotified change: B is compared by value
        // against the baseline, and A stays dropped.
        SettingsManager.addSettingNatively("Test_PageB", "1", "test");
        assertFalse(SettingsManager.anyUnnotifiedChanges());
    }

    /** A preference screen writes the file; the named keys are read back into the settings and told. */
    @Test
    public void preferenceScreenChangesAreReadBackFromTheFile() {
        // Stands in for a preference screen writing straight to the file: one key that will be
        // listed and one that will not.
        guiPrefs().edit().putString("Routing_TackPenalty", "#!SL60").putString("Test_Unlisted", "#!SSx").commit();

        // Only the listed keys are read back. A listed key missing from the file is not created,
        // and a key in the file but not listed is ignored.
        SettingsManager.updateSettingsFromGUIChanges(new ArrayList<>(List.of("Routing_TackPenalty", "Test_NotInFile")));

        assertEquals(60L, SettingsManager.getSetting("Routing_TackPenalty"));
        assertFalse(SettingsManager.hasSetting("Test_NotInFile"));
        assertFalse(SettingsManager.hasSetting("Test_Unlisted"));
        assertEquals(List.of(List.of("Routing_TackPenalty")), recorder.updates);
    }

    /** Logout clears the user's settings and session and leaves the free product, observers told once. */
    @Test
    public void logoutClearsTheUsersSettings() {
        SettingsManager.addSettingNatively("User_Email", "sailor@example.com", "test");
        SettingsManager.setSessionId("s-1", "test");
        SettingsManager.setLoggedIn(true, "test", RequestSource.NATIVE);
        SettingsManager.setBillingUserProduct("standard");
        recorder.updates.clear();

        // Clearing removes the email and the session, logs out, sets the product to "free" and the
        // page to "Tables", all in a single observer round.
        ClientSettingsManager.clearUserSettings();

        assertNull(SettingsManager.getSetting("User_Email"));
        assertNull(SettingsManager.getSetting(SettingsManager.getSessionKey()));
        assertFalse(SettingsManager.isLoggedIn());
        assertEquals("free", SettingsManager.getSetting("Billing_UserProduct"));
        assertEquals("Tables", SettingsManager.getCurrentPage());
        assertEquals(1, recorder.updates.size());
        assertTrue(recorder.updates.get(0).contains("User_Email"));
    }
}
