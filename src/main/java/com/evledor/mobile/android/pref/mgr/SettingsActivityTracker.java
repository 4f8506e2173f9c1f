package com.evledor.mobile.android.pref.mgr;

import com.evledor.mobile.android.pref.gui.SettingsBase;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * SettingsActivityTracker -- container which allows the setting activities to be
 * closed easily and completely.
 */
public abstract class SettingsActivityTracker
{
   // WeakReference<SettingsBase> -- container not to leak activities
   private static final List<WeakReference<SettingsBase>> activities = new CopyOnWriteArrayList<>();

// -------
// Methods
// -------

   /**
    * register()
    * @param activity - activity to add
    */
   public static void register( SettingsBase activity ) {
      // Weak references let an activity be collected without unregister. Registering the same
      // activity twice stores two entries.
      activities.add( new WeakReference<>( activity ) );
      removeCleared();
   }

   /**
    * finishAll() -- go through the list of activities and finish all non-finished ones.
    */
   public static void finishAll()
   {
      // CopyOnWriteArrayList iterates a snapshot, so register or unregister calls during this loop
      // do not throw.
      for( WeakReference<SettingsBase> ref : activities )
      {
         SettingsBase settingsActivity = ref.get();
         if ( (settingsActivity != null) && ((! settingsActivity.isFinishing()) && (! settingsActivity.isDestroyed())) )
            settingsActivity.finish();
      }

      // Clears after the loop, so an activity registered while the loop runs is dropped without
      // being finished.
      activities.clear();
   }

   /**
    * unregister()
    * @param activity -- activity to remove
    */
   public static void unregister( SettingsBase activity ) {
      // Matches by identity, not equals(), and also drops entries whose activity has been
      // collected.
      activities.removeIf( (Predicate<WeakReference<SettingsBase>>) ref -> ( ( ref.get() == activity ) || ( ref.get() == null ) ) );
   }

   /**
    * removeCleared() -- drop references whose activity is gone
    */
   private static void removeCleared() {
      activities.removeIf( (Predicate<WeakReference<SettingsBase>>) ref -> (ref.get() == null) );
   }
}
