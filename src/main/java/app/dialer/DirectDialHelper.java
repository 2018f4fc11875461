/*
 * Works out the number for direct dialing with the fixed prefix "007726". Known numbers pass
 * through, while numbers on the primary restriction list or without a leading "0" or "+" go
 * straight to placeCall and give null. The rest are rewritten by normalizeDirectNumber and passed
 * to buildPrefixedNumber, where an empty result also gives null.
 */
package app.dialer;

import android.app.Activity;

import app.log.LogBuilder;

public abstract class DirectDialHelper extends DialUtils {
   private static final String logTag3 = "b";

   public static String resolveDialNumber(Activity mActivity, String mNum, boolean mCallFlag) {
      String callNumber = extractKnownNumber(mNum);
      if (callNumber.equals("")) {
         if (PrimaryRestrictions.isPrimaryRestricted(mActivity, mNum)) {
            placeCall(mNum, mCallFlag, mActivity);
            return null;
         }

         if (!hasTrunkPrefix(mNum)) {
           placeCall(mNum, mCallFlag, mActivity);
           return null;
         }

         callNumber = buildPrefixedNumber("007726", normalizeDirectNumber(mNum), mCallFlag, mActivity);
         if (callNumber == null || callNumber.equals(""))
           return null;

      }
      LogBuilder.debug().withPriority(2).withTag(logTag3).withKeyValue("callNumber", callNumber).log();
      return callNumber;
   }

   /**
    * Brings numbers into a "010" form: "001010123" loses three characters to become "010123", and
    * "+8190" becomes "0108190". "010…" and other numbers stay unchanged.
    */
   private static String normalizeDirectNumber(String number) {
      String callNumber = number;
      if (6 <= number.length() && number.startsWith("001010"))
         callNumber = number.substring(3, number.length());

      if (3 <= number.length() && number.startsWith("010"))
         callNumber = number;

      if (1 <= number.length() && number.startsWith("+"))
         return "010" + number.substring(1, number.length());

      return callNumber;
   }
}
