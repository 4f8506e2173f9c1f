/*
 * Checkbox preference that passes its title through StringUtils.appendNbsp and recolours the title
 * and summary rows each time a row is bound. All three constructors run init, so the same change
 * listener and title formatting apply whether the preference is built in code or from XML
 * attributes.
 */
package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.util.UiUtils;

/**
 * Checkbox preference whose title goes through StringUtils.appendNbsp and whose title and summary
 * colours follow the enabled state of each view.
 */
public class PWCheckBoxPreference extends CheckBoxPreference {

	private static final String TAG = PWCheckBoxPreference.class.getSimpleName();
	private final static boolean SHOW_LOGS = false; // normally "false"

	private static final boolean mShowStateInSummary = false;
	private static final String CHECKED_SUMMARY = "On";
	private static final String UNCHECKED_SUMMARY = "Off";

	public PWCheckBoxPreference(Context context){
		super(context);
		init();
	}
	
	public PWCheckBoxPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	public PWCheckBoxPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	private void init(){ 
		setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				((PWCheckBoxPreference)preference).setChecked(isChecked());
				return true;
			}
		});
		
		// This runs after the superclass constructor, so a title given in XML is already present
		// and gets the nbsp treatment here.
		setTitle(getTitle()); // re-apply title formatting
		setChecked(isChecked());
	}

	@Override
	protected void onBindView(View view){
		// The superclass bind runs first, so both text views already hold their text and enabled
		// state before their colours are chosen.
		super.onBindView(view);
		
        TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
        TextView summaryTextView = (TextView) view.findViewById(android.R.id.summary);
        Context c = view.getContext();
        
        // The colour follows each view's own enabled flag, with separate colour resources for the
        // title and the summary.
        if(titleTextView.isEnabled()){
        	titleTextView.setTextColor(UiUtils.getColor(c, R.color.checkbox_title_enabled));
        }else{
        	titleTextView.setTextColor(UiUtils.getColor(c, R.color.checkbox_title_disabled));
        }
        
        if(summaryTextView.isEnabled()){
        	summaryTextView.setTextColor(UiUtils.getColor(c, R.color.checkbox_summary_enabled));
        }else{
        	summaryTextView.setTextColor(UiUtils.getColor(c, R.color.checkbox_summary_disabled));
        }
	}

	@Override
	public void setChecked(boolean state){
		super.setChecked(state);
	}
	
	@Override
	public void setTitle(CharSequence title){
        String str = null;
        
        if(title != null){
        	str = title.toString();
        }
        
        // Any CharSequence is flattened to a String, so spans in the title are not kept.
        super.setTitle(StringUtils.appendNbsp(str));
	}
	
}
