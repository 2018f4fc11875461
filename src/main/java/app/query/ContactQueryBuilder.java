/*
 * Builds an SQL WHERE clause string and a matching AccountFilter from settings gathered through
 * chained setters. Callers get an instance from create(), call any setters (each returns the same
 * builder), then call toWhereClause() or buildOptions(); both only read the shared fields, so they
 * can be called repeatedly. The clause always starts with deleted = 0 and appends parenthesized
 * conditions joined by AND, except that a single row id overrides every other setting. The account
 * scope must be non-null, since both output methods switch on it.
 */
package app.query;

import account.model.StringPair;
import account.AccountType;
import java.util.List;

public class ContactQueryBuilder {

    /**
     * Chooses the account_type/sync2 condition in toWhereClause and the flags in buildOptions; a
     * null value makes either switch throw NullPointerException.
     */
    private AccountType accountScopeTag;
    /**
     * When non-null, toWhereClause returns deleted = 0 AND (_id = n) and ignores every other
     * field.
     */
    private Integer rowIdTag;

    private boolean excludeReadOnlyGroups;
    private Integer excludedIdTag;
    /**
     * Each pair gives account_name (first) and account_type (second); a null or empty list adds no
     * condition.
     */
    private List<StringPair> includedAccountsTag;
    private List<StringPair> excludedAccountsTag;
    /**
     * If this is set together with excludeMyContactsTag, the two conditions contradict each other
     * and the clause matches no rows.
     */
    private boolean myContactsOnlyTag;
    private boolean excludeMyContactsTag;
    /**
     * A null or empty list adds nothing; elements must be non-null, because each one is turned
     * into text with toString.
     */
    private List<Integer> rowIdsTag;
    private boolean withSummaryTag;
    /**
     * Honored only when the scope is Customer.
     */
    private boolean requiresSync4Tag;

    /**
     * With the default scope Device, an untouched builder yields deleted = 0 AND (account_type !=
     * the fixed account-type literal), with every other filter off.
     */
    private ContactQueryBuilder() {
        accountScopeTag = AccountType.Device;
        rowIdTag = null;
        excludeReadOnlyGroups = false;
        excludedIdTag = null;
        includedAccountsTag = null;
        excludedAccountsTag = null;
        myContactsOnlyTag = false;
        excludeMyContactsTag = false;
        rowIdsTag = null;
        withSummaryTag = false;
        requiresSync4Tag = false;
    }

    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static ContactQueryBuilder create() {
        return new ContactQueryBuilder();
    }

