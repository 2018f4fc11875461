package phone.metadata;

import parser.MetadataParser;
import phonedata.ResourceLoader;

public final class CallingCodeMetadataSource implements CallingCodeSource {

   private final KeyFactory keyFactory;
   private final MetadataProvider metadataCache;


   public CallingCodeMetadataSource(KeyFactory keyFactory, MetadataProvider cache) {
      this.keyFactory = keyFactory;
      this.metadataCache = cache;
   }


   public CallingCodeMetadataSource(KeyFactory keyFactory, ResourceLoader loader, MetadataParser parser) {
      // Entries loaded through this constructor are keyed by calling code, so a later entry with
      // the same code replaces an earlier one.
      this(keyFactory, new LazyMetadataLoader(loader, parser, KeyedMetadataMap.forCallingCode()));
   }

}
