/*
 * Keeps the secondary restriction list and answers whether a number falls under it, in the same
 * way as PrimaryRestrictions but with another raw resource. The parsed list is fetched once via
 * RestrictionLoader.getRestrictions with type 1 and kept in a static field.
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

public abstract class SecondaryRestrictions extends RestrictionLoader {
   private static final String logTag5 = "d";
   static ArrayList restrictions;

   /**
    * Logs the number on each call, then matches by prefix: true once mNumber starts with any
    * entry's phoneNumber. An empty list gives false.
    */
   public static boolean isSecondaryRestricted(Activity mActivity, String mNumber) {
      LogBuilder.debug().withPriority(2).withTag(logTag5).withKeyValue("num", mNumber).log();
      if (restrictions == null)
        restrictions = RestrictionLoader.getRestrictions(mActivity, 1);
      
      for(int i = 0; i < restrictions.size(); ++i) {
         if (mNumber.startsWith(((RestrictionEntry) restrictions.get(i)).phoneNumber)) {
            LogBuilder.debug().withPriority(2).withTag(logTag5).withKeyValue("mPhoneNumber", ((RestrictionEntry) restrictions.get(i)).phoneNumber).log();
            return true;
         }
      }
      return false;
   }

   /**
    * Reads the raw resource as text in the platform default charset, adding "\n" after each line.
    * On an IOException it logs and returns an empty string.
    */
   public static String readSecondaryXml(Activity mActivity) {
      Resources mResources = mActivity.getResources();
      InputStream inputStream = mResources.openRawResource(2131689473);
      StringBuilder stringBuilder = new StringBuilder();
      BufferedReader bufferedReader = null;
      String line;

      try {
         try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
            while((line = bufferedReader.readLine()) != null) {
               stringBuilder.append(line);
               stringBuilder.append("\n");
            }
         } finally {
            if (bufferedReader != null)
               bufferedReader.close();
         }
      } catch (IOException e) {
         LogBuilder.error().withPriority(2).withTag(logTag5).withMessage("##### XMLファイル 読み込み失敗").log();
         return "";
      }

      return stringBuilder.toString();
   }
}
