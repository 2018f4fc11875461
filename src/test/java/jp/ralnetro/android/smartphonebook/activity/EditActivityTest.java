/*
 * Robolectric tests that drive EditActivity through its own views and then check what reached the
 * contacts Data, RawContacts and Contacts tables of a stub provider. setUp registers the stub,
 * grants the contacts permissions, inserts one raw contact with a Google account and initializes
 * ContactsManager. The helpers tap through the add-field dialog and the date picker as a user
 * would. The save finishes on another thread, so saveAndWait sleeps and idles the main looper
 * until the expected row appears in the provider.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.contacts2.ContactFieldsDialog;
import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Both the activity and the query helpers go through this application's content resolver, so
     * rows the screen writes are visible to rowsOf and valueOf.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every content-resolver call on ContactsContract.AUTHORITY in these tests goes to
        // ContactsProviderStub, so this has to run before the account insert below.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentValues account = new ContentValues();
        account.put("account_name", "user@example.com");
        account.put("account_type", "com.google");
        // The device's accounts are those its contacts belong to.
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
        // Runs last, once the provider and the account's raw contact exist, so it initializes
        // against them.
        ContactsManager.initialize(app);
    }

    /**
     * Counts the Data rows whose mimetype and data1 both match. saveAndWait uses it as its stop
     * condition, and the tests use it for their asserts; 0 means the row has not been written.
     */
    private int rowsOf(String mimetype, String value) {
        Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ? AND data1 = ?", new String[]{mimetype, value}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Adds a field through the screen's add-field dialog: the first type of the named group. */
    private static void addField(EditActivity edit, String group) {
        // Opens the add-field dialog; the idle that follows runs the posted work so the dialog is
        // showing before getLatestDialog is read.
        edit.findViewById(R.id.edit_add_field_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.contact_field_list);
        int position = 0;
        // Group titles are matched with equals against the given string, so the adapter's group
        // objects must be those title strings.
        while (!group.equals(list.getExpandableListAdapter().getGroup(position))) {
            position++;
        }
        list.expandGroup(position);
        // Converts child 0 of the found group into a flat list position, which is only valid once
        // the group is expanded; the click therefore picks the group's first field type.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(position, 0)), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The index counts the rows inside the container: for phone_fields, 0 is the row the screen
     * starts with and 1 is the row that addField adds.
     */
    private static void setText(ViewGroup fields, int index, int id, String text) {
        ((EditText) fields.getChildAt(index).findViewById(id)).setText(text);
    }

    /** Picks a date in the birthday field's date picker. */
    private static void pickBirthday(EditActivity edit, int year, int month, int day) {
        edit.findViewById(R.id.birthday_input).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The caller passes a value that exists only once the save has written it. Each loop waits at
     * most 250 × 20 ms (about 5 s) and does not fail by itself; the later asserts show any
     * timeout.
     */
    private void saveAndWait(EditActivity edit, String mimetype, String value) throws Exception {
        edit.findViewById(R.id.button_save).performClick();
        // The sleep gives the save thread time to run, and the idle then runs whatever it posted
        // back to the main thread.
        for (int i = 0; i < 250 && rowsOf(mimetype, value) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // and for the save's own notice, so that it shows before any later dialog
        for (int i = 0; i < 250 && edit.getSupportFragmentManager().getFragments().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the column from the first Data row of the mimetype; each test here has only one such
     * row per mimetype, so the first row is the right one.
     */
    private String valueOf(String mimetype, String column) {
        Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ?", new String[]{mimetype}, null);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    // A contact created with a name, two phones, a mail, an address and a birthday is saved with
    // them all, then edited on the same screen and starred, and reads back as edited.
    @Test
    public void contactIsCreatedThenEdited() throws Exception {
        // An intent without CONTACT_ID opens the screen for a new contact.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.name_prefix)).setText("Yamada");
        ((EditText) edit.findViewById(R.id.name_middle)).setText("Taro");
        // The screen starts with one phone row, so this makes two; the address and event groups
        // add the city field and birthday_input used below.
        addField(edit, app.getString(R.string.contactField_phone));
        addField(edit, app.getString(R.string.contactField_address));
        addField(edit, app.getString(R.string.contactField_event));
        ViewGroup phones = edit.findViewById(R.id.phone_fields);
        setText(phones, 0, R.id.templ_label_edit_value, "0901234567");
        setText(phones, 1, R.id.templ_label_edit_value, "0312345678");
        ((EditText) edit.findViewById(R.id.email_value_edit)).setText("taro@example.com");
        ((EditText) edit.findViewById(R.id.address_city_field)).setText("Chiyoda");
        pickBirthday(edit, 1990, 4, 15);
        saveAndWait(edit, "vnd.android.cursor.item/phone_v2", "0312345678");

        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0901234567"));
        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0312345678"));
        assertEquals(1, rowsOf("vnd.android.cursor.item/email_v2", "taro@example.com"));
        // In ContactsContract, data3 of a structured name is the family name and data2 the given
        // name, so name_prefix is stored as the family name and name_middle as the given name.
        assertEquals("Yamada", valueOf("vnd.android.cursor.item/name", "data3"));
        assertEquals("Taro", valueOf("vnd.android.cursor.item/name", "data2"));
        // data7 of a postal address is its city, and data1 of an event is its start date.
        assertEquals("Chiyoda", valueOf("vnd.android.cursor.item/postal-address_v2", "data7"));
        assertEquals("1990-05-15", valueOf("vnd.android.cursor.item/contact_event", "data1"));

        // Finds the contact that owns the second number through a subquery on the data table,
        // which the stub provider must support.
        Cursor raw = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"},
                "_id IN (SELECT raw_contact_id FROM data WHERE data1 = '0312345678')", null, null);
        raw.moveToFirst();
        int contactId = raw.getInt(0);
        raw.close();
        // Passing CONTACT_ID reopens the same screen in edit mode, which loads the saved contact.
        edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("CONTACT_ID", contactId)).setup().get();
        phones = edit.findViewById(R.id.phone_fields);
        // The loaded contact has a birthday, so the birthday input appearing shows that loading
        // has filled the screen.
        for (int i = 0; i < 250 && edit.findViewById(R.id.birthday_input) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0901234567", ((EditText) phones.getChildAt(0).findViewById(R.id.templ_label_edit_value)).getText().toString());
        setText(phones, 1, R.id.templ_label_edit_value, "0398765432");
        ((EditText) edit.findViewById(R.id.email_value_edit)).setText("yamada@example.com");
        ((EditText) edit.findViewById(R.id.address_city_field)).setText("Minato");
        // Month 0 is January, so the stored date is "1991-01-02".
        pickBirthday(edit, 1991, 0, 2);
        // The favourite button shows a confirmation dialog, and its positive button stars the
        // contact.
        edit.findViewById(R.id.button_detail_fovorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        saveAndWait(edit, "vnd.android.cursor.item/phone_v2", "0398765432");

        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0398765432"));
        // The old second number is gone, so the edit replaced its row rather than adding another.
        assertEquals(0, rowsOf("vnd.android.cursor.item/phone_v2", "0312345678"));
        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0901234567"));
        assertEquals(1, rowsOf("vnd.android.cursor.item/email_v2", "yamada@example.com"));
        assertEquals("Minato", valueOf("vnd.android.cursor.item/postal-address_v2", "data7"));
        assertEquals("1991-01-02", valueOf("vnd.android.cursor.item/contact_event", "data1"));
        // Exactly one contact is starred, and it is the edited one.
        Cursor starred = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"},
                "starred = 1", null, null);
        assertEquals(1, starred.getCount());
        starred.moveToFirst();
        assertEquals(contactId, starred.getInt(0));
        starred.close();
    }

    // A Gmail contact in one of its account's groups, edited and saved, stays in the group, also
    // when the account has no My Contacts group.
    @Test
    public void gmailContactKeepsItsGroupWhenSaved() throws Exception {
        // The same ContentValues carries the account into both inserts, so adding title puts the
        // group in the contact's own account and creates no other group.
        ContentValues values = new ContentValues();
        values.put("account_name", "taro@gmail.com");
        values.put("account_type", "com.google");
        // The inserted row's id is the last path segment of the returned Uri.
        long raw = Long.parseLong(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
        values.put("title", "Team");
        long group = Long.parseLong(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values).getLastPathSegment());
        DeviceContacts.addData(raw, "vnd.android.cursor.item/phone_v2", "data1", "0901234567");
        DeviceContacts.addData(raw, "vnd.android.cursor.item/group_membership", "data1", group);
        Cursor contact = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"},
                "_id = " + raw, null, null);
        contact.moveToFirst();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("CONTACT_ID", contact.getInt(0))).setup().get();
        contact.close();
        ViewGroup phones = edit.findViewById(R.id.phone_fields);
        // The saved contact loads after setup returns; rows appear in phone_fields once it has.
        for (int i = 0; i < 250 && phones.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        setText(phones, 0, R.id.templ_label_edit_value, "0907654321");
        saveAndWait(edit, "vnd.android.cursor.item/phone_v2", "0907654321");

        assertEquals(1, rowsOf("vnd.android.cursor.item/group_membership", String.valueOf(group)));
    }

    // Saving a new contact with nothing entered shows the "nothing entered" notice instead of saving.
    @Test
    public void emptyNewContactIsNotSaved() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        // Nothing was typed, so the save should stop at a notice.
        edit.findViewById(R.id.button_save).performClick();
        Dialog shown = null;
        // Scans this activity's fragments on each pass; the last DialogFragment that has a dialog
        // wins.
        for (int i = 0; i < 250 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // this screen's dialog: a late save thread of the previous test may show one of its own
            for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    shown = ((DialogFragment) f).getDialog();
                }
            }
        }

        TextView message = shown.findViewById(android.R.id.message);
        assertEquals(app.getString(2131755370), message.getText().toString());
        // The screen is still open, so the empty contact was not saved.
        assertTrue(!edit.isFinishing());
    }

    // A new contact with nothing but a phone number is saved, with no blood type or star sign
    // that the user did not choose.
    @Test
    public void contactWithOnlyANumberIsSaved() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        // Uses the phone row the screen starts with; no field is added.
        setText(edit.findViewById(R.id.phone_fields), 0, R.id.templ_label_edit_value, "0901112222");
        saveAndWait(edit, "vnd.android.cursor.item/phone_v2", "0901112222");
        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0901112222"));
        // Rows of the app's own mimetype that carry a value in data2 or data3; NULL columns are
        // not counted, since NULL <> '' is not true in SQL.
        Cursor chosen = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = 'vnd.android.cursor.item/vnd.smartphonebook.org' AND (data2 <> '' OR data3 <> '')", null, null);
        assertEquals(0, chosen.getCount());
        chosen.close();
    }

    // Company (work assignment, name prefix) picked in the add-field dialog shows its row alone;
    // department (skills), picked next, shows its own.
    @Test
    public void companyThenDepartmentShowTheirRows() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        // Calls the dialog's callback directly with null as the second argument, skipping the
        // dialog itself.
        edit.onFieldSelected(ContactFieldsDialog.FieldType.Company, null);
        // The company city row stays hidden after Company alone and appears only once Department
        // is chosen.
        View department = edit.findViewById(R.id.r2_edit_contact_company_city_row);
        assertEquals(View.GONE, department.getVisibility());
        edit.onFieldSelected(ContactFieldsDialog.FieldType.Department, null);
        assertEquals(View.VISIBLE, department.getVisibility());
        edit.onFieldSelected(ContactFieldsDialog.FieldType.WorkAssign, null);
        View skill = edit.findViewById(R.id.templ_extended_fields_edit_work_skill);
        assertEquals(View.GONE, skill.getVisibility());
        // The star-sign spinner is not placed in the work skill's container when WorkAssign is
        // chosen.
        assertEquals(null, ((View) skill.getParent()).findViewById(R.id.templ_extended_fields_spinner_star_sign_spinner));
        edit.onFieldSelected(ContactFieldsDialog.FieldType.WorkSkill, null);
        assertEquals(View.VISIBLE, skill.getVisibility());
        // Prefix shows only its own name row; the suffix row stays hidden.
        edit.onFieldSelected(ContactFieldsDialog.FieldType.Prefix, null);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.r2_edit_contact_name_row_prefix).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.r2_edit_contact_name_row_suffix).getVisibility());
    }
}
