package com.evledor.mobile.android.pref.widget;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.gui.AppCompatPreferenceActivity;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.StringUtils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * PWDateTimePickerPreference is a Preference that will 
 * launch a SlideDateTimePicker, and save the resultant date and time.
 * The displayed time zone is UTC by default.
 * @see android.preference.Preference
 */
public class PWDateTimePickerPreference extends DialogPreference {

    private static final String TAG = "DateTimePref";
    private static final boolean SHOW_LOGS = false;
    
    /**
     * Identify a sentinel for unset value
     */
    private static final long UNSAVED_VALUE = Long.MIN_VALUE;

    /**
     * 2 minutes are allowed as slack.
     * If the time is less than 2 minutes ago the time will be deemed OK,
     * older answers will be flagged invalid.
     */
    public static final long SLACK_TIME_SECS = 2 * 60;

    private DateTimeZone zone = DateTimeZone.UTC; // this is always the user-visible time-zone
    private long savedTimeMillis; // this always has the last value held in the preference store

    private String dialogTitle;

    /**
     * True when the last applyDate wrote a new value; while false, getSummary reuses
     * cachedSummary.
     */
    private boolean saveResult;
    
    private boolean valueSaved; // true once a value has been persisted

    /**
     * Cleared by setZone so the summary is rebuilt for the new zone.
     */
    private String cachedSummary;
    
    private String dialogMessage;
    
    private Context context;
    
    private SlideDateTimePicker picker;
    
    /**
     * This controls interaction with the picker.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener(){

        @Override
        public void onDateTimeSet(Date date){
            applyDate(date);
        }

        @Override
        public void onDateTimeCancel(){}

    };

    private void initContext(Context ctx){
        context = ctx;
        setPersistent(true);
        setTitle(getTitle());
    }

    public PWDateTimePickerPreference(Context context){
        super(context);
        initContext(context);
    }

    public PWDateTimePickerPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initContext(context);
    }

    public PWDateTimePickerPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        initContext(context);
    }

    private String getLogPrefix(){
        return "<" + getKey() + "> ";
    }

    /**
     * Tests if saved time has passed.
     * @param ignoreSaved when set, a value saved by this preference counts as valid
     * @return true if the time isn't valid
     */
    private boolean isInvalid(boolean ignoreSaved){
        long now = DateUtils2.unixNowUtc();
        // Computed before the early return; when ignoreSaved is set and a value has been saved,
        // the age of the time does not matter.
        boolean isInvalid = savedTimeMillis < (now - SLACK_TIME_SECS); // the date is old

        if(ignoreSaved && valueSaved){
            return false;
        }

        return isInvalid;
    }

    private String toStoredFormat(String str){
        return SettingsPrefsBase.encodeString(str, ValueType.LONG);
    }

    private String fromStoredFormat(String str){
        return SettingsPrefsBase.decodeString(str);
    }

    @Override
    protected long getPersistedLong(long defValue){
        String outStr = null;

        try{
            // The value is stored as an encoded string, so it is decoded here; a failure is logged
            // and the default is returned.
            outStr = fromStoredFormat(getPersistedString(null));
        }catch(Exception e){
            CLogger.errorWithThrowable( TAG, "problem in getPersistedLong", e );
        }

        if(outStr == null){
            return defValue;
        }

        try{
            // If parsing fails, defValue keeps the caller's value, so callers get back their own
            // default.
            defValue = Long.parseLong(outStr);
        }catch(Exception e){
            CLogger.error( TAG, getLogPrefix() + "getPersistedLong [saved value not a 'long'!]" );
        }

        return defValue;
    }

    @Override
    public CharSequence getSummary(){

        // Once a save has happened, the summary is recomputed on every call instead of being
        // cached.
        if(saveResult == false && cachedSummary != null){
            return cachedSummary;
        }

        String summary;

        if(isInvalid(false)){
            summary = context.getResources().getString(R.string.datetimepicker__invalidmessage);
        }else{
            summary = DateUtils2.formatDateTime(DateUtils2.dateTimeFromUnixInZone(savedTimeMillis, zone));
        }

        cachedSummary = summary;

        return summary;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        // Detaches the listener before dropping the picker reference; the listener field is kept
        // for the next picker.
        picker.setListener(null);
        picker = null;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        // Defaulting to "now" means a preference that was never stored does not start out as
        // invalid.
        return DateUtils2.unixNowUtc(); // set "now" as a default
    }

