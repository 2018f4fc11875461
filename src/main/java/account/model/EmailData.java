/*
 * Maps e-mail rows between the contacts provider, the server's "mail_list" JSON and the editor by
 * binding the shared LabeledDataRow logic to the Email MIME type and the EmailType codes. Static
 * helpers work on raw cursors and server JSON. appendFromCursor and validate turn a row into a
 * "mail_list[]" pair. readType, readLabel, readAddress and createCursorFromValues turn one server
 * entry back into an in-memory row. Type codes or labels that match no EmailType fall back to
 * CUSTOM.
 */
package account.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import org.json.JSONArray;

import java.util.List;

import app.log.CursorColumns;
import app.log.SafeJsonObject;

/**
 * One e-mail data row (data1 address, data2 type, data3 label). On the server a contact's
 * addresses are a "mail_list" of {mail_address, mail_type, mail_label}.
 */
public class EmailData extends LabeledDataRow<EmailData.EmailType> {

    public EmailData(Cursor cursor) {
        super(cursor);
    }

    @Override
    String mimeType() {
        return Email.CONTENT_ITEM_TYPE;
    }

    @Override
    EmailType custom() {
        return EmailType.CUSTOM;
    }

    public static EmailData create(EmailType type, String label, String value) {
        // The row is built in memory with _id -1 and is_copy 1, so projectCursor passes it through
        // unchanged.
        return new EmailData(newRow(Email.CONTENT_ITEM_TYPE, type, label, value));
    }

    public static String getAddress(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, Email.ADDRESS);
    }

    public static String getLabel(Cursor cursor) {
        // A HOME row yields "Home", or the localized label when FeatureFlags.isSupported(); only a
        // CUSTOM row returns the stored data3 text.
        return readLabel(cursor, EmailType.CUSTOM);
    }

    public static List getTypeLabels() {
        return labelsOf(EmailType.CUSTOM);
    }

    public static ContentValues toContentValues(Cursor cursor) {
        return toValues(cursor, Email.CONTENT_ITEM_TYPE);
    }

    public static boolean appendFromCursor(List params, Cursor cursor) {
        // Returns false and adds nothing when the address is empty or params is null.
        return appendEntry(params, "mail_list", "mail_address", getAddress(cursor), "mail_type",
                readKind(cursor, EmailType.CUSTOM), "mail_label", getLabel(cursor));
    }

    public static void addEmptyProjection(List params) {
        appendEmpty(params, "mail_list");
    }

    public static JSONArray readEmailList(SafeJsonObject json) {
        return readList(json, "mail_list");
    }

    public static String readAddress(SafeJsonObject json) {
        return json.getString("mail_address");
    }

    public static EmailType readType(SafeJsonObject json) {
        // A code that no EmailType carries is read as CUSTOM.
        return kindOfCode(EmailType.CUSTOM, json.getInt("mail_type"));
    }

    public static String readLabel(SafeJsonObject json) {
        return json.getString("mail_label");
    }

    public static Cursor createCursorFromValues(SafeJsonObject entry) {
        // Null when the entry's address is empty, so blank server entries make no row.
        return entryRow(Email.CONTENT_ITEM_TYPE, readType(entry), readLabel(entry), readAddress(entry));
    }

    /** The editor's address field. */
    @Override
    public String getSecondary() {
        // Here the secondary field is the address itself, not data6, so editing it changes the
        // value that is saved and sent.
        return getValue();
    }

    @Override
    public void setSecondary(String address) {
        setValue(address);
    }

    public void validate(List params) {
        // Sends the type's own label for standard types and the typed text only for CUSTOM, as
        // getLabel resolves it.
        appendEntry(params, "mail_list", "mail_address", value, "mail_type", type, "mail_label", getLabel());
    }

    public enum EmailType implements LabeledDataRow.Kind {
        /**
         * Declaration order is the order getTypeLabels returns. The code is the data2 value, and
         * FeatureFlags.isSupported() chooses between the two labels.
         */
        MOBILE(Email.TYPE_MOBILE, "携帯", "Mobile"),
        HOME(Email.TYPE_HOME, "自宅", "Home"),
        WORK(Email.TYPE_WORK, "勤務先", "Work"),
        OTHER(Email.TYPE_OTHER, "その他", "Other"),
        CUSTOM(Email.TYPE_CUSTOM, "カスタム", "Custom");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        EmailType(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public static EmailType fromLabel(String label) {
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
