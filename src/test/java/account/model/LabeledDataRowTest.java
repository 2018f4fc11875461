/*
 * Exercises the contact data row classes of this package: DataReader for phones, EmailData,
 * BirthdayData and ContactsUtil for group membership. One test sends a phone through the parameter
 * list uploaded to the server and reads it back from the server's JSON list. One checks the date
 * forms and the upload keys for birthdays and other events. The last appends save operations for a
 * new contact to a ContactBatch, commits them into ContactsProviderStub, and reads each row back
 * by mimetype.
 */
package account.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.log.ContactBatch;
import app.log.SafeJsonObject;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LabeledDataRowTest {

    /** What goes up to the server in "phone_list[]" comes back the same from "phone_list". */
    @Test
    public void phoneEntryRoundTripsThroughTheServerList() throws Exception {
        // The CUSTOM type carries its own label, so the label has to survive the round trip along
        // with the number.
        DataReader phone = DataReader.create(DataReader.LabelType.CUSTOM, "Office line", "03-1234-5678");
        List<Pair<String, String>> params = new ArrayList<>();
        // appendTo adds one name/value pair whose value is JSON object text, which is why the next
        // lines can wrap it in an array under phone_list.
        phone.appendTo(params);

        assertEquals("phone_list[]", params.get(0).first);
        SafeJsonObject contact = new SafeJsonObject("{\"phone_list\":[" + params.get(0).second + "]}");
        // readPhoneList pulls the array out of the server-style object, and createCursorFromValues
        // turns its first element into a cursor, so DataReader reads it as it would read a device
        // row.
        DataReader back = new DataReader(DataReader.createCursorFromValues(new SafeJsonObject(
                DataReader.readPhoneList(contact).getJSONObject(0).toString())));
        assertEquals("03-1234-5678", back.getValue());
        assertEquals(DataReader.LabelType.CUSTOM, back.getType());
        assertEquals("Office line", back.getLabel());
    }

    /** An event typed as yyyy/MM/dd is stored as yyyy-MM-dd; a birthday goes up on its own key. */
    @Test
    public void eventDatesAreStoredInStorageFormAndBirthdaysUploadedApart() {
        // With a null cursor the row starts empty, and the setters below fill it.
        BirthdayData birthday = new BirthdayData(null);
        birthday.setType(BirthdayData.EventType.BIRTHDAY.getCode());
        birthday.setDate("1990/01/15");
        // data1 holds the stored form with dashes, and getDate gives back the slash form:
        // 1990/01/15 is stored as 1990-01-15.
        assertEquals("1990-01-15", birthday.toContentValues().getAsString("data1"));
        assertEquals("1990/01/15", birthday.getDate());

        List<Pair<String, String>> params = new ArrayList<>();
        // newRow builds a cursor over one stored event row (mimetype, type, empty label, date),
        // which is the shape appendBirthday reads.
        Cursor stored = LabeledDataRow.newRow("vnd.android.cursor.item/contact_event",
                BirthdayData.EventType.BIRTHDAY, "", "1990-01-15");
        // The birthday goes up under its own "birthday" key with the stored date, and the
        // anniversary added after it goes under event_list[]. So indexes 0 and 1 of params follow
        // the order of these two calls.
        BirthdayData.appendBirthday(params, stored);
        BirthdayData.create(BirthdayData.EventType.ANNIVERSARY, "", "2001/04/01").addEntries(params);

        assertEquals("birthday", params.get(0).first);
        assertEquals("1990-01-15", params.get(0).second);
        assertEquals("event_list[]", params.get(1).first);
    }

    /** A new contact with a phone, an e-mail, a birthday and a group, read back from the device. */
    @Test
    public void rowsSavedWithANewContactAreReadBackFromTheDevice() {
        // Registers ContactsProviderStub for the contacts authority, so the resolver calls below
        // reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ContentValues group = new ContentValues();
        group.put("title", "Friends");
        group.put("account_name", "user@example.com");
        group.put("account_type", "com.google");
        // The group's row id, read from the returned URI, is the value the membership row must
        // carry.
        long groupId = Long.parseLong(context.getContentResolver().insert(GroupColumns.CONTENT_URI, group).getLastPathSegment());

        ContactBatch batch = new ContactBatch(context);
        // The raw contact operation goes into the batch first. The data rows appended after it are
        // applied together with it by the single commit below.
        new ContactRow(null).appendSaveOperations(batch, new StringPair("user@example.com", "com.google"), false);
        DataReader.create(DataReader.LabelType.MOBILE, "", "090-1111-2222").addSaveOperation(batch, null);
        EmailData.create(EmailData.EmailType.WORK, "", "taro@example.com").addSaveOperation(batch, null);
        BirthdayData.create(BirthdayData.EventType.BIRTHDAY, "", "1990/01/15").addSaveOperation(batch, null);
        ContactsUtil membership = new ContactsUtil(null);
        // setGroupId takes an int, so the long row id is narrowed here, and the read-back compares
        // against the same narrowed value.
        membership.setGroupId((int) groupId);
        membership.addInsertOperation(batch, null);
        // The test requires commit to report success before it reads anything back.
        assertTrue(batch.commit());

        // Each read-back takes the first data row of one mimetype through row and hands that
        // positioned cursor to the matching row class.
        DataReader phone = new DataReader(row(context, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals("090-1111-2222", phone.getValue());
        assertEquals(DataReader.LabelType.MOBILE, phone.getType());
        assertEquals("taro@example.com", new EmailData(row(context, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)).getValue());
        BirthdayData birthday = new BirthdayData(row(context, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));
        assertEquals(BirthdayData.EventType.BIRTHDAY, birthday.getType());
        // The event was stored as 1990-01-15 but reads back in the slash form it was created with.
        assertEquals("1990/01/15", birthday.getDate());
        assertEquals(Integer.valueOf((int) groupId), new ContactsUtil(row(context,
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)).getGroupId());
    }

    /**
     * Queries DataRow.CONTENT_URI by mimetype and moves to the first row. If none exists, the
     * assertion fails with the mimetype as its message. The cursor is returned positioned on that
     * row and is left open.
     */
    private static Cursor row(Context context, String mimeType) {
        Cursor cursor = context.getContentResolver().query(DataRow.CONTENT_URI, null, "mimetype = ?", new String[]{mimeType}, null);
        assertTrue(mimeType, cursor.moveToFirst());
        return cursor;
    }
}
