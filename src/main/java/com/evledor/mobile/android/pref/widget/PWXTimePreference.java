/*
 * Keeps a time-of-day offset that is joined to the day from PWXDatePreference to form an absolute
 * instant in milliseconds. On construction with attributes, restoreValue reads the stored number
 * through SettingsManager. It guesses the unit from the digit count, converts the number to
 * milliseconds and passes it to setTime. setTime checks the value, stores it back in seconds under
 * the preference key and refreshes the summary. TimeSummaryProvider shows any error text, and
 * otherwise the instant formatted in the display zone.
 */
package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A DialogPreference for selecting a time. The time-of-day value is combined with
 * the date taken from PWXDatePreference, forming an instant of time.
 */
public class PWXTimePreference extends DialogPreference {
    private final static String TAG = PWXTimePreference.class.getSimpleName();

    private static final String PERSIST_TAG = "[TIME]";

    // digit counts of the supported time units
    public static final int MICROSECS_LENGTH = 16;
    public static final int MSECS_LENGTH     = 13;
    /**
     * Units are told apart by decimal digit count alone, so 1700000000 (10 digits) is read as
     * seconds and 1700000000000 (13 digits) as milliseconds.
     */
    public static final int SECS_LENGTH      = 10;

    private static final boolean SHOW_LOGS = false;

    private static final boolean MAKE_CORRECTIONS = false;

    /**
     * 86,400,000, which stays within int range, so the int multiplication cannot overflow.
     */
    private static final long MSEC_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * The same -100 is written as a literal in restoreValue and returned by convertToMsec for
     * unrecognised lengths.
     */
    public static final long INVALID_TIME = -100;

    /**
     * Changed only by setTime, and only for values of at most 13 characters.
     */
    private long timeMsec = 0;                       // absolute time
    /**
     * Set by restoreOffset, which reduces the value modulo one day, or by setOffset after its
     * range checks.
     */
    private long offsetMsec = 0;                     // msecs since start-of-day
    private String errorText = null;

    /**
     * Written both by setTime, from the sign of the value, and by setErrorText, which makes it
     * true only when the error is null.
     */
    private boolean timeValid = false;

    /**
     * Becomes true at the end of restoreValue; until then the summary is an empty string.
     */
    private boolean initialized = false;
    private static String timeNotSetText = "Time not set.";

    private String summaryOverride;

    // set the default time; caller can add an epoch-date to create a DateTime
    public static final long DEFAULT_VALUE = 0;    // 0 msec => midnight, if interpreted as a time-of-day

    // slack time in seconds (two mins)
    public static final int SLACK_TIME_SECS = 120;

    //------------------- CREATION

    public PWXTimePreference(Context context) {
        // Passes null attributes and does not call initialize, so initialized stays false and the
        // summary stays empty until restoreValue is called.
        super(context, null);
    }

    public PWXTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    //------------------- PUBLIC STATIC HELPERS

    public static DateTimeZone getDisplayTimeZone() {
        // Joda treats a null zone as the JVM default zone, so callers still get a DateTime when
        // this returns null.
        DateTimeZone zone = DateUtils2.getDefaultTimeZone();
        if (zone == null) CLogger.log(TAG, Log.WARN, "getDisplayTz -- zone was null!");

        return zone;
    }

    //------------------- DEFAULTS

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {

        return array.getString(index);
    }

    //------------------- SIMPLE ACCESSORS

    private String getErrorText() {
        return errorText;
    }

    @Override
    public String getDialogMessage() {
        // Returns null until setSummaryOverride has been called.
        return summaryOverride;
    }

    @Override
    public CharSequence getSummary() {
        // The summary is always recomputed by the provider, so any text passed to setSummary is
        // overridden on the next read.
        return TimeSummaryProvider.getInstance().provideSummary(this);
    }

    public long getRawOffset() {
        // The offset is formatted as if it were a unix time only for the log line; the returned
        // value is the offset within the day.
        String adjDate = DateUtils2.formatUnixTimeWithSeconds(offsetMsec);
        CLogger.log(TAG, Log.ERROR, "getRawOffset -- raw-offset: " + offsetMsec + " >> " + adjDate);

        return offsetMsec;
    }

    public long getTimeMsec() {

        return timeMsec;
    }

    public void notifyPreferenceChanged() {

        notifyChanged();
    }

    public boolean isInitialized() {

        return initialized;
    }

    public boolean isTimeValid() {

        return timeValid;
    }

    public boolean isTimeInFuture() {
        // compareToNow returns only -1 or 1, so this is true only when the time is non-negative, a
        // date is set and the instant is not before now.
        return ( (compareToNow(timeMsec) == 1) ? true : false );
    }


    //------------------- SETTERS

    public void restoreMsec( long inMsec, boolean showAdjustment ) {
        CLogger.log(TAG, Log.VERBOSE, "restoreMsec -- inMsec: " + inMsec + " ; showAdjustment: " + showAdjustment);

        // IMPORTANT: set offsetMsec directly; setTime() then handles the full value.
        restoreOffset(inMsec,"restoreMsec");
        // restoreOffset has already stored inMsec modulo a day; setTime receives the unreduced
        // value as the absolute time, e.g. 90,000,000 gives offset 3,600,000 and timeMsec
        // 90,000,000.
        setTime(inMsec, showAdjustment);
    }

