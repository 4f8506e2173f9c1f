/*
 * Keeps a text preference whose stored form is encoded. Writes go through persistString, which
 * encodes, and reads go through getPersistedString, which decodes. When the stored value has the
 * wrong type, that value is removed and the default is written back as a String. setText trims the
 * input, updates the summary and pokes the settings fragment's change handler so bound preferences
 * react. Each constructor posts a task to the host activity's handler; the task later loads the
 * value from SettingsManager and hooks the dialog's edit text.
 */
package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.gui.SettingsBase;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;

import java.util.Objects;

/**
 * This is the PW extension of the standard {@link EditTextPreference}. Its value is stored encoded.
 */
public class PWXEditTextPreference extends EditTextPreference {

    private static final boolean SHOW_LOGS = false;
    private static final String TAG = "PWXEditTextPreference";

    public static String defaultValueText = "Value not set";

    /**
     * Set by the bind listener from registerForEditText when the dialog binds its field, and
     * cleared in onPrepareForRemoval.
     */
    private EditText editText;

    protected final boolean initialized = true;
    protected boolean restored = false;


    public PWXEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    @SuppressWarnings("unused")
    public PWXEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PWXEditTextPreference(Context context) {
        super(context);
        init(context);
    }

    /*
     * Initializes us. Should considered a post-init phase for this preference. Not all initialization can be completed
     * in the ctor.
     *
     * @param context the context (activity) that holds this preference
     */
    private void init(Context context) {

        // The context must be a SettingsBase; any other context makes the constructor throw
        // ClassCastException.
        SettingsBase base = (SettingsBase) context;

        Handler handler = base.getHandler();
        if (handler == null) {

            CLogger.log(TAG, Log.ERROR, "init -- handler was null. EXITING.");

            return;

        }

        // Posting delays the restore until the handler runs, after the constructor has returned
        // and the preference has its key and attributes.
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

    }//init

    @Override
    protected String getPersistedString(String defaultValue) {
        // A java.lang.ClassCastException occurs when the shared pref value is an Integer where the caller expects a String.
        // If this occurs we remove the pref's current value and persist the default value as a String instead.

        String value;
        boolean persisted;

        // Gives the fallback and repair steps below a non-null string to work with.
        if (defaultValue == null) { // case should never occur, but just in case...
            defaultValue = "";
        }

        value = null;
        persisted = false;

        try {

            // The superclass returns the raw stored string, and decodeValue turns it back into
            // plain text.
            String encodedValue = super.getPersistedString(defaultValue);
            value = decodeValue(encodedValue);

            persisted = true;

        } catch (ClassCastException cce) {

            String cceMsg = cce.getMessage();
            if (cceMsg == null) {
                cceMsg = "";
            }

            // The message prefix only chooses which log line is written; both cases go on to the
            // same repair.
            if (cceMsg.startsWith("java.lang.Integer")) {
                CLogger.log(TAG, Log.WARN,"getPersistedString -- existing value seems to be an Integer. Attempting to re-write as a String...");
            } else {
                CLogger.unconditionalInfo(TAG, "getPersistedString -- ClassCastException is not for Integer!? Datetype is '" + cceMsg + "'");
            }

            try {

                SharedPreferences sharedPrefs = getSharedPreferences();
                Objects.requireNonNull(sharedPrefs, "getPersistedString -- sharedPrefs was null");

                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Removing and committing synchronously clears the key first, so persistString can
                // write a String without another type clash.
                editor.remove(getKey());
                editor.commit();

                // this method takes care of encoding the value, if necessary
                persisted = persistString(defaultValue);

            } catch (Exception x) {
                CLogger.logWithPriority(TAG, Log.WARN, "getPersistedString -- failed to persist our string value [CCE-fix]. Maybe we failed to remove a previous value?", x);
            }

        } catch (Exception cce) {

            persisted = false;
            CLogger.errorWithThrowable(TAG, "getPersistedString -- problem: ", cce);

        }

        // If neither the read nor the repair succeeded, the caller gets the given default instead
        // of a stored value.
        if (!persisted) {
            value = defaultValue;
        }

        return value;

    }//getPersistedString


    @Override
    protected void onPrepareForRemoval() {

        // release the reference to the dialog's edit text field
        this.editText = null;

        super.onPrepareForRemoval();

    }//onPrepareForRemoval

    @Override
    public void setText(String newValue) {

        String logPrefix = TAG + ".setText -- ";

        // Captured before super.setText so the listener can compare the old and new values.
        String oldValue = getText();

        if (newValue != null) {

            // For example, " abc " becomes "abc" before the superclass stores it through
            // persistString, so the encoded form never holds surrounding spaces.
            String nv = newValue.trim();

            if (!nv.equals(newValue)) {

                CLogger.log(TAG, Log.INFO, logPrefix + "newValue was surrounded by whitespace, trimming...");

                newValue = nv;

            }

        }

        super.setText(newValue);

        // Mirrors the text into the summary unless a subclass reports that the summary is handled
        // elsewhere.
        if (!isSummaryManaged()) {
            setSummary(getText());
        }

        // notify listener AND THE FRAGMENT-SHARED PREFS
        notifyPrefChangeListeners(oldValue, newValue);

    }//setText

