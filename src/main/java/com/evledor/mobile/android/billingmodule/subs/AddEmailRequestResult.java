/*
 * Maps integer codes to the states of an email-add request and back; only ADDED counts as having
 * an email.
 */
package com.evledor.mobile.android.billingmodule.subs;

import androidx.annotation.Keep;

@Keep
public enum AddEmailRequestResult {
   UNKNOWN(-1),
   NOT_LOGGED_IN(0),
   ADDING(1),
   ADDED(2)
   ;


   public final int code;

   AddEmailRequestResult(int code) {
      this.code = code;
   }


   public int getCode() {
      return code;
   }

   public boolean hasEmail() {
      return (ADDED == this);
   }

   /**
    * Scans the constants in declaration order; any code without a match, such as 5, gives UNKNOWN
    * rather than null.
    */
   public static AddEmailRequestResult valueOf(int code) {
      for (AddEmailRequestResult result : AddEmailRequestResult.values()) {
         if (code == result.getCode()) {
            return result;
         }
      }
      return UNKNOWN;
   }
}
