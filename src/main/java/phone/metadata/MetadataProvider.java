package phone.metadata;

/**
 * Gives the sink that holds the entries of a metadata file, loading the file first if needed.
 */
interface MetadataProvider {

   MetadataSink getMetadata(String fileName);
}
