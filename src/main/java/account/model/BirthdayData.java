package account.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.util.Pair;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.log.CursorColumns;
import app.log.SafeJsonObject;
import app.log.StringUtils;

/**
 * One event data row (data1 start date, data2 type, data3 label). Dates are stored as yyyy-MM-dd
 * and shown as yyyy/MM/dd. On the server a contact's birthday is the top-level "birthday", and its
 * other events an "event_list" of {event_date, event_type, event_label}.
 */
public class BirthdayData extends LabeledDataRow<BirthdayData.EventType> {
    private static final String STORAGE_FORMAT = "yyyy-MM-dd";
    private static final String DISPLAY_FORMAT = "yyyy/MM/dd";

    public BirthdayData(Cursor cursor) {
        super(cursor);
    }

    @Override
    String mimeType() {
        return Event.CONTENT_ITEM_TYPE;
    }

    @Override
    EventType custom() {
        return EventType.CUSTOM;
    }

    public static BirthdayData create(EventType type, String label, Object date) {
        return new BirthdayData(newRow(Event.CONTENT_ITEM_TYPE, type, label, date == null ? "" : date.toString()));
    }

    /** Reads yyyy/MM/dd, yyyy-MM-dd or yyyyMMdd; null for anything else. */
    public static Date parseDate(String text) {
        if (!StringUtils.isNotEmpty(text)) {
            return null;
        }
        for (String pattern : new String[]{DISPLAY_FORMAT, STORAGE_FORMAT, "yyyyMMdd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String formatForStorage(Date date) {
        return format(date, STORAGE_FORMAT);
    }

    public static String formatForDisplay(Date date) {
        return format(date, DISPLAY_FORMAT);
    }

    /** The date as a QR contact card writes it: yyyyMMdd. */
    public static String toQrDate(Date date) {
        return format(date, "yyyyMMdd");
    }

    /** The date of the text, or today when the text holds none. */
    public static Date parseDateForPicker(String text) {
        Date date = parseDate(text);
        return date != null ? date : new Date();
    }

    /** A date in storage form; text that is no date is kept as it is. */
    private static String toStorage(String text) {
        Date date = parseDate(text);
        return date != null ? formatForStorage(date) : StringUtils.emptyIfNull(text);
    }

    public static String getBirthdayString(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, Event.START_DATE);
    }

    public static EventType readEventType(Cursor cursor) {
        return readKind(cursor, EventType.CUSTOM);
    }

    public static List getSelectableLabels() {
        return labelsOf(EventType.CUSTOM);
    }

    public static ContentValues toContentValues(Cursor cursor) {
        return toValues(cursor, Event.CONTENT_ITEM_TYPE);
    }

    /** A birthday goes up as "birthday", any other event as one "event_list[]" entry. */
    @SuppressWarnings("unchecked")
    public static void appendBirthday(List params, Cursor cursor) {
        appendEvent(params, readEventType(cursor), readLabel(cursor, EventType.CUSTOM), getBirthdayString(cursor));
    }

    @SuppressWarnings("unchecked")
    private static boolean appendEvent(List params, EventType type, String label, String date) {
        if (params == null || !StringUtils.isNotEmpty(date)) {
            return false;
        }
        if (type == EventType.BIRTHDAY) {
            params.add(new Pair<>("birthday", toStorage(date)));
            return true;
        }
        return appendEntry(params, "event_list", "event_date", toStorage(date), "event_type", type, "event_label", label);
    }

    @SuppressWarnings("unchecked")
    public static void addEmptyBirthdayProjection(List params) {
        params.add(new Pair<>("birthday", ""));
    }

    public static void addEmptyProjection(List params) {
        appendEmpty(params, "event_list");
    }

    public static String readBirthday(SafeJsonObject json) {
        return json.getString("birthday");
    }

    public static JSONArray readEventList(SafeJsonObject json) {
        return readList(json, "event_list");
    }

    public static String readDate(SafeJsonObject json) {
        return json.getString("event_date");
    }

    public static EventType readType(SafeJsonObject json) {
        return kindOfCode(EventType.CUSTOM, json.getInt("event_type"));
    }

    public static String readLabel(SafeJsonObject json) {
        return json.getString("event_label");
    }

    /** The contact's top-level birthday as a row; null without one. */
    public static Cursor entityToCursor(SafeJsonObject contact) {
        return entryRow(Event.CONTENT_ITEM_TYPE, EventType.BIRTHDAY, labelOf(EventType.BIRTHDAY), readBirthday(contact));
    }

    /** One entry of the contact's "event_list" as a row; null for an empty entry. */
    public static Cursor createCursorFromValues(SafeJsonObject entry) {
        return entryRow(Event.CONTENT_ITEM_TYPE, readType(entry), readLabel(entry), readDate(entry));
    }

    /** The date as shown: yyyy/MM/dd, or the stored text when it is no date. */
    public String getDate() {
        Date date = parseDate(value);
        return date != null ? formatForDisplay(date) : value;
    }

    public String getStartDate() {
        return toStorage(value);
    }

    public void setDate(Object date) {
        setValue(date == null ? "" : date.toString());
    }

    /** Takes an EventType, its code, or a label (any other text is a custom label). */
    public void setType(Object type) {
        if (type instanceof EventType) {
            this.type = (EventType) type;
        } else {
            setLabel(type);
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        if (values != null) {
            values.put(Event.START_DATE, toStorage(value));
        }
        return values;
    }

    public void addEntries(List params) {
        appendEvent(params, type, getLabel(), value);
    }

    public enum EventType implements LabeledDataRow.Kind {
        BIRTHDAY(Event.TYPE_BIRTHDAY, "誕生日", "Birthday"),
        ANNIVERSARY(Event.TYPE_ANNIVERSARY, "記念日", "Anniversary"),
        OTHER(Event.TYPE_OTHER, "その他", "Other"),
        CUSTOM(Event.TYPE_CUSTOM, "カスタム", "Custom");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        EventType(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public static EventType fromLabel(String label) {
            return kindOfLabel(CUSTOM, label);
        }

        @Override
        public Integer getCode() {
            return code;
        }

        public String getLabel() {
            return labelOf(this);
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
