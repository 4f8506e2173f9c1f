/*
 * A checkbox preference whose checked state is also kept in SettingsManager. Each constructor
 * posts a restore to the SettingsBase handler. When it runs, the restore reads the stored boolean
 * through ClientSettingsManager and SettingsManager and applies it with setCheckedValue. Every
 * change, from setChecked or from the restore, goes through setCheckedInternal, which updates the
 * androidx state and the checked field and writes the value to SettingsManager. persistBoolean
 * records its outcome in persisted, and setCheckedInternal reads it to decide whether to call
 * notifyChanged. onBindViewHolder colours the title and summary by whether their views are
 * enabled.
 */
package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.evledor.mobile.android.pref.gui.SettingsBase;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.util.UiUtils;

@SuppressWarnings("WeakerAccess")
public class PWXCheckBoxPreference extends CheckBoxPreference {
    private static final String TAG = PWXCheckBoxPreference.class.getSimpleName();

    private static final boolean sShowStateInSummary = false;
    private static final boolean SHOW_LOGS = false;

    private static final String CHECKED_SUMMARY = "On";
    private static final String UNCHECKED_SUMMARY = "Off";

    /**
     * Local copy of the state, written by setCheckedInternal and onSetInitialValue.
     */
    private volatile boolean checked;
    /**
     * Holds the result of the most recent persistBoolean call; setCheckedInternal calls notifyChanged() only
     * while it is true.
     */
    private volatile boolean persisted;
    /**
     * Becomes true only after a value has been read and applied, so later posted restores do
     * nothing.
     */
    private volatile boolean restored = false;
    /**
     * Used by onSetInitialValue when the supplied default is not a Boolean.
     */
    private volatile boolean defaultValue = false;
    /**
     * Always false here, so none of the constructor log lines run; logLevel 6 is the value of
     * Log.ERROR.
     */
    private boolean logsEnabled = false;
    private int logLevel = 6;

    public PWXCheckBoxPreference(Context context) {
        super(context);
        // The context must be a SettingsBase, or the cast in scheduleRestore throws
        // ClassCastException out of the constructor.
        scheduleRestore(context);
        if (logsEnabled) CLogger.log(TAG, logLevel,"<ctor #3> (Context)");
    }

    public PWXCheckBoxPreference(@NonNull Context context, @NonNull String key) {
        super(context);
        // The key is set before the restore runs, because restoreValue needs a non-empty key to
        // read anything.
        setKey(key);
        scheduleRestore(context);
        if (logsEnabled) CLogger.log(TAG, logLevel,"<ctor #4> (Context, String)");
    }

