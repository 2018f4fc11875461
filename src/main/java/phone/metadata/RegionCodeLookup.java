/*
 * Contract for finding phone number metadata by region code.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

public interface RegionCodeLookup {

   PhoneMetadata getByRegionCode(String regionCode);
}
