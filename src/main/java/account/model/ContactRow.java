/*
 * Reads contact-level columns such as id, starring, custom ringtone, photos, names and sort key
 * from a Contacts cursor through static helpers, and wraps one contact as an editable row that
 * turns local edits into batched ContentProviderOperation entries. The constructor snapshots the
 * source row into a private one-row cursor and seeds the editable starred and ringtone fields from
 * it; the setters change only those fields. buildUpdateValues compares the fields with the
 * snapshot, and appendSaveOperations or appendUpdateOperations add a raw-contact operation, a
 * ringtone update on the aggregate contact row and, for saves, ContactsUtil's own operation to a
 * ContactBatch.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import app.log.BitmapLoader;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.StringUtils;

public class ContactRow {
    public static final Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
    public static final Uri contentFilterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;

    public static int getId(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, BaseColumns._ID);
    }

    public static String getCustomRingtone(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.CUSTOM_RINGTONE);
    }

    /**
     * Resolves the stored ringtone URI through RingtoneManager and returns its display title; an
     * empty column, or a URI that RingtoneManager cannot turn into a Ringtone, yields "" rather
     * than null.
     */
    public static String getRingtoneTitle(Context context, Cursor cursor) {
        String ringtoneStr = CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.CUSTOM_RINGTONE);
        if (StringUtils.isNotEmpty(ringtoneStr)) {
            Uri ringtoneUri = Uri.parse(ringtoneStr);

            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);

            if (ringtone != null) {
                return ringtone.getTitle(context);
            }
        }
        return "";
    }

    public static boolean hasPhoneNumber(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.Contacts.HAS_PHONE_NUMBER) == 1;
    }

    public static boolean isStarred(Cursor cursor) {
        return CursorColumns.getIntColumn(cursor, ContactsContract.Contacts.STARRED) == 1;
    }

    /**
     * Decodes the full-size photo from PHOTO_URI via BitmapLoader; returns null when the column is
     * empty, so callers must handle a contact without a photo.
     */
    public static Bitmap getPhoto(Context context, Cursor cursor) {
        String photoStr = CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.PHOTO_URI);
        if (StringUtils.isNotEmpty(photoStr)) {
            Uri photoUri = Uri.parse(photoStr);

            return BitmapLoader.loadBitmap(context, photoUri);
        }

        return null;
    }

    public static String getPhoneticName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.PHONETIC_NAME);
    }

    public static String getDisplayName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.DISPLAY_NAME);
    }

    public static String getSortKey(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.SORT_KEY_PRIMARY);
    }

    public static Bitmap getPhotoThumbnail(Context context, Cursor cursor) {
        String photoStr = CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        if (StringUtils.isNotEmpty(photoStr)) {
            Uri photoUri = Uri.parse(photoStr);

            return BitmapLoader.loadBitmap(context, photoUri);
        }

        return null;
    }

    /**
     * Copies the current row's id, photo URI, starred flag and ringtone into a standalone one-row
     * MatrixCursor, so the row keeps its unedited values even after the caller moves or closes the
     * source cursor. A null source gives null, which marks a new contact.
     */
    private static Cursor copyRow(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        MatrixCursor copy = new MatrixCursor(new String[]{BaseColumns._ID,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.CUSTOM_RINGTONE});

        // _idとphoto, starred, ringtoneのみ
        int id = CursorColumns.getIntColumn(cursor, BaseColumns._ID);
        String photo = CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.PHOTO_URI);
        int starred = CursorColumns.getIntColumn(cursor, ContactsContract.Contacts.STARRED);
        String ringtone = CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.CUSTOM_RINGTONE);

        copy.addRow(new Object[]{
                id,
                photo,
                starred,
                ringtone
        });
        // A new MatrixCursor sits before its first row; without this move every CursorColumns read
        // on the copy would have no current row.
        copy.moveToFirst();

        return copy;
    }

    /**
     * Unedited snapshot from copyRow, read by getId, isStarred and getCustomRingtone; null for a
     * new contact.
     */
    private Cursor cursor;
    /**
     * True when constructed without a cursor; then starred and ringtone are always written and a
     * raw contact is inserted instead of updated.
     */
    private boolean isInsert;
    private boolean starred;
    private String customRingtone;

    /**
     * Passing null creates a new contact. The editable fields start from the source cursor's
     * values, so an untouched row produces no starred or ringtone change.
     */
    public ContactRow(Cursor cursor) {
        this.cursor = ContactRow.copyRow(cursor);
        this.isInsert = cursor == null;
        this.starred = CursorColumns.getIntColumn(cursor, ContactsContract.Contacts.STARRED) == 1;
        this.customRingtone = CursorColumns.getStringColumn(cursor, ContactsContract.Contacts.CUSTOM_RINGTONE);
    }

    /**
     * Collects raw-contact values: starred and ringtone only when inserting or when the edited
     * field differs from the snapshot, account name and type when an account is given, and always
     * an aggregation mode. For example, unstarring a starred contact puts STARRED = 0, while
     * leaving it starred puts nothing for STARRED.
     */
    private ContentValues buildUpdateValues(StringPair account, boolean shouldUpdateAggregate) {
        ContentValues values = new ContentValues();

        if (this.isInsert || ContactRow.isStarred(this.cursor) != this.starred) {
            int starred = this.starred ? 1 : 0;
            values.put(ContactsContract.Contacts.STARRED, starred);
        }

        if (this.isInsert || !this.getCustomRingtone().equals(this.customRingtone)) {
            // An empty edited ringtone is written as null, which clears the custom ringtone
            // instead of storing "".
            String data = StringUtils.isNotEmpty(this.customRingtone) ? this.customRingtone : null;
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, data);
        }

        if (account != null) {
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.getFirst());
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.getSecond());
        }

        // DISABLED keeps the raw contact out of aggregation entirely; SUSPENDED pauses
        // re-aggregation for it.
        if (shouldUpdateAggregate) {//SyncAdapterのときは合算しない
            values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        } else {
            values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
        }

        if (values.size() > 0) {
            return values;
        }

        return null;
    }

    /**
     * Appends this row's save: an insert into RawContacts for a new contact, or an update of every
     * raw contact whose CONTACT_ID equals this contact's id. A null batch or null values append
     * nothing. For sync writes the RawContacts URI first goes through
     * BitmapLoader.addSyncAdapterFlag.
     */
    public void appendSaveOperations(ContactBatch operations, StringPair account, boolean shouldUpdateAggregate) {
        if (operations == null) {
            return;
        }

        ContentValues values = this.buildUpdateValues(account, shouldUpdateAggregate);
        if (values == null) {
            return;
        }

        ContentProviderOperation.Builder builder;

        if (this.isInsert) {
            builder = ContentProviderOperation.newInsert(
                    shouldUpdateAggregate ? BitmapLoader.addSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI) : ContactsContract.RawContacts.CONTENT_URI);
        } else {
            builder = ContentProviderOperation.newUpdate(
                    shouldUpdateAggregate ? BitmapLoader.addSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI) : ContactsContract.RawContacts.CONTENT_URI);

            // Selecting by CONTACT_ID reaches all raw contacts aggregated under this contact, not
            // only one.
            builder.withSelection(ContactsContract.RawContacts.CONTACT_ID + " = " + this.getId(), null);

            if (shouldUpdateAggregate) {
                // Clears DIRTY so this write does not mark the raw contacts as needing another
                // sync.
                builder.withValue(ContactsContract.RawContacts.DIRTY, 0);
            }
        }

        builder.withValues(values);
        operations.add(builder.build());

        if (!this.isInsert) {
            // Existing contacts also get CUSTOM_RINGTONE written on the aggregate Contacts row
            // itself, unconditionally, with the same empty-to-null rule.
            operations.add(ContentProviderOperation.newUpdate(ContactRow.contentUri)
                    .withSelection(BaseColumns._ID + " = " + this.getId(), null)
                    .withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, StringUtils.isNotEmpty(this.customRingtone) ? this.customRingtone : null)
                    .build());
        }

        // Runs last, after the raw-contact operation; a new contact passes null because it has no
        // id yet.
        ContactsUtil.appendSaveOperation(operations, this.isInsert ? null : this.getId());
    }

    /**
     * Copies this row's starred and ringtone edits onto the raw contacts and aggregate row of
     * another contact, sourceId. A null, zero or negative id or a null batch appends nothing. No
     * account is passed, so account columns are not written here, and change detection still
     * compares against this row's own snapshot.
     */
    public void appendUpdateOperations(Integer sourceId, ContactBatch operations, boolean shouldUpdateAggregate) {
        if (sourceId == null || sourceId <= 0 || operations == null) {
            return;
        }
        ContentValues values = this.buildUpdateValues(null, shouldUpdateAggregate);

        if (values == null) {
            return;
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                shouldUpdateAggregate ? BitmapLoader.addSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI) : ContactsContract.RawContacts.CONTENT_URI);
        builder.withSelection(ContactsContract.RawContacts.CONTACT_ID + " = " + sourceId, null);
        if (shouldUpdateAggregate) {
            builder.withValue(ContactsContract.RawContacts.DIRTY, 0);
        }
        builder.withValues(values);

        operations.add(builder.build());

        operations.add(ContentProviderOperation.newUpdate(ContactRow.contentUri)
                .withSelection(BaseColumns._ID + " = " + sourceId, null)
                .withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, StringUtils.isNotEmpty(this.customRingtone) ? this.customRingtone : null)
                .build());
    }

    /**
     * Instance getters read the unedited snapshot, not the pending edits held in the fields.
     */
    public String getCustomRingtone() {
        return ContactRow.getCustomRingtone(this.cursor);
    }

    public String getRingtoneTitle(Context context) { return ContactRow.getRingtoneTitle(context, this.cursor); }

    public int getId() {
        return ContactRow.getId(this.cursor);
    }

    public boolean isStarred() {
        return ContactRow.isStarred(this.cursor);
    }

    /**
     * Only stores the edit; nothing is written until a save or update operation is appended.
     */
    public void setCustomRingtone(String customRingtone) {
        this.customRingtone = customRingtone;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
