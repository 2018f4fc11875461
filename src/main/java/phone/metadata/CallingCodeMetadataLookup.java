package phone.metadata;

import com.google.i18n.phonenumbers.internal.GeoEntityUtility;
import parser.MetadataParser;
import phonedata.PhoneMetadata;
import phonedata.ResourceLoader;

public final class CallingCodeMetadataLookup implements MetadataLookup {

   private final KeyFactory keyFactory;
   private final MetadataProvider metadataCache;


   public CallingCodeMetadataLookup(KeyFactory keyFactory, MetadataProvider cache) {
      this.keyFactory = keyFactory;
      this.metadataCache = cache;
   }


   @Override
   public PhoneMetadata getByCallingCode(int callingCode) {

      // Geographic calling codes are rejected because the index stores those entries only by
      // region code.
      if(GeoEntityUtility.isGeoEntity(callingCode)) {
         throw new IllegalArgumentException(callingCode + " calling code belongs to a geo entity");
      }

      String key = this.keyFactory.toKey(Integer.valueOf(callingCode));
      // The cast holds only when the provider's sink is a MetadataIndex, as built by the
      // three-argument constructor.
      MetadataIndex metadata = (MetadataIndex)this.metadataCache.getMetadata(key);

      return metadata.getByCallingCode(callingCode);

   }


   @Override
   public PhoneMetadata getByRegionCode(String regionCode) {

      // Mirror of the calling-code check: non-geographic entries are indexed only by calling code.
      if(!GeoEntityUtility.isGeoEntity(regionCode)) {
         throw new IllegalArgumentException(regionCode + " region code is a non-geo entity");
      }

      String key = this.keyFactory.toKey(regionCode);
      MetadataIndex metadata = (MetadataIndex)this.metadataCache.getMetadata(key);

      return metadata.getByRegionCode(regionCode);

   }


   public CallingCodeMetadataLookup(KeyFactory keyFactory, ResourceLoader metadataLoader, MetadataParser metadataParser) {
      this(keyFactory, new LazyMetadataLoader(metadataLoader, metadataParser, new MetadataIndex()));
   }

}
