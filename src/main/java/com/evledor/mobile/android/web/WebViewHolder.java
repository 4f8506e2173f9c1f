/*
 * Keeps a process-wide weak reference to the active web view fragment. Writers go through
 * synchronized set and clear. Readers take the volatile field without locking and then dereference
 * it, so a read sees either the old reference or the new one, never a partly set one.
 */
package com.evledor.mobile.android.web;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;

/**
 * Holds the web view fragment that is currently active, so that dialogs, tasks and data managers
 * can reach the page shown to the user. The fragment sets itself when its web view is ready and
 * clears itself on cleanup. Held weakly, so a destroyed fragment is never kept alive here.
 */
@Keep
public final class WebViewHolder {

    private static final WebViewHolder sInstance = new WebViewHolder();

    /**
     * The field is volatile so that getWebViewFragment, which does not lock, sees the latest
     * reference assigned by set or clear.
     */
    private volatile WeakReference<PWGWebViewFragment> mFragmentRef = null;

    private WebViewHolder() {
    }

    public static WebViewHolder getInstance() {
        return sInstance;
    }

    public synchronized void setWebViewFragment(PWGWebViewFragment fragment) {
        // Passing null behaves like clearing the holder. Setting a new fragment replaces the
        // reference without clearing the old WeakReference object.
        mFragmentRef = (fragment == null) ? null : new WeakReference<>(fragment);
    }

    /**
     * @return the active fragment, or null when none is set (or it has been collected)
     */
    public PWGWebViewFragment getWebViewFragment() {
        // The field is copied once, so a concurrent clear cannot null it between the check and
        // get().
        final WeakReference<PWGWebViewFragment> ref = mFragmentRef;
        return (ref == null) ? null : ref.get();
    }

    public synchronized void clear() {
        if (mFragmentRef != null) {
            // Clearing the reference object itself also empties it for any reader that copied it
            // just before.
            mFragmentRef.clear();
        }
        mFragmentRef = null;
    }
}
