package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Dialog preference holding a "year-month-day" string saved in settings. It accepts only dates
 * within maxDaysAhead of now.
 */
public class PWXDatePreference extends DialogPreference {
	private static final String TAG = PWXDatePreference.class.getSimpleName();
	
	@SuppressWarnings("unused")
	private static final boolean SHOW_LOGS = false;	
	@SuppressWarnings("unused")
	private static final boolean MAKE_CORRECTIONS = false;
	
	/**
	 * PARSE_FAILED and INVALID share -100, so callers cannot tell them apart.
	 */
	public static final int NULL_DATE			= -101;
	public static final int PARSE_FAILED		= -100;
	public static final int INVALID				= -100;
	
	public static final int BEFORE				= -1;
	public static final int IN_RANGE			= 0;
	public static final int AFTER				= 1;
	
	
	private static String errorPastDate = "Date cannot be set in the past.";
	private static String errorFutureDate = "Date set too far in the future.";
	private static String errorNotSet = "Date not set.";
	private static int maxDaysAhead = 15;
	
	private boolean restored;
	private boolean dateValid;
	private String date;
	private String dialogMessage;


	public PWXDatePreference(Context context) {
		// Unlike the two-argument constructor, this one never calls init, so the stored value is
		// not restored here.
		super(context, null);
	}

	
	public PWXDatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	
	public static String getTodayString() {
		return DateUtils2.now().withZone(DateUtils2.getDefaultTimeZone()).toString("yyyy-MM-dd");
	}
	
	
	/**
	 * Returns null when the setting is missing or cannot be read.
	 */
	public static DateTime getStartDateTime() {
		String dateString = null;
		try {
			dateString = SettingsManager.getSettingAsString("Routing_StartTimeDate");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "getSMDateTimeUsingZone -- " +"problem reading key: ", e);
		}

		if (null == dateString) {
			CLogger.log(TAG, Log.ERROR, "getSMDateTimeUsingZone -- " +"no date (null). Yikes!");
			return null;
		}
		
