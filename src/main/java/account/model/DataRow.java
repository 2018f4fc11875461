package account.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import account.AccountType;
import app.log.BitmapLoader;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.StringUtils;

/**
 * One row of the contacts provider's Data table. Subclasses keep their own kind's columns of the
 * row in a private cursor made by projectCursor, and write their changes as ContentProviderOperations.
 */
public class DataRow {
    public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

    /** The projected row, or null for a row that is not stored yet. */
    protected Cursor cursor;
    protected Cursor dataCursor;
    /** True while the row is to be inserted: a null cursor, or one built in memory (is_copy 1). */
    protected boolean isNew;
    protected boolean isInsert;
    protected boolean isCopy;

    public DataRow(Cursor cursor) {
        this.cursor = projectCursor(cursor);
        this.dataCursor = this.cursor;
        this.isNew = cursor == null || CursorColumns.getIntColumn(cursor, "is_copy") == 1;
        this.isInsert = this.isNew;
        this.isCopy = this.isNew;
    }

    /** Keeps the columns of this kind of row; the base row keeps the cursor as given. */
    protected Cursor projectCursor(Cursor cursor) {
        return cursor;
    }

    public int getId() {
        return getRowId(cursor);
    }

    /** Called for a row with nothing to write: the stored row is left as it is. */
    public void addNoOp(ContactBatch batch) {
    }

    /** Deletes the stored row; a row that is not stored yet queues nothing. */
    public void addDeleteOperation(ContactBatch batch) {
        if (batch == null || isNew || cursor == null) {
            return;
        }
        batch.add(ContentProviderOperation.newDelete(CONTENT_URI).withSelection("_id = ?", new String[]{String.valueOf(getRowId(cursor))}).build());
    }

    public static int getRowId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.Data._ID);
    }

    public static String getMimeType(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Data.MIMETYPE);
    }

    public static int getContactId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.Data.CONTACT_ID);
    }

    public static Integer getRawContactId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.Data.RAW_CONTACT_ID);
    }

    public static Integer readRawGroupId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
    }

    public static String getAccountName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.RawContacts.ACCOUNT_NAME);
    }

    public static String getAccountType(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.RawContacts.ACCOUNT_TYPE);
    }

    /** The type bits that the app's own account keeps in data_sync1. */
    public static AccountType getDbType(Cursor cursor) {
        return AccountType.fromCode(CursorColumns.getIntColumn(cursor, ContactsContract.Data.SYNC1));
    }

    public static String getDisplayName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Data.DISPLAY_NAME);
    }

    public static String getSortKey(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.SORT_KEY_PRIMARY);
    }

    public static Bitmap readPhoto(Context context, Cursor cursor) {
        return loadBitmap(context, CursorColumns.getStringColumn(cursor, ContactsContract.Data.PHOTO_URI));
    }

    public static Bitmap readThumbnail(Context context, Cursor cursor) {
        return loadBitmap(context, CursorColumns.getStringColumn(cursor, ContactsContract.Data.PHOTO_THUMBNAIL_URI));
    }

    private static Bitmap loadBitmap(Context context, String uri) {
        return StringUtils.isNotEmpty(uri) ? BitmapLoader.loadBitmap(context, Uri.parse(uri)) : null;
    }
}
