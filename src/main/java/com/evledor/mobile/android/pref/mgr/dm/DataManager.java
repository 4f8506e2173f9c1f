/*
 * Keeps the webapp's data as flat files named by key, each paired with a '.'-prefixed file holding
 * its timestamp in seconds, with an in-memory LruCache in front sized from the device memory
 * class. addData is the main write path: writeFile compares the value with the cache and writes
 * through a '~' temp file and rename under a one-slot queue. The key is then marked dirty and
 * modified, so observers are notified and the webview fragment receives the update. requestData
 * answers webview reads from the files and asks the server for unknown keys. All state is static;
 * startup builds the cache and key list, and shutdown tears them down.
 */
package com.evledor.mobile.android.pref.mgr.dm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.collection.LruCache;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.AppCommon;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewHolder;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.task.BackgroundTask;
import com.evledor.task.BulkServerRequest;

import observer.DataObserver;
import observer.DataSubject;
import observer.ModifiedKey;
import observer.NotifierConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple 'manager' for local data (uses only FLAT FILES) that the webapp uses.
 * <p>
 * Reads & writes JSON 'blobs' from/to the data folder & injects data in bulk into webview
 * </p>
 */
public class DataManager implements DataSubject, DataObserver {

  //
  // Inner classes
  //

  @Keep
  public enum DMDataType {
    /**
     * Kind of stored value, as JSONUtils.getDataType classifies it from the value's first
     * character; getDataAsJSONArray, getDataAsJSONObject and doRequestData parse only when the
     * kind matches, and doRequestData drops UNKNOWN values.
     */
    JSON_OBJECT,
    JSON_ARRAY,
    STRING,
    UNKNOWN
  }

  // ----------------------------------------------------------------------------------


  /**
   * Determines how to request (load) data
   * <p>
   * <code>DIRECT</code> = perform on the calling thread, immediately
   * </p>
   * <p>
   * <code>THREADED</code> = use a spare thread from the threadPool
   * </p>
   */
  private enum RequestMode {
    DIRECT, THREADED
  }


  // ----------------------------------------------------------------------------------

  /**
   * Minimal implementation of the {@link ThreadFactory} interface that simply sets the thread priority of the thread in which the runnable is going to run.
   */
  private static class DMThreadFactory implements ThreadFactory {

