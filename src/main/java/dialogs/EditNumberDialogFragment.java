/*
 * Dialog fragment that edits a number preference and posts the entered text to the preference
 * fragment instead of writing it itself.
 */
package dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;

/**
 * Number-entry dialog for a {@link PWXEditNumberPreference}. It is shown by
 * PWPreferenceFragmentBase.onDisplayPreferenceDialog with that fragment as target. The entered text
 * is not written here: on OK it is posted as a fragment result under
 * {@link PWPreferenceFragmentBase#PREF_REQ_KEY} to the fragment manager the dialog was shown on, and
 * the preference fragment applies it with setValueAndNotify (which trims and range-checks it).
 */
public class EditNumberDialogFragment extends EditTextPreferenceDialogFragmentCompat
{
	private static final String TAG = "EditNumberDlg";

	private EditText editText;

	/**
	 * @param prefKey the key of the PWXEditNumberPreference to edit
	 */
	public static EditNumberDialogFragment newInstance(String prefKey)
	{
		final EditNumberDialogFragment fragment = new EditNumberDialogFragment();
		// ARG_KEY is the base class's argument key; getPreference() later looks the preference up
		// in the target fragment by this key.
		final Bundle b = new Bundle(1);
		b.putString(ARG_KEY, prefKey);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected void onBindDialogView(@NonNull View view)
	{
		// The base class fills the field with the current text and applies the preference's
		// input type (integer or decimal keypad).
		super.onBindDialogView(view);
		// Kept so that onDialogClosed can read the text. It stays null if the view was never
		// bound, and the result then carries a null value.
		editText = view.findViewById(android.R.id.edit);
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// super.onDialogClosed is never called, so the base class's own save of the text into the
		// preference does not happen; Cancel leaves everything unchanged.
		if (!positiveResult)
		{
			return;
		}

		final String prefKey = getPreference().getKey();
		final String prefVal = (editText != null) ? editText.getText().toString() : null;

		final Bundle result = new Bundle();
		// The type entry lets the receiving fragment tell a number result apart from other
		// preference results on the same request key.
		result.putString(PWPreferenceFragmentBase.PREF_TYPE, PWXEditNumberPreference.TAG);
		result.putString(PWPreferenceFragmentBase.PREF_KEY, prefKey);
		result.putString(PWPreferenceFragmentBase.PREF_VAL, prefVal);

		try
		{
			// getParentFragmentManager throws IllegalStateException when the dialog is no longer
			// attached; the entered value is then only logged and not applied.
			getParentFragmentManager().setFragmentResult(PWPreferenceFragmentBase.PREF_REQ_KEY, result);
		}
		catch (Exception e)
		{
			CLogger.logWithPriority(TAG, Log.ERROR, "onDialogClosed -- unable to post result for key: " + prefKey, e);
		}
	}
}
