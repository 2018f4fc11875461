/*
 * Maps relation rows between the contacts provider, the server's "relation_list" JSON and the
 * editor through the shared LabeledDataRow logic, with Relation.NAME (data1) as the value.
 * validate and appendFromCursor send rows read from a cursor or built by create as
 * "relation_list[]" pairs. Server entries come back through createCursorFromValues. Type codes or
 * labels that match no LabelType become CUSTOM.
 */
package account.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Relation;

import org.json.JSONArray;

import java.util.List;

import app.log.CursorColumns;
import app.log.SafeJsonObject;

/**
 * One relation data row (data1 name, data2 type, data3 label). On the server a contact's relations are a
 * "relation_list" of {relation_name, relation_type, relation_label}.
 */
public class RelationData extends LabeledDataRow<RelationData.LabelType> {

    public RelationData(Cursor cursor) {
        super(cursor);
    }

    @Override
    String mimeType() {
        return Relation.CONTENT_ITEM_TYPE;
    }

    @Override
    LabelType custom() {
        return LabelType.CUSTOM;
    }

    public static RelationData create(LabelType type, String label) {
        // The new row has an empty name, so isEmpty is true, toContentValues gives null and
        // validate sends nothing until a name is set.
        return new RelationData(newRow(Relation.CONTENT_ITEM_TYPE, type, label, ""));
    }

    public static List getTypeLabels() {
        return labelsOf(LabelType.CUSTOM);
    }

    public static ContentValues toContentValues(Cursor cursor) {
        return toValues(cursor, Relation.CONTENT_ITEM_TYPE);
    }

    public static boolean appendFromCursor(List params, Cursor cursor) {
        // The label comes from readLabel: data3 only for CUSTOM rows and the type's own label
        // otherwise. An empty name adds nothing and returns false.
        return appendEntry(params, "relation_list", "relation_name", CursorColumns.getStringColumn(cursor, Relation.NAME), "relation_type",
                readKind(cursor, LabelType.CUSTOM), "relation_label", readLabel(cursor, LabelType.CUSTOM));
    }

    public static void addEmptyProjection(List params) {
        // Puts "relation_list[]" with an empty value into params.
        appendEmpty(params, "relation_list");
    }

    public static JSONArray readRelationList(SafeJsonObject json) {
        return readList(json, "relation_list");
    }

    public static String readName(SafeJsonObject json) {
        return json.getString("relation_name");
    }

    public static LabelType readType(SafeJsonObject json) {
        // A relation_type code that no LabelType carries is read as CUSTOM.
        return kindOfCode(LabelType.CUSTOM, json.getInt("relation_type"));
    }

    public static String readLabel(SafeJsonObject json) {
        return json.getString("relation_label");
    }

    public static Cursor createCursorFromValues(SafeJsonObject entry) {
        // Null for an entry whose relation_name is empty, so such entries make no row.
        return entryRow(Relation.CONTENT_ITEM_TYPE, readType(entry), readLabel(entry), readName(entry));
    }

    public void validate(List params) {
        // Nothing is added while the name is empty, and the result of appendEntry is dropped.
        appendEntry(params, "relation_list", "relation_name", value, "relation_type", type, "relation_label", getLabel());
    }

    public enum LabelType implements LabeledDataRow.Kind {
        /**
         * Declaration order is the spinner order that getTypeLabels returns, ending with CUSTOM.
         * Each code is the data2 value.
         */
        ASSISTANT(Relation.TYPE_ASSISTANT, "アシスタント", "Assistant"),
        BROTHER(Relation.TYPE_BROTHER, "兄弟", "Brother"),
        CHILD(Relation.TYPE_CHILD, "子", "Child"),
        DOMESTIC_PARTNER(Relation.TYPE_DOMESTIC_PARTNER, "同居人", "Domestic Partner"),
        FATHER(Relation.TYPE_FATHER, "父", "Father"),
        FRIEND(Relation.TYPE_FRIEND, "友人", "Friend"),
        MANAGER(Relation.TYPE_MANAGER, "上司", "Manager"),
        MOTHER(Relation.TYPE_MOTHER, "母", "Mother"),
        PARENT(Relation.TYPE_PARENT, "親", "Parent"),
        PARTNER(Relation.TYPE_PARTNER, "パートナー", "Partner"),
        REFERRED_BY(Relation.TYPE_REFERRED_BY, "紹介者", "Referred By"),
        RELATIVE(Relation.TYPE_RELATIVE, "親戚", "Relative"),
        SISTER(Relation.TYPE_SISTER, "姉妹", "Sister"),
        SPOUSE(Relation.TYPE_SPOUSE, "配偶者", "Spouse"),
        CUSTOM(Relation.TYPE_CUSTOM, "カスタム", "Custom");

        private final int code;
        private final String localizedLabel;
        private final String englishLabel;

        LabelType(int code, String localizedLabel, String englishLabel) {
            this.code = code;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        public static LabelType fromLabel(String label) {
            // Either the localized or the English label matches: "Friend" gives FRIEND, while null
            // or any unmatched text gives CUSTOM.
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