    /**
     * Shared by every factory instance, so thread names keep counting up (DMThread#1, DMThread#2,
     * ...) even after the pool is shut down and rebuilt.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();
    private static final String BGTF_TAG = "DMThreadFactory";

    private final int priority;
    private final String namePrefix = "DMThread#";

    public DMThreadFactory(int thePriority) {
      priority = thePriority;
    }

    /**
     * Wraps the task so the priority is set from inside the new thread, because
     * Process.setThreadPriority acts on the calling thread; if setting it fails, the error is
     * logged and the task still runs.
     */
    @Override
    public Thread newThread(Runnable r) {

      // new "Runnable" that "chains" to r.run()
      //
      Runnable chainedRunnable = new Runnable() {
        private final String wrapperRunnable_TAG = "wrapperRunnable";

        @Override
        public void run() {
          try {
            Process.getThreadPriority(0);
            Process.setThreadPriority(priority);
            int threadPriority = Process.getThreadPriority(0);
            CLogger.log(wrapperRunnable_TAG, Log.VERBOSE, "newThread -- priority changed; requested: " + priority + " ; got: " + threadPriority);
          } catch (Exception e) {
            CLogger.logWithPriority(wrapperRunnable_TAG, Log.ERROR, "newThread -- failed to set thread priority!", e);
          }
          r.run();
        }
      };

      // echo name & add handler
      //
      Thread t = new Thread(chainedRunnable);
      t.setName(namePrefix + threadCounter.incrementAndGet());
      // Exceptions escaping the task are logged with the thread name instead of reaching the
      // default handler.
      t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
          CLogger.log(BGTF_TAG, Log.ERROR, t.getName() + " encountered an error: " + e.getMessage());
        }
      });
      CLogger.log(BGTF_TAG, Log.VERBOSE, "DMThreadFactory.newThread -- created new thread: " + t.getName());
      return t;
    }
  }

  // ----------------------------------------------------------------------------------


  //
  // Tags & other 'constants'
  //

  public static final long INVALID_KEY = -1;
  /**
   * A timestamp of 0 passed to addData or writeFile means 'use the current time'; isValidTimestamp
   * treats 0 and anything below it as invalid.
   */
  public static final long INVALID_TS = 0;
  public static final String SILLYTHINGOFNOUSETOANYONE = "SillyThingOfNoUseToAnyone";
  /**
   * Suffixes appended by getKeyInfo: a known key "A" is reported as "A+", an unknown one as "A_".
   */
  public static final String KEYINFO_MISSING = "_";
  public static final String KEYINFO_PRESENT = "+";

  private static final String DATA = "Data";
  /**
   * During a write the data goes first to a file named with this prefix plus the key; any such
   * file found at startup or during orphan cleanup is an unfinished write and is deleted.
   */
  private static final String TMP_FILE_PREFIX = "~";
  private static final String TAG = "DataMgr";
  /**
   * Key that is never trimmed in data dumps and that removeUrlMappings deletes.
   */
  private static final String URLMAP = "PageUrlMappings";
  /**
   * Key watched by handleLocationsChange and deleted when user data is cleared.
   */
  private static final String LOCATIONS = "Locations";
  /**
   * Reserved request key: doRequestData answers it with every known key and its timestamp instead
   * of file contents.
   */
  private static final String GET_DATA_KEYS_KEY = ".";
  private static final String FORECAST_V2KEY_PREFIX = "F-";
  private static final String NOTIFIER_KEY_SEPARATOR = "^";
  /**
   * Notifier meaning every element; addData puts it in place of a null notifier, and
   * receivedDataForWebview turns it back into null before injecting.
   */
  private static final String NOTIFIER_ALL = "@all";
  /**
   * File that removeOrphanedFiles leaves alone even though it has no timestamp companion.
   */
  private static final String SENTRY_ERROR_REQUESTS = "unsent_requests";

  private static final int TEST_KEEP_ALIVE_TIME = 0;
  private static final int KEEP_ALIVE_TIME = 30;
  private static final int DATA_FORMAT_V1 = 1; // no longer supported!
  private static final int DATA_FORMAT_V2 = 2; // same file location, but using separate timestamp files
  private static final int DATA_FORMAT_V3 = 3; // same file location, but using file attribute to store timestamp
  private static final int EXPECTED_OBSERVERS = 3; // used for sanity logging (if greater --> warn)
  private static final int DEFAULT_BUFFER_SIZE = 8_192; // 8KB
  /**
   * Temp data files are written through a 16 KB buffer (2 × 8,192 bytes); timestamp files use the
   * plain 8 KB size.
   */
  private static final int OUTPUT_STREAM_BUFFER_SIZE = DEFAULT_BUFFER_SIZE * 2;
  /**
   * removeExpiredForecasts checks keys with the "F-" prefix only when the app version code is
   * above this value.
   */
  private static final int LAST_FORECAST_V1KEY_VERSION = 208;
  /**
   * addKeyIfNew runs removeExpiredForecasts once its count of new keys passes this value, that is
   * on the 21st new key after startup or after the previous cleanup.
   */
  private static final int mKeyIncrementBeforeCleanup = 20;
  /**
   * Caller tag used by writeFile when it reads the on-disk timestamp; it makes getTSFileTimestamp
   * skip readFile's wait-for-write check and keeps logTimestamp silent.
   */
  private static final String SET_WRITE_CHECK = "set-check";
  private static final String USERFCSTKEYS = "UserForecastKeys";

  private static final boolean DUMP_ON_INIT = false;
  private static final boolean DUMP_ON_ADD = false;
  private static final boolean DUMP_ON_REQUEST = false;
  private static final boolean DUMP_ON_WIPE = true;
  private static final boolean FC_DEBUG = false;
  private static final int FC_LOG_LEVEL = 2;
  private static final String FC_TAG = "FileCache";

  private static final int TRIM_DISPLAY_AT = 200; // max length for data output during dump

  private static final boolean CONCURRENT_TESTS_ENABLED = false;
  private static final boolean TEST_WITH_SLEEP = true;

  private static final boolean TS_LOG_NULL_KEYS = true;

  private static final boolean TS_READ_CHECK_FILE_EXISTENCE = false;
  private static final boolean TS_READ_CHECK_TIMESTAMP_EXISTENCE = false;
  private static final boolean TS_WRITE_CONFIRM_TS_READ = false;
  /**
   * 10 × 24 × 60 × 60 = 864,000 seconds; a forecast whose timestamp is older than now minus this
   * is deleted.
   */
  private static final long mTenDaysInSeconds = 10 * 24 * 60 * 60;
  private static final String TS_FILE_PREFIX = ".";// used with timestamp files in data format v2
  private static final String DATAMGR_PATH = "Data";

  //
  // Fields
  //
  private static final List<DataObserver> observers = new ArrayList<>();

  /**
   * Guards observers and notifyPending; when both this and modifiedLock are taken, modifiedLock is
   * held first, because notifyObserversIfChanged calls notifyObservers from inside it.
   */
  private static final Object observersLock = new Object();

  /**
   * Holds at most one key. writeFile puts its key before writing the temp file and removes it
   * afterwards, so concurrent writes run one at a time, and readFile waits while the head of this
   * queue equals the key it wants.
   */
  private static final LinkedBlockingQueue<String> writeQueue = new LinkedBlockingQueue<String>(1);
  private static String locnPrefix = "Locn";
  private static int writeRetries = 4;
  /**
   * Keys that currently have a data file. The set is filled from the directory at startup and by
   * addData, and emptied by initialize and shutdown; membership decides whether readFile goes to
   * disk and whether doRequestData serves a key.
   */
  private static final CopyOnWriteArraySet<String> keys = new CopyOnWriteArraySet<>();
  /**
   * Entries of the form key^notifier whose content changed and which still need injecting into the
   * webview; updateDataForWebview only copies them, and clearDirtyKeys or initialize empties them.
   */
  private static final CopyOnWriteArrayList<String> dirtyKeys = new CopyOnWriteArrayList<>();
  private static boolean keysInitialized = false;
  private static int cleanupCounter = 0;
  /**
   * Fixed at DIRECT, so requestData serves requests on the caller's thread; the thread pool is
   * built only on the THREADED path.
   */
  private static final RequestMode requestMode = RequestMode.DIRECT;
  /** Keys modified since the observers were last notified.
   */
  private static final CopyOnWriteArrayList<ModifiedKey> modifiedKeys = new CopyOnWriteArrayList<>();
  /**
   * Guards modifiedKeys; notifyObserversIfChanged also holds it while observer callbacks run.
   */
  private static final Object modifiedLock = new Object();
  /**
   * While true, addData records changes but leaves notifying to the bulk caller, which notifies
   * once after its loop.
   */
  private static boolean batchMode = false;
  /**
   * When false, addToModifiedList and notifyObserversIfChanged return without doing anything, so a
   * bulk load with notify off queues no observer updates.
   */
  private static boolean rememberModifications = true;

  /**
   * Built during class initialization, and its constructor runs initialize() at this point. Only
   * fields declared above this line hold their initial values then; fields below keep what
   * initialize() assigned unless they have initializers of their own (dataFormat has none, so it
   * keeps DATA_FORMAT_V2).
   */
  private static final DataManager instance = new DataManager();
  private static final Object dumpLock = new Object();
  /**
   * Set by startup and cleared by shutdown; startup returns at once while it is true.
   */
  private static volatile boolean initialized;
  /**
   * addData pushes changed keys into the webview only while this is true; startup sets it, and
   * shutdown and removeAllObservers clear it.
   */
  private static boolean started;
  private static String dataRoot;

  /**
   * Selects how timestamps are stored: V2 uses '.'-prefixed files, V3 uses the data file's
   * last-modified time.
   */
  private static int dataFormat;
  /**
   * Null before startup and after shutdown; readers copy it to a local before use, and fromCache
   * rebuilds it when it finds it null.
   */
  private static volatile FileCacheHolder fileCache = null;

  /**
   * Single result slot shared by all callers: each writeFile call resets and refills it, and
   * addData reads it straight after its own writeFile call.
   */
  private static final WriteStatus writeResult = new WriteStatus();
  /**
   * Set just before notifyObservers is called and consumed by it, so a notifyObservers call with
   * nothing pending returns at once.
   */
  private static boolean notifyPending;

  private static final BlockingQueue<String> pendingQueue = new LinkedBlockingQueue<String>();

  static {
    // Returns the instance that the field initializer above has already built.
    getInstance();
  }

  private static boolean nativeLogging;

  private static volatile BlockingQueue<Runnable> threadPoolQueue;
  private static volatile ThreadPoolExecutor threadPool;
  /**
   * Cache limit counted in characters, because FileCacheHolder sizes each entry by its string
   * length; it stays zero until initFileCache runs.
   */
  private static int cacheSize;

  //
  // Constructors
  //

  protected DataManager() {
    // initialized is still false during class initialization, so the instance built there runs
    // initialize(); startup sets the flag only later.
    if (!initialized) {
      initialize();
    }
  }

  //
  // Private API
  // -----------------------------------------------------------------

  private static synchronized FileCacheWriteResult replaceIfChanged(String key, String dataStr) {
    // Stores dataStr in the file cache under key and reports how it compares with the cached text.
    // A null dataStr evicts the key (REMOVED), and a string longer than a quarter of cacheSize is
    // evicted instead (TOO_BIG). Otherwise the cache put returns the old value, giving SAME or
    // DIFFERENT. With no cache it returns INVALID_SETUP, which writeFile handles like a change.
    long timingStart = System.currentTimeMillis();

    FileCacheHolder lookupCache = fileCache;
    if (null == lookupCache) {
      CLogger.log(FC_TAG, Log.WARN, "replaceIfChanged -- cache is null! Key: " + key);
      return FileCacheWriteResult.INVALID_SETUP;
    }

    // A null dataString means that the caller wants to delete the file
    boolean newString = (null == dataStr);

    if (newString) {
      removeFromCache(key);
      logTiming(timingStart, "replaceIfChanged -- WRITE: " + key, 1, "remove-from-file-cache");
      return FileCacheWriteResult.REMOVED;
    }

    int sLen = dataStr.length();
    // Example: with a 2 MB cache (2,097,152 characters counted) the limit is 524,288 characters; a
    // 600,000-character value is not cached and returns TOO_BIG, and writeFile still writes it to
    // disk.
    if (cacheSize / 4 < sLen) { // dataStr length must be <= 25% of the cache size
      CLogger.log(FC_TAG, Log.ERROR, "replaceIfChanged -- key: " + key + " is too big to cache (>25%; causes cache churn).");
      removeFromCache(key);
      return FileCacheWriteResult.TOO_BIG;
    }

    // CACHE CONTENT INSPECTION
    String prvData = lookupCache.write(key, dataStr);
    return Objects.equals(prvData, dataStr) ? FileCacheWriteResult.SAME : FileCacheWriteResult.DIFFERENT;
  }


  /**
   * (Re)initializes the key state and the data format; may be called multiple times.
   */
  private static void initialize() {
    // Empties the key state and sets the timestamp format. It does not rescan the files directory,
    // so keys stays empty until initializeKeysFromFiles runs from startup.
    CLogger.debugTagged(TAG, "init -- (Re)Initializing DataManger...");

    resetKeyState();

    CLogger.log(TAG, Log.VERBOSE, "DataManager path: " + getDataPath());
    // dataFormat is set before upgradeToVersion, so that call finds both formats equal and deletes
    // nothing.
    dataFormat = DATA_FORMAT_V2;
    upgradeToVersion(DATA_FORMAT_V2);

    dirtyKeys.clear();
    keysInitialized = false;

    CLogger.debugTagged(TAG, "init -- DONE\n\n");
  }


  /**
   * Clears the start flag.
   */
  private static void clearStartedFlag() {
    started = false;
  }

  /**
   * Returns the {@link File} for the data file with the specified <code>fileName</code>.
   *
   * @param fileName {@link String} filename (not a path).
   * @return Returns the {@link File} for the data file with the specified <code>fileName</code>.
   */
  private static File fileFor(String fileName) {
    return FileUtils.getFilesDirFile(fileName);
  }

  private static void upgradeToVersion(int newFormat) {
    // Moving to V2 from another format tries to delete every regular file in the files directory
    // and forgets all keys; a move to any other format only records the new value.
    if (newFormat != dataFormat) {
      if (DATA_FORMAT_V2 == newFormat) {
        CLogger.debugTagged(TAG, "upgradeToVersion -- upgrading to DATA_FORMAT_V2 (deleting all data)");
        removeAllFiles();
        keys.clear();
      }
      dataFormat = newFormat;
    }
  }

  private static boolean hasFileCache() {
    return fileCache != null;
  }

  private static boolean isFileCacheMissing() {
    return fileCache == null;
  }

  /**
   * To be called when the initial set of keys has been added from existing files.
   *
   * @return Returns whether any timestamp files were found.
   */
  private static boolean initializeKeysFromFiles() {
    // Registers one key per regular file name in the files directory. '~' temp files are deleted,
    // '.' timestamp files are skipped but noted, and other names are added. Returns whether any
    // timestamp file was seen, a result startup does not use. It runs while keysInitialized is
    // false, so adding keys here does not trigger forecast cleanup.
    CLogger.debugTagged(TAG, "initializeKeysFromFiles -- setting up key list from existing files");
    File userFilesDir = getContext().getFilesDir();

    if (userFilesDir.isDirectory()) {
      File[] files = userFilesDir.listFiles();
      if (files != null) {
        // Starts from the total entry count and subtracts temp and timestamp files; directories
        // are not subtracted, so a directory in the folder makes the counts differ and only
        // produces a warning.
        int expectedKeys = files.length;
        int countedKeys = 0;
        boolean timestamps = false;
        for (File file : files) {
          if (file == null || !file.isFile()) {
            continue;
          }
          String key = file.getName();

          CLogger.debugTagged(TAG, " ... found this (potential) key: " + key);

          if (key.startsWith(TMP_FILE_PREFIX)) { // Partial file write which was never completed. Can't be sure data is good. Drop it.
            removeFile(key);
            expectedKeys--;
          } else if (key.startsWith(TS_FILE_PREFIX)) {
            expectedKeys--;
            timestamps = true;
          } else if (addKeyIfNew(key)) {
            CLogger.info(TAG, "initializeKeysFromFiles -- file available: " + key);
            countedKeys++;
          } else {
            CLogger.warn(TAG, "initializeKeysFromFiles -- this key is not unique: " + key);
          }
        }
        if (expectedKeys != countedKeys) {
          CLogger.warn(TAG, "initializeKeysFromFiles -- expected number of files does not match what we found");
        }
        return timestamps;
      }
      return false;
    }
    CLogger.error(TAG, "initializeKeysFromFiles -- could not find parent directory");
    return false;
  }

  /**
   * Removes the file with the specified <code>fileName</code> from the data file store.
   *
   * @param fileName {@link String} filename (not a path).
   * @return Returns whether the file was removed.
   */
  private static boolean removeFile(String fileName) {
    // Deletes the file (recursively, through FileUtils) and then evicts its cache entry, also when
    // deletion reports failure; returns false on failure or when an exception is caught before
    // deletion finishes.
    boolean removed = false;
    try {
      removed = FileUtils.deleteRecursively(fileFor(fileName));
      if (!removed) {
        CLogger.log(TAG, Log.ERROR, "DataMgr.removeFile -- FAILED to remove file; name: " + fileName);
      }
      removeFromCache(fileName);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "DataMgr.removeFile -- problem: ", e);
    }
    return removed;
  }


  private static Context getContext() {
    Context context = EvleDorApp.getAppContext();
    if (context == null) {
      CLogger.warn(TAG, "WARNING: getContext -- returned null!");
    }
    return context;
  }

  private static void addDataFromJSON(JSONObject o, boolean notify) {
    // Stores each top-level member of o as its own key, with timestamp 'now', source NATIVE and a
    // null notifier that addData turns into '@all'. Batch mode holds observer notification until
    // the loop ends. With notify false, modification tracking is also switched off so nothing is
    // queued for observers, and the earlier setting is restored afterwards.
    Iterator<String> iter;
    try {
      iter = o.keys();
      String key;
      boolean rememberSave = rememberModifications;

      if (!notify) {
        setRememberModifications(false);
      }
      setBatchMode(true);
      while (iter.hasNext()) {
        key = iter.next();
        addData(key, o.get(key), INVALID_TS, RequestSource.NATIVE, null);
      }
      setBatchMode(false);
      setRememberModifications(rememberSave);

      if (notify) {
        notifyObserversIfChanged();
      }
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "problem in addDataFromJSON", e);
    }
  }

  private static boolean isBatchMode() {
    return batchMode;
  }

  private static ThreadPoolExecutor getThreadPool() {

    if (null == threadPoolQueue) {
      threadPoolQueue = new LinkedBlockingQueue<>();
    }

    if (null == threadPool) {
      threadPool = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, TimeUnit.SECONDS, threadPoolQueue, new DMThreadFactory(-8));
    }
    return threadPool;
  }

  private static void shutdownThreadPool() {
    // Drops queued tasks, interrupts a running one and nulls both fields, so the next
    // getThreadPool call builds a fresh pool.
    if (null != threadPoolQueue) {
      threadPoolQueue.clear();
    }
    threadPoolQueue = null;
    if (null != threadPool) {
      threadPool.shutdownNow();
      threadPool.purge();
    }
    threadPool = null;
  }

  private static boolean isVerboseLogging() {
    return false;
  }

  public static void logTiming(long startMs, String what, int thresholdMs, Object ob) {
    // Logs only when the elapsed time exceeds thresholdMs: with threshold 5, a 5 ms call is silent
    // and a 6 ms call is logged. logTimingDefault passes -1, so its calls log even at 0 ms.
    long finish = System.currentTimeMillis();
    long totalTime = finish - startMs;

    if (thresholdMs >= totalTime) {
      return;
    }

    CLogger.log(TAG, Log.VERBOSE, "time: " + what + " == " + totalTime + " msec " + ((ob == null) ? "" : ob.toString()));
  }

  private static boolean enqueueWrite(String key) throws InterruptedException {
    // put blocks while another key occupies the single slot, so a second writer waits until the
    // first writer's removeFromWriteQ; an interrupt while waiting surfaces as InterruptedException
    // in writeFile.
    writeQueue.put(key); // wait until we can write
    return true;
  }

  private static void resetKeyState() {
    // Zeroing cleanupCounter means the next forecast cleanup waits for 21 fresh keys.
    keysInitialized = false;
    cleanupCounter = 0;
    keys.clear();
    dirtyKeys.clear();
  }

  private static void logTimestamp(String caller, String key, long ts) {

    // Stays silent for the write-check and dump callers, which read timestamps for many keys in a
    // row.
    if (SET_WRITE_CHECK.equals(caller) || DumpTask.TAG.equals(caller)) {
      return;
    }

    CLogger.debugTagged(TAG, "logTimestamp(" + caller + ") -- key: " + key + " ; ts: " + ts);
  }

  protected static void removeData(String key) {
    // Deletes the data file, its '.' timestamp file when the format is V2, and the key; failures
    // are logged, not thrown.
    try {
      removeFileAndTimestamp(key);
      removeKey(key);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "problem in removeData: ", e);
    }
  }

  private static boolean addKeyIfNew(String key) {
    // Returns true only for a key not yet in keys. After startup, each new key increments
    // cleanupCounter, and the 21st one triggers removeExpiredForecasts and resets the count.
    // During the startup scan the && short-circuits, so the counter does not move.
    if (!keys.contains(key)) {
      if (keysInitialized) {
        CLogger.debugTagged(TAG, "addKeyIfNew -- Adding this key: " + key);
      }
      keys.add(key);
      if (keysInitialized && ((++cleanupCounter) > mKeyIncrementBeforeCleanup)) { // clean up expired keys from time to time
        CLogger.debugTagged(TAG, "addKeyIfNew -- attempting cleanup as more than " + keys.size() + " keys...");
        removeExpiredForecasts();
        cleanupCounter = 0;
      }
      return true;
    } // end add

    return false;
  }

  protected static boolean fileExists(String fileName) {
    // Null or empty names give false with a warning; otherwise the result is true only for an
    // existing regular file, and false on any exception.
    if ((null == fileName) || (0 == fileName.length())) {
      CLogger.warn(TAG, "DataMgr.fileExists -- 'filename' should not be null/empty!");
      return false;
    }

    try {
      File file = fileFor(fileName);
      return (null != file) ? file.isFile() : false;
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "DataMgr.fileExists -- problem: ", e);
    }
    return false;
  }

  private static void removeFileAndTimestamp(String key) {
    removeFile(key);

    if (DATA_FORMAT_V2 == dataFormat) {
      removeFile(TS_FILE_PREFIX + key);
    }
  }

  private static void removeKey(String key) {

    // A missing key only logs a warning; removeAllFiles calls this for timestamp and temp file
    // names too, which are never keys.
    if (!keys.remove(key)) {
      CLogger.log(TAG, Log.WARN, "removeKey -- FAILED to removed key: " + key);
      return;
    }
    CLogger.log(TAG, Log.DEBUG, "removeKey -- removed key: " + key);
  }

  private static void removeExpiredForecasts() {
    // Scans every file name in the files directory and hands two kinds of name to
    // checkForecastForRemoval: names starting with "F-" when the version code is above 208, and
    // names whose characters 1 to 7 read "orecast". A version code that cannot be read counts as
    // 0, which disables the first kind.
    CLogger.debugTagged(TAG, " - removeExpiredForecasts() -- looking for expired forecast data to delete...");

    File userFilesDir = getContext().getFilesDir();
    String key;
    long versionCode;
    try {
      versionCode = AppUtils.getVersionCodeAsLong();
    } catch (Exception e) {
      CLogger.error(TAG, "removeExpiredForecasts -- failed to convert version code to int");
      versionCode = 0;
    }

    if (userFilesDir.isDirectory()) {
      File[] files = userFilesDir.listFiles();
      if (files != null) {
        for (File file : files) {
          key = file.getName();
          if (versionCode > LAST_FORECAST_V1KEY_VERSION && key.startsWith(FORECAST_V2KEY_PREFIX)) {
            checkForecastForRemoval(key);
          }

          try {
            // Example: "Forecast_12" gives substring(1, 8) = "orecast" and is checked; a name
            // shorter than 8 characters throws and is skipped by the catch.
            if ("orecast".equals(key.substring(1, (1 + "orecast".length())))) {
              checkForecastForRemoval(key);
            }
          } catch (IndexOutOfBoundsException e) {
            CLogger.debugWithThrowable(TAG, "removeExpiredForecasts -- key not long enough (ignoring)", e);
          }
        }
      }
    }
    CLogger.debugTagged(TAG, " - removeExpiredForecasts() -- done");
  }

  private static void checkForecastForRemoval(String key) {
    // Removes the key's data when its stored timestamp is more than ten days old. Example: ts
    // 1,000,000 with now 2,000,000 gives 2,000,000 − 864,000 = 1,136,000 > 1,000,000, so it is
    // removed; a missing timestamp (0) only logs.
    long ts = getFileTimestamp(key, "checkForecastForRemoval");
    if (0 < ts) {
      long nowSec = System.currentTimeMillis() / 1000L;
      if (((nowSec - mTenDaysInSeconds) > ts)) {
        CLogger.debugTagged(TAG, "... found expired forecast (" + ts + ") with key: " + key);
        removeData(key);
      }
    } else {
      CLogger.debugTagged(TAG, "checkForecastForRemoval() -- file with key: " + key + " does not exist");
    }
  }

  private static void removeObsoleteData() {
    // Deletes the SILLYTHINGOFNOUSETOANYONE key and then any unpaired data or timestamp files.
    removeData(SILLYTHINGOFNOUSETOANYONE);
    removeOrphanedFiles();
  }

  private static void removeOrphanedFiles() {
    // Runs for formats above V1 and pairs each data file with its '.' timestamp file. A data file
    // without one, or a timestamp file without data, is deleted and its key forgotten. Directories
    // and the unsent_requests file are skipped; '~' temp files are deleted outright.
    if (DATA_FORMAT_V1 < dataFormat) { // files only!

      File userData = getContext().getFilesDir();
      if (null != userData) {
        boolean hasUserData_path = userData.isDirectory();
        ArrayList<String> fileKeys = new ArrayList<>();
        ArrayList<String> fileKeysFromTs = new ArrayList<>();
        String msg;
        CLogger.log(TAG, Log.VERBOSE, "DataMgr.removeOrphanedFiles -- checking for orphans:");
        if (hasUserData_path) {
          File[] filesToInspect = userData.listFiles();
          if (filesToInspect != null) {
            for (File file : filesToInspect) {
              String key = file.getName();
              CLogger.debugTagged(TAG, " ... checking this key: " + key);
              if (!file.isFile()) {
                CLogger.debugTagged(TAG, " ... ^ Not a file. Skipping!");
              } else if (SENTRY_ERROR_REQUESTS.equals(key)) {
                CLogger.debugTagged(TAG, " ... ^ Sentry error request. Skipping this!");
              } else if (key.startsWith(TMP_FILE_PREFIX)) { // Partial file write which was never completed. Drop it.
                removeFile(key);
              } else if (key.startsWith(TS_FILE_PREFIX)) {
                fileKeysFromTs.add(key.substring(1));
              } else {
                fileKeys.add(key);
              }
            } //end-for
          }
        }

        // Data without timestamps, and timestamps without data
        //
        ArrayList<String> mDataKeys = new ArrayList<>(fileKeys);
        ArrayList<String> noTs = new ArrayList<>(fileKeysFromTs);
        for (int i = 0, sz = fileKeysFromTs.size(); i < sz; i++) {
          String k = fileKeysFromTs.get(i);
          if (fileKeys.contains(k)) {
            noTs.remove(k);
            mDataKeys.remove(k);
          }
        }

        for (int i = 0, sz = mDataKeys.size(); i < sz; i++) {
          String k = mDataKeys.get(i);
          msg = "DataMgr.removeOrphanedFiles -- removing orphaned data, key: ";
          CLogger.log(TAG, Log.WARN, msg + k);
          removeFile(k);
          removeKey(k);
        }
        for (int i = 0, sz = noTs.size(); i < sz; i++) {
          String k = noTs.get(i);
          msg = "DataMgr.removeOrphanedFiles -- removing orphaned timestamp, key: ";
          CLogger.log(TAG, Log.WARN, msg + k);
          removeFile(TS_FILE_PREFIX + k);
          removeKey(k);
        }

        CLogger.log(TAG, Log.VERBOSE, "DataMgr.removeOrphanedFiles -- checking for orphans: DONE");
      }
    }
  }

  /**
   * Returns the cached text, or null on a miss. When no cache exists it logs, rebuilds the cache
   * through reinitFileCache and returns null, leaving the caller's own rules to decide whether
   * disk is read; later reads use the new cache.
   */
  protected static synchronized String fromCache(String key) {
    long timingStart = System.currentTimeMillis();
    synchronized (DataManager.class) {
      FileCacheHolder lookupCache = fileCache;
      if (null != lookupCache) {
        String dataStr = lookupCache.read(key);
        logTiming(timingStart, "fromCache -- READ: " + key, 1, "read-time-from-cache");
        return dataStr;
      }
    }
    CLogger.log(FC_TAG, Log.WARN, "fromCache -- cache is null! Key: " + key);
    reinitFileCache();
    return null;
  }

  private static synchronized void removeFromCache(String key) {
    // Evicts key through FileCacheHolder.fetch, which removes and returns the entry; the returned
    // value serves only the log line. A null cache or a null key just logs.
    FileCacheHolder lookupCache = fileCache;
    if (null == lookupCache) {
      CLogger.log(FC_TAG, Log.WARN, "removeFromCache -- cache is null! Key: " + key);
      return;
    }

    if (null == key) {
      CLogger.log(FC_TAG, Log.ERROR, "removeFromCache -- key cannot be null!");
      return;
    }

    try {
      CLogger.log(FC_TAG, Log.DEBUG, "removeFromCache -- DELETE: " + key + " -- cached? " + (null != lookupCache.fetch(key)));
    } catch (Exception e) {
      CLogger.logWithPriority(FC_TAG, Log.ERROR, "removeFromCache -- problem: ", e);
    }
  }

  private static boolean removeFromWriteQ(String key) {
    // If the key is no longer queued, the whole queue is cleared so later writers are not left
    // blocked behind a stale entry.
    boolean removed = writeQueue.remove(key);
    if (!removed) {
      CLogger.log(TAG, Log.ERROR, "removeFromWriteQ -- FAILED ... key: " + key + "; clearing queue as recovery");
      writeQueue.clear();
    }
    return removed;
  }

  private static synchronized boolean initFileCache() {
    // Creates the cache only when none exists; with a cache present it returns true at once.
    // Returns false when the context is missing or creation throws.
    CLogger.log(FC_TAG, Log.ERROR, "initFileCache -- starting...");
    boolean setupOk = hasFileCache();
    if (!setupOk) {
      try {
        Context context = getContext();
        if (null == context) {
          throw new FragmentStateException("initFileCache -- context is null!");
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        int memClass = am.getMemoryClass();
        // The limit is one eighth of the memory class in bytes, at least 2 MB, and is compared
        // with string lengths. Example: memory class 192 gives 192 × 1,048,576 / 8 = 25,165,824;
        // memory class 8 gives 1,048,576, raised to 2,097,152.
        memClass = (1024 * 1024 * memClass) / 8;
        memClass = Math.max(memClass, (1024 * 1024 * 2)); // at least 2MB
        cacheSize = memClass;

        CLogger.log(FC_TAG, Log.VERBOSE, "initFileCache -- creating cache of size: " + cacheSize);
        fileCache = new FileCacheHolder(cacheSize);
        CLogger.log(FC_TAG, Log.ERROR, "initFileCache -- *** cache setup; " + fileCache + " ***");

        setupOk = hasFileCache();
      } catch (Exception e) {
        CLogger.logWithPriority(FC_TAG, Log.ERROR, "initFileCache -- problem creating filecache: ", e);
      }
    }
    if (!setupOk) {
      CLogger.log(FC_TAG, Log.ERROR, "initFileCache -- setup FAILED!");
    }
    return setupOk;
  }

  public static synchronized void dumpCacheInfo() {
    if (isFileCacheMissing()) {
      CLogger.log(FC_TAG, Log.ERROR, "dumpCacheInfo -- cache is null!");
      return;
    }
    CLogger.unconditionalInfo(FC_TAG, "dumpCacheInfo -- *** " + fileCache + " ***");
  }

  private static synchronized void cleanupCache() {
    // Detaches the cache first so new readers see null, then disposes it; dispose marks the holder
    // so a reader still holding it gets null results.
    FileCacheHolder cache = fileCache;
    fileCache = null;
    boolean dumped = false;
    if (null != cache) {
      cache.dispose();
      dumped = true;
    }
    int statusLevel = dumped ? Log.DEBUG : Log.ERROR;
    String msg = dumped ? ("evicted entries, then destroyed filecache") : "filecache did not exist!";

    CLogger.log(FC_TAG, statusLevel, "cleanupCache -- " + msg);
  }

  protected static synchronized void reinitFileCache() {
    getInstance();
    initFileCache();
  }

  private static String readFile(String key, boolean skipSanityCheck) {
    // Returns a key's text from the cache, else from disk. Unless skipSanityCheck is set, it first
    // waits, polling every 10 ms, while the head of the write queue is this key, so a read does
    // not catch an unfinished write. On a cache miss, disk is read only for '.' timestamp names,
    // known keys, or when no cache exists; other keys return null. A disk read goes back into the
    // cache, and a missing file evicts the entry.
    String caller = TAG + ".readFile(" + key + ", " + skipSanityCheck + ") -- ";
    long timingStart = System.currentTimeMillis();
    boolean doCheck = !skipSanityCheck;
    boolean isBeingWritten = doCheck && TextUtils.equals(writeQueue.peek(), key);
    String dataStr;
    long start;

    if (isBeingWritten) { // wait for the write to complete
      start = System.currentTimeMillis();
      CLogger.log(TAG, Log.VERBOSE, caller + "About to sleep");
      long wait = 10;
      while (isBeingWritten) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
          // keep waiting
        }
        isBeingWritten = TextUtils.equals(writeQueue.peek(), key);
      }

      logTimingDefault(start, caller, "writing is complete");
    }

    dataStr = fromCache(key);
    if (null != dataStr) {
      logTiming(timingStart, caller + "(CACHE)", 5, key);
      return dataStr;
    }
    // Element isn't in cache. Only read from disk if it is a timestamp or a 'known' key (or there is no cache).
    logTiming(timingStart, caller + "(CACHE-MISS)", 5, key);
    if ((null == fileCache) || key.startsWith(TS_FILE_PREFIX) || keys.contains(key)) {

      dataStr = readDiskFile(key);
      replaceIfChanged(key, dataStr);
      logTiming(timingStart, caller + "(total)", 5, key);
      return dataStr;

    } else {

      CLogger.log(TAG, Log.VERBOSE, caller + "not a known key. Ignoring");
      return null;
    }
  }

  private static String readDiskFile(String key) {
    // A missing file gives null; bytes are decoded with the platform default charset, and read
    // errors give null after logging.
    File file = fileFor(key);
    if (!file.exists()) {
      return null;
    }
    String dataStr = null;
    try {
      byte[] bytes = FileUtils.readFileBytes(file);
      dataStr = new String(bytes);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "problem in readDiskFile -- ", e);
    }
    return dataStr;
  }

  /**
   * Attempts to persist (save) the provided <code>dataObj</code> to a flat file with the specified <code>filename</code>; the outcome is recorded in
   * <code>writeResult</code>.
   *
   * @param filename {@link String} the name (NOT path) of the file.
   * @param dataObj the contents of the file; <code>null</code> removes the file.
   * @param timeInSecs the timestamp to set; 0 means 'now'.
   * @return "False" if the filename is invalid; otherwise returns "true".
   */
  private static boolean writeFile(String filename, Object dataObj, long timeInSecs) {
    // Compares the new text with the cache before touching disk. SAME skips the write but counts
    // as done, and REMOVED deletes the data, its timestamp file and the key. DIFFERENT, TOO_BIG
    // and INVALID_SETUP write the text to '~' plus the name and rename it over the data file, one
    // writer at a time through the write queue. writeResult finally receives the on-disk
    // timestamp, whether content changed, and whether the step succeeded.
    WriteStatus status = writeResult;
    if (null == status) {
      throw new IllegalStateException("writeFile -- mWriteResult was null!");
    }

    status.reset();

    // Names starting with '{' or '[' look like JSON text passed as the key; nothing is written and
    // writeResult stays reset.
    if ((null == filename) || filename.startsWith("{") || filename.startsWith("[")) {
      CLogger.log(TAG, Log.ERROR, "writeFile -- bad filename: " + filename + " ; NOT WRITING!");
      return false;
    }
    long fileTimeInSecs;
    // Example: timeInSecs 0 with the clock at 123,456,789 ms becomes 123,456 seconds.
    if (0 == timeInSecs) {
      fileTimeInSecs = System.currentTimeMillis() / 1000L;
      CLogger.debugTagged(TAG, "writeFile -- timestamp was 0; allocating timestamp of timeInSecs=" + timeInSecs);
    } else {
      fileTimeInSecs = timeInSecs;
    }

    boolean fileWritten = false;
    boolean succeeded = false;
    boolean contentChanged = false;
    FileCacheWriteResult cacheResult;

    try {
      String dataStr = (null == dataObj ? null : dataObj.toString());
      cacheResult = replaceIfChanged(filename, dataStr);

      if (FileCacheWriteResult.SAME == cacheResult) {
        CLogger.log(TAG, Log.DEBUG, "writeFile -- ** content same for key: " + filename + " **");
        fileWritten = true;
        succeeded = true;

      } else if (FileCacheWriteResult.REMOVED == cacheResult) {
        // removeData also evicts the cache entry and deletes the '.' file, so the timestamp read
        // further down returns 0; no new timestamp is written because fileWritten stays false.
        removeData(filename);
        succeeded = true;

      } else if (FileCacheWriteResult.INVALID_KEY == cacheResult) {
        throw new IllegalStateException("writeFile -- key was null!");

      } else if (FileCacheWriteResult.INVALID_CODE == cacheResult) {
        throw new IllegalStateException("writeFile -- invalid code/state");

      } else if (null == dataStr) {
        throw new FragmentSetupException("'dataStr' is unexpectedly null!");

      } else {
        contentChanged = true;
        try {
          File tmpFile = fileFor(TMP_FILE_PREFIX + filename);
          try {
            // Blocks until no other write holds the queue; the matching removeFromWriteQ in the
            // finally frees it even when writing fails.
            enqueueWrite(filename); // wait until we can write
            try (FileOutputStream fos = new FileOutputStream(tmpFile);
                 BufferedOutputStream tmpFileStream = new BufferedOutputStream(fos, OUTPUT_STREAM_BUFFER_SIZE)) {
              tmpFileStream.write(dataStr.getBytes());
              tmpFileStream.flush();
            }
            // Renaming the finished temp file over the target leaves the data file holding either
            // the old or the new text; if the process dies before this point, the leftover '~'
            // file is deleted at the next startup.
            fileWritten = tmpFile.renameTo(fileFor(filename)); // tmp to dst
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            CLogger.logWithPriority(TAG, Log.WARN, "writeFile -- Interrupted acquiring write lock for: " + filename, e);
          } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "writeFile -- Unexpected write failure for: " + filename, e);
          } finally {
            removeFromWriteQ(filename);
          }
        } finally {
          // writeResult.fileWritten is filled from succeeded, so it ends up true after a real
          // write, after unchanged content, or after a removal, and false when this write or
          // rename failed.
          succeeded = fileWritten;
        }
      }

      // Only set the timestamp when it has changed
      long onDiskTimestamp = getFileTimestamp(filename, SET_WRITE_CHECK);
      if (fileWritten && onDiskTimestamp != fileTimeInSecs) {
        CLogger.debugTagged(TAG, "writeFile -- setting last modified to (sec): " + timeInSecs);
        setFileTimestamp(filename, fileTimeInSecs);
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "writeFile -- Problem writing data file: ", e);
    }

    try {
      long onDiskTimestamp = getFileTimestamp(filename, "writeFile");
      writeResult.record(onDiskTimestamp, contentChanged, succeeded);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "writeFile -- problem: ", e);
    }

    // Returns false only for a rejected name; callers learn the outcome of the write from
    // writeResult.
    return true;
  } // end writeFile logic

  /**
   * Reports whether there are changed keys that have not yet been cleared.
   *
   * @return Returns whether there are any dirty keys.
   */
  public static boolean hasWebviewPending() {
    // dirtyKeys is emptied only by clearDirtyKeys and initialize, so this stays true after
    // injection until one of them runs.
    return dirtyKeys.size() != 0;
  }

  public static void notifyObserversIfChanged() {
    // Does nothing while modifications are not remembered or none are queued. Otherwise it
    // notifies while holding modifiedLock, so other threads calling addToModifiedList wait until
    // the observers have returned and the list is cleared.
    if (!rememberModifications) {
      return;
    }

    synchronized (modifiedLock) {
      if (0 >= modifiedKeys.size()) {
        return;
      }
      notifyChangeForObservers();
    }

  }

  public static boolean loadJSONData(String resourceName, String name) {
    // Reads an asset's text and stores it whole under name: text starting with '[' is parsed as an
    // array, anything else as an object. Empty text, an empty array or object, or a parse error
    // leaves the store unchanged and returns false. Success means addData did not throw, not that
    // a file was written.
    boolean success = false;
    Context context = getContext();

    try {
      String data;

      CLogger.log(TAG, Log.DEBUG, "DataMgr.loadJSONData -- reading from: " + resourceName);
      data = FileUtils.loadAssetText(context, resourceName);
      if ((null == data) || (0 == data.length())) {
        CLogger.log(TAG, Log.WARN, "DataMgr.loadJSONData -- FAILED to read from: " + resourceName);
      } else {
        if (data.startsWith("[")) {
          CLogger.debugTagged(TAG, "DataMgr.loadJSONData -- attempting to load a JSON Array...");
          JSONArray jsonArray = new JSONArray(data);
          if (0 != jsonArray.length()) {

            try {
              addData(name, jsonArray, INVALID_TS, RequestSource.NATIVE, null);
              success = true;
            } catch (Exception e) {
              CLogger.errorWithThrowable(TAG, "DataMgr.loadJSONData -- problem adding data: ", e);
            }
            CLogger.debugTagged(TAG, "DataMgr.loadJSONData -- done");
          } else {
            CLogger.warn(TAG, "DataMgr.loadJSONData -- WARNING: no data for: " + resourceName);
          }
        } else {
          CLogger.debugTagged(TAG, "DataMgr.loadJSONData -- attempting to load a JSON Object...");
          JSONObject object = new JSONObject(data);
          if (0 != object.length()) {

            try {
              addData(name, object, INVALID_TS, RequestSource.NATIVE, null);
              success = true;
            } catch (Exception e) {
              CLogger.errorWithThrowable(TAG, "DataMgr.loadJSONData -- problem adding data: ", e);
            }
            CLogger.debugTagged(TAG, "DataMgr.loadJSONData -- done");
          } else {
            CLogger.warn(TAG, "WARNING: no data for: " + resourceName);
          }
        }
      }
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "DataMgr.loadJSONData -- problem adding: " + resourceName, e);
    }

    CLogger.info(TAG, "DataMgr.loadJSONData -- " + (success ? "successfully" : "FAILED to") + " read from file: " + resourceName);

    return success;
  }

  protected static boolean loadJSONFile(String filename) {
    return loadJSONData(filename, filename);
  }

  /**
   * Returns the path to the Data Manager's root level directory.
   *
   * @param create boolean Whether or not to create the data manager data directory.
   * @return Returns a {@link File} object representing the path to the Data Manager's root level directory (which may not exist).
   */
  protected static File getDataManagerRoot(boolean create) {
    // Builds the managers path plus "/Data/", stores it in dataRoot, and creates the directory
    // only when create is true. The File is returned whether or not the directory exists, and
    // exceptions are rethrown after logging.
    File dir;
    boolean exists;
    try {
      AppCommon.getInstance();
      String rootPath = AppCommon.getManagersPath();
      String sep = File.separator;
      dataRoot = rootPath + sep + DATA + sep;
      dir = new File(dataRoot);
      exists = dir.exists();
      if (!exists && create) {
        exists = dir.mkdirs();
      }
    } catch (Exception e) {
      CLogger.debugWithThrowable(TAG, "getDataManagerRoot -- problem setting up DataMgr path/directories", e);
      throw e;
    }

    if (!exists) {
      StringBuilder msg = new StringBuilder();

      msg.append("getDataManagerRoot -- ");
      msg.append("DM path is not set!");

      CLogger.log(TAG, Log.DEBUG, msg.toString());
    }
    return dir;
  }

  /**
   * Returns the path to the Data Manager's data files.
   *
   * @return Returns a {@link String} representing the path to the Data Manager's data directory, or <code>null</code> if there was a problem.
   */
  protected static String getDataPath() {
    try {
      // Returns null when building the root path throws.
      File dataManagerRoot = getDataManagerRoot(false);
      return (null != dataManagerRoot) ? dataManagerRoot.getPath() : getContext().getFilesDir().getPath();
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "path -- problem: ", e);
    }

    return null;
  }

  private static void removeAllFiles() {
    // Tries to delete every regular file in the files directory, timestamp and temp files
    // included, and forgets each name as a key; directories are left. toRemove stays above zero
    // when a deletion failed, which is only logged.
    File directory = getContext().getFilesDir();
    if (directory.isDirectory()) {
      File[] children = directory.listFiles();
      if (children != null) {
        int toRemove = children.length;
        for (File f : children) {
          String toRemain = f.getName();
          if (!f.isFile()) {
            CLogger.debug("removeAllFiles -- skipping as not a file: " + toRemain);
          } else {
            if (!removeFile(toRemain)) {
              continue;
            }
            removeKey(toRemain);
          }
          toRemove--;
        }
        if (0 != toRemove) {
          CLogger.debugTagged(TAG, "removeAllFiles -- Didn't delete all the files!");
        }
      }
    }
  }

  private static void notifyChangeForObservers() {
    // Marks a notification as pending before calling notifyObservers, which returns at once unless
    // the flag is set.
    notifyPending = true;
    DataManager singleton = getInstance();
    if (null == singleton) {
      CLogger.log(TAG, Log.ERROR, "notifyChangeForObservers -- getSingleton returned null!");
      return;
    }

    singleton.notifyObservers();
  }

  /**
   * Resets the modified key list.
   * <p>
   * WARNING: This should be done only once the observers have been notified of the pending changes.
   */
  private static void resetModifiedList() {
    synchronized (modifiedLock) {
      modifiedKeys.clear();
    }

    CLogger.debugTagged(TAG, "resetModifiedList -- Reset modified key list");
  }

  public static void addToDirtyKeys(String key) {
    // Skips an entry already present, so the same key changed by two notifiers appears twice, once
    // per notifier.
    if (!dirtyKeys.contains(key)) {
      dirtyKeys.add(key);
    }
  }

  private static void dumpAllData() {
    dumpAllData(null);
  }

  /**
   * Dumps all the data to the log (in the background), if logging is enabled.
   *
   * @param logID reason for the dump; may be <code>null</code>.
   */
  public static void dumpAllData(String logID) {
    // Records the logging state in nativeLogging, which logAllData checks again when the dump task
    // runs; nothing is dumped while logging is off.
    nativeLogging = CLogger.isLoggingEnabled();
    if (!nativeLogging) {
      CLogger.unconditionalInfo(DATA, "dumpAllData -- logging either not enabled, or setup yet. Exiting.");
      return;
    }

    try {
      if (null != logID) {
        CLogger.debugTagged(DATA, "dumpAllData -- dumping data; reason: " + logID);
      }
      (new DumpTask()).execute();
    } catch (Exception e) {
      CLogger.warnWithThrowable(DATA, "problem dumping settings: ", e);
    }

  }

  /**
   * Logs every key with its data, size and timestamp.
   *
   * @param trim whether to trim (and unescape) the data that is logged.
   */
  private static void logAllData(boolean trim) {
    // Logs four lines per known key: its value, its length in characters, its timestamp and a
    // separator. Unless the key is PageUrlMappings, values are cut to 200 characters and
    // backslashes removed, with the data label marked '-trunc' or '-unesc'. Example: a
    // 500-character value shows its first 200 characters tagged '-trunc', and if those contain a
    // backslash the tag becomes '-trunc-unesc'. Any exception is rethrown as
    // FragmentSetupException.
    String caller = DumpTask.TAG;
    try {
      if (!nativeLogging) {
        CLogger.unconditionalInfo(TAG, "allData -- native logging not setup & enabled. Won't log!");
        return;
      }

      ArrayList<String> sortedKeys = keysWithPrefix(keys, null);
      String k, v, extra;
      int count = sortedKeys.size(), dLen, maxLen;
      long ts;

      CLogger.unconditionalInfo(TAG, "allData -- currently there are " + count + " keys");
      for (int i = 0; i < count; i++) {
        k = sortedKeys.get(i);
        String fmt = "|%3d| %-18s\t%s";
        CLogger.log(caller, Log.INFO, String.format(Locale.US, fmt, (i + 1), "Info for key:", k));

        v = readFileForKey(k);
        dLen = (v == null) ? 0 : v.length();
        if (null == v) {
          v = "-null-";
        }

        ts = getFileTimestamp(k, caller);
        if (!URLMAP.equals(k) && trim) {
          maxLen = Math.min(TRIM_DISPLAY_AT, v.length());
          extra = (TRIM_DISPLAY_AT == maxLen) ? "-trunc" : "";
          String trimmed = v.substring(0, maxLen);
          int startData = trimmed.length();
          v = trimmed.replace("\\", "");
          extra = (v.length() != startData) ? (extra + "-unesc") : extra;
        } else {
          extra = "";
        }

        fmt = "|%3d| (data%-12s)\t%s";
        CLogger.log(caller, Log.INFO, String.format(Locale.US, fmt, (i + 1), extra, v));
        fmt = "|%3d| (size)%-12s\t%s";
        CLogger.log(caller, Log.INFO, String.format(Locale.US, fmt, (i + 1), "", dLen));
        fmt = "|%3d| (time)%-12s\t%s";
        CLogger.log(caller, Log.INFO, String.format(Locale.US, fmt, (i + 1), "", ts));
        fmt = "|%3d| ---";
        CLogger.log(caller, Log.INFO, String.format(Locale.US, fmt, (i + 1)));
      }
      dumpCacheInfo();
      CLogger.info(TAG, "allData -- dump complete");
    } catch (Exception e) {
      throw new FragmentSetupException("allData -- problem dumping data" + e.getMessage());
    }
  }

  protected static PWGWebViewFragment getWebviewFragment() {
    // Returns null, with a log line, when the holder has no fragment or throws; callers treat null
    // as 'no webview to inject into'.
    WebViewHolder holder = WebViewHolder.getInstance();
    PWGWebViewFragment webFrag;
    try {
      webFrag = holder.getWebViewFragment();
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "getWebviewFragment -- " + "Unable to get webviewFragment", e);
      webFrag = null;
    }
    if (null == webFrag) {
      CLogger.info(TAG, "getWebviewFragment -- " + "webFrag is null [webview may not currently exist?]");
    }
    return webFrag;
  }

  private static void receivedDataForWebview(JSONObject dataItems, JSONObject timestamps, String requestOrTimestamp, RequestSource source, String notifier) {

    // '@all' is converted back to a null notifier for the fragment.
    notifier = NOTIFIER_ALL.equals(notifier) ? null : notifier;

    int keyCount = (null == dataItems) ? 0 : dataItems.length();
    int tstampCount = (null == timestamps) ? 0 : timestamps.length();

    boolean countMismatch = (keyCount != tstampCount);
    if (countMismatch) {
      CLogger.log(TAG, Log.ERROR, "receivedDataForWebview -- checking item counts: 'dataItems' and 'timestamps' do not match! YIKES!");
    }
    // When the counts differ or no data was given, each timestamp name missing from dataItems is
    // added with JSON null. Example: data {A} with timestamps {A, B} becomes {A, B: null}; data
    // names absent from timestamps are left as they are.
    if ((0 == keyCount) || countMismatch) {
      String msg = (0 == keyCount) ? "'values' was empty!" : "count of keys & timestamps do not match";
      msg += " ; attempting to fix based on timestamps";
      CLogger.log(TAG, Log.WARN, "receivedDataForWebview -- " + msg);
      JSONArray timestampNames = timestamps.names(); // trusts the timestamps!
      int tsSize = (null == timestampNames) ? 0 : timestampNames.length();
      String key;
      for (int i = 0; i < tsSize; i++) {
        try {
          key = timestampNames.getString(i);
          if ((null != key) && (null == dataItems.opt(key))) {
            dataItems.put(key, JSONObject.NULL);

          }
        } catch (Exception e) { // log & continue
          CLogger.logWithPriority(TAG, Log.ERROR, "receivedDataForWebview -- problem repairing dataItems/Timestamps", e);
        }
      }
    }

    PWGWebViewFragment webFrag = getWebviewFragment();
    if (webFrag != null) {
      CLogger.debugTagged(TAG, "receivedDataForWebview -- about to inject stuff...");
      // Hands both objects to the fragment; with no fragment the data is dropped after logging.
      webFrag.inject_receivedData(dataItems, timestamps, requestOrTimestamp, source, notifier);
    } else {
      final String msg = "receivedDataForWebview -- no webview to inject into! Can't notify...";
      CLogger.log(TAG, Log.ERROR, msg);
    }
  }

  // ----------------------------------------------------------------------------------

  public static void logTimingDefault(long startMs, String what, Object ob) {
    logTiming(startMs, what, -1, ob);
  }

  private static void addToModifiedList(String fName, Long timestampInSeconds) {

    // Queues fName with a time in milliseconds for observers: timestampInSeconds × 1000 when
    // given, else the current time. addData passes its timeInSecs boxed, so a change with
    // timestamp 0 is queued with time 0 rather than now; 1,234 s becomes 1,234,000 ms.
    if (!rememberModifications) {
      CLogger.log(TAG, Log.ERROR, "addToModifiedList -- NOT remembering modification! Is this right?");
      return;
    }

    synchronized (modifiedLock) {

      if (!modifiedKeys.contains(fName)) {
        long millis;
        long changedWhen = System.currentTimeMillis();
        if (null != timestampInSeconds) {
          millis = timestampInSeconds * 1000L;
        } else {
          millis = changedWhen;
        }
        modifiedKeys.add(new ModifiedKey(fName, millis));

        CLogger.info(TAG, "addToModifiedList -- Adding this key: " + fName);
      }
    }
  }

  public static JSONArray getDataAsJSONArray(String key) {
    // Returns null for missing or empty data and when JSONUtils does not classify the first
    // character as an array; a parse failure is logged and also gives null.
    String dataStr = getDataString(key);
    JSONArray dataJArray = null;
    boolean hasData = (null != dataStr) && (0 < dataStr.length());

    try {
      if (hasData) {
        String firstChar = dataStr.substring(0, 1);
        if (DMDataType.JSON_ARRAY == JSONUtils.getDataType(firstChar)) { // reduces some json exceptions
          dataJArray = new JSONArray(dataStr);
        }
      } else {
        CLogger.debugTagged(TAG, "getDataAsJSONArray -- no data for key: " + key);
      }
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "problem in getDataAsJSONArray", e);
    }
    return dataJArray;
  }

  public static JSONObject getDataAsJSONObject(String key) {
    // Returns null for missing or empty data and when JSONUtils does not classify the first
    // character as an object; a parse failure is logged and also gives null.
    String dataStr = getDataString(key);
    JSONObject jObject = null;
    boolean hasData = ((null != dataStr) && (0 < dataStr.length()));

    try {
      if (hasData) {
        String firstChar = dataStr.substring(0, 1);
        if (DMDataType.JSON_OBJECT == JSONUtils.getDataType(firstChar)) { // reduces some json exceptions
          jObject = new JSONObject(dataStr);
        }
      } else {
        CLogger.debugTagged(TAG, "getDataAsJSONObject #1 -- no data for key: " + key);
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "getDataAsJSONObject #1 -- problem: ", e);
    }
    return jObject;
  }

  /**
   * Returns the data for each of the specified keys, keyed by key.
   *
   * @param keyArray {@link JSONArray} of keys.
   * @param includeMissing whether unknown keys are included (as JSON null).
   * @return Returns a {@link JSONObject} with the data, or <code>null</code> if <code>keyArray</code> is <code>null</code>.
   */
  public static JSONObject getDataAsJSONObject(JSONArray keyArray, boolean includeMissing) {
    // Collects each known key's value, tried first as an object and then as an array; a known key
    // whose text is neither, such as a plain string, becomes JSON null. Unknown keys appear as
    // JSON null only when includeMissing is true. A non-string element makes the cast throw, which
    // is logged, and the members gathered so far are returned.
    JSONObject result = null;
    if (null == keyArray) {
      return null;
    }
    System.currentTimeMillis();
    try {
      result = new JSONObject();
      int len = keyArray.length();
      for (int i = 0; i < len; i++) {
        String key = (String) keyArray.get(i);
        if (null != key) {
          if (hasKey(key)) {
            JSONObject jObject = getDataAsJSONObject(key);
            if (null != jObject) {
              result.put(key, jObject);
            } else {
              JSONArray jArray = getDataAsJSONArray(key);
              if (null != jArray) {
                result.put(key, jArray);
              } else {
                CLogger.log(TAG, Log.ERROR, "getDataAsJSONObject #2 -- >>> no 'data' for key: " + key);
                result.put(key, JSONObject.NULL);
              }
            }
          } else if (includeMissing) {
            result.put(key, JSONObject.NULL);
          }
        }
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "getDataAsJSONObject #2 -- problem", e);
    }
    return result;
  }

  /**
   * Returns all the data keys, optionally checking that a file exists for each key.
   *
   * @param checkDataExists whether to check that each key has a file.
   * @return Returns keys (never <code>null</code>).
   */
  private static JSONArray getDataKeys(boolean checkDataExists) {
    // Snapshots keys into a JSONArray. With checkDataExists, the first key without a file throws
    // inside the try; the exception is only logged, and the full snapshot is still returned.
    JSONArray allKeys = null;
    try {
      allKeys = JSONUtils.toJSONArrayFromSet(keys);
      if (checkDataExists) {
        int sz = (null != allKeys) ? allKeys.length() : 0;
        String key;
        CLogger.debugTagged(TAG, "getDataKeys #1 -- keys to validate: " + sz);
        for (int i = 0; i < sz; i++) {
          key = (String) allKeys.get(i);
          if (!fileExists(key)) {
            throw new FragmentSetupException("getDataKeys #1 -- No file for key: " + key);
          }
        }
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "getDataKeys #1 -- validate(" + checkDataExists + "): ", e);
    }

    allKeys = (null != allKeys) ? allKeys : new JSONArray();
    return allKeys;
  }

  private static JSONObject getDataKeysAndTimestamps() {
    // Answers the reserved '.' request: each known key mapped to its stored timestamp, or an empty
    // object when there are no keys or on error.
    JSONObject noKeys = new JSONObject();
    try {
      JSONArray dataKeys = getDataKeys();
      int arrLen = dataKeys.length();
      if (0 < arrLen) {
        return getTimestampsAsJSON(dataKeys);
      } else {
        CLogger.info(TAG, "getDataKeysAndTimestamps -- there are no keys!");
        return noKeys;
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "problem in getDataKeysAndTimestamps: ", e);
    }
    return noKeys;
  }

  private static void setRememberModifications(boolean val) {
    if (!val) {
      CLogger.log(TAG, Log.ERROR, "rememberModifications -- setting to false!?");
    }
    rememberModifications = val;
  }

  private static void setBatchMode(boolean flag) {
    batchMode = flag;
  }

  private static ArrayList<String> keysWithPrefix(CopyOnWriteArraySet<String> allKeys, String prefix) {
    // A null prefix selects every key, otherwise the keys starting with prefix; the result follows
    // the set's insertion order.
    if ((null == allKeys)) {
      return null;
    }

    ArrayList<String> keysFoundWithPrefix = new ArrayList<>();
    boolean shouldInclude;

    for (String key : keys) {
      if (null == prefix) { // no prefix means to include all the keys
        shouldInclude = true;
      } else {
        shouldInclude = key.startsWith(prefix);
      }
      if (shouldInclude) {
        keysFoundWithPrefix.add(key);
      }
    }

    return keysFoundWithPrefix;
  }

  public static ArrayList<String> getKeysWithPrefix(String prefix) {
    if (null == keys) {
      return null;
    }

    return keysWithPrefix(keys, prefix);
  }

  /**
   * Returns keys that exist in the specified <code>origKeys</code> list and that have the specified <code>prefix</code>.
   * <p>
   * e.g. "L-" will return only keys beginning with "L-". Note that a null/empty list or prefix returns <code>null</code>.
   * </p>
   *
   * @param origKeys list of keys to filter.
   * @param prefix a {@link String} that is the prefix of the keys to be found and returned in the collection.
   * @return Returns keys that exist in the specified <code>origKeys</code> list and that have the specified <code>prefix</code>.
   */
  public static ArrayList<String> keysWithPrefixInKeyList(CopyOnWriteArrayList<String> origKeys, String prefix) {
    // A non-empty list with no matching key gives an empty list, not null.
    int sz = (null != origKeys) ? origKeys.size() : 0;
    if (0 == sz) {
      CLogger.debugTagged(TAG, "keysWithPrefixInKeyList -- keys is null/empty. Exiting...");
      return null;
    }
    if ((null == prefix) || (0 == prefix.length())) {
      CLogger.debugTagged(TAG, "keysWithPrefixInKeyList -- prefix is null/empty. Exiting...");
      return null;
    }

    ArrayList<String> keysFoundWithPrefix = new ArrayList<>();

    String tmpKey;
    for (int i = 0; i < sz; i++) {
      try {
        tmpKey = origKeys.get(i);
        if (tmpKey.startsWith(prefix)) {
          keysFoundWithPrefix.add(tmpKey);
        }
      } catch (Exception e) {
        CLogger.errorWithThrowable(TAG, "problem in keysWithPrefixInKeyList", e);
      }
    }
    return keysFoundWithPrefix;
  }

  /**
   * Returns each of the specified keys with a suffix that tells whether the key is known.
   *
   * @param keyArray {@link JSONArray} of keys.
   * @return Returns the keys, each followed by {@link #KEYINFO_PRESENT} or {@link #KEYINFO_MISSING}.
   */
  public static ArrayList<String> getKeyInfo(JSONArray keyArray) {
    // Example: ["A", "B"] with only A known gives ["A+", "B_"].
    ArrayList<String> info = new ArrayList<>();
    if (null != keyArray) {
      int len = keyArray.length();
      for (int i = 0; i < len; i++) {
        String key = keyArray.optString(i, null);
        if (null != key) {
          if (hasKey(key)) {
            info.add(key + KEYINFO_PRESENT);
          } else {
            info.add(key + KEYINFO_MISSING);
          }
        }
      }
    }
    return info;
  }

  /**
   * Returns the number of keys remembered.
   *
   * @return Returns an int value for the number of keys remembered.
   */
  public int getKeyCount() {
    if (null == keys) {
      return 0;
    }
    return keys.size();
  }

  public static int getDataCount(String key) {
    // -2 for a null key, -1 when the data is missing or not a JSON array, otherwise the array
    // length (0 for "[]").
    if (null == key) {
      return -2;
    }
    JSONArray arr = getDataAsJSONArray(key);
    if (null == arr) {
      return -1;
    }
    return arr.length();
  }


  /** Requests data for the JSONArray of specified keys; the data is injected into the webview.

   @param jsonArrKeys <code>JSONArray</code> of keys to request.
   */
  public static void requestData(final JSONArray jsonArrKeys) {
    // Null or empty key arrays are rejected with a log. In DIRECT mode the request is served on
    // the calling thread; the THREADED branch posts the same work to the single-thread pool and
    // prepares a Looper on that thread first.
    int sz = (null != jsonArrKeys) ? jsonArrKeys.length() : 0;

    if (0 == sz) {
      CLogger.log(TAG, Log.ERROR, "requestData -- no keys requested. Exiting!");
      return;
    }

    final long timingStart = System.currentTimeMillis();

    if (RequestMode.DIRECT == requestMode) {

      doRequestData(jsonArrKeys);
      logTiming(timingStart, "requestData -- " + requestMode, 1, jsonArrKeys.toString());
      return;
    }

    Runnable r = new Runnable() {
      private static final String TAG = "R-requestData";

      @Override
      public void run() {
        if (null == Looper.myLooper()) {
          Looper.prepare();
        }

        doRequestData(jsonArrKeys);
        String name = "requestData -- " + requestMode;
        logTimingDefault(timingStart, name, "Requested keys: " + String.valueOf(jsonArrKeys));
      }
    };

    ThreadPoolExecutor exec = getThreadPool();
    if (null == exec) {
      CLogger.log(DataManager.TAG, Log.ERROR, "requestData -- Failed to get threadpool!");
      return;
    }

    try {
      exec.execute(r);

    } catch (RejectedExecutionException rejx) {
      CLogger.logWithPriority(TAG, Log.ERROR, "requestData -- Rejected adding task to pool: ", rejx);

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "requestData -- Failed to add task to pool: ", e);

    }
  }


  private static void doRequestData(JSONArray jsonArrKeys) {
    // Builds one reply for the webview: dataResult maps each requested key to its value or JSON
    // null, and timestamps maps it to its stored seconds or 0. The first loop answers unknown keys
    // with null and timestamp 0 and queues them for the server; the second loop reads known keys
    // and parses each by its first character. An exception outside the per-key guards, such as the
    // debug-build one for non-JSON data, abandons the whole reply.
    try {
      int sz = jsonArrKeys.length();
      String key;
      JSONObject dataResult = new JSONObject();
      JSONObject timestamps = new JSONObject();
      ArrayList<String> tmpKeys = JSONUtils.toStringArrayList(jsonArrKeys);
      JSONArray serverKeys = new JSONArray();
      try {
        // Unknown keys are answered with JSON null and timestamp 0 and dropped from tmpKeys, so
        // the second loop sees only known keys and the reserved key. remove() drops just the first
        // copy of a repeated key.
        for (int i = 0; i < sz; i++) { // unknown keys get a null value
          key = jsonArrKeys.optString(i);
          if ((null != key) && !GET_DATA_KEYS_KEY.equals(key) && !keys.contains(key)) {
            tmpKeys.remove(key);
            serverKeys.put(key);
            try {
              if (isVerboseLogging()) {
                CLogger.log(TAG, Log.VERBOSE, "doRequestData -- [1] NO data for key: " + key + " ; index[" + i + "]");
              }
              dataResult.put(key, JSONObject.NULL);
              timestamps.put(key, 0);
            } catch (Exception e) {
              CLogger.log(TAG, Log.ERROR, "doRequestData -- " + " problem putting item &/or ts for key: " + key);
            }
          }
        }
      } catch (Exception e) {
        CLogger.logWithPriority(TAG, Log.ERROR, "doRequestData -- problem #1", e);
      }

      String data;
      boolean includeKey;
      for (int i = 0, szKeys = tmpKeys.size(); i < szKeys; i++) {
        key = tmpKeys.get(i);
        boolean reservedKey = GET_DATA_KEYS_KEY.equals(key);
        boolean knownKey = keys.contains(key);

        if (!reservedKey && !knownKey) {
          CLogger.log(TAG, Log.VERBOSE, "doRequestData -- WARNING: appear not to have remembered this key!? " + key);
        }

        // The reserved key and keys absent from keys are not read from disk.
        data = (!reservedKey && knownKey) ? readFileForKey(key) : null;
        int len = ((null == data) ? 0 : data.length());
        includeKey = true;
        boolean noData;
        if (!reservedKey && (null == data)) {
          dataResult.put(key, JSONObject.NULL);
          if (isVerboseLogging()) {
            CLogger.log(TAG, Log.VERBOSE, "doRequestData -- [2] data does NOT EXIST for key: " + key + " ; index[" + i + "]");
          }
          noData = true;
        } else if (!reservedKey) {

          DMDataType dType = JSONUtils.getDataType(data.substring(0, 1));

          if (DMDataType.JSON_OBJECT == dType) {
            try {
              dataResult.put(key, new JSONObject(data));
            } catch (JSONException e) {
              CLogger.unconditionalInfo(TAG, "doRequestData -- Cannot convert data into a JSONObject... Giving up! " + e.getMessage());
              // A value that fails to parse is left out of both dataResult and timestamps.
              includeKey = false;
            }
          } else if (DMDataType.JSON_ARRAY == dType) {
            try {
              dataResult.put(key, new JSONArray(data));
            } catch (JSONException e) {
              CLogger.unconditionalInfo(TAG, "doRequestData -- Cannot convert data into a JSONArray... Giving up! " + e.getMessage());
              includeKey = false;
            }
          } else if (DMDataType.STRING == dType) {
            dataResult.put(key, data);
          } else {
            if (AppUtils.isDebuggable(EvleDorApp.getAppContext())) {
              throw new FragmentStateException("doRequestData -- got a request for data that is not JSON... Unsupported!?");
            }
            // In release builds a value of unknown kind is likewise left out; debug builds throw,
            // which ends the whole request in the outer catch.
            includeKey = false;
          }
          noData = false;
        } else { // reservedKey

          // The reserved '.' key gets the map of all keys to timestamps and the current time;
          // includeKey is false so that time is not replaced by a file timestamp.
          JSONObject keysAndTs = getDataKeysAndTimestamps();
          dataResult.put(GET_DATA_KEYS_KEY, keysAndTs);
          timestamps.put(GET_DATA_KEYS_KEY, System.currentTimeMillis() / 1000L);
          noData = false;
          includeKey = false;
        }
        if (includeKey) {
          // Keys with no data report 0; others report their stored timestamp, for example 1234
          // when the '.' file holds "1234".
          long ts = noData ? 0L : getFileTimestamp(key, "doRequestData");
          timestamps.put(key, ts);
          if (isVerboseLogging() && !noData) {
            CLogger.log(TAG, Log.VERBOSE, "doRequestData -- data for key: " + key + " ; index[" + i + "] ; size: " + len + " ; ts: " + ts);
          }
        }
      } // for requested data

      receivedDataForWebview(dataResult, timestamps, "doRequestData", RequestSource.BRIDGE, NOTIFIER_ALL);
      // Keys not held here are asked of the server; what it holds is stored and reaches the page as updated data.
      if (serverKeys.length() > 0) {
        new BulkServerRequest(serverKeys).execute();
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "doRequestData -- Problem getting data; keys: " + jsonArrKeys, e);
    }
  }


  /** Adds or updates data with the specified key, data, and timestamp.
   <P>
   Notifies observers (unless in batch mode) and the webview if the content changed.

   @param key <code>String</code> unique key that identifies the data.
   @param data <code>Object</code> that is the data.
   @param timeInSecs The time at which the data was last changed.
   @param source <code>RequestSource</code> value that indicates where the request is coming from.
   @param notifier {@link String} that identifies the element which initiated the request.
   @see DataManager#notifyObserversIfChanged
   */
  public static void addData(String key, Object data, long timeInSecs, RequestSource source, String notifier) {
    // Steps run in order: the GeoLocation special case, conversion to text, the Locations check
    // against the old value, then writeFile. After a successful write the key is registered. If
    // the content changed, key^notifier is marked dirty and modified, observers are notified
    // outside batch mode, and the webview gets the update once startup has run.
    String keyWithNotifier = key;

    boolean isPageUrlMapping = URLMAP.equals(key);
    boolean isLocations = LOCATIONS.equals(key);
    // For GeoLocation objects, a new value carrying "request" while the stored value has "coords"
    // is still stored, and 50 ms later a copy of the old stored value with "resubmit" set to true
    // is added through the main handler. A new value carrying "resubmit" is dropped without
    // storing when the stored value already has "coords".
    if (("GeoLocation").equals(key)) {
      if (data instanceof JSONObject) {
        JSONObject jsonObject = (JSONObject) data;
        JSONObject oldData = getDataAsJSONObject(key);

        if (jsonObject.has("request")) {
          if (oldData != null && oldData.has("coords")) {

            JSONObject finalData;

            try {
              finalData = new JSONObject(oldData.toString()).put("resubmit", true);
            } catch (JSONException e) {
              CLogger.logWithPriority(TAG, Log.ERROR, "addData -- problem creating replacement: ", e);
              finalData = null;
            }

            if (finalData != null) {
              final JSONObject resubmitData = finalData;
              Runnable resubReq = new Runnable() {
                @Override
                public void run() {
                  addData("GeoLocation", resubmitData, 0L, RequestSource.NATIVE, NOTIFIER_ALL);
                }
              };
              Handler handler = AppUtils.getMainHandler();
              if (handler != null) {
                handler.postDelayed(resubReq, 50L);
              }
            }
          }
        } else if (jsonObject.has("resubmit") && oldData != null && oldData.has("coords")) {
          return;
        }
      }
      CLogger.log(TAG, Log.WARN, "addData -- updating key: " + key + "-> " + data);
    }
    // From here on notifier is non-null, so dirty and modified entries made below always carry a
    // '^notifier' suffix.
    notifier = (null == notifier) ? NOTIFIER_ALL : notifier;

    String valueStr = null;
    try {
      String val = (null == data) ? null : data.toString();
      // JSONObject.NULL prints as "null", so a JSON null value, the string "null" or a null object
      // leaves valueStr null and writeFile deletes the key.
      if (!"null".equals(val)) {
        valueStr = val;
      }
    } catch (NullPointerException e) {
      CLogger.debugTagged(TAG, "dataObject is null! (not an error)");
    } catch (Exception eOther) {
      CLogger.debugWithThrowable(TAG, "Unable to convert dataObj to string ; dataObject is null? " + (data == null), eOther);
    }

    // Runs before the write so it still sees the old Locations value.
    handleLocationsChange(key, data);

    try {
      // The file timestamps are used as the definitive timestamp authority.
      long currentSaveTS = getFileTimestamp(key, "addData");
      // The branch runs for a written file, unchanged content or a delete, since
      // writeResult.fileWritten is true for each; a failed write or a rejected name goes to the
      // failure log below.
      if (writeFile(key, valueStr, timeInSecs) && writeResult.fileWritten) {

        long onDiskTS = writeResult.timestamp;
        // Conflict example: stored 100, requested 200, and the disk still reads 100 after the
        // write, so the timestamp update did not take effect.
        boolean timestampConflict = (currentSaveTS == onDiskTS) && (timeInSecs != currentSaveTS);

        if (timestampConflict) {
          String msg = "timestamp did not change, but should have! key: " + key;
          CLogger.error(TAG, "addData -- " + msg);
        } else if (timeInSecs == currentSaveTS) {
          String msg = "timestamp to remain the same";
          CLogger.info(TAG, "addData -- " + msg);
        } else {

          String errSuf;
          if (currentSaveTS > onDiskTS) {
            errSuf = " *** Newer timestamp is smaller!";
          } else {
            errSuf = "";
          }

          String orig = String.valueOf(currentSaveTS);
          String now = String.valueOf(writeResult.timestamp);
          // dig is false when the new timestamp has at least two more digits than a non-zero old
          // one, for example old 123456789 (9 digits) and new 123456789000 (12 digits), which adds
          // a warning to the log line.
          boolean dig = (currentSaveTS == 0) || (!((now.length() - orig.length()) > 1));
          errSuf = (!dig) ? (errSuf + " *** Timestamp length has changed by more than an order of magnitude!?") : errSuf;

          String msg = "timestamp was: " + currentSaveTS + " ; now: " + writeResult.timestamp + errSuf;
          if (errSuf.length() > 0) {
            CLogger.warn(TAG, "addData -- " + msg);
          } else {
            CLogger.debugTagged(TAG, "addData -- " + msg);
          }

        }

        // A delete arrives here with valueStr null and contentChanged false, so it is not re-added
        // as a key and notifies no one.
        if (null == valueStr) {
          CLogger.debugTagged(TAG, "addData -- should have removed file with key: " + key);
        } else if (addKeyIfNew(key)) {
          CLogger.debugTagged(TAG, "addData -- this key is new: " + key);
        }
        if (0 == writeResult.timestamp && null != valueStr) {
          CLogger.error(TAG, "addData -- timestamp is 0, and we didn't delete the file! (Write failure?) key: " + key);
        }
        // Unchanged content (SAME) stops here: no dirty entry, no observer update and no webview
        // injection.
        if (writeResult.contentChanged) {

          if (notifier != null) {
            keyWithNotifier = key + NOTIFIER_KEY_SEPARATOR + notifier;
          }

          addToDirtyKeys(keyWithNotifier);
          addToModifiedList(keyWithNotifier, timeInSecs);
          if (!isBatchMode()) {
            notifyObserversIfChanged();
          }

          PWGWebViewFragment webFrag = getWebviewFragment();
          if (null != webFrag) {
            // Before startup, or after removeAllObservers or shutdown, changes stay in dirtyKeys
            // without being injected.
            if (started) {
              updateDataForWebview(source);
            }

          } else {

            CLogger.log(TAG, Log.DEBUG, "addData -- webFrag was null. Unable to notify.");
          }
        }

      } else {

        String msg = "addData -- FAILED to write; " + (writeResult.contentChanged ? "previous content changed" : "previous content unchanged") + " ; key: "
                        + key + " ; notifier: " + notifier;
        CLogger.log(TAG, Log.ERROR, msg);

      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "addData -- Problem: ", e);
    }
    CLogger.debugTagged(TAG, "addData -- DONE\n\n");
  }

  public static void addDataFromJSON(JSONObject o) {
    addDataFromJSON(o, true);
  }

  public static void addDataWithTimestamp(String key, Object data, long timeInSecs) {
    addData(key, data, timeInSecs, RequestSource.NATIVE, NOTIFIER_ALL);
  }

  public static void addDataWithTimestamps(JSONObject data, JSONObject timestamps) {
    // Passes a null notifier, which addData turns into '@all'.
    addDataFromJSONWithTimestamp(data, timestamps, RequestSource.NATIVE, null);
  }

  public static void addDataFromJSONWithTimestamp(JSONObject data, JSONObject timestamps, RequestSource source, String notifier) {
    // Adds every member of data in batch mode, each with its own entry from timestamps; a missing
    // entry, or a null timestamps object, gives 0, meaning the current time. A failing key is
    // logged and the rest continue, and observers are notified once at the end. Example: data
    // {A:1, B:2} with timestamps {A:50} stores A at 50 and B at now.
    Iterator<String> iter;
    String key;
    long timeInSecs;

    try {
      iter = data.keys();
      setBatchMode(true);
      while (iter.hasNext()) {
        key = iter.next();
        try {
          CLogger.debugTagged(TAG, "DataMgr.addDataFromJSONWithTimestamp -- processing key: " + key);
          if (null != timestamps) {
            timeInSecs = timestamps.optLong(key, INVALID_TS);
            addData(key, data.get(key), timeInSecs, source, notifier);
          } else {
            addData(key, data.get(key), INVALID_TS, source, notifier);
          }
        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "DataMgr.addDataFromJSONWithTimestamp -- problem; key: " + key, e);
        }
      }

      setBatchMode(false);
      notifyObserversIfChanged();
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "DataMgr.addDataFromJSONWithTimestamp -- problem: ", e);
    }
  }

  public static boolean isValidTimestamp(long time) {
    return time > INVALID_TS;
  }

  /**
   * Gets the last modification time for the file associated with this key on disk.
   */
  protected static long getFileTimestamp(String filename, String called) {

    // Returns -1 for a null or empty name, since TextUtils.isEmpty covers both. Otherwise it
    // returns what the current format's reader finds, which is 0 when no timestamp exists or on
    // error.
    if (TextUtils.isEmpty(filename)) {
      return -1;
    }
    if (null == filename) {
      CLogger.log(TAG, Log.ERROR, "getFileTimestamp -- (for " + called + ") ; key is null!");
    }

    long key = 0;
    try {
      if (DATA_FORMAT_V2 == dataFormat) {
        key = getTSFileTimestamp(filename, called);
      } else if (DATA_FORMAT_V3 == dataFormat) {
        key = getFileAttrTimestamp(filename, called);
      } else if (DATA_FORMAT_V1 == dataFormat) { // no longer supported
        CLogger.log(TAG, Log.ERROR, "getFileTimestamp -- DATA_FORMAT_V1 is deprecated!");
      }

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "getFileTimestamp -- problem: ", e);
    }

    return key;
  }

  public static long getTimestamp(String key) {
    return getFileTimestamp(key, "getTimestamp");
  }

  public static long getFileSize(String key) {
    // -2 for a null key, -1 when no regular file exists, otherwise the size in bytes.
    if (null == key) {
      return -2;
    }
    File f = fileFor(key);
    if (!f.isFile()) {
      return -1;
    }
    return f.length();
  }

  /**
   * Returns data keys and associated timestamps for the specified array of <code>keys</code> from the data manager's data files.
   *
   * @param keys a {@link JSONArray} of keys for data files.
   * @return Returns a {@link JSONObject} with the timestamp for each of the specified keys.
   */
  public static JSONObject getTimestampsAsJSON(JSONArray keys) {
    return getTimestampsAsJSONChecked(keys, false);
  }

  /**
   * Returns data manager file keys and associated timestamps for the specified array of <code>keys</code> from the data manager's data files.
   *
   * @param keys a {@link JSONArray} of keys for data files.
   * @param loggingEnabled whether invalid timestamps are given as JSON null.
   * @return Returns a {@link JSONObject} with the timestamp for each of the specified keys.
   */
  public static JSONObject getTimestampsAsJSONChecked(JSONArray keys, boolean loggingEnabled) {
    // With loggingEnabled, keys whose timestamp is 0 or below map to JSON null; without it the raw
    // number is kept. Example: key X without a timestamp file gives {X: 0} unchecked and {X: null}
    // checked.
    JSONObject json = new JSONObject();

    try {
      int numItems = (null == keys) ? 0 : keys.length();
      String key;
      for (int i = 0; i < numItems; i++) {
        key = keys.optString(i);
        if (null != key) {
          long timestamp = getFileTimestamp(key, "getTimestampsAsJSON");
          if (!isValidTimestamp(timestamp) && loggingEnabled) {
            json.put(key, JSONObject.NULL);
          } else {
            json.put(key, timestamp);
          }
        }
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "getTimestampsAsJSON -- problem getting data; keys: " + ((null == keys) ? "-no keys-" : keys.toString()), e);
    }
    return json;
  }

  public static JSONObject getTimestampAsJSON(String key) {
    // Wraps the key in a one-element array; null is returned only if a FragmentSetupException
    // escapes.
    try {
      return getTimestampsAsJSON(new JSONArray().put(key));
    } catch (FragmentSetupException e) {
      CLogger.errorWithThrowable(TAG, "Problem in getTimestampAsJSON", e);
    }

    return null;
  }

  /**
   * Returns the data file contents for the file with the specified <code>key</code>.
   *
   * @param key {@link String} the filename whose contents are desired.
   * @return Returns the contents, as a {@link String}, of the file with the specified <code>key</code>. If the file does not exist, or the specified
   *         <code>key</code> is invalid, this method returns <code>null</code>.
   */
  protected static String readFileForKey(String key) {
    return readFile(key, false);
  }

  /**
   * Reports whether the specified <code>key</code> is known.
   *
   * @param key {@link String} the filename.
   * @return "True" if the <code>key</code> is known; otherwise returns "false".
   */
  public static boolean hasKey(String key) {
    if (null == keys) {
      return false;
    }

    return keys.contains(key);
  }

  public static JSONArray getDataKeys() { // always returns an array
    return getDataKeys(false);
  }

  public static String getDataString(String key) {
    return readFileForKey(key);
  }

  public static void clearAllData() {
    clearData(true);
  }

  public static void clearUserData() {
    clearData(false);
  }

  public static void clearDirtyKeys() {
    dirtyKeys.clear();
  }

  private static void clearData(boolean all) {
    // Deletes either all files or the user location data (Locations, UserForecastKeys,
    // PageUrlMappings), then runs initialize(), which empties keys and dirtyKeys without
    // rescanning. Surviving files are not known as keys until initializeKeysFromFiles runs again,
    // so the dump that follows lists no keys.
    CLogger.debugTagged(TAG, "clearData -- clearing " + (!all ? "user" : "_ALL_") + " data...");
    if (all) {
      removeAllFiles();
    } else {
      removeLocationData();
    }
    initialize();
    CLogger.debugTagged(TAG, "clearData -- done");
    dumpAllData();
  }

  private static long getTSFileTimestamp(String filename, String called) {
    // Reads the timestamp of '.' plus filename. The cache is tried first, and a non-zero parsed
    // value there is returned at once; otherwise it is read from disk through readFile, which also
    // caches it. Text that is not a number gives 0, and the write-check caller skips readFile's
    // wait-for-write loop.
    long timestamp = 0;
    if (null == filename) {
      CLogger.warn(TAG, "getTSFileTimestamp -- key is null!");
      logTimestamp(called, "<NULL>", 0L);
      return 0;
    }
    String tsFileName = TS_FILE_PREFIX + filename;
    // Everything from the first '@' is dropped from the name used in log messages only.
    int atIndex = filename.indexOf("@");
    if (-1 < atIndex) {
      filename = filename.substring(0, atIndex);
    }
    String savedTSstr = fromCache(tsFileName);
    if (null != savedTSstr) {
      try {
        timestamp = Long.parseLong(savedTSstr);
      } catch (Exception e) {
        CLogger.logWithPriority(TAG, Log.ERROR, "getTSFileTimestamp -- unable to converts save TS to long: ", e);
        timestamp = 0;
      }
      if (0 != timestamp) {
        return timestamp;
      }
    }

    try {
      String valueStr = readFile(tsFileName, SET_WRITE_CHECK.equals(called));
      if (null != valueStr) {
        timestamp = Long.parseLong(valueStr);
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR,
              "getTSFileTimestamp -- key: " + filename + " ; problem reading timestamp file, or converting its value to a long", e);
    }
    logTimestamp(called, filename, timestamp);
    return timestamp;
  }

  private static long getFileAttrTimestamp(String filename, String called) {
    // V3 reader: a non-zero cached value under '.' plus the name wins; otherwise it uses the data
    // file's last-modified time in seconds, which is 0 for a missing file because
    // File.lastModified returns 0.
    String savedTSstr = fromCache(TS_FILE_PREFIX + filename);
    long timestamp = 0;
    if (null != savedTSstr) {
      try {
        timestamp = Long.parseLong(savedTSstr);
      } catch (Exception e) {
        CLogger.logWithPriority(TAG, Log.ERROR, "getFileAttrTimestamp -- unable to converts save TS to long: ", e);
        timestamp = 0;
      }
      if (0 != timestamp) {
        return timestamp;
      }
    }
    try {
      timestamp = fileFor(filename).lastModified() / 1000L;
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "getFileAttrTimestamp -- problem reading lastModified for file: " + filename, e);
    }
    return timestamp;
  }

  /**
   * Seconds are multiplied by 1000 for setLastModified, so 1,234 s becomes 1,234,000 ms, and the
   * cache receives the seconds under '.' plus the name so getFileAttrTimestamp finds them there.
   */
  private static long setFileAttrTimestamp(String filename, long tsInSecs) {
    long ts = 0;
    try {
      File dataFile = fileFor(filename);

      boolean attribWritten = dataFile.setLastModified(tsInSecs * 1000L); // sys time in seconds; file time in milliseconds
      if (!attribWritten) {
        String msg = "setFileAttrTimestamp -- failed to change 'lastModified' time";
        CLogger.log(TAG, Log.ERROR, msg);
      }
      ts = tsInSecs;

      // set TS cache value
      replaceIfChanged(TS_FILE_PREFIX + filename, String.valueOf(tsInSecs));

    } catch (Exception e) {

      CLogger.logWithPriority(TAG, Log.ERROR, "setFileAttrTimestamp -- problem setting lastModified for file: " + filename, e);
    }
    return ts;
  }

  /**
   * Writes the seconds as decimal text to '.' plus filename, and only when the data file exists.
   * The cache is updated in the finally even if writing failed, so later reads see the new value;
   * the method returns 0 on every path.
   */
  private static long setTSFileTimestamp(String filename, long timestamp) {

    if (null == filename) {
      return 0;
    }

    File file = fileFor(filename);
    if (!file.exists() || !file.isFile()) {
      return 0;
    }
    String tsFileName = TS_FILE_PREFIX + filename;
    File tsFile = fileFor(tsFileName);
    BufferedOutputStream bos = null;
    String timeStr = String.valueOf(timestamp);

    try {
      FileOutputStream fos = new FileOutputStream(tsFile); // writing a new file overwrites old data
      bos = new BufferedOutputStream(fos, DEFAULT_BUFFER_SIZE);
      bos.write(timeStr.getBytes());
      bos.flush();
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "setTSFileTimestamp -- problem writing timestamp for filename: " + filename, e);
    } finally {
      FileUtils.closeQuietly(bos);
      replaceIfChanged(tsFileName, timeStr);
    }
    return 0;
  }

  /**
   * Sets the last modified time for the file associated with this key on disk to the specified time.
   */
  public static void setFileTimestamp(String filename, long timeInSecs) {
    // Dispatches on dataFormat; V1 only logs.
    if (DATA_FORMAT_V2 == dataFormat) {
      setTSFileTimestamp(filename, timeInSecs);
    } else if (DATA_FORMAT_V3 == dataFormat) {
      setFileAttrTimestamp(filename, timeInSecs);
    } else if (DATA_FORMAT_V1 == dataFormat) { // no longer supported
      CLogger.log(TAG, Log.ERROR, "setFileTimestamp -- DATA_FORMAT_V1 is deprecated!");
    }
  }

  /**
   * Returns an {@link ArrayList} of {@link String} keys that have changed since the list was last reset.
   *
   * @return Returns <code>ArrayList<String></code> of keys that have changed. If no data has changed an empty list is returned.
   */
  protected static ArrayList<String> getModifiedKeys() {
    // Copies the key names under modifiedLock, so observers get a list that later additions do not
    // change.
    ArrayList<String> keys;

    synchronized (modifiedLock) {
      int size = modifiedKeys.size();
      keys = new ArrayList<>(size);
      for (ModifiedKey k : modifiedKeys) {
        keys.add(k.getKey());
      }
    }
    return keys;
  }

  /**
   * Injects the changed (dirty) keys into the webview.
   *
   * @param source <code>RequestSource</code> of the change.
   */
  public static void updateDataForWebview(RequestSource source) {

    // Injects each dirty entry with one call per entry, splitting each key^notifier with the
    // separator pattern from NotifierConstants and wrapping the key in brackets as JSON array
    // text. dirtyKeys is copied, not cleared, so a later call injects the same entries again
    // unless clearDirtyKeys ran in between. With no fragment nothing is injected and the entries
    // remain.
    PWGWebViewFragment webFrag = getWebviewFragment();
    if (null != webFrag) {
      CLogger.debugTagged(TAG, "updateDataForWebview -- about to inject stuff; source: " + source + "...");

      ArrayList<String> savedDirty = new ArrayList<>(dirtyKeys);
      int sz = savedDirty.size();
      if (0 == sz) {
        CLogger.debugTagged(TAG, "updateDataForWebview -- no changes");
        return;
      }

      for (int i = 0; i < sz; i++) {
        String keyWithNotier = savedDirty.get(i);
        if (keyWithNotier == null) {
          continue;
        }
        String[] split = keyWithNotier.split(NotifierConstants.NOTIFIER_KEY_SEPARATOR_REGEX);
        String key = split[0];
        String notifier = split.length > 1 ? split[1] : null;

        try {
          webFrag.inject_updatedData(new JSONArray("[" + key + "]"), "updateDataForWebview -- ", source, notifier);
        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "updateDataForWebview -- problem: ", e);
        }
      }
    } else {
      CLogger.log(TAG, Log.WARN, "updateDataForWebview -- no webview to inject into; ignoring changes");
    }

  }

  public static void removeUrlMappings() {
    final String urlMapKey = URLMAP;

    removeData(urlMapKey);
  }

  public static void handleLocationsChange(String key, Object data) {

    // Calls AppClient.onAddLocationPage only when the stored Locations list is empty or missing
    // and the incoming array has exactly one entry; a non-array value counts as zero entries.
    // Example: stored [] with incoming [X] triggers it, but stored [Y] with incoming [X] does not.
    if (LOCATIONS.equals(key)) {
      JSONArray currLocnArray = getDataAsJSONArray(key);
      int currLocnCount = (currLocnArray == null) ? 0 : currLocnArray.length();

      int locn; // number of locations coming in
      JSONArray addedLocations = (data instanceof JSONArray) ? (JSONArray) data : null;
      locn = (addedLocations == null) ? 0 : addedLocations.length();

      if ((1 == locn) && (currLocnCount == 0)) {
        AppClient appClient = AppClient.getInstance();
        if (null != appClient) {
          appClient.onAddLocationPage();
        }
      }
    }
  }

  private static void removeLocationData() {
    removeData(LOCATIONS);
    removeData(USERFCSTKEYS);
    removeUrlMappings();
  }

  public static DataManager getInstance() {
    return instance;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  //
  // Instance API
  //

  public void removeAll() {
    // Removes the data and timestamp files of each known key; a key that fails to remove is logged
    // and the loop continues.
    JSONArray dataKeys = getDataKeys();
    int len = dataKeys.length();
    for (int i = 0; i < len; i++) {
      String key = dataKeys.optString(i);
      if (!TextUtils.isEmpty(key)) {
        try {
          if (hasKey(key)) {
            removeData(key);
          }
        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "removeAll -- problem: ", e);
        }
      }
    }
  }

  public void removeObserver(DataObserver observer) {
    if (null == observer) {
      return;
    }
    synchronized (observersLock) {
      if (!observers.remove(observer)) {
        CLogger.log(TAG, Log.ERROR, "removeObserver -- WARNING: unable to remove observer named: " + observer.getName());
      }
    }
  }

  public void removeAllObservers() {
    // Also clears started, which stops addData from injecting into the webview; startup sets it
    // again only after shutdown has reset initialized.
    synchronized (observersLock) {
      if (observers.size() > 0) {
        for (DataObserver observer : new ArrayList<>(observers)) {
          if (null == observer) {
            continue;
          }
          removeObserver(observer);
        }
        observers.clear();
      }
      clearStartedFlag();
    }
  }

  public synchronized void shutdown() {
    // Resets keys, flags and the thread pool, then discards the cache; a later startup rebuilds
    // all of these, while dataFormat keeps its value.
    resetKeyState();
    keysInitialized = false;
    initialized = false;
    started = false;
    shutdownThreadPool();
    CLogger.log(TAG, Log.INFO, "DM.shutdown -- filecache stats (before cleanup) ; mFileCache: " + fileCache);
    cleanupCache();
    CLogger.log(TAG, Log.DEBUG, "DM.shutdown -- mInitialized: " + initialized + " ; mKeysInitialized: " + keysInitialized + " ; mFileCache: " + fileCache);
    CLogger.log(TAG, Log.VERBOSE, "DM.shutdown -- Done");
  }

  public synchronized void startup() {
    // Order matters here. The cache is built first so the cleanup passes read timestamps through
    // it, and expired forecasts and orphans are removed before the directory scan so deleted files
    // are not registered. keysInitialized is set after the scan so the scan itself does not
    // trigger forecast cleanup. If anything throws, the flags stay false and a later call runs
    // everything again.
    CLogger.log(TAG, Log.DEBUG, "DM.startup -- starting...");
    if (isInitialized()) {
      CLogger.log(TAG, Log.DEBUG, "DM.startup -- already initialized!! mInitialized: " + initialized + " ; mKeysInitialized: " + keysInitialized
              + " ; mFileCache: " + fileCache);
      return;
    }
    try {
      if (null == getInstance()) {
        throw new FragmentStateException("DataManager -- getSingleton returned null!");
      }
      reinitFileCache();
      removeExpiredForecasts();
      removeObsoleteData();
      initializeKeysFromFiles();
      keysInitialized = true;
      started = true;
      initialized = true;
      CLogger.log(TAG, Log.DEBUG, "DM.startup -- mInitialized: " + initialized + " ; mKeysInitialized: " + keysInitialized + " ; mFileCache: " + fileCache);
      CLogger.log(TAG, Log.DEBUG, "DM.startup -- Done!");
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "DM.startup -- Fatal problem creating DataManager", e);
    }
  }

  @Override
  public String getName() {
    return DataManager.class.getSimpleName();
  }

  public void addObserver(DataObserver observer) {
    // Observers are identified by name: a non-empty name is required, and an observer with the
    // same name is replaced in place, otherwise the new one is appended. The observer gets this
    // instance as its subject, and more than three observers causes a warning that lists them.
    if (null == observer) {
      return;
    }
    List<DataObserver> list = observers;
    Objects.requireNonNull(list, "sObservers is null");
    synchronized (observersLock) {
      String name = observer.getName();
      if (TextUtils.isEmpty(name)) {
        throw new IllegalArgumentException("Observer must have a non-empty name!");
      }
      int size = list.size();
      boolean replaced = false;
      for (int i = 0; i < size; i++) { // replace an observer with the same name
        DataObserver existing = observers.get(i);
        if (null != existing && existing.getName().equals(name)) {
          observers.set(i, observer);
          replaced = true;
          break;
        }
      }
      if (!replaced) {
        observers.add(observer);
      }
      observer.setSubject(this, SourceType.DATA);
      if (EXPECTED_OBSERVERS < observers.size()) {
        CLogger.log(TAG, Log.ERROR, "addObserver -- WARNING: we have more observers than expected. Is this right? Dumping observers:-");
        int count = 1;
        for (DataObserver o : observers) {
          if (null == o) {
            continue;
          }
          CLogger.log(TAG, Log.ERROR, String.format(Locale.US, " . Observer #%d == %s", count, o.getName()));
          count++;
        }
      }
    }
  }

  public void notifyObservers() {
    // Runs only after notifyChangeForObservers has set notifyPending, which is cleared under
    // observersLock together with taking the snapshot of observers. Each observer gets the same
    // modified-key list, and one that throws does not stop the others; the modified list is
    // cleared afterwards. With no observers it returns before clearing, so modified keys pile up.
    List<DataObserver> toNotify;
    synchronized (observersLock) {
      if (!notifyPending) {
        return;
      }
      toNotify = new ArrayList<>(observers);
      notifyPending = false;
    }
    if (toNotify.size() == 0) {
      CLogger.warn(TAG, "notifyObservers -- no observers. Nothing to do!");
      return;
    }
    try {
      ArrayList<String> modified = getModifiedKeys();
      if (((null != modified) ? modified.size() : 0) > 0) {
        for (DataObserver observer : toNotify) {
          String name = observer.getName();
          try {
            observer.update(SourceType.DATA, modified);
          } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "notifyObservers -- problem sending update to observer: " + name, e);
          }
        }
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "notifyObservers -- problem sending update to observers; all observers affected", e);
    }
    try {
      CLogger.debugTagged(TAG, "notifyObservers -- clearing notify lists...");
      resetModifiedList();
    } catch (Exception e) {
      CLogger.unconditionalInfo(TAG, "notifyObservers -- problem resetting notify lists");
    }
    CLogger.debugTagged(TAG, "notifyObservers -- done");
  }

  @Override
  public void setSubject(DataSubject subject, SourceType type) {
    // Accepts only the DATA source type; any other type throws.
    if (SourceType.DATA != type) {
      throw new FragmentStateException("DataMgr.setSubject only knows about DATA");
    }
  }

  @Override
  public void update(SourceType type, ArrayList list) {
    if (SourceType.DATA != type) {
      throw new FragmentStateException("DataMgr.update -- only know about DATA");
    }
    CLogger.debugTagged(TAG, "Update received; [SourceType: " + type + "] -- " + list);
  }

  /**
   * Outcome of the last writeFile: the on-disk timestamp in seconds, whether the content differed
   * from the cache, and whether the step succeeded (written, unchanged or removed).
   */
  private static class WriteStatus {
    long timestamp;
    boolean contentChanged, fileWritten;

    public void record(long lastModifiedSeconds, boolean wasChanged, boolean didWrite) {
      timestamp = lastModifiedSeconds;
      contentChanged = wasChanged;
      fileWritten = didWrite;
    }

    public WriteStatus() {
      reset();
    }

    public void reset() {
      record(0, false, false);
    }
  }

  /**
   * Runs logAllData(true) through BackgroundTask.doInBackground; dumpLock keeps two dumps from
   * interleaving their log lines.
   */
  private static class DumpTask extends BackgroundTask {
    public static final String TAG = "DataManager$d";

    @Override
    protected Object doInBackground(Object o) {
      return runDump((Void) o);
    }

    @Override
    public String getClassname() {
      return TAG;
    }

    protected Void runDump(Void v) {
      synchronized (dumpLock) {
        try {
          CLogger.debugTagged(TAG, "Dumping current Data ### ");
          logAllData(true);
          CLogger.debugTagged(TAG, "### done dumping data");
        } catch (Exception e) {
          CLogger.warnWithThrowable(TAG, "Problem dumping data: ", e);
        }
      }

      return null;
    }
  }


  /**
   * Outcomes of replaceIfChanged: negative codes are errors and 0 to 2 are normal results.
   * valueOf(int) maps a code back, so 1 gives DIFFERENT and 7 gives INVALID_CODE.
   */
  @Keep private enum FileCacheWriteResult {
    INVALID_CODE(-4), INVALID_SETUP(-3), INVALID_KEY(-2), TOO_BIG(-1),
    // non-error evaluations
    SAME(0), DIFFERENT(1), REMOVED(2);

    private final int code;

    FileCacheWriteResult(int status) {
      code = status;
    }

    public static FileCacheWriteResult valueOf(int result) {
      for (FileCacheWriteResult val : values()) {
        if (result == val.code) {
          return val;
        }
      }
      return INVALID_CODE;
    }
  }

  /**
   * Wraps an LruCache from key to text, sized by string length, together with a disposed flag.
   * Once dispose has evicted everything, read, write and fetch return null without touching the
   * cache, so code holding an old reference cannot refill it.
   */
  private static class FileCacheHolder {

    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private final LruCache cache;

    public FileCacheHolder(int sz) {

      // Evictions go to onEntryEvicted, which does nothing, and sizeOf makes the LruCache limit a
      // character count rather than an entry count.
      cache = new LruCache(sz) {
        @Override
        protected void entryRemoved(boolean evicted, Object key, Object dataStr, Object prevData) {
          onEntryEvicted(evicted, (String) key, (String) dataStr, (String) prevData);
        }

        @Override
        protected int sizeOf(Object key, Object dataStr) {
          return sizeOfEntry((String) key, (String) dataStr);
        }

        // Does nothing, so calls routed here from entryRemoved have no effect.
        protected void onEntryEvicted(boolean evicted, String key, String dataStr, String prevData) {

        }

        protected int sizeOfEntry(String key, String dataStr) {
          return dataStr.length();
        }

      };
    }

    void dispose() {
      // compareAndSet lets evictAll run at most once, even when dispose is called repeatedly or
      // from several threads.
      if (disposed.compareAndSet(false, true)) {
        cache.evictAll();
      }
    }

    String read(String key) {
      return disposed.get() ? null : (String) cache.get(key);
    }

    String write(String key, String dataStr) {
      return disposed.get() ? null : (String) cache.put(key, dataStr);
    }

    /**
     * Removes and returns the entry; removeFromCache uses it as its eviction step.
     */
    String fetch(String key) {
      return disposed.get() ? null : (String) cache.remove(key);
    }
  }
}
