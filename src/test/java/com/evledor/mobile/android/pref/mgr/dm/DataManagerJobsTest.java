/*
 * Tests DataManager, the static store of JSON values keyed by name, each with a timestamp in unix
 * seconds and a file per key in the app's files directory. Writes go through the static add
 * methods. The observer registered on ClientDataManager.getInstance2() records each notification
 * round, and a shutdown followed by a startup on that instance reloads the store from the files.
 * The tests cover lookup by key, by key list and by prefix, which writes notify, deletion by null,
 * cleanup at restart, and a value too large for the memory cache.
 */
package com.evledor.mobile.android.pref.mgr.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import observer.DataObserver;
import observer.DataSubject;

/**
 * Data store: DataManager keeps JSON values with their timestamps and answers by key and
 * prefix. The app (GooglePWApp) has started the data manager, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerJobsTest {

    /** Records what the data manager tells it. */
    static class Recorder implements DataObserver {
        /**
         * One entry per notification round, copied so later changes to the passed list do not
         * alter it.
         */
        final List<ArrayList<String>> updates = new ArrayList<>();

        @Override
        public String getName() {
            return "DataManagerJobsTest";
        }

        @Override
        public void setSubject(@NonNull DataSubject subject, @NonNull SourceType type) {
        }

        @Override
        public void update(@NonNull SourceType type, ArrayList<String> list) {
            updates.add(new ArrayList<>(list));
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void observe() {
        ClientDataManager.getInstance2().addObserver(recorder);
    }

    @After
    public void stopObserving() {
        ClientDataManager.getInstance2().removeObserver(recorder);
    }

    /** The job: values kept with their timestamps, answered by key, by key list and by prefix. */
    @Test
    public void keepsJsonValuesWithTimestampsAndAnswersByKeyAndPrefix() throws Exception {
        // Mixes an array value, an object value and a key outside the "L-" prefix, so the prefix
        // query must leave Tides out.
        JSONObject data = new JSONObject("{\"L-101\":[{\"t\":1},{\"t\":2}],\"L-102\":{\"v\":2},\"Tides\":{\"h\":3}}");
        JSONObject times = new JSONObject("{\"L-101\":1700000000,\"L-102\":1700000100,\"Tides\":1700000200}");

        DataManager.addDataWithTimestamps(data, times);

        assertEquals(2, DataManager.getDataAsJSONArray("L-101").getJSONObject(1).getInt("t"));
        assertEquals(2, DataManager.getDataAsJSONObject("L-102").getInt("v"));
        assertEquals(1700000000L, DataManager.getTimestamp("L-101"));
        assertEquals(1700000200L, DataManager.getTimestamp("Tides"));
        ArrayList<String> prefixed = DataManager.getKeysWithPrefix("L-");
        // Sorted first so the check does not depend on the order the prefix query returns.
        Collections.sort(prefixed);
        assertEquals(List.of("L-101", "L-102"), prefixed);
        // A requested key that is missing still appears in the answer as a null value, next to the
        // key that was found.
        JSONObject some = DataManager.getDataAsJSONObject(new JSONArray("[\"Tides\",\"Nothing\"]"), true);
        assertEquals(3, some.getJSONObject("Tides").getInt("h"));
        assertTrue(some.isNull("Nothing"));
    }

    /** A batch is told once, keys with their notifier; same content only moves the timestamp; none given means now; null deletes. */
    @Test
    public void writesTellOnlyNewContentAndNullDeletes() throws Exception {
        long before = System.currentTimeMillis() / 1000L;
        // W-1 comes with a timestamp and W-2 without one, so W-2 is stamped with the current time.
        DataManager.addDataWithTimestamps(new JSONObject("{\"W-1\":{\"a\":1},\"W-2\":[1,2,3]}"),
                new JSONObject("{\"W-1\":1700000000}"));
        assertEquals(1, recorder.updates.size());
        ArrayList<String> told = recorder.updates.get(0);
        Collections.sort(told);
        // Both keys arrive in one round, each with the "^@all" suffix.
        assertEquals(List.of("W-1^@all", "W-2^@all"), told);
        assertTrue(DataManager.getTimestamp("W-2") >= before);
        // getDataCount gives the element count of an array value and -1 for an object value.
        assertEquals(3, DataManager.getDataCount("W-2"));
        assertEquals(-1, DataManager.getDataCount("W-1"));

        // Same content with a later timestamp: the timestamp moves to 1700000500, but no round is
        // sent, so the count stays at one.
        DataManager.addDataWithTimestamp("W-1", new JSONObject("{\"a\":1}"), 1700000500L);
        assertEquals(1700000500L, DataManager.getTimestamp("W-1"));
        assertEquals(1, recorder.updates.size());

        // A JSON null value removes the key, its content and its timestamp.
        DataManager.addDataFromJSON(new JSONObject().put("W-1", JSONObject.NULL));
        assertFalse(DataManager.hasKey("W-1"));
        assertNull(DataManager.getDataString("W-1"));
        assertFalse(DataManager.isValidTimestamp(DataManager.getTimestamp("W-1")));
    }

    /** A restart reads values and timestamps back from the files; expired forecasts and broken files go. */
    @Test
    public void restartKeepsStoredDataAndDropsExpiredAndBrokenFiles() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        DataManager.addDataWithTimestamp("R-keep", new JSONObject("{\"k\":1}"), 1700000000L);
        // F-old is stamped eleven days back and F-recent one day back. Only the older one is
        // dropped at the restart, along with its file.
        DataManager.addDataWithTimestamp("F-old", new JSONArray("[1]"), now - 11 * 86400L);
        DataManager.addDataWithTimestamp("F-recent", new JSONArray("[2]"), now - 86400L);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Two files are written straight into the directory: a half-written JSON under a "~" name,
        // and a well-formed one for a key DataManager never stored. The startup deletes both.
        Files.writeString(new File(dir, "~R-partial").toPath(), "{\"half\":");
        Files.writeString(new File(dir, "R-orphan").toPath(), "{}");

        DataManager dm = ClientDataManager.getInstance2();
        // shutdown must come before startup, so the restart begins from the files alone.
        dm.shutdown();
        dm.startup();

        assertEquals(1, DataManager.getDataAsJSONObject("R-keep").getInt("k"));
        assertEquals(1700000000L, DataManager.getTimestamp("R-keep"));
        assertTrue(DataManager.hasKey("F-recent"));
        assertFalse(DataManager.hasKey("F-old"));
        assertFalse(new File(dir, "F-old").exists());
        assertFalse(new File(dir, "~R-partial").exists());
        assertFalse(new File(dir, "R-orphan").exists());
        assertFalse(DataManager.hasKey("R-orphan"));
    }

    /** A value too big for the memory cache replaces a small one: reads give the new value. */
    @Test
    public void bigValueReplacesCachedSmallOne() throws Exception {
        DataManager.addDataWithTimestamp("B-1", new JSONObject("{\"v\":\"small\"}"), 1700000000L);
        assertEquals("small", DataManager.getDataAsJSONObject("B-1").getString("v"));

        // Three mebibytes of text replace the small cached value. The read must give the new
        // length rather than the small one still in the cache.
        String big = "x".repeat(3 * 1024 * 1024);
        DataManager.addDataWithTimestamp("B-1", new JSONObject().put("v", big), 1700000100L);
        assertEquals(big.length(), DataManager.getDataAsJSONObject("B-1").getString("v").length());
    }
}
