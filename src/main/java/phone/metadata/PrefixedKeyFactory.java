/*
 * Turns a lookup key into a metadata file name by putting a fixed prefix and an underscore in
 * front. With "meta", region "US" gives "meta_US" and calling code 44 gives "meta_44". Keys that
 * are empty or hold any character other than a letter or digit, such as "U-S", are rejected with
 * IllegalArgumentException.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.metadata.source.PhoneMetadataFileNameProvider;

public final class PrefixedKeyFactory implements PhoneMetadataFileNameProvider {

   private final String prefix;


   public PrefixedKeyFactory(String basePrefix) {
      this.prefix = basePrefix + "_";
   }


   private boolean isAlphanumeric(String string) {

      if(string != null && string.length() != 0) {
         int length = string.length();

         for(int offset = 0; offset < length; offset += Character.charCount(Character.codePointAt(string, offset))) {

            if(!Character.isLetterOrDigit(Character.codePointAt(string, offset))) {
               return false;
            }
         }

         return true;

      } else {
         return false;
      }
   }


   @Override
   public String getFor(Object object) {
      String string = object.toString();

      if(!this.isAlphanumeric(string)) {
         throw new IllegalArgumentException("Invalid key: " + string);

      } else {
         return this.prefix + object;
      }
   }

}
