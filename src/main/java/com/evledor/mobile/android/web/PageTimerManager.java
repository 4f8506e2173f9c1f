/*
 * Maps each web view fragment to its one PageTimer in a process-wide map and guards every read and
 * write with that map's lock. createTimer registers a fresh timer, and cleanupTimer removes it.
 * Both call the displaced timer's cleanup only after the lock is released, so that cleanup never
 * runs while the map is locked. Other code looks a timer up through getTimer or asks
 * isTimerRunning, and both return nothing once cleanupTimer has run.
 */
package com.evledor.mobile.android.web;

import com.evledor.mobile.android.util.CLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link PageTimer} per web view fragment. The fragment creates its timer when its web
 * view is set up and cleans it up when the web view is destroyed; the web clients look it up to
 * start, stop and update the page timing.
 */
public class PageTimerManager {
    private final static String TAG = "{gptm}"; // NON-NLS

    private static final PageTimerManager sInstance = new PageTimerManager();

    /**
     * Static and keyed by the fragment object, so one map serves the singleton and the static
     * helpers. A fragment stays strongly referenced here until cleanupTimer removes it.
     */
    private static final Map<PWGWebViewFragment, PageTimer> sTimers = new HashMap<>();

    private PageTimerManager() {
    }

    public static PageTimerManager getInstance() {
        return sInstance;
    }

    /**
     * Creates the page timer for the fragment; an existing timer of the fragment is cleaned up
     * and replaced.
     */
    public PageTimer createTimer(PWGWebViewFragment fragment) {
        final PageTimer timer = new PageTimer(fragment);
        final PageTimer old;
        synchronized (sTimers) {
            // put returns the timer this fragment had before, if any. Replacing it under the lock
            // and cleaning it afterwards means the fragment never has two live timers in the map.
            old = sTimers.put(fragment, timer);
        }
        if (old != null) {
            old.cleanup();
        }
        CLogger.debugTagged(TAG, "createTimer -- created PageTimer for " + fragment.getClass().getSimpleName());
        return timer;
    }

    /**
     * @return the fragment's timer, or null when it has none
     */
    public static PageTimer getTimer(PWGWebViewFragment fragment) {
        synchronized (sTimers) {
            return sTimers.get(fragment);
        }
    }

    /**
     * Cleans up and forgets the fragment's timer, if any.
     */
    public static void cleanupTimer(PWGWebViewFragment fragment) {
        final PageTimer timer;
        synchronized (sTimers) {
            // The entry is removed under the lock, and the timer is cleaned up outside it. Calling
            // this twice is harmless because the second remove returns null.
            timer = sTimers.remove(fragment);
        }
        if (timer != null) {
            timer.cleanup();
        }
    }

    /**
     * @return true while the fragment's timer is timing a page (started and not yet stopped)
     */
    public static boolean isTimerRunning(PWGWebViewFragment fragment) {
        final PageTimer timer = getTimer(fragment);
        // A fragment with no timer counts as not running, and so does a timer with no current url.
        return (timer != null) && timer.hasCurrentUrl();
    }
}
