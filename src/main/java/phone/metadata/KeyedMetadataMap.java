/*
 * Stores PhoneMetadata in a concurrent map under a key that a KeyExtractor takes from each entry:
 * the country calling code as an Integer, or the region id string. Lookups must use a key of the
 * same type, since Integer 44 and the String "44" are different keys.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class KeyedMetadataMap implements MetadataSink {

   private final KeyedMetadataMap.KeyExtractor keyExtractor;
   private final ConcurrentMap entriesByKey = new ConcurrentHashMap();

   private KeyedMetadataMap(KeyedMetadataMap.KeyExtractor keyExtractor) {
      this.keyExtractor = keyExtractor;
   }


   static KeyedMetadataMap forCallingCode() {
      return new KeyedMetadataMap(new KeyedMetadataMap.KeyExtractor() {
         @Override
         public Integer extractKey(PhoneMetadata metadata) {
            return Integer.valueOf(metadata.getCountryCode());
         }
      });
   }


   static KeyedMetadataMap forRegion() {
      return new KeyedMetadataMap(new KeyedMetadataMap.KeyExtractor() {
         @Override
         public String extractKey(PhoneMetadata metadata) {
            return metadata.getId();
         }
      });
   }

   @Override
   public void add(PhoneMetadata metadata) {
      // A later entry with the same key replaces the earlier one. A null key throws
      // NullPointerException, since ConcurrentHashMap accepts no null keys.
      this.entriesByKey.put(this.keyExtractor.extractKey(metadata), metadata);
   }

   KeyedMetadataMap.KeyExtractor getKeyExtractor() {
      return this.keyExtractor;
   }

   PhoneMetadata find(Object key) {
      return key != null?(PhoneMetadata)this.entriesByKey.get(key):null;
   }

   interface KeyExtractor {

      Object extractKey(PhoneMetadata metadata);
   }
}
