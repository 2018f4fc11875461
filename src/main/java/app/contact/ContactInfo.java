/*
 * Mutable holder for one contact value with its label, display name, source id and account type;
 * it starts at -1, empty strings, Device and not dirty.
 */
package app.contact;

import account.AccountType;

public class ContactInfo {
    public Integer sourceId;
    public String displayName;
    public String label;
    public String value;
    public AccountType source;
    public boolean dirty;

    public ContactInfo() {
        sourceId = Integer.valueOf(-1);
        displayName = "";
        label = "";
        value = "";
        source = AccountType.Device;
        dirty = false;
    }
}
