/*
 * Holds one preference's key, type name and default value, all set once by the constructor; only
 * the key and default have getters, while toString renders all three in one bracketed line.
 */
package com.evledor.mobile.android.pref.mgr;

/***
 * Contains a single preference entry: its key, type and default value.
 */
public class PrefEntry {

    private String key;

    private String type;

    private Object defaultValue;

    public PrefEntry(String key, String type, Object defaultValue) {

        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        Object defaultValue = this.defaultValue;
        // A null default prints as -null- instead of throwing, so toString works for entries with
        // no default.
        String value = (defaultValue != null ? defaultValue.toString() : "-null-");
        return "[ key: " + key + " ; type: " + type + " ; default: '" + value + "'']";
    }
} // end PrefEntry
