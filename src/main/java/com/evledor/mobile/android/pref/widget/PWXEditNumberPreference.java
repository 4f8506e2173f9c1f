package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.gui.SettingsBase;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * An EditTextPreference for integer and decimal values, which are persisted as encoded strings.
 * The numeric keypad is used for entry.
 */
public class PWXEditNumberPreference extends EditTextPreference {
    public final static String TAG = PWXEditNumberPreference.class.getSimpleName();

    private static final boolean SHOW_LOGS = false;

    /**
     * Builds the summary text of a PWXEditNumberPreference.
     */
    public static final class NumberSummaryProvider implements Preference.SummaryProvider {
        private static NumberSummaryProvider sSimpleInstance;

        /**
         * Singleton implementation - Use {@link #getInstance()} instead
         */
        private NumberSummaryProvider() {
        }

        /**
         * Formats the value of the preference for display in the Summary.
         *
         * @param value The value to format
         * @param pref Reference to the PWXEditNumberPreference
         *
         * @return string containing formatted value for display in Summary
         */
        private String formatForSummary(@Nullable String value, @NonNull PWXEditNumberPreference pref) {
            // An integer preference shows the simplified number. A decimal point that survives
            // simplifying is only logged, and the value is still shown.
            if (isIntegerPreference(pref)) {

                String simplified = StringUtils.simplifyNumber(value);

                if ((simplified != null) && (simplified.contains("."))) {
                    CLogger.log(TAG, Log.WARN, "formatForSummary -- expected format (" + NumberType.INTEGER + ") does not match value: " + value);
                }

                value = simplified;
            }

            // A null value is shown as empty text.
            return (value != null) ? value : "";
        }

        /**
         * Gets the instance of {@link NumberSummaryProvider}. Every preference uses the same
         * instance, so subsequent calls to this method return the same object.
         *
         * @return a singleton instance of {@link NumberSummaryProvider}.
         */
        public static NumberSummaryProvider getInstance() {
            if (sSimpleInstance == null) {
                sSimpleInstance = new NumberSummaryProvider();
            }
            return sSimpleInstance;
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            return buildSummary((PWXEditNumberPreference)preference);
        }

        /**
         * Order matters. A not yet restored preference shows blank. An empty value on a
         * non-nullable preference shows PWXEditTextPreference.defaultValueText. Anything
         * non-numeric is returned unchanged, so a nullable preference's empty or null value passes
         * straight through.
         */
        public CharSequence buildSummary(PWXEditNumberPreference pref) {
            //
            // if the value has not been restored yet, leave the summary blank
            //
            if (!pref.isRestored()) {
                return "";
            }

            String value = pref.getCurrentValue();

            //
            // allow for nullable prefs
            //
            if (TextUtils.isEmpty(value)) {
                if (!pref.isNullable()) {
                    // otherwise, use the default text
                    value = PWXEditTextPreference.defaultValueText;
                }
            }

            boolean hasValue = isANumber(value);

            if (!hasValue) {
                return value;
            }

            return formatForSummary(value, pref);
        }
    }

    private volatile EditText editText;
    private volatile boolean customInputSet;        // true if we've installed it.. allows for cleanup
    /**
     * Last value accepted by setNumber after sanitising. getSaneDecimal and getSaneInt also fall
     * back to it when the input does not parse.
     */
    private String currentValue;
    private boolean hasValue;
    private String summaryOverride;
    private volatile String fallbackValue;

    private NumberType numberType = NumberType.INTEGER;

    /**
     * Set only after restoreValue completes without an exception; until then buildSummary returns
     * blank.
     */
    private volatile boolean restored;

    /**
     * WHOLE means no clamping. setMinMax switches this to MIN_MAX, and nothing here switches it
     * back.
     */
    private RangeType rangeType = RangeType.WHOLE;

    private static String notSetText = "Number not set.";

    /**
     * Number of decimal places kept when truncating a decimal value, or -1 to keep them all.
     */
    private int decimalPlaces = -1;
    /**
     * Each bound applies only when rangeType is MIN_MAX and its own has-flag is true.
     */
    private double minValue;
    private boolean hasMinValue;
    private double maxValue;
    private boolean hasMaxValue;

