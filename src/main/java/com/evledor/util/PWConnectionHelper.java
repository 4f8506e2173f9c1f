package com.evledor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Class for helping drive or determine basic connectivity information about the
 * device. This class governs a single NetworkCallback instance. An attempt to set
 * a new internal NetworkCallback while one is already set is rejected and logged
 * with a FragmentStateException stack trace. This provides a centralized location for
 * handling changes to network connectivity from outside of most listeners.
 * If you need to know about connectivity state anywhere in the app,
 * you can setup a listener by calling the following method to install a callback:
 *
 * PWConnectionHelper.addConnectionTypeCallback()
 *
 */

public class PWConnectionHelper {
    /**
     * The following values may be returned via the ConnectionTypeCallback:
     * WIFI ->  connectivity is wifi
     * CELLULAR -> connectivity is cellular
     * ETHERNET -> connectivity is ethernet
     * NONE -> no connectivity (see also: UNKNOWN)
     * UNKNOWN -> not resolved. Means the OS hasn't reported back yet.
     * SHUTDOWN -> We are stopping networking features of the application
     * ERROR -> callback is set, but reported callbacks triggered errors
     * MOBILE -> unused
     * ANY -> some network is available, but its type was not resolved
     */
    @Keep
    public enum PWConnectionType {
        UNKNOWN(-4),
        SHUTDOWN(-3),
        ERROR(-2),
        TIMEOUT(-1),
        NONE(0),
        WIFI(1),
        CELLULAR(2),
        ETHERNET(3),
        MOBILE(4),
        ANY(5);

        final public int type;

        PWConnectionType(int atype) {
            type = atype;
        }

        // define boolean helpers...
        public boolean isNone() { return NONE.type == type; }
        public boolean isShutdown() { return SHUTDOWN.type == type; }
        public boolean isUnknown() { return UNKNOWN.type == type; }
        /**
         * MOBILE is not counted as usable.
         */
        public boolean isUsable() {
            return ((WIFI.type == type)      ||
                    (CELLULAR.type == type)  ||
                    (ETHERNET.type == type)  ||
                    (ANY.type == type));
        }

        /**
         * helper method to convert form int to enum, or return a default value.
         * An unsupported type value results in a PWConnectionType.UNKNOWN type being returned
         *
         * @param value integer representing the expected PWConnectionType
         * @return the type specified by the arg, or PWConnectionType.UNKNOWN
         */
        public static PWConnectionType valueOf(int value) {
            for (PWConnectionType pct : PWConnectionType.values()) {
                if (value == pct.type) {
                    return pct;
                }
            }
            return PWConnectionType.UNKNOWN;
        }
    }

    /**
     * Listener for resolved PWConnectionType changes. Installed via addConnectionTypeCallback(),
     * which keeps at most one callback per implementing class; installing another instance of
     * the same class replaces the old one.
     *
     */
    public interface ConnectionTypeCallback {
        public void onConnectionTypeChanged(PWConnectionType connType);
    }

    private static final String TAG = PWConnectionHelper.class.getSimpleName();

    // callback lock and fields...
    private static final Object mCallbackLock = new Object();
    /**
     * Parallel lists: the name at an index belongs to the callback at the same index. volatile
     * covers only the reference; the contents are changed under mCallbackLock.
     */
    private static volatile ArrayList<String> mConnectionTypeCallbackNames = new ArrayList<>();
    private static volatile ArrayList<ConnectionTypeCallback> mConnectionTypeCallbacks = new ArrayList<>();

    private static final PWConnectionHelper mSingleton = new PWConnectionHelper();

    /**
     * Below are lock and shared attributes...
     *
     */
    private static final Object mConnectionLock = new Object();
    private static volatile ConnectivityManager.NetworkCallback mNetworkCallback;

    // can be contended
    private static volatile boolean mNetworkingAvailable;
    /**
     * Holds the Long network handles of validated networks; availability is derived from whether
     * the list is empty.
     */
    private static volatile ArrayList<Long> mNetworkHandles = new ArrayList<>();
    /**
     * Starts as UNKNOWN, which haveNetworkConnection_new resolves through mNetworkingAvailable.
     */
    private static volatile PWConnectionType mLastConnectionType = PWConnectionType.UNKNOWN;

    // timing...
    private static final Object mTimeLock = new Object();
    private static volatile long mNetworkRequestStarttime;
    private static volatile long mNetworkRequestEndtime;
    private static volatile long mNetworkRequestLastCompletedTime;
    /**
     * These sentinels are below zero, so they cannot clash with elapsedRealtime, which counts
     * milliseconds since boot and is never negative.
     */
    private static final long INVALID_TIME = -2;
    private static final long REQUEST_MADE = -1;

    // callback caches used to detect an actual connection "change".
    private static volatile String mLastCallbackNetworkTypes = null;
    private static volatile PWConnectionType mLastCallbackConnType = null;

    // debugging helper constants...
    private static final String LOG_PREFIX = "*** ";

