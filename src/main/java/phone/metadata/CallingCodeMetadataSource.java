/*
 * Holds a file name factory and a MetadataProvider for metadata keyed by calling code. The loader
 * constructor wraps the loader and parser in a LazyMetadataLoader that fills a KeyedMetadataMap
 * keyed by each entry's country code.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.metadata.source.PhoneMetadataFileNameProvider;

import com.google.i18n.phonenumbers.metadata.init.MetadataParser;
import com.google.i18n.phonenumbers.MetadataLoader;

public final class CallingCodeMetadataSource implements CallingCodeSource {

   private final PhoneMetadataFileNameProvider keyFactory;
   private final MetadataProvider metadataCache;


   public CallingCodeMetadataSource(PhoneMetadataFileNameProvider keyFactory, MetadataProvider cache) {
      this.keyFactory = keyFactory;
      this.metadataCache = cache;
   }


   public CallingCodeMetadataSource(PhoneMetadataFileNameProvider keyFactory, MetadataLoader loader, MetadataParser parser) {
      this(keyFactory, new LazyMetadataLoader(loader, parser, KeyedMetadataMap.forCallingCode()));
   }

}
