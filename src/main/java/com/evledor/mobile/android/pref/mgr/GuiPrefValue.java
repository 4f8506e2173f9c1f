/*
 * A plain mutable holder with public fields and no checks; readers pick the field to use by
 * looking at type, so the values passed for the other types are kept but not used.
 */
package com.evledor.mobile.android.pref.mgr;

/**
 * Holds one value on its way to the GUI preference file, together with the type it is stored as.
 * Only the field matching 'type' is meaningful; numbers also carry their text in stringValue.
 * The int argument of the constructor is not kept (ints are stored as longs).
 */
public class GuiPrefValue {

    public ValueType type;
    public boolean boolValue;
    public String stringValue;
    public double doubleValue;
    public long longValue;

    public GuiPrefValue(ValueType type, boolean boolValue, String stringValue, double doubleValue, int intValue, long longValue) {
        this.type = type;
        this.boolValue = boolValue;
        this.stringValue = stringValue;
        this.doubleValue = doubleValue;
        this.longValue = longValue;
    }
}
