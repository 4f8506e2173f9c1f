package com.evledor.mobile.android.pref.mgr.notify;

/**
 * Labels for the current and previous slots
 *
 */
public enum SnapshotSlot {

   /**
    * CURRENT has ordinal 0 and PREVIOUS has ordinal 1, so code using ordinal() or values() depends
    * on this order.
    */
   CURRENT,
   PREVIOUS
}
