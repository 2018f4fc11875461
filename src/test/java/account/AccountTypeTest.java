/*
 * Checks how AccountType turns bit values and names into members: fromCode and fromValue map an
 * ORed value to the combined member, contains tells whether one member's bits lie inside another,
 * and fromName accepts a code written as digits or a lower-case name, giving Invalid for anything
 * else.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTypeTest {

    // The sync ORs the codes of a contact's groups and stamps the type built from them.
    @Test
    public void typeIsBuiltFromTheCodesOfItsGroups() {
        // Private ORed with Share must map to PrivateShare, which then reports both parts as
        // contained and Customer as absent.
        AccountType type = AccountType.fromCode(AccountType.Private.getValue() | AccountType.Share.getValue());
        assertEquals(AccountType.PrivateShare, type);
        assertTrue(type.contains(AccountType.Private));
        assertTrue(type.contains(AccountType.Share));
        assertFalse(type.contains(AccountType.Customer));
        // Device ORed with Server is expected to give All, and 16 is expected to come back as
        // Invalid rather than throwing.
        assertEquals(AccountType.All, AccountType.fromValue(AccountType.Device.getValue() | AccountType.Server.getValue()));
        assertEquals(AccountType.Invalid, AccountType.fromValue(16));
    }

    @Test
    public void serverGroupTypeIsReadFromItsCodeOrName() {
        // A digit string, a lower-case name and an unknown name are each tried; the unknown one
        // must give Invalid.
        assertEquals(AccountType.Share, AccountType.fromName("2"));
        assertEquals(AccountType.Customer, AccountType.fromName("customer"));
        assertEquals(AccountType.Invalid, AccountType.fromName("company"));
    }
}
