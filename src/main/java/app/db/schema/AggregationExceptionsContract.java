package app.db.schema;

/**
 * The rows that the version 1 upgrade removes once their aggregation exceptions are handed to the
 * contacts provider: the contacts of the raw contacts table.
 */
public abstract class AggregationExceptionsContract {

    public enum AggregationExceptionColumns {
        CONTACT_ID("contact_id");

        private final String name;

        AggregationExceptionColumns(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static String getTableName() {
        return ContactsContract2.getTableName();
    }
}
