/*
 * Reads rows of the contacts provider's Groups table into immutable values and supplies the
 * projection, URIs and selection that a query for them needs. The constructor reads every column
 * through CursorColumns from the cursor's current row, so the cursor must already be positioned.
 * The sync columns carry the server's group id, the type code and the change time. The static
 * getters read a single column without building an object.
 */
package account.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import account.AccountType;
import app.log.CursorColumns;

/**
 * One row of the contacts provider's Groups table. Groups of the app's own account keep the
 * server's group id in sync1, the type code in sync2 and the last change time in sync3.
 */
public class GroupColumns {
    public static final Uri CONTENT_URI = ContactsContract.Groups.CONTENT_URI;
    /**
     * Groups.CONTENT_SUMMARY_URI is the URI that serves SUMMARY_COUNT and SUMMARY_WITH_PHONES, and
     * PROJECTION names both of these columns.
     */
    public static final Uri SUMMARY_CONTENT_URI = ContactsContract.Groups.CONTENT_SUMMARY_URI;

    private static final String[] PROJECTION = new String[]{
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups.ACCOUNT_TYPE,
            ContactsContract.Groups.SUMMARY_COUNT,
            ContactsContract.Groups.SUMMARY_WITH_PHONES,
            ContactsContract.Groups.SYNC1,
            ContactsContract.Groups.SYNC2,
            ContactsContract.Groups.SYNC3
    };

    private final Integer id;
    private final String title;
    private final StringPair account;
    private final int groupId;
    private final int typeCode;
    private final String updatedTime;

    public GroupColumns(Cursor cursor) {
        this.id = readId(cursor);
        this.title = getTitle(cursor);
        this.account = new StringPair();
        this.account.setFirst(getAccountName(cursor));
        this.account.setSecond(getAccountType(cursor));
        // sync1 is read as an int holding the server's group id, and sync2 as the type code that
        // getAccountType resolves.
        this.groupId = CursorColumns.getIntColumn(cursor, ContactsContract.Groups.SYNC1);
        this.typeCode = CursorColumns.getIntColumn(cursor, ContactsContract.Groups.SYNC2);
        this.updatedTime = CursorColumns.getStringColumn(cursor, ContactsContract.Groups.SYNC3);
    }

    public static GroupColumns fromCursor(Cursor cursor) {
        return new GroupColumns(cursor);
    }

    public static String[] getProjection() {
        // A copy is returned so that callers cannot change the shared array used by later queries.
        return PROJECTION.clone();
    }

    /** Groups that are neither deleted nor hidden from the user. */
    public static String getActiveSelection() {
        // Selects rows with DELETED = 0 whose ACCOUNT_TYPE equals
        // ContactsContractHelper.ACCOUNT_TYPE. The value is quoted inline in the SQL text rather
        // than passed as a selection argument.
        return ContactsContract.Groups.DELETED + " = 0 AND " + ContactsContract.Groups.ACCOUNT_TYPE
                + " = '" + ContactsContractHelper.ACCOUNT_TYPE + "'";
    }

    public static Integer readId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.Groups._ID);
    }

    public static String getTitle(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Groups.TITLE);
    }

    public static String getAccountName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Groups.ACCOUNT_NAME);
    }

    public static String getAccountType(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Groups.ACCOUNT_TYPE);
    }

    public Integer getId() {
        return id;
    }

    /** The server's group id. */
    public Integer getGroupId() {
        return groupId;
    }

    public AccountType getAccountType() {
        // The type is resolved from the stored sync2 code on each call, not at construction.
        return AccountType.fromCode(typeCode);
    }

    public StringPair getAccount() {
        return account;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }
}