    /**
     * Used to add a callback for resolved PWConnectionType state changes.
     * The ConnectionTypeCallback is installed by the simple name of its class. As such, no
     * more that one callback per class will be allowed. If there are mulitple installs
     * for a given class, the most recent (last in) wins and becomes the active callback
     * state listener for that class.
     *
     * @param connCallback only the most recently installed cb from each class will be valid.
     */
    static final public void addConnectionTypeCallback(@NonNull ConnectionTypeCallback connCallback) {
        // Keyed by simple name, so classes with the same simple name in different packages share
        // one slot, as do all anonymous classes. Replacing keeps the original index, so dispatch
        // order follows first installation.
        String caller = connCallback.getClass().getSimpleName();
        final int cbCount;
        int oldIndex;
        synchronized (mCallbackLock) {
            cbCount = (mConnectionTypeCallbackNames == null) ? 0: mConnectionTypeCallbackNames.size();
            if (cbCount > 0) {
                oldIndex = mConnectionTypeCallbackNames.indexOf(caller);
                if (oldIndex >  -1) {
                    mConnectionTypeCallbacks.set(oldIndex, connCallback);

                } else {
                    mConnectionTypeCallbackNames.add(caller);
                    mConnectionTypeCallbacks.add(connCallback);
                }
            } else {
                mConnectionTypeCallbackNames.add(caller);
                mConnectionTypeCallbacks.add(connCallback);
            }
        }
    }

    /**
     * Blocking call to test network state for any (presumably functioning) network. Blocks on a
     * single lock guarding both connectivity state and networking detection.
     *
     * @return boolean indicating whether any network is available
     */
    static public boolean anyConnection() {
        // Non-inclusive, so the type list stays empty and any usable network counts.
        final PWConnectionType CONNECTION_TYPE = PWConnectionType.ANY;
        synchronized (mConnectionLock) {
            return isConnected(false, CONNECTION_TYPE);
        }
    }

    /**
     * Convenience method for deducing by the desired network type. Blocks on a
     * single lock guarding both connectivity state and networking detection.
     *
     * @return boolean indicating whether the specified network is already available
     */
    static public boolean isWifiConnected() {
        synchronized (mConnectionLock) {
            final PWConnectionType WIFI_CONNECTION = PWConnectionType.WIFI;
            final boolean CONNECTED = isConnected(true, WIFI_CONNECTION);
            CLogger.info(getTag(), "isWifiConnected: " + CONNECTED);
            return CONNECTED;
        }
    }

    /**
     * Convenience method for deducing by the desired network type. Blocks on a
     * single lock guarding both connectivity state and networking detection.
     *
     * @return boolean indicating whether the specified network is already available
     */
    static public boolean isCellularConnected() {
        synchronized (mConnectionLock) {
            final PWConnectionType CELL_CONNECTION = PWConnectionType.CELLULAR;
            final boolean CONNECTED = isConnected(true /*inclusiveTest*/, CELL_CONNECTION);
            CLogger.info(getTag(), "isCellularConnected: " + CONNECTED);
            return CONNECTED;
        }
    }

    /**
     * Convenience method for deducing by the desired network type. Blocks on a
     * single lock guarding both connectivity state and networking detection.
     *
     * @return boolean indicating whether the specified network is already available
     */

    static public boolean isFixedConnected() {
        synchronized (mConnectionLock) {
            final PWConnectionType FIXED_CONNECTION = PWConnectionType.ETHERNET;
            final boolean CONNECTED = isConnected(true, FIXED_CONNECTION);
            CLogger.info(getTag(), "isFixedConnected: " + CONNECTED);
            return CONNECTED;
        }
    }

    /**
     * Reports whether networking is available, and updates the offline setting to match.
     * Blocks on a single lock guarding both connectivity state and networking detection.
     *
     * @return boolean indicating whether networking is available
     */
    static public boolean isConnected() {
        synchronized (mConnectionLock) {
            final String method = TAG + ".isConnected";
            // Reads the last state reported by the OS. This method neither registers a callback
            // nor queries the OS.
            final boolean anyConnection = hasNetworking();

            // An offshore app is always marked offline, whatever the network state.
            SettingsManager.setOffline(EvleDorApp.isOffshoreApp() || (false == anyConnection),
                    method, RequestSource.NATIVE);
            CLogger.info(getTag(), method + ": " + anyConnection);
            return anyConnection;
        }
    }

    /**
     * Checks connectivity, unless the offline override is on.
     *
     * @param inclusiveTest whether the given type is added to the types tested
     * @param connType the type to test for
     * @return boolean indicating whether a connection is available
     */
    private static boolean isConnected(boolean inclusiveTest, PWConnectionType connType) {
        final String method = TAG + ".isConnected -- ";
        // The override short-circuits before any OS registration is attempted.
        if (SettingsManager.offlineOverriden()) {
            CLogger.warn(TAG, method + "*** offline override is ON ***");
            return false;
        }

        final ArrayList<PWConnectionType> typeList = new ArrayList<>();
        try {
            if (inclusiveTest) {
                typeList.add(connType);
            }
            return haveNetworkConnection(inclusiveTest, typeList);

        } catch (Exception e) {
            final String typeName = (null == connType) ? "-null-" : connType.toString();
            SentryLogger.errorWithThrowable(TAG, method + "problem in isConnected(" + inclusiveTest + ", " + typeName + ")", e);
            return false;
        }
    }

    private static boolean haveNetworkConnection(boolean inclusiveTest, ArrayList<PWConnectionType> typeList) {
        return haveNetworkConnection_new(inclusiveTest, typeList);
    }

