/*
 * Receives each parsed PhoneMetadata entry so it can be indexed.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

interface MetadataSink {

   void add(PhoneMetadata metadata);
}
