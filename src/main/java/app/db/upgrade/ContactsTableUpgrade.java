/*
 * Rebuilds the local contacts table in one SQLite transaction. The current table is renamed aside
 * and recreated from the schema's create statement. It is then refilled from the older "contacts"
 * table, with columns mapped by position, and both source tables are dropped. The nested column
 * enum supplies the older table's column names, so the copy reads the old layout while writing the
 * new one. Any failure rolls the whole step back and is only logged.
 */
package app.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import app.db.schema.ContactsContract2;
import app.log.LogBuilder;
import app.log.StringUtils;

public abstract class ContactsTableUpgrade {

    /**
     * Names of the older table that rows are copied from; used only inside rebuildContactsTable.
     */
    private abstract static class ContactsTable {
        private static String getTableName() {
            return "contacts";
        }

        private static enum ContactsColumn {
            CUSTOM_RINGTONE("custom_ringtone"),
            TIMES_CONTACTED("times_contacted"),
            STARRED("starred"),
            ACCOUNT_NAME("account_name"),
            ACCOUNT_TYPE("account_type"),
            NAME_RAW_CONTACT_ID("name_raw_contact_id");

            private String columnName;

            ContactsColumn(String name) {
                columnName = name;
            }

            private String getColumnName() {
                return columnName;
            }
        }
    }

    private static void rebuildContactsTable(SQLiteDatabase db) {
        // Name of the current contacts table
        String contactsTableStorage = ContactsContract2.getTableName();
        // The current table is moved aside under a temporary name
        String tempTableName = "temp_" + contactsTableStorage;
        // Old table the rows are copied from
        String contactsTableName = ContactsTable.getTableName();

        // Renaming first frees the current name so the create statement below can reuse it; rows
        // in the renamed table are not copied, since the SELECT reads from the older contacts
        // table.
        db.execSQL("ALTER TABLE " + contactsTableStorage + " RENAME TO " + tempTableName);

        db.execSQL(ContactsContract2.getCreateTableSql());

        // Position i here pairs with position i in oldColumnNames, so the older table's
        // name_raw_contact_id feeds the new contact-id column and the other five keep their
        // meaning.
        String[] newColumnNames = new String[]{
                ContactsContract2.ContactsColumns.CONTACT_ID.getColumnName(),
                ContactsContract2.ContactsColumns.TIMES_CONTACTED.getColumnName(),
                ContactsContract2.ContactsColumns.STARRED.getColumnName(),
                ContactsContract2.ContactsColumns.CUSTOM_RINGTONE.getColumnName(),
                ContactsContract2.ContactsColumns.ACCOUNT_NAME.getColumnName(),
                ContactsContract2.ContactsColumns.ACCOUNT_TYPE.getColumnName()
        };

        // Old columns, in the order of the new ones
        String[] oldColumnNames = new String[]{
                ContactsTable.ContactsColumn.NAME_RAW_CONTACT_ID.getColumnName(),
                ContactsTable.ContactsColumn.TIMES_CONTACTED.getColumnName(),
                ContactsTable.ContactsColumn.STARRED.getColumnName(),
                ContactsTable.ContactsColumn.CUSTOM_RINGTONE.getColumnName(),
                ContactsTable.ContactsColumn.ACCOUNT_NAME.getColumnName(),
                ContactsTable.ContactsColumn.ACCOUNT_TYPE.getColumnName()
        };

        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO ");
        insert.append(contactsTableStorage);
        insert.append(" (%s) SELECT %s from ");
        insert.append(contactsTableName);

        // The two comma-joined lists fill the two %s slots, giving INSERT INTO <current table>
        // (new names) SELECT (old names) from contacts.
        db.execSQL(String.format(insert.toString(),
                StringUtils.join(newColumnNames, ","),
                StringUtils.join(oldColumnNames, ",")));

        // Both drops run inside the caller's transaction, so if the copy throws, neither table is
        // removed.
        db.execSQL("DROP TABLE " + tempTableName);
        db.execSQL("DROP TABLE " + contactsTableName);
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            rebuildContactsTable(db);

            // Reached only after every statement in rebuildContactsTable returned; an exception
            // skips it, and endTransaction then rolls back the rename, create, copy and drops
            // together.
            db.setTransactionSuccessful();
            LogBuilder.debug()
                    .withPriority(2)
                    .withTag("DB")
                    .withMessage("### upgrade contacts table")
                    .log();
        } catch (Exception exc) {
            // The exception is logged and not rethrown, so the caller gets no signal that the
            // upgrade rolled back.
            LogBuilder.error()
                    .withPriority(2)
                    .withException("Exception", exc)
                    .log();
        } finally {
            db.endTransaction();
        }
    }

}
