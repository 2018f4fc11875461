/*
 * Seeds the contacts provider with raw contacts, their data rows and groups, all under one fixed
 * Google account. start registers ContactsProviderStub at the contacts authority, grants read and
 * write contacts permissions, and initializes ContactsManager, so it has to run before the add
 * methods. The add methods then insert through the application's content resolver and return the
 * new row ids, parsed from the inserted uris.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.data.ContactsManager;
import stubs.ContactsProviderStub;

/** A device whose contacts provider is the stand-in, with contacts and groups of one Google account. */
public final class DeviceContacts {

    /**
     * Every raw contact and group added here uses this name and type. Tests count rows against
     * ACCOUNT_NAME to find the contact's own account.
     */
    public static final String ACCOUNT_NAME = "user@example.com";
    public static final String ACCOUNT_TYPE = "com.google";

    private DeviceContacts() {
    }

    /**
     * Returns the application so callers can use it right away.
     */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        return app;
    }

    /**
     * The id is the uri's last path segment parsed as a long. A non-numeric segment throws
     * NumberFormatException.
     */
    private static long insert(Uri uri, ContentValues values) {
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /**
     * Returns the new group's id, which can be passed as addContact's groupId.
     */
    public static long addGroup(String title) {
        ContentValues group = new ContentValues();
        group.put("title", title);
        group.put("account_name", ACCOUNT_NAME);
        group.put("account_type", ACCOUNT_TYPE);
        return insert(ContactsContract.Groups.CONTENT_URI, group);
    }

    /** One data row of the raw contact, its value in the given column. */
    static void addData(long raw, String mimetype, String column, Object value) {
        ContentValues data = new ContentValues();
        data.put("raw_contact_id", raw);
        data.put("mimetype", mimetype);
        // A Long is stored as a number, and any other value is cast to String. An Integer would
        // therefore throw ClassCastException. Group ids from addContact reach here as Long.
        if (value instanceof Long) {
            data.put(column, (Long) value);
        } else {
            data.put(column, (String) value);
        }
        insert(ContactsContract.Data.CONTENT_URI, data);
    }

    /** A contact named by its given name; mail and group are left out when null. */
    public static long addContact(String name, String mail, Long groupId) {
        ContentValues raw = new ContentValues();
        raw.put("account_name", ACCOUNT_NAME);
        raw.put("account_type", ACCOUNT_TYPE);
        // The raw contact is inserted first because its id keys every data row.
        long rawId = insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        // The name goes only into data2, the given-name column of a structured name. The
        // display-name column data1 is left unset.
        addData(rawId, "vnd.android.cursor.item/name", "data2", name);
        if (mail != null) {
            addData(rawId, "vnd.android.cursor.item/email_v2", "data1", mail);
        }
        if (groupId != null) {
            addData(rawId, "vnd.android.cursor.item/group_membership", "data1", groupId);
        }
        // This is the raw contact's id, not the aggregate contact id. openDetails converts one to
        // the other.
        return rawId;
    }
}
