/*
 * Declares no members, so subclasses inherit nothing from it but the type.
 */
package com.evledor.mobile.android.pref.mgr.dm;

public abstract class DataManagerBase 
{
}
