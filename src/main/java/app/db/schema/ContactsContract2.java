/*
 * Describes the raw_contacts table as one ordered enum of column names and SQL types. Both the
 * projection array and the CREATE TABLE statement are generated from it, so a column added to the
 * enum appears in both.
 */
package app.db.schema;

/**
 * The raw contacts table of the app's own database: the contact-level values of each secret
 * contact.
 */
public abstract class ContactsContract2 {

    /**
     * Declaration order matters: values() returns the constants in this order, which fixes each
     * column's index in getProjection() and its position in the created table.
     */
    public enum ContactsColumns {
        ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
        CONTACT_ID("contact_id", "INTEGER"),
        TIMES_CONTACTED("times_contacted", "INTEGER NOT NULL DEFAULT 0"),
        STARRED("starred", "INTEGER NOT NULL DEFAULT 0"),
        CUSTOM_RINGTONE("custom_ringtone", "TEXT"),
        ACCOUNT_NAME("account_name", "TEXT"),
        ACCOUNT_TYPE("account_type", "TEXT");

        private final String name;
        private final String type;

        ContactsColumns(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getColumnName() {
            return name;
        }
    }

    public static String getTableName() {
        return "raw_contacts";
    }

    public static String[] getProjection() {
        ContactsColumns[] columns = ContactsColumns.values();
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].getColumnName();
        }
        return names;
    }

    public static String getCreateTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName()).append(" (");
        for (ContactsColumns column : ContactsColumns.values()) {
            // Only the first constant, _id at ordinal 0, gets no leading separator, giving "CREATE
            // TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,
            // ...)".
            if (column.ordinal() > 0) {
                sql.append(", ");
            }
            sql.append(column.name).append(' ').append(column.type);
        }
        return sql.append(')').toString();
    }
}
