/*
 * Maps one row of a contact data cursor into the local data table, and offers delete, query and
 * schema-upgrade helpers on that same table. insertFromCursor reads the row's mimetype and copies
 * only the columns that kind uses. It skips unknown kinds and rows whose key fields are all empty.
 * The delete and query helpers match by raw contact id or by a selection the caller gives, and the
 * queries sort by mimetype. rebuildDataTable recreates the table from the schema and copies the
 * old rows across; upgrade wraps that in one transaction whose failure is logged and rolled back.
 */
package app.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds;

import account.model.DataRow;
import app.db.schema.DataContract;
import app.db.schema.DataContract.DataColumns;
import app.log.CursorColumns;
import app.log.LogBuilder;
import app.log.StringUtils;

public abstract class DataTable {

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first.
     * Returns the new row id, or 0 when nothing was inserted: an unrecognised mimetype, a row
     * whose checked fields are all empty, or a failed insert.
     */
    public static int insertFromCursor(SQLiteDatabase database, Cursor cursor, int rawContactId) {
        // values gains entries only inside a branch whose emptiness test passes, and the size
        // check before the insert relies on that.
        ContentValues values = new ContentValues();
        // Empties the content values to initial state
        values.clear();
        // MIMETYPE
        String mimetype = DataRow.getMimeType(cursor);
        // Each comparison is exact string equality via compareTo == 0. Every branch reads its
        // fields first and fills values only if the kind's test passes.
        if (mimetype.compareTo(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == 0) {
            String prefix = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.PREFIX);
            String givenName = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.GIVEN_NAME);
            String phonticMiddleName = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
            String phonticGivenName = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
            String middleName = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.MIDDLE_NAME);
            String familyName = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.FAMILY_NAME);
            String suffix = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.SUFFIX);
            String phonticFamilyName = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
            // Accepts a name structure that has any information
            if (StringUtils.isNotEmpty(prefix) || StringUtils.isNotEmpty(givenName) ||
                    StringUtils.isNotEmpty(phonticMiddleName) || StringUtils.isNotEmpty(phonticGivenName) ||
                    StringUtils.isNotEmpty(middleName) || StringUtils.isNotEmpty(familyName) ||
                    StringUtils.isNotEmpty(suffix) || StringUtils.isNotEmpty(phonticFamilyName)) {
                // Raw contact id and mimetype are put only after the any-part check. A name row
                // with all eight parts empty therefore leaves values empty and is not inserted.
                values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                // Contact Name
                if (StringUtils.isNotEmpty(prefix)) values.put(CommonDataKinds.StructuredName.PREFIX, prefix);
                // Empty parts are left out of values rather than stored as empty strings, so those
                // columns are simply absent from the insert.
                if (StringUtils.isNotEmpty(givenName)) values.put(CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
                if (StringUtils.isNotEmpty(phonticMiddleName)) {
                    values.put(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phonticMiddleName);
                }
                if (StringUtils.isNotEmpty(phonticGivenName)) {
                    values.put(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phonticGivenName);
                }
                if (StringUtils.isNotEmpty(middleName)) values.put(CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
                if (StringUtils.isNotEmpty(familyName)) values.put(CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
                if (StringUtils.isNotEmpty(suffix)) values.put(CommonDataKinds.StructuredName.SUFFIX, suffix);
                if (StringUtils.isNotEmpty(phonticFamilyName)) {
                    values.put(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phonticFamilyName);
                }
            }
        } else if (mimetype.compareTo(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0) {
            // Only the number decides whether the row is kept; type and label ride along with it.
            String phone = CursorColumns.getStringColumn(cursor, CommonDataKinds.Phone.NUMBER);
            int phoneType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Phone.TYPE);
            String phoneLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Phone.LABEL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(phone)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                if (StringUtils.isNotEmpty(phone)) values.put(CommonDataKinds.Phone.NUMBER, phone);
                // Type and label are stored whenever the number is present; a null label is put as
                // an explicit null value in ContentValues.
                values.put(CommonDataKinds.Phone.TYPE, phoneType);
                values.put(CommonDataKinds.Phone.LABEL, phoneLabel);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0) {
            // Email follows the same shape as phone: the address in DATA decides, and type and
            // label are copied unchanged.
            String email = CursorColumns.getStringColumn(cursor, CommonDataKinds.Email.DATA);
            int emailType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Email.TYPE);
            String emailLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Email.LABEL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(email)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Email.DATA, email);
                values.put(CommonDataKinds.Email.TYPE, emailType);
                values.put(CommonDataKinds.Email.LABEL, emailLabel);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Photo.CONTENT_ITEM_TYPE) == 0) {
            // The three blobs are checked one by one, so the row is kept if any one of them is
            // non-null and non-empty.
            byte[] photo = CursorColumns.getBlobColumn(cursor, CommonDataKinds.Photo.PHOTO);
            byte[] photoSync1 = CursorColumns.getBlobColumn(cursor, CommonDataKinds.Photo.SYNC1);
            byte[] photoSync2 = CursorColumns.getBlobColumn(cursor, CommonDataKinds.Photo.SYNC2);

            if (photo != null && photo.length > 0) {
                // Raw contact id and mimetype are put again in each blob branch. ContentValues.put
                // replaces an existing key, so the repeats leave one entry each. Example: only
                // SYNC2 non-empty gives three entries: raw id, mimetype and SYNC2.
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Photo.PHOTO, photo);
            }
            if (photoSync1 != null && photoSync1.length > 0) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Photo.SYNC1, photoSync1);
            }
            if (photoSync2 != null && photoSync2.length > 0) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Photo.SYNC2, photoSync2);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Organization.CONTENT_ITEM_TYPE) == 0) {
            // ORGANIZATION
            String organization = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.COMPANY);
            String jobDescription = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.JOB_DESCRIPTION);
            String title = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.TITLE);
            String department = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.DEPARTMENT);
            String officeLocation = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.OFFICE_LOCATION);
            String symbol = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.SYMBOL);
            String phonetic = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.PHONETIC_NAME);
            // Type and label are not part of the any-field test below, so an organization with
            // only a type set is dropped.
            int organizationType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Organization.TYPE);
            String organizationLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Organization.LABEL);
            // Accepts an organization structure that has any information
            if (StringUtils.isNotEmpty(organization) || StringUtils.isNotEmpty(jobDescription) ||
                    StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(department) ||
                    StringUtils.isNotEmpty(officeLocation) || StringUtils.isNotEmpty(symbol) ||
                    StringUtils.isNotEmpty(phonetic)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                if (StringUtils.isNotEmpty(organization)) values.put(CommonDataKinds.Organization.COMPANY, organization);
                if (StringUtils.isNotEmpty(jobDescription)) {
                    values.put(CommonDataKinds.Organization.JOB_DESCRIPTION, jobDescription);
                }
                if (StringUtils.isNotEmpty(title)) values.put(CommonDataKinds.Organization.TITLE, title);
                if (StringUtils.isNotEmpty(department)) values.put(CommonDataKinds.Organization.DEPARTMENT, department);
                if (StringUtils.isNotEmpty(officeLocation)) {
                    values.put(CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation);
                }
                if (StringUtils.isNotEmpty(symbol)) values.put(CommonDataKinds.Organization.SYMBOL, symbol);
                if (StringUtils.isNotEmpty(phonetic)) values.put(CommonDataKinds.Organization.PHONETIC_NAME, phonetic);
                // Once the row is accepted, type and label are put even when empty, unlike the
                // seven text fields above.
                values.put(CommonDataKinds.Organization.TYPE, organizationType);
                values.put(CommonDataKinds.Organization.LABEL, organizationLabel);
            }
        } else if (mimetype.compareTo("vnd.android.cursor.item/vnd.smartphonebook.orgim") == 0) {
            // This custom mimetype is read through the IM columns, and the same literal is written
            // back as the stored mimetype, so it is kept as is.
            String im = CursorColumns.getStringColumn(cursor, CommonDataKinds.Im.DATA);
            int imType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Im.TYPE);
            String imLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Im.LABEL);
            // Protocol is read as an int and custom protocol as a string; both are stored with the
            // row whenever the IM data is non-empty.
            int imProtocol = CursorColumns.getIntColumn(cursor, CommonDataKinds.Im.PROTOCOL);
            String imCustomProtocol = CursorColumns.getStringColumn(cursor, CommonDataKinds.Im.CUSTOM_PROTOCOL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(im)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/vnd.smartphonebook.orgim");
                values.put(CommonDataKinds.Im.DATA, im);
                values.put(CommonDataKinds.Im.TYPE, imType);
                values.put(CommonDataKinds.Im.LABEL, imLabel);
                values.put(CommonDataKinds.Im.PROTOCOL, imProtocol);
                values.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, imCustomProtocol);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) == 0) {
            // NICKNAME
            String nickName = CursorColumns.getStringColumn(cursor, CommonDataKinds.Nickname.NAME);
            // Nickname type and label are copied only when the name itself is non-empty.
            int nickNameType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Nickname.TYPE);
            String nickNameLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Nickname.LABEL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(nickName)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Nickname.NAME, nickName);
                values.put(CommonDataKinds.Nickname.TYPE, nickNameType);
                values.put(CommonDataKinds.Nickname.LABEL, nickNameLabel);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Note.CONTENT_ITEM_TYPE) == 0) {
            // NOTE
            String note = CursorColumns.getStringColumn(cursor, CommonDataKinds.Note.NOTE);
            // Ignores empty data
            if (StringUtils.isNotEmpty(note)) {
                // A note has no type or label, so an accepted note row holds exactly three values:
                // raw contact id, mimetype and the text.
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Note.NOTE, note);
            }
        } else if (mimetype.compareTo(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
            // STRUCTURED POSTAL ADDRESS
            String address = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.STREET);
            // Seven address parts are read, and any one being non-empty is enough to keep the row.
            String poBox = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.POBOX);
            String neighborhood = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
            String city = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.CITY);
            String region = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.REGION);
            String postcode = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.POSTCODE);
            String country = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.COUNTRY);
            // As for organization, type and label do not count toward keeping an address.
            int addressType = CursorColumns.getIntColumn(cursor, CommonDataKinds.StructuredPostal.TYPE);
            String addressLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.StructuredPostal.LABEL);
            // Accepts a postal address that has any information
            if (StringUtils.isNotEmpty(address) || StringUtils.isNotEmpty(poBox) ||
                    StringUtils.isNotEmpty(neighborhood) || StringUtils.isNotEmpty(city) ||
                    StringUtils.isNotEmpty(region) || StringUtils.isNotEmpty(postcode) ||
                    StringUtils.isNotEmpty(country)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                if (StringUtils.isNotEmpty(address)) values.put(CommonDataKinds.StructuredPostal.STREET, address);
                if (StringUtils.isNotEmpty(poBox)) values.put(CommonDataKinds.StructuredPostal.POBOX, poBox);
                if (StringUtils.isNotEmpty(neighborhood)) {
                    values.put(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
                }
                if (StringUtils.isNotEmpty(city)) values.put(CommonDataKinds.StructuredPostal.CITY, city);
                if (StringUtils.isNotEmpty(region)) values.put(CommonDataKinds.StructuredPostal.REGION, region);
                if (StringUtils.isNotEmpty(postcode)) values.put(CommonDataKinds.StructuredPostal.POSTCODE, postcode);
                if (StringUtils.isNotEmpty(country)) values.put(CommonDataKinds.StructuredPostal.COUNTRY, country);
                values.put(CommonDataKinds.StructuredPostal.TYPE, addressType);
                values.put(CommonDataKinds.StructuredPostal.LABEL, addressLabel);
            }
        } else if (mimetype.compareTo(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) == 0) {
            // GROUP MEMBERSHIP
            String groupRowId = CursorColumns.getStringColumn(cursor, CommonDataKinds.GroupMembership.GROUP_ROW_ID);
            // Ignores empty data
            if (StringUtils.isNotEmpty(groupRowId)) {
                // The group row id is read and stored as a string; an empty value means no
                // membership row is written.
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupRowId);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Website.CONTENT_ITEM_TYPE) == 0) {
            // WEBSITE
            String website = CursorColumns.getStringColumn(cursor, CommonDataKinds.Website.URL);
            // The URL alone decides; type and label are copied only when it is non-empty.
            int websiteType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Website.TYPE);
            String websiteLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Website.LABEL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(website)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Website.URL, website);
                values.put(CommonDataKinds.Website.TYPE, websiteType);
                values.put(CommonDataKinds.Website.LABEL, websiteLabel);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Event.CONTENT_ITEM_TYPE) == 0) {
            // EVENT
            String date = CursorColumns.getStringColumn(cursor, CommonDataKinds.Event.START_DATE);
            // The start date is kept as the text read from the cursor, without parsing.
            int eventType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Event.TYPE);
            String eventLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Event.LABEL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(date)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Event.START_DATE, date);
                values.put(CommonDataKinds.Event.TYPE, eventType);
                values.put(CommonDataKinds.Event.LABEL, eventLabel);
            }
        } else if (mimetype.compareTo(CommonDataKinds.Relation.CONTENT_ITEM_TYPE) == 0) {
            // RELATION
            String relation = CursorColumns.getStringColumn(cursor, CommonDataKinds.Relation.NAME);
            // The relation name alone decides; type and label follow it.
            int relationType = CursorColumns.getIntColumn(cursor, CommonDataKinds.Relation.TYPE);
            String relationLabel = CursorColumns.getStringColumn(cursor, CommonDataKinds.Relation.LABEL);
            // Ignores empty data
            if (StringUtils.isNotEmpty(relation)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Relation.NAME, relation);
                values.put(CommonDataKinds.Relation.TYPE, relationType);
                values.put(CommonDataKinds.Relation.LABEL, relationLabel);
            }
        } else if (mimetype.compareTo("vnd.android.cursor.item/vnd.smartphonebook.org") == 0) {
            // This custom mimetype is read by the generic column names data1 to data6. Each
            // non-empty value goes back under the same name, so the stored row keeps the source's
            // layout position for position.
            String orgName = CursorColumns.getStringColumn(cursor, "data1");
            String orgDepartment = CursorColumns.getStringColumn(cursor, "data2");
            String orgJobTitle = CursorColumns.getStringColumn(cursor, "data3");
            String orgOfficeLocation = CursorColumns.getStringColumn(cursor, "data4");
            String orgSymbol = CursorColumns.getStringColumn(cursor, "data5");
            String orgPhonetic = CursorColumns.getStringColumn(cursor, "data6");
            // Ignores empty data
            if (StringUtils.isNotEmpty(orgName) || StringUtils.isNotEmpty(orgDepartment) ||
                    StringUtils.isNotEmpty(orgJobTitle) || StringUtils.isNotEmpty(orgOfficeLocation) ||
                    StringUtils.isNotEmpty(orgSymbol) || StringUtils.isNotEmpty(orgPhonetic)) {
                values.put(DataColumns.RAW_CONTACT_ID.getColumnName(), rawContactId);
                values.put(DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/vnd.smartphonebook.org");
                if (StringUtils.isNotEmpty(orgName)) values.put("data1", orgName);
                if (StringUtils.isNotEmpty(orgDepartment)) values.put("data2", orgDepartment);
                if (StringUtils.isNotEmpty(orgJobTitle)) values.put("data3", orgJobTitle);
                if (StringUtils.isNotEmpty(orgOfficeLocation)) values.put("data4", orgOfficeLocation);
                if (StringUtils.isNotEmpty(orgSymbol)) values.put("data5", orgSymbol);
                if (StringUtils.isNotEmpty(orgPhonetic)) values.put("data6", orgPhonetic);
            }
        }

        // Starting at 0 makes the result 0 when no insert runs.
        long id = 0;
        // An empty values means no branch accepted the row, which keeps unknown mimetypes and
        // all-empty rows out of the table.
        if (values.size() > 0) {
            // SQLiteDatabase.insert returns -1 on failure, and the check below turns that into 0.
            // Example: an insert returning 42 yields 42, and -1 yields 0.
            id = database.insert(DataContract.getTableName(), null, values);
        }
        // Returns the new generated id with type int
        return id > 0 ? (int) id : 0;
    }

    /**
     * Deletes every data row of one raw contact and returns how many rows went; 0 if none matched.
     * The int id is appended straight into the where text, so no selection arguments are passed.
     */
    public static int deleteByRawContactId(SQLiteDatabase database, int rawContactId) {
        // Conditions expression
        StringBuilder where = new StringBuilder();
        where.append(DataColumns.RAW_CONTACT_ID.getColumnName());
        where.append(" = ");
        where.append(rawContactId);

        return database.delete(DataContract.getTableName(), where.toString(), null);
    }

    /**
     * A null projection returns every column. Rows of one raw contact come back sorted by mimetype
     * ascending, so rows of the same kind sit together. The caller owns and must close the cursor.
     */
    public static Cursor queryByRawContactId(SQLiteDatabase database, int rawContactId) {
        // Conditions expression
        StringBuilder where = new StringBuilder();
        where.append(DataColumns.RAW_CONTACT_ID.getColumnName());
        where.append(" = ");
        where.append(Integer.toString(rawContactId));

        // Sort order
        StringBuilder order = new StringBuilder();
        order.append(DataColumns.MIMETYPE.getColumnName());
        order.append(" ASC");

        return database.query(DataContract.getTableName(), null, where.toString(), null, null, null, order.toString());
    }

    /**
     * selection is passed as given, with no arguments, so any values must already be in the text;
     * a null selection matches every row. Columns are the schema's full list.
     */
    public static Cursor queryBySelection(SQLiteDatabase database, String selection) {
        // Sort order
        StringBuilder order = new StringBuilder();
        order.append(DataColumns.MIMETYPE.getColumnName());
        order.append(" ASC");

        return database.query(DataContract.getTableName(), DataContract.getColumns(), selection, null, null, null, order.toString());
    }

    /**
     * Same as queryBySelection but with columns the caller chooses; a null projection returns all
     * columns.
     */
    public static Cursor queryColumns(SQLiteDatabase database, String[] projection, String selection) {
        // Sort order
        StringBuilder order = new StringBuilder();
        order.append(DataColumns.MIMETYPE.getColumnName());
        order.append(" ASC");

        return database.query(DataContract.getTableName(), projection, selection, null, null, null, order.toString());
    }

    /**
     * Must run inside a transaction, as upgrade provides. Otherwise a failure between the rename
     * and the final drop would leave the data under the temporary name with each finished
     * statement already committed.
     */
    private static void rebuildDataTable(SQLiteDatabase db) {
        // Name of the current data table
        String dataTableStorage = DataContract.getTableName();
        // The current table is moved aside under a temporary name
        String tempTableName = "temp_" + dataTableStorage;

        // Renaming frees the name for the create statement below; the old rows stay readable under
        // the temp_ name until the copy is done.
        db.execSQL("ALTER TABLE " + dataTableStorage + " RENAME TO " + tempTableName);

        // The new table takes its layout from the schema's create statement, not from the renamed
        // table.
        db.execSQL(DataContract.getCreateTableSql());

        // Copies every column except the user profile flag
        String newColumnNames = StringUtils.removeMatches(StringUtils.join(DataContract.getColumns(), ","),
                "," + DataColumns.IS_USER_PROFILE.getColumnName());
        // The old table keeps the mimetype in 'mimetype_text'
        String oldColumnNames = StringUtils.replaceMatches(newColumnNames,
                DataColumns.MIMETYPE.getColumnName(), "mimetype_text");

        // The two %s slots take the target and source column lists, and rows are read from the
        // renamed table.
        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO ");
        insert.append(dataTableStorage);
        insert.append(" (%s) SELECT %s from ");
        insert.append(tempTableName);

        // Example with schema columns A, M (mimetype) and F (profile flag): the join gives
        // "A,M,F". Removing ",F" leaves "A,M", and the source list becomes "A,mimetype_text". The
        // removal matches a comma before the flag's name, so it relies on the flag not being
        // first.
        db.execSQL(String.format(insert.toString(),
                newColumnNames,
                oldColumnNames));

        // Dropped only after the copy has read its rows.
        db.execSQL("DROP TABLE " + tempTableName);
    }

    /**
     * The version arguments are not read; the same rebuild runs whatever versions are passed.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            rebuildDataTable(db);

            // Marked successful only once the rebuild returned. On any exception, endTransaction
            // rolls back the rename, create and copy together.
            db.setTransactionSuccessful();
            LogBuilder.debug()
                    .withPriority(2)
                    .withTag("DB")
                    .withMessage("### upgrade data table")
                    .log();
        } catch (Exception exc) {
            // Logged and not rethrown, so the caller cannot tell a rolled-back upgrade from a
            // finished one.
            LogBuilder.error()
                    .withPriority(2)
                    .withException("Exception", exc)
                    .log();
        } finally {
            db.endTransaction();
        }
    }

}
