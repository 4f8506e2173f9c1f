/*
 * Watches client settings for changes to per-model departure flags and keeps a derived error
 * setting in step with how many flags are on. A lazily created singleton is added as an observer
 * of ClientSettingsManager through ensureRegistered. Its update method filters the changed keys
 * down to those with the departure prefix and, if any remain, schedules a debounced recount on the
 * main handler. The recount rewrites Routing_ErrorDepartureModelCount from the enabled count and
 * calls DPForecastModelsOptionsSettings.requestNoteRefresh. Each model's flag is stored under the
 * prefix followed by the model name, and setDefaultDepartureModels sets defaults of true for the
 * default set.
 */
package app.session;

import android.os.Handler;
import android.util.Log;

import com.evledor.client.pref.gui.DPForecastModelsOptionsSettings;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import observer.DataObserver;
import observer.DataSubject;

public class DepartureModelObserver implements DataObserver
{
    private final static String TAG = "d";

    private static final String AIFS = "AIFS";
    private static final String ECMWF = "ECMWF";
    private static final String GFS = "GFS";
    private static final String ICON = "ICON";
    private static final String PWA = "PWA";
    private static final String PWE = "PWE";
    private static final String PWG = "PWG";
    private static final String UKMO = "UKMO";

    /**
     * Four entries, matching the count of 4 that updateErrorCount treats as having no error.
     */
    public static List defaultModels = Arrays.asList(PWA, ECMWF, GFS, UKMO);
    /**
     * The order here sets the order of names returned by getEnabledModels.
     */
    public static List allModels = Arrays.asList(PWG, PWE, PWA, ECMWF, GFS, UKMO, ICON, AIFS);
    /**
     * A model's boolean key is this prefix plus its name, for example Routing_DepartureModelGFS;
     * update uses the same prefix to pick out relevant changes.
     */
    private static String departureKeyPrefix = "Routing_DepartureModel";
    /**
     * Shared by getEnabledModels and setDefaultDepartureModels, so reading the flags never
     * overlaps with writing the defaults.
     */
    private final static Object lock = new Object();
    private static DepartureModelObserver instance = null;
    private static boolean instanceSet = false;

    /**
     * Kept in a field so scheduleRecount can remove the very same Runnable before posting it
     * again.
     */
    private final Runnable recountRunnable = () -> { recount(); };

    /**
     * Setup DepartureModelObserver
     */
    private DepartureModelObserver() {}

    /**
     * Each call runs register again, so whether a second call adds a duplicate observer depends on
     * addObserver.
     */
    public static void ensureRegistered() {
        if (null != getInstance()) {
            register();
        }
    }

    private int countEnabledModels() {
        ArrayList<String> enabledModels = getEnabledModels();
        return (null == enabledModels) ? 0 : enabledModels.size();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DepartureModelObserver getInstance() {
        if (null == instance) {
            instance = new DepartureModelObserver();
        }
        instanceSet = (null != instance);
        return instance;
    }

    /**
     * Recount the enabled models and refresh the forecast models settings
     */
    private void recount() {
        // Passes an origin tag so the settings write can be traced back to the debounced recount.
        updateErrorCount(TAG + " recountRunnable");
        DPForecastModelsOptionsSettings.requestNoteRefresh();
    }

    //............................................................................................................................................................
    // Handling of DataObserver (used with DataSubject) interface
    //............................................................................................................................................................

    private static boolean register() {
        String fullTag = TAG + ".register -- ";
        try {
            SettingsChangeNotifier osm = ClientSettingsManager.getInstance();
            // Null singletons are turned into exceptions so that the single catch block logs them
            // and returns false.
            if (null == osm) { throw new FragmentStateException(fullTag + "'osm' getSingleton returned null!"); }
            DepartureModelObserver dms = DepartureModelObserver.getInstance();
            if (null == dms) { throw new FragmentStateException(fullTag + "'dms' getSingleton returned null!"); }
            osm.addObserver(dms);
            return true;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, fullTag + "Problem with Client Settings Manager", e);
            return false;
        }
    }

    @Override /** from DataObserver */
    public String getName() { return TAG; }

    /**
     * Left empty; this observer does not keep a reference to its subject.
     */
    @Override
    public void setSubject(DataSubject dataSubject, com.evledor.mobile.android.pref.mgr.obs.SourceType type) {}

    /** Prevent multiple updates */
    private void scheduleRecount() {
        Handler handler = AppUtils.getMainHandler();
        // With no main handler the change is only logged and no recount takes place.
        if (null == handler) {
            CLogger.log(TAG, Log.ERROR, "scheduleRecount -- handler is null!");
            return;
        }
        // Removing the pending post before posting again folds a burst of changes into one
        // recount: three flags toggled within 100 ms give a single recount 100 ms after the last
        // toggle.
        handler.removeCallbacks(recountRunnable);
        handler.postDelayed(recountRunnable, 100);
    }
    private void recountIfRoutingChanged(ArrayList<String> plainKeys) {
        // Every matching key calls scheduleRecount, but the debounce still yields only one
        // recount.
        for (String key : plainKeys) {
            if (key.startsWith(departureKeyPrefix)) {
                scheduleRecount();
            }
        }
    }

