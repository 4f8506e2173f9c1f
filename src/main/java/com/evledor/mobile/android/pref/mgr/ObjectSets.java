package com.evledor.mobile.android.pref.mgr;

import java.util.Set;

/**
 * Object for creating a set from method args.
 */
public abstract class ObjectSets
{
   /**
    * Return a set that does not permit null or duplicate elements.
    * @param value1 - element 1
    * @param value2 - element 2
    * @param value3 - element 3
    * @param value4 - element 4
    * @param value5 - element 5
    * @param value6 - element 6
    * @return an Unmodifiable set that does not permit null or duplicate elements
    */
   public static Set setOf(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6 )
   {
      // Takes exactly six arguments. Any null throws NullPointerException, and any pair equal by
      // equals() throws IllegalArgumentException.
      return UniqueSets.toUnmodifiableSet(new Object[] { value1, value2, value3, value4, value5, value6});
   }

}
