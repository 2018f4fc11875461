package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import account.model.DataReader;
import app.contact.ContactData;
import app.contacts.VCardExporter;
import jp.ralnetro.android.smartphonebook.provider.FileProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VCardCooperationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List parse(File file) {
        VCardCooperationActivity activity = Robolectric.buildActivity(VCardCooperationActivity.class).get();
        return activity.parseVCard(Uri.fromFile(file), app.getResources(), app);
    }

    private static ContactData contact(String family, String number) {
        ContactData contact = new ContactData();
        contact.name.setFamilyName(family);
        DataReader phone = new DataReader(null);
        phone.setValue(number);
        phone.setLabel("Mobile");
        contact.phones.add(phone);
        return contact;
    }

    // The multi-contact share writes one vCard 3.0 file; importing it gives back both contacts.
    @Test
    public void twoExportedContactsAreImportedBackAsTwo() {
        List<ContactData> contacts = new ArrayList<>();
        contacts.add(contact("Yamada", "0901111222"));
        contacts.add(contact("Suzuki", "0803333444"));
        File file = new VCardExporter(app).exportContacts(contacts, FileProvider.getExportFile(app));

        List imported = parse(file);

        assertEquals(2, imported.size());
        assertEquals("Yamada", ((ContactData) imported.get(0)).name.getFamilyName());
        assertEquals("0803333444", ((ContactData) imported.get(1)).phones.get(0).getValue());
    }

    // A docomo 2.1 file: Shift_JIS without CHARSET, a folded QUOTED-PRINTABLE note, X-DCM lines.
    @Test
    public void docomoVCard21IsReadInShiftJis() throws Exception {
        File file = new File(app.getCacheDir(), "docomo.vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("BEGIN:VCARD\r\nVERSION:2.1\r\nN:山田;太郎;;;\r\nTEL;CELL;VOICE:090-1234-5678\r\n"
                    + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=E3=81=82=\r\n=E3=81=84\r\n"
                    + "X-DCM-EXPORT:1\r\nEND:VCARD\r\n").getBytes("Shift_JIS"));
        }

        List imported = parse(file);

        assertEquals(1, imported.size());
        ContactData contact = (ContactData) imported.get(0);
        assertEquals("山田", contact.name.getFamilyName());
        assertEquals("太郎", contact.name.getGivenName());
        assertEquals("090-1234-5678", contact.phones.get(0).getValue());
        assertEquals("あい", contact.note.getNote());
    }
}
