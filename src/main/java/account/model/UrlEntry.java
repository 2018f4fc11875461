/*
 * Converts website contact rows between the device's Website data rows and the server's "url_list"
 * entries of {url, url_type, url_label}, through the generic helpers of LabeledDataRow, with
 * Website's MIME type and UrlType as the set of kinds. Going to the server, appendFromCursor takes
 * a row from a device cursor and validate takes this row, and both append an entry under the same
 * three keys. addEmptyProjection appends an empty "url_list". Coming from the server, readUrlList
 * gives the entries, and createCursorFromValues reads each one's type, label and url and builds a
 * row from them.
 */
package account.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Website;

import org.json.JSONArray;

import java.util.List;

import app.log.CursorColumns;
import app.log.SafeJsonObject;

/**
 * One website data row (data1 URL, data2 type, data3 label). On the server a contact's sites are a
 * "url_list" of {url, url_type, url_label}.
 */
public class UrlEntry extends LabeledDataRow<UrlEntry.UrlType> {

    public UrlEntry(Cursor cursor) {
        super(cursor);
    }

    @Override
    String mimeType() {
        return Website.CONTENT_ITEM_TYPE;
    }

    @Override
    UrlType custom() {
        return UrlType.CUSTOM;
    }

    public static UrlEntry create(UrlType type, String label, String url) {
        // The arguments reach newRow as type, label, url, which is the same order that
        // createCursorFromValues passes to entryRow.
        return new UrlEntry(newRow(Website.CONTENT_ITEM_TYPE, type, label, url));
    }

    public static UrlEntry create(UrlType type, String label) {
        // The URL starts as an empty string, not null.
        return create(type, label, "");
    }

    public static List getTypeLabels() {
        return labelsOf(UrlType.CUSTOM);
    }

    public static ContentValues toContentValues(Cursor cursor) {
        return toValues(cursor, Website.CONTENT_ITEM_TYPE);
    }

    public static boolean appendFromCursor(List params, Cursor cursor) {
        // It uses the same keys as validate, so an entry built from a device cursor and one built
        // from this row have the same shape.
        return appendEntry(params, "url_list", "url", CursorColumns.getStringColumn(cursor, Website.URL), "url_type",
                readKind(cursor, UrlType.CUSTOM), "url_label", readLabel(cursor, UrlType.CUSTOM));
    }

    public static void addEmptyProjection(List params) {
        appendEmpty(params, "url_list");
    }

    public static JSONArray readUrlList(SafeJsonObject json) {
        return readList(json, "url_list");
    }

    public static String readUrl(SafeJsonObject json) {
        return json.getString("url");
    }

    public static UrlType readType(SafeJsonObject json) {
        // url_type holds the integer code, the Website TYPE_* value that getCode returns, and
        // kindOfCode maps it back to a constant, with CUSTOM passed as the custom kind.
        return kindOfCode(UrlType.CUSTOM, json.getInt("url_type"));
    }

    public static String readLabel(SafeJsonObject json) {
        return json.getString("url_label");
    }

    public static Cursor createCursorFromValues(SafeJsonObject entry) {
        return entryRow(Website.CONTENT_ITEM_TYPE, readType(entry), readLabel(entry), readUrl(entry));
    }

    public void validate(List params) {
        // The row's value, type and label are appended under the keys that appendFromCursor uses.
        appendEntry(params, "url_list", "url", value, "url_type", type, "url_label", getLabel());
    }

    /**
     * Each constant pairs a Website TYPE_* code, sent as url_type, with a localized label and an
     * English label.
     */
    public enum UrlType implements LabeledDataRow.Kind {
        WEB(Website.TYPE_HOMEPAGE, "ホームページ", "Homepage"),
        BLOG(Website.TYPE_BLOG, "ブログ", "Blog"),
        PROFILE(Website.TYPE_PROFILE, "プロフィール", "Profile"),
        HOME(Website.TYPE_HOME, "自宅", "Home"),
        WORK(Website.TYPE_WORK, "勤務先", "Work"),
        FTP(Website.TYPE_FTP, "FTP", "FTP"),
        OTHER(Website.TYPE_OTHER, "その他", "Other"),
        CUSTOM(Website.TYPE_CUSTOM, "カスタム", "Custom");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        UrlType(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public static UrlType fromLabel(String label) {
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
