package com.evledor.mobile.android.xweb;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.util.BackKeyListener;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.web.PWGWebViewFragment;

abstract public class ContentWebFragmentBase extends PWGWebViewFragment implements BackKeyListener {

    private static final String TAG = "a";

    // -----------------------------------------------------------------------------------------
    //
    // where we link back into our parent container (the hosting activity)
    //
    // -----------------------------------------------------------------------------------------

    public interface ContentFragmentListener {

        void onContentFragmentClosing();

        void onContentFragmentComplete(String completeUrl);
    }

    /**
     * A null activity leaves the listener unset. A host that does not implement the interface
     * makes attach fail with a ClassCastException that names the activity.
     */
    private void setUpListener() {
        FragmentActivity activity = this.getActivity();

        if (null == activity) {
            CLogger.log(TAG, Log.ERROR, "setUpListener -- activity was null! Yikes!!");
            return;
        }

        try {
            mListener = (ContentFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnCompleteListener!");
        }
    }

    // notify the listener once, then drop it
    private void fireListener() {
        if (null != mListener) {
            mListener.onContentFragmentClosing();
        }
        else {
            CLogger.unconditionalInfo(TAG, "fireListener -- listener was already null");
        }
        mListener = null;
    }

    /**
     * Set on attach and cleared on detach, so it is null before attach and after detach.
     */
    private ContentFragmentListener mListener;

    @Override
    protected void doAttach() {
        // Listener and back callback are set up before the superclass attach logic runs.
        setUpListener();
        setEnableBackCallback(true);

        super.doAttach();

        CLogger.debugTagged(TAG, TAG + ".doAttach ... done");
    }

    /**
     * Notifies the host but keeps the listener, so a later onDetach calls
     * onContentFragmentClosing again.
     */
    @Override
    public void finishFragment() {
        String ss = TAG + ".finishFragment -- ";

        try {
            if (null != mListener) {
                mListener.onContentFragmentClosing();
            } else {
                CLogger.log(TAG, Log.WARN, ss + "listener = null -> onContentFragmentClosing() NOT called!");
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, ss + "problem: ", e);
        }
        super.finishFragment();
    }


    @Override
    public boolean onBackKey() {
        String s = TAG + ".onBackKey -- ";

        // Both recognized app variants defer to the superclass; any other variant throws
        // IllegalStateException.
        if (PWGWebViewFragment.isClientApp()) {
            return super.onBackKey();
        }

        else if (PWGWebViewFragment.isOffshoreApp()) {
            return super.onBackKey();
        }
        throw new IllegalStateException(s + "incomplete back-key logic");
    }

    @Override
    public void onDetach() {
        CLogger.debugTagged(TAG, getClassname() + " -- onDetach");

        // Fired before super.onDetach, while the host is still attached.
        fireListener();

        super.onDetach();
    }

    @Override
    public void onPageFinished(@NonNull String url) {

        boolean isLocalContentExit = false;

        try {
            if (null != url) {
                isLocalContentExit = url.startsWith("file://");
            }

            if (null != mListener) {
                mListener.onContentFragmentComplete(url);

                if (!isLocalContentExit) {
                    if (mListener instanceof PWFragmentActivityBase) {
                        ((PWFragmentActivityBase) mListener).rateUs();
                    }
                }
            }
            else {
                CLogger.log(TAG, Log.WARN, "onPageFinished -- listener is null -> onContentFragmentComplete() NOT called!");
            }
        }
        finally {
            // Runs in finally, so the base handling completes even if the listener throws.
            super.onPageFinished(url);
        }
    }
}
