package com.evledor.mobile.android.xweb;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.util.CLogger;

import java.util.Objects;

/**
 * Abstract superclass for fragments whose parent activity implements a contract interface...
 *
 * Note: The generic type param allows for subclasses to assign the contract interface for the parent activity...
 **/
public abstract class ContractFragment<T> extends ContentWebFragmentBase {

    // ===========================================================================================================
    // Constants

    private final static String TAG = "f";

    // ===========================================================================================================

    private T mContract;
 
    // ===========================================================================================================

    @Override
    protected void doAttach() {

        // The contract is stored before super.doAttach() runs, so getContract() already returns
        // the activity during the superclass attach step.
        final String METHOD = TAG + "doAttach -- ";
        CLogger.debugTagged(TAG, METHOD + "starting...");
        
        // obtain contract from parent FragmentActivity... 
        FragmentActivity acty = null;
        try {
            acty = getActivity();
            // A missing activity becomes a NullPointerException here, which the catch below
            // rethrows as IllegalStateException, so attach never goes on with a null contract.
            Objects.requireNonNull(acty, "activity is null");
            mContract = (T)acty; 
            
        }
        catch (NullPointerException e) {
            throw new IllegalStateException(METHOD + "activity was null", e);

        }
        catch (ClassCastException e) {
            // This fallback is used when the activity is null or its simple name is empty, as it
            // is for anonymous classes.
            String actyClazz = "-unknown-acty-class-";
            if (acty != null) {
                String clsName = acty.getClass().getSimpleName();
                if (! TextUtils.isEmpty(clsName)) {
                    actyClazz = clsName;
                }
            }
            throw new IllegalStateException(actyClazz + " does not implement contract interface for " + this.getClass().getSimpleName(), e);
        }
        catch (Exception e) {
            throw new IllegalStateException(METHOD + "problem: ", e);
        }

        super.doAttach();

        CLogger.debugTagged(TAG, METHOD + "done");
    }


    /**
     * Returns null before doAttach() and after onDetach().
     */
    public final T getContract() {
        return mContract; 
    }

    @Override
    public void onDetach() {
        // The contract is cleared only after super.onDetach(), so the superclass detach step can
        // still reach it. After that the fragment keeps no reference to the activity.
        super.onDetach(); 
        mContract = null; 
    }

    // ===========================================================================================================

    /**
     * Superinterface which child fragments can use to define their own (finer-grained) event interfaces...
     **/ 
    public interface ContractCallback {
        /** 
         * Generic callback by which a fragment can notify the controlling activity that its event has happened...
         **/
        void onContractEvent();        
     }



}