    public void restoreValue() {
        // clear time and error text
        timeMsec = 0;
        offsetMsec = 0;
        errorText = null;
        timeValid = false;

        long defaultVal = -100;
        long offsetAsMsec = defaultVal;
        String key = getKey();
        if (key != null) {
            try {
                ClientSettingsManager.getInstance();
                // setTime stores seconds, so a value written by this class comes back with 10
                // digits and is multiplied by 1000, e.g. 1700000000 becomes 1,700,000,000,000.
                offsetAsMsec = SettingsManager.getSettingAsLongWithConversion(getKey(), defaultVal);
                offsetAsMsec = convertToMsec(offsetAsMsec);
                CLogger.log(TAG, Log.VERBOSE, "restoreValue -- " + "*** restored 'time' (Msec) was: " + offsetAsMsec);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.DEBUG, "restoreValue -- " + "problem getting key: " + key, ex);
            }

            // Skipped when nothing was stored, the read failed or the digit count was
            // unrecognised; the time then stays invalid although initialized becomes true.
            if (-100 != offsetAsMsec) {
                // this restoreMsec() call will perform a setTime()
                restoreMsec(offsetAsMsec, false);
            }
        }

        initialized = true;
    }

    private long convertToMsec(long msec) {
        // the given value may be in seconds, milliseconds or microseconds; convert to milliseconds
        TimeUnit unit = getTimeUnit(String.valueOf(msec));
        if (TimeUnit.MILLISECONDS == unit) {
            // given msec is already in msec
            return msec;
        }
        else if (TimeUnit.SECONDS == unit) {
            // convert secs to msecs
            return msec * 1000;
        }
        else if (TimeUnit.MICROSECONDS == unit) {
            // given msec is microsecs, so convert to msec
            msec = msec / 1000;
        }
        else {
            return -100;
        }

        return msec;
    }

    public void setSummaryOverride(String newSummary) {
        this.summaryOverride = newSummary;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
        timeValid = (errorText == null) ? true : false; // true if no error; false otherwise

        // Exceptions from the change notification are ignored, so the error text and validity are
        // kept even if refreshing fails.
        try {
            notifyPreferenceChanged();
        } catch (Exception ex ) {
            // ignored
        }
    }

    public void setOffset(long newOffset) {
        // The offset is only meaningful relative to the chosen day; without a date the time is
        // marked not set.
        DateTime start = PWXDatePreference.getStartDateTime();

        if (start == null) {
            CLogger.log(TAG, Log.ERROR, "setOffset -- "
                    + "could not get DateTime for 'date' value. DATE NOT SET!");

            // the following will result in a call to setErrorText
            setTime(INVALID_TIME, true);
            return;
        }

        if (newOffset < 0) {
            // INVALID_TIME is passed on so setTime shows the not-set text.
            if (INVALID_TIME == newOffset) {
                // we are ok with using the INVALID_TIME value
                setTime(INVALID_TIME, true);
                return;
            }
        }

        // Offsets above one day are treated as not set instead of rolling into the next day.
        if (newOffset > MSEC_PER_DAY) {
            CLogger.log(TAG, Log.ERROR, "setOffset -- "
                    + "offsetMsec too big (> 1 day in msec). Huh? EXITING");
            setTime(INVALID_TIME, true);
            return;
        }

        offsetMsec = newOffset;
        // The cast keeps the value because it is at most 86,400,000; e.g. offset 3,600,000 gives
        // 01:00 on the start date in that DateTime's zone.
        setTime(start.withMillisOfDay((int) newOffset).getMillis(), true);
    }

    public void updateSummary(String caller) {
        try {
            setSummary(getSummary());
            // Exceptions from updating the summary or notifying are logged with the caller's name
            // instead of being thrown.
            notifyChanged();
        }
        catch (Exception ex) {
            CLogger.log(TAG, Log.ERROR, "updateSummary -- caller(" + caller + ") ; problem: " + ex);
        }
    }

    //------------------- PRIVATE CORE IMPLEMENTATION

    private static DateTime getDateValue() {
        // always get the date from the 'date' setting
        return PWXDatePreference.getStartDateTime();
    }

    private void initialize(Context context) {
        try {
            restoreValue();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "init -- " + "problem: ", ex);
        }
    }

    /**
     * Returns -1 for negative values, for no chosen date and for instants before now; any other
     * value, including exactly now, gives 1.
     */
    private static int compareToNow(long dateMsec) {
        if (0 > dateMsec ) {
            // note that this indicates that the date is being set but does not say anything about if it is in past or not
            return -1;
        }

        if (getDateValue() == null) return -1;        // no date yet

        DateTime now = DateUtils2.now();
        if (new DateTime(dateMsec, getDisplayTimeZone()).isBefore(now)) {
            return -1;
        }

        return 1;
    }

    private long restoreOffset(long offsetMsec, String caller) {
        long adjMsec = offsetMsec;

        // Negative values are returned unchanged and offsetMsec is not updated.
        if (offsetMsec < 0 ) {
            CLogger.log(TAG, Log.VERBOSE, "restoreOffset -- " + "ignoring offset < 0");
            return offsetMsec;
        }

        // convert to the msecs offset within the day only; note that
        // we are performing the integer mod operation here
        adjMsec = offsetMsec % MSEC_PER_DAY;

        if (offsetMsec != adjMsec) {
            CLogger.log(TAG, Log.VERBOSE,"restoreOffset -- offset > msec per day. Caller: " + caller);
        }

        this.offsetMsec = adjMsec;

        return adjMsec;
    }

    private void setTime(long aTime, boolean preFormatted) {
        long time = aTime;

        timeValid = (time >= 0) ? true : false; // don't set errors, yet
        if (false == timeValid ) {
            CLogger.log(TAG, Log.ERROR, "setTime -- " + "Time ("+time+") NOT OK. Discarding value.");
        }

        // Only the exact sentinel stops here; any other negative value goes on with timeValid
        // false.
        if (INVALID_TIME == time) {
            setErrorText(timeNotSetText);
            CLogger.log(TAG, Log.VERBOSE, "setTime -- " + "time == INVALID_TIME");
            return;
        }
        if (timeValid == false) {
            CLogger.log(TAG, Log.VERBOSE, "setTime -- " + "mTimeOK == false!");
            // fall-through
        }

        // a value that is too long to be a unix time in msecs is rejected
        String timeTest = String.valueOf(time);

        // A 16-digit microsecond value, for example, fails this check and leaves timeMsec
        // unchanged.
        if (MSECS_LENGTH < timeTest.length()) {
            CLogger.log(TAG, Log.ERROR, "setTime -- " + "value too big!");
            setErrorText(timeNotSetText);
            return;
        }
        else {
            timeMsec = time;
        }

        // always convert to secs
        long timeAsSecs = time / 1000;

        String caller = "setTime -- ";
        SettingsManager.addSettingNatively(getKey(), timeAsSecs, caller);

        // The error is cleared only for future times; for a past time any earlier error text and
        // its validity remain.
        if (isTimeInFuture()) {
            setErrorText(null);
        }

        // causes an update of the control on-screen
        updateSummary("setTime -- ");
    }

    private TimeUnit getTimeUnit(String value) {
        // A null value counts as length 0 and so falls through to DAYS.
        int len = (null == value) ? 0 : value.length();
        if (MSECS_LENGTH == len) {
            return TimeUnit.MILLISECONDS;
        }

        if (SECS_LENGTH == len) {
            return TimeUnit.SECONDS;
        }

        if (MICROSECS_LENGTH == len) {
            return TimeUnit.MICROSECONDS;
        }

        // DAYS marks an unrecognised length; convertToMsec maps it to -100.
        return TimeUnit.DAYS;
    }

    /**
     * A single lazily created instance is shared by every time preference.
     */
    public static final class TimeSummaryProvider implements Preference.SummaryProvider<PWXTimePreference> {
        private static TimeSummaryProvider instance;

        private TimeSummaryProvider() {
        }

        public static TimeSummaryProvider getInstance() {
            if (instance == null) {
                instance = new TimeSummaryProvider();
            }

            return instance;
        }

        protected String formatTimeSummary(PWXTimePreference preference) {
            if (preference.isInitialized() == false) {
                return "";
            }

            long timeMsec = preference.getTimeMsec();
            boolean timeOK = preference.isTimeValid();

            String asString = null;
            DateTime asOf = DateUtils2.now().withZone(DateTimeZone.getDefault());

            DateTimeZone tZ = getDisplayTimeZone();

            // The stored instant is shown in the display zone, or the default zone when that zone
            // is null.
            DateTime timeAtTz = new DateTime(timeMsec, tZ);

            long laterMsec;
            long earlierMsec;
            if (asOf.isBefore(timeAtTz)) {
                laterMsec = timeAtTz.getMillis();
                earlierMsec = asOf.getMillis();
            }
            else {
                laterMsec = asOf.getMillis();
                earlierMsec = timeAtTz.getMillis();
            }

            DateTime span = new DateTime(laterMsec - earlierMsec, tZ);

            DateTimeFormatter shortPattern = DateTimeFormat.forPattern("HH:mm a");
            // This pattern adds the zone's short name after the time.
            DateTimeFormatter forPattern = DateTimeFormat.forPattern("HH:mm a z");

            try {
                asString = forPattern.print(timeAtTz);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "formatForSummary -- " +
                        "problem formatting time summary: ", ex);

                // If formatting fails, the not-set text is shown instead of a partial string.
                return timeNotSetText;
            }

            return "" + asString;
        }

        @Override
        public CharSequence provideSummary(PWXTimePreference preference) {
            String text = preference.getErrorText();
            // an error text overrides the formatted time
            if (!TextUtils.isEmpty(text)) {
                return text;
            }

            // With no error text the time is formatted even when isTimeValid is false.
            return formatTimeSummary(preference);
        }
    }
}
