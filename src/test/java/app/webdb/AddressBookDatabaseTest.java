package app.webdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.schema.ContactsContract2;
import app.db.schema.DataContract;
import app.db.upgrade.DataTable;

@RunWith(RobolectricTestRunner.class)
public class AddressBookDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void newDatabaseKeepsSecretContactRows() {
        SQLiteDatabase db = new AddressBookDatabase(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", 7);
        values.put("mimetype", "vnd.android.cursor.item/note");
        values.put("data1", "memo");
        db.insert(DataContract.getTableName(), null, values);

        try (Cursor cursor = DataTable.queryByRawContactId(db, 7)) {
            cursor.moveToFirst();
            assertEquals("memo", cursor.getString(cursor.getColumnIndexOrThrow("data1")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("is_user_profile")));
        }
    }

    /** A version 4 file: the old contacts, groups and original_data tables, and mimetype_text. */
    @Test
    public void upgradeFromVersion4MovesOldTables() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("smartphonebook_address.db"), null);
        old.execSQL(ContactsContract2.getCreateTableSql());
        old.execSQL("CREATE TABLE contacts (custom_ringtone TEXT, times_contacted INTEGER, starred INTEGER,"
                + " account_name TEXT, account_type TEXT, name_raw_contact_id INTEGER)");
        old.execSQL("INSERT INTO contacts VALUES (NULL, 3, 1, 'me', 'local', 42)");
        old.execSQL("CREATE TABLE groups (_id INTEGER)");
        old.execSQL("CREATE TABLE agg_exceptions (_id INTEGER)");
        old.execSQL(DataContract.getCreateTableSql().replace(", is_user_profile INTEGER NOT NULL DEFAULT 0", "")
                .replace("mimetype TEXT", "mimetype_text TEXT"));
        old.execSQL("INSERT INTO data (raw_contact_id, mimetype_text, data1) VALUES (1, 'vnd.android.cursor.item/name', 'Taro')");
        old.execSQL("CREATE TABLE original_data (blood_type TEXT, constellation TEXT, birthday TEXT, secret INTEGER,"
                + " raw_contact_id INTEGER, save_location TEXT, work_assigh TEXT, work_skill TEXT, work_history TEXT,"
                + " camcard_id TEXT, create_user TEXT, create_time TEXT, update_user TEXT, update_time TEXT,"
                + " customer_edit_flg TEXT)");
        old.execSQL("INSERT INTO original_data (blood_type, secret, raw_contact_id, save_location) VALUES ('A', 1, 1, '2')");
        old.setVersion(4);
        old.close();

        SQLiteDatabase db = new AddressBookDatabase(context).getWritableDatabase();

        assertEquals("vnd.android.cursor.item/name", text(db, "SELECT mimetype FROM data WHERE data1 = 'Taro'"));
        assertEquals("A", text(db, "SELECT data3 FROM data WHERE mimetype = 'vnd.android.cursor.item/vnd.smartphonebook.org'"));
        assertEquals("42", text(db, "SELECT contact_id FROM raw_contacts WHERE account_name = 'me'"));
        for (String table : new String[]{"contacts", "groups", "agg_exceptions", "original_data", "temp_data"}) {
            assertNull(table, text(db, "SELECT name FROM sqlite_master WHERE name = '" + table + "'"));
        }
    }
}
