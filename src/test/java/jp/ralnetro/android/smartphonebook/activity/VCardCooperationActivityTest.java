/*
 * Exercises VCardCooperationActivity's vCard import. parse builds the activity without running its
 * lifecycle and calls parseVCard on a file directly, so the three format tests check the parsed
 * ContactData without a screen or provider. The first test goes through the whole screen against
 * ContactsProviderStub. It exports one device contact read back via ContactData.fromCursor and two
 * built contacts with VCardExporter, then opens the file with ACTION_VIEW. It selects all, answers
 * the account request with a faked result, confirms, and finally queries the provider for the
 * saved phones and readings.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.SparseArray;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import account.model.DataReader;
import app.contact.ContactData;
import app.contacts.VCardExporter;
import app.data.ContactsManager;
import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.provider.FileProvider;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class VCardCooperationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List parse(File file) {
        // get() without setup() leaves onCreate unrun; parseVCard receives its resources and
        // context as arguments instead.
        VCardCooperationActivity activity = Robolectric.buildActivity(VCardCooperationActivity.class).get();
        return activity.parseVCard(Uri.fromFile(file), app.getResources(), app);
    }

    /**
     * Builds a contact with only a family name and one phone labelled Mobile, enough to check that
     * phones survive the round trip.
     */
    private static ContactData contact(String family, String number) {
        ContactData contact = new ContactData();
        contact.name.setFamilyName(family);
        DataReader phone = new DataReader(null);
        phone.setValue(number);
        phone.setLabel("Mobile");
        contact.phones.add(phone);
        return contact;
    }

    // Imported through the screen: every contact of the file is checked and saved into the chosen account;
    // a device contact exported as the app exports it comes back with its readings in the same columns.
    @Test
    public void vCardContactsAreSavedIntoTheChosenAccount() throws Exception {
        // The stub provider is registered and both contacts permissions granted before
        // ContactsManager.initialize, so it starts against that provider.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        SettingsStore.create(app).setFirstRun(false);
        ContentValues account = new ContentValues();
        account.put("account_name", "user@example.com");
        account.put("account_type", "com.google");
        // The raw contact's id is taken from the last path segment of the returned URI and used as
        // raw_contact_id for the name row.
        Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", Long.parseLong(raw.getLastPathSegment()));
        name.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.FAMILY_NAME, "青木");
        name.put(StructuredName.PHONETIC_FAMILY_NAME, "アオキ");
        name.put(StructuredName.PHONETIC_GIVEN_NAME, "イチロウ");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        Cursor device = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
        // At this point the provider holds only the one name row, so the readback should be the
        // single 青木 contact with both readings.
        List<ContactData> contacts = new ArrayList<>(ContactData.fromCursor(device, new SparseArray()));
        device.close();
        contacts.add(contact("Yamada", "0901111222"));
        contacts.add(contact("Suzuki", "0803333444"));
        // Three contacts are exported, which is why the list below is polled until it holds 3
        // rows.
        File file = new VCardExporter(app).exportContacts(contacts, FileProvider.getExportFile(app));

        VCardCooperationActivity activity = Robolectric.buildActivity(VCardCooperationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The list fills asynchronously; up to 250 rounds of 20 ms each idle the main looper so
        // posted adapter updates take effect.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.button_sellect_all).performClick();
        activity.findViewById(R.id.button_account).performClick();
        // The account choice is started for a result; the extras INTENT_KEY_NAME and
        // INTENT_KEY_TYPE name the account picked.
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putExtra("INTENT_KEY_NAME", "user@example.com").putExtra("INTENT_KEY_TYPE", "com.google"));
        // Idling lets the result handling show the confirmation dialog that is pressed next.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving finishes asynchronously, so the test polls in the same way until the activity
        // finishes.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Cursor phones = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ? AND data1 IN (?, ?)", new String[]{"vnd.android.cursor.item/phone_v2", "0901111222", "0803333444"}, null);
        // One row for each of the two built phones shows both contacts were saved with their
        // numbers.
        assertEquals(2, phones.getCount());
        phones.close();
        Cursor readings = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                StructuredName.PHONETIC_FAMILY_NAME + " = ? AND " + StructuredName.PHONETIC_GIVEN_NAME + " = ?",
                new String[]{"アオキ", "イチロウ"}, null);
        // Two rows are expected: the device original and its imported copy. Both must carry the
        // readings in the same phonetic columns.
        assertEquals(2, readings.getCount());
        readings.close();
    }

    // A 3.0 name with family and given name in their own components keeps both.
    @Test
    public void vCard30NameKeepsFamilyAndGivenName() throws Exception {
        File file = new File(app.getCacheDir(), "name.vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are written as Shift_JIS with no CHARSET parameter and CRLF line ends.
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Nakamura;Hiro\r\nEND:VCARD\r\n".getBytes("Shift_JIS"));
        }

        ContactData contact = (ContactData) parse(file).get(0);
        assertEquals("Nakamura", contact.name.getFamilyName());
        // The first N component must land in the family name and the second in the given name.
        assertEquals("Hiro", contact.name.getGivenName());
    }

    // A photo whose Base64 data begins on the PHOTO line itself, as other apps write it, is read whole.
    @Test
    public void vCardPhotoStartingOnThePhotoLineIsReadWhole() throws Exception {
        File file = new File(app.getCacheDir(), "photo.vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The Base64 data starts after the colon on the PHOTO line and continues on a folded
            // line that begins with a space. The six expected bytes only come out if both parts
            // are joined before decoding.
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Nakamura;Hiro\r\nPHOTO;ENCODING=b;TYPE=JPEG:AAEC\r\n AwQF\r\nEND:VCARD\r\n"
                    .getBytes("Shift_JIS"));
        }

        ContactData contact = (ContactData) parse(file).get(0);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5}, contact.photo.getBytes(false));
    }

    // A docomo 2.1 file: Shift_JIS without CHARSET, a folded QUOTED-PRINTABLE note, X-DCM lines.
    @Test
    public void docomoVCard21IsReadInShiftJis() throws Exception {
        File file = new File(app.getCacheDir(), "docomo.vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The trailing "=" is a quoted-printable soft break, so the following line continues
            // the same NOTE value. The extra empty N components and the X-DCM line must not
            // disturb parsing.
            out.write(("BEGIN:VCARD\r\nVERSION:2.1\r\nN:山田;太郎;;;\r\nTEL;CELL;VOICE:090-1234-5678\r\n"
                    + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=E3=81=82=\r\n=E3=81=84\r\n"
                    + "X-DCM-EXPORT:1\r\nEND:VCARD\r\n").getBytes("Shift_JIS"));
        }

        List imported = parse(file);

        // Exactly one contact is expected, so the unknown X- line neither starts nor splits a
        // card.
        assertEquals(1, imported.size());
        ContactData contact = (ContactData) imported.get(0);
        assertEquals("山田", contact.name.getFamilyName());
        assertEquals("太郎", contact.name.getGivenName());
        assertEquals("090-1234-5678", contact.phones.get(0).getValue());
        // The note is only correct when both encoded halves are joined across the soft break
        // before decoding.
        assertEquals("あい", contact.note.getNote());
    }
}
