/*
 * Wraps CLogger's static logging calls and also reports each entry to Sentry. Each public method
 * first writes through the matching CLogger method. It then passes a text built from buildMessage,
 * usually prefixed with the tag, to reportToSentry along with the throwable and a Sentry level.
 * reportToSentry captures an event only when there is a throwable or non-empty text.
 * logWithPriority maps an Android Log priority onto one of these methods.
 */
package com.evledor.mobile.android.util;

import android.text.TextUtils;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

public abstract class SentryLogger extends CLogger {
	private static final String TAG = "w";

	private static final boolean SENTRY_OUTPUT_LOG = true;

	public static void warn(String tag, String msg) {
		CLogger.warn(tag, msg);
		reportToSentry(tag + ' ' + buildMessage(msg), null, SentryLevel.WARNING);
	}

	public static void warnWithThrowable(String tag, String msg, Throwable t) {
		CLogger.warnWithThrowable(tag, msg, t);
		reportToSentry(tag + ' ' + buildMessage(msg), t, SentryLevel.WARNING);
	}

	// builds a Sentry event from the message and throwable and captures it
	private static void reportToSentry(
			final String message,			// message for the LogEntry in Sentry
			final Throwable tr,				// throwable for the Sentry LogEntry
			final SentryLevel level) {	// level for the log entry

		// A null message becomes empty so the isEmpty check below skips the message part; a null
		// level falls back to INFO.
		String messageVal = (message != null) ? message : "";
		SentryLevel levelVal = (level != null) ? level : SentryLevel.INFO;

		// The event is created lazily. With no throwable and an empty message it stays null, and
		// nothing is sent to Sentry.
		SentryEvent event = null;
		if (tr != null) {
			event = new SentryEvent();
			event.setThrowable(tr);
		}
		if (!TextUtils.isEmpty(messageVal)) {
			if (event == null) event = new SentryEvent();
			Message m = new Message();
			m.setMessage(messageVal);
			event.setMessage(m);
		}
		if (event != null) {
			// set the level
			event.setLevel(levelVal);
		}
		if (event != null) Sentry.captureEvent(event);
	}

	public static boolean isSentryEnabled() {return true;}

	public static void debugWithThrowable(String tag, String msg, Throwable t) {
		CLogger.debugWithThrowable(tag, msg, t);
		reportToSentry(tag + ' ' + buildMessage(msg), t, SentryLevel.DEBUG);
	}

	public static void error(String tag, String msg) {
		CLogger.error(tag, msg);
		reportToSentry(tag + ' ' + buildMessage(msg), null, SentryLevel.ERROR);
	}

	public static void errorWithThrowable(String tag, String msg, Throwable t) {
		CLogger.errorWithThrowable(tag, msg, t);
		reportToSentry(tag + ' ' + buildMessage(msg), t, SentryLevel.ERROR);
	}

	public static void infoWithThrowable(String tag, String msg, Throwable t) {
		CLogger.infoWithThrowable(tag, msg, t);
		reportToSentry(tag + ' ' + buildMessage(msg), t, SentryLevel.INFO);
	}

	/**
	 * VERBOSE, DEBUG, INFO, WARN and ERROR each go to the matching WithThrowable method. Any other
	 * value, e.g. Log.ASSERT, is reported through error() with the priority number appended, and
	 * the original message and throwable are dropped.
	 */
	public static void logWithPriority(String tag, int priority, String msg, Throwable t) {
		switch (priority) {
			case Log.VERBOSE:
				verboseWithThrowable(tag, msg, t);
				break;
			case Log.DEBUG:
				debugWithThrowable(tag, msg, t);
				break;
			case Log.INFO:
				infoWithThrowable(tag, msg, t);
				break;
			case Log.WARN:
				warnWithThrowable(tag, msg, t);
				break;
			case Log.ERROR:
				errorWithThrowable(tag, msg, t);
				break;
			default: {
				// we should never get here but if we did we'll log it as an error
				error(tag, "SLogger.u -- unexpected log priority -- "+priority);
			}
		}
	}

	public static void unconditionalInfo(String tag, String msg) {
		CLogger.unconditionalInfo(tag, msg);
		// The "<U> " prefix marks unconditional entries in the Sentry text, ahead of the tag.
		reportToSentry("<U> " + tag + ' ' + buildMessage(msg), null, SentryLevel.INFO);
	}

	public static void unconditionalInfoWithThrowable(String tag, String msg, Throwable t) {
		CLogger.unconditionalInfoWithThrowable(tag, msg, t);
		// Unlike the other methods, the tag is left out of the Sentry text; only the prefixed
		// message goes through buildMessage.
		reportToSentry(buildMessage("<U> " + msg), t, SentryLevel.INFO);
	}

	public static void verboseWithThrowable(String tag, String msg, Throwable t) {
		CLogger.verboseWithThrowable(tag, msg, t);
		// Sentry gets verbose entries at INFO level, the same as infoWithThrowable.
		reportToSentry(tag + ' ' + buildMessage(msg), t, SentryLevel.INFO);
	}
}
