/*
 * Decides whether an account, given as a name and type pair, passes two flags on the account-type
 * literal and then a list of excluded name/type pairs. The setters return this so calls can be
 * chained. excludeUnsynced is only stored here and returned by its getter; isAllowed never reads
 * it.
 */
package app.query;

import java.util.Iterator;
import java.util.List;

import account.model.StringPair;

public class AccountFilter {
	private boolean smartAccountAllowed = true;
	private boolean smartAccountOnly = false;
	
	private List excludedAccounts = null;
	
	private boolean excludeUnsynced = false;
	
	private AccountFilter() {
	}
	
	public static AccountFilter create() {
		return new AccountFilter();
	}
	
	/**
	 * The checks run in order and the first one that fails returns false. If smartAccountAllowed
	 * is false and smartAccountOnly is true, no account passes, because each check rejects what
	 * the other lets through. accountType must not be null, since equals is called on it.
	 */
	public boolean isAllowed(String accountName, String accountType) {
		if (! smartAccountAllowed && accountType.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
			return false;
		}
		if (smartAccountOnly && ! accountType.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
			return false;
		}
		// Each element is cast to StringPair. An account is rejected only when both name and type
		// match one pair: ("a","t") rejects ("a","t") but not ("a","u").
		if (excludedAccounts != null && excludedAccounts.size() > 0) {
			for (Iterator i = excludedAccounts.iterator(); i.hasNext(); ) {
				StringPair p = (StringPair) i.next();
				
				if (p.getFirst().equals(accountName) && p.getSecond().equals(accountType)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean getExcludeUnsynced() {
		return excludeUnsynced;
	}
	
	public boolean getSmartAccountAllowed() {
		return smartAccountAllowed;
	}
	
	public AccountFilter setExcludedAccounts(List accounts) {
		this.excludedAccounts = accounts;
		return this;
	}
	
	public AccountFilter setSmartAccountOnly(boolean value) {
		this.smartAccountOnly = value;
		return this;
	}
	
	public AccountFilter setExcludeUnsynced(boolean value) {
		this.excludeUnsynced = value;
		return this;
	}
	
	public AccountFilter setSmartAccountAllowed(boolean value) {
		this.smartAccountAllowed = value;
		return this;
	}
	
	/** AccountQueries adds the unsynced device store ("", "") when excludeUnsynced is set. */
	public AccountFilter setSyncableOnly(boolean value) {
		return setExcludeUnsynced(!value);
	}
	
	/** The device's own store ("", ""), under no account, is the hidden one. */
	public AccountFilter setIncludeHidden(boolean value) {
		return setExcludeUnsynced(value);
	}
}
