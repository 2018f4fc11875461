/*
 * Loads metadata files on first request. getMetadata parses the named file into the shared sink
 * once and then returns that same sink for every file name. loadedKeys records finished files. The
 * unsynchronized check in getMetadata skips the lock on later calls, and the synchronized
 * loadRegion checks again so two threads cannot load one file twice.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.metadata.init.MetadataParser;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.MetadataLoader;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LazyMetadataLoader implements MetadataProvider {

   private final Map loadedKeys;
   private final MetadataLoader metadataLoader;
   private final MetadataParser metadataParser;
   private final MetadataSink metadataSink;


   LazyMetadataLoader(MetadataLoader loader, MetadataParser parser, MetadataSink sink) {
      this.metadataLoader = loader;
      this.metadataParser = parser;
      this.metadataSink = sink;
      this.loadedKeys = new ConcurrentHashMap();
   }


   // Each file is parsed into the sink only once
   private synchronized void loadRegion(String fileName) {

      if(this.loadedKeys.containsKey(fileName)) {
         return;
      }

      Iterator i = this.readMetadata(fileName).iterator();

      while(i.hasNext()) {
         PhoneMetadata metadata = (PhoneMetadata)i.next();
         this.metadataSink.add(metadata);
      }

      // A file is recorded only after all its entries are added, so if reading fails it is tried
      // again on the next request.
      this.loadedKeys.put(fileName, fileName);
   
   }


   private Collection readMetadata(String fileName) {

      try {
         InputStream stream = this.metadataLoader.loadMetadata(fileName);

         return this.metadataParser.parse(stream);

      } catch(IllegalArgumentException illegalArgumentException) {
         // Both failure types are rethrown as IllegalStateException carrying the file name.
         throw new IllegalStateException("Failed to read file " + fileName, illegalArgumentException);

      } catch(IllegalStateException illegalStateException) {
         throw new IllegalStateException("Failed to read file " + fileName, illegalStateException);
      }

   }


   @Override
   public MetadataSink getMetadata(String fileName) {

      if(!this.loadedKeys.containsKey(fileName)) {
         this.loadRegion(fileName);
      }

      return this.metadataSink;

   }

}
