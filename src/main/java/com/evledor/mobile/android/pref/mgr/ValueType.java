package com.evledor.mobile.android.pref.mgr;

/**
 * Marks the expected type of a preference value.
 */
public enum ValueType
{
   /**
    * Codes run 0 to 8 in declaration order and currently equal ordinal(). Keep each code unique
    * when adding entries.
    */
   UNKNOWN( 0 ),
   REMOVED( 1 ),
   NULLABLE( 2 ),
   BOOLEAN( 3 ),
   STRING( 4 ),
   DOUBLE( 5 ),
   INTEGER( 6 ),
   RANGE( 7 ),
   LONG( 8 ),;

   /**
    * The member code will be used to mark the pref's expected value type.
    */
   public final int code;

   /**
    * Create a marker indicating the value's type.
    * @param code - type code
    */
   ValueType( int code ) { this.code = code; }
}
