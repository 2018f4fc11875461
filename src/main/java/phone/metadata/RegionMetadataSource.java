package phone.metadata;

import parser.MetadataParser;
import phonedata.ResourceLoader;

public final class RegionMetadataSource implements RegionCodeLookup {

   private final KeyFactory keyFactory;
   private final MetadataProvider metadataCache;


   public RegionMetadataSource(KeyFactory keyFactory, MetadataProvider cache) {
      this.keyFactory = keyFactory;
      this.metadataCache = cache;
   }
   


   public RegionMetadataSource(KeyFactory keyFactory, ResourceLoader loader, MetadataParser parser) {
      // Entries loaded through this constructor are keyed by region code, so a later entry for the
      // same region replaces an earlier one.
      this(keyFactory, new LazyMetadataLoader(loader, parser, KeyedMetadataMap.forRegion()));
   }

}