    /**
     * Registers the network callback (if due) and maps the last known connection type to
     * a connectivity answer.
     *
     * @return boolean indicating whether a usable connection is known
     */
    private static boolean haveNetworkConnection_new(boolean inclusiveTest, ArrayList<PWConnectionType> typeList) {
        synchronized (mConnectionLock) {
            PWConnectionType connType = PWConnectionType.NONE;
            try {
                // Every query may re-register the OS callback (see registerAndTest). When it does,
                // the last reported type and availability are kept, so the answer below stands
                // until the OS reports back on its own thread.
                registerNetworkCallback();
                connType = getConnectionType();
                if (null == connType) {
                    connType = PWConnectionType.UNKNOWN;
                }
                switch (connType) {
                    case WIFI:
                    case CELLULAR:
                    case ETHERNET:
                    case ANY:
                        return true;
                    case NONE:
                    case TIMEOUT:
                        return false;
                    case ERROR:
                        return false;
                    case UNKNOWN:
                        // not resolved yet: fall back to the last reported state
                        return mNetworkingAvailable;
                    // SHUTDOWN and MOBILE land here and give false.
                    default:
                        CLogger.log(TAG, Log.ERROR, "haveNetworkConnection_new -- unexpected value: " + connType);
                        break;
                }
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "haveNetworkConnection_new -- problem: " + connType, e);
            }
            return false;
        }
    }

    /**
     * Checks whether the active network uses a wifi, cellular or ethernet transport.
     *
     * @return boolean indicating whether such a network is active
     */
    static public boolean isNetworkAvailable() {
        final String method = TAG + ".isNetworkAvailable -- ";
        final Context context = getContext();
        if (null == context) {
            CLogger.log(TAG, Log.ERROR, method + "context was null. Exiting!");
            return false;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            CLogger.log(TAG, Log.ERROR, method + "ConnectivityManager was null. Exiting!");
            return false;
        }

        // Queries the OS directly and ignores the cached state. Other transports, such as
        // Bluetooth, give false, and validation is not checked.
        final Network activeNetwork = connectivityManager.getActiveNetwork();
        final NetworkCapabilities netCaps = (null != activeNetwork)
                ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
        if (null != netCaps) {
            if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
            if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
            if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return boolean indicating whether a default proxy is set
     */
    static public boolean hasProxy() {
        final String method = TAG + ".hasProxy -- ";
        final Context context = getContext();
        if (null == context) {
            CLogger.warn(TAG, method + "Context was null. Unable to check network availability -- Returning false!!");
            return false;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            CLogger.log(TAG, Log.ERROR, method + "ConnectivityManager was null. Exiting!");
            return false;
        }
        return null != connectivityManager.getDefaultProxy();
    }

    /**
     * Used to remove a callback for network and resolved PWConnectionType state
     * changes. The callback is matched by the simple name of its class; there is no
     * validation that it is the same instance that was installed by a paired call to
     * addConnectionTypeCallback().
     *
     * @param connTypeCallback the instance whose class' callback is removed
     */
    static public void removeConnectionTypeCallback(@NonNull ConnectionTypeCallback connTypeCallback) {
        // Any instance of the same class removes the slot, even if a different instance of that
        // class was installed.
        String caller = connTypeCallback.getClass().getSimpleName();
        final int cbCount;
        final int index;
        synchronized (mCallbackLock) {
            cbCount = (mConnectionTypeCallbackNames == null) ? 0: mConnectionTypeCallbackNames.size();
            if (cbCount > 0) {
                index = mConnectionTypeCallbackNames.indexOf(caller);
                if (index > -1) {
                    mConnectionTypeCallbackNames.remove(index);
                    mConnectionTypeCallbacks.remove(index);
                }
            }
        }
    }

    /**
     * Clears out callbacks so that they no longer fire. Retained list is reset to empty.
     */
    static public void clearConnectionCallbacks() {
        synchronized(mCallbackLock) {
            // clear the caches and lists...
            mConnectionTypeCallbackNames.clear();
            mConnectionTypeCallbacks.clear();
        }
    }

    /**
     * Singleton factory method for getting the internal class and associated connection
     * type methods.
     *
     * @return the singleton
     */
    static public PWConnectionHelper getSingleton() { return mSingleton; }

    static final void enqueueConnectionType(PWConnectionType requestedType, @NonNull String from) {
        enqueue(requestedType, from);
    }

    static final boolean dispatchCallbacks() {
        return enqueueCallback();
    }

    static final String getTag() { return TAG; }

    static final Object getConnectionLock() { return mConnectionLock; }

    /**
     * Informs of the state of networking, as last reported by the OS. Excellent predictor of
     * short-term connectivity that's good enough for some tasks.
     *
     *
     * @return boolean hasNetworking if only slightly tardy.
     */
    static final boolean isNetworkingAvailable() {
        return mNetworkingAvailable;
    }

    /**
     * Get the last reported PWConnectionType as seen by the client callback. Used to keep the
     * context stable for callbacks. Sometimes the last reported connectivity context is more
     * informative than the current one, which might be transient.
     *
     */
    static final PWConnectionType getLastCallbackConnType() {
        return mLastCallbackConnType;
    }

    static final void setLastCallbackConnType(PWConnectionType connType) {
        mLastCallbackConnType = connType;
    }

    /**
     * Returns the last reported callback network types. Helps to set a stable context for
     * callbacks. Useful because the last reported value of a change is sometimes more
     * informative than the current connectivity context.
     *
     * @return last reported callback network types set
     */
    static final String getLastCallbackNetworkTypes() {
        return mLastCallbackNetworkTypes;
    }

    static final void setLastCallbackNetworkTypes(String types) {
        mLastCallbackNetworkTypes = types;
    }

    /**
     * Convenience shortcut to the system ConnectivityManager.
     *
     * @return the ConnectionManager or null
     */
    static public ConnectivityManager getConnectivityManager() {
        final String method = TAG + ".getConnectivityManager" + " -- ";
        final Context context = getContext();
        if (null == context) { return null; }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            CLogger.log(getTag(), Log.ERROR, method + "connectivityManager was null. FATAL");
            return null;
        }

        return connectivityManager;
    }

    // *****************************
    // private helper methods...
    // *****************************

    private static final boolean hasConnectionCallbacks() {
            synchronized (mCallbackLock) {
                return ((((mConnectionTypeCallbacks == null)
                            ? 0 : mConnectionTypeCallbacks.size()) > 0) ? true : false);
            }
    }

    /**
     * Requests that the OS test for networking. If it fails, a callback will not fire and you
     * should assume there is no networking available.
     *
     * @return a bool that indicates the request was made
     */
    static public boolean testNetworking(@NonNull ArrayList<PWConnectionType> typeList) {
        final String method = getTag() + ".testNetworking -- ";
        // reset the networkrequest time for the purpose of eliding en masse
        // registrations...
        resetNetworkTimes();
        boolean requestMade = false;

        try {
            // specifies the capability to be requested redundantly...
            final NetworkRequest.Builder nrb = new NetworkRequest.Builder();
            nrb.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // When the list holds an unsupported type, only the last entry decides. For example,
            // [WIFI, NONE] makes no request, while [NONE, WIFI] makes one for wifi.
            for (final PWConnectionType connType : typeList) {
                switch (connType) {
                    case WIFI:      nrb.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        requestMade = true; break;
                    case CELLULAR:  nrb.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                        requestMade = true; break;
                    case ETHERNET:  nrb.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
                        requestMade = true; break;
                    case ANY:
                        nrb.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        nrb.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                        nrb.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
                        requestMade = true;
                        break;

                    default:
                        // an unsupported type resets the flag
                        requestMade = false;
                        break;
                }
            }

            if (false == requestMade) {
                CLogger.log(TAG, Log.ERROR, method + "no transport added. Won't request.");
                return false;
            } else {
                nrb.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }

            final NetworkRequest request = nrb.build();
            if (null == request) {
                CLogger.log(TAG, Log.ERROR, method + "'request' is null. Exiting");
                return false;
            }

            final PWConnectionType currType = getConnectionType();
            // A fresh callback is forced unless the stored type is usable; a null type does not
            // force one. After a full reset the type is UNKNOWN, so a new instance is
            // created. A new instance matters because the OS rejects registering a NetworkCallback
            // instance that is already registered.
            final ConnectivityManager.NetworkCallback networkCallback = getOrCreateCallback(
                    /* force */ ((null != currType) && !currType.isUsable()) ? true : false);
            if (null == networkCallback) {
                CLogger.log(TAG, Log.ERROR, method + "'networkCallback' is null. Exiting.");
                return false;
            }

            // Marks the request as in flight (end time REQUEST_MADE) just before registering, so
            // the first completing callback can measure the elapsed time.
            updateStartTime();

            final String currently = (null == currType) ? "-null-connType-": currType.toString();
            final ConnectivityManager cm = getConnectivityManager();
            if (null != cm) {
                CLogger.log(TAG, Log.ERROR, method + "currType: " +
                        currently + " ; REQUESTING ***");
                if (null != currType && currType.isUnknown()) {
                    CLogger.log(TAG, Log.ERROR, method + "set breakpoint here (if desired)");
                }
                // The OS reports the current default network right after registration, on a thread
                // of its own rather than the main thread. That is why enqueue posts dispatches to
                // the main looper.
                cm.registerDefaultNetworkCallback(networkCallback);

            } else {
                CLogger.log(TAG, Log.ERROR, method + "connectivityManager is null");
                return false;
            }

            return true;

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }

        return false;
    }

    static final void logRequestTime(String callbackTtype) { logElapsedRequestTime(callbackTtype); }

    /**
     * Only the first call after updateStartTime measures anything. It records the completion time
     * used by tooSoonForNextNetworkRequest and zeroes both times, so later calls log 0 msec until
     * the next request. Example: start at 5000 and first callback at 5320 logs 320.
     */
    private static final void logElapsedRequestTime(String reason) {
        final PWConnectionType connType = getConnectionType();
        final String requestType = (null == reason) ? "Network": reason;
        long elapsedDeltaTime = 0L;

        synchronized (mTimeLock) {
            // pick up end time if done here...
            if (REQUEST_MADE == mNetworkRequestEndtime) {
                mNetworkRequestEndtime = SystemClock.elapsedRealtime();
                mNetworkRequestLastCompletedTime = mNetworkRequestEndtime;
                elapsedDeltaTime = mNetworkRequestEndtime - mNetworkRequestStarttime;

                // next update is a different request...
                mNetworkRequestStarttime = 0L;
                mNetworkRequestEndtime = 0L;
            }
        }

        CLogger.log(TAG, Log.WARN, LOG_PREFIX + requestType + " requests took: " +
                elapsedDeltaTime + " msec ; type now: " + connType + " ***");
    }

    private static final void logThread() {
        CLogger.log(TAG, Log.VERBOSE, "Current Thread: " + Thread.currentThread());
    }

    private static final long msecTotalQueueDequeueTime() {
        return 3000;
    }

    private static final long msecSameQueueDuration() {
        return 50;
    }

    private static final TimeUnit queueTimeUnitMsecs() {
        return TimeUnit.MILLISECONDS;
    }

    private static final TimeUnit queueTimeUnitSecs() {
        return TimeUnit.SECONDS;
    }

    private static final long queueTimeout() {
        return 1;
    }

    /**
     * specifies whether a network request was made and hasn't yet completed...
     *
     * @return true if a request was made, but has not completed yet
     */
    private boolean networkRequestInProgress() {
        // True between updateStartTime and the first completing callback.
        boolean active = false;
        synchronized (mTimeLock) {
            if (REQUEST_MADE == mNetworkRequestEndtime) {
                active = true;
            }
        }
        return active;
    }

    /**
     * Records a new connection type and notifies the registered callbacks of it, either
     * directly when on the main thread, or by posting the dispatch to the main thread.
     *
     * @param reason A descriptive value that indicates the context along with the enum
     */
    private static final synchronized void enqueue(PWConnectionType type, @NonNull String reason) {
        final String prefix = getTag() + ".enqueue -- ";
        if (null == type) {
            CLogger.log(TAG, Log.ERROR, prefix + "can't enqueue (null). Ignoring!");
            return;
        } else if (PWConnectionType.SHUTDOWN == getConnectionType()) {
            CLogger.log(TAG, Log.ERROR, "enqueue called by in SHUTDOWN state! Exiting.");
            return;
        } else if (PWConnectionType.SHUTDOWN == type) {
            // SHUTDOWN is stored but never dispatched to listeners.
            setConnectionType(type);
            CLogger.log(TAG, Log.ERROR, "enqueue called with SHUTDOWN.");
            return;
        } else if (type == getConnectionType()) {
            // same type: suppress calling anything...
            return;
        } else {
            // since we are this far the type is different AND valid:
            // set the type so other threads are updated...
            setConnectionType(type);
        }

        // The type was already stored above, so readers see it even when no OS callback is set.
        // Only the listener dispatch is skipped.
        if (false == isNetworkCallbackSet()) {
            CLogger.log(TAG, Log.ERROR, prefix + "new value(" + type + "), but NO network callback. Transient?");
            return;
        }

        // callbacks are dispatched on the main thread...
        if (hasConnectionCallbacks()) {
            // start the callback dispatcher...

            if (AppUtils.isOnMainThread()) {
                // already on the main thread: dispatch directly...
                enqueueCallback();

            } else {
                // otherwise post the dispatch to the main thread...
                Runnable dispatcher = new Runnable() {
                    public void run() {
                        dispatchCallbacks();
                    }
                };
                // A new Handler is made per call; it only posts to the main looper.
                final Handler handler = getHandler();
                if (null != handler) {
                    // we have a handler to with to enqueue the dispatching...
                    handler.post(dispatcher);

                } else {
                    // in dire cases, no handler means it's difficult to proceed...
                    SentryLogger.unconditionalInfo(getTag(), prefix + "no handler to enqueue with!");
                }
            }


        } else {
            CLogger.log(TAG, Log.ERROR, prefix + "no callback(s) registered!");
        }
    }

    /**
     * Delivers the stored type to every registered listener. As a synchronized static method it
     * holds the class monitor while listeners run. A slow listener therefore delays enqueue,
     * getConnectionType and registration calls on other threads. Returns true whenever a type was
     * set, even with no listeners.
     */
    private static synchronized boolean enqueueCallback() {
        final String prefix = getTag() + ".enqueueCallback -- ";
        boolean dispatched = false;

        try {
            // The type is read when the dispatch runs, not when it was posted. If two changes are
            // posted from a background thread before the main thread runs them, listeners get the
            // latest type twice and never see the earlier one.
            final PWConnectionType connType = getConnectionType();
            if (null != connType) {
                final ArrayList<ConnectionTypeCallback> cbs = getConnectionTypeCallbacks();
                if (((cbs == null) ? 0 : cbs.size()) > 0) {
                    // This iterates the live list without holding mCallbackLock. A listener that
                    // adds or removes a callback from inside onConnectionTypeChanged changes the
                    // list mid-loop. The resulting exception is caught below, the remaining
                    // listeners are skipped and false is returned.
                    for (ConnectionTypeCallback entry : cbs) {
                        if (entry != null) {
                            entry.onConnectionTypeChanged(connType);
                        }
                    }
                }
                dispatched = true;
            } else {
                CLogger.log(TAG, Log.ERROR, prefix + "connType was null. Exiting");
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix + "problem: ", e);

        } finally {
            if (false == dispatched) {
                CLogger.log(TAG, Log.ERROR, prefix + "WARNING: timeout before we queued result!");
            }
        }

        return dispatched;
    }

    private static final synchronized ConnectivityManager.NetworkCallback getOrCreateCallback(boolean create) {
        final String prefix = getTag() + ".getOrCreateCallback -- ";
        boolean callbackSet = isNetworkCallbackSet();
        if (callbackSet && (false == create)) {
            CLogger.log(TAG, Log.INFO, LOG_PREFIX + prefix + "callback already set ***");
            return getNetworkCallback();

        } else if (callbackSet && create) {
            // The callback is cleared first because setNetworkCallback refuses to replace one
            // non-null callback with another.
            setNetworkCallback(null);
            callbackSet = false;
        }

        // dispatch final answer in all cases...
        if (false == callbackSet) {
            // need to create style and init a new callback platform
            CLogger.log(TAG, Log.INFO, LOG_PREFIX + prefix + "creating new callback ***");
            setNetworkCallback(new ConnectivityManager.NetworkCallback() {

                private ConnectivityManager cm() {
                    ConnectivityManager connMgr = null;
                    final Context context = EvleDorApp.getAppContext();
                    if (null == context) {
                        return null;
                    } else {
                        connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        return connMgr;
                    }
                }

                @Override
                public void onAvailable(Network network) {
                    // OS reports an available network...
                    try {
                        synchronized (getConnectionLock()) {
                            final long handle = network.getNetworkHandle();

                            NetworkCapabilities netCaps = null;
                            final ConnectivityManager cm = cm();
                            if (null != cm) {
                                netCaps = cm.getNetworkCapabilities(network);
                            }
                            boolean isInternetActive = false;
                            if (null != netCaps) {
                                isInternetActive = netCaps.hasCapability(
                                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                            }

                            // Only networks with validated internet are tracked. A network the OS
                            // announces without validation leaves the handle list unchanged.
                            if (false == getNetworkHandles().contains(handle) && isInternetActive) {
                                getNetworkHandles().add(Long.valueOf(handle));
                            }

                            // is any network available? If so, then at least one handle will be present...
                            setNetworkingAvailable((getNetworkHandles().size() > 0) ? true : false);

                            // No networking available.
                            if (false == isNetworkingAvailable()) {
                                // set the connection type so that anything else has the correct context.
                                enqueueConnectionType(PWConnectionType.NONE, "<NetworkCallback>.onAvailable");
                            }
                        }

                    } catch (Exception e) {
                        // set the connection type so that anything else has the correct context.
                        enqueueConnectionType(PWConnectionType.ERROR, "<NetworkCallback>.onAvailable");

                        SentryLogger.logWithPriority(getTag(), Log.ERROR,
                                "<NetworkCallback>.onAvailable -- problem: ", e);
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    // OS reports a change in network capabilities...
                    PWConnectionType connType = PWConnectionType.UNKNOWN;
                    ArrayList<PWConnectionType> connCapabilitiesList = new ArrayList<>();
                    boolean networkAvailable = false;
                    String networkTypes = "";

                    try {
                        synchronized (getConnectionLock()) {
                            final long handle = network.getNetworkHandle();

                            // only process if it's in the list (or the list is empty)...
                            if ((0 == getNetworkHandles().size()) || getNetworkHandles().contains(handle)) {
                                // collect available transports...
                                final boolean ethenetActive = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                                final boolean wifiActive = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

                                if (ethenetActive) {
                                    connCapabilitiesList.add(PWConnectionType.ETHERNET);
                                    networkTypes = "ethernet";
                                }

                                if (wifiActive) {
                                    connCapabilitiesList.add(PWConnectionType.WIFI);
                                    networkTypes += TextUtils.isEmpty(networkTypes) ? "wifi" : ", wifi";
                                }

                                final boolean cellActive = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                                if (cellActive) {
                                    connCapabilitiesList.add(PWConnectionType.CELLULAR);
                                    networkTypes += TextUtils.isEmpty(networkTypes) ? "cellular" : ", cellular";
                                }

                                int networks = connCapabilitiesList.size();
                                networkAvailable = (networks > 0) ? true: false;
                                // The last collected transport wins, giving cellular over wifi
                                // over ethernet. Example: wifi and cellular both present give
                                // CELLULAR, with networkTypes "wifi, cellular".
                                connType = (true == networkAvailable) ? connCapabilitiesList.get(networks - 1) : PWConnectionType.NONE;
                            }

                            // no networking available...
                            if (!networkAvailable) {
                                connType = PWConnectionType.NONE;
                            }

                            setNetworkingAvailable(networkAvailable);
                        }
                        // Called outside the connection lock. enqueue drops it when the type
                        // equals the stored one, so listeners only hear real changes.
                        enqueueConnectionType(connType, "<NetworkCallback>.onCapabilitiesChanged");

                    } catch (Exception e) {
                        // set the connection type so that anything else has the correct context.
                        enqueueConnectionType(PWConnectionType.ERROR, "<NetworkCallback>.onCapabilitiesChanged");

                        SentryLogger.logWithPriority(getTag(), Log.ERROR,
                                "<NetworkCallback>.onCapabilitiesChanged -- problem: ", e);

                    } finally {
                        // These caches only suppress repeated log lines. The first call always
                        // logs because the cached types start null.
                        if (false == networkTypes.equals(getLastCallbackNetworkTypes())) {
                            CLogger.log(getTag(), Log.VERBOSE, LOG_PREFIX +
                                    "<NetworkCallback>.onCapabilitiesChanged -- Capabilities: " +
                                    networkTypes);
                            setLastCallbackNetworkTypes(networkTypes);
                        }

                        if (connType != getLastCallbackConnType()) {
                            CLogger.log(getTag(), Log.VERBOSE,
                                    LOG_PREFIX + "<NetworkCallback>.onCapabilitiesChanged -- done; type now: " +
                                            connType + " ***");
                            setLastCallbackConnType(connType);
                        }
                        // Closes the timing of the pending request, which starts the 10 second
                        // window in tooSoonForNextNetworkRequest.
                        logRequestTime("<NetworkCallback>.onCapabilitiesChanged -- done");
                    }
                }

                @Override
                public void onLost(Network network) {
                    // OS reports selected network now unavailable...
                    try {
                        PWConnectionType connType = PWConnectionType.UNKNOWN;
                        synchronized (getConnectionLock()) {
                            final long handle = network.getNetworkHandle();
                            // Boxed so that remove(Object) matches the handle by value on this raw
                            // list.
                            getNetworkHandles().remove(Long.valueOf(handle));
                            setNetworkingAvailable((getNetworkHandles().size() > 0) ? true : false);
                            // ANY means another tracked network remains, but its type is not
                            // resolved here.
                            connType = isNetworkingAvailable() ? PWConnectionType.ANY : PWConnectionType.NONE;
                        }
                        enqueueConnectionType(connType, "<NetworkCallback>.onLost");

                    } catch (Exception e) {
                        // set the connection type so that anything else has the correct context.
                        enqueueConnectionType(PWConnectionType.ERROR, "<NetworkCallback>.onLost");

                        SentryLogger.logWithPriority(getTag(), Log.ERROR,
                                "<NetworkCallback>.onLost -- problem: ", e);
                    }
                }

                @Override
                public void onUnavailable() {
                    // OS reports no network available...
                    try {
                        synchronized (getConnectionLock()) {
                            setNetworkingAvailable(false);
                            // Forgets every tracked handle, so the next onCapabilitiesChanged
                            // accepts any network.
                            getNetworkHandles().clear();
                        }
                        enqueueConnectionType(PWConnectionType.NONE, "<NetworkCallback>.onUnavailable");

                    } catch (Exception e) {
                        // set the connection type so that anything else has the correct context.
                        enqueueConnectionType(PWConnectionType.ERROR, "<NetworkCallback>.onUnavailable");

                        SentryLogger.logWithPriority(getTag(), Log.ERROR,
                                "<NetworkCallback>.onUnavailable -- problem: ", e);

                    } finally {
                        logRequestTime("<NetworkCallback>.onUnavailable -- done");
                    }
                }

            });
        }

        ConnectivityManager.NetworkCallback callbackToReturn = getNetworkCallback();
        if (null == callbackToReturn) {
            CLogger.log(TAG, Log.INFO, LOG_PREFIX + prefix + "callback is -null-");
        }

        return callbackToReturn;
    }

    private static ConnectivityManager.NetworkCallback getNetworkCallback() {
        return mNetworkCallback;
    }

    private static final Context getContext() { return EvleDorApp.getAppContext(); }

    private static final Handler getHandler() {
        try {
            return new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            CLogger.logWithPriority(getTag(), Log.ERROR, getTag() + ".getHandler -- problem: ", e);
            return null;
        }
    }

    /**
     * Synchronized on the class, the same monitor as enqueue, so a read waits for any enqueue or
     * direct listener dispatch in progress.
     */
    private static synchronized PWConnectionType getConnectionType() {
        return mLastConnectionType;
    }

    private static synchronized void setConnectionType(PWConnectionType connType) {
        mLastConnectionType = connType;
    }

    private static final boolean isNetworkCallbackSet() {
        return (null == getNetworkCallback()) ? false : true;
    }

    /**
     * Gets current networking state.
     *
     * @return boolean indicating whether networkingAvailable was set
     */
    static public boolean hasNetworking() {
        synchronized (mConnectionLock) {
            return mNetworkingAvailable;
        }
    }

    /**
     * Accessor for the handles of networks reported with validated internet.
     *
     */
    static final ArrayList getNetworkHandles() {
        return mNetworkHandles;
    }

    static final void setNetworkingAvailable(boolean networkingAvailable) {
        mNetworkingAvailable = networkingAvailable;
    }

    private static final ArrayList<ConnectionTypeCallback> getConnectionTypeCallbacks() {
        synchronized (mCallbackLock) {
            return mConnectionTypeCallbacks;
        }
    }

    /**
     * Clears all network request timing.
     */
    private static final void resetNetworkTimes() {
        synchronized (mTimeLock) {
            mNetworkRequestStarttime = 0L;
            mNetworkRequestEndtime = 0L;
            mNetworkRequestLastCompletedTime = INVALID_TIME;
        }
    }

    private static final void updateStartTime() {
        synchronized (mTimeLock) {
            mNetworkRequestStarttime = SystemClock.elapsedRealtime();
            mNetworkRequestEndtime = REQUEST_MADE;
        }
    }

    /**
     * Guard against reinstalling callbacks within in a nominal request interval
     *
     * @return boolean indicating whether a request will be redundant so soon after completing
     */
    private static final boolean tooSoonForNextNetworkRequest() {
        final long currTime = SystemClock.elapsedRealtime();
        boolean connectivityChangeTooSoon = false;
        synchronized (mTimeLock) {
            // The completion time is recorded by logRequestTime, which only the
            // onCapabilitiesChanged and onUnavailable handlers call. Example: a request completing
            // at elapsed time 100000 ms blocks re-registration until 110000 ms. At 109999 it is
            // too soon; at 110000 it is not. After resetNetworkTimes the time is INVALID_TIME, so
            // nothing counts as too soon until a request completes.
            if ((INVALID_TIME != mNetworkRequestLastCompletedTime) &&
                    (currTime < mNetworkRequestLastCompletedTime + 10 * 1000)) {
                connectivityChangeTooSoon = true;
            }
        }
        return connectivityChangeTooSoon;
    }

    /**
     * Re-registers the network callback and requests a network test, unless a callback is
     * already set and the last request completed too recently.
     *
     * @param typeList of PWConnectionTypes to request
     *
     * @return boolean indicating whether the test was requested and should return a result asynchronously
     */
    private static final boolean registerAndTest(@NonNull ConnectivityManager connMgr, @NonNull ArrayList<PWConnectionType> typeList) {
        final String method = getTag() + ".registerAndTest -- ";
        boolean callbackInited = false;
        boolean callbackResetNeeded = isNetworkCallbackSet();
        // The 10 second window is only consulted when a callback is already set. With none set,
        // registration always proceeds.
        boolean requestRejected = callbackResetNeeded ? tooSoonForNextNetworkRequest() : false;
        if (callbackResetNeeded && requestRejected) {
            // abort without doing anything,
            CLogger.log(TAG, Log.INFO, method + "already registered. Expect callbacks for network changes.");
            return callbackInited;

        } else if (callbackResetNeeded) {
            // Drops the OS registration only. Tracked state, type and the listener list are kept,
            // so queries keep their answer and listeners survive a re-registration.
            unRegisterNetworkCallback(false, false);
        }

        // need to reset the main callback contents for proper tracking...
        resetNetworkTimes();

        // setup the new callback...
        callbackInited = testNetworking(typeList);


        return callbackInited;
    }

    /**
     * Registers the network callback for any transport type, unless one was registered
     * too recently.
     */
    static public synchronized void registerNetworkCallback() {
        final String method = getTag() + ".registerNetworkCallback -- ";
        try {
            final ArrayList<PWConnectionType> typeList = new ArrayList<>();
            typeList.add(PWConnectionType.ANY);
            final Context context = getContext();
            if (null == context) {
                return;
            }
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                CLogger.log(TAG, Log.ERROR, method + "connectivityManager was null. FATAL");
                return;
            }
            registerAndTest(connectivityManager, typeList);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem registering callback, or testing network: ", e);
        }
    }

    /**
     * Unregisters the network callback, resets the networking state and clears the
     * connection type callbacks.
     *
     */
    static public synchronized void unRegisterNetworkCallback() {
        // Also clears listeners, so each must be re-added after a full unregister. When this is
        // called off the main thread, the UNKNOWN dispatch is posted and runs after the list has
        // been cleared, so listeners are not told of it.
        unRegisterNetworkCallback(true /*resetNetwork*/, true /*resetConnections*/);
    }

    private static final synchronized void unRegisterNetworkCallback(boolean resetNetwork, boolean resetConnections) {
        final String method = getTag() + ".unRegisterNetworkCallback -- ";
        // Nothing is registered with the OS, but the requested reset still happens, so listeners
        // are still cleared when asked.
        if (false == isNetworkCallbackSet()) {
            // still reset the requested state...
            resetNetworkAndConnectionCallbacks(resetNetwork, resetConnections);
            return;
        }

        try {
            final Context context = getContext();
            if (null != context) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connectivityManager) {
                    // The reset in finally runs even if this throws or no context is available.
                    connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                    CLogger.log(TAG, Log.ERROR, method + "unregistered callback");

                } else {
                    CLogger.log(TAG, Log.ERROR, method + "connectivityManager was null. FATAL");
                }
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem unregistering callback: ", e);

        } finally {
            resetNetworkAndConnectionCallbacks(resetNetwork, resetConnections);
        }
    }

    private static final void resetNetworkAndConnectionCallbacks(boolean resetNetwork, boolean resetConnections) {
        if (resetNetwork) {
            resetNetworkCallbackState();
        }
        if (resetConnections) {
            clearConnectionCallbacks();
        }
    }

    /**
     * Unconditionally resets the state of networking...
     *
     */
    private static synchronized void resetNetworkCallbackState() {
        try {
            // UNKNOWN is enqueued while the OS callback is still set. enqueue stores the type but
            // skips the listener dispatch once no callback is set, so swapping this line with the
            // next would stop listeners hearing of the reset.
            enqueue(PWConnectionType.UNKNOWN, "resetNetworkCallbackState");
            setNetworkCallback(null);
            mNetworkHandles.clear();
            mNetworkingAvailable = false;

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "resetNetworkCallbackState -- problem: ", e);

        } finally {
            // This runs even when enqueue threw or ignored the request, so the stored type always
            // ends as UNKNOWN. It is also the only path here that moves the stored type out of
            // SHUTDOWN, since enqueue refuses every request once SHUTDOWN is stored.
            setConnectionType(PWConnectionType.UNKNOWN);
        }
    }

    private static final synchronized void setNetworkCallback(ConnectivityManager.NetworkCallback cb) {
        final ConnectivityManager.NetworkCallback existing = getNetworkCallback();
        // Only null-to-callback and callback-to-null transitions are accepted. Replacing a set
        // callback is logged with a stack trace and leaves the existing one in place.
        if (isNetworkCallbackSet() && (null != cb)) {
            try {
                // Thrown and caught at once only so the log carries the caller's stack trace.
                throw new FragmentStateException("Attempt to set new callback; but already set!");
            } catch (FragmentStateException err) {
                CLogger.logWithPriority(TAG, Log.ERROR, "setNetworkCallback -- requested stack trace: ", err);
            }
            return;
        }
        mNetworkCallback = cb;
    }

    // hooks for testing interactions, timing, etc.

    static public void test_isConnected() {
        // call from a test driver to verify other methods in this class work as expected.

        final PWConnectionHelper connHelper = getSingleton();
        // Statics are called through the instance. Each one may re-register the OS callback and
        // logs its answer.
        connHelper.isConnected();
        connHelper.isWifiConnected();
        connHelper.isCellularConnected();
        connHelper.isFixedConnected();
    }
}