    public PWXCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scheduleRestore(context);
        if (logsEnabled) CLogger.log(TAG, logLevel,"<ctor #1> (Context, AttributeSet, int)");
    }

    public PWXCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        scheduleRestore(context);

        // Computed on every call, but used only when logsEnabled is true.
        String keyDesc = getKeyDescription();

        if (logsEnabled) CLogger.log(TAG, logLevel,"<ctor #2> (Context, AttributeSet) " + keyDesc);
    }

    private void scheduleRestore(Context context) {
        // Restore the stored value on the settings handler, after construction has completed.
            Handler handler = ((SettingsBase) context).getHandler();
            // With no handler nothing is posted, so restored stays false unless restoreValue is
            // reached another way.
            if (handler == null) {
                CLogger.log(TAG, Log.ERROR,"init -- handler was null. EXITING.");
            } else {
                // A delay of 0 queues the restore behind the message that is running now. The
                // try/catch logs a failure instead of throwing it into the looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            restoreFromHandler(PWXCheckBoxPreference.this);
                        } catch (Exception e) {
                            CLogger.logWithPriority(getTag(), 6, "init's runnable -- problem: ", e);
                        }
                    }
                }, 0);
            }
    }

    /**
     * Static entry point used by the posted Runnable; it only delegates to restoreValue.
     */
    static void restoreFromHandler(PWXCheckBoxPreference pwxCheckBoxPreference) {
        pwxCheckBoxPreference.restoreValue();
    }

    static String getTag() {
        return TAG;
    }

    /**
     * A restore succeeds at most once. An empty getKey(), a missing setting or a read failure leaves
     * restored false and is logged as incompletely set up.
     */
    private void restoreValue() {
        if (!restored) {
            String k = getKey();


            if (!TextUtils.isEmpty(k)) {

                boolean checkValue = false;
                boolean gotValue = false;
                try {

                    // The two try blocks log at different levels: a failed read logs at ERROR
                    // inside, and a failure in hasSetting logs at DEBUG outside.
                    if (ClientSettingsManager.hasSetting(k)) {
                        try {
                            checkValue = SettingsManager.getSettingAsBoolean(k);

                            gotValue = true;
                        } catch (Exception ex) {
                            CLogger.logWithPriority(TAG, Log.ERROR, "restoreValue -- problem: ", ex);
                        }
                    } else {
                        CLogger.log(TAG, Log.ERROR, "restoreValue -- WARNING: SM doesn't have this (checkbox) key: " + k);
                    }
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.DEBUG, "restoreValue -- problem restoring checkbox; key: " + k,  e);
                }
                if (gotValue) {
                    // Goes through setCheckedInternal, so the value just read is also written back
                    // to SettingsManager.
                    setCheckedValue(checkValue);
                    restored = true;
                }

            } else {
                CLogger.log(TAG, Log.ERROR, "restoreValue -- WARNING: key was null/empty!");
            }

            if (!restored) {
                // A null key logs a placeholder, while an empty key logs getKey() as it is.
                String notifKey = k == null? "-null-checkbox-key-" : getKey();
                CLogger.log(TAG, Log.ERROR, "restoreValue -- ERROR: Incompletely setup: " + notifKey);
            }
        }
    }

    @Override
    public void setTitle(CharSequence summary) {
        // Appends a non-breaking space to the text.
        super.setTitle(StringUtils.appendNbsp(summary == null? null : summary.toString()));
    }

    @Override
    public void setChecked(boolean isChecked) {
        String tag = TAG;
        String funcTit = tag + ".setChecked -- ";

        // A non-persistent key only logs a warning; the value is still applied and written to
        // SettingsManager.
        if (!isPersistent()) {
            CLogger.log(tag, Log.WARN, funcTit + "WARN: key not persistent: " + getKey());
        }

        setCheckedInternal(isChecked);    // central location
    }

    private void setCheckedInternal(boolean isChecked) {
        String tag = TAG;
        String funcTit = tag + ".doSetChecked -- ";

        // This call may call the overridden persistBoolean, which updates persisted before the
        // check below.
        super.setChecked(isChecked);

        checked = isChecked;

        // persisted keeps the result of the latest persistBoolean call, which may be from an
        // earlier change.
        if (persisted) {
            notifyChanged();
        }

        // Store the value in the SettingsManager as well
        String keyForSM = getKey();
        try {
            // Runs whether or not the value was persisted, even for a null key; a failure is only
            // logged.
            SettingsManager.addSettingNatively(keyForSM, isChecked, "doSetChecked");
        } catch (Exception e) {
            CLogger.logWithPriority(tag, Log.ERROR, funcTit + "problem updating SM key: " + keyForSM, e);
        }
    }

    /**
     * Colours the title and summary according to the enabled state of their views.
     *
     * @param holder The view holder of this preference
     */
    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        String tag = TAG;
        String funcTit = tag + ".onBindViewHolder -- ";

        super.onBindViewHolder(holder);

        TextView titleT = (TextView) holder.findViewById(android.R.id.title);

        if (null == titleT) {
            CLogger.log(tag, Log.ERROR, funcTit + "did not find 'title' view. Exiting");
            // Returning here also skips the summary colouring below.
            return;
        }

        Context context = titleT.getContext();

        if (null == context) {
            CLogger.log(tag, Log.ERROR, funcTit + "context was null. Exiting.");
            return;
        }

        int titleColourIdEnabled = com.evledor.mobile.android.R.color.checkbox_title_enabled;
        int titleColourIdDisabled = com.evledor.mobile.android.R.color.checkbox_title_disabled;

        // Both colours are resolved on every bind, whichever state is then used.
        int clr_title_enabled = UiUtils.getColor(context, titleColourIdEnabled);
        int clr_title_disabled = UiUtils.getColor(context, titleColourIdDisabled);

        try {
            if (titleT.isEnabled()) {
                titleT.setTextColor(clr_title_enabled);
            } else {
                titleT.setTextColor(clr_title_disabled);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, funcTit + "problem setting title text colour: ", e);
        }

        // and similarly for the summary
        TextView summaryT = (TextView) holder.findViewById(android.R.id.summary);

        if (null == summaryT) {
            CLogger.log(TAG, Log.ERROR, funcTit + "did not find 'summary' view. Exiting");
            // The title colour has already been applied before this return.
            return;
        }

        int summaryColourIdEnabled = com.evledor.mobile.android.R.color.checkbox_summary_enabled;
        int summaryColourIdDisabled = com.evledor.mobile.android.R.color.checkbox_summary_disabled;

        int clr_summary_enabled = UiUtils.getColor(context, summaryColourIdEnabled);
        int clr_summary_disabled = UiUtils.getColor(context, summaryColourIdDisabled);

        try {
            if (summaryT.isEnabled()) {
                summaryT.setTextColor(clr_summary_enabled);
            } else {
                summaryT.setTextColor(clr_summary_disabled);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, funcTit + "problem setting summary text colour: ", e);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An attribute that is absent or not a boolean gives false.
        return a.getBoolean(index, false);
    }

    /**
     * For example a getKey() of "sail" gives "{sail} ". A null or empty getKey() gives "{-null/empty key-}
     * ". The trailing space lets the result be followed by more log text.
     */
    public String getKeyDescription () {
        String key = getKey();

        if (TextUtils.isEmpty(key)) {
            key = "-null/empty key-";
        }

        return "{" + key + "} ";
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);

        // For example, a null default gives defVal = false, taken from the defaultValue field.
        boolean defVal = this.defaultValue;
        if (defaultValue instanceof Boolean) {
            defVal = (Boolean) defaultValue;
        }

        // When shouldPersist() is false the default is used and no stored value is read.
        checked = shouldPersist() ? getPersistedBoolean(defVal) : defVal;
    }

    /**
     * Sets the checked state and stores it in the SettingsManager.
     * @param newValue the new checked state
     */
    public void setCheckedValue(boolean newValue) {
        setCheckedInternal(newValue);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        String tag = TAG;
        String funcTit = tag + ".persistBoolean -- ";

        // Reset first, so an exception from super leaves persisted false and setCheckedInternal
        // skips notifyChanged.
        persisted = false;
        try {
            persisted = super.persistBoolean(value);
        } catch (Exception e) {
            CLogger.logWithPriority(tag, Log.ERROR, funcTit + "problem: ", e);
        }

        return persisted;
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        String tag = TAG;
        String funcTit = tag + ".getPersistedBoolean -- ";

        // If the read throws, the caller's default is returned and the error is logged.
        boolean getPrefValue = defaultReturnValue;
        try {
            getPrefValue = super.getPersistedBoolean(defaultReturnValue);
        } catch (Exception e) {
            CLogger.logWithPriority(tag, Log.ERROR, funcTit + "problem: ", e);
        }

        return getPrefValue;
    }
}
