package phone.metadata;

import phonedata.PhoneMetadata;

/**
 * Receives parsed metadata entries. Each implementation decides how they are keyed.
 */
interface MetadataSink {

   void add(PhoneMetadata metadata);
}