    /** Returns the enabled departure models -- the array list may be empty if none are selected */
    public ArrayList<String> getEnabledModels() {
        ArrayList<String> enabled = new ArrayList<>();
        synchronized (lock) {
            for (String m : (List<String>) allModels) {
                String key = String.format(Locale.US, "%s%s", departureKeyPrefix, m);
                // A model counts only when its key reads true, so with just PWA and GFS on the
                // result is [PWA, GFS].
                if (SettingsManager.getSettingAsBooleanWithConversion(key)) {
                    enabled.add(m);
                }
            }
        }
        return enabled;
    }

    public void setDefaultDepartureModels() {
        synchronized (lock) {
            String methodTag = TAG + ".setDefaultDepartureModels";
            String fullTag = methodTag + " -- ";
            // When shouldPause is true, updates are paused for these writes, and the finally block
            // resumes them even if a write throws.
            final boolean paused = SettingsChangeNotifier.shouldPause();
            try {
                if (paused) {
                    SettingsChangeNotifier.pauseUpdates(fullTag);
                }
                for (String m : (List<String>) allModels) {
                    String key = String.format(Locale.US, "%s%s", departureKeyPrefix, m);
                    // Only the four default models are written; the other four keep their current
                    // values.
                    if (defaultModels.contains(m)) {
                        ClientSettingsManager.setDefaultBoolean(key, true, methodTag, RequestSource.NATIVE);
                    }
                }
                // Recomputes the error flag within this call instead of waiting for a change
                // notification.
                updateErrorCount(fullTag);
            } catch (Exception ex) {
                // Failures are logged at info level and not rethrown.
                CLogger.unconditionalInfoWithThrowable(TAG, fullTag + "problem: ", ex);
            } finally {
                if (paused) {
                    SettingsChangeNotifier.resumeUpdates(fullTag);
                    CLogger.debugTagged(TAG, fullTag + "resumedUpdates (we previously paused them)");
                }
            }
        }
    }

    /** Flags an error unless exactly four departure models are enabled */
    public void updateErrorCount(String origin) {
        int numDepartureModels = countEnabledModels();
        // Three enabled models give true, four give false, and five give true.
        boolean oneOrMoreDisabled = (4 != numDepartureModels);
        SettingsManager.replaceSetting("Routing_ErrorDepartureModelCount", oneOrMoreDisabled, origin, RequestSource.NATIVE);
    }

    @Override /** from DataObserver */
    public void update(com.evledor.mobile.android.pref.mgr.obs.SourceType sourceType, ArrayList<String> changedSettingKeys)
    {
        // Any source other than SETTING throws FragmentStateException.
        if (com.evledor.mobile.android.pref.mgr.obs.SourceType.SETTING != sourceType) {
            throw new FragmentStateException(TAG + ".update -- only knows about SETTINGs");
        }

        // A null or empty key list ends the update without any work.
        int numChanged = (null == changedSettingKeys) ? 0 : changedSettingKeys.size();
        if (0 == numChanged) {
            return;
        }

        ArrayList<String> plainKeys = new ArrayList<>();
        for (int i = 0; i < numChanged; i++) {
            String key = changedSettingKeys.get(i);
            if (key.startsWith(departureKeyPrefix)) {
                String notifier = null;
                // A key may carry a notifier after a caret: Routing_DepartureModelGFS^@none splits
                // into the key Routing_DepartureModelGFS and the notifier @none.
                int split = key.indexOf("^");
                if (-1 != split) {
                    notifier = key.substring(split + 1);
                    key = key.substring(0, split);
                    CLogger.info(TAG, "updatedSettings -- compound key; notifier: " + notifier + " ; key: " + key);
                }
                // Ignore specified update
                if ("@none".equals(notifier)) {
                    CLogger.info(TAG, "updatedSettings -- skipping update for notifier: " + "@none");
                    continue;
                }
                // The same plain key arriving more than once, with or without different notifiers,
                // is kept only once.
                if (!plainKeys.contains(key)) {
                    plainKeys.add(key);
                }
            }
        }
        // Stops here when every key was unrelated or marked @none.
        if (0 == plainKeys.size()) {
            return;
        }

        CLogger.info(TAG, "ClientSettingsManager settings update; 'plain' keys are -- " + plainKeys);
        recountIfRoutingChanged(plainKeys);
    }
}
