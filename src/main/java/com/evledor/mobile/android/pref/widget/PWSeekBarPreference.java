package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**
 * Preference type that provides a {@link android.preference.Preference} style
 * user interface element that will allow you to allow your users to 
 * choose a number using a dialog-type pop-up based on our own custom
 * layout (R.layout.seekbar_dialog).<br>
 * <br>
 * The value is persisted by using {@link #persistString(String)} instead of 
 * the typical {@link #persistInt(int)}.
 */
public final class PWSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
  
    private static final String TAG                  = "PWSeekBarPreference";
    
    /**
     * This namespace is needed to read android:defaultValue straight from the raw AttributeSet.
     */
    private static final String ANDROID_NS           = "http://schemas.android.com/apk/res/android";
    
    private static final String ATTR_DEFAULT_VALUE   = "defaultValue";
    private static final int DEFAULT_CURRENT_VALUE   = 50;
    
    private static final int DEFAULT_MIN_VALUE       = 0;
    private static final int DEFAULT_MAX_VALUE       = 100;
    
    private static final String ATTR_MIN_VALUE       = "minValue";
    private static final String ATTR_MAX_VALUE       = "maxValue";
    
    private static final String DEFAULT_DIALOG_MESSAGE   = "";

    
    
    private SeekBar seekBar;
    
    private TextView currentValueView;

    private int currentValue;

    private int defaultValue;
  
    private int minValue;
  
    private int maxValue;

   
   /**
    * Our constructor.
    * 
    * @param context the working context.
    * @param attrs interface designed for propagating attribute values.
    */
   public PWSeekBarPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      readAttributes(context, attrs);
   }


   /**
    * Reads the maxValue and the minValue configuration settings for the object being constructed.
    * If not specified, the maximum value for the seek bar will default to DEFAULT_MAX_VALUE while
    * the minimum value will default to DEFAULT_MIN_VALUE.
    *
    * @param context the working context.
    * @param attrs inteface used to propagate attribute values for the application.
    */
   private void readAttributes(Context context, AttributeSet attrs) {
       
      // read the default value
      defaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
      
      // The indices below depend on the attribute order in R.styleable.PreferenceSettings:
      // maxValue at 0, minValue at 1. Keep them in step with that array.
      TypedArray inA = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PreferenceSettings, 0, 0);
      try {
         minValue   = inA.getInteger(1, DEFAULT_MIN_VALUE);  // index of minValue
         maxValue   = inA.getInteger(0, DEFAULT_MAX_VALUE);  // index of maxValue
      
      } finally {
         inA.recycle();
      } // EndTry
      
      String msg = "init() -- " +
            "Title: " + getTitle() + 
            " ; min: " + minValue + 
            " ; max: " + maxValue +
            " ; default: " + defaultValue;
      
      // do the following according to needs of implementer.
      setPersistent(true);
      
      // The stored value is loaded at construction so that getSummary and the dialog start from
      // it.
      setupCurrentValue();
      
      notifyChanged();
    }
    
    
    /**
     * @return a string of characters representative of the default value held internally by this object.
     */
    private String getInternalDefaultAsString()
    {
       final String rc = String.valueOf(defaultValue);
       
       final String msg = "getInternalDefaultAsString -- " + rc;
       
       return rc;
    }
    
    
    /**
     * Separated out from {@link #readAttributes(Context, AttributeSet)} because it needs to be called from more than one
     * place since if an external event causes the persisted value to change, the {@link #currentValue} must be
     * updated.<br>
     * <br>
     * This method uses {@link #getPersistedString(String)}, passing the internal default value as a string,
     * to retrieve the persisted value. If there is a problem doing this, the {@link #currentValue} shall be
     * set to the internal default.
     */
    private void setupCurrentValue()
    {
       // The default is set first so that a failed read or parse leaves currentValue at the
       // default.
       currentValue = defaultValue;
       try {
          // The value is stored as a String. An int stored under this key makes getPersistedString
          // throw, and the catch below keeps the default.
          currentValue = Integer.parseInt(getPersistedString(getInternalDefaultAsString()));
          
          String msg = "mCurrentValue now: " + currentValue;
       }
       catch (Exception ex) {
          String msg = "setupCurrentValue -- Problem reading saved value. Persisted value of wrong type? Title: " + getTitle();
          CLogger.errorWithThrowable(TAG, msg, ex);
       }      
    }
    
    
    /**
    * @see android.preference.Preference#getPersistedString(String)
    */
   @Override
   protected String getPersistedString(String defaultReturnValue) {
      String rc = super.getPersistedString(defaultReturnValue);
      String msg = "getPersistedString -- in: " + defaultReturnValue + " ; out: " + rc;
      return rc;
    }
    
   /**
    * Overridden to insert the current value into the summary. Specify your summary with 
    * the "%d" in the location you would like the current value inserted.
    */
   @Override
   public CharSequence getSummary() {
      CharSequence summary = super.getSummary();
      if (summary == null)
      {
         return null;
      }
      String msg = summary.toString();  // .. then get the real summary and insert the number
      
      int valueToShowInSummary = getDefaultValue(); 
      try {
          // When nothing is stored, this shows currentValue.
          valueToShowInSummary = Integer.parseInt(getPersistedString(Integer.toString(currentValue)));
       }
       catch (Exception ex) {
          String msgError = "getSummary -- Problem reading saved value. Persisted value of wrong type? Title: " + getTitle();
          CLogger.errorWithThrowable(TAG, msgError, ex);
       }
      
      // The summary is used as a format string. It needs "%d" for the value, and a literal percent
      // sign must be written "%%" or String.format throws.
      msg = String.format(msg, valueToShowInSummary);
      return msg;
    }
    
    
    /**
     * {@inheritDoc} <br>
     * <br>
     * Overridden to setup our custom UI layout.
     */
    @Override
    protected void onBindDialogView(View view) {
        // -- set super-class layout specifications.
        super.onBindDialogView(view);
        
        // The stored value is re-read because it may have changed since the last bind.
        setupCurrentValue();
        
        // -- set the min/max current values.
        TextView minVal = (TextView)
              view.findViewById(R.id.sb_min_value);
        minVal.setText(Integer.toString(minValue));
        
        TextView maxVal = (TextView)
              view.findViewById(R.id.sb_max_value);
        maxVal.setText(Integer.toString(maxValue));
        
        // -- set up the seek bar
        seekBar = (SeekBar)view.findViewById(R.id.sb_seek_bar);
        // The SeekBar runs from 0 to max-min. For example, min 10 and max 60 give a bar max of 50,
        // and a value of 35 becomes progress 25.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        // The listener is attached after setProgress and before currentValueView is set. Attaching
        // it earlier would run onProgressChanged for the initial position, with currentValueView
        // still null on the first bind.
        seekBar.setOnSeekBarChangeListener(this);

        // -- set up the current value
        currentValueView = (TextView)view.findViewById(R.id.sb_current_value);
        currentValueView.setText(Integer.toString(currentValue));
        
        // -- set up the dialog message
        String msg = DEFAULT_DIALOG_MESSAGE;
        CharSequence dialogMsg = getDialogMessage();
        if (dialogMsg != null) {
           if (dialogMsg.toString().length() > 0) {
              msg = dialogMsg.toString();
           } // EndIf (dialogMsg.toString().length() > 0)
        } // EndIf (dialogMsg != null)
        
        // An empty dialog message hides the message view instead of leaving blank space.
        if (msg.length() == 0)
        {
           TextView message = (TextView)view.findViewById(R.id.sb_message);
           message.setVisibility(View.GONE);
        } else {
           // only set it if it is there, otherwise just let it take the default, which is 'no text'.
           TextView message = (TextView)view.findViewById(R.id.sb_message);
           message.setText(msg);
        } // EndIf (msg.length() == 0)
        
    } // EndIf (onBindDialogView)

    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        View view = null;
        LayoutInflater inflater = 
           (LayoutInflater) this.getContext().getSystemService(
                 Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.seekbar_dialog, null);
        return view;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Our override will persist and then notify the listeners of the change
     * in value, but only when 'positiveResult' is <i>true</i>.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        
        // Each change is already stored in onProgressChanged, so returning here does not undo a
        // change made before Cancel.
        if (positiveResult == false) {
           return;
        } // EndIf (positiveResult == false)
        
        if (shouldPersist()) {
            try {
                persistValue(currentValue);
            }
            catch (Exception ex) {
               String msg = "onDialogClosed -- Problem saving value. Persisted value of wrong type? Title: " + getTitle();
               CLogger.errorWithThrowable(TAG, msg, ex);
            }
        } // EndIf (shouldPersist())
        
        // This refreshes the summary with the new value.
        notifyChanged();
    } // EndIf (onDialogClosed)

    /**
    * @see android.preference.DialogPreference#onGetDefaultValue(android.content.res.TypedArray, int)
    */
   @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns an Integer. onSetInitialValue does nothing with it.
        int rc = a.getInt(index, defaultValue);
        String msg = "onGetDefaultValue -- returning: " + rc;
        return rc;
    }
    
    /**
     * {@inheritDoc}
     * 
     * Implemented to update the Views internal value holders.
     */
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
       // Progress is offset back by minValue. With min 10, progress 25 gives 35. Every change is
       // stored, whether or not it came from touch.
       currentValue = value + minValue;
       String text = Integer.toString(currentValue);
       currentValueView.setText(text);
       
       // persist the change automatically!
       persistString(text);
    }
    
    /**
     * @see android.preference.DialogPreference#onSetInitialValue(boolean, java.lang.Object)
     */
   @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
       // Nothing is applied here. currentValue comes from setupCurrentValue.
       String msg = "onSetInitialValue (" + restorePersistedValue + ", " + defaultValue + ")";
    }
    
    
    /**
     * Identical to the super method.
     * 
     * @see android.preference.Preference#persistString(String)
     */
   @Override
   protected boolean persistString(String value)
   {
      String msg = "persistString -- value: " + value;
      return super.persistString(value);
   }

   
   @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }
    
    
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }
    
    /**
     * Constructor that will accept a style override.
     */
    public PWSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        readAttributes(context, attrs);
    }
    
    /** @return the default value for this preference */
    private int getDefaultValue() {
       return defaultValue;
    }
    
    
    /**
     * Persists the given int value as a string.
     */
    protected boolean persistValue(int value)
    {
       // The value is stored as a String because every read parses getPersistedString. Storing it
       // with persistInt would make those reads throw.
       boolean rc = persistString(String.valueOf(value));
       String msg = "persistString -- with an int value of: " + value + " success? " + rc;
       return rc;
    }
}
