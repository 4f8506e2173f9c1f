package com.evledor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**
 * Runnable that builds and shows one alert on the UI thread. The static currentDialog tracks the
 * alert on screen, so each new alert replaces the previous one.
 */
public final class Alerter implements Runnable
{

	private static final String TAG = "PWAlerter";
	private static final String RUNNABLE_TAG = "T-" + TAG;

	private static AlertDialog currentDialog;

	public String title;
	private AlertCallback negativeListener;
	private AlertCallback positiveListener;
	public String message;
	public Context context;
    private boolean hideNegative;

	private Alerter(Context context, String title, String message, AlertCallback positiveListener,
			AlertCallback negativeListener, boolean hideNegative)
	{
		this.title = title;
		this.message = message;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
        this.context = context;
        this.hideNegative = hideNegative;
    }


	private static void setCurrentDialog(AlertDialog dialogIn)
	{
		Alerter.currentDialog = dialogIn;
	}

	/**
	 * Dismisses the tracked dialog only if it is showing, then forgets it. Calling this when
	 * nothing is tracked does nothing.
	 */
	public static void dismissCurrent()
	{
		if (currentDialog != null && currentDialog.isShowing())
		{
			currentDialog.dismiss();
		}
		currentDialog = null;
	}
	
	
	/**
	 * Shows an alert dialog using the given activity as the source-host for the
	 * dialog.
	 * 
	 * @param hostActy
	 *            - the Activity acting as the host for the dialog.
	 * @param titleIn
	 *            - the title for the dialog (may be null).
     * @param bodyIn - the message/body for the dialog.
     * @param hideCancel - true to hide cancel/negative button
     * @param okCallbackIn - callback function to be invoked when tapping ok.
	 */

	public static void show(final Activity hostActy, String titleIn, String bodyIn, boolean hideCancel, AlertCallback okCallbackIn)
	{
		CLogger.debugTagged( TAG, "about to put up an alert...");
		// Dialogs must be built on the UI thread, so the work is posted there; hostActy must be
		// non-null. show never passes a negative listener, so these alerts are never cancelable
		// by back press or outside tap.
		hostActy.runOnUiThread( new Alerter(hostActy, titleIn, bodyIn, okCallbackIn, null, hideCancel) );
	}

	/**
	 * Shows an OK/cancel alert; cancelCallbackIn is invoked when tapping cancel.
	 */
	public static void showConfirm(final Activity hostActy, String titleIn, String bodyIn, AlertCallback okCallbackIn, AlertCallback cancelCallbackIn)
	{
		hostActy.runOnUiThread( new Alerter(hostActy, titleIn, bodyIn, okCallbackIn, cancelCallbackIn, false) );
	}

	//
	// Runnable methods
	//
	public void run()
	{
		try
        {
            // run() executes on the UI thread, so that thread keeps this name afterwards.
            Thread.currentThread().setName(RUNNABLE_TAG);

			// dismiss any dialog that is still showing
			dismissCurrent();

			CLogger.debugTagged(RUNNABLE_TAG, "Building an alert...");

			// build and show the alert...
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.Custom_PrefDialog_NoMinWidth);
			builder.setTitle(title);
			builder.setMessage(message);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// User clicked OK button
					dialog.dismiss();
					// Clearing the tracked dialog means a later dismissCurrent() has nothing to
					// act on.
					setCurrentDialog(null);

					if (Alerter.this.positiveListener != null)
					{
						Alerter.this.positiveListener.onChosen();
                    }
                }
            });

            // The cancel button still closes the alert when no negative listener exists; it just
            // calls nothing.
            if (!hideNegative) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User cancelled the dialog
                        dialog.dismiss();
                        setCurrentDialog(null);

                        if (Alerter.this.negativeListener != null) {
                            Alerter.this.negativeListener.onChosen();
                        }
                    }
                });
            }

            // allow user to 'pick' with the negative button only if we have a negative listener
            builder.setCancelable( (negativeListener != null) );
            currentDialog = builder.create();
            currentDialog.show();

            CLogger.debugTagged(RUNNABLE_TAG, "Alert now shown...");

		}
		catch (Exception e)
		{
			CLogger.errorWithThrowable(RUNNABLE_TAG, "There was a problem", e);
		}
	}

}
