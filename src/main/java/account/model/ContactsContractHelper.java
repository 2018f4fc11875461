package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import account.AccountType;
import app.log.BitmapLoader;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.StringUtils;

/**
 * One row of the contacts provider's RawContacts table. The app's own account keeps the server's
 * address id in sync1, the type bits in sync2, the last sync time in sync3 and the edit flag in
 * sync4.
 */
public class ContactsContractHelper {
    public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;

    /** The app's own account type, as the sync adapter and the queries name it. */
    public static final String ACCOUNT_TYPE = "SMART\u30a2\u30c9\u30ec\u30b9\u5e33";

    private final Integer id;
    private final Integer addressId;
    private final String lastSyncTime;

    public ContactsContractHelper(Cursor cursor) {
        this.id = readRawContactId(cursor);
        this.addressId = readAddressId(cursor);
        this.lastSyncTime = readSyncTime(cursor);
    }

    public static ContactsContractHelper fromCursor(Cursor cursor) {
        return new ContactsContractHelper(cursor);
    }

    /** Raw contacts of the app's own account. */
    public static String getBaseSelection() {
        return ContactsContract.RawContacts.ACCOUNT_TYPE + " = '" + ACCOUNT_TYPE + "'";
    }

    public static Integer readRawContactId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.RawContacts._ID);
    }

    public static Integer readContactId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.RawContacts.CONTACT_ID);
    }

    /** The server's address id, 0 when the contact has none. */
    public static Integer readAddressId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.RawContacts.SYNC1);
    }

    public static boolean hasAddress(Cursor cursor) {
        return readAddressId(cursor) > 0;
    }

    public static String readSyncTime(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.RawContacts.SYNC3);
    }

    public static AccountType readAccountType(Cursor cursor) {
        return AccountType.fromCode(CursorColumns.getIntColumn(cursor, ContactsContract.RawContacts.SYNC2));
    }

    /** Account name (first) and type (second). */
    public static StringPair readAccount(Cursor cursor) {
        StringPair account = new StringPair();
        account.setFirst(getAccountName(cursor));
        account.setSecond(getAccountType(cursor));
        return account;
    }

    public static String getAccountName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.RawContacts.ACCOUNT_NAME);
    }

    public static String getAccountType(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.RawContacts.ACCOUNT_TYPE);
    }

    public static boolean isStarred(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.RawContacts.STARRED) == 1;
    }

    public static String getCustomRingtone(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.RawContacts.CUSTOM_RINGTONE);
    }

    /** The values a copy of the raw contact takes into another account. */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.STARRED, isStarred(cursor) ? 1 : 0);
        String ringtone = getCustomRingtone(cursor);
        values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, StringUtils.isNotEmpty(ringtone) ? ringtone : null);
        return values;
    }

    /** Deletes the raw contact as the sync adapter, so that the provider removes it at once. */
    public static void appendDelete(ContactBatch batch, Cursor cursor) {
        appendDelete(batch, readRawContactId(cursor));
    }

    private static void appendDelete(ContactBatch batch, Integer rawContactId) {
        batch.add(ContentProviderOperation.newDelete(BitmapLoader.addSyncAdapterFlag(CONTENT_URI))
                .withSelection(ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)})
                .build());
    }

    public void appendDeleteOperation(ContactBatch batch) {
        appendDelete(batch, this.id);
    }

    public Integer getRawContactId() {
        return id;
    }

    /** The server's address id (sync1), as the queries key the contacts by it. */
    public Integer getContactId() {
        return addressId;
    }

    public Integer getAddressId() {
        return addressId;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }
}
