/*
 * Describes the data table as an ordered column enum that yields both the column-name array and
 * the CREATE TABLE statement. It also offers cursor helpers that read a row's raw contact id, MIME
 * type and account through CursorColumns lookups by column name.
 */
package app.db.schema;

import android.database.Cursor;

import account.model.StringPair;
import app.log.CursorColumns;

/**
 * The data table of the app's own database (smartphonebook_address.db): one row per piece of a
 * secret contact or of the profile, in the columns of ContactsContract.Data.
 */
public abstract class DataContract {

    /**
     * The constants' order is the column order in getColumns() and in the created table. DATA15
     * and the two sync columns are BLOB, and the other data columns are TEXT.
     */
    public enum DataColumns {
        ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
        RAW_CONTACT_ID("raw_contact_id", "INTEGER"),
        MIMETYPE("mimetype", "TEXT"),
        DATA1("data1", "TEXT"),
        DATA2("data2", "TEXT"),
        DATA3("data3", "TEXT"),
        DATA4("data4", "TEXT"),
        DATA5("data5", "TEXT"),
        DATA6("data6", "TEXT"),
        DATA7("data7", "TEXT"),
        DATA8("data8", "TEXT"),
        DATA9("data9", "TEXT"),
        DATA10("data10", "TEXT"),
        DATA11("data11", "TEXT"),
        DATA12("data12", "TEXT"),
        DATA13("data13", "TEXT"),
        DATA14("data14", "TEXT"),
        DATA15("data15", "BLOB"),
        DATA_SYNC1("data_sync1", "BLOB"),
        DATA_SYNC2("data_sync2", "BLOB"),
        // Stays last: the version 5 upgrade copies every column but this one.
        IS_USER_PROFILE("is_user_profile", "INTEGER NOT NULL DEFAULT 0");

        private final String name;
        private final String type;

        DataColumns(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getColumnName() {
            return name;
        }

        public static Integer getRawContactId(Cursor cursor) {
            return CursorColumns.getIntColumn(cursor, RAW_CONTACT_ID.name);
        }

        public static String getMimeType(Cursor cursor) {
            return CursorColumns.getStringColumn(cursor, MIMETYPE.name);
        }

        /** Account name (first) and type (second) of a ContactsContract.Data row. */
        public static StringPair getAccountKey(Cursor cursor) {
            StringPair account = new StringPair();
            // "account_name" and "account_type" are not among DataColumns, so the cursor passed in
            // must carry them from its own query, not from this table's schema.
            account.setFirst(CursorColumns.getStringColumn(cursor, "account_name"));
            account.setSecond(CursorColumns.getStringColumn(cursor, "account_type"));
            return account;
        }
    }

    public static String getTableName() {
        return "data";
    }

    /**
     * Returns one name per constant in declaration order, 21 in all: _id, raw_contact_id,
     * mimetype, data1 to data15, data_sync1, data_sync2 and is_user_profile.
     */
    public static String[] getColumns() {
        DataColumns[] columns = DataColumns.values();
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getColumnName();
        }
        return names;
    }

    public static String getCreateTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName()).append(" (");
        for (DataColumns column : DataColumns.values()) {
            // The separator goes before every column but the first, giving "(_id INTEGER PRIMARY
            // KEY AUTOINCREMENT, raw_contact_id INTEGER, ...)" with is_user_profile last.
            if (column.ordinal() > 0) {
                sql.append(", ");
            }
            sql.append(column.name).append(' ').append(column.type);
        }
        return sql.append(')').toString();
    }
}
