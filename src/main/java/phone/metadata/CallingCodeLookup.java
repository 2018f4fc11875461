/*
 * Contract for finding phone number metadata by country calling code.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

public interface CallingCodeLookup {

   PhoneMetadata getByCallingCode(int callingCode);

}
