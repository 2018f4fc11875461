/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw contacts, data rows, groups and aggregation exceptions in SQLite and answers
 * the URIs that the app uses: contacts (+ /#, /filter/*, /#/photo), raw_contacts (+ /#), data
 * (+ /#, /phones, /emails, /postals, /phones/filter/*), groups (+ /#), groups_summary,
 * aggregation_exceptions, settings (with the device accounts that sync contacts) and syncstate. Each raw contact is its own contact unless a
 * KEEP_TOGETHER exception joins them; the display name comes from the structured name, nickname,
 * organization, phone or e-mail, in that order. Deletes without caller_is_syncadapter only mark
 * rows deleted and dirty. Register it with Robolectric.setupContentProvider(ContactsProviderStub.class,
 * "com.android.contacts").
 */
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ContentProvider backed by one SQLite database. target maps each URI to a table for writes, a
 * view for reads and an id selection, which where and args then merge with the caller's own. Each
 * write ends in changed, which regroups raw contacts, rewrites their names and notifies every
 * top-level URI. applyBatch holds this off through inBatch until the whole batch has run in one
 * transaction. Contact rows are computed by views, and the lookup key is just the contact id as
 * text, unlike the device's provider.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    private static final String NICKNAME = "vnd.android.cursor.item/nickname";
    private static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    private static final String SYNC_COLUMNS = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";
    private static final String DATA_COLUMNS = "d._id AS _id, d.raw_contact_id, d.mimetype, d.is_primary, d.is_super_primary,"
            + " d.data_version, d.data1, d.data2, d.data3, d.data4, d.data5, d.data6, d.data7, d.data8, d.data9,"
            + " d.data10, d.data11, d.data12, d.data13, d.data14, d.data15, d.data_sync1, d.data_sync2,"
            + " d.data_sync3, d.data_sync4, r.account_name, r.account_type, r.data_set, r.sourceid, r.version,"
            + " r.dirty, r.deleted, r.sync1, r.sync2, r.sync3, r.sync4, r.aggregation_mode,"
            + " r.contact_id, c.display_name, c.display_name_alt, c.display_name_source, c.sort_key, c.sort_key_alt,"
            + " c.phonetic_name, c.starred, c.has_phone_number, c.photo_id, c.photo_uri,"
            + " c.photo_thumb_uri, c.custom_ringtone, c.send_to_voicemail, c.times_contacted, c.lookup,"
            + " c.name_raw_contact_id, c.is_user_profile, c.in_visible_group";

    private SQLiteOpenHelper helper;
    private boolean inBatch;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                        + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                        + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                        + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                        + " last_time_contacted INTEGER, pinned INTEGER NOT NULL DEFAULT 0,"
                        + " aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT,"
                        + " display_name_source INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT, sort_key TEXT,"
                        + " sort_key_alt TEXT, " + SYNC_COLUMNS + ")");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
                        + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT,"
                        + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, title TEXT, notes TEXT,"
                        + " system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
                        + " group_is_read_only INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0,"
                        + " auto_add INTEGER NOT NULL DEFAULT 0, " + SYNC_COLUMNS + ")");
                db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
                        + " raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL,"
                        + " UNIQUE (raw_contact_id1, raw_contact_id2))");
                db.execSQL("CREATE TABLE accounts (account_name TEXT, account_type TEXT, data_set TEXT)");
                db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, data_set TEXT, data BLOB)");
                // The contact row is the name raw contact of each aggregate: the best name source, then
                // the lowest id. Deleted raw contacts belong to no contact.
                db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r._id AS name_raw_contact_id,"
                        + " r.display_name, r.display_name_alt, r.display_name_source, r.phonetic_name, r.sort_key,"
                        + " r.sort_key_alt, r.account_name, r.account_type, r.sync1, r.sync2,"
                        + " r.sync3, r.sync4, 0 AS deleted, 0 AS is_user_profile, CAST(r.contact_id AS TEXT) AS lookup,"
                        + " (SELECT MAX(x.starred) FROM raw_contacts x WHERE x.contact_id = r.contact_id AND x.deleted = 0) AS starred,"
                        + " (SELECT MAX(x.send_to_voicemail) FROM raw_contacts x WHERE x.contact_id = r.contact_id AND x.deleted = 0) AS send_to_voicemail,"
                        + " (SELECT SUM(x.times_contacted) FROM raw_contacts x WHERE x.contact_id = r.contact_id AND x.deleted = 0) AS times_contacted,"
                        + " (SELECT MAX(x.pinned) FROM raw_contacts x WHERE x.contact_id = r.contact_id AND x.deleted = 0) AS pinned,"
                        + " (SELECT x.custom_ringtone FROM raw_contacts x WHERE x.contact_id = r.contact_id AND x.deleted = 0"
                        + " AND x.custom_ringtone IS NOT NULL) AS custom_ringtone,"
                        + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id WHERE x.contact_id = r.contact_id"
                        + " AND x.deleted = 0 AND d.mimetype = '" + PHONE + "') AS has_phone_number,"
                        // Visible: in a visible group, or in no group at all.
                        + " NOT EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id"
                        + " WHERE x.contact_id = r.contact_id AND x.deleted = 0 AND d.mimetype = '" + MEMBERSHIP + "')"
                        + " OR EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id"
                        + " JOIN groups g ON g._id = d.data1 WHERE x.contact_id = r.contact_id AND x.deleted = 0"
                        + " AND d.mimetype = '" + MEMBERSHIP + "' AND g.group_visible = 1) AS in_visible_group,"
                        + " p.photo_id, CASE WHEN p.photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/'"
                        + " || r.contact_id || '/photo' END AS photo_uri, CASE WHEN p.photo_id IS NULL THEN NULL"
                        + " ELSE 'content://com.android.contacts/contacts/' || r.contact_id || '/photo' END AS photo_thumb_uri"
                        + " FROM raw_contacts r LEFT JOIN (SELECT x.contact_id AS cid, MIN(d._id) AS photo_id FROM data d"
                        + " JOIN raw_contacts x ON d.raw_contact_id = x._id WHERE x.deleted = 0 AND d.mimetype = '" + PHOTO + "'"
                        + " AND d.data15 IS NOT NULL GROUP BY x.contact_id) p ON p.cid = r.contact_id"
                        + " WHERE r.deleted = 0 AND r._id = (SELECT x._id FROM raw_contacts x WHERE x.contact_id = r.contact_id"
                        + " AND x.deleted = 0 ORDER BY x.display_name_source DESC, x._id LIMIT 1)");
                db.execSQL("CREATE VIEW view_data AS SELECT " + DATA_COLUMNS
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " JOIN view_contacts c ON c._id = r.contact_id WHERE r.deleted = 0");
                db.execSQL("CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT r.contact_id) FROM data d"
                        + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0 AND d.mimetype = '" + MEMBERSHIP + "'"
                        + " AND d.data1 = g._id) AS summ_count, (SELECT COUNT(DISTINCT r.contact_id) FROM data d"
                        + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0 AND d.mimetype = '" + MEMBERSHIP + "'"
                        + " AND d.data1 = g._id AND EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id"
                        + " AND p.mimetype = '" + PHONE + "')) AS summ_phones FROM groups g");
                // Reports 1 for ungrouped_visible and should_sync for every account. The device's
                // provider instead keeps per-account settings rows that can be updated.
                db.execSQL("CREATE VIEW view_settings AS SELECT account_name, account_type, data_set,"
                        + " 1 AS ungrouped_visible, 1 AS should_sync FROM raw_contacts WHERE account_type IS NOT NULL"
                        + " UNION SELECT account_name, account_type, data_set, 1, 1 FROM groups WHERE account_type IS NOT NULL"
                        + " UNION SELECT account_name, account_type, data_set, 1, 1 FROM accounts");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table, view and the selection that a URI stands for. */
    private static final class Target {
        String table;
        String view;
        String where;
        String[] args;

        Target(String table, String view, String where, String... args) {
            this.table = table;
            this.view = view;
            this.where = where;
            this.args = args;
        }
    }

    private Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        String first = p.isEmpty() ? "" : p.get(0);
        String second = p.size() > 1 ? p.get(1) : null;
        switch (first) {
            case "contacts":
                if (second == null) {
                    return new Target("contacts", "view_contacts", null);
                }
                if (second.equals("filter")) {
                    String text = p.size() > 2 ? p.get(2) : "";
                    // Matches the text anywhere in the name, sort key, phone or e-mail. The
                    // device's provider matches the start of name words and of numbers and
                    // addresses instead.
                    return new Target("contacts", "view_contacts", "_id IN (SELECT contact_id FROM view_data WHERE display_name LIKE ?"
                            + " OR sort_key LIKE ? OR (mimetype IN ('" + PHONE + "', '" + EMAIL + "') AND data1 LIKE ?))",
                            "%" + text + "%", "%" + text + "%", "%" + text + "%");
                }
                if (p.size() > 2 && p.get(2).equals("photo")) {
                    return new Target("data", "view_data", "mimetype = '" + PHOTO + "' AND contact_id = ?", second);
                }
                return new Target("contacts", "view_contacts", "_id = ?", second);
            case "raw_contacts":
                return new Target("raw_contacts", "raw_contacts", second == null ? null : "_id = ?", idArgs(second));
            case "data":
                if (second == null) {
                    return new Target("data", "view_data", null);
                }
                String kind = second.equals("phones") ? PHONE : second.equals("emails") ? EMAIL : second.equals("postals") ? POSTAL : null;
                if (kind == null) {
                    return new Target("data", "view_data", "_id = ?", second);
                }
                if (p.size() > 3 && p.get(2).equals("filter")) {
                    return new Target("data", "view_data", "mimetype = '" + kind + "' AND (data1 LIKE ? OR display_name LIKE ?)",
                            "%" + p.get(3) + "%", "%" + p.get(3) + "%");
                }
                return new Target("data", "view_data", p.size() > 2 ? "mimetype = '" + kind + "' AND _id = ?" : "mimetype = '" + kind + "'",
                        idArgs(p.size() > 2 ? p.get(2) : null));
            case "groups":
                return new Target("groups", "groups", second == null ? null : "_id = ?", idArgs(second));
            case "groups_summary":
                return new Target("groups", "view_groups_summary", null);
            case "aggregation_exceptions":
                return new Target("agg_exceptions", "agg_exceptions", null);
            case "settings":
                return new Target(null, "view_settings", null);
            case "syncstate":
                return new Target("syncstate", "syncstate", second == null ? null : "_id = ?", idArgs(second));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] idArgs(String id) {
        return id == null ? new String[0] : new String[]{id};
    }

    private static String where(Target t, String selection) {
        if (t.where == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? t.where : "(" + t.where + ") AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[t.args.length + extra];
        System.arraycopy(t.args, 0, all, 0, t.args.length);
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, all, t.args.length, extra);
        }
        return all;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No READ_CONTACTS permission is checked here or in any write. The device's provider
        // throws SecurityException when the caller lacks the permission.
        Target t = target(uri);
        if (t.view.equals("view_settings")) {
            readAccounts(helper.getWritableDatabase());
        }
        Cursor c = helper.getReadableDatabase().query(t.view, projection, where(t, selection), args(t, selectionArgs),
                null, null, sortOrder);
        // Any change under the authority reaches the cursor, the filter URIs' too.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** Like the device's provider, it knows each device account that syncs contacts. */
    private void readAccounts(SQLiteDatabase db) {
        db.delete("accounts", null, null);
        for (Account account : AccountManager.get(getContext()).getAccounts()) {
            if (ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0) {
                ContentValues v = new ContentValues();
                v.put("account_name", account.name);
                v.put("account_type", account.type);
                db.insert("accounts", null, v);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI. The device's provider gives the ContactsContract directory
        // or item MIME type for each URI it knows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        boolean sync = isSyncAdapter(uri);
        long id;
        switch (t.table) {
            case "raw_contacts":
                if (!sync && !v.containsKey("dirty")) {
                    v.put("dirty", 1);
                }
                id = db.insertOrThrow("raw_contacts", null, v);
                break;
            case "data":
                if (NAME.equals(v.getAsString("mimetype")) && v.getAsString("data1") == null) {
                    v.put("data1", structuredName(v.getAsString("data4"), v.getAsString("data2"), v.getAsString("data5"),
                            v.getAsString("data3"), v.getAsString("data6")));
                }
                id = db.insertOrThrow("data", null, v);
                touchRawContacts(db, "_id = " + v.getAsLong("raw_contact_id"), sync);
                break;
            case "groups":
                if (!sync && !v.containsKey("dirty")) {
                    v.put("dirty", 1);
                }
                id = db.insertOrThrow("groups", null, v);
                break;
            case "agg_exceptions":
                update(uri, values, null, null);
                return uri;
            case "contacts":
                throw new UnsupportedOperationException("Contacts are made by inserting raw contacts");
            default:
                id = db.insertOrThrow(t.table, null, v);
        }
        changed();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean sync = isSyncAdapter(uri);
        String where = where(t, selection);
        String[] args = args(t, selectionArgs);
        int count;
        switch (t.table) {
            case "agg_exceptions":
                // The pair is given in the values; AUTOMATIC (0) removes the rule.
                Long id1 = values.getAsLong("raw_contact_id1");
                Long id2 = values.getAsLong("raw_contact_id2");
                db.delete("agg_exceptions", "(raw_contact_id1 = ? AND raw_contact_id2 = ?) OR (raw_contact_id1 = ? AND raw_contact_id2 = ?)",
                        new String[]{String.valueOf(id1), String.valueOf(id2), String.valueOf(id2), String.valueOf(id1)});
                if (values.getAsInteger("type") != 0) {
                    db.insertOrThrow("agg_exceptions", null, values);
                }
                count = 1;
                break;
            case "contacts":
                // Contact columns are kept on the raw contacts of the aggregate.
                count = db.update("raw_contacts", values, "deleted = 0 AND contact_id IN (SELECT _id FROM view_contacts"
                        + (where == null ? "" : " WHERE " + where) + ")", args);
                break;
            case "raw_contacts":
            case "groups":
                ContentValues v = new ContentValues(values);
                if (!sync && !v.containsKey("dirty")) {
                    v.put("dirty", 1);
                }
                count = db.update(t.table, v, where, args);
                break;
            case "data":
                List<Long> raws = ids(db, "SELECT DISTINCT raw_contact_id FROM view_data" + (where == null ? "" : " WHERE " + where), args);
                count = db.update("data", values, "_id IN (SELECT _id FROM view_data" + (where == null ? "" : " WHERE " + where) + ")", args);
                touchRawContacts(db, "_id IN (" + join(raws) + ")", sync);
                break;
            default:
                count = db.update(t.table, values, where, args);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean sync = isSyncAdapter(uri);
        String where = where(t, selection);
        String[] args = args(t, selectionArgs);
        int count;
        switch (t.table) {
            case "contacts":
                List<Long> contacts = ids(db, "SELECT _id FROM view_contacts" + (where == null ? "" : " WHERE " + where), args);
                count = deleteRawContacts(db, "contact_id IN (" + join(contacts) + ")", null, sync) > 0 ? contacts.size() : 0;
                break;
            case "raw_contacts":
                count = deleteRawContacts(db, where, args, sync);
                break;
            case "groups":
                if (sync) {
                    List<Long> groups = ids(db, "SELECT _id FROM groups" + (where == null ? "" : " WHERE " + where), args);
                    db.delete("data", "mimetype = '" + MEMBERSHIP + "' AND data1 IN (" + join(groups) + ")", null);
                    count = db.delete("groups", "_id IN (" + join(groups) + ")", null);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("deleted", 1);
                    v.put("dirty", 1);
                    count = db.update("groups", v, where, args);
                }
                break;
            case "data":
                List<Long> raws = ids(db, "SELECT DISTINCT raw_contact_id FROM view_data" + (where == null ? "" : " WHERE " + where), args);
                count = db.delete("data", "_id IN (SELECT _id FROM view_data" + (where == null ? "" : " WHERE " + where) + ")", args);
                touchRawContacts(db, "_id IN (" + join(raws) + ")", sync);
                break;
            default:
                count = db.delete(t.table, where, args);
        }
        changed();
        return count;
    }

    private int deleteRawContacts(SQLiteDatabase db, String where, String[] args, boolean sync) {
        if (!sync) {
            ContentValues v = new ContentValues();
            v.put("deleted", 1);
            v.put("dirty", 1);
            return db.update("raw_contacts", v, where, args);
        }
        List<Long> raws = ids(db, "SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where), args);
        String in = join(raws);
        db.delete("data", "raw_contact_id IN (" + in + ")", null);
        db.delete("agg_exceptions", "raw_contact_id1 IN (" + in + ") OR raw_contact_id2 IN (" + in + ")", null);
        return db.delete("raw_contacts", "_id IN (" + in + ")", null);
    }

    /** A data change by the app marks its raw contacts dirty; every change bumps their version. */
    private static void touchRawContacts(SQLiteDatabase db, String where, boolean sync) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1" + (sync ? "" : ", dirty = 1") + " WHERE " + where);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        inBatch = true;
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            inBatch = false;
            changed();
            db.setTransactionSuccessful();
            return results;
        } finally {
            inBatch = false;
            db.endTransaction();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"data15"}, null, null, null);
        try {
            if (!uri.getPath().endsWith("/photo") || !c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "contact-photo-" + uri.getPathSegments().get(1));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c.getBlob(0));
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    /** Recomputes names and aggregates after each write (once per batch), then notifies observers. */
    private void changed() {
        if (inBatch) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        Map<Long, String[]> best = new HashMap<>();
        Map<Long, Integer> sources = new HashMap<>();
        Cursor c = db.rawQuery("SELECT raw_contact_id, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9"
                + " FROM data WHERE mimetype IN (?, ?, ?, ?, ?) ORDER BY is_super_primary DESC, is_primary DESC, _id",
                new String[]{NAME, NICKNAME, ORGANIZATION, PHONE, EMAIL});
        try {
            while (c.moveToNext()) {
                String mime = c.getString(1);
                int source = mime.equals(NAME) ? 40 : mime.equals(NICKNAME) ? 35 : mime.equals(ORGANIZATION) ? 30
                        : mime.equals(PHONE) ? 20 : 10;
                String name = c.getString(2);
                String phonetic = null;
                if (mime.equals(NAME)) {
                    String parts = structuredName(c.getString(5), c.getString(3), c.getString(6), c.getString(4), c.getString(7));
                    name = parts != null ? parts : name;
                    phonetic = join(c.getString(10), c.getString(9), c.getString(8));
                }
                Integer known = sources.get(c.getLong(0));
                if (!isEmpty(name) && (known == null || known < source)) {
                    sources.put(c.getLong(0), source);
                    best.put(c.getLong(0), new String[]{name, phonetic});
                }
            }
        } finally {
            c.close();
        }
        Map<Long, Long> contactIds = aggregate(db);
        for (Map.Entry<Long, Long> e : contactIds.entrySet()) {
            String[] name = best.get(e.getKey());
            ContentValues v = new ContentValues();
            v.put("contact_id", e.getValue());
            String display = name == null ? null : name[0];
            String sortKey = name == null || isEmpty(name[1]) ? display : name[1];
            v.put("display_name", display);
            // The alternative name is the same as the display name. The device's provider puts the
            // family name first in display_name_alt for structured names.
            v.put("display_name_alt", display);
            v.put("display_name_source", name == null ? 0 : sources.get(e.getKey()));
            v.put("phonetic_name", name == null ? null : name[1]);
            v.put("sort_key", sortKey);
            v.put("sort_key_alt", sortKey);
            db.update("raw_contacts", v, "_id = ?", new String[]{String.valueOf(e.getKey())});
        }
        for (String path : new String[]{"contacts", "raw_contacts", "data", "groups", "groups_summary", "aggregation_exceptions"}) {
            getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.contacts/" + path), null);
        }
    }

    /** Each raw contact is a contact of its own, except those that KEEP_TOGETHER rules join. */
    private static Map<Long, Long> aggregate(SQLiteDatabase db) {
        // Only KEEP_TOGETHER rules join raw contacts here. The device's provider also merges raw
        // contacts on its own when their names, phones or e-mails match.
        Map<Long, Long> parent = new HashMap<>();
        for (Long id : ids(db, "SELECT _id FROM raw_contacts ORDER BY _id", null)) {
            parent.put(id, id);
        }
        Cursor c = db.rawQuery("SELECT raw_contact_id1, raw_contact_id2 FROM agg_exceptions WHERE type = 1", null);
        try {
            while (c.moveToNext()) {
                Long a = root(parent, c.getLong(0));
                Long b = root(parent, c.getLong(1));
                if (a != null && b != null && !a.equals(b)) {
                    parent.put(Math.max(a, b), Math.min(a, b));
                }
            }
        } finally {
            c.close();
        }
        Map<Long, Long> result = new HashMap<>();
        for (Long id : parent.keySet()) {
            result.put(id, root(parent, id));
        }
        return result;
    }

    private static Long root(Map<Long, Long> parent, long id) {
        Long r = parent.get(id);
        while (r != null && !r.equals(parent.get(r))) {
            r = parent.get(r);
        }
        return r;
    }

    /** Name from its parts, family name first when it is written in CJK characters. */
    private static String structuredName(String prefix, String given, String middle, String family, String suffix) {
        boolean cjk = (family != null && !family.isEmpty() && family.charAt(0) >= 0x2E80)
                || (given != null && !given.isEmpty() && given.charAt(0) >= 0x2E80);
        return cjk ? join(prefix, family, middle, given, suffix) : join(prefix, given, middle, family, suffix);
    }

    private static List<Long> ids(SQLiteDatabase db, String sql, String[] args) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static String join(List<Long> ids) {
        StringBuilder b = new StringBuilder();
        for (Long id : ids) {
            b.append(b.length() == 0 ? "" : ",").append(id);
        }
        return b.toString();
    }

    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part)) {
                b.append(b.length() == 0 ? "" : " ").append(part);
            }
        }
        return b.length() == 0 ? null : b.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
