/*
 * Single-button alert fragment. makeOkDialog stores the title and message in the fragment's
 * arguments. onCreateDialog reads them back, substitutes default texts for null or empty values,
 * and builds an AppCompat alert whose OK button uses the base class default listener, which
 * reports RESULT_OK and dismisses.
 */
package com.evledor.util;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

public class OkDialog extends BaseDialogFragment
{
	public static final String ARG_TITLE = "OKDialog.Title";
	public static final String ARG_MESSAGE = "OKDialog.Message";

    public static int OK_REQUEST_CODE = 2001;

	private static final String TAG = "k";


	public static BaseDialogFragment makeOkDialog(String title, String message)
	{
		BaseDialogFragment dialog = null;
		try
		{
			Bundle bundle = new Bundle();
			
			// A missing title and message together are only logged; the dialog is still created,
			// and onCreateDialog later shows the default title and message.
			if( (title==null) && (message==null) )
			{
				CLogger.log( TAG, Log.ERROR, "makeOKDialog -- title and message should not both be NULL!" );
			}

			bundle.putString(ARG_TITLE, title);
			bundle.putString(ARG_MESSAGE, message);

            dialog = new OkDialog();
            dialog.setArguments(bundle);
		}
		catch (Exception e)
		{
			CLogger.logWithPriority( TAG, Log.ERROR, "makeOKDialog -- unable to create dialog: ", e );
		}
		// Null is returned only if building the bundle or the fragment throws.
		return dialog;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String SEL = TAG + ".onCreateDialog -- ";

		String title = null;
		String message = null;
		Bundle args = getArguments();
		if(args != null)
		{
			try
			{
				title = args.getString(ARG_TITLE);
			}
			catch (Exception e){}
			
			try
			{
				message = args.getString(ARG_MESSAGE);
			}
			catch (Exception e){}
		}
		
		// Null and empty strings both fall back to the defaults, so an empty title never reaches
		// the builder.
		if( TextUtils.isEmpty(title) )
		{
			title = "Oops";
		}
		
		if( TextUtils.isEmpty(message) )
		{
			message = "Something went wrong!";
		}

		FragmentActivity parent = getActivity();
        // Any other host type only produces a warning; building continues with the given activity.
        if( !(parent instanceof AppCompatActivity ) )
        {
            CLogger.log( TAG, Log.WARN, SEL + "parent activity not a AppCompatActivity. This may not work!" );
        }

		// it's important that title and message here not be NULL!
		AlertDialog.Builder builder = null;
		try
        {
            builder = new AlertDialog.Builder(parent,R.style.AlertDialogDefault);
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "problem creating builder: ", ex );
        }

        try
        {
            // getPositiveLabel is evaluated first and installs the default listener, so
            // getPositiveListener returns that listener instead of null.
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getPositiveLabel(), getPositiveListener() );
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "unable to configure dialog: ", ex );
        }

		return builder.create();
	}
}
