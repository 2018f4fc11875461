package phone.metadata;

/**
 * Metadata by calling code and by region code.
 */
public interface MetadataLookup extends CallingCodeLookup, RegionCodeLookup {
}
