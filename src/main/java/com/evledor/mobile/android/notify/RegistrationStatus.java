/*
 * Holds the push-registration states, each with a fixed numeric code, where codes 0 to 9 are
 * transient and codes from 10 up are final. valueOf(int) turns a number back into a constant, and
 * the boolean helpers each test the code against one or more constants.
 */
package com.evledor.mobile.android.notify;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;

@Keep
public enum RegistrationStatus
{

    //--------------------
	// following 0 - 9 should be treated as internal/transient states
	//--------------------
	INVALID(0), DELAYED(1), INPROGRESS(2), NETWORKING(3),

	//--------------------
	// following >= 10 should be treated as final state hereafter
	//--------------------
	NOTSUPPORTED(10), UNAVAILABLE(11), SUCCESS(12), FAILED(13), EXPIRED(14);
	
	public static final String TAG = "RegistrationStatus";

    /**
     * Codes are not contiguous, so a constant's code and its declaration position differ from
     * NOTSUPPORTED onward.
     */
    private final int code;

    RegistrationStatus(int code) {
        this.code = code;
    }

	/**
	 * Indexes by declaration position, not by code: 2 yields INPROGRESS, but 10 falls outside the
	 * accepted range and yields INVALID, not NOTSUPPORTED.
	 */
	public static RegistrationStatus valueOf(int value)
	{
		RegistrationStatus result = INVALID;
		
		try
		{
			RegistrationStatus[] allValues = RegistrationStatus.values();
			if ((value >= 0) && (value < (allValues.length - 1)))
			{
				result = allValues[value];
			}
		}
		catch (Exception exerc)
		{
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in valueOf", exerc);
		}
		
		CLogger.log(TAG, Log.DEBUG, "valueOf returning: " + result.toString());
		
		return result;
	}
	
	public int getValue()
	{
		return code;
	}

    public boolean failed()
    {
        return (FAILED.getValue() == getValue());
    }

    /**
     * registration task or query in progress, or networking
     * @return boolean
     */
    public boolean inFlight()
	{
		// True only for INPROGRESS (2) or NETWORKING (3).
		return (inProgress() || isNetworking());
	}


	public boolean inProgress()
	{
		return (INPROGRESS.getValue() == getValue());
	}


	public boolean isDelayed()
	{
		return (DELAYED.getValue() == getValue());
	}


	public boolean isExpired()
	{
		return (EXPIRED.getValue() == getValue());
	}


	public boolean isFinalState()
	{
		// Compares against NOTSUPPORTED's code (10), so SUCCESS (12) is final while DELAYED (1) is
		// not.
		return (getValue() >= NOTSUPPORTED.getValue());
	}


    public boolean isInvalid()
	{
        if (INVALID.getValue() == getValue())
		{
            // Logs a warning on every true result, so repeated checks add log lines.
            CLogger.log(TAG, Log.WARN, "RegistrationStatus.isInvalid() -- returning true!");
            return true;
        }
		return false;
	}


    public boolean isNetworking()
	{
		return (NETWORKING.getValue() == getValue());
	}


	public boolean notSupported()
    {
        return (NOTSUPPORTED.getValue() == getValue());
    }


	public boolean success()
	{
	    return (SUCCESS.getValue() == getValue());
   }


    public boolean unavailable()
	{
		return (UNAVAILABLE.getValue() == getValue());
	}
}
