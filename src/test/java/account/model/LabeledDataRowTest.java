package account.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.log.SafeJsonObject;

@RunWith(RobolectricTestRunner.class)
public class LabeledDataRowTest {

    /** What goes up to the server in "phone_list[]" comes back the same from "phone_list". */
    @Test
    public void phoneEntryRoundTripsThroughTheServerList() throws Exception {
        DataReader phone = DataReader.create(DataReader.LabelType.CUSTOM, "Office line", "03-1234-5678");
        List<Pair<String, String>> params = new ArrayList<>();
        phone.appendTo(params);

        assertEquals("phone_list[]", params.get(0).first);
        SafeJsonObject contact = new SafeJsonObject("{\"phone_list\":[" + params.get(0).second + "]}");
        DataReader back = new DataReader(DataReader.toCursor(new SafeJsonObject(
                DataReader.readPhoneList(contact).getJSONObject(0).toString())));
        assertEquals("03-1234-5678", back.getNumber());
        assertEquals(DataReader.LabelType.CUSTOM, back.getLabelType());
        assertEquals("Office line", back.getLabel());
    }

    /** An event typed as yyyy/MM/dd is stored as yyyy-MM-dd; a birthday goes up on its own key. */
    @Test
    public void eventDatesAreStoredInStorageFormAndBirthdaysUploadedApart() {
        BirthdayData birthday = new BirthdayData(null);
        birthday.setType(BirthdayData.EventType.BIRTHDAY.getValue());
        birthday.setDate("1990/01/15");
        assertEquals("1990-01-15", birthday.toContentValues().getAsString("data1"));
        assertEquals("1990/01/15", birthday.getDate());

        List<Pair<String, String>> params = new ArrayList<>();
        Cursor stored = LabeledDataRow.newRow("vnd.android.cursor.item/contact_event",
                BirthdayData.EventType.BIRTHDAY, "", "1990-01-15");
        BirthdayData.appendBirthday(params, stored);
        BirthdayData.create(BirthdayData.EventType.ANNIVERSARY, "", "2001/04/01").addEntries(params);

        assertEquals("birthday", params.get(0).first);
        assertEquals("1990-01-15", params.get(0).second);
        assertEquals("event_list[]", params.get(1).first);
    }
}
