package com.evledor.mobile.android.pref.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.CLogger;

/**
 * Base class for specialized List preferences. 
 */
public class PWListPreference extends ListPreference
{
   private static final String TAG              = PWListPreference.class.getSimpleName();
      
   private static final boolean PERSIST_VALUE   = true;
   
   private static final boolean SHOW_LOGS       = false; 
      
   /**
    * Constructor.
    */
   public PWListPreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);      
      initialize(context);
   }

   /**
    * Our initialization method.
    */
   private void initialize(Context context)
   {
      // Persisting is forced on here, after the super constructor has read the XML attributes, so
      // android:persistent="false" has no effect.
      setPersistent(PERSIST_VALUE);
      setOnPreferenceChangeListener(new OnPreferenceChangeListener()
      {
         @Override
         public boolean onPreferenceChange(Preference preference, Object newStoredValue)
         {
            getValue();
            // The new value must be a String or this cast throws. Returning true lets the change
            // be stored.
            preference.setSummary(((String) newStoredValue).toString());
            return true;
         }
      });
      
      // Passes the XML title back through the setTitle override so that it gets
      // StringUtils.appendNbsp applied too.
      setTitle(getTitle());
      
      String storedValue = getValue();
      // Nothing stored yet, so start from the first entry value, or "" when there are no entries.
      if (storedValue == null) storedValue = getDefaultValueString();  // initialize our initial value.
      
      // This goes through setValue, which ignores a value that matches no list item.
      setValueFrom(storedValue, "init");
   }

   
   /**
    * Only used when logging.
    * 
    * @return the key, bracketed with curly braces, followed by a space char.
    */
   private String getBracedKey()
   {
      return '{' + getKey() + "} ";
   }
   
   
   /**
    * Our implementation needs to fetch the persisted value and decode it from the internally
    * encoded form.
    */
   @Override
   protected String getPersistedString(String equiv)
   {
      // Init our return value (and its source) in case one or both are not set yet!
      if (equiv == null) equiv = getDefaultValueString();
      
      boolean persisted = false;
      String rc = null;
      
      try {
         // Stored values are kept in encoded form. The decode here must stay the reverse of
         // encodeValue in persistString.
         rc = decodePersisted(super.getPersistedString(equiv));
         
         // Set only after both the read and the decode succeeded. Otherwise the caller gets the
         // plain default.
         persisted = true;
      }
      catch (ClassCastException ex) {
         // This is probably because the data-type has changed. If so, delete the old data.
         String msg = ex.getMessage();
         // SharedPreferences.getString throws ClassCastException when the key holds a value of
         // another type. The recovery below runs for any type, not only Integer.
         if (msg.startsWith("java.lang.Integer")) {  // old data-type here int instead of String?? //$NON-NLS-1$
            CLogger.log(TAG, Log.WARN, "getPersistedString -- existing value seems to be an Integer. Attempting to re-write as a String..."); //$NON-NLS-1$
         }
         else {
            CLogger.warn(TAG, "getPersistedString -- ClassCastException is not for Integer!? Datetype is " + ex.getMessage()); //$NON-NLS-1$
         }
         try {
            // delete the old data and re-write with our new data-type.
            SharedPreferences.Editor ed = getEditor();
            // The old value is removed and committed before the write so that the key holds only
            // the new String form.
            ed.remove(getKey());
            ed.commit();
            
            // This calls the overriding persistString, so equiv is written encoded, while the
            // plain equiv is returned.
            persisted = persistString(equiv);
            rc = equiv;
         }
         catch (Exception ex1) {
            CLogger.logWithPriority(TAG, Log.WARN, "persistLong -- failed to persist our string value. Maybe we failed to remove a previous value?", ex1); //$NON-NLS-1$
         }
      }
      catch (Exception ex2) {
         CLogger.logWithPriority(TAG, Log.ERROR, "problem in getPersistedString", ex2); //$NON-NLS-1$
      }
      
      // On any failure the caller gets the default it passed in, not a stored value.
      return persisted ? rc: equiv;
   }

   
   /**
    * @return current summary (will return the current entry value... at least until the Content sets it explicitly
    *         via {@link #setSummary(CharSequence)}).
    */
   @Override
   public CharSequence getSummary()
   {
      // This returns the label of the selected entry, or null when the value matches no entry.
      // Text passed to setSummary is never returned here.
      return super.getEntry();
   }

   
   /**
    * This method is called when the associated dialog is dismissed.
    * When the result is positive, the summary is updated to the selected entry.
    * 
    * @param positiveResult set to true if the value should be persisted.
    */
   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
      super.onDialogClosed(positiveResult);
      
      if (positiveResult) {  // clicked OK?
         // change summary to human-readable value
         CharSequence newSummary = getEntry();
         setSummary(newSummary);
      }
   }

   
   /**
    * Returns the default value attribute as given in XML.
    * See {@link #onSetInitialValue(boolean, Object)}.
    */
   @Override
   protected Object onGetDefaultValue(TypedArray a, int index)
   {
      return a.getString(index);
   }


   /**
    * Customizes the dialog to the standard small width.
    */
   @Override
   protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
   {
      // Use a dialog style without a minimum width.
      Resources.Theme t = builder.getContext().getTheme();
      // The style is applied with force=true before super builds the dialog, so its values
      // override the theme's for this dialog.
      t.applyStyle(R.style.Custom_PrefDialog_NoMinWidth, true);
      
      super.onPrepareDialogBuilder(builder);
   }


   /**
    * Delegates to {@link #restoreInitialValue(boolean, Object)}.
    */
   @Override
   protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
   {
      restoreInitialValue(restorePersistedValue, defaultValue);
   }

   
   /**
    * Our implementation must convert the value to our internal format before storing it.
    */
   @Override
   protected boolean persistString(String newValue)
   {
      boolean rc = false;
      
      try {
         // Everything stored is encoded first, so getPersistedString must decode it. Returns false
         // if encoding or storing throws.
         rc = super.persistString(encodeValue(newValue));
      }
      catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, "problem in persistString for key " + getBracedKey(), ex); //$NON-NLS-1$
      }
      
      return rc;
   }

 
   /**
    * Passes the summary on to the super.
    */
   @Override
   public void setSummary(CharSequence summary)
   {
      if (summary != null) {
         summary.toString();
      }
      super.setSummary(summary);
   }

   
   /**
    * Our override invokes our own utility, {@link StringUtils#appendNbsp(String)}, before
    * calling the super.
    */
   @Override
   public void setTitle(CharSequence cs)
   {
      // A null title skips StringUtils.appendNbsp.
      if (cs == null) {
         super.setTitle(cs);
      }else {
         super.setTitle(StringUtils.appendNbsp(cs.toString()));
      }
   }
   

   /**
    * If the given value does not match a list item, its simple-number form is tried instead.
    * A value that matches neither is ignored.
    * 
    * @see ListPreference#setValue(String)
    */
   @Override
   public void setValue(String s)
   {
      // A value found neither as given nor in its simple-number form leaves the current value
      // unchanged and stores nothing.
      final int index = findIndexOfValue(s);
      if (index == -1) {  // not found? try using simple-number conversion
         final String sn = StringUtils.simplifyNumber(s);
         final String msg = "setValue -- value == '" + s + "' ; does not match a list item; converting to simple number gives: " + sn;  // //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
         if (sn != null) {
            if (-1 != findIndexOfValue(sn)) {  // found?
               super.setValue(sn);
            }
         }
      }else {
         super.setValue(s);
      }
   }
   
   
   /**
    * Encodes the given value into its storable form.
    * 
    * @param value to convert to the storable format.
    * @return the encoded value.
    */
   private String encodeValue(final String value)
   {
      return SettingsPrefsBase.encodeString(value, ValueType.STRING);
   }

   
   /**
    * Our constructor.
    */
   public PWListPreference(Context context)
   {
      super(context);

      initialize(context);
   }

   
   /**
    * Sets the value. Allows for override.
    * 
    * @param proposedValue the value to set
    * @param forReason why the value is being set
    */
   public void setValueFrom(final String proposedValue, final String forReason)
   {
      // This is the hook through which initialize and restoreInitialValue apply values. forReason
      // is not used here.
      setValue(proposedValue);
   }
   
   
   /**
    * @return the first entry value, or an empty string.
    */
   private String getDefaultValueString()
   {
      final String rc = getEntryValueAt(0);  // index of first is 0.
      return rc == null ? "" : rc;
   }

      
   /**
    * @param index of the entry to fetch
    * @return the value at the specified index, the current value if there are no entry values,
    *         or an empty string.
    */
   private String getEntryValueAt(final int index)
   {
      String rc = "";
      
      try {
         // Entry values must be Strings for this cast.
         rc = (String)getEntryValues()[index];
      }
      catch (NullPointerException ex) {  // no entry values; fall back to the current value
         // There are no entry values. getValue may itself be null here.
         rc = getValue();
      }
      catch (ArrayIndexOutOfBoundsException ex) {
         // An index past the end, including 0 on an empty array, leaves rc as "".
         final String msg = "'android:defaultValue' ([" + index + "] as index) is out of bounds!";  //$NON-NLS-1$//$NON-NLS-2$
         CLogger.errorWithThrowable(TAG, msg, ex);
      }
      catch (Exception ex1) {
         final String msg = "Some other problem";  //$NON-NLS-1$
         CLogger.errorWithThrowable(TAG, msg, ex1);
      }
      
      return rc;
   }
   
   
   /**
    * Resolves the initial value, either from the persisted value or from the default
    * (which may also be an index into the entry values), and applies it.
    */
   public void restoreInitialValue(boolean restoreValue, Object defaultValue)
   {
      String storedValue = getDefaultValueString();
      if (defaultValue == null) {
         defaultValue = storedValue;
      }else
      {
         defaultValue.toString();
      }
      // Only String defaults are used. Any other type keeps the first entry value.
      if (defaultValue instanceof String) storedValue = (String)defaultValue;
      
      // Without restoring, the default is handled below instead of a stored value.
      if (restoreValue && shouldPersist()) {  // does this preference item even need to persist?
         storedValue = getPersistedString(storedValue);
      }
      else {
         int index = 0;
         try {
            // A default that parses as an integer is always taken as an index, even if it is also
            // an entry value. For example "2" gives the third entry value.
            index = Integer.parseInt((String)defaultValue);
            storedValue = getEntryValueAt(index);  // Integer.parseInt(String s) throws NumberFormatException
         }
         catch (NumberFormatException ex) {
            // not an index; the default value is taken as given
         }
         catch (ArrayIndexOutOfBoundsException ex1) {
            final String msg = "'android:defaultValue' ([" + index + "] as index) is out of bounds!";  //$NON-NLS-1$//$NON-NLS-2$
            CLogger.errorWithThrowable(TAG, msg, ex1);
         }
         catch (Exception ex2) {
            final String msg = "setInitialValue -- Problem looking up the value (as index)";  //$NON-NLS-1$
            CLogger.errorWithThrowable(TAG, msg, ex2);
         }
      }

      setValueFrom(storedValue, "setInitialValue");
   }

   
   /**
    * Decodes the stored value; the reverse of {@link #encodeValue(String)}.
    * 
    * @param value to convert from the storable format.
    * @return the decoded value.
    */
   private String decodePersisted(final String value)
   {
      return SettingsPrefsBase.decodeString(value);
   }
}
