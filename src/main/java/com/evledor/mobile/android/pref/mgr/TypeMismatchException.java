package com.evledor.mobile.android.pref.mgr;

import com.evledor.mobile.android.util.UtilException;

import java.util.Locale;

/**
 * This subclass of UtilException is used when a value is retrieved but could not be
 * cast or otherwise coerced to the expected type.
 */
public class TypeMismatchException
   extends UtilException
{
   private ValueType expected;
   private ValueType found;

   /**
    * Message Constructor.
    * @param message -- message detailing why the exception occurred
    * @param exp -- type that was expected
    * @param fnd -- type that was found
    */
   public TypeMismatchException( String message, ValueType exp, ValueType fnd )
   {
      // exp and fnd must be non-null. Calling toString() on a null throws NullPointerException
      // while the message is being built.
      super( String.format(Locale.US,
                           "%s; Expecting: %s -- Found: %s",
                           message, exp.toString(), fnd.toString() ) );

      expected = exp;
      found = fnd;
   }
}
