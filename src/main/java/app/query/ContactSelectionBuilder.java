/*
 * Builds one SQL selection string over contact data rows from options stored by chained setters.
 * buildSelection starts with a condition for the account scope, then adds each enabled clause
 * joined by AND: group membership, email, contact ids, exclusions, group, accounts and MIME types.
 * Three options call AggregationExceptions or ContactQueries.queryData and fold the contact ids
 * they return into excludedContactIds. Those steps must therefore run before the NOT IN clause is
 * written. When no condition results, the method returns null.
 */
package app.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import account.AccountType;
import account.model.DataRow;
import account.model.StringPair;
import app.webdb.AggregationExceptions;
import app.webdb.ContactQueries;

public class ContactSelectionBuilder {
	/**
	 * Selects a branch of the switch in buildSelection. All adds nothing, and a value with no case
	 * gets the id -1 condition.
	 */
	private AccountType accountScope = AccountType.All;
	private Boolean includeGroups = Boolean.FALSE;
	private Boolean includeDeviceGroups = Boolean.FALSE;
	private Boolean withSmartphoneBook = Boolean.FALSE;
	private Boolean withEmail = Boolean.FALSE;
	
	/**
	 * Lists of Integer contact ids. buildSelection also appends to excludedContactIds itself, into
	 * whichever list the field holds at that moment.
	 */
	private List contactIds = null;
	private List excludedContactIds = null;
	
	/**
	 * A null groupId adds no group clause, and a negative one means membership in any group.
	 */
	private Integer groupId = null;
	private Integer excludedGroupId = null;
	
	/**
	 * Lists of StringPair, where the first part is the account name and the second is the account
	 * type.
	 */
	private List accounts = null;
	private List excludedAccounts = null;
	
	/**
	 * Lists of MIME type strings. Each is quoted, with single quotes doubled.
	 */
	private List mimeTypes = null;
	private List excludedMimeTypes = null;
	
	private Boolean withUnsynced = Boolean.FALSE;
	
	private ContactSelectionBuilder() {
		
	}
	public static ContactSelectionBuilder create() {
		return new ContactSelectionBuilder();
	}
	
