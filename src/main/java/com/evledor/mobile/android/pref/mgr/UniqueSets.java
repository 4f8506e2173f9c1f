package com.evledor.mobile.android.pref.mgr;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Object for creating a set with unique entries.
 */
public abstract class UniqueSets
{
   /**
    * Returns an unmodifiable set from {@code values}, rejecting nulls and duplicates.
    * @param values - array of items
    * @return an {@code Unmodifiable} set that does not permit null or duplicate items.
    */
   public static Set toUnmodifiableSet(Object... values)
   {
      Set result = new HashSet( values.length );

      for (Object elem : values)
      {
         // Rejecting null before add keeps null out of the set. The first repeated element throws,
         // and no set is returned.
         Objects.requireNonNull(elem);

         boolean wasAdded = result.add( elem );

         if ( ! wasAdded )
            throw new IllegalArgumentException("duplicate element: " + elem);
      }

      // The wrapped HashSet is referenced nowhere else, so the returned view cannot change.
      return Collections.unmodifiableSet( result );
   }

}
