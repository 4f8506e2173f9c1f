package com.evledor.mobile.android.billingmodule.subs;

///////////////////////////////////////////////////// 
// Billing listener base class (currently has no members)
///////////////////////////////////////////////////// 
public abstract class BillingListener {
}
