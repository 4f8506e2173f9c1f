/*
 * Base dialog fragment that turns button taps into results for a ResultListener. Subclasses build
 * their dialog by asking for the positive and negative labels. Those getters first install default
 * listeners, which report RESULT_OK or RESULT_CANCELED through notifyResult and then dismiss.
 * deliverResult sends the result to the callback set by setTargetCallback. When only a request
 * code is set, it instead sends it to the current activity, if that activity implements
 * ResultListener. A shown flag, set by show and cleared by onDismiss, blocks a second show while
 * the dialog is up.
 */
package com.evledor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.CLogger;

public abstract class BaseDialogFragment extends DialogFragment
{
	//
	// constants
	//
	public static final String REQUEST_CODE = "requestCode";
	public static final int REQUEST_CODE_NOT_IN_BUNDLE = -1;
	/**
	 * Sentinel meaning no request code was set; because it differs from REQUEST_CODE_NOT_IN_BUNDLE
	 * (-1), a code of -1 set through setRequestCode still counts as present.
	 */
	public static final int NO_REQUEST_CODE = Integer.MIN_VALUE;

	//
	// fields
	//
	private int          requestCode;
	private int          positiveLabel     = android.R.string.ok;
	private int          negativeLabel     = android.R.string.cancel;
	protected DialogInterface.OnClickListener positiveListener = null;
	protected DialogInterface.OnClickListener negativeListener = null;
	private   ResultListener callback          = null;
	private boolean shown;
	
	private static final String TAG = "r";


	//
	// ctor
	//
	public BaseDialogFragment()
	{
		// start without a request code
		setRequestCode(NO_REQUEST_CODE);
	}

	private boolean hasRequestCode()
	{
		return NO_REQUEST_CODE != getRequestCode();
	}

	/**
	 * Builds a new Handler bound to the main looper on every call; returns null if construction
	 * throws.
	 */
	public static Handler getHandler()
	{
        Handler handler = null;
        try
        {
            // always associate the handler with the main loop
            handler = new Handler(Looper.getMainLooper());
        }
        catch(Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, TAG+".getHandler -- problem: ", ex );
        }
		return handler;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		if( shown ) return;

		try
		{
			// shown is set only after super.show succeeds; an IllegalStateException from the
			// fragment transaction is logged and leaves shown false, so a later call can try
			// again.
			super.show(manager, tag);
			shown = true;
		}
		catch(IllegalStateException ex)
		{
			CLogger.errorWithThrowable(getClass().getSimpleName(), "problem in show", ex);
		}
	}
	
	protected void dismissDialog(DialogInterface dlg)
	{
		if(dlg != null) if(isShown()) dlg.dismiss();
	}
	
	public ResultListener getCallback()
	{
		return callback;
	}

	public int getRequestCode()
	{
		return requestCode;
	}

	protected int getNegativeLabel()
	{
		ensureNegativeListener();
		return negativeLabel;
	}

	protected  DialogInterface.OnClickListener getNegativeListener()
	{
		return negativeListener;
	}

	/**
	 * Calling this installs the default positive listener if none is set, so it must run before
	 * getPositiveListener or that getter may return null; the same holds for the negative pair.
	 */
	protected int getPositiveLabel()
	{
		ensurePositiveListener();
		return positiveLabel;
	}

	protected DialogInterface.OnClickListener getPositiveListener()
	{
		return positiveListener;
	}

	public boolean isShown()
	{
		return shown;
	}

	public void setTargetCallback(ResultListener callback, int requestCode)
	{
		this.callback = callback;
		setRequestCode(requestCode);
	}

	public void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}

	/**
	 * Sets the listener to be called when the negative button is clicked.
	 */
	protected void setNegativeListener(  DialogInterface.OnClickListener negativeListener)
	{
		this.negativeListener = negativeListener;
	}


	protected void notifyResult(int code)
	{
		deliverResult(code, null);
	}

	@SuppressWarnings("rawtypes")
	protected void deliverResult(int code, Intent data)
	{
		ResultListener costume = getCallback();
		boolean requestBased = hasRequestCode();

		// we need either a callback or a requestCode to be present
		if (costume == null && !requestBased)
		{
			return;
		}

		// The fallback to the current activity applies only to request-based results: with no
		// callback and request code 2001, an activity implementing ResultListener receives the
		// result, and any other activity leaves it undelivered.
		if (requestBased && costume == null)
		{
			Activity acty = EvleDorApp.getCurrentActivity();
            if (acty instanceof ResultListener) costume = (ResultListener) acty;
        }

        // again, if there is no destination object for this result there is
        // nothing to do:
        if (costume == null)
        {
            return;
        }

        // Retrieve the custom 'requestCode' from the bundle, if any.
        int customRequestCode = REQUEST_CODE_NOT_IN_BUNDLE;
        try
        {
            // An argument REQUEST_CODE of 7 replaces the field's code; a missing key or a stored
            // -1 keeps the field value, and null arguments throw inside the try and also keep it.
            customRequestCode = getArguments().getInt(REQUEST_CODE, REQUEST_CODE_NOT_IN_BUNDLE);
        } catch (Exception ex)
        {
        }

        // retrieve fragments requestCode
        int rc = getRequestCode();

        // if custom code was available use that instead
        rc = (REQUEST_CODE_NOT_IN_BUNDLE == customRequestCode) ? rc : customRequestCode;

		costume.onDialogResult(rc, code, data);

	}


	protected void setPositiveListener(  DialogInterface.OnClickListener positiveListener)
	{
		this.positiveListener = positiveListener;
	}

	protected void ensureNegativeListener()
	{
		if (this.negativeListener != null)
		{
			return;
		}

		setNegativeListener(
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(  DialogInterface dialog, int which)
			{
				notifyResult(Activity.RESULT_CANCELED);
				if (isShown()) dialog.dismiss();
			}
		}
		);
	}

	protected void ensurePositiveListener()
	{
		if (this.positiveListener != null)
		{
			return;
		}

		setPositiveListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(  DialogInterface dialog, int which)
			{
				notifyResult(Activity.RESULT_OK);
				if (isShown()) dialog.dismiss();
			}
		}
		);
	}

	@Override
	public void onDismiss(  DialogInterface dialog)
	{
		// Resetting shown lets the same fragment be shown again after it closes.
		shown = false;
		if (dialog != null) super.onDismiss(dialog);
	}

	public interface ResultListener
	{
		@SuppressWarnings("rawtypes")
		void onDialogResult(int requestCode, int resultCode, Intent data);
	}
}
