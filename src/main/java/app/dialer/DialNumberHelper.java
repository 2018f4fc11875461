/*
 * Works out the number to dial, using the office number from SettingsStore as the prefix. Known
 * numbers pass through unchanged. Numbers on the secondary restriction list go straight to
 * placeCall and give null. Numbers starting with "0" or "+" are stripped by normalizeNumber and
 * rebuilt by buildPrefixedNumber, where an empty result also gives null. Any other number is
 * returned, with the add-on prefix in front when mCallFlag is false and the number lacks "184" or
 * "186".
 */
package app.dialer;

import android.app.Activity;

import app.log.LogBuilder;
import app.settings.SettingsStore;

public abstract class DialNumberHelper extends DialUtils {
   private static final String logTag4 = "c";

   public static String resolveCallNumber(Activity mActivity, String mNum, boolean mCallFlag) {
      String mProviderPrefix = SettingsStore.create(mActivity).getAuOfficeNumberBcd();
      String callNumber = extractKnownNumber(mNum);
      if (callNumber.equals("")) {
         if (SecondaryRestrictions.isSecondaryRestricted(mActivity, mNum)) {
            placeCall(mNum, mCallFlag, mActivity);
            return null;
         }

         if (hasTrunkPrefix(mNum)) {
            callNumber = buildPrefixedNumber(mProviderPrefix, normalizeNumber(mNum), mCallFlag, mActivity);
            if (callNumber == null || callNumber.equals(""))
               return null;

         } else {
           callNumber = mNum;
           if (!mCallFlag && !hasCarrierPrefix(mNum))
             callNumber = SettingsStore.create(mActivity).getAddPrefix().getPrefix() + mNum;
         }
      }
      LogBuilder.debug().withPriority(2).withTag(logTag4).withKeyValue("callNumber", callNumber).log();
      return callNumber;
   }

   /**
    * Removes a leading "001010", "010" or "+": "0101234" gives "1234", "+8190" gives "8190", and
    * other numbers come back unchanged.
    */
   private static String normalizeNumber(String number) {
      String result = number;
      if (6 <= number.length() && number.startsWith("001010"))
        result = number.substring(6, number.length());
      
      if (3 <= number.length() && number.startsWith("010"))
        result = number.substring(3, number.length());
      
      if (1 <= number.length() && number.startsWith("+"))
        return number.substring(1, number.length());
      
      return result;
   }
}