    /**
     * Appends in a fixed order: deleted flag, row id shortcut, scope, read-only groups, excluded
     * id, included accounts, excluded accounts, My Contacts conditions, row id list, summary,
     * sync4. Example: scope Customer with excludedIdTag 5 gives deleted = 0 AND (account_type =
     * the fixed literal AND sync2 = v) AND (_id != 5), where v is AccountType.Customer.getValue().
     */
    public String toWhereClause() {

        StringBuilder sb = new StringBuilder();

        // (deleted=0)
        sb.append("deleted = 0");

        if (rowIdTag != null) {

            // AND (_id=rowIdTag)
            sb.append(" AND ");
            sb.append("(");
            sb.append("_id = ").append(rowIdTag);
            sb.append(")");

            // Returning early makes a single-row lookup skip scope and all other filters, so the
            // row is found even when it lies outside the chosen scope.
            return sb.toString();
        }

        // Customer, Private and Share narrow the fixed account type by a single sync2 value;
        // Server takes the whole fixed type; PrivateShare accepts either of two sync2 values;
        // Device takes every other type; All adds nothing.
        switch (accountScopeTag) {
            case Customer: {

                // AND (account_type='SMARTアドレス帳' AND sync2=Customer)
                sb.append(" AND ");
                sb.append("(");
                sb.append("account_type = 'SMART\u30a2\u30c9\u30ec\u30b9\u5e33'");
                sb.append(" AND ");
                sb.append("sync2 = ").append(AccountType.Customer.getValue());
                sb.append(")");
            }
                break;
            case Private: {

                // AND (account_type='SMARTアドレス帳' AND sync2=Private)
                sb.append(" AND ");
                sb.append("(");
                sb.append("account_type = 'SMART\u30a2\u30c9\u30ec\u30b9\u5e33'");
                sb.append(" AND ");
                sb.append("sync2 = ").append(AccountType.Private.getValue());
                sb.append(")");
            }
                break;
            case Share: {

                // AND (account_type='SMARTアドレス帳' AND sync2=Share)
                sb.append(" AND ");
                sb.append("(");
                sb.append("account_type = 'SMART\u30a2\u30c9\u30ec\u30b9\u5e33'");
                sb.append(" AND ");
                sb.append("sync2 = ").append(AccountType.Share.getValue());
                sb.append(")");
            }
                break;
            case Server: {

                // AND (account_type='SMARTアドレス帳')
                sb.append(" AND ");
                sb.append("(");
                sb.append("account_type = 'SMART\u30a2\u30c9\u30ec\u30b9\u5e33'");
                sb.append(")");
            }
                break;

            case PrivateShare: {

                // AND (account_type='SMARTアドレス帳' AND (sync2=Private OR sync2=Share))
                sb.append(" AND ");
                sb.append("(");
                sb.append("account_type = 'SMART\u30a2\u30c9\u30ec\u30b9\u5e33'");
                sb.append(" AND ");
                sb.append("(");
                sb.append("sync2 = ").append(AccountType.Private.getValue());
                sb.append(" OR ");
                sb.append("sync2 = ").append(AccountType.Share.getValue());
                sb.append(")");
                sb.append(")");
            }
                break;

            case Device: {

                // AND (account_type!='SMARTアドレス帳')
                sb.append(" AND ");
                sb.append("(");
                sb.append("account_type != 'SMART\u30a2\u30c9\u30ec\u30b9\u5e33'");
                sb.append(")");
            }
                break;
            case All: {

                // no additional where clauses
            }
                break;
            // Reached only by an AccountType constant not listed above; _id = -1 makes the clause
            // select nothing rather than everything.
            default: {

                // matches no rows
                sb.append(" AND ");
                sb.append("(");
                sb.append("_id = -1");
                sb.append(")");
            }
                break;
        }

        if (excludeReadOnlyGroups) {

            // AND (group_is_read_only=0)
            sb.append(" AND ");
            sb.append("(");
            sb.append("group_is_read_only = 0");
            sb.append(")");
        }

        if (excludedIdTag != null) {

            // AND (_id!=excludedIdTag)
            sb.append(" AND ");
            sb.append("(");
            sb.append("_id != ").append(excludedIdTag);
            sb.append(")");
        }

        // A pair must match on both columns, and the pairs are alternatives. Single quotes are
        // doubled per SQL string-literal rules, so a'b becomes 'a''b'; a null component becomes
        // the text null because of String.valueOf.
        if (includedAccountsTag != null && includedAccountsTag.size() > 0) {

            // AND ((account_name='A' AND account_type='A') OR (account_name='B' AND account_type='B'))
            sb.append(" AND ");
            sb.append("(");
            boolean isFirst = true;
            for (StringPair sp : includedAccountsTag) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(" OR ");
                }

                sb.append("(");
                sb.append("account_name = '").append(String.valueOf(sp.getFirst()).replace("'", "''")).append("'");
                sb.append(" AND ");
                sb.append("account_type = '").append(String.valueOf(sp.getSecond()).replace("'", "''")).append("'");
                sb.append(")");
            }
            sb.append(")");
        }

        // Negates the included-accounts form by De Morgan: a row is dropped only when both its
        // name and its type equal one pair, so each pair becomes (name != 'A' OR type != 'A'), and
        // every pair must hold.
        if (excludedAccountsTag != null && excludedAccountsTag.size() > 0) {

            // AND ((account_name!='A' OR account_type!='A') AND (account_name!='B' OR account_type!='B'))
            sb.append(" AND ");
            sb.append("(");
            boolean isFirst = true;
            for (StringPair sp : excludedAccountsTag) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(" AND ");
                }
                sb.append("(");
                sb.append("account_name != '").append(String.valueOf(sp.getFirst()).replace("'", "''")).append("'");
                sb.append(" OR ");
                sb.append("account_type != '").append(String.valueOf(sp.getSecond()).replace("'", "''")).append("'");
                sb.append(")");
            }
            sb.append(")");
        }

        // Keeps only the read-only group titled My Contacts.
        if (myContactsOnlyTag) {

            // AND (group_is_read_only=1) AND (title='My Contacts')
            sb.append(" AND ");
            sb.append("(");
            sb.append("group_is_read_only = 1");
            sb.append(")");
            sb.append(" AND ");
            sb.append("(");
            sb.append("title = 'My Contacts'");
            sb.append(")");
        }

        // The exact negation of the myContactsOnly condition, producing ( NOT ((group_is_read_only
        // = 1) AND (title = 'My Contacts'))).
        if (excludeMyContactsTag) {

            // AND (NOT ((group_is_read_only=1) AND (title='My Contacts')))
            sb.append(" AND ");
            sb.append("(");
            sb.append(" NOT ");
            sb.append("(");
            sb.append("(");
            sb.append("group_is_read_only = 1");
            sb.append(")");
            sb.append(" AND ");
            sb.append("(");
            sb.append("title = 'My Contacts'");
            sb.append(")");
            sb.append(")");
            // closes expression
            sb.append(")");
        }

        // Example: [3, 7] first gives (_id IN(3,7, then the last comma becomes ) and a final )
        // closes the group: (_id IN(3,7)).
        if (rowIdsTag != null && rowIdsTag.size() > 0) {

            if (sb.length() > 0) {
                sb.append(" AND ");
            }

            // AND (_id IN(1,2))
            sb.append("(");
            sb.append("_id IN(");
            for (Integer rowId : rowIdsTag) {
                sb.append(rowId.toString());
                sb.append(",");
            }
            // replace trailing comma with close parenthesis
            sb.setCharAt(sb.length() - 1, ')');
            // Closes the outer parenthesis opened before _id IN(.
            sb.append(")");
        }

        if (withSummaryTag) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }

            // AND (summ_count > 0)
            sb.append("(");
            sb.append("summ_count > 0");
            sb.append(")");
        }

        // Appended without parentheses, and ignored for any scope other than Customer even when
        // the flag is set.
        if (requiresSync4Tag && accountScopeTag.equals(AccountType.Customer)) {

            if (sb.length() > 0) {
                sb.append(" AND ");
            }

            // AND sync4=1
            sb.append("sync4 = 1");
        }

        return sb.toString();
    }

    /**
     * Must not be null; see accountScopeTag.
     */
    public ContactQueryBuilder setAccountScope(AccountType accountScope) {
        accountScopeTag = accountScope;
        return this;
    }

    /**
     * The list reference is stored as given, so later changes to the list affect the next
     * toWhereClause call.
     */
    public ContactQueryBuilder setExcludedAccounts(List<StringPair> excludedAccounts) {
        this.excludedAccountsTag = excludedAccounts;
        return this;
    }

    /**
     * Stored by reference like the excluded list; its pairs are OR-ed together in toWhereClause.
     */
    public ContactQueryBuilder setAccounts(List<StringPair> includedAccounts) {
        this.includedAccountsTag = includedAccounts;
        return this;
    }

    /**
     * A non-null id overrides every other setting in toWhereClause; pass null to turn the override
     * off again.
     */
    public ContactQueryBuilder setRowId(Integer rowId) {
        this.rowIdTag = rowId;
        return this;
    }

    public ContactQueryBuilder setMyContactsOnly(boolean onlyMyContacts) {
        myContactsOnlyTag = onlyMyContacts;
        return this;
    }

    public ContactQueryBuilder setExcludeMyContacts(boolean excludeMyContacts) {
        excludeMyContactsTag = excludeMyContacts;
        return this;
    }

    public ContactQueryBuilder setWithSummary(boolean withSummary) {
        withSummaryTag = withSummary;
        return this;
    }

    public ContactQueryBuilder setRequiresSync4(boolean requiresSync4) {
        requiresSync4Tag = requiresSync4;
        return this;
    }

    public ContactQueryBuilder setExcludeReadOnlyGroups(boolean excludeReadOnlyGroups) {
        this.excludeReadOnlyGroups = excludeReadOnlyGroups;
        return this;
    }

    /** "My Contacts" is the custom view that the group lists can leave out. */
    public ContactQueryBuilder setIncludeCustomViews(boolean includeCustomViews) {
        // Inverted: true clears excludeMyContactsTag and false sets it; myContactsOnlyTag is left
        // untouched.
        return setExcludeMyContacts(!includeCustomViews);
    }

    /**
     * Maps the scope to two flags: Private sets both allowed and only; Device clears both; every
     * other scope, including All and Customer, clears allowed and sets only. Only the excluded
     * accounts carry over; included accounts, row ids and the other flags do not.
     */
    public AccountFilter buildOptions() {

        AccountFilter a = AccountFilter.create();

        switch (accountScopeTag) {
            case Private: {
                a.setSmartAccountAllowed(true);
                a.setSmartAccountOnly(true);
            }
                break;
            case Device: {
                a.setSmartAccountAllowed(false);
                a.setSmartAccountOnly(false);
            }
                break;
            default: {
                a.setSmartAccountAllowed(false);
                a.setSmartAccountOnly(true);
            }
                break;
        }

        a.setExcludedAccounts(excludedAccountsTag);

        return a;
    }
}