    /**
     * Applies the dialog style before the dialog is built.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        Context context = builder.getContext();
        // The style must go on the builder's theme before super builds the dialog, or it would not
        // take effect.
        context.getTheme().applyStyle(R.style.Custom_PrefDialog_NoMinWidth, true);
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Restores the persisted value, or persists the given default value.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
        if(restoreValue){
            try{
                // getPersistedLong already catches its own failures. This fallback writes 0 so the
                // store then holds a value in the string format.
                savedTimeMillis = getPersistedLong( 0 );
            }catch(Exception e){
                savedTimeMillis = 0;
                persistLong(savedTimeMillis);
            }
        }else{
            savedTimeMillis = (Long)defaultValue;
            persistLong(savedTimeMillis);
        }
    }

    /**
     * Update the saved time, stored as a string.
     * @param millis the time to store
     * @return true if data has been persisted
     */
    @Override
    protected boolean persistLong(long millis){
        // Times are kept as codec-encoded strings, not native longs, so every read has to go
        // through getPersistedLong.
        String savedStr = toStoredFormat(Long.toString(millis));
        boolean persisted;

        try{
            persisted = persistString(savedStr);
        }catch(ClassCastException e){

            // The key can hold a value of another type from an earlier write; the message is only
            // used to choose the log level.
            if(e.getMessage().startsWith("java.lang.Integer")){
                CLogger.log( TAG, Log.WARN, "persistLong -- existing value seems to be an Integer. Attempting to re-write as a String..." );
            }else{
                SentryLogger.error( TAG, "persistLong -- ClassCastException is not for Integer!? Datetype is " + e.getMessage() );
            }

            persisted = false;

            // switch from the integer value to new String value
            try{
                // Removing the key and committing first means the retried write does not run into
                // the old non-String value.
                SharedPreferences.Editor editor = getEditor();
                editor.remove(getKey());
                editor.commit();
                persisted = persistString(savedStr);
            }catch(Exception e2){
                CLogger.logWithPriority( TAG, Log.WARN, "persistLong -- failed to persist our string value. Maybe we failed to remove a previous value?", e2 );
            }

        }catch(Exception e){
            persisted = false;
            CLogger.errorWithThrowable( TAG, "problem in persistLong", e );
        }

        // savedTimeMillis and valueSaved only change after a successful write. The change listener
        // is then called and its result is ignored.
        if(persisted){
            savedTimeMillis = millis;
            valueSaved = true;

            callChangeListener(savedTimeMillis);
        }

        return persisted;
    }

    @Override
    public void setDialogMessage(CharSequence message){
        dialogMessage = null;

        if(message != null){
            dialogMessage = message.toString();
        }
    }

    @Override
    public void setDialogTitle(CharSequence dialogTitle){
        this.dialogTitle = null;

        if(dialogTitle != null){
            this.dialogTitle = dialogTitle.toString();
        }
    }

    @Override
    public void setPersistent(boolean persistent){
        super.setPersistent(persistent);
    }

    /**
     * Sets the formatted summary; a null summary is treated as empty.
     */
    @Override
    public void setSummary(CharSequence summary){
        String str = null;

        if(summary != null){
            str = summary.toString();
        }

        // A null summary is formatted as "" rather than passed on as null.
        super.setSummary(StringUtils.appendNbsp(str == null ? "" : str));
    }

    @Override
    public void setTitle(CharSequence title){
        String str = null;

        if(title != null){
            str = title.toString();
        }

        super.setTitle(StringUtils.appendNbsp(str));
    }

    /**
     * Set the displayed time zone, default is 'UTC'
     * @param zone valid DateTimeZone
     */
    public void setZone(DateTimeZone zone){
        // Comparison is by reference. The cache is cleared first, or getSummary could return the
        // text formatted for the old zone.
        if(this.zone != zone){
            this.zone = zone;
            cachedSummary = null;
            setSummary(getSummary());
        }
    }

    /**
     * Set the time to be held in the preferences store.
     * @param ms the time to store
     */
    public void setSavedTime(long ms){
        saveIfChanged(ms);
    }

    /**
     * Show the picker for this preference, limited to the next 14 days.
     */
    @Override
    protected void showDialog(Bundle state){
        // The picker allows from now up to now + 14 days. It starts at the saved time only if that
        // time is not in the past, since an earlier time would fall below minDate.
        DateTime now = DateUtils2.now().withZone(zone);
        Date minDate = now.toDate();
        long nowStamp = DateUtils2.toUnixSeconds(now);
        Date maxDate = now.plusDays(14).toDate();
        Date initialDate = now.toDate();

        long savedMs = savedTimeMillis;

        if(savedMs >= nowStamp){
            initialDate = DateUtils2.dateTimeFromUnixInZone(savedMs, zone).toDate();
        }

        // The context passed to the constructor must be an AppCompatPreferenceActivity, or this
        // cast throws.
        FragmentManager fragMgr = ((AppCompatPreferenceActivity)context).getFragmentManager();

        picker = new SlideDateTimePicker.Builder(fragMgr).setListener(listener).setInitialDate(initialDate).setMinDate(minDate).setMaxDate(maxDate).setDialogTitle(dialogTitle).setDialogMessage(dialogMessage).build();

        picker.show();
    }

    /**
     * Save the new (user entered) date and refresh the summary.
     * If the chosen time is already invalid, the current time is saved instead.
     * @param date the date chosen in the picker
     */
    public void applyDate(Date date){
        // The picked date is tested against the slack. If it is already stale, the current time
        // is stored in place of the picked date.
        long millis = DateUtils2.toUnixSeconds(new DateTime(date));

        if(millis < (DateUtils2.unixNowUtc() - SLACK_TIME_SECS)){
            millis = DateUtils2.unixNowUtc();
        }

        saveResult = saveIfChanged(millis);

        setSummary(getSummary());

        // The applied value is logged even when saveIfChanged wrote nothing.
        CLogger.debugTagged(TAG, getLogPrefix() + "applyDate -- applied: " + millis);
    }

    /**
     * Save time if is different to the persisted value.
     * @param millis for time to save (assumed valid)
     * @return true if saved
     */
    private boolean saveIfChanged(long millis){
        // Long.MIN_VALUE as the default means "nothing stored" never equals a real time, so the
        // first save always writes.
        long lastMillis = getPersistedLong(UNSAVED_VALUE);

        if(lastMillis == millis){ // nothing new to save
            return false;
        }

        boolean persisted = persistLong(millis);

        if(persisted == false){
            SentryLogger.error( TAG, "saveIfChanged -- failed to save new time" );
        }else{
            // persistLong has already set this on success; setting it again keeps it correct
            // whatever persistLong does.
            savedTimeMillis = millis;
        }

        return persisted;
    }

}
