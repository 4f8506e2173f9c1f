package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * General utilities for handling DateTimes and Time, as well as the conversion to and from
 * unixStyleNowUTC timestamps and human readable times. <br/>
 * <br/>
 * Note - This code uses org.joda.time.DateTime to handle date-times.
 */
public abstract class DateUtils2 {
    public static final String ETC_UTC = "Etc/UTC";
    public static final String GMT = "GMT";
    public static final String ETC_GMT = "Etc/GMT";
    public static final String ETC = "Etc";
    public static final String UTC = "UTC";
    public final static String TZ_ID_SEPARATOR = "#";

    // returned by unixNowUtc() when the current time can't be determined
    public static long lastUnixTimestamp = Long.MIN_VALUE;
    private static final String WHEN_FORMAT = "EEE, dd MMM YYYY HH':'mm':'ss 'GMT'";

    private static final String TAG = "DateUtils";
    private static final boolean ADD_UTC_TO_BOTTOM = false;

    /**
     * Splits on '-' three times; "1999-01-02" gives {1999, 1, 2}. A missing part throws
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static int[] parseDateParts(String time){
        return new int[]{parseYear(time), parseMonth(time),parseDay(time)};
    }

    public static int parseYear(String time){
        return Integer.parseInt(time.split("-")[0]);
    }

    public static int parseMonth(String time){
        return Integer.parseInt(time.split("-")[1]);
    }

    public static int parseDay(String time){
        // Any text after the day within that part, e.g. a time of day, makes parseInt throw.
        return Integer.parseInt(time.split("-")[2]);
    }

    /**
     * Returns the default TimeZone from the settings.
     * @return DateTimeZone - the default TimeZone
     */
    public static DateTimeZone getDefaultTimeZone() {
        final String defaultTzID = SettingsManager.getDefaultTimeZoneId();
        // Joda returns the default zone for a null id and throws IllegalArgumentException for an
        // unknown one.
        final DateTimeZone dateTimeZone = DateTimeZone.forID(defaultTzID);
        CLogger.log(TAG, Log.VERBOSE, "getDefaultDateTimeZone -- default id: "+defaultTzID+" ; default tz: "+dateTimeZone);
        return dateTimeZone;
    }

    /**
     * Answers with the id of the 'platform' time zone.
     * @return the id of the current default 'platform' TimeZone
     */
    public static String getSystemTimeZoneId() {
        DateTimeZone systemTimeZone = DateTimeZone.getDefault();
        String result = systemTimeZone != null ? systemTimeZone.getID() : null;
        // Trimmed, and null when no zone or id is available.
        result = result != null ? result.trim() : null;
        return result;
    }

