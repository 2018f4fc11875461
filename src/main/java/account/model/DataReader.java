/*
 * Maps a phone number entry between a contacts-provider row, the upload params, and one entry of
 * the server's "phone_list" JSON. Static helpers read the number, type and label from a cursor or
 * from a JSON entry, and turn a JSON entry into a row through entryRow. Instances, built over a
 * cursor or by create, carry the inherited value and type plus a primary flag of their own.
 * appendFromCursor and appendTo write the same "phone_list" entry, the first from a stored row and
 * the second from the instance's edited state.
 */
package account.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONArray;

import java.util.List;

import app.log.CursorColumns;
import app.log.SafeJsonObject;

/**
 * One phone number data row (data1 number, data2 type, data3 label). On the server a contact's
 * numbers are a "phone_list" of {phone_number, phone_type, phone_label}.
 */
public class DataReader extends LabeledDataRow<DataReader.LabelType> {

    /**
     * Set once in the constructor from the row and replaced by the four-argument create; isPrimary
     * returns this field instead of reading the row.
     */
    private boolean primary;

    public DataReader(Cursor cursor) {
        super(cursor);
        // super.isPrimary() is called explicitly because the plain call would reach the override
        // below, which would read this field while it is still false.
        this.primary = super.isPrimary();
    }

    @Override
    String mimeType() {
        return Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    LabelType custom() {
        return LabelType.CUSTOM;
    }

    public static DataReader create(LabelType type, String label, String value) {
        return new DataReader(newRow(Phone.CONTENT_ITEM_TYPE, type, label, value));
    }

    /**
     * The flag given here replaces the one that the constructor read from the newly built row.
     */
    public static DataReader create(LabelType type, String label, String value, boolean primary) {
        DataReader row = create(type, label, value);
        row.primary = primary;
        return row;
    }

    public static String getNumber(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, Phone.NUMBER);
    }

    public static String getLabel(Cursor cursor) {
        return readLabel(cursor, LabelType.CUSTOM);
    }

    /** Keeps the characters that can be dialled: digits, +, * and #. */
    public static String normalize(String text) {
        // Everything else is dropped, including spaces and separators: "(03) 1234-5678 ext.9"
        // becomes "03123456789", and null becomes "".
        return text == null ? "" : text.replaceAll("[^0-9+*#]", "");
    }

    public static List getTypeLabels() {
        return labelsOf(LabelType.CUSTOM);
    }

    public static android.content.ContentValues toContentValues(Cursor cursor) {
        return toValues(cursor, Phone.CONTENT_ITEM_TYPE);
    }

    public static boolean appendFromCursor(List params, Cursor cursor) {
        // Reads the number, type and label from the stored columns, so edits held only by an
        // instance are not sent.
        return appendEntry(params, "phone_list", "phone_number", getNumber(cursor), "phone_type",
                readKind(cursor, LabelType.CUSTOM), "phone_label", getLabel(cursor));
    }

    public static void addEmptyProjection(List params) {
        appendEmpty(params, "phone_list");
    }

    public static JSONArray readPhoneList(SafeJsonObject json) {
        return readList(json, "phone_list");
    }

    public static String readNumber(SafeJsonObject json) {
        return json.getString("phone_number");
    }

    public static LabelType readType(SafeJsonObject json) {
        return kindOfCode(LabelType.CUSTOM, json.getInt("phone_type"));
    }

    public static String readLabel(SafeJsonObject json) {
        return json.getString("phone_label");
    }

    public static Cursor createCursorFromValues(SafeJsonObject entry) {
        return entryRow(Phone.CONTENT_ITEM_TYPE, readType(entry), readLabel(entry), readNumber(entry));
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    public boolean appendTo(List params) {
        // Uses the instance's value, type and label, so changes made after construction are sent,
        // unlike appendFromCursor.
        return appendEntry(params, "phone_list", "phone_number", value, "phone_type", type, "phone_label", getLabel());
    }

    public enum LabelType implements LabeledDataRow.Kind {
        /**
         * Each code is the provider's own Phone type constant, so a code matches the value stored
         * in data2.
         */
        MOBILE(Phone.TYPE_MOBILE, "携帯", "Mobile"),
        HOME(Phone.TYPE_HOME, "自宅", "Home"),
        WORK(Phone.TYPE_WORK, "勤務先", "Work"),
        FAX_WORK(Phone.TYPE_FAX_WORK, "FAX(勤務先)", "Work Fax"),
        FAX_HOME(Phone.TYPE_FAX_HOME, "FAX(自宅)", "Home Fax"),
        PAGER(Phone.TYPE_PAGER, "ポケベル", "Pager"),
        OTHER(Phone.TYPE_OTHER, "その他", "Other"),
        CUSTOM(Phone.TYPE_CUSTOM, "カスタム", "Custom");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        LabelType(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public static LabelType fromLabel(String label) {
            return kindOfLabel(CUSTOM, label);
        }

        @Override
        public Integer getCode() {
            return code;
        }

        @Override
        public String getLocalizedLabel() {
            return localizedLabel;
        }

        @Override
        public String getEnglishLabel() {
            return englishLabel;
        }
    }
}
