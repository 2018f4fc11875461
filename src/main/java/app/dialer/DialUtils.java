/*
 * Holds the dialing logic shared by both helpers. extractKnownNumber and the prefix checks
 * classify a number, buildPrefixedNumber combines it with an office prefix and the add-on prefix
 * from SettingsStore, and placeCall starts an android.intent.action.CALL intent, optionally behind
 * a confirmation dialog. In some branches buildPrefixedNumber calls placeCall itself and then
 * returns an empty string, which the helpers read as already handled.
 */
package app.dialer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.log.LogBuilder;
import options.AddOnOption;
import app.settings.SettingsStore;

public abstract class DialUtils {
   private static final String logTag = "e";
   static final String[] emergencyNumbers = new String[]{"110", "119", "118"};

   /**
    * Returns the number itself when it equals an entry of emergencyNumbers, or such an entry
    * preceded by "184" or "186" (for example "184110"). Any other input, such as "1100", gives an
    * empty string.
    */
   public static String extractKnownNumber(String number) {
      int length = emergencyNumbers.length;
      for (int i = 0; i < length; i++) {
        String num = emergencyNumbers[i];
        if (number.equals(num) || number.equals("184" + num) ||  number.equals("186" + num))
            return number;
      }
      return "";
   }

   /**
    * In effect true for any number starting with "0" or "+", since "001010" and "010" both start
    * with "0"; an empty string gives false.
    */
   public static boolean hasTrunkPrefix(String number) {
      if (6 <= number.length() && number.startsWith("001010")) {
         return true;
      } else if (3 <= number.length() && number.startsWith("010")) {
         return true;
      } else {
         return 1 <= number.length() && (number.startsWith("0") || number.startsWith("+"));
      }
   }

   public static boolean hasCarrierPrefix(String number) {
      return number.startsWith("186") || number.startsWith("184");
   }

   /**
    * With add-on prefix "184" or "186", a number that already has a carrier prefix is dialed at
    * once when prefix is "007726", and is otherwise returned unchanged. With prefix "007726", a
    * false callFlag dials add-on plus number at once, while a true one prepends "007726" unless it
    * is already there. Any other prefix gives add-on + prefix + number, e.g. "184" + "0033" +
    * "312" = "1840033312". Under any other add-on setting, prefix is prepended unless the number
    * has a carrier prefix or already starts with it.
    */
   public static String buildPrefixedNumber(String prefix, String number, boolean callFlag, Activity activity) {
        String rePrefix = number;
        AddOnOption addOnOption = SettingsStore.create(activity).getAddPrefix();
        if (addOnOption.getPrefix().equals("184")) {
             if (hasCarrierPrefix(number)) {
               if (prefix.equals("007726")) {
                  placeCall(number, callFlag, activity);
                  rePrefix = "";
               }
            } else if (prefix.equals("007726")) {
               if (!callFlag) {
                  // The number now starts with "184", so placeCall will not add the add-on prefix
                  // a second time.
                  placeCall("184" + number, callFlag, activity);
                  rePrefix = "";
               } else if (!number.startsWith(prefix)) {
                  rePrefix = prefix + number;
               }
            } else {
               rePrefix = "184" + prefix + number;
            }
        } else if (addOnOption.getPrefix().equals("186")) {
            if (hasCarrierPrefix(number)) {
               if (prefix.equals("007726")) {
                  placeCall(number, callFlag, activity);
                  rePrefix = "";
               }
            } else if (prefix.equals("007726")) {
               if (!callFlag) {
                  placeCall("186" + number, callFlag, activity);
                  rePrefix = "";
               } else if (!number.startsWith(prefix)) {
                   rePrefix = prefix + number;
               }
            } else {
               rePrefix = "186" + prefix + number; 
            }
        } else if (!hasCarrierPrefix(number) && !number.startsWith(prefix)) {
           rePrefix = prefix + number;
        }
        return rePrefix;
   }

   /**
    * Dials the number with the add-on prefix in front when callFlag is false and the number lacks
    * "184" or "186"; when callFlag is true, the number is dialed as given.
    */
   public static void placeCall(String number, boolean callFlag, Activity activity) {
      String callNumber;
      String callNum = number;
      String mConfirmTitle = activity.getString(2131755477);
      String mConfirmMessage = activity.getString(2131755304);
      boolean mOfficeNumberErrorDialog = SettingsStore.create(activity).isAuOfficeNumberErrorDialog();
      // Ask for confirmation before dialing when the setting is on.
      if (mOfficeNumberErrorDialog) {
         // The dialog only defers the call: placeCall returns right after show(), and the number
         // is built and dialed only if the positive button is pressed; the negative button does
         // nothing.
         AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
         dialogBuilder.setTitle(mConfirmTitle);
         dialogBuilder.setMessage(mConfirmMessage);
         dialogBuilder.setPositiveButton(activity.getString(2131755475), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
               String mNumber = callNum;
               LogBuilder.debug().withPriority(2).withTag(logTag).withKeyValue("mNumber", mNumber).log();
               if (!callFlag) {
                  mNumber = callNum; 
                  if (!hasCarrierPrefix(callNum))
                    mNumber = SettingsStore.create(activity).getAddPrefix().getPrefix() + callNum;
               } 
               LogBuilder.debug().withPriority(2).withTag(logTag).withKeyValue("callNumber", mNumber).log();
               Uri uri = Uri.parse("tel:" + mNumber);
               Intent intent = new Intent("android.intent.action.CALL", uri);
               activity.startActivity(intent);
            }
         });
         dialogBuilder.setNegativeButton(activity.getString(2131755476), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
         });
         AlertDialog dialog = dialogBuilder.create();
         dialog.show();
      } else {
         if (callFlag) {
           callNumber = number;
         } else {
            if (hasCarrierPrefix(number)) {
               callNumber = number;
            } else {
               callNumber = SettingsStore.create(activity).getAddPrefix().getPrefix() + number;
            }
         } 
         Uri uri = Uri.parse("tel:" + callNumber);
         Intent intent = new Intent("android.intent.action.CALL", uri);
         activity.startActivity(intent);
      } 
   }
}