    /**
     * Define the range that we support
     */
    @Keep
    public enum RangeType {
        WHOLE,
        MIN_MAX
    }

    /**
     * Define number types that we support
     */
    @Keep
    public enum NumberType {
        INTEGER,
        DECIMAL,
        NULLABLE_DECIMAL
    }

    public PWXEditNumberPreference(Context context) {
        super(context);
        initDefaults(context);
    }

    public PWXEditNumberPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults(context);
    }

    public PWXEditNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults(context);
    }

    /**
     * Set the value for the preference and change the display if the setting has
     * changed.
     * @param newValue new value we will persist
     * @param callListeners true will call ChangeListeners
     */
    public void setNumber(@Nullable String newValue, boolean callListeners) {
        // Read before anything changes, so listeners can compare the old value with the new one.
        String oldValue = currentValue;
        boolean hasBeforeValue = shouldDisableDependents();

        //
        // An empty string means we want to show the summary as not-set, as opposed
        // to what the default value is.
        //
        if (TextUtils.isEmpty(newValue) && !isNullable()) {
            showSummaryOverride(notSetText);
            return;
        }

        // For example, on INTEGER with max 10, "12.7" becomes "12" and is then clamped to "10".
        newValue = makeSaneValue(newValue);

        hasValue = true;
        currentValue = newValue;

        // currentValue and the summary are updated whether or not persistString reports success.
        persistString(newValue);

        boolean hasNowValue = shouldDisableDependents();
        // notifyDependencyChange(...) is called only when shouldDisableDependents() differs before and after persisting.
        if (hasNowValue != hasBeforeValue) {
            notifyDependencyChange(hasNowValue);
        }

        updateSummary("setNumber#1 -- ");

        if (callListeners) {
            notifyPrefChangeListeners(oldValue, currentValue);
        }
    }

    /**
     * Reads the stored value of this preference's key and shows it.
     */
    public void restoreValue() {
        try {
            // setPersistent(true) runs before any value is read.
            setPersistent(true);
            String key = getKey();
            if (key != null) {
                String value = null;
                try {
                    if (ClientSettingsManager.hasSetting(key)) {
                        value = SettingsManager.getSettingAsStringWithConversion(key);
                    }
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + key, e);
                }
                // A missing setting passes null. A non-nullable type then shows "Number not set.";
                // a nullable type stores null. No listeners are notified either way.
                setNumber(value, false);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "restoreValue -- problem: ", e);
            return;
        }
        // Reached only when nothing above threw. A null getKey() still counts as restored.
        restored = true;
    }

    public void setValueFromString(String newValue) {
        // Null is ignored, but "" reaches setNumber and shows "Number not set." on a non-nullable
        // type.
        if (newValue == null) {
            return;
        }

        setNumber(newValue, false);
    }

    /**
     * Sets the fallback value of this preference.
     * @param value
     */
    public void setFallbackValue(@Nullable String value) {
        fallbackValue = value;
    }

    /**
     * Use this to set the number type that this preference uses, DECIMAL or INTEGER
     *
     * @param numberType
     */
    public void setNumberType(NumberType numberType) {
        // Each call replaces the bind listener and resets decimalPlaces (0 for INTEGER, -1 for
        // decimal types). setDecimalPlaces must therefore be called after this, or it is
        // overwritten.
        this.numberType = numberType;

        switch (numberType) {
            case DECIMAL:
                useDecimalInput();
                break;

            case NULLABLE_DECIMAL:
                useDecimalInput();
                break;

            default:
                useIntegerInput();
        }
    }

    public void setMinMax(double minValue, boolean hasMinValue, double maxValue, boolean hasMaxValue) {
        rangeType = RangeType.MIN_MAX;

        this.minValue = minValue;
        this.hasMinValue = hasMinValue;
        this.maxValue = maxValue;
        this.hasMaxValue = hasMaxValue;
    }

    public void setDecimalPlaces(int places) {
        decimalPlaces = places;
    }

    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDetached() {
        // The bind listener and the EditText reference are dropped before the super class runs.
        cleanupEditTextRef();

        super.onDetached();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String def = a.getString(index);
        return (def != null) ? def : getDefaultString();
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        String tag = TAG;
        String funcTit = tag + ".getPersistedString -- ";

        String newValue = defaultReturnValue;
        boolean gotFromPersist = false;

        // if there is no default, use the default for our number type
        if (defaultReturnValue == null) {
            // A null default becomes "0" for INTEGER and "0.0" for the decimal types.
            newValue= getDefaultString();
        }

        String persistedValue = null;
        try {
            persistedValue = decodeValue(super.getPersistedString(newValue));
            gotFromPersist = true;
        } catch (ClassCastException cce) {
            // Integer, Long and Float values are tolerated; the default is returned for them
            String msg = cce.getMessage();
            msg = msg == null? "" : msg;

            boolean loggable = true;
            if (msg.startsWith("java.lang.Integer")) loggable = false;
            else if (msg.startsWith("java.lang.Long")) loggable = false;
            else if (msg.startsWith("java.lang.Float")) loggable = false;

            if (loggable)
            {
                // Thrown from inside this catch block, so the catch (Exception) below does not
                // absorb it and it reaches the caller.
                throw new FragmentSetupException(funcTit + "Existing value is not an expected type [String, Integer, Long, Float]", cce);
            }

            Object numVal = getSharedPreferences().getAll().get(getKey());
            if (numVal != null) {
                persistedValue = String.valueOf(numVal);
                gotFromPersist = true;
            }
        } catch (Exception e) {
            CLogger.logWithPriority(tag, Log.ERROR, funcTit + "problem: ",e);
        }

        // The default is returned as given, not decoded.
        return gotFromPersist ? persistedValue : newValue;
    }

    @Override
    protected boolean persistString(String value) {
        String tag = TAG;

        String funcTit = tag + ".persistString -- ";

        // When isPersistent() is false nothing is stored and false is returned.
        boolean persisted = isPersistent();
        if (!persisted) {
            CLogger.log(tag, Log.ERROR,funcTit + "PWXEditNumberPreference not persistent! EXITING without saving to prefs, or SM !!!");
            return false;
        }

        boolean succeeded = false;
        SettingsManager.getSingleton();
        try {
            String key = getKey();

            boolean isValueEmpty = TextUtils.isEmpty(value);
            // A nullable preference stores an empty value as null.
            if (isNullable()) {
                if (isValueEmpty) {
                    value = null;
                }
            }
            String encodedValue = encodeValue(value);

            if (TextUtils.isEmpty(encodedValue)) {
                // every value must be encoded
                throw new IllegalStateException(funcTit + "failed to encode value: " + value);
            }

            super.persistString(encodedValue);

            // Success means only that no exception was thrown; the super call's result is not
            // checked.
            succeeded = true;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in persistString for key " + getKeyDescription(), e);
        }

        CLogger.debugTagged(TAG, getKeyDescription() + "persistString('" + value + "') ? " + succeeded);
        return succeeded;
    }

    @Override
    public CharSequence getSummary() {
        return NumberSummaryProvider.getInstance().buildSummary(this);
    }

    /**
     * msg only identifies the caller in the failure log; failures are never rethrown.
     */
    public void updateSummary(String msg) {
        try {
            setSummary(getSummary());

            notifyChanged();
        } catch (Exception e) {
            CLogger.log(TAG, Log.ERROR, "updateSummary -- caller(" + msg + ") ; problem: " + e);
        }
    }

    @Override
    protected void onPrepareForRemoval() {
        // Release the EditText reference so it is not leaked.
        cleanupEditTextRef();
        super.onPrepareForRemoval();
    }

    /**
     * Converts the value to a sane form for the number type.
     *
     * @param value
     * @return the sane value
     */
    private String makeSaneValue(@Nullable String value) {
        String tag = TAG;
        String funcTit = tag + ".makeSaneValue -- ";

        if (NumberType.DECIMAL == numberType) {
            if (value == null) {
                String fVal = "0.0";
                CLogger.log(tag, Log.WARN,funcTit + "value was null; defaulting to: " + fVal);
                value = fVal;
            }

            return getSaneDecimal(value);
        }

        else if (NumberType.INTEGER == numberType) {
            if (value == null) {
                String fVal = "0";
                CLogger.log(tag, Log.WARN,funcTit + "value was null; defaulting to: " + fVal);
                value = fVal;
            }

            return getSaneInt(value);
        }

        else if (NumberType.NULLABLE_DECIMAL == numberType) {
            //
            // We default to null which is the lack of a value here.
            //
            return getSaneNullableDecimal(value);
        }

        else {
            throw new IllegalStateException(funcTit + "unexpected NumberType");
        }
    }

    /**
     * Listeners are told only of a real change: a different non-null value, or non-null to null on
     * a nullable type.
     */
    protected void notifyPrefChangeListeners(String oldValue, String newValue) {
        String tag = getTag();
        String funcTit = tag + ".notifyPrefChangeListeners -- ";

        String key = getKey();

        boolean persistent = isPersistent();
        if (!persistent) {
            CLogger.log(TAG, Log.WARN, funcTit + " *** WARNING: key (" + key + ") is not persistent: notification cancelled...");
            return;
        }

        if (oldValue == null && newValue == null) {
            // nothing to do here
            return;
        }

        // i.e.: was not null
        boolean is2null = newValue == null && oldValue != null;

        if ((newValue != null && !newValue.equals(oldValue)) || is2null) {

            if (is2null && !isNullable()) {
                CLogger.log(TAG, Log.ERROR, funcTit + " *** WARNING: key (" + key + "): newValue is null; Not allowed. Exiting");
                return;
            }

            // A listener from getOnPreferenceChangeListener() takes priority and its boolean result is ignored. Without one,
            // getContext() is cast to SettingsBase and its fragment is told instead.
            Preference.OnPreferenceChangeListener l = getOnPreferenceChangeListener();
            if (l != null) {
                l.onPreferenceChange(this, newValue);
            } else {
                SettingsBase sb = (SettingsBase) getContext();
                if (sb != null) {
                    SharedPreferences sp = sb.getSharedPreferences();

                    if (sp != null) {
                        //
                        // Notify the preference fragment of the change
                        //
                        PWPreferenceFragmentBase pf = sb.getPrefFragment();

                        if (pf != null) {
                            pf.onSharedPreferenceChanged(sp, key);
                        }
                    }
                }
            }
        }
    }

    protected String encodeValue(String value) {

        boolean isValueEmpty = (value == null || value.length() == 0);

        // Examples: "12" gives LONG, "12.5" gives DOUBLE. Only a null value on a nullable type
        // keeps NULLABLE.
        ValueType type = (isNullable() && isValueEmpty) ?
                ValueType.NULLABLE : ValueType.DOUBLE;

        // A value without a decimal point is encoded as a long.
        if (value != null) {
            if (!value.contains(".")) {
                type = ValueType.LONG;
            }
        }

        return SettingsPrefsBase.encodeString(value, type);
    }

    protected String decodeValue(String value) {
        return SettingsPrefsBase.decodeString(value);
    }

    /**
     * Sets the value and notifies the change listeners.
     * @param value
     */
    public void setValueAndNotify(String value) {
        // An empty value becomes null on a nullable type. On other types it only shows "Number not
        // set." and notifies no one.
        setNumber(TextUtils.isEmpty(value) && isNullable() ? null : value, true);
    }

    private void useIntegerInput() {
        installInputTypeListener(InputType.TYPE_CLASS_NUMBER);
        setDecimalPlaces(0);
    }

    private void useDecimalInput() {
        installInputTypeListener(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setDecimalPlaces(-1);
    }

    private void initDefaults(Context context) {
        // Every constructor starts as INTEGER with the numeric keypad; the context is not used.
        useIntegerInput();
        setFallbackValue(null);
    }

    public boolean isNullable() {
        return NumberType.NULLABLE_DECIMAL == numberType;
    }

    private static boolean isIntegerPreference(PWXEditNumberPreference pref) {
        return pref.isIntegerType();
    }

    private boolean isIntegerType() {
        return NumberType.INTEGER == numberType;
    }

    private boolean hasMinMax() {
        if (RangeType.MIN_MAX == rangeType) {
            return true;
        } else {
            return false;
        }
    }

    protected void setEditText(EditText et) {
        editText = et;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    private void showSummaryOverride(String value) {
        summaryOverride = value;
        hasValue = false;

        super.notifyChanged();
    }

    private void installInputTypeListener(final int iType) {
        //
        // Drop any listener installed before, then install the new one.
        //
        setOnBindEditTextListener(null);

        setOnBindEditTextListener(new WeakBindListener(editText -> applyInputType(iType, editText)));

        // Records that a listener was installed, so cleanupEditTextRef knows to remove it.
        customInputSet = true;
    }

    private void applyInputType(int iType, EditText editText) {
        //
        // Keep a reference to the EditText, and configure the numeric keypad
        //
        setEditText(editText);

        // setRawInputType changes only the input type and leaves the EditText's other state as it
        // is.
        editText.setRawInputType(iType);
    }

    private void cleanupEditTextRef() {
        String tag = TAG;
        String funcTit = tag + ".cleanupEditTextRef -- ";

        //
        // Avoid memory leak!
        //
        try {
            // After cleanup no input type is applied on the next bind until setNumberType is
            // called again.
            if (customInputSet) {
                setOnBindEditTextListener(null);
                customInputSet = false;
            }

            setEditText(null);
        } catch (Exception e) {
            CLogger.logWithPriority(tag, Log.ERROR, funcTit + "problem: ", e);
        }
    }

    private double getDefaultNumber() {
        return 0D;
    }

    private String getDefaultString() {
        String defVal = String.valueOf(getDefaultNumber());

        // integers use the default without a decimal part
        if (NumberType.INTEGER == numberType) {
            // INTEGER gets "0" instead of "0.0".
            long defLong = (long) getDefaultNumber();

            defVal = String.valueOf(defLong);
        }

        return defVal;
    }

    /**
     * Example with min 1 and max 10: DECIMAL "0.5" becomes "1.0", INTEGER "15" becomes "10". A
     * value that does not parse, null included, is logged and returned unchanged.
     */
    private String applyMinMax(String numberValue) {
        if (!hasMinMax()) {
            return numberValue;
        }

        try {
            Double inputValue = Double.valueOf(numberValue);
            Double minVal = minValue;
            Double maxVal = maxValue;

            if (hasMinValue) {
                if (inputValue.compareTo(minVal) < 0) {
                    inputValue = minVal;
                }
            }

            if (hasMaxValue) {
                if (inputValue.compareTo(maxVal) > 0) {
                    inputValue = maxVal;
                }
            }

            if (NumberType.DECIMAL == numberType || NumberType.NULLABLE_DECIMAL == numberType) {
                numberValue = inputValue.toString();
            } else {
                long intValue = inputValue.longValue();
                numberValue = String.valueOf(intValue);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "applyMinMax -- problem: ",e);
        }

        return numberValue;
    }

    /**
     * Returns the value as a decimal number, truncated to the decimal places and capped to min/max.
     * Falls back to the current value if it is not a number.
     *
     * @param value
     */
    private String getSaneDecimal(String value) {
        String tag = TAG;

        String saneValue = getCurrentValue();
        try {
            double doubleValue = Double.valueOf(value);
            saneValue = BigDecimal.valueOf(doubleValue).toPlainString();
            if (!saneValue.contains(".")) {
                saneValue = saneValue + ".0";
            }

            int dec = saneValue.indexOf(".");
            if ((dec != -1) && (decimalPlaces >= 0)) {
                // get the index of where we want to truncate
                // for the decimal point and number of decimal places
                int truncAt = dec + decimalPlaces;

                // Add one to accomodate for the decimal point we keep
                if (decimalPlaces > 0) {
                    truncAt++;
                }

                if (saneValue.length() > truncAt) {
                    saneValue = saneValue.substring(0, truncAt);
                }
            }

        } catch (NullPointerException e) {
            CLogger.info(tag, "getSaneDecimal -- Value is null!");
        } catch (NumberFormatException nfe) {
            CLogger.debugTagged(tag, "getSaneDecimal -- Value not a number");
        }

        return applyMinMax(saneValue);
    }

    /**
     * Returns the value as a whole number, capped to min/max.
     * Falls back to the current value if it is not a number.
     *
     * @param value
     */
    private String getSaneInt(String value) {
        String tag = TAG;

        String saneValue = getCurrentValue();
        try {
            double doubleValue = Double.valueOf(value);
            // The cast drops the fraction toward zero: "7.9" gives "7", "-7.9" gives "-7".
            long intVal = (long) doubleValue;
            saneValue = String.valueOf(intVal);
        } catch (NullPointerException e) {
            CLogger.info(tag, "getSaneInt -- Value is null!");
        } catch (NumberFormatException nfe) {
            CLogger.debugTagged(tag, "getSaneInt -- Value not a number");
        }

        return applyMinMax(saneValue);
    }

    private String getSaneNullableDecimal(String value) {
        // An empty value stays null here instead of falling back to currentValue.
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return getSaneDecimal(value);
    }

    public static boolean isANumber(String value) {
        // Null, empty and anything whose check throws all count as not a number.
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        try {
            return StringUtils.isNumeric(value);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "isANumber -- problem: ", e);
            return false;
        }
    }

    // Holds the bind listener through a weak reference.
    private class WeakBindListener implements EditTextPreference.OnBindEditTextListener {
        private final WeakReference listener;

        public WeakBindListener(EditTextPreference.OnBindEditTextListener l) {
            listener = new WeakReference<>(l);
        }

        @Override
        public void onBindEditText(EditText editText) {
            // Once the wrapped listener has been cleared, binding leaves the EditText unchanged.
            EditTextPreference.OnBindEditTextListener l = (EditTextPreference.OnBindEditTextListener) listener.get();
            if (l != null) {
                l.onBindEditText(editText);
            }
        }
    }

    public boolean isRestored() {
        return restored;
    }

    public String getKeyDescription () {
        String key = getKey();

        if (TextUtils.isEmpty(key)) {
            key = "-null/empty key-";
        }

        return "{" + key + "} ";
    }

    /**
     * Takes a value as a string and sets the number type from it: DECIMAL if it is a number
     * containing a decimal point, INTEGER otherwise.
     *
     * @param value the value to be tested.
     */
    public void setInputModeFromString(String value) {
        String tag = TAG;

        boolean isDouble = false;

        try {
            Double.parseDouble(value);

            isDouble = value.contains(".");
        }
        catch (NullPointerException e) {
            CLogger.info(tag, "setInputModeFromString -- intOrDouble is null!");
        }
        catch (NumberFormatException nfe) {
            CLogger.debugWithThrowable(tag, "setInputModeFromString -- intOrDouble not a number", nfe);
        }

        // Null, non-numbers and exponent forms without a point, such as "1e3", fall to INTEGER.
        // NULLABLE_DECIMAL is never chosen here.
        if (isDouble) {
            setNumberType(NumberType.DECIMAL);
        } else {
            setNumberType(NumberType.INTEGER);
        }
    }

    @Override
    public void setTitle(CharSequence summary) {
        // Null returns without calling super, so the previous summary stays.
        if (summary == null) return;

        // append a non-breaking space, unless the text already ends with one
        int idxLast = summary.length();

        String lastCharStr = (idxLast > 0) ? String.valueOf(summary.charAt(idxLast - 1)) : "";

        if (!lastCharStr.equals("\u00A0")) {
            idxLast++;
            StringBuilder builder = new StringBuilder(idxLast);
            builder.append(summary);
            builder.append("\u00A0");

            summary = builder.subSequence(0, builder.length());
        }

        super.setTitle(summary);
    }
}
