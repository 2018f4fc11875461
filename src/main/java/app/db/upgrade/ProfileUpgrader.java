/*
 * Copies the user's own profile from a separate legacy SQLite file into the DataContract table of
 * the main database, then deletes that file and its journal. upgrade opens the legacy file
 * read-only if it exists and runs four copy steps in a fixed order: name, organization,
 * miscellaneous, then contact data. Each step reads the first row of the profile table and/or rows
 * of profile_data and inserts ContactsContract-style rows. Every inserted row carries
 * IS_USER_PROFILE 1, RAW_CONTACT_ID -1 and a mimetype, and a field is only put when
 * StringUtils.isNotEmpty holds for it. An exception during the copy is logged, rolls all inserts
 * back and skips the file deletion.
 */
package app.db.upgrade;

import app.db.schema.DataContract;
import app.log.CursorColumns;
import app.log.LogBuilder;
import app.log.StringUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;

public abstract class ProfileUpgrader {
    /**
     * Legacy table with profile-wide fields; the copy steps only ever read its first row.
     */
    private abstract static class ProfileTable {
        public static String getTableName() {
            return "profile";
        }
    }

    /**
     * Legacy table of typed entries, one per row, told apart by a data_type number.
     */
    private abstract static class ProfileDataTable {
        public static String getTableName() {
            return "profile_data";
        }
    }

    /**
     * Removes the legacy file and its -journal companion from the app's database directory. Each
     * delete is tried only when that file exists, and a failed delete is logged and otherwise
     * ignored.
     */
    private static void deleteDatabaseFiles(Context context) {
        final int LOG_PRIORITY = 2;

        // Must match the name used in openProfileDatabase, or the file deleted here would not be
        // the one that was read.
        final String PROFILE_DB_NAME = "proflile_address.db";
        String dbPath = context.getDatabasePath(PROFILE_DB_NAME).getPath();

        File db = new File(dbPath);

        // File.delete reports failure by returning false, so this case is only logged.
        if (db.exists() && !db.delete()) {
            LogBuilder.error()
                    .withPriority(LOG_PRIORITY)
                    .withMessage("db.delete() failed:")
                    .log();
        }

        File dbJournal = new File(dbPath + "-journal");

        if (dbJournal.exists() && !dbJournal.delete()) {
            LogBuilder.error()
                    .withPriority(LOG_PRIORITY)
                    .withMessage("dbJournal.delete() failed:")
                    .log();
        }
    }

    /**
     * Builds at most one structured-name row from two sources: four name fields from the first
     * profile row, and prefix, suffix and middle name from the first profile_data row of type 7.
     * Example: with only a given name "A" and a middle name "B", one row is inserted holding just
     * GIVEN_NAME and MIDDLE_NAME.
     */
    private static void copyNameData(SQLiteDatabase sourceDb, SQLiteDatabase targetDb) {
        final int PROFILE_DATA_TYPE_NAME = 7;
        String familyName = null;
        String givenName = null;
        String phoneticFamilyName = null;
        String phoneticGivenName = null;
        String prefix = null;
        String middleName = null;
        String suffix = null;

        Cursor cursor = sourceDb.query(ProfileTable.getTableName(),
                null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                familyName = CursorColumns.getStringColumn(cursor, "family_name");
                givenName = CursorColumns.getStringColumn(cursor, "given_name");
                phoneticFamilyName = CursorColumns.getStringColumn(cursor, "phonetic_family");
                phoneticGivenName = CursorColumns.getStringColumn(cursor, "phonetic_given");
            }

            cursor.close();
        }

        // In a type 7 row data1 is the prefix, data2 the suffix and data3 the middle name; any
        // later type 7 rows are ignored.
        cursor = sourceDb.query(ProfileDataTable.getTableName(),
                null, "data_type = " + Integer.toString(PROFILE_DATA_TYPE_NAME), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                prefix = CursorColumns.getStringColumn(cursor, "data1");
                suffix = CursorColumns.getStringColumn(cursor, "data2");
                middleName = CursorColumns.getStringColumn(cursor, "data3");
            }