    /**
     * Returns a string representation of the given DateTime.
     * @param dt may be null
     * @return String representation of the date time with the following format: "MMMM dd yyyy hh:mm aa z"
     */
    public static String formatDateTime(DateTime dt) {
        // Null in gives null out; formatting failures also return null.
        if (dt == null) return null;

        String result = null;
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM dd yyyy hh:mm aa z");
            result = fmt.print(dt);
        }
        catch (Exception e) {
            String msg = "getFormattedDateTime -- "+"unable to format date: ";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
        }
        return result;
    }

    /**
    * Returns a string representation of the given unix timestamp.
    * @param unixStyleNowUTC timestamp in SECONDS (not milliseconds)
    * @return String representation of the date time with the following format: "MMMM dd yyyy hh:mm aa z"
    * Is a convenience method
    */
    public static String formatUnixTime(long unixStyleNowUTC) {
        // Input is seconds; see dateTimeFromUnix.
        return formatUnixTimeOptionalSeconds(unixStyleNowUTC, false);
    }

    public static String formatUnixTimeOptionalSeconds(long unixStyleNowUTC, boolean isIncludeSeconds) {
        DateTime dateTime = dateTimeFromUnix(unixStyleNowUTC);
        return isIncludeSeconds ? DateUtils2.formatDateTimeWithSeconds(dateTime) : DateUtils2.formatDateTime(dateTime);
    }

    /**
     * Returns a string representation of the given DateTime, including seconds.
     * @param dt may be null
     * @return String representation of the date time with the following format: "MMMM dd yyyy hh:mm:ss aa z"
     */
    public static String formatDateTimeWithSeconds(DateTime dt) {
        if (dt == null) return null;

        String result = null;
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM dd yyyy hh:mm:ss aa z");
        try {
            result = fmt.print(dt);
        }
        catch (Exception e) {
            String msg = "getFormattedDateTimeWithSeconds -- "+"unable to format date: ";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
        }
        return result;
    }

    /**
    * Returns a string representation (in UTC) of the given unix timestamp.
    * @param unixStyleNowUTC timestamp in MILLISECONDS
    * @return String representation of the date time with the following format: "MMMM dd yyyy hh:mm:ss aa z"
    */
    public static String formatUnixTimeWithSeconds(long unixStyleNowUTC) {
        // Input is milliseconds; integer division drops the sub-second part, e.g. 1500 becomes 1
        // s.
        DateTime dateTime = dateTimeFromUnixInZone(unixStyleNowUTC / 1000 /* sec*/, DateTimeZone.UTC);
        return DateUtils2.formatDateTimeWithSeconds(dateTime);
    }

    /**
     * Returns the device's primary 'Locale', taken from the app context's configuration.
     *
     * @return the Locale, or null if the context or its resources are unavailable
     */
    public static Locale getDeviceLocale() {
        Context context = EvleDorApp.getAppContext();
        if (context == null) return null;

        Resources resources = context.getResources();
        if (resources == null) return null;

        return ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
    }

    public static long unixNowUtc() {
        // On failure, returns whatever lastUnixTimestamp holds, Long.MIN_VALUE unless it has been
        // assigned.
        long unixStyleNowUtc = lastUnixTimestamp; // returned if the current time can't be calculated
        try {
            DateTime dateTime = now(); // current date/time in utc

            // ..and then calc the unix style representation of the current utc timestamp
            unixStyleNowUtc = toUnixSeconds(dateTime);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in unixStyleNowUTC #1", e);
        }
        return unixStyleNowUtc;
    }

    /**
    * Provides the current utc time in milliseconds (whole seconds), or -1 if the
    * current time couldn't be determined.
    * @return
    */
    public static long unixTimeIfChanged() {
        long result = -1;
        long nuNow = DateUtils2.unixNowUtc();
        // Stays -1 only when unixNowUtc returned the sentinel; otherwise seconds times 1000, e.g.
        // 1700 s gives 1700000, always a whole second.
        if (lastUnixTimestamp != nuNow) {
            result = nuNow * 1000;
        }

        return result;
    }

    /**
     * Returns the current DateTime (including zone information)
     * @return
     */
    public static DateTime now() {
        return new DateTime(DateTimeZone.UTC);
    }

    public static long unixTomorrowUtc() {
        // ..calc the unix style representation of the shifted utc timestamp
        return toUnixSeconds(now().plusDays(1));
    }

    /**
     * Returns the unixStyleNowUTC timestamp associated with give 'date' in seconds.
     * @param date
     * @return
     */
    public static long toUnixSeconds(DateTime date) {
        // Integer division truncates toward zero, so -1500 ms gives -1, not -2.
        long result = date.getMillis() / 1000 /* millis per sec*/;
        return result;
    }
    public static DateTime dateTimeFromUnix(long unixStyleDateUTC) {
        // Seconds times 1000; overflows once the magnitude passes about 9.2e15 seconds.
        DateTime result = new DateTime(unixStyleDateUTC * 1000 /* millis*/, DateTimeZone.UTC);
        return result;
    }

    /**
     * The Date and Time form of 'unixStyleDateUTC'
     * @param unixStyleDateUTC timestamp in seconds - UTC
     * @param dateTimeZone
     * @return Date and Time of 'unixStyleDateUTC' associated with given TimeZone
     */
    public static DateTime dateTimeFromUnixInZone(long unixStyleDateUTC, DateTimeZone dateTimeZone) {
        // Same scaling as dateTimeFromUnix; only the zone used for display differs, not the
        // instant.
        return new DateTime(unixStyleDateUTC*1000, dateTimeZone);
    }

    /**
     * The time zones to choose from, each as "id#name" (the zone id and its display name, e.g.
     * "Europe/London#Greenwich Mean Time"), in id order; UTC also heads the list, or ends it with
     * ADD_UTC_TO_BOTTOM.
     */
    public static ArrayList<String> getTimeZoneList() {
        ArrayList<String> zones = new ArrayList<>();
        for (String id : DateTimeZone.getAvailableIDs()) {
            zones.add(id + TZ_ID_SEPARATOR + TimeZone.getTimeZone(id).getDisplayName());
        }
        String utc = UTC + TZ_ID_SEPARATOR + TimeZone.getTimeZone(UTC).getDisplayName();
        zones.add(ADD_UTC_TO_BOTTOM ? zones.size() : 0, utc);
        return zones;
    }
}
