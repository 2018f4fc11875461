package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.FeatureFlags;
import app.log.SafeJsonObject;
import app.log.StringUtils;

/**
 * A data row of a kind that holds one value (data1) with a type (data2) and a custom label
 * (data3), as phones, e-mails, events, IMs, websites and relations do. The same entry goes to the
 * server as one JSON object per "<list>[]" pair, and comes back in the contact's "<list>" array.
 */
abstract class LabeledDataRow<T extends Enum<T> & LabeledDataRow.Kind> extends DataRow {

    /** A type of the kind: its data2 code and its labels. */
    interface Kind {
        Integer getCode();

        String getLocalizedLabel();

        String getEnglishLabel();
    }

    static final String[] COLUMNS = new String[]{
            "_id", "mimetype", "data1", "data2", "data3", "data5", "data6", "data14", "is_primary", "is_copy"
    };

    protected String value;
    protected T type;
    protected String label;
    protected String secondary;

    LabeledDataRow(Cursor cursor) {
        super(cursor);
        this.value = StringUtils.emptyIfNull(CursorColumns.getStringColumn(this.cursor, "data1"));
        this.type = kindOfCode(custom(), CursorColumns.getIntColumn(this.cursor, typeColumn()));
        this.label = StringUtils.emptyIfNull(CursorColumns.getStringColumn(this.cursor, labelColumn()));
        this.secondary = StringUtils.emptyIfNull(CursorColumns.getStringColumn(this.cursor, "data6"));
    }

    abstract String mimeType();

    String typeColumn() {
        return "data2";
    }

    String labelColumn() {
        return "data3";
    }

    /** The type used for a custom label; its values list the other types. */
    abstract T custom();

    static <T extends Enum<T> & Kind> String labelOf(T kind) {
        return FeatureFlags.isSupported() ? kind.getLocalizedLabel() : kind.getEnglishLabel();
    }

    /** An unknown or null label gives the custom type. */
    static <T extends Enum<T> & Kind> T kindOfLabel(T custom, String label) {
        for (T kind : custom.getDeclaringClass().getEnumConstants()) {
            if (kind.getLocalizedLabel().equals(label) || kind.getEnglishLabel().equals(label)) {
                return kind;
            }
        }
        return custom;
    }

    static <T extends Enum<T> & Kind> T kindOfCode(T custom, int code) {
        for (T kind : custom.getDeclaringClass().getEnumConstants()) {
            if (kind.getCode() == code) {
                return kind;
            }
        }
        return custom;
    }

    static <T extends Enum<T> & Kind> T readKind(Cursor cursor, T custom) {
        return kindOfCode(custom, CursorColumns.getIntColumn(cursor, "data2"));
    }

    /** Labels of every type in declaration order, which is the order of the type spinners. */
    static <T extends Enum<T> & Kind> List<String> labelsOf(T custom) {
        List<String> labels = new ArrayList<>();
        for (T kind : custom.getDeclaringClass().getEnumConstants()) {
            labels.add(labelOf(kind));
        }
        return labels;
    }

    /** The stored label for the custom type, the type's own label otherwise. */
    static <T extends Enum<T> & Kind> String readLabel(Cursor cursor, T custom) {
        T kind = readKind(cursor, custom);
        return kind == custom ? CursorColumns.getStringColumn(cursor, "data3") : labelOf(kind);
    }

    static JSONArray readList(SafeJsonObject json, String name) {
        return json != null && json.has(name) ? json.optJSONArray(name) : null;
    }

    /** An entry of a server list as an in-memory row (is_copy 1, _id -1); null for an empty value. */
    static Cursor entryRow(String mimeType, Kind kind, String label, String value) {
        return StringUtils.isNotEmpty(value) ? newRow(mimeType, kind, label, value) : null;
    }

