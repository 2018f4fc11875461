/*
 * Resolves phone number metadata by calling code or by region code through a MetadataProvider
 * whose sink must be a MetadataIndex, as the loader-based constructor builds. Each lookup turns
 * its key into a file name with the key factory. The provider then loads that file if needed, and
 * the lookup reads the matching part of the index.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.metadata.source.PhoneMetadataFileNameProvider;

import com.google.i18n.phonenumbers.internal.GeoEntityUtility;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.MetadataLoader;

public final class CallingCodeMetadataLookup implements MetadataLookup {

   private final PhoneMetadataFileNameProvider keyFactory;
   private final MetadataProvider metadataCache;


   public CallingCodeMetadataLookup(PhoneMetadataFileNameProvider keyFactory, MetadataProvider cache) {
      this.keyFactory = keyFactory;
      this.metadataCache = cache;
   }


   @Override
   public PhoneMetadata getByCallingCode(int callingCode) {

      // Calling codes that GeoEntityUtility reports as geographical are rejected; only the others
      // are looked up here, in the calling-code half of the index.
      if(GeoEntityUtility.isGeoEntity(callingCode)) {
         throw new IllegalArgumentException(callingCode + " calling code belongs to a geo entity");
      }

      String key = this.keyFactory.getFor(Integer.valueOf(callingCode));
      MetadataIndex metadata = (MetadataIndex)this.metadataCache.getMetadata(key);

      return metadata.getByCallingCode(callingCode);

   }


   @Override
   public PhoneMetadata getByRegionCode(String regionCode) {

      // The region path takes the opposite rule: only region codes that GeoEntityUtility reports
      // as geographical are accepted.
      if(!GeoEntityUtility.isGeoEntity(regionCode)) {
         throw new IllegalArgumentException(regionCode + " region code is a non-geo entity");
      }

      String key = this.keyFactory.getFor(regionCode);
      MetadataIndex metadata = (MetadataIndex)this.metadataCache.getMetadata(key);

      return metadata.getByRegionCode(regionCode);

   }


   public CallingCodeMetadataLookup(PhoneMetadataFileNameProvider keyFactory, MetadataLoader metadataLoader, MetadataParser metadataParser) {
      this(keyFactory, new LazyMetadataLoader(metadataLoader, metadataParser, new MetadataIndex()));
   }

}
