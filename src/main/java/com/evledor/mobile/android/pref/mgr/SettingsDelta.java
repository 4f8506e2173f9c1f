package com.evledor.mobile.android.pref.mgr;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only changed entries. Keys found only in the old settings are dropped, and unchanged
 * entries are removed from both sides. Old gains JSONObject.NULL for keys only new has, so both
 * objects end with the same key set.
 */
public class SettingsDelta
{
   private static final String TAG = "SetnDelta";

   private static final Object lock = new Object();

   public JSONObject oldSettings;
   public JSONObject newSettings;

   /**
    * The Old and New Settings are copied and made stable so that external changes will not
    * affect the 'delta' state.
    * @param newSettings -- new settings
    * @param oldSettings -- old settings
    */
   public SettingsDelta( JSONObject newSettings, JSONObject oldSettings )
   {
      // Nulls are rejected before copying. Later failures, including the unchecked exceptions from
      // makeDeltaConsistent, are caught and logged, so the constructor can return with partly
      // processed fields.
      if ((oldSettings == null) || (newSettings == null))
         throw new FragmentStateException( "SettingsDelta -- Null JSONObject passed for either old or new settings!" );

      try
      {
         this.oldSettings = JSONUtils.copyJSONObject(oldSettings);

         this.newSettings = JSONUtils.copyJSONObject(newSettings);

         makeDeltaConsistent();
      }
      catch ( Exception e )
      {
         CLogger.logWithPriority( TAG, Log.ERROR, "problem in SettingsDelta", e );
      }
   }

   /**
    *  makeDeltaConsistent() -- evaluate the old vs. new settings and tweak them to be consistent
    *  Problems can include the following:
    *  - the new settings could be missing settings that the old settings have
    *  - some values in the new and old settings can only be distinguished by excessive trailing 0's
    */
   private void makeDeltaConsistent()
   {
      if ( oldSettings == null)
         throw new FragmentSetupException("SettingsDelta -- failed to copy 'old' settings");

      if ( newSettings == null)
         throw new FragmentSetupException("SettingsDelta -- failed to copy 'new' settings");

      // Remove old settings that are not represented in the new settings

      Iterator itator = oldSettings.keys();
      // Keys are collected first and removed after the loop. Removing inside the keys() iteration
      // would change the map being iterated.
      ArrayList removed = new ArrayList();

      while( itator.hasNext() )
      {
         String key = (String)itator.next();
         if ( ! newSettings.has( key ) )
            removed.add( key );
      }

      int n = removed.size();
      for( int i = 0; i < n; i++ )
      {
         String key = (String)removed.get( i );
         oldSettings.remove( key );
      }

      // Remove matching settings -- including numeric values that only differ
      // by trailing zeroes...

      removed.clear();

      itator = oldSettings.keys();
      while( itator.hasNext() )
      {
         String key = (String)itator.next();
         Object obtmp = oldSettings.opt( key );
         Object nntmp = newSettings.opt( key );

         if ( (obtmp == null) || (nntmp == null) )
            continue;

         String oldv = obtmp.toString();
         String newv = nntmp.toString();

         if ( (oldv == null) || (newv == null) )
            continue;

         // Exact text match is checked first. Otherwise "1.50" and "1.5" both normalize to "1.5"
         // and count as equal. "a.0" and "a" also normalize alike, but they are kept because "a"
         // is not numeric.
         if ( newv.equals( oldv ) )
            removed.add( key );
         else if ( normalizeNumber(oldv).equals( normalizeNumber( newv ) ) && isNumeric( normalizeNumber(oldv) )  )
         {
            CLogger.info( TAG, "makeDeltaConsistent -- found matching string representations: "
               + oldv + " === " + newv );
            removed.add( key );
         }
      }

      n = removed.size();
      for( int i = 0; i < n; i++ )
      {
         String key = (String)removed.get( i );
         oldSettings.remove( key );
         newSettings.remove( key );
      }

      // Step 3: update the old settings with any entries only found in the new settings
      // - add the missing entry as JSONObject.NULL

      itator = newSettings.keys();

      // Example: new {x:1}, old {} gives old {x:null}, so the delta records a value that was
      // previously absent.
      while( itator.hasNext() )
      {
         try
         {
            String key = (String)itator.next();

            if ( ! oldSettings.has( key ) )
               oldSettings.put( key, JSONObject.NULL );
         }
         catch( JSONException e )
         {
            CLogger.errorWithThrowable( TAG, "Step 3 -- Problem iterating over new settings!", e );
         }
      }

      return;
   }


   /**
    * countNewSettings()
    * @return number of new settings to process
    */
   private int countNewSettings()
   {
      if ( newSettings == null )
         return 0;

      return newSettings.length();
   }


   /**
    * countOldSettings()
    * @return number of old settings to process
    */
   private int countOldSettings()
   {
      if ( oldSettings == null )
         return 0;

      return oldSettings.length();
   }


   /**
    * isNumeric()
    * @param sval value to test
    * @return true if non-empty numeric data, else false
    */
   public static boolean isNumeric( String sval )
   {
      boolean good = false;

      // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these count
      // as numeric.
      if ( (sval != null) && (sval.length() != 0) )
      {
         try
         {
            Double dblv = Double.parseDouble( sval );
            good = true;
         }
         catch( Exception e )
         {
         }
      }

      return good;
   }


   /**
    * normalizeNumber()
    * @param sval value to normalize
    * @return the numeric string with trailing 0s and trailing . removed
    */
   public static String normalizeNumber( String sval )
   {
      if ( sval == null )
         return sval;

      // Only strings containing a '.' are changed. "100" stays "100" rather than losing zeros.
      if ( ! sval.contains( "." ) )
         return sval;

      // remove trailing zeroes... then if the last char is a . no digits
      // follow it, so remove that as well...

      return sval.replaceAll( "0*$", "" ).replaceAll( "\\.$", "" );
   }


   /**
    * getNewKeys()
    * @return an ArrayList<String> containing the new keys found.
    */
   public ArrayList getNewKeys()
   {
      // org.json names() returns null when newSettings has no keys, so toStringArrayList can
      // receive null here.
      JSONArray jarr = (newSettings == null) ? new JSONArray() : newSettings.names();
      return JSONUtils.toStringArrayList( jarr );
   }

   /**
    * isEmpty()
    * @return true if the delta has no content and false otherwise
    */
   public boolean isEmpty()
   {
      int ssn = countNewSettings();
      int sso = countOldSettings();

      // Both counts are zero together once makeDeltaConsistent has run, because old then holds
      // every key of new.
      return ((ssn == 0) && (sso == 0));
   }


   /**
    * toString() -- pretty print
    * @return the representation of the delta as a string
    */
   @Override
   public String toString()
   {
      try
      {
         String sn = (newSettings == null) ? "-null-" : newSettings.toString( 2 );
         String so = (oldSettings == null) ? "-null-" : oldSettings.toString( 2 );

         return "[ new: " + sn + " ;\nold: " + so + " ]";
      }
      catch( JSONException e )
      {
         CLogger.errorWithThrowable( TAG, "toString() failed -- ", e );
      }

      return "-unprintable-";
   }
}
