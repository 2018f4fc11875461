/*
 * Fills ContactsProviderStub with two contacts, each with a kanji name and a katakana reading,
 * then types into SearchActivity and counts the rows of its result list. The search helper clears
 * the list's adapter before each search and polls until a new one is set, so every count comes
 * from that search alone. Each expected count of 1 means the other contact was not matched.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One batch inserts a raw contact and its name row; back reference 0 sets the name row's
     * raw_contact_id to the id from the first insert. data1 holds the family and given name joined
     * by a space, data3 and data2 the family and given names, and data9 and data7 the phonetic
     * family and given names.
     */
    private void addContact(String family, String given, String phoneticFamily, String phoneticGiven) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", family + " " + given)
                .withValue("data3", family).withValue("data2", given)
                .withValue("data9", phoneticFamily).withValue("data7", phoneticGiven).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static int search(SearchActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.searchtext2)).setText(text);
        ListView list = activity.findViewById(R.id.contactList);
        // Clearing the adapter lets the loop below tell a fresh result apart from the previous
        // search's list.
        list.setAdapter(null);
        activity.findViewById(R.id.search_button).performClick();
        // Waits up to 250 rounds of 20 ms plus a main-looper idle, about 5 s.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns -1 when no adapter arrived in time, which then fails the equality checks.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    // The search finds a contact by its name and by its reading (kana), and not the other contact.
    @Test
    public void searchFindsByNameAndByReading() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        addContact("山田", "太郎", "ヤマダ", "タロウ");
        addContact("鈴木", "花子", "スズキ", "ハナコ");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        // The first search matches the family name in kanji; the second matches the other contact
        // by its phonetic given name.
        assertEquals(1, search(activity, "山田"));
        assertEquals(1, search(activity, "ハナコ"));
    }
}
