/*
 * Two-button confirmation fragment built like OkDialog. makeYesNoDialog stores the title and
 * message in the arguments and sets cancelability. onCreateDialog reads them, substitutes default
 * texts, and adds OK and cancel buttons whose default base-class listeners report RESULT_OK or
 * RESULT_CANCELED. Unlike OkDialog, a missing host activity or builder makes creation fail with an
 * exception.
 */
package com.evledor.util;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class YesNoDialog extends BaseDialogFragment
{
	public static final String ARG_TITLE = "YesNoDialog.Title";
    public static final String ARG_MESSAGE = "YesNoDialog.Message";
    public static int YES_NO_REQUEST_CODE = 2002;

	@SuppressWarnings("FieldCanBeLocal")
	private static final String TAG = "l0";


	public static BaseDialogFragment makeYesNoDialog(String title, String message, boolean cancelable)
	{
		BaseDialogFragment dialog = null;
		try
		{
			Bundle bundle = new Bundle();
			
			if( (title==null) && (message==null) )
			{
				CLogger.log( TAG, Log.ERROR, "makeYesNoDialog -- title AND message should not both be null!" );
			}

			bundle.putString(ARG_TITLE, title);
			bundle.putString(ARG_MESSAGE, message);

            dialog = new YesNoDialog();
            dialog.setArguments(bundle);
            // This controls only back-press and outside-tap dismissal; such a dismissal runs none
            // of the button listeners, so no result is delivered through them.
            dialog.setCancelable(cancelable);
        }
		catch (Exception e)
		{
			CLogger.logWithPriority( TAG, Log.ERROR, "makeYesNoDialog -- unable to create dialog: ", e );
		}
		// Returns null only if building the bundle or the fragment threw.
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String SEL = TAG + ".onCreateDialog -- ";

		String title = null;
		String message = null;
		Bundle args = getArguments();
		// Missing arguments only produce a warning; the default title and message below are used
		// instead.
		if (args == null)
        {
            CLogger.log( TAG, Log.WARN, SEL + "no arguments passed!" );
        }
		else
        {
            try
            {
                title = args.getString(ARG_TITLE);
            } catch (Exception e)
            {
            }

            try
            {
                message = args.getString(ARG_MESSAGE);
            } catch (Exception e)
            {
            }
        }

		if( TextUtils.isEmpty(title) )
        {
            title = "Oops";
        }
		
		if( TextUtils.isEmpty(message) )
        {
            message = "Something went wrong!";
        }

		// it's important that title and message here not be NULL!
        AlertDialog.Builder builder = null;

        FragmentActivity parent;
		try
        {
            parent = getActivity();
            // A null activity throws NullPointerException, which is logged and rethrown so
            // onCreateDialog fails instead of building against no context.
            Objects.requireNonNull(parent, SEL + "activity(context) was null");
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "problem: ", ex );
            throw ex;
        }

		try
        {
            builder = new AlertDialog.Builder(parent, R.style.AlertDialogDefault);
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "problem creating builder: ", ex );
        }
        // A failed builder construction becomes a NullPointerException with this message rather
        // than letting configuration continue.
        Objects.requireNonNull(builder, SEL + "builder was null");

		try
        {
            if( title != null )
            {
                builder.setTitle(title);
            }
            if( message != null )
            {
                builder.setMessage(message);
            }
            // Each label getter runs before its listener getter and installs the default listener
            // first, so neither button gets a null listener.
            builder.setPositiveButton(getPositiveLabel(), getPositiveListener())
                    .setNegativeButton(getNegativeLabel(), getNegativeListener());
        }
        catch( Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "unable to configure dialog: ", ex );
        }

        return builder.create();
	}
}
