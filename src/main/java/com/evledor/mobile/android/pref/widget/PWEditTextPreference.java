/*
 * Edit-text preference whose summary always shows its current text and whose stored value is
 * encoded by SettingsPrefsBase on the way in and decoded on the way out. Writes go through
 * persistString, which encodes with toStoredFormat, and reads go through getPersistedString, which
 * decodes with fromStoredFormat; subclasses can override these two hooks to change the stored
 * type. When the value already stored under the key has another type, the key is removed and
 * rewritten with the default. The edit dialog is styled before it is built and resized to three
 * quarters of the screen width once shown.
 */
package com.evledor.mobile.android.pref.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;

public class PWEditTextPreference extends EditTextPreference {
    private static final String TAG = PWEditTextPreference.class.getSimpleName();

    private static final double PERCENT_75 = 0.75;

    private final static boolean SHOW_LOGS = false; // normally "false"

    private void init(){
        // The listener puts the new text into the summary before the framework stores it, and
        // returning true lets the change go ahead.
        setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue){
                String oldStr = getText();
                String newStr = ((String)newValue).toString();
                preference.setSummary(newStr);
                return true;
            }
        });

        // Any text already held at construction is set again through the overridden setText, so
        // the summary matches it from the start; a null text is left alone.
        String defaultValue = getText();

        if(defaultValue != null){
            setText(defaultValue);
        }
    }

    public PWEditTextPreference(Context context){
        super(context);
        init();
    }

    public PWEditTextPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    public PWEditTextPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    protected String toStoredFormat(String str){
        return SettingsPrefsBase.encodeString(str, ValueType.STRING);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue){

        // A null default becomes the empty string, so a missing key reads as empty text and the
        // fallback rewrite below has a non-null value to store.
        if(defaultReturnValue == null){
            defaultReturnValue = "";
        }

        boolean found = false;
        String outStr = null;

        try{
            String storedStr = super.getPersistedString(defaultReturnValue);
            outStr = fromStoredFormat(storedStr);
            found = true;
        }catch(ClassCastException e){

            if(e.getMessage().startsWith("java.lang.Integer")){
                CLogger.log( TAG, Log.WARN, "getPersistedString -- existing value seems to be an Integer. Attempting to re-write as a String..." );
            }else{
                SentryLogger.error( TAG, "getPersistedString -- ClassCastException is not for Integer!? Datetype is " + e.getMessage() );
            }

            found = false;

            // switch from the integer value to new String value
            try{
                // The old value is removed and committed first so that persistString can store a
                // String where another type was held.
                SharedPreferences.Editor editor = getEditor();
                editor.remove(getKey());
                editor.commit();
                found = persistString(defaultReturnValue);
            }catch(Exception e2){
                CLogger.logWithPriority( TAG, Log.WARN, "persistLong -- failed to persist our string value. Maybe we failed to remove a previous value?", e2 );
            }

        }catch(Exception e){
            CLogger.errorWithThrowable( TAG, "problem in getPersistedString", e );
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
        return super.getText();
    }

    protected String fromStoredFormat(String str){
        return SettingsPrefsBase.decodeString(str);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        Context context = builder.getContext();
        context.getTheme().applyStyle(R.style.Custom_PrefDialog_NoMinWidth, true);
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Wrapper to intercept any call to persistString.
     * This enables us a single place to capture all entries to the
     * preference store.
     */
    @Override
    protected boolean persistString(String str){
        // The preference file is brought in line with the settings before every write from this
        // preference and its subclasses.
        SettingsPrefsBase.saveCurrentSettingsToStorage(TAG + ".persistString");

        boolean ok;

        try{
            // The value is encoded before storage, and any exception from encoding or writing is
            // logged and reported as false rather than passed on.
            ok = super.persistString(toStoredFormat(str));
        }catch(Exception e){
            ok = false;
            CLogger.errorWithThrowable( TAG, "problem in persistString", e );
        }

        return ok;
    }

    @Override
    public void setText(String newStr){
        super.setText(newStr);
        final String summary = getText();
        setSummary(summary);
    }

    @Override
    protected void showDialog(Bundle state){
        // The dialog exists only after the superclass shows it, so the resize has to follow this
        // call.
        super.showDialog(state);

        Dialog dialog = getDialog();
        if(dialog == null){
            return;
        }

        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        if(dm == null){
            return;
        }

        // dialog takes 75% of the screen width
        int w;
        // For example, a display 1080 pixels wide gives (int)(0.75 * 1080) = 810 pixels. Only the
        // width is changed; the height stays as the window had it.
        w = (int)(PERCENT_75 * dm.widthPixels);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = w;

        dialog.getWindow().setAttributes(lp);
    }
}