            cursor.close();
        }

        ContentValues values = new ContentValues();

        // The method returns before writing anything only when isNotEmpty is false for all seven
        // values.
        if (!StringUtils.isNotEmpty(familyName) && !StringUtils.isNotEmpty(givenName) &&
                !StringUtils.isNotEmpty(phoneticFamilyName) && !StringUtils.isNotEmpty(phoneticGivenName) &&
                !StringUtils.isNotEmpty(prefix) && !StringUtils.isNotEmpty(suffix) &&
                !StringUtils.isNotEmpty(middleName)) {
            return;
        }

        values.clear();
        // Every profile row is keyed the same way: flagged as the user profile and attached to raw
        // contact -1 rather than to a real raw contact.
        values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
        values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
        values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/name");

        if (StringUtils.isNotEmpty(familyName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
        }

        if (StringUtils.isNotEmpty(givenName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
        }

        if (StringUtils.isNotEmpty(phoneticFamilyName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
        }

        if (StringUtils.isNotEmpty(phoneticGivenName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
        }

        if (StringUtils.isNotEmpty(prefix)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
        }

        if (StringUtils.isNotEmpty(suffix)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
        }

        if (StringUtils.isNotEmpty(middleName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
        }

        targetDb.insert(DataContract.getTableName(), null, values);
    }

    /**
     * Same pattern as copyNameData for organization data. Company and post come from the first
     * profile row, and department from data1 of the first profile_data row of type 8. At most one
     * organization row results, and none when all three are empty.
     */
    private static void copyOrganizationData(SQLiteDatabase sourceDb, SQLiteDatabase targetDb) {
        final int PROFILE_DATA_TYPE_ORGANIZATION = 8;
        String company = null;
        String jobTitle = null;
        String department = null;

        Cursor cursor = sourceDb.query(ProfileTable.getTableName(),
                null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                company = CursorColumns.getStringColumn(cursor, "company");
                // The legacy "post" column is what becomes the organization TITLE below.
                jobTitle = CursorColumns.getStringColumn(cursor, "post");
            }

            cursor.close();
        }

        cursor = sourceDb.query(ProfileDataTable.getTableName(),
                null, "data_type = " + Integer.toString(PROFILE_DATA_TYPE_ORGANIZATION), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                department = CursorColumns.getStringColumn(cursor, "data1");
            }

            cursor.close();
        }

        ContentValues values = new ContentValues();

        if (!StringUtils.isNotEmpty(company) && !StringUtils.isNotEmpty(jobTitle) &&
                !StringUtils.isNotEmpty(department)) {
            return;
        }

        values.clear();
        values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
        values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
        values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/organization");

        if (StringUtils.isNotEmpty(company)) {
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
        }

        if (StringUtils.isNotEmpty(jobTitle)) {
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
        }

        if (StringUtils.isNotEmpty(department)) {
            values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
        }

        targetDb.insert(DataContract.getTableName(), null, values);
    }

    /**
     * Walks every profile_data row and maps it by data_type. Phone 0, email 1, url 3, IM 4, event
     * 5 and relation 11 each insert one row when data1 is non-empty. Address 2 and country/PO box
     * 10 rows are only collected, then merged into one postal row after the loop. Other data_type
     * values, including 7 and 8 from the name and organization steps, match no case and are
     * skipped.
     */
    private static void copyContactData(Context context, SQLiteDatabase sourceDb, SQLiteDatabase targetDb) {
        final int PROFILE_DATA_TYPE_PHONE = 0;
        final int PROFILE_DATA_TYPE_EMAIL = 1;
        final int PROFILE_DATA_TYPE_ADDRESS = 2;
        final int PROFILE_DATA_TYPE_URL = 3;
        final int PROFILE_DATA_TYPE_IM = 4;
        final int PROFILE_DATA_TYPE_EVENT = 5;
        final int PROFILE_DATA_TYPE_RELATION = 11;
        final int PROFILE_DATA_TYPE_COUNTRY_POBOX = 10;
        // Address parts outlive the loop and each matching row overwrites them, so when several
        // address rows exist the last one read wins for each field.
        int type_id_address = 0;
        String type_name_address = null;
        String pobox_address = null;
        String region_address = null;
        String city_address = null;
        String neighborhood_address = null;
        String postcode_address = null;
        String country_address = null;
        Cursor cursor = sourceDb.query(ProfileDataTable.getTableName(),
                null, null, null, null, null, null);

        if (cursor != null) {
            ContentValues values = new ContentValues();
            // The device's own number is read once, before the loop, to mark the matching phone
            // row; if it is null, no number equals it.
            String phoneNumber;

            try {
                // From API 33 the number comes from the default subscription through
                // SubscriptionManager; earlier versions use TelephonyManager.getLine1Number.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    phoneNumber = subscriptionManager.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId());
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumber = telephonyManager.getLine1Number();
                }
            } catch (RuntimeException e) {
                // Any RuntimeException here, such as a SecurityException when phone permissions
                // are missing, closes the cursor and is rethrown. upgrade then logs it and rolls
                // back the rows the earlier copy steps inserted.
                cursor.close();
                throw e;
            }

            while (cursor.moveToNext()) {
                int dataType = CursorColumns.getIntColumn(cursor, "data_type");
                int typeId = CursorColumns.getIntColumn(cursor, "type_id");
                String typeName = CursorColumns.getStringColumn(cursor, "type_name");

                switch (dataType) {
                    case PROFILE_DATA_TYPE_PHONE:
                        String number = CursorColumns.getStringColumn(cursor, "data1");

                        if (StringUtils.isNotEmpty(number)) {
                            values.clear();

                            // Flag the number that matches the device's own line number
                            if (number.equals(phoneNumber)) {
                                // data14 is set only on the matching number; the test is exact
                                // string equality, so the same number written with other
                                // formatting does not match.
                                values.put("data14", 1);
                            }

                            values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                            values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                            values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/phone_v2");
                            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                            // The legacy typeId and typeName become Phone TYPE and LABEL
                            // unchanged; the other single-row cases do the same with their own
                            // type and label columns.
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeId);
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, typeName);

                            targetDb.insert(DataContract.getTableName(), null, values);
                        }

                        break;
                    case PROFILE_DATA_TYPE_EMAIL:
                        String email = CursorColumns.getStringColumn(cursor, "data1");

                        if (StringUtils.isNotEmpty(email)) {
                            values.clear();
                            values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                            values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                            values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/email_v2");
                            values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
                            values.put(ContactsContract.CommonDataKinds.Email.TYPE, typeId);
                            values.put(ContactsContract.CommonDataKinds.Email.LABEL, typeName);

                            targetDb.insert(DataContract.getTableName(), null, values);
                        }

                        break;
                    case PROFILE_DATA_TYPE_ADDRESS:
                        // An address row supplies type, label, region, city and neighborhood from
                        // data1 to data3, and the postcode from post_code; nothing is inserted
                        // yet.
                        type_id_address = CursorColumns.getIntColumn(cursor, "type_id");
                        type_name_address = CursorColumns.getStringColumn(cursor, "type_name");
                        region_address = CursorColumns.getStringColumn(cursor, "data1");
                        city_address = CursorColumns.getStringColumn(cursor, "data2");
                        neighborhood_address = CursorColumns.getStringColumn(cursor, "data3");
                        postcode_address = CursorColumns.getStringColumn(cursor, "post_code");
                        break;
                    case PROFILE_DATA_TYPE_URL:
                        String url = CursorColumns.getStringColumn(cursor, "data1");

                        if (StringUtils.isNotEmpty(url)) {
                            values.clear();
                            values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                            values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                            values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/website");
                            values.put(ContactsContract.CommonDataKinds.Website.URL, url);
                            values.put(ContactsContract.CommonDataKinds.Website.TYPE, typeId);
                            values.put(ContactsContract.CommonDataKinds.Website.LABEL, typeName);

                            targetDb.insert(DataContract.getTableName(), null, values);
                        }

                        break;
                    case PROFILE_DATA_TYPE_IM:
                        String data = CursorColumns.getStringColumn(cursor, "data1");

                        if (StringUtils.isNotEmpty(data)) {
                            values.clear();
                            values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                            values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                            values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/im");
                            values.put(ContactsContract.CommonDataKinds.Im.DATA, data);
                            // For IM, the legacy type becomes PROTOCOL and the type name becomes
                            // CUSTOM_PROTOCOL.
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, typeId);
                            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, typeName);

                            targetDb.insert(DataContract.getTableName(), null, values);
                        }

                        break;
                    case PROFILE_DATA_TYPE_EVENT:
                        String event = CursorColumns.getStringColumn(cursor, "data1");

                        if (StringUtils.isNotEmpty(event)) {
                            values.clear();
                            values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                            values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                            values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/contact_event");
                            // The event value is stored as START_DATE exactly as read, with no
                            // date parsing.
                            values.put(ContactsContract.CommonDataKinds.Event.START_DATE, event);
                            values.put(ContactsContract.CommonDataKinds.Event.TYPE, typeId);
                            values.put(ContactsContract.CommonDataKinds.Event.LABEL, typeName);

                            targetDb.insert(DataContract.getTableName(), null, values);
                        }

                        break;
                    case PROFILE_DATA_TYPE_RELATION:
                        String name = CursorColumns.getStringColumn(cursor, "data1");

                        if (StringUtils.isNotEmpty(name)) {
                            values.clear();
                            values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                            values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                            values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/relation");
                            values.put(ContactsContract.CommonDataKinds.Relation.NAME, name);
                            values.put(ContactsContract.CommonDataKinds.Relation.TYPE, typeId);
                            values.put(ContactsContract.CommonDataKinds.Relation.LABEL, typeName);

                            targetDb.insert(DataContract.getTableName(), null, values);
                        }

                        break;
                    case PROFILE_DATA_TYPE_COUNTRY_POBOX:
                        // A type 10 row adds country and PO box and also overwrites the address
                        // type and label, so whichever address-related row comes last sets TYPE
                        // and LABEL. Example: an address row with type 1 followed by a country row
                        // with type 2 gives one postal row with TYPE 2.
                        country_address = CursorColumns.getStringColumn(cursor, "data1");
                        pobox_address = CursorColumns.getStringColumn(cursor, "data2");
                        type_id_address = CursorColumns.getIntColumn(cursor, "type_id");
                        type_name_address = CursorColumns.getStringColumn(cursor, "type_name");
                        break;
                }
            }

            // One postal row is written if any of the six address parts is non-empty; type and
            // label alone do not trigger it. With no address rows at all, nothing is written here.
            if (StringUtils.isNotEmpty(region_address) || StringUtils.isNotEmpty(city_address) ||
                    StringUtils.isNotEmpty(neighborhood_address) || StringUtils.isNotEmpty(postcode_address) ||
                    StringUtils.isNotEmpty(country_address) || StringUtils.isNotEmpty(pobox_address)) {
                values.clear();
                values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/postal-address_v2");

                if (StringUtils.isNotEmpty(region_address)) {
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region_address);
                }

                if (StringUtils.isNotEmpty(city_address)) {
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city_address);
                }

                if (StringUtils.isNotEmpty(neighborhood_address)) {
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood_address);
                }

                if (StringUtils.isNotEmpty(postcode_address)) {
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode_address);
                }

                if (StringUtils.isNotEmpty(country_address)) {
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country_address);
                }

                if (StringUtils.isNotEmpty(pobox_address)) {
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox_address);
                }

                // TYPE and LABEL are put unconditionally, so a missing label is written as null
                // and an untouched type as 0.
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type_id_address);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, type_name_address);

                targetDb.insert(DataContract.getTableName(), null, values);
            }

            cursor.close();
        }
    }

    /**
     * Reads only the first profile row and can write up to four separate rows: photo, nickname,
     * note, and a custom-mimetype row for zodiac and blood type. Each of these is skipped when its
     * source is empty.
     */
    private static void copyMiscData(SQLiteDatabase sourceDb, SQLiteDatabase targetDb) {
        Cursor cursor = sourceDb.query(ProfileTable.getTableName(),
                null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                byte[] profileImage = CursorColumns.getBlobColumn(cursor, "image");

                // A null or zero-length image blob produces no photo row.
                if (profileImage != null && profileImage.length > 0) {
                    values.clear();
                    values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                    values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                    values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/photo");
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, profileImage);

                    targetDb.insert(DataContract.getTableName(), null, values);
                }

                String nickname = CursorColumns.getStringColumn(cursor, "nickname");

                if (StringUtils.isNotEmpty(nickname)) {
                    values.clear();
                    values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                    values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                    values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/nickname");
                    values.put(ContactsContract.CommonDataKinds.Nickname.NAME, nickname);

                    targetDb.insert(DataContract.getTableName(), null, values);
                }

                String note = CursorColumns.getStringColumn(cursor, "note");

                if (StringUtils.isNotEmpty(note)) {
                    values.clear();
                    values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                    values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                    values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/note");
                    values.put(ContactsContract.CommonDataKinds.Note.NOTE, note);

                    targetDb.insert(DataContract.getTableName(), null, values);
                }

                String zodiac = CursorColumns.getStringColumn(cursor, "zodiac");
                String bloodType = CursorColumns.getStringColumn(cursor, "blood_type");

                if (StringUtils.isNotEmpty(zodiac) || StringUtils.isNotEmpty(bloodType)) {
                    values.clear();
                    values.put(DataContract.DataColumns.IS_USER_PROFILE.getColumnName(), 1);
                    values.put(DataContract.DataColumns.RAW_CONTACT_ID.getColumnName(), -1);
                    // Same custom mimetype and data2/data3 layout that OriginalDataUpgrader
                    // writes, zodiac in data2 and blood type in data3; data1 is not set here.
                    values.put(DataContract.DataColumns.MIMETYPE.getColumnName(), "vnd.android.cursor.item/vnd.smartphonebook.org");

                    if (StringUtils.isNotEmpty(zodiac)) {
                        values.put("data2", zodiac);
                    }

                    if (StringUtils.isNotEmpty(bloodType)) {
                        values.put("data3", bloodType);
                    }

                    targetDb.insert(DataContract.getTableName(), null, values);
                }
            }

            cursor.close();
        }
    }

    /**
     * Returns null when the legacy file does not exist, which upgrade treats as nothing to import.
     * Otherwise the file is opened read-only, so the copy steps only read it.
     */
    private static SQLiteDatabase openProfileDatabase(Context context) {
        // Must stay identical to the name in deleteDatabaseFiles.
        final String PROFILE_DB_NAME = "proflile_address.db";
        SQLiteDatabase db = null;
        String dbPath = context.getDatabasePath(PROFILE_DB_NAME).getPath();
        File dbFile = new File(dbPath);

        if (dbFile.exists()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        }

        return db;
    }

    /**
     * Entry point; neither oldVersion nor newVersion is read, so the work is the same for any
     * version pair.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        final int LOG_PRIORITY = 2;

        // All inserts from the four copy steps go through db, so they commit or roll back together
        // at endTransaction.
        db.beginTransaction();

        try {
            SQLiteDatabase sourceDb = openProfileDatabase(context);

            if (sourceDb != null) {
                try {
                    // Rows are inserted in this order: name, organization, misc, then contact
                    // data. Only the contact step needs the Context, to read the device number.
                    copyNameData(sourceDb, db);
                    copyOrganizationData(sourceDb, db);
                    copyMiscData(sourceDb, db);
                    copyContactData(context, sourceDb, db);
                } finally {
                    // The source is closed here, before deleteDatabaseFiles removes its file.
                    sourceDb.close();
                }

                LogBuilder.debug()
                        .withPriority(LOG_PRIORITY)
                        .withTag("DB")
                        .withMessage("### upgrade profile DB")
                        .log();
            } else {
                LogBuilder.debug()
                        .withPriority(LOG_PRIORITY)
                        .withTag("DB")
                        .withMessage("### No profile DB")
                        .log();
            }

            // Reached on both branches, so the transaction is committed even when there was no
            // profile file, and the delete step then finds nothing to remove.
            db.setTransactionSuccessful();
            // Runs after success is marked but before endTransaction commits; an exception from a
            // copy step never reaches this line, so the legacy file survives a failed run.
            deleteDatabaseFiles(context);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers get a normal return with
            // nothing imported.
            LogBuilder.error()
                    .withPriority(LOG_PRIORITY)
                    .withException("Exception", e)
                    .log();
        } finally {
            db.endTransaction();
        }
    }
}
