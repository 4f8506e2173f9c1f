package com.evledor.mobile.android.pref.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;

/**
 * PWEditNumberPreference extends PWEditTextPreference to present a 
 * numeric only input. Further to this it can be set to WHOLE
 * (default) or DECIMAL numbers only.
 */
public class PWEditNumberPreference extends PWEditTextPreference {
    private static final boolean SHOW_LOGS = false;
    private static final String TAG = PWEditNumberPreference.class.getSimpleName();
    /**
     * Value read from the store at construction; used as the fallback when the typed text cannot
     * be parsed.
     */
    private String initialValue;
    private String sanitizedValue;

    private InputMode inputMode = InputMode.WHOLE;

    public enum InputMode {
        WHOLE,
        DECIMAL
    };

    private void init2(){
        try{
            setPersistent(true);

            setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue){
                    preference.setSummary(getText());
                    return true;
                }
            });

            setTitle(getTitle()); // ensure nbsp on the end

            // Must run before applyText so initialValue holds the stored value rather than null.
            loadPersistedValue();

            applyText(getInitialValue(), "init");

        }catch(Exception e){
            CLogger.logWithPriority( TAG, Log.ERROR, "problem in init", e );
        }
    }

    public PWEditNumberPreference(Context context){
        super(context);
        init2();
    }

    public PWEditNumberPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init2();
    }

    public PWEditNumberPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        init2();
    }

    private String getLogPrefix(){
        return "{" + getKey() + "} ";
    }

    private String getInitialValue(){
        return initialValue;
    }

    private void loadPersistedValue(){
        initialValue = getPersistedString(getText());
    }

    @Override
    protected String toStoredFormat(String str){

        ValueType typeToStore = ValueType.DOUBLE;

        // A string with no '.' is stored as LONG and anything else as DOUBLE: "12" gives LONG,
        // while "12.5" or null gives DOUBLE.
        if(str != null && str.contains( "." ) == false){
            typeToStore = ValueType.LONG;
        }else{
            typeToStore = ValueType.DOUBLE;
        }

        return SettingsPrefsBase.encodeString(str, typeToStore);
    }

    /**
     * Get the default string we can use, based on the current mode
     * @return a string representation
     */
    private String getDefaultString(){
        // The default is 0.0, which gives "0" in WHOLE mode and "0.0" in DECIMAL mode.
        double defaultVal = init();
        String defStr = String.valueOf(defaultVal);

        if(InputMode.WHOLE == inputMode){
            long longVal = (long)defaultVal;
            defStr = String.valueOf(longVal);
        }

        return defStr;
    }

    @Override
    protected String fromStoredFormat(String str){
        return SettingsPrefsBase.decodeString(str);
    }

    /*
     * Reads the stored value; falls back to the default when it cannot be read.
     * Integer, Long and Float values are tolerated, other types throw.
     */
    @Override
    protected String getPersistedString(String defaultReturnValue){
        // With no caller default, the mode-specific zero string is used, so a missing value is
        // never returned as null.
        if(defaultReturnValue == null){
            defaultReturnValue = getDefaultString();
        }

        boolean found = false;
        String outStr = null;

        try{
            String storedStr = super.getPersistedString(defaultReturnValue);
            outStr = fromStoredFormat(storedStr);
            found = true;
        }catch(ClassCastException e1){ // support for multiple types
            String msg = e1.getMessage();
            boolean isInt = msg.startsWith("java.lang.Integer");
            boolean isLong = msg.startsWith("java.lang.Long");
            boolean isFloat = msg.startsWith("java.lang.Float");
            boolean expectedType = isInt || isLong || isFloat;

            if(!expectedType){ // if not any of these flag as error
                throw new FragmentSetupException("getPersistedString -- Existing value is not an expected type [String, Integer, Long, Float]", e1);
            }

            Object numVal = getSharedPreferences().getAll().get(getKey());
            if(numVal != null){
                outStr = String.valueOf(numVal);
                found = true;
            }

        }catch(Exception e){
            CLogger.logWithPriority( TAG, Log.ERROR, "problem in getPersistedString", e );
        }

        if(found){
            return outStr;
        }

        return defaultReturnValue;
    }

    /**
     * We override this from EditTextPreference
     * to ensure the current value (saved) is shown in the summary. 
     * @see android.preference.EditTextPreference#getSummary()
     */
    @Override
    public CharSequence getSummary(){
        // The summary always mirrors the current text, whatever summary was set.
        return super.getText();
    }

    @Override
    public void setText(String newStr){
        super.setText(newStr);
        setSummary(newStr);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        super.onDialogClosed(positiveResult);

        // On cancel, the framework has already discarded the edit; no sanitising or extra write
        // takes place.
        if(!positiveResult){
            return; // leave without saving string from the editor
        }

        // Text is cleaned according to the input mode before it is applied, so the summary and
        // store only ever get a number string or initialValue.
        sanitizedValue = getSaneValue();

        applyText(sanitizedValue, "onDialogClosed");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        String def = a.getString(index);
        return (def != null) ? def : getDefaultString();
    }

    /**
     * Applies the dialog style before the dialog is built.
     * @see android.preference.DialogPreference#onPrepareDialogBuilder(android.app.AlertDialog.Builder)
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        Context context = builder.getContext();
        context.getTheme().applyStyle(R.style.Custom_PrefDialog_NoMinWidth, true);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
        applyInitialValue(restoreValue, defaultValue);
    }

    /**
     * Wrapper to intercept any call to persistString.
     * This enables us a single place to capture all entries to the
     * preference store.
     */
    @Override
    protected boolean persistString(String str){
        boolean ok;

        try{
            ok = super.persistString(toStoredFormat(str));
        }catch(Exception e){
            ok = false;
            CLogger.logWithPriority( TAG, Log.ERROR, "problem in persistString for key " + getLogPrefix(), e );
        }

        String msg = getLogPrefix() + "persistString('" + str + "') ? " + ok;

        return ok;
    }

    /**
     * We override this from EditTextPreference
     * to ensure the title string ends in a nbsp
     */
    @Override
    public void setTitle(CharSequence title){

        if(title == null){
            super.setTitle(title);
            return;
        }

        // Appends a single nbsp unless the title already ends in one, so repeated setTitle calls
        // do not stack them.
        int len = title.length();

        Character ch = title.charAt(len - 1);

        boolean appendNbsp = true;

        if((ch != null) && ch.toString().equals("\u00A0")){
            appendNbsp = false;
        }

        if(appendNbsp){
            StringBuilder sb = new StringBuilder(len + 1);
            sb.append(title);
            sb.append("\u00A0"); //&nbsp;
            title = sb.subSequence(0, sb.length());
        }

        super.setTitle(title);
    }

    private String getSaneValue(){
        String str = null;

        try{
            str = getEditText().getText().toString();
        }catch(Exception e){
            CLogger.infoWithThrowable( TAG, "getSaneValue -- unable to get text from EditText", e );
        }

        if(InputMode.DECIMAL == inputMode){
            return sanitizeDecimal(str);
        }

        return getSaneLongValue(str);
    }

    /**
     * Converts the entered text to a decimal number string.
     * @param str [possible] number to test
     * @return the number as a string, or the initial value when it cannot be parsed
     */
    private String sanitizeDecimal(String str){
        String result = getInitialValue();

        try{
            // The result is the Double form of the input: "1e3" becomes "1000.0" and "5" becomes
            // "5.0". Text that cannot be parsed keeps initialValue.
            result = String.valueOf(Double.valueOf(str));
        }catch(NullPointerException e){
            CLogger.info( TAG, "Value is null!" );
        }catch(NumberFormatException e){}

        return result;
    }

    /**
     * Converts the entered text to a whole number string.
     * @param str [possible] number to test
     * @return the number as a string, or the initial value when it cannot be parsed
     */
    private String getSaneLongValue(String str){
        String result = getInitialValue();

        try{
            // The input is parsed as a double and truncated toward zero: "12.9" becomes "12" and
            // "-3.7" becomes "-3". Values too large for a long clamp to Long.MAX_VALUE or
            // Long.MIN_VALUE.
            result = String.valueOf(Double.valueOf(str).longValue());
        }catch(NullPointerException e){
            CLogger.info( TAG, "Value is null!" );
        }catch(NumberFormatException e){}

        return result;
    }

    /**
     * Sets the text (and with it the summary).
     * @param value the text to show
     * @param context identifies the caller
     */
    public void applyText(String value, String context){
        String best = value;

        setText(best);
    }

    /**
     * Applies the persisted value (when restoring) or the given default value,
     * then picks the input mode matching that value.
     * @param restoreValue whether to restore the persisted value
     * @param value the default value
     */
    public void applyInitialValue(boolean restoreValue, Object value){
        // The mode-specific default is used when restoring fails or when the supplied value
        // converts to null.
        String str = getDefaultString();

        if(restoreValue){
            try{
                str = getPersistedString(str);
            }catch(Exception e){} // keep default str
        }else{
            String prefStr = SettingsPrefsBase.convertNumericToString(getKey(), value);

            if(prefStr != null){
                str = prefStr;
            }
        }

        applyText(str, "setInitialValue");

        // The mode follows the value just applied: "2.5" selects DECIMAL and "3" selects WHOLE.
        setInputModeFromString(str);
    }

    /**
     * Initial value for all cases (default)
     */
    private double init(){
        return 0.0;
    }

    public void setInputModeFromString(String intOrFloat){
        boolean gotFloat = false;

        try{
            // The text must parse as a float before the '.' is looked at, so "a.b" stays WHOLE. A
            // null string is caught and also gives WHOLE.
            Float.parseFloat(intOrFloat);

            int indx = intOrFloat.indexOf(".");
            gotFloat = (-1 != indx);
        }catch(NullPointerException e){
            CLogger.info( TAG, "setInputModeFromString -- intOrFloat is null!" );
        }catch(NumberFormatException e){}

        if(gotFloat){
            setInputMode(InputMode.DECIMAL);
        }else{
            setInputMode(InputMode.WHOLE);
        }
    }

    public void setInputMode(InputMode mode){
        inputMode = mode;

        switch(mode){
            case DECIMAL:
                setDecimalInputType();
                break;
            case WHOLE: // fall through
            default:
                setWholeInputType();
                break;
        }
    }

    private void setDecimalInputType(){
        EditText edit = getEditText();
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        // Only the raw input type, and so the keyboard, changes; text already in the field is left
        // as it is.
        edit.setRawInputType(inputType);
    }

    private void setWholeInputType(){
        EditText edit = getEditText();
        edit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }

}
