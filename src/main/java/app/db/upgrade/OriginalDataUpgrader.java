/*
 * Moves every row of the legacy original_data table into contact data and then drops that table,
 * all inside one SQLite transaction opened by upgrade. Rows are split by their save_location
 * value. Rows with 2 are copied directly as custom-mimetype rows into the DataContract table
 * through the same database handle. Rows with 1 are written through a ContactBatch against raw
 * contacts: aggregation is suspended first, then ExtendedProfileRow operations are added. Only an
 * old schema version of 4 carries over the nine extra work and audit columns, and a failure is
 * logged with the transaction left unmarked.
 */
package app.db.upgrade;

import account.model.ContactsContractHelper;
import account.model.ExtendedProfileRow;

import app.db.schema.DataContract;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.LogBuilder;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public abstract class OriginalDataUpgrader {
    /**
     * Holds the name and column names of the legacy table being migrated; nothing here touches the
     * database.
     */
    private abstract static class OriginalDataTable {
        private static String getTableName() {
            return "original_data";
        }

        /**
         * Maps each legacy column to its SQL name; code reads columns through getValue, so a
         * constant name and its column string can differ, as ZODIAC does with "constellation".
         */
        private enum OriginalDataColumn {
            BLOOD_TYPE("blood_type"),
            ZODIAC("constellation"),
            BIRTHDAY("birthday"),
            SECRET("secret"),
            RAW_CONTACT_ID("raw_contact_id"),
            SAVE_LOCATION("save_location"),
            WORK_ASSIGH("work_assigh"),
            WORK_SKILL("work_skill"),
            WORK_HISTORY("work_history"),
            CAMCARD_ID("camcard_id"),
            CREATE_USER("create_user"),
            CREATE_TIME("create_time"),
            UPDATE_USER("update_user"),
            UPDATE_TIME("update_time"),
            CUSTOMER_EDIT_FLG("customer_edit_flg");

            private String value;

            OriginalDataColumn(String s) {
                value = s;
            }

            private String getValue() {
                return value;
            }
        }
    }

    /**
     * Runs two passes over original_data, one per save_location value, then drops the table. It
     * relies on the caller's open transaction, since the inserts and the DROP are only kept when
     * that transaction is marked successful. dbVersion is the old schema version, and only the
     * value 4 adds the extra columns.
     */
    private static void migrateRows(Context context, SQLiteDatabase db, int dbVersion) {
        String tableName = DataContract.getTableName();
        // Parameterized filter on save_location; the bound argument picks the pass, "2" for the
        // direct local copy and "1" for the raw-contact path.
        String selection = "(" + OriginalDataTable.OriginalDataColumn.SAVE_LOCATION.getValue() + " = ?)";
        Cursor cursor = db.query(
                OriginalDataTable.getTableName(),
                null,
                selection, new String[]{"2"},
                null, null, null);

        if (cursor != null) {
            // One ContentValues is reused for every row; clearing it per row keeps keys from an
            // earlier row out of the next insert.
            ContentValues values = new ContentValues();

            try {
                while (cursor.moveToNext()) {
                    Integer secret = CursorColumns.getIntColumn(cursor, OriginalDataTable.OriginalDataColumn.SECRET.getValue());
                    String bloodType = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.BLOOD_TYPE.getValue());
                    String zodiac = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.ZODIAC.getValue());
                    Integer rawContactId = CursorColumns.getIntColumn(cursor, OriginalDataTable.OriginalDataColumn.RAW_CONTACT_ID.getValue());
                    String workAssign = null;
                    String workSkill = null;
                    String workHistory = null;
                    String camcardId = null;
                    String createUser = null;
                    String createTime = null;
                    String updateUser = null;
                    String updateTime = null;
                    String customerEditFlg = null;

                    // Only version 4 tables carry the work and audit columns; for any other
                    // version these stay null and are never put into the values below.
                    if (dbVersion == 4) {
                        workAssign = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.WORK_ASSIGH.getValue());
                        workSkill = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.WORK_SKILL.getValue());
                        workHistory = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.WORK_HISTORY.getValue());
                        camcardId = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CAMCARD_ID.getValue());
                        createUser = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CREATE_USER.getValue());
                        createTime = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CREATE_TIME.getValue());
                        updateUser = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.UPDATE_USER.getValue());
                        updateTime = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.UPDATE_TIME.getValue());
                        customerEditFlg = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CUSTOMER_EDIT_FLG.getValue());
                    }

                    values.clear();
                    // The custom row stores secret in data1, zodiac in data2 and blood type in
                    // data3, the same data2/data3 layout ProfileUpgrader writes for the profile.
                    // Example: a version 3 row yields keys data1 to data3 only, while a version 4
                    // row also fills data4 to data12 in column order.
                    values.put("data1", secret);
                    values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/vnd.smartphonebook.org");
                    values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                    values.put("data2", zodiac);
                    values.put("data3", bloodType);

                    if (dbVersion == 4) {
                        values.put("data4", workAssign);
                        values.put("data5", workSkill);
                        values.put("data6", workHistory);
                        values.put("data7", camcardId);
                        values.put("data8", createUser);
                        values.put("data9", createTime);
                        values.put("data10", updateUser);
                        values.put("data11", updateTime);
                        values.put("data12", customerEditFlg);
                    }

                    // The insert result is not checked, so a row that fails to insert does not
                    // stop the loop.
                    db.insert(
                            tableName,
                            null,
                            values);
                }
            } finally {
                // Closing in finally releases the cursor even if a read or insert throws; the
                // exception still reaches upgrade, which then rolls the transaction back.
                cursor.close();
            }
        }

        // Second pass over rows with save_location 1; the variable is reused because the first
        // cursor is already closed.
        cursor = db.query(
                OriginalDataTable.getTableName(),
                null,
                selection, new String[]{"1"},
                null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int secret = CursorColumns.getIntColumn(cursor, OriginalDataTable.OriginalDataColumn.SECRET.getValue());
                    String bloodType = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.BLOOD_TYPE.getValue());
                    String zodiac = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.ZODIAC.getValue());
                    Integer rawContactId = CursorColumns.getIntColumn(cursor, OriginalDataTable.OriginalDataColumn.RAW_CONTACT_ID.getValue());
                    String workAssign = null;
                    String workSkill = null;
                    String workHistory = null;
                    String camcardId = null;
                    String createUser = null;
                    String createTime = null;
                    String updateUser = null;
                    String updateTime = null;
                    String customerEditFlg = null;

                    if (dbVersion == 4) {
                        workAssign = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.WORK_ASSIGH.getValue());
                        workSkill = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.WORK_SKILL.getValue());
                        workHistory = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.WORK_HISTORY.getValue());
                        camcardId = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CAMCARD_ID.getValue());
                        createUser = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CREATE_USER.getValue());
                        createTime = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CREATE_TIME.getValue());
                        updateUser = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.UPDATE_USER.getValue());
                        updateTime = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.UPDATE_TIME.getValue());
                        customerEditFlg = CursorColumns.getStringColumn(cursor, OriginalDataTable.OriginalDataColumn.CUSTOMER_EDIT_FLG.getValue());
                    }

                    // Suspend aggregation of the raw contact before its extended rows are written
                    final ContactBatch contactBatch = new ContactBatch(context);
                    // Targets the raw contact whose id came from the legacy row; longValue unboxes
                    // the Integer read above.
                    final Uri uri = ContentUris.withAppendedId(
                            ContactsContractHelper.CONTENT_URI, rawContactId.longValue());
                    final ContentProviderOperation contentProviderOperation = ContentProviderOperation.newUpdate(
                            uri)
                            .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                                    ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED)
                            .build();
                    contactBatch.add(contentProviderOperation);
                    // This commit runs before any profile operation is queued, so the suspension
                    // is sent on its own.
                    contactBatch.commit();

                    ExtendedProfileRow extendedProfileRow = new ExtendedProfileRow(null);
                    // Only a secret value of 1 sets the flag; 0, 2 or any other number clears it.
                    extendedProfileRow.setFlag(secret == 1);
                    extendedProfileRow.setStarSign(zodiac);
                    extendedProfileRow.setBloodType(bloodType);

                    if (dbVersion == 4) {
                        extendedProfileRow.setWorkAssign(workAssign);
                        extendedProfileRow.setWorkSkill(workSkill);
                        extendedProfileRow.setWorkHistory(workHistory);
                        extendedProfileRow.setCamcardId(camcardId);
                        extendedProfileRow.setCreateUser(createUser);
                        extendedProfileRow.setCreatedAt(createTime);
                        extendedProfileRow.setUpdateUser(updateUser);
                        extendedProfileRow.setUpdatedAt(updateTime);
                        extendedProfileRow.setCustomerEditFlg(customerEditFlg);
                    }

                    // Profile operations for the same raw contact go out in a second commit, so
                    // each legacy row costs two commits.
                    extendedProfileRow.addOperations(contactBatch, rawContactId);
                    contactBatch.commit();
                }
            } finally {
                cursor.close();
            }
        }

        // The DROP sits in the same transaction, so if upgrade never marks it successful the table
        // is kept along with its rows.
        db.execSQL("DROP TABLE " + OriginalDataTable.getTableName());
    }

    /**
     * Entry point for this migration; oldVersion selects the column set and newVersion is not
     * read.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        final int LOG_PRIORITY = 2;

        db.beginTransaction();

        try {
            migrateRows(context, db, oldVersion);
            // Success is marked only after migrateRows returns, so any exception skips this line
            // and endTransaction discards both the inserts and the DROP.
            db.setTransactionSuccessful();

            LogBuilder.debug()
                    .withPriority(LOG_PRIORITY)
                    .withTag("DB")
                    .withMessage("### upgrade original_data table")
                    .log();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the caller sees a normal return even when
            // the migration was rolled back.
            LogBuilder.error()
                    .withPriority(LOG_PRIORITY)
                    .withException("Exception", e)
                    .log();
        } finally {
            db.endTransaction();
        }
    }
}
