/*
 * Finds metadata by region code. The key factory gives the file name, and the provider loads that
 * file into its sink on first use. The sink must be a KeyedMetadataMap keyed by region id; it then
 * returns the entry. The loader constructor builds exactly that setup, and a provider with another
 * sink type makes the cast in getByRegionCode fail.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.metadata.source.PhoneMetadataFileNameProvider;

import com.google.i18n.phonenumbers.metadata.init.MetadataParser;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.MetadataLoader;

public final class RegionMetadataSource implements RegionCodeLookup {

   private final PhoneMetadataFileNameProvider keyFactory;
   private final MetadataProvider metadataCache;


   public RegionMetadataSource(PhoneMetadataFileNameProvider keyFactory, MetadataProvider cache) {
      this.keyFactory = keyFactory;
      this.metadataCache = cache;
   }
   


   public RegionMetadataSource(PhoneMetadataFileNameProvider keyFactory, MetadataLoader loader, MetadataParser parser) {
      this(keyFactory, new LazyMetadataLoader(loader, parser, KeyedMetadataMap.forRegion()));
   }

   @Override
   public PhoneMetadata getByRegionCode(String regionCode) {
      String key = this.keyFactory.getFor(regionCode);
      return ((KeyedMetadataMap)this.metadataCache.getMetadata(key)).find(regionCode);
   }

}