	/**
	 * Worked example: scope Private with contactIds [3, 7] and nothing else gives (ACCOUNT_TYPE IS
	 * '<literal>' AND (SYNC1 = P OR SYNC1 = PS)) AND (CONTACT_ID IN(3,7)), where P and PS are the
	 * getValue results. Every clause after the switch checks builder.length() first, so the first
	 * clause written gets no leading AND.
	 */
	public String buildSelection(Context ctx) {
		StringBuilder builder = new StringBuilder();
		
		switch (accountScope) {
		case All: {
				/* no restrictions */
			}
			break;
				
		// Matches app-account raw contacts whose SYNC1 holds the Private or the PrivateShare
		// value. A PrivateShare row therefore shows up under both the Private and the Share
		// scopes.
		case Private: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				builder.append(" AND ");
				{
					builder.append("(");
					// SYNC1 values come from getValue and are appended unquoted, as numbers.
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Private.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		// In SQLite, IS NOT compares NULL as an ordinary value, so raw contacts whose account type
		// is NULL also count as device rows here.
		case Device: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				
				builder.append(")");
			}
			break;
			
		// Mirrors the Private case, with Share in place of Private and PrivateShare still
		// accepted.
		case Share: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				builder.append(" AND ");
				{
					builder.append("(");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Share.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
		// Customer matches only its own SYNC1 value; no combined value is accepted.
		case Customer: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				builder.append(" AND ");
				{
					builder.append("(");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Customer.getValue());
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
					
		// Takes every raw contact of the app account type, whatever its SYNC1 holds.
		case Server: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				
				builder.append(")");
			}
			break;
			
		case PrivateCustomer: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				builder.append(" AND ");
				{
					builder.append("(");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Private.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Customer.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		// Accepts all three SYNC1 values that the Private and Share scopes accept between them.
		case PrivateShare: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				builder.append(" AND ");
				{
					builder.append("(");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Private.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Share.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
		
		// Each Device-combined scope ORs the device condition with an app-account branch, so
		// device rows pass without any SYNC1 test.
		case DeviceCustomer: {
				builder.append("(");
				
				{
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(")");
					
					builder.append(" OR ");
					
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(" AND ");
					{
						builder.append("(");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Customer.getValue());
						builder.append(")");
					}
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		case ShareCustomer: {
				builder.append("(");
				
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
				builder.append(" AND ");
				{
					builder.append("(");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Share.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.Customer.getValue());
					builder.append(" OR ");
					builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		case DevicePrivate: {
				builder.append("(");
				
				{
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(")");
					
					builder.append(" OR ");
					
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(" AND ");
					{
						builder.append("(");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Private.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
						builder.append(")");
					}
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		case DeviceShare: {
				builder.append("(");
				
				{
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(")");
					
					builder.append(" OR ");
					
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(" AND ");
					{
						builder.append("(");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Share.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
						builder.append(")");
					}
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		case DevicePrivateCustomer: {
				builder.append("(");
				
				{
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(")");
					
					builder.append(" OR ");
					
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(" AND ");
					{
						builder.append("(");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Private.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Customer.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
						builder.append(")");
					}
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
		case DeviceSharePrivate: {
				builder.append("(");
				
				{
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(")");
					
					builder.append(" OR ");
					
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(" AND ");
					{
						builder.append("(");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Private.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Share.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
						builder.append(")");
					}
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
			
		case DeviceShareCustomer: {
				builder.append("(");
				
				{
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(")");
					
					builder.append(" OR ");
					
					builder.append("(");
					builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append("SMART\u30a2\u30c9\u30ec\u30b9\u5e33").append("'");
					builder.append(" AND ");
					{
						builder.append("(");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Share.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.Customer.getValue());
						builder.append(" OR ");
						builder.append(Data.SYNC1).append(" = ").append(AccountType.PrivateShare.getValue());
						builder.append(")");
					}
					builder.append(")");
				}
				
				builder.append(")");
			}
			break;
			
			
		// Any scope without a case narrows the result to id -1 instead of leaving it unrestricted.
		default: {
				builder.append("(");
				builder.append(Contacts._ID).append(" = ").append(-1);
				builder.append(")");
			}
			break;
		}
		
		// Keeps only group-membership rows. Only for the Private and Share scopes is SYNC2 also
		// matched against the scope's value; other scopes accept any SYNC2.
		if (includeGroups) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			builder.append(Data.MIMETYPE).append(" = '").append(GroupMembership.CONTENT_ITEM_TYPE).append("'");
			
			if (accountScope.equals(AccountType.Private) || accountScope.equals(AccountType.Share)) {
				builder.append(" AND ");
				builder.append(Data.SYNC2).append(" = ").append(accountScope.getValue());
			}
			builder.append(")");
		}
		
		if (includeDeviceGroups) {
			// The ids returned by AggregationExceptions are excluded, not selected. If the field
			// holds a list the caller passed in, addAll appends to that same list, and the ids
			// stay in the field for any later call.
			List ids = AggregationExceptions.getKeptTogetherContacts(ctx);
			
			if (ids != null && ids.size() > 0) {
				if (excludedContactIds == null) {
					excludedContactIds = ids;
				} else {
					excludedContactIds.addAll(ids);
				}
			}
		}
		// Keeps email rows whose DATA1 is not empty. A NULL DATA1 also fails the != comparison.
		if (withEmail) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			builder.append(Data.MIMETYPE).append(" = '").append(Email.CONTENT_ITEM_TYPE).append("'");
			builder.append(" AND ");
			builder.append(Data.DATA1).append(" != ''");
			builder.append(")");
		}
		
		// Contacts that have a row of this MIME type with DATA1 = 1 are excluded. Their ids are
		// added to excludedContactIds, and an id already listed is not added again.
		if (withSmartphoneBook) {
			StringBuilder q = new StringBuilder();
			
			q.append(Data.MIMETYPE).append(" = '").append("vnd.android.cursor.item/vnd.smartphonebook.org").append("'");
			q.append(" AND ");
			q.append(Data.DATA1).append(" = ").append(1);
			
			// The selection q goes to queryData, and DataRow.getContactId reads the contact id
			// from each returned row. A null cursor skips the whole step.
			Cursor smartphoneBook = ContactQueries.queryData(ctx, q.toString());
			
			if (smartphoneBook != null) {
				if (excludedContactIds == null) {
					excludedContactIds = new ArrayList();
				}
				
				while (smartphoneBook.moveToNext()) {
					Integer contactId = DataRow.getContactId(smartphoneBook);
					
					if (! excludedContactIds.contains(contactId)) {
						excludedContactIds.add(contactId);
					}
				}
				smartphoneBook.close();
			}
		}
		// Same pattern for the rows that queryData returns for SYNC4 = 0: those contacts are
		// excluded.
		if (withUnsynced) {
			StringBuilder q = new StringBuilder();
			
			q.append(RawContacts.SYNC4).append(" = ").append(0);
			
			Cursor unsynced = ContactQueries.queryData(ctx, q.toString());
			
			if (unsynced != null) {
				if (excludedContactIds == null) {
					excludedContactIds = new ArrayList();
				}
				
				while (unsynced.moveToNext()) {
					Integer contactId = DataRow.getContactId(unsynced);
					
					if (! excludedContactIds.contains(contactId)) {
						excludedContactIds.add(contactId);
					}
				}
				unsynced.close();
			}
		}
		
		// Each id is written as a bare integer followed by a comma.
		if (contactIds != null && contactIds.size() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			builder.append("(");
			builder.append(Data.CONTACT_ID).append(" IN(");
			
			for (Iterator i = contactIds.iterator(); i.hasNext(); ) {
				Integer id = (Integer) i.next();
				
				builder.append(id.toString());
				
				builder.append(",");
			}
			
			// The last comma becomes the closing parenthesis of IN(, and the next append closes
			// the outer group, so [3, 7] gives (CONTACT_ID IN(3,7)). The size check above
			// guarantees there is a comma to replace.
			builder.setCharAt(builder.length() - 1, ')');
			
			builder.append(")");
		}
		
		// Runs after every step that adds to excludedContactIds, so ids from the caller,
		// aggregation exceptions, the MIME query and the SYNC4 query all end up in this one NOT IN
		// list.
		if (excludedContactIds != null && excludedContactIds.size() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			builder.append(Data.CONTACT_ID).append(" NOT IN(");
			
			for (Iterator i = excludedContactIds.iterator(); i.hasNext(); ) {
				Integer id = (Integer) i.next();
				
				builder.append(id.toString());
				
				builder.append(",");
			}
			
			builder.setCharAt(builder.length() - 1, ')');
			
			builder.append(")");
		}
		
		// A groupId of 0 or more selects membership rows for exactly that group. A negative one
		// selects membership rows whose DATA1 is above 0.
		if (groupId != null) {
			if (groupId.intValue() >= 0) {
				if (builder.length() > 0) {
					builder.append(" AND ");
				}
				builder.append("(");
				builder.append(Data.MIMETYPE).append(" = '").append(GroupMembership.CONTENT_ITEM_TYPE).append("'");
				builder.append(" AND ");
				builder.append(Data.DATA1).append(" = ").append(groupId);
				
				builder.append(")");
			} else {
				if (builder.length() > 0) {
					builder.append(" AND ");
				}
				builder.append("(");
				builder.append(Data.MIMETYPE).append(" = '").append(GroupMembership.CONTENT_ITEM_TYPE).append("'");
				builder.append(" AND ");
				builder.append(Data.DATA1).append(" > 0");
				
				builder.append(")");
			}
		}
		
		if (excludedGroupId != null) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			builder.append(Data.MIMETYPE).append(" = '").append(GroupMembership.CONTENT_ITEM_TYPE).append("'");
			builder.append(" AND ");
			builder.append(Data.DATA1).append(" != ").append(excludedGroupId);
			
			builder.append(")");
		}
		
		// Each pair becomes (name IS a AND type IS b), and the pairs are ORed, so a row in any
		// listed account passes. Single quotes are doubled to keep the literal intact, and
		// String.valueOf turns a null part into the text null.
		if (accounts != null && accounts.size() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			
			boolean first = true;
			
			for (Iterator i = accounts.iterator(); i.hasNext(); ) {
				StringPair a = (StringPair) i.next();
				
				if (first) {
					first = false;
				} else {
					builder.append(" OR ");
				}
				
				builder.append("(");
				builder.append(RawContacts.ACCOUNT_NAME).append(" IS '").append(String.valueOf(a.getFirst()).replace("'", "''")).append("'");
				builder.append(" AND ");
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS '").append(String.valueOf(a.getSecond()).replace("'", "''")).append("'");
				builder.append(")");
			}
			
			builder.append(")");
		}
		
		// The negated form (name IS NOT a OR type IS NOT b) is joined by AND, so a row is dropped
		// only when both its name and type match one pair. The pair ('x','t') still lets ('x','u')
		// through.
		if (excludedAccounts != null && excludedAccounts.size() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			
			boolean first = true;
			
			for (Iterator i = excludedAccounts.iterator(); i.hasNext(); ) {
				StringPair a = (StringPair) i.next();
				
				if (first) {
					first = false;
				} else {
					builder.append(" AND ");
				}
				
				builder.append("(");
				builder.append(RawContacts.ACCOUNT_NAME).append(" IS NOT '").append(String.valueOf(a.getFirst()).replace("'", "''")).append("'");
				builder.append(" OR ");
				builder.append(RawContacts.ACCOUNT_TYPE).append(" IS NOT '").append(String.valueOf(a.getSecond()).replace("'", "''")).append("'");
				builder.append(")");
			}
			
			builder.append(")");
		}
		
		// Included MIME types are ORed using SQLite's == operator. The excluded ones below are
		// ANDed with !=, so a row must differ from every one of them.
		if (mimeTypes != null && mimeTypes.size() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			
			boolean first = true;
			
			for (Iterator i = mimeTypes.iterator(); i.hasNext(); ) {
				String m = (String) i.next();
				
				if (first) {
					first = false;
				} else {
					builder.append(" OR ");
				}
				
				builder.append(Data.MIMETYPE).append(" == '").append(String.valueOf(m).replace("'", "''")).append("'");
			}
			
			builder.append(")");
		}
		
		if (excludedMimeTypes != null && excludedMimeTypes.size() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			
			builder.append("(");
			
			boolean first = true;
			
			for (Iterator i = excludedMimeTypes.iterator(); i.hasNext(); ) {
				String m = (String) i.next();
				
				if (first) {
					first = false;
				} else {
					builder.append(" AND ");
				}
				
				builder.append(Data.MIMETYPE).append(" != '").append(String.valueOf(m).replace("'", "''")).append("'");
			}
			
			builder.append(")");
		}
		
		// Returns null, not an empty string, when no condition was built, as with scope All and no
		// other options.
		if (builder.length() > 0) {
			return builder.toString();
		}
		return null;
	}

	/**
	 * The setters only store the reference and return this. Lists are kept as given, so changes
	 * made to them before buildSelection show up in the selection.
	 */
	public ContactSelectionBuilder setAccountScope(AccountType value) {
		this.accountScope = value;
		return this;
	}
	
	public ContactSelectionBuilder setExcludedAccounts(List value) {
		this.excludedAccounts = value;
		return this;
	}
	
	public ContactSelectionBuilder setExcludedContactIds(List value) {
		this.excludedContactIds = value;
		return this;
	}
	
	public ContactSelectionBuilder setAccounts(List value) {
		this.accounts = value;
		return this;
	}
	
	public ContactSelectionBuilder setContactIds(List value) {
		this.contactIds = value;
		return this;
	}
	
	public ContactSelectionBuilder setGroupId(Integer value) {
		this.groupId = value;
		return this;
	}
	
	public ContactSelectionBuilder setMimeTypes(List value) {
		this.mimeTypes = value;
		return this;
	}
	
	/**
	 * The Boolean flags are unboxed in buildSelection, so passing null to a flag setter makes that
	 * call throw NullPointerException.
	 */
	public ContactSelectionBuilder setIncludeGroups(Boolean value) {
		this.includeGroups = value;
		return this;
	}
	
	
	public ContactSelectionBuilder setIncludeDeviceGroups(Boolean value) {
		this.includeDeviceGroups = value;
		return this;
	}
	
	public ContactSelectionBuilder setWithEmail(Boolean value) {
		this.withEmail = value;
		return this;
	}
	
	public ContactSelectionBuilder setWithUnsynced(Boolean value) {
		this.withUnsynced = value;
		return this;
	}
	
	public ContactSelectionBuilder setWithSmartphoneBook(Boolean value) {
		this.withSmartphoneBook = value;
		return this;
	}
}
