package phone.metadata;

import phonedata.PhoneMetadata;

/**
 * Returns metadata for a region code string.
 */
public interface RegionCodeLookup {

   PhoneMetadata getByRegionCode(String regionCode);
}
