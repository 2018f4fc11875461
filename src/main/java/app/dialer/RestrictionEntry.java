/*
 * Plain record filled by parseRestrictions; phoneNumber is matched as a prefix.
 */
package app.dialer;

public class RestrictionEntry {
   public String phoneNumber;
   public String name;
   public String restriction;
}
