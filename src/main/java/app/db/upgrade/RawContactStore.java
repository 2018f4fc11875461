/*
 * Small helpers for the raw-contact table named by ContactsContract2: insert one row built from a
 * contacts cursor, delete a row by id, and run two kinds of query. Each method works directly on
 * the given SQLiteDatabase with no transaction of its own.
 */
package app.db.upgrade;

import account.model.ContactsContractHelper;

import app.db.schema.ContactsContract2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class RawContactStore {
    /**
     * Reads the cursor's current row through ContactsContractHelper and inserts it with
     * TIMES_CONTACTED reset to 0. It returns the new row id narrowed to int, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public static int insertRawContact(SQLiteDatabase db, Cursor contactCursor) {
        ContentValues rawContactValues = new ContentValues();

        rawContactValues.clear();
        rawContactValues.put(ContactsContract2.ContactsColumns.CONTACT_ID.getColumnName(), ContactsContractHelper.readContactId(contactCursor));
        rawContactValues.put(ContactsContract2.ContactsColumns.TIMES_CONTACTED.getColumnName(), 0);
        rawContactValues.put(ContactsContract2.ContactsColumns.STARRED.getColumnName(), Boolean.valueOf(ContactsContractHelper.isStarred(contactCursor)));
        rawContactValues.put(ContactsContract2.ContactsColumns.CUSTOM_RINGTONE.getColumnName(), ContactsContractHelper.getCustomRingtone(contactCursor));
        rawContactValues.put(ContactsContract2.ContactsColumns.ACCOUNT_NAME.getColumnName(), ContactsContractHelper.getAccountName(contactCursor));
        rawContactValues.put(ContactsContract2.ContactsColumns.ACCOUNT_TYPE.getColumnName(), ContactsContractHelper.getAccountType(contactCursor));

        return (int) db.insert(ContactsContract2.getTableName(), null, rawContactValues);
    }

    /**
     * Matches the ID column, not CONTACT_ID, against contactId and returns the number of rows
     * deleted.
     */
    public static int deleteByContactId(SQLiteDatabase db, int contactId) {
        return db.delete(
                ContactsContract2.getTableName(),
                ContactsContract2.ContactsColumns.ID.getColumnName() + " = " + contactId,
                null);
    }

    /**
     * Unlike deleteByContactId, this filters on the CONTACT_ID column and returns all columns.
     */
    public static Cursor queryByContactId(SQLiteDatabase db, int contactId) {
        return db.query(ContactsContract2.getTableName(),
                null,
                ContactsContract2.ContactsColumns.CONTACT_ID.getColumnName() + " = " + Integer.toString(contactId),
                null, null, null, null);
    }

    /**
     * Uses the table's fixed projection and passes selection with no arguments; a null selection
     * returns every row.
     */
    public static Cursor queryWithSelection(SQLiteDatabase db, String selection) {
        String[] projection = ContactsContract2.getProjection();

        return db.query(
                ContactsContract2.getTableName(),
                projection,
                selection,
                null, null, null, null);
    }
}