    static Cursor newRow(String mimeType, Kind kind, String label, String value) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(new Object[]{-1, mimeType, value, kind.getCode(), label, null, null, 0, 0, 1});
        cursor.moveToFirst();
        return cursor;
    }

    static ContentValues toValues(Cursor cursor, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("mimetype", mimeType);
        values.put("data1", CursorColumns.getStringColumn(cursor, "data1"));
        values.put("data2", CursorColumns.getIntColumn(cursor, "data2"));
        values.put("data3", CursorColumns.getStringColumn(cursor, "data3"));
        return values;
    }

    /** Adds the entry as one "<list>[]" pair; nothing for an empty value. */
    @SuppressWarnings("unchecked")
    static boolean appendEntry(List params, String listName, String valueName, String value, String typeName,
                               Kind kind, String labelName, String label) {
        if (params == null || !StringUtils.isNotEmpty(value)) {
            return false;
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put(valueName, value);
            entry.put(typeName, kind.getCode());
            entry.put(labelName, StringUtils.emptyIfNull(label));
        } catch (JSONException e) {
            return false;
        }
        params.add(new Pair<>(listName + "[]", entry.toString()));
        return true;
    }

    @SuppressWarnings("unchecked")
    static void appendEmpty(List params, String listName) {
        params.add(new Pair<>(listName + "[]", ""));
    }

    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }
        if (!mimeType().equals(DataRow.getMimeType(cursor))) {
            return null;
        }
        MatrixCursor row = new MatrixCursor(COLUMNS);
        Object[] values = new Object[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length - 1; i++) {
            String column = CursorColumns.getStringColumn(cursor, COLUMNS[i]);
            values[i] = column.isEmpty() ? null : column;
        }
        values[COLUMNS.length - 1] = 0;
        row.addRow(values);
        row.moveToFirst();
        return row;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = StringUtils.emptyIfNull(value);
    }

    public T getType() {
        return type;
    }

    /** Sets the type from its code, or from a type's label; any other text is a custom label. */
    public void setLabel(Object label) {
        if (label instanceof Number) {
            this.type = kindOfCode(custom(), ((Number) label).intValue());
            this.label = "";
            return;
        }
        String text = label == null ? "" : label.toString();
        this.type = kindOfLabel(custom(), text);
        this.label = text;
    }

    public String getLabel() {
        return type == custom() ? label : labelOf(type);
    }

    public String getCustomLabel() {
        return type == custom() ? label : "";
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = StringUtils.emptyIfNull(secondary);
    }

    public boolean isPrimary() {
        return CursorColumns.getIntColumn(cursor, "is_primary") == 1 || CursorColumns.getIntColumn(cursor, "data14") == 1;
    }

    public boolean hasChanges() {
        return StringUtils.isNotEmpty(value);
    }

    public boolean isEmpty() {
        return !StringUtils.isNotEmpty(value);
    }

    /** The values of the kind's columns, for the app's own database; null for an empty value. */
    public ContentValues toContentValues() {
        if (!StringUtils.isNotEmpty(value)) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("mimetype", mimeType());
        values.put("data1", value);
        values.put(typeColumn(), type.getCode());
        values.put(labelColumn(), type == custom() ? label : labelOf(type));
        return values;
    }

    /**
     * Writes the entry: an insert for a new row (a null or negative raw contact id refers to the
     * batch's first operation), an update of the changed columns for a stored one, and a delete
     * of a stored row whose value was cleared.
     */
    public void addSaveOperation(ContactBatch batch, Object rawContactId) {
        if (batch == null) {
            return;
        }
        ContentValues values = toContentValues();
        if (values == null) {
            addDeleteOperation(batch);
            return;
        }
        ContentProviderOperation.Builder builder;
        if (isNew) {
            builder = ContentProviderOperation.newInsert(CONTENT_URI);
            Integer id = (Integer) rawContactId;
            if (id == null || id < 0) {
                builder.withValueBackReference("raw_contact_id", 0);
            } else {
                builder.withValue("raw_contact_id", id);
            }
        } else {
            builder = ContentProviderOperation.newUpdate(CONTENT_URI).withSelection("_id = ?", new String[]{String.valueOf(getRowId(cursor))});
            values.remove("mimetype");
        }
        batch.add(builder.withValues(values).build());
    }
}
