package phone.metadata;

import phonedata.PhoneMetadata;

/**
 * Returns metadata for a numeric calling code.
 */
public interface CallingCodeLookup {

   PhoneMetadata getByCallingCode(int callingCode);

}