    @Override
    protected void onSetInitialValue(Object defaultValue) {

        String logPrefix = "onSetInitialValue -- ";

        if (defaultValue != null) {
            defaultValue.toString();
        }

        // Starts from an empty string; a non-String default is converted with toString.
        String newValue = "";
        if (defaultValue != null)
        {
            if (defaultValue instanceof String) {

                newValue = (String) defaultValue;

            } else
            {
                try {

                    newValue = defaultValue.toString();

                } catch (Exception x) {
                    CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "unable to convert 'defaultValue' to String", x);
                }
            }
        }

        try {
            // A stored value replaces the given default, because getPersistedString returns the
            // default only when nothing usable is stored.
            newValue = getPersistedString(newValue);
        } catch (Exception x) {
            CLogger.debugWithThrowable(TAG, logPrefix + "problem reading existing pref value", x);
        }

        // An empty result leaves the text alone. For example, no default and no stored value give
        // "", so setText is not called and nothing is persisted.
        if (!TextUtils.isEmpty(newValue))
        {
            setText(newValue);

            CLogger.log(TAG, Log.VERBOSE, logPrefix + "called setText(" + newValue + ")");

        } else
        {
            CLogger.log(TAG, Log.WARN, logPrefix + "'newValue' was empty/null. NOT saving!");
        }

    }//.onSetInitialValue

    /**
     * The decoding step paired with encodeValue; subclasses can override both to change the stored
     * format.
     */
    protected String decodeValue(String encodedValue) {
        return SettingsPrefsBase.decodeString(encodedValue); 
    }//decodeValue

    /**
     * Marks the value as ValueType.STRING when encoding it for storage.
     */
    protected String encodeValue(String rawValue) {
        return SettingsPrefsBase.encodeString(rawValue, ValueType.STRING);
    }//encodeValue

    protected String getLogTag() {
        return TAG;
    }//getLogTag

    /**
     * @return true if the summary is maintained elsewhere; when false, the summary is set to the current text
     */
    protected boolean isSummaryManaged() {
        // Returning false makes setText and applyText copy the current text into the summary.
        return false;
    }//isSummaryManaged

    /**
     * Called from setText(String). Tells the settings fragment that this key changed.
     */
    protected void notifyPrefChangeListeners(String oldValue, String newValue) {

        // Uses getLogTag so that subclasses can change the prefix.
        String logPrefix = getLogTag() + ".notifyPrefChangeListeners -- ";

        final String key = getKey();
        // Returns without notifying anyone when isPersistent() is false.
        if (!isPersistent()) {

            CLogger.log(TAG, Log.WARN, logPrefix + " *** WARNING: key (" + key + ") is not persistent: notification cancelled...");
            return;

        }

        // With both values null there is no change to report.
        if ((null == newValue) && (null == oldValue)) {
            // we can't traverse any further on this front
            return;
        }

        // Equal values return early, so setting "a" over "a" triggers no callback. A null new
        // value with a non-null old one is only logged.
        boolean newValueNull = ((null == newValue) && (null != oldValue));
        if ((null != newValue) && newValue.equals(oldValue)) {
            return;
        }

        if (newValueNull) {

            CLogger.log(TAG, Log.ERROR, logPrefix + " *** WARNING: key (" + key + "): newValue is null; Not allowed. (Encoding of 'null' not supported)");

        } else {

            // Reaches the fragment through the host activity; this again requires the context to
            // be a SettingsBase.
            SettingsBase settingsBase = (SettingsBase) getContext();
            if (null != settingsBase) {

                PWPreferenceFragmentBase frag = settingsBase.getPrefFragment();
                if (null != frag) {

                    SharedPreferences sp = frag.getSharedPrefs();
                    if (null != sp) {

                        // Calls the fragment's handler directly so its dependent preferences
                        // update for this key.
                        frag.onSharedPreferenceChanged(sp, key); // cause "bound" changes to take place

                    }

                }

            }

        }

    }//notifyPrefChangeListeners

    @Override
    protected boolean persistString(String rawValue) {

        boolean ok = false;

        SettingsManager.getSingleton();

        try {

            // The value is encoded before the superclass writes it. Any exception is logged and
            // reported as false.
            ok = super.persistString(encodeValue(rawValue));

        } catch (Exception x) {
            CLogger.errorWithThrowable(TAG, "problem in persistString", x);
        }

        return ok;

    }//persistString

    protected void restoreValue() {

        if (!restored) {

            // Registers the bind listener before reading the value so the dialog field is captured
            // when it binds.
            registerForEditText();

            String key = getKey();
            if (key != null) {

                String value = null;

                try {
                    // Reads through SettingsManager rather than getPersistedString. A failure is
                    // logged and leaves value null.
                    value = SettingsManager.getSettingAsString(key);
                } catch (Exception x) {
                    CLogger.logWithPriority(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + key, x);
                }

                // A null or empty result keeps whatever text the preference already has.
                if (!TextUtils.isEmpty(value)) {
                    applyText(value);
                }

            }

        }

    }//restoreValue

    /**
     * Calls super.setText, so it skips the trimming and listener notification in this class's
     * setText. The superclass still persists the value and the summary is updated as in setText.
     */
    public void applyText(String value) {

        super.setText(value);

        if (!isSummaryManaged()) {
            setSummary(getText());
        }

    }//applyText

    private void registerForEditText() {

        // Captures this instance so the anonymous listener can assign the outer editText field.
        PWXEditTextPreference pref = this;

        // we want to register for when our edit text field is available
        setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                pref.editText = editText;
            }//onBindEditText
        });

    }//registerForEditText

}//PWXEditTextPreference