		return parseDate(dateString, DateUtils2.getDefaultTimeZone());		
	}
	

	private void init(Context context) {		
		try {
			restoreValue();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "init -- " +"problem: ", e);
		}
	} // end of init()
	
	
	
	/**
	 * Check if 'dateString' matches "year-month-day" format.
	 * 
	 * @i.e. such as "2017-2-13"
	 * 
	 * @param dateString
	 * @return true if 'dateString' is in non-null and of the form "year-month-day"
	 */
	public static boolean isValidDateFormat(String dateString) {
		// Only counts dash-separated parts, so "2017-2-13" passes and so does "a-b-c". Digits are
		// not checked.
		if (TextUtils.isEmpty(dateString)) return false;
		
		int count;
		try {
			String[] array = dateString.split("-");
			count = array.length;
		} catch (Exception e) {
			return false;
		}
		
		return (3 == count);
	}	
	
	
	/**
	 * Determine if 'newDateString' is either Before, After, or Within the allowed range.
	 * 
	 *  newDateString can be in the form of: "2017-3-10"
	 */
	public static int checkDateRange(String newDateString) {
		DateTime min, max;
		if (null == newDateString) return NULL_DATE;
		
		// parseDate cuts at the first space, so this suffix does not affect the result. Example:
		// at 10:00 on day D, D-1 is BEFORE, D and D+15 are IN_RANGE, and D+16 is AFTER.
		newDateString += " 00:00:00.000 Z";
		DateTimeZone zone = DateUtils2.getDefaultTimeZone();
		min = DateUtils2.now().withZone(zone).withTimeAtStartOfDay();
		max = PWXDatePreference.parseDate(newDateString, zone); // this should already be in time-zone
		
		if (null == max) return PARSE_FAILED;
		else if (max.isBefore(min)) return BEFORE;
		else if (max.isAfter(min.plusDays(maxDaysAhead))) return AFTER;
		
		return IN_RANGE;
	}
	

	/**
	 * Runs once. restored is set even when the key is null or reading fails. A badly formatted
	 * stored value is replaced by today's date.
	 */
	private void restoreValue() {
		String key;

		if (isRestored()) 
			return;
		
		key = getKey();
		
		if (null != key) {
			String dial = null;  	
			
			try {
				dial = SettingsManager.getSettingAsString(key);
			} catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.DEBUG, "restoreValue -- problem getting key: " +key, e);
			}

			if (!isValidDateFormat(dial)) {
				dial = getTodayString();
				dateValid = (null != dial);
				CLogger.log(TAG, Log.VERBOSE, "restoreValue -- " +"replaced incorrectly formatted date: (" +dial +") with default date (i.e 'today')");
			}

			if (!TextUtils.isEmpty(dial)) {
				CLogger.log(TAG, Log.VERBOSE, "restoreValue -- " +"*** setting 'date' to: " +dial);
				setDate(dial);
			}
		}

		restored = true;
	} // end of restoreValue()
	
	
	/**
	 * Stores the message in date, so getDate returns the message text and getValidDate returns
	 * null.
	 */
	private void setError(String s) {
		date = s;
		dateValid = false;
		try {
			updateSummary("setError -- ");
		} catch (Exception e) {
			// ignored
		}
	}
	
	
	/**
	 * 
	 * @param date in format: year-month-day
	 * 
	 * *** must be in the same time zone as the 'zone' param **
	 * 
	 * @param zone
	 * 
	 * @return start of 'date' in 'zone', or null if it cannot be parsed
	 */
	public static DateTime parseDate(String date, DateTimeZone zone) {
		// Text after the first space is dropped, and exactly three dash parts are required. A
		// non-numeric or out-of-range year, month or day gives null.
		if (null == date) return null;
		if (null == zone) return null;
		
		int where = date.indexOf(" ");
		if (-1 < where) 
			date = date.substring(0, where);
		
		String[] dia = date.split("-");
		if (3 != dia.length) return null;

		LocalDate nu = LocalDate.now();
		DateTime dt = null;

		try {
			int yr = DateUtils2.parseYear(date);
			int month = DateUtils2.parseMonth(date);
			int day = DateUtils2.parseDay(date);
			
			nu = nu.withYear(yr).withMonthOfYear(month).withDayOfMonth(day);
		} catch (Exception e) {
			return null;
		}
		dt = nu.toDateTimeAtStartOfDay(zone);
		
		return dt;
	} // end of parseDate()	

	
	/**
	 *  Base implementation sets this to a null String (''). 
	 *  Override for default values to be saved.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray array, int idx) {
		return array.getString(idx);
	}
	

	public String getDate() {
		return date;
	}
	
	
	public String getValidDate() {
		if (false == dateValid) return null;
		return date;
	}


	/**
	 *  Base implementation sets the preference to the default; 
	 *  we have no default, so it's set to an empty string. 
	 *  Override to set the real value.
	 */
	@Override
	protected void onSetInitialValue(Object defaultValue) {

		// defaultValue is not used. An empty stored setting leaves the state unchanged.
		String dial = SettingsManager.getSettingAsStringWithConversion(getKey(), "");
		if (TextUtils.isEmpty(dial)) return;
		
		setDate(dial);
	}

	
	@Override
	public CharSequence getSummary() {
		return PWXDatePreference.SummaryProvider.getInstance().provideSummary(this);
	}


	@Override
	public String getDialogMessage() {
		return dialogMessage;
	}
	

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}


	public boolean isRestored() {
		return restored;
	}


	public void setDate(String date) {
		// Only an in-range date is stored and saved. Otherwise the previously saved setting stays.
		boolean wasPassEnabled = shouldDisableDependents();
		
		String error = null;
		// -100 equals PARSE_FAILED, so a null date and an unparseable one both end with
		// errorNotSet.
		int where = -100;
		if (null == date)
			error = errorNotSet;
		else
			where = checkDateRange(date);
		
		if (0 == where) { // in range
			error = null;
			this.date = date;
			dateValid = true;
			SettingsManager.addSettingNatively(getKey(), this.date, "setDate -- ");
			
			boolean passEnabled = shouldDisableDependents();
			// notifyDependencyChange is called only when shouldDisableDependents()'s result differs from its value before the save.
			if (passEnabled != wasPassEnabled) {
				notifyDependencyChange(passEnabled);
			}
			
			updateSummary("setDate -- ");
			return;
			
		} else if (PARSE_FAILED == where) { // unparseable date

			error = errorNotSet;			
		} else {
			switch (where) {
			case BEFORE:
				error = errorPastDate;
				break;
				
			case AFTER:
				error = errorFutureDate;
				break;
			}
		} // end of else			
		
		if (null != error)
			setError(error);						
	} // end of setDate()
	
	
	public static final class SummaryProvider implements Preference.SummaryProvider<PWXDatePreference> {
		private static PWXDatePreference.SummaryProvider instance;

		private SummaryProvider() {
			// we don't want another instance of this
		}

		public static PWXDatePreference.SummaryProvider getInstance() {
			if (instance == null) {
				instance = new SummaryProvider();
			}

			return instance;
		}


		private String formatOrEmpty(String date) {			
			String formatted = DateUtils2.formatDateTime(parseDate(date, DateUtils2.getDefaultTimeZone()));
			if (null == formatted) formatted = "";
			
			return formatted;
		}
		
		

		@Override
		public CharSequence provideSummary(PWXDatePreference preference) {
			DateTime now, then;
			long diff;
			
			// Returns blank until restoreValue has run.
			if (!preference.isRestored()) return "";

			String summary = preference.getDate();
			if (TextUtils.isEmpty(summary)) summary = errorNotSet;
			
			// Error messages have no dashes, so they are shown as they are.
			if (!isValidDateFormat(summary)) return summary;				
			
			now = DateUtils2.now();
			// Compares against the saved Routing_StartTimeDate setting, not this preference's date
			// field.
			then = PWXDatePreference.getStartDateTime();
			if (null == then) return formatOrEmpty(summary);
			boolean negative = false;
			if (now.isBefore(then)) {
				diff = then.getMillis() - now.getMillis();
				negative = true;
			} else
				diff = now.getMillis() - then.getMillis();

			// If the stored start date is before the current time, show the past-date error;
			// otherwise show the formatted date.
			if (!negative && 0L != diff) {
				String error = errorPastDate;
				// setError calls back into this method. On that pass date holds the message, which
				// returns at the format check, so it does not recurse again.
				preference.setError(error);
				return  error;
			}

			return formatOrEmpty(summary);
		}
	} // end of SummaryProvider


	/**
	 * Failures are logged, not thrown, so callers in setError and setDate carry on.
	 */
	public void updateSummary(String caller) {
		try {
			CharSequence summary = getSummary();
			setSummary(summary);
			notifyChanged();
		} catch (Exception e) {
			CLogger.log(TAG, Log.ERROR, "updateSummary -- caller(" +caller +") ; problem: " + e);
		}
	} // end of updateSummary()
}
