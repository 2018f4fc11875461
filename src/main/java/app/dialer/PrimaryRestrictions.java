/*
 * Keeps the primary restriction list and answers whether a number falls under it. readPrimaryXml
 * supplies the raw XML text that RestrictionLoader parses. isPrimaryRestricted fetches the parsed
 * list once through RestrictionLoader.getRestrictions and keeps it in its own static field.
 */
package app.dialer;

import android.app.Activity;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import app.log.LogBuilder;

public abstract class PrimaryRestrictions extends RestrictionLoader {
   private static final String logTag2 = "a";
   static ArrayList restrictions;

   /**
    * Reads the raw resource line by line in the platform default charset, adding "\n" after each
    * line. An IOException is logged and yields an empty string.
    */
   public static String readPrimaryXml(Activity activity) {
      Resources resources = activity.getResources();
      InputStream stream = resources.openRawResource(2131689472);
      StringBuilder builder = new StringBuilder();
      BufferedReader reader = null;

      try {
         try {
            reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()));

            String line;
            while((line = reader.readLine()) != null) {
               builder.append(line);
               builder.append("\n");
            }
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } catch (IOException e) {
         LogBuilder.error().withPriority(2).withTag(logTag2).withMessage("##### XMLファイル 読み込み失敗").log();
         return "";
      }

      return builder.toString();
   }

   /**
    * Matches by prefix: true as soon as mNumber starts with any entry's phoneNumber, so an entry
    * "0990" matches "0990123". Once cached, the list is never reloaded.
    */
   public static boolean isPrimaryRestricted(Activity mActivity, String mNumber) {
      if (restrictions == null)
        restrictions = RestrictionLoader.getRestrictions(mActivity, 0);

      for(int i = 0; i < restrictions.size(); ++i) {
         if (mNumber.startsWith(((RestrictionEntry) restrictions.get(i)).phoneNumber)) {
            LogBuilder.debug().withPriority(2).withTag(logTag2).withKeyValue("mPhoneNumber", ((RestrictionEntry) restrictions.get(i)).phoneNumber).log();
            return true;
         }
      }
      return false;
   }
}
