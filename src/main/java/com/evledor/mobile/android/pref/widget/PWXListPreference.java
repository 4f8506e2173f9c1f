package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.ListPreference;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.gui.SettingsBase;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.StringUtils;

import java.util.Objects;

/*
 * PW extension of the standard ListPreference. Its value is stored encoded.
 */
public class PWXListPreference extends ListPreference {

	private static final boolean SHOW_LOGS = true;
	private static final String TAG = "PWXListPreference";

	private static final boolean PERSIST_VALUE = true;

    /**
     * set once the stored value has been restored at startup
     */
    private boolean restored = false;

    private String pendingValue = null;

	public PWXListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        postInit(context);
	}//PWXListPreference ctor

	public PWXListPreference(Context context) {
		super(context);
        postInit(context);
	}//PWXListPreference ctor 

	/*
	 * Initializes us. Should considered a post-init phase for this preference. Not all initialization can be completed 
	 * in the ctor.
	 * 
	 * @param context the context (activity) that holds this preference
	 */
    private void postInit(Context context) {

		// The context must be a SettingsBase, otherwise this cast throws from the constructor.
		SettingsBase base = (SettingsBase) context;

		Handler handler = base.getHandler();
		// With no handler, restoreValue is never posted, so the stored setting is not applied by
		// this preference.
		if (handler == null) {

			CLogger.log(TAG, Log.ERROR, "init -- handler was null. EXITING.");

			return;

		}

		// The restore is posted so that it runs after construction has finished. Exceptions are
		// only logged.
		handler.post(new Runnable() {
			@Override
			public void run() {

				try {

                    restoreValue();

				} catch (Exception x) {
					CLogger.logWithPriority(TAG, Log.ERROR, "init's runnable -- problem: ", x);
				}

			}
		});

	}//postInit

	private String decodeValue(String encodedValue) {
		return SettingsPrefsBase.decodeString(encodedValue);
	}//decodeValue

	private String encodeValue(String rawValue) {

		String fname = TAG + ".encodeString -- ";

		String encodedValue = SettingsPrefsBase.encodeString(rawValue, ValueType.STRING);
		// An empty or null encoding is not rejected. It is logged together with a stack trace and
		// then returned as is.
		if (!TextUtils.isEmpty(encodedValue)) {
			return encodedValue;
		}

		try {
			// The exception is thrown and caught immediately, only so that the log entry carries a
			// stack trace.
			throw new FragmentStateException(fname + "encoded string unexpected null; request stack trace");
		} catch (FragmentStateException x) {
			CLogger.logWithPriority(TAG, Log.ERROR, fname + "problem: ", x);
		}

		return encodedValue;

	}//encodeValue

	private SharedPreferences.Editor getEditor() {

		SharedPreferences sharedPrefs = getSharedPreferences();
		if (null == sharedPrefs) {
			return null;
		}

		return sharedPrefs.edit();

	}//getEditor

	private String getInternalDefault(int index) {

		String logPrefix = TAG + ".getInternalDefault #2 -- ";

		String value = null;

		try {

			// A NullPointerException here falls back to the current value. An out-of-range index
			// or a non-String element yields "".
			value = (String) getEntryValues()[index];

		} catch (NullPointerException npx) {

            value = getValue(); // from superclass

        } catch (ArrayIndexOutOfBoundsException aioobx) {

			CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "'android:defaultValue' ([" + index + "] as index) is out of bounds!", aioobx);

			value = "";

		} catch (Exception x) {

			CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem", x);

			value = "";

		}

		CLogger.debugTagged(TAG, getKeyTag() + logPrefix + "index: " + index + "=" + value);

		return value;

	}//getInternalDefault

	private void restoreValue() {

		if (restored) {
			return;
		}

		setPersistent(true);

		String key = getKey();
		if (key != null) {

			String value = null;

            boolean foundValue = false;

			try {

				value = SettingsManager.getSettingAsStringWithConversion(key);

                // Only a non-null result counts as found, so an empty string is still applied. A
                // failed lookup applies nothing.
                if (value != null) {
                    foundValue = true;
                }

			} catch (Exception x) {
				CLogger.logWithPriority(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + key, x); value = null;
			}

			if (foundValue) {
				// This goes through setInitialValue, which applies the value without persisting
				// it.
				setInitialValue(value);
			}

		}

		// Set even when there is no key or no value, so any later restore returns at once.
		restored = true;

	}//restoreValue

	/**
	 * Reads the stored value and decodes it. If {@code defaultString} is null, the internal default is used instead.
	 * A value stored with another type is removed and the default is persisted as a String in its place.
	 *
	 * @param defaultString
	 * a String to return if the item doesn't exist
	 * <p>
	 * @return
	 * the decoded value from the {@code SharedPreferences}, or {@code defaultString}
	 *
	 */
	@Override
    protected String getPersistedString(String defaultString) {

		String fname = TAG + ".getPersistedString -- ";

		boolean persistedOk = false;
		// A null default means the internal default, which is entry 0 of getInternalDefault.
		boolean isInternalDefault = (null == defaultString);

        String src; // used for debugging
		if (isInternalDefault) {
			defaultString = getDefaultValue(); // call out method
            src = "internal-default";
        } else {
            src = "default";
        }

        String value = null;
		try {

			String encodedValue = super.getPersistedString(defaultString);
			value = decodeValue(encodedValue);
            // A null decode falls back to the default but still counts as a successful read.
            if (null == value) {
                value = defaultString;
            }

            src = "pref";
			persistedOk = true; // our value was found in the Shared Prefs manager

		} catch (ClassCastException cce) {

			CLogger.logWithPriority(TAG, Log.ERROR, fname + "ClassCastException: ", cce);

			String cceMsg = cce.getMessage();
			if (null == cceMsg) {
				cceMsg = "";
			}

			// Both branches only log; any ClassCastException leads to the same remove-and-rewrite.
			if (cceMsg.startsWith("java.lang.Integer")) {
				/*
				 * This will occur when the shared pref value is an Integer where the setter was a String. If this occurs we'll remove the
				 * pref's current value and persist the default as a String
				 */
				CLogger.log(TAG, Log.ERROR, fname + "existing value seems to be an Integer. Attempting to re-write as a String...");
			} else {
				CLogger.log(TAG, Log.ERROR, fname + "ClassCastException is not for Integer!? cceMsg is " + cceMsg);
			}

			try {

				SharedPreferences.Editor editor = getEditor();

				Objects.requireNonNull(editor, fname + "editor was null");

				// The old value is removed and committed synchronously before the default is
				// written back as an encoded String.
				editor.remove(getKey());
				editor.commit();

				persistedOk = persistString(defaultString);

			} catch (Exception x) {
				CLogger.logWithPriority(TAG, Log.ERROR, fname + "failed to persist our string value. Maybe we failed to remove a previous value?", x);
			}

		} catch (Exception x) {
			CLogger.logWithPriority(TAG, Log.ERROR, fname + "problem: ", x);
		}

		if (!persistedOk) {
			value = defaultString;
		}

		CLogger.debugTagged(TAG, getKeyTag() + fname + value + " << src: " + src);

		return value;

	}//getPersistedString

	@Override
	public CharSequence getSummary() {
		// The summary is always the label of the selected entry. Text passed to setSummary is
		// stored but never returned here.
		return super.getEntry();
	}//getSummary

	@Override
	public void setSummary(CharSequence summary) {

		String msg = "";
		if (null == summary) {
			msg = "-null-";
		} else {
			msg = summary.toString();
		}

		CLogger.debugTagged(TAG, getKeyTag() + "setSummary: " + msg);

		super.setSummary(summary);

	}//setSummary

	@Override
	public void setTitle(CharSequence title) {

		// A null title is ignored, and the previous title stays.
		if (null == title) {
			return;
		}

		String newTitle = StringUtils.appendNbsp(title.toString());
		if (SHOW_LOGS) {
			CLogger.debugTagged(TAG, getKeyTag() + "setTitle: " + newTitle);
		}

		super.setTitle(newTitle);

	}//setTitle

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		String defaultValue = a.getString(index);

		CLogger.debugTagged(TAG, getKeyTag() + "onGetDefaultValue -- " + defaultValue);

		return defaultValue;

	}//onGetDefaultValue

	/**
	 * Ignores a null default; otherwise hands over to {@link #setInitialValue(Object)}.
	 *
	 */
	@Override
	protected void onSetInitialValue(Object defaultValue) {

		// A null default applies nothing here. restoreValue may still apply the stored value
		// later.
		if (null == defaultValue) {

			CLogger.log(TAG, Log.VERBOSE, "onSetInitialValue -- 'defaultValue' was null. EXITING.");
			return;

		}

		setInitialValue(defaultValue);

	}//onSetInitialValue

	@Override
	public void setValue(String newValue) {
		CLogger.log(TAG, Log.VERBOSE, "setValue #1 -- " + getKeyTag() + "; newValue: (" + newValue + ")");
		// Passing false means the value is persisted and the fragment is notified.
		setValueInternal(newValue, false); // allow persistence
	}//setValue

	@Override
	protected boolean persistString(String newValue) {

		final String fname = TAG + ".persistString -- ";

        boolean ok;

		try {

			ok = super.persistString(encodeValue(newValue));

		} catch (Exception x) {

			ok = false;
			CLogger.logWithPriority(TAG, Log.ERROR, fname + "problem for key " + getKeyTag() + ": ", x);

		}

		CLogger.debugTagged(TAG, getKeyTag() + "persistString('" + newValue + "') ? " + ok);

		return ok;

	}//persistString

	public String getDefaultValue() {

		// Entry 0 is the default, and a null lookup becomes "".
		String value = getInternalDefault(0);
		if (null == value) {
			value = "";
		}

		return value;

	}//getDefaultValue

	public String getKeyTag() {

		String msg = "{";
		String key = getKey();
		String mkey = key;

		if (TextUtils.isEmpty(key)) {
			mkey = "-null/empty key-";
		}

		msg += mkey + "} ";

		return msg;

	}//getKeyTag

	/**
	 * Works out the initial value from the given default (or the stored value) and applies it without persisting.
	 *
     * @param defaultValue
	 * can be any type, we'll convert to a String
     *
     */
	public void setInitialValue(Object defaultValue) {

		final String fname = TAG + ".setInitialValue -- ";

		String defTxt = defaultValue == null? "-null-" : defaultValue.toString();
		CLogger.log(TAG, Log.VERBOSE, fname + getKeyTag() + "; defaultValue: " + defTxt);

		String internalDefault = getDefaultValue();
		String newValue = internalDefault;
		if (null != defaultValue) {
			if (defaultValue instanceof String) {
				newValue = (String) defaultValue;
			} else {
				try {
					newValue = defaultValue.toString();
				} catch (Exception x) {
					CLogger.logWithPriority(TAG, Log.ERROR, fname + "unable to convert 'defaultValue' to String", x);
				}
			}
		}

		// When isPersistent() is true, a stored value replaces the given default.
		if (isPersistent()) { // persistent

            CLogger.debugTagged(TAG, fname + "path #1");

			// Note: getPersistedString() only returns what we send it if there is no such value stored in the shared prefs
			newValue = getPersistedString(newValue);

		} else {

            CLogger.debugTagged(TAG, fname + "path #2");

			// NON-persistent: 'defaultValue' may be the index of an entry in the list
			int indexAsValue = 0;
			try {
				// A string such as "2" selects getInternalDefault(2). Null or non-numeric text
				// throws NumberFormatException and keeps newValue. A non-String object fails the
				// cast and is only logged.
				indexAsValue = Integer.parseInt((String) defaultValue);
				newValue = getInternalDefault(indexAsValue);
			} catch (NumberFormatException nfe) {
				// not an index, so we'll just use the value as given
			} catch (ArrayIndexOutOfBoundsException aioobx) {
				CLogger.logWithPriority(TAG, Log.ERROR, fname + "'android:defaultValue' ([" + indexAsValue + "] as index) is out of bounds!", aioobx);
			} catch (Exception x) {
				CLogger.logWithPriority(TAG, Log.ERROR, fname + "problem looking up the value (as index): ", x);
			}

		}//ensure/correct the default/existing value

		// Initial values are always applied with noPersist true, so they are never written back or
		// announced.
		setValueInternal(newValue != null ? newValue : internalDefault, true);

	}//setInitialValue 

	public void setPendingValue(String newValue) {
        this.pendingValue = newValue;
    }//setPendingValue

	public void setValueInternal(String newValue, boolean noPersist) {

		final String fname = "setValue #2 -- ";

		// This local hides the class constant of the same name, and here it means !noPersist.
		final boolean PERSIST_VALUE = !noPersist;

		if (null == newValue) {

			CLogger.log(TAG, Log.ERROR, fname + getKeyTag() + "newValue was null. EXITING.");
			return;

		}

		CharSequence[] values = getEntryValues();
		int size = 0;
		if (null != values) {
			size = values.length;
		}

		// With no entry values, the new value is dropped and nothing is set.
		if (0 == size) {

			CLogger.log(TAG, Log.WARN, fname + getKeyTag() + "'entryValues' array is presently null/empty. EXITING!");
			return;

		}
        else if (StringUtils.isNumeric(newValue)) {
            CLogger.debugTagged(TAG, "newValue(" + newValue + ") IS a number...");

            // A numeric value is kept only if its simplified form matches an entry value.
            // Non-numeric values reach super.setValue without being checked.
            String simplifiedValue = StringUtils.simplifyNumber(newValue);

            int index = findIndexOfValue(simplifiedValue);
            if (-1 == index) {
                CLogger.log(TAG, Log.ERROR, fname + "newValue(" + newValue + ") not found in 'entryValues' array; key: " + getKey() + ". EXITING!");
                return;
            }

            newValue = simplifiedValue;

        } else {

            CLogger.debugTagged(TAG, "newValue(" + newValue + ") is not a number; hopefully its still a list element value, tho'");

        }

		// invoke superclass
		String oldValue = getValue();
		super.setValue(newValue);

		CLogger.log(TAG, Log.VERBOSE, fname + getKeyTag() + "; newValue: (" + newValue + ")");

        if (PERSIST_VALUE)
        {
            if ((null == newValue) && (null == oldValue)) {
                // we can't traverse any further on this front
                return;
            }

            boolean newValueNull = ((null == newValue) && (null != oldValue));
            // An unchanged value is neither persisted again nor announced.
            if ((null != newValue) && newValue.equals(oldValue)) {
                return;
            }

            if (newValueNull) {

                CLogger.log(TAG, Log.ERROR, fname + " *** WARNING: key (" + getKey() + "): newValue is null; Not allowed. (Encoding of 'null' not supported)");

            } else {

                // The result is ignored, so the fragment is notified even if the write failed.
                persistString(newValue);


                SettingsBase settingsBase = (SettingsBase) getContext();
                if (null != settingsBase) {

                    PWPreferenceFragmentBase frag = settingsBase.getPrefFragment();
                    if (null != frag) {

                        SharedPreferences sp = frag.getSharedPrefs();
                        if (null != sp) {

                            String key = getKey(); // THIS key!!
                            frag.onSharedPreferenceChanged(sp, key); // cause "bound" changes to take place

                        }

                    }

                }

            }

        } // persist value

	}//setValueInternal

}//PWXListPreference
