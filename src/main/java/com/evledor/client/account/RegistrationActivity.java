/*
 * Shows the registration web page as a single fragment inside this activity. The base activity's
 * hooks drive it: onCreateContent installs content_layout, and onBeforeSetupDone adds the fragment
 * into that layout's m_menuitem_content frame unless the fragment manager already holds one under
 * the fragment tag. The fragment reports back through the two callback interfaces, which here log
 * when the view is ready and when a page has loaded.
 */
package com.evledor.client.account;

import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.xweb.ContentWebFragmentBase;
import com.evledor.mobile.android.xweb.ContractFragment;

/**
 * Hosts the registration page ({@link RegistrationFragment}), started by the login screen's
 * register button. The page closes this activity when it goes back to the login screen, or after
 * a registration has logged the user in and the menu was started.
 */
public class RegistrationActivity extends PWFragmentActivityBase
        implements ContractFragment.ContractCallback, ContentWebFragmentBase.ContentFragmentListener {

    private static final String TAG = "RegistrationActivity";
    /**
     * The lookup key that lets addRegistrationFragment find a fragment the fragment manager
     * restored, so a second copy is not stacked on top.
     */
    private static final String TAG_REGISTRATION_FRAGMENT = "registrationFragTag";

    /**
     * Reuses a fragment already registered under the tag (e.g. after a rotation); otherwise a new
     * one is placed in the content frame. It loads the registration page once its webview is ready.
     */
    private void addRegistrationFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();

            // After a rotation or restore the fragment manager brings back the earlier fragment
            // under this tag, so nothing is added and the page keeps its state.
            if (fm.findFragmentByTag(TAG_REGISTRATION_FRAGMENT) == null) {
                FragmentTransaction trx = fm.beginTransaction();
                // The container id belongs to content_layout, which onCreateContent installs; the
                // fragment is placed under the tag so the check above finds it the next time.
                trx.replace(R.id.m_menuitem_content, new RegistrationFragment(), TAG_REGISTRATION_FRAGMENT).commit();
                CLogger.info(TAG, "addRegistrationFragment -- created new fragment");
            }
        }
        catch (Exception e) {
            // A failure is logged rather than thrown, so the activity stays open, only without the
            // registration page.
            CLogger.logWithPriority(TAG, Log.ERROR, "addRegistrationFragment -- problem: ", e);
        }
    }

    @Override
    protected void onCreateContent() {
        setContentView(R.layout.content_layout);
    }

    @Override
    protected void onBeforeSetupDone() {
        addRegistrationFragment();
    }

    // ContractFragment.ContractCallback: the fragment's view is ready
    @Override
    public void onContractEvent() {
        CLogger.debugTagged(TAG, "onContractEvent -- registration page view ready");
    }

    // ContentWebFragmentBase.ContentFragmentListener: the page asked to close (back to login)
    @Override
    public void onContentFragmentClosing() {
    }

    @Override
    public void onContentFragmentComplete(String completeUrl) {
        CLogger.debugTagged(TAG, "onContentFragmentComplete -- loaded: " + completeUrl);
    }
}
