/*
 * Drives DetailActivity under Robolectric against ContactsProviderStub registered at the contacts
 * authority. Each test seeds device contacts, mostly through DeviceContacts, opens the details for
 * one aggregate contact id, presses the screen's buttons, and then checks the provider's rows or
 * the intents the screen started. Work that lands after setup returns is waited for by loops that
 * sleep 20 ms and idle the main looper, up to 250 rounds (about five seconds), before asserting.
 * Screens the details start for a result are built separately from the recorded intent, driven,
 * and their result handed back with receiveResult.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import app.account.UserSession;
import app.data.ContactsManager;
import app.prefs.AccountProvider;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * The application whose content resolver the tests and the count helper insert into and query.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Searches the view tree depth first for a TextView, buttons and edit fields included, whose
     * text equals text exactly. A view is checked before its children, and the first match ends
     * the search. A row showing "090 1234 567" would not match "0901234567".
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // A device contact opened from the list shows its name and its phone number, and is sent as a vCard.
    @Test
    public void contactDetailsAreShown() throws Exception {
        // The same setup order as DeviceContacts.start, done inline: register the provider and
        // grant both contact permissions, then initialize ContactsManager.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact goes first so both data rows can refer to its id through back reference
        // 0, which applyBatch replaces with the id from results[0].
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", "Yamada Taro")
                .withValue("data2", "Taro").withValue("data3", "Yamada").build());
        // data2 = 2 is ContactsContract's mobile phone type, which the vCard checked below must
        // write as TYPE=CELL.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", "0901234567")
                .withValue("data2", 2).build());
        ContentProviderResult[] results = app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // results[0].uri is the new raw contact's uri. Its contact_id column gives the aggregate
        // contact id that DetailActivity takes in CONTACT_ID.
        Cursor raw = app.getContentResolver().query(results[0].uri, new String[]{"contact_id"}, null, null, null);
        raw.moveToFirst();
        int contactId = raw.getInt(0);
        raw.close();

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("CONTACT_ID", contactId)).setup().get();
        View root = detail.getWindow().getDecorView();
        // Polls until the number is shown anywhere in the window, for at most 250 rounds of a 20
        // ms sleep plus a looper idle.
        for (int i = 0; i < 250 && !showsText(root, "0901234567"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // textName only has to contain the family name, so any order of given and family name
        // passes.
        assertTrue(((TextView) detail.findViewById(R.id.textName)).getText().toString().contains("Yamada"));
        assertTrue(showsText(root, "0901234567"));

        // Sent as a vCard: the chooser gets the shared file's content uri, which holds the contact.
        detail.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The next started activity is the chooser. The actual send intent is its EXTRA_INTENT,
        // and the shared file is that intent's EXTRA_STREAM.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("jp.ralnetro.android.smartphonebook.fileprovider", card.getAuthority());
        // Reading the uri back through the app's own content resolver shows the file provider
        // actually serves the vCard.
        try (InputStream in = app.getContentResolver().openInputStream(card)) {
            // The bytes are decoded as Shift_JIS. The TEL line must match exactly, including the
            // CELL type mapped from data2 = 2.
            String text = new String(in.readAllBytes(), "Shift_JIS");
            assertTrue(text.contains("TEL;TYPE=CELL:0901234567"));
        }
    }

    /**
     * Picks the other of the device's two accounts on SelectAccountActivity, started by the given
     * button of the details, and confirms the move or copy the details then ask for.
     */
    private void toOtherAccount(DetailActivity detail, int buttonId) throws Exception {
        ContentValues other = new ContentValues();
        other.put("account_name", "other@gmail.com");
        other.put("account_type", "com.google");
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, other);
        // The idle after the click lets the handler start SelectAccountActivity for a result,
        // which the shadow records rather than launching.
        detail.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // The picker is built from the recorded intent, so it sees the same extras the details
        // passed.
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class, started.intent).setup().get();
        ListView accounts = ListSettling.settle(select.getWindow().getDecorView(), R.id.selectAccount_AccountListView, 1);
        assertEquals(1, accounts.getAdapter().getCount());
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        // The picker's result code and intent are fed into the details' onActivityResult, matched
        // by the recorded intent.
        shadowOf(detail).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button accepts the move or copy confirmation, and the idle lets the
        // confirmed work run before the callers count rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts live (deleted = 0) raw contacts of an account that carry a data row whose data2 is
     * 'Aoki', the given name openContact writes. A raw contact that is only flagged deleted in its
     * old account therefore counts 0. accountName goes into the SQL inside single quotes, so it
     * must not contain one itself.
     */
    private int rawContactsOf(String accountName) {
        return count(ContactsContract.RawContacts.CONTENT_URI, "deleted = 0 AND account_name = '" + accountName
                + "' AND _id IN (SELECT raw_contact_id FROM data WHERE data2 = 'Aoki')");
    }

    // Moved to the device's other account: the contact is there and no longer in its own.
    @Test
    public void contactIsMovedToAnotherAccount() throws Exception {
        toOtherAccount(openContact("Aoki"), R.id.moveButton);
        assertEquals(1, rawContactsOf("other@gmail.com"));
        // Zero here, not only one in the other account, is what tells a move from a copy.
        assertEquals(0, rawContactsOf(DeviceContacts.ACCOUNT_NAME));
    }

    // Copied to the device's other account, a Google one: the contact is in both, and in that account's My Contacts group.
    @Test
    public void contactIsCopiedToAnotherAccount() throws Exception {
        DetailActivity detail = openContact("Aoki");
        // A read-only "My Contacts" group in the target Google account. The copy is expected to
        // put the new raw contact in it.
        ContentValues myContacts = new ContentValues();
        myContacts.put("account_name", "other@gmail.com");
        myContacts.put("account_type", "com.google");
        myContacts.put("title", "My Contacts");
        myContacts.put("group_is_read_only", 1);
        // The group id is the last path segment of the returned uri, and it is compared below with
        // the membership row's data1.
        String group = app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, myContacts).getLastPathSegment();
        // The copy goes through accountButton where the move uses moveButton. The rest of the flow
        // is shared.
        toOtherAccount(detail, R.id.accountButton);
        assertEquals(1, rawContactsOf("other@gmail.com"));
        assertEquals(1, rawContactsOf(DeviceContacts.ACCOUNT_NAME));
        assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "mimetype = 'vnd.android.cursor.item/group_membership' AND data1 = "
                + group + " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name = 'other@gmail.com')"));
    }

    // The options button joins another contact (SelectContactsActivity type 4) to the shown one,
    // whose details then show both; the options button then offers to separate them again.
    @Test
    public void contactIsJoinedThenSeparated() throws Exception {
        DetailActivity detail = openContact("Aoki");
        // A second contact, added after the details show Aoki, to be joined to it.
        DeviceContacts.addContact("Baba", null, null);
        // The join button asks for confirmation first, then starts SelectContactsActivity for a
        // result.
        pressAndConfirm(detail, R.id.aggregationButton);
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, started.intent).setup().get();
        ListView contacts = ListSettling.settle(select.getWindow().getDecorView(), R.id.listContacts, 1);
        // Row 0 is clicked with its adapter id, as a real tap on the list would pass it.
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the join makes the picker finish by itself. Up to about five seconds are
        // allowed.
        for (int i = 0; i < 250 && !select.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(detail).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The join button's selected state shows that the shown contact is now joined, so the test
        // waits on it.
        for (int i = 0; i < 250 && !detail.findViewById(R.id.aggregationButton).isSelected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two raw contacts but one contact row: Aoki and Baba are now aggregated.
        assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI, null));
        assertTrue(detail.findViewById(R.id.aggregationButton).isSelected());

        // 連絡先に追加 on the joined contact opens the picker again.
        chooseOption(detail, 0);
        // Option 0 only starts the picker again, so checking the target class of the intent is
        // enough.
        assertEquals(SelectContactsActivity.class.getName(),
                shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Option 1 separates the contacts. After its confirmation there are two contact rows
        // again, and the details close.
        chooseOption(detail, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(ContactsContract.Contacts.CONTENT_URI, null));
        assertTrue(detail.isFinishing());
    }

    // The own profile, written on the edit screen opened for it, is shown by the profile details.
    @Test
    public void ownProfileIsShown() throws Exception {
        DeviceContacts.start();
        // IS_PROFILE opens the edit screen for the user's own profile. The details below read it
        // with the same extra.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("IS_PROFILE", true)).setup().get();
        ((EditText) edit.findViewById(R.id.name_prefix)).setText("Yamada");
        ((EditText) edit.findViewById(R.id.name_middle)).setText("Hanako");
        // Saving finishes the edit screen, so that finish is awaited before the details are
        // opened.
        edit.findViewById(R.id.button_save).performClick();
        for (int i = 0; i < 250 && !edit.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("IS_PROFILE", true)).setup().get();
        // The profile name is awaited in textName, the same field that shows a contact's name.
        for (int i = 0; i < 250 && !((TextView) detail.findViewById(R.id.textName)).getText().toString().contains("Hanako"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((TextView) detail.findViewById(R.id.textName)).getText().toString().contains("Hanako"));
    }

    /** Opens the details of a device contact named by its given name, once they are shown. */
    private DetailActivity openContact(String name) throws Exception {
        DeviceContacts.start();
        // addContact returns a raw contact id. openDetails turns it into the contact id and waits
        // until the given name is shown.
        return openDetails(DeviceContacts.addContact(name, null, null), name);
    }

    /** Opens the details of a device raw contact's contact, once they show the given text. */
    static DetailActivity openDetails(long raw, String shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DetailActivity takes the aggregate contact id, not the raw one, so it is looked up
        // through the raw row. raw is a long placed straight into the selection.
        Cursor cursor = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"},
                "_id = " + raw, null, null);
        cursor.moveToFirst();
        int contactId = cursor.getInt(0);
        cursor.close();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("CONTACT_ID", contactId)).setup().get();
        // Returns after at most 250 rounds even if the text never shows, leaving the failure to
        // the caller's assertions.
        for (int i = 0; i < 250 && !showsText(detail.getWindow().getDecorView(), shown); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return detail;
    }

    /** Picks an item of the options dialog that the join button of a joined contact shows. */
    private static void chooseOption(DetailActivity detail, int position) {
        detail.findViewById(R.id.aggregationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The options list is taken from the most recently shown dialog, which the click and idle
        // just opened.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.options_list);
        // A null view with the position as id calls the list's item listener as if that row were
        // tapped. The idle lets the chosen option act.
        options.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the screen and OK in the confirm dialog it shows. */
    private static void pressAndConfirm(DetailActivity detail, int buttonId) {
        detail.findViewById(buttonId).performClick();
        // Idling after the click lets the confirm dialog show. Idling after OK lets the confirmed
        // action run before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(android.net.Uri uri, String selection) {
        // With a null projection and selection, every row is returned, so count(uri, null) is the
        // table's row count.
        Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // The favourite button, confirmed, stars the contact, and confirmed again unstars it.
    @Test
    public void favouriteIsToggled() throws Exception {
        DetailActivity detail = openContact("Aoki");
        pressAndConfirm(detail, R.id.favoriteButton);
        // Only one contact exists, so one starred row means this contact is the one starred.
        assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI, "starred = 1"));
        assertTrue(detail.findViewById(R.id.favoriteButton).isSelected());
        pressAndConfirm(detail, R.id.favoriteButton);
        // Zero after the second confirm shows that the same button also unstars.
        assertEquals(0, count(ContactsContract.Contacts.CONTENT_URI, "starred = 1"));
    }

    // The secret button, confirmed, sets the contact's secret flag, and confirmed again clears it.
    @Test
    public void secretFlagIsToggled() throws Exception {
        DetailActivity detail = openContact("Baba");
        // The secret flag is a data row of the app's own mimetype with data1 = 1. After clearing,
        // no such row may remain, whether it is removed or its value changed.
        String secret = "mimetype = 'vnd.android.cursor.item/vnd.smartphonebook.org' AND data1 = 1";
        pressAndConfirm(detail, R.id.secretButton);
        assertEquals(1, count(ContactsContract.Data.CONTENT_URI, secret));
        assertTrue(detail.findViewById(R.id.secretButton).isSelected());
        pressAndConfirm(detail, R.id.secretButton);
        assertEquals(0, count(ContactsContract.Data.CONTENT_URI, secret));
    }

    // The delete button, confirmed, removes the contact from the device and closes the screen.
    @Test
    public void contactIsDeleted() throws Exception {
        DetailActivity detail = openContact("Chiba");
        pressAndConfirm(detail, R.id.deleteButton);
        // Deletion finishes the screen, which is awaited for up to about five seconds.
        for (int i = 0; i < 250 && !detail.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Zero contact rows: Chiba, the only contact, is gone from the provider.
        assertEquals(0, count(ContactsContract.Contacts.CONTENT_URI, null));
        assertTrue(detail.isFinishing());
    }

    // A logged-in user's contact with two links: the one picked opens its service.
    @Test
    public void pickedLinkOpensItsService() throws Exception {
        DeviceContacts.start();
        UserSession session = new UserSession();
        session.setState(UserSession.SessionState.LOGIN);
        session.setServices(Collections.singletonMap("chat", "chatapp://"));
        // The logged-in session with its one chat service is saved before the details are built,
        // so the screen reads it when it loads.
        AccountProvider.saveSession(app, session);
        long raw = DeviceContacts.addContact("Aoki", "mail@example.com", null);
        DeviceContacts.addData(raw, "vnd.android.cursor.item/email_v2", "data1", "chatapp://room42");
        // Waiting for the chatapp address confirms that both email rows have loaded.
        DetailActivity detail = openDetails(raw, "chatapp://room42");

        detail.findViewById(R.id.linkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView links = ShadowDialog.getLatestDialog().findViewById(R.id.options_list);
        // Position 1 is expected to be the chat link. Picking it must start an activity whose data
        // is exactly that address.
        links.performItemClick(null, 1, 1);
        assertEquals("chatapp://room42", shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
