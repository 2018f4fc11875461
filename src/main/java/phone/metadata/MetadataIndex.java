/*
 * Splits metadata between two KeyedMetadataMaps so that one sink serves both lookups. Entries for
 * geographic regions go in the region map under their id, and all others go in the calling-code
 * map under their country code.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.internal.GeoEntityUtility;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

final class MetadataIndex implements MetadataSink {

   private final KeyedMetadataMap callingCodeIndex;
   private final KeyedMetadataMap regionCodeIndex;


   MetadataIndex() {
      this.callingCodeIndex = KeyedMetadataMap.forCallingCode();
      this.regionCodeIndex = KeyedMetadataMap.forRegion();
   }


   // Geographic regions are indexed by region code, all other entries by calling code
   @Override
   public void add(PhoneMetadata metadata) {
      // The region map's extractor is reused to read the entry's id, and that id decides the map.
      String regionCode = (String)this.regionCodeIndex.getKeyExtractor().extractKey(metadata);

      if(GeoEntityUtility.isGeoEntity(regionCode)) {
         this.regionCodeIndex.add(metadata);

      } else {
         this.callingCodeIndex.add(metadata);
      }

   }


   PhoneMetadata getByCallingCode(int callingCode) {
      return this.callingCodeIndex.find(Integer.valueOf(callingCode));
   }


   PhoneMetadata getByRegionCode(String regionCode) {
      return this.regionCodeIndex.find(regionCode);
   }

}
