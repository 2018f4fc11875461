/*
 * Models the structured-name row of the contacts data table, holding eight name parts stored in
 * data2 through data9. It converts between a JSON name object with name_* and kana_name_* keys, a
 * Cursor row, key/value field lists cut to fixed lengths, and insert or update operations for a
 * ContactBatch. New rows are one-row MatrixCursors marked is_copy 1 that projectCursor passes
 * through. The inherited cursor keeps the loaded values and the fields hold edits, which
 * getChangedValues compares column by column. The phonetic fields follow their columns: data9 is
 * filled from kana_name_last and data7 from kana_name_first, and both are read back under those
 * same keys.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import app.log.CursorColumns;
import app.log.ContactBatch;
import app.log.SafeJsonObject;
import app.log.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StructuredName extends DataRow {

    private String prefix;      // データ4
    private String familyName;  // データ3
    private String middleName;  // データ5
    private String givenName;   // データ2
    private String suffix;      // データ6
    /**
     * The field phoneticGivenName holds data9 and phoneticFamilyName holds data7. entityToCursor
     * and fromNames put the family reading into data9 and the given reading into data7, and
     * appendFromCursor and appendNames send data9 back out as kana_name_last, so keep all of these
     * together when changing any one of them.
     */
    private String phoneticGivenName;   // データ9
    private String phoneticFamilyName;  // データ7
    /**
     * Holds data8. entityToCursor and fromNames always leave it empty, since neither takes a
     * middle reading.
     */
    private String phoneticMiddleName;  // データ8

    public StructuredName(Cursor cursor) {
        super(cursor);
        // Each part starts equal to its cursor column, so an existing row that is not edited
        // produces an empty change set.
        this.prefix = readPrefix(cursor);
        this.familyName = readFamilyName(cursor);
        this.middleName = readMiddleName(cursor);
        this.givenName = readGivenName(cursor);
        this.suffix = readSuffix(cursor);
        this.phoneticGivenName = readPhoneticGivenName(cursor);
        this.phoneticFamilyName = readPhoneticFamilyName(cursor);
        this.phoneticMiddleName = readPhoneticMiddleName(cursor);
    }

    /**
     * 名前オブジェクトから読み仮名の文字列を生成
     *
     * @param jso SafeJsonObjectクラスの名前オブジェクト
     * @return 読み仮名
     */
    public static String phoneticNameOf(SafeJsonObject jso) {
        // Takes the family reading first, then the given reading, skips empty parts and joins them
        // with one space; for example, "Yamada" and "" give "Yamada", while "Yamada" and "Taro"
        // give "Yamada Taro".
        List<String> parts = new ArrayList<>();
        parts.add(entityPhoneticFamilyName(jso));
        parts.add(entityPhoneticGivenName(jso));

        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(part);
            }
        }

        return sb.toString();
    }

    /**
     * 名前オブジェクトから苗字を取得
     *
     * @return 苗字
     */
    public static String entityFamilyName(SafeJsonObject jso) {
        return jso.getString("name_last");
    }

    /**
     * カーソルから苗字を取得
     *
     * @return 苗字
     */
    public static String readFamilyName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data3");
    }

    /**
     * 名前オブジェクトから名前を取得
     *
     * @return 名前
     */
    public static String entityGivenName(SafeJsonObject jso) {
        return jso.getString("name_first");
    }

    /**
     * カーソルから名前を取得
     *
     * @return 名前
     */
    public static String readGivenName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data2");
    }

    /**
     * 名前オブジェクトからミドルネームを取得
     *
     * @return ミドルネーム
     */
    public static String entityMiddleName(SafeJsonObject jso) {
        return jso.getString("name_middle");
    }

    /**
     * カーソルからミドルネームを取得
     *
     * @return ミドルネーム
     */
    public static String readMiddleName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data5");
    }

    /**
     * 名前オブジェクトから読み方の苗字を取得
     *
     * @return 読み方の苗字
     */
    public static String entityPhoneticFamilyName(SafeJsonObject jso) {
        return jso.getString("kana_name_last");
    }

    /**
     * カーソルから読み方の名前を取得
     *
     * @return 読み方の名前
     */
    public static String readPhoneticGivenName(Cursor cursor) {
        // Reads data9, the column that entityToCursor and fromNames fill with the family reading.
        return CursorColumns.getStringColumn(cursor, "data9");
    }

    /**
     * 名前オブジェクトから読み方の名前を取得
     *
     * @return 読み方の名前
     */
    public static String entityPhoneticGivenName(SafeJsonObject jso) {
        return jso.getString("kana_name_first");
    }

    /**
     * カーソルから読み方の苗字を取得
     *
     * @return 読み方の苗字
     */
    public static String readPhoneticFamilyName(Cursor cursor) {
        // Reads data7, the column that entityToCursor and fromNames fill with the given reading.
        return CursorColumns.getStringColumn(cursor, "data7");
    }

    /**
     * カーソルから読み方のミドルネームを取得
     *
     * @return 読み方のミドルネーム
     */
    public static String readPhoneticMiddleName(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data8");
    }

    /**
     * 名前オブジェクトから名前プレフィックス (称号) を取得
     *
     * @return 名前プレフィックス
     */
    public static String entityPrefix(SafeJsonObject jso) {
        return jso.getString("name_title_pre");
    }

    /**
     * カーソルから名前プレフィックス (称号) を取得
     *
     * @return 名前プレフィックス
     */
    public static String readPrefix(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data4");
    }

    /**
     * 名前オブジェクトから名前サフィックス (称号) を取得
     *
     * @return 名前サフィックス
     */
    public static String entitySuffix(SafeJsonObject jso) {
        return jso.getString("name_title_post");
    }

    /**
     * カーソルから名前サフィックス (称号) を取得
     *
     * @return 名前サフィックス
     */
    public static String readSuffix(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data6");
    }

    /**
     * カーソルの値からdataテーブル用のContentValuesを生成
     *
     * @return カーソルの内部構造と同じ構造のContentValue
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/name");
        contentValues.put("data4", readPrefix(cursor));
        contentValues.put("data3", readFamilyName(cursor));
        contentValues.put("data5", readMiddleName(cursor));
        contentValues.put("data2", readGivenName(cursor));
        contentValues.put("data6", readSuffix(cursor));
        // Copies all eight columns unchanged, so data9 and data7 keep the placement they had in
        // the source cursor.
        contentValues.put("data9", readPhoneticGivenName(cursor));
        contentValues.put("data8", readPhoneticMiddleName(cursor));
        contentValues.put("data7", readPhoneticFamilyName(cursor));

        return contentValues;
    }

    /**
     * 苗字と名を元に新規のStructuredNameオブジェクトを作成
     *
     * @param familyName         苗字
     * @param givenName          名
     * @param phoneticFamilyName 読み方の苗字
     * @param phoneticGivenName  読み方の名
     * @return StructuredName
     */
    public static StructuredName fromNames(String familyName, String givenName, String phoneticFamilyName, String phoneticGivenName) {
        // Uses the same columns as projectCursor plus is_copy 1, so projectCursor keeps this
        // cursor as it is.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "data4",
                "data3",
                "data5",
                "data2",
                "data6",
                "data9",
                "data8",
                "data7",
                "is_copy"
        });

        // Prefix, middle name, suffix and data8 start empty. The phonetic family argument lands in
        // data9 and the phonetic given argument in data7, so the constructor stores them in
        // phoneticGivenName and phoneticFamilyName respectively.
        cursor.addRow(new Object[]{
                -1,
                "",
                familyName,
                "",
                givenName,
                "",
                phoneticFamilyName,
                "",
                phoneticGivenName,
                1
        });

        // Moves onto the only row so that the constructor's eight reads see its values.
        cursor.moveToFirst();

        StructuredName structuredName = new StructuredName(cursor);
        // Makes getChangedValues emit mimetype and all eight columns, and makes addSaveOperation
        // build an insert.
        structuredName.isNew = true;

        return structuredName;
    }

    /**
     * 名前の各項目を空文字でリストに追加
     *
     * @param list リスト
     */
    public static void addEmptyProjection(List<Pair<String, String>> list) {
        if (list == null) {
            return;
        }

        // Adds seven keys, each with an empty value; there is no middle-reading key, matching what
        // appendNameFields adds.
        Pair<String, String> prePair = new Pair<>("name_title_pre", "");
        list.add(prePair);
        Pair<String, String> lastPair = new Pair<>("name_last", "");
        list.add(lastPair);
        Pair<String, String> middlePair = new Pair<>("name_middle", "");
        list.add(middlePair);
        Pair<String, String> firstPair = new Pair<>("name_first", "");
        list.add(firstPair);
        Pair<String, String> postPair = new Pair<>("name_title_post", "");
        list.add(postPair);
        Pair<String, String> kanaNameLastPair = new Pair<>("kana_name_last", "");
        list.add(kanaNameLastPair);
        Pair<String, String> kanaNameFirstPair = new Pair<>("kana_name_first", "");
        list.add(kanaNameFirstPair);
    }

    /**
     * 名前オブジェクトから構造化された名前のカーソルを生成
     *
     * @param jso SafeJsonObjectクラスの名前オブジェクト
     * @return カーソル (値がすべて空の場合はnull)
     */
    public static Cursor entityToCursor(SafeJsonObject jso) {
        String prefix = entityPrefix(jso);
        String familyName = entityFamilyName(jso);
        String middleName = entityMiddleName(jso);
        String givenName = entityGivenName(jso);
        String suffix = entitySuffix(jso);
        String phoneticFamilyName = entityPhoneticFamilyName(jso);
        String phoneticGivenName = entityPhoneticGivenName(jso);

        // Returns null only when all seven JSON values are empty; a single non-empty part, such as
        // a suffix on its own, is enough to produce a cursor.
        if (
            !StringUtils.isNotEmpty(prefix) &&
            !StringUtils.isNotEmpty(familyName) &&
            !StringUtils.isNotEmpty(middleName) &&
            !StringUtils.isNotEmpty(givenName) &&
            !StringUtils.isNotEmpty(suffix) &&
            !StringUtils.isNotEmpty(phoneticFamilyName) &&
            !StringUtils.isNotEmpty(phoneticGivenName)
        ) {
            return null;
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "data4",
                "data3",
                "data5",
                "data2",
                "data6",
                "data9",
                "data8",
                "data7",
                "is_copy"
        });

        // data8 is always empty here; kana_name_last goes into data9 and kana_name_first into
        // data7, the same placement fromNames uses.
        cursor.addRow(new Object[]{
                -1,
                prefix,
                familyName,
                middleName,
                givenName,
                suffix,
                phoneticFamilyName,
                "",
                phoneticGivenName,
                1
        });

        cursor.moveToFirst();
        return cursor;
    }

    /**
     * カーソルから情報を追加
     *
     * @param fields AndroidAPIで行う処理の準備フィールド
     * @param cursor カーソル
     * @return 追加できた
     */
    public static boolean appendFromCursor(List<Pair<String, String>> fields, Cursor cursor) {
        // Passes data9 as the phonetic family argument and data7 as the phonetic given argument,
        // so data9 ends up under kana_name_last and data7 under kana_name_first.
        return appendNameFields(
                fields,
                false,
                readPrefix(cursor),
                readFamilyName(cursor),
                readMiddleName(cursor),
                readGivenName(cursor),
                readSuffix(cursor),
                readPhoneticGivenName(cursor),
                readPhoneticMiddleName(cursor),
                readPhoneticFamilyName(cursor)
        );
    }

    /**
     * 名前の各項目を最大長で切り詰めてフィールドに追加
     * (namesOnlyがtrueの場合は姓名と読み仮名を追加しない)
     *
     * @return 追加できた
     */
    public static boolean appendNameFields(
            List<Pair<String, String>> fields,
            boolean namesOnly,
            String prefix,
            String familyName,
            String middleName,
            String givenName,
            String suffix,
            String phoneticFamilyName,
            String phoneticMiddleName,
            String phoneticGivenName) {
        // A null list is the only input that returns false.
        if (fields == null) {
            return false;
        }

        // namesOnly true leaves out the family, given and both reading keys; prefix, middle name
        // and suffix are added in either case.
        if (!namesOnly) {
            // Null parts become "" before cutting. Family and given names keep at most 30
            // characters and readings at most 40, so an empty part is still added as an empty
            // value.
            fields.add(new Pair<>(
                    "name_last",
                    StringUtils.truncate(StringUtils.emptyIfNull(familyName), 30)
            ));
            fields.add(new Pair<>(
                    "name_first",
                    StringUtils.truncate(StringUtils.emptyIfNull(givenName), 30)
            ));
            fields.add(new Pair<>(
                    "kana_name_last",
                    StringUtils.truncate(StringUtils.emptyIfNull(phoneticFamilyName), 40)
            ));
            fields.add(new Pair<>(
                    "kana_name_first",
                    StringUtils.truncate(StringUtils.emptyIfNull(phoneticGivenName), 40)
            ));
        }

        // Prefix, middle name and suffix are cut to 15 characters.
        fields.add(new Pair<>(
                "name_title_pre",
                StringUtils.truncate(StringUtils.emptyIfNull(prefix), 15)
        ));
        fields.add(new Pair<>(
                "name_middle",
                StringUtils.truncate(StringUtils.emptyIfNull(middleName), 15)
        ));
        fields.add(new Pair<>(
                "name_title_post",
                StringUtils.truncate(StringUtils.emptyIfNull(suffix), 15)
        ));

        // Returns true even when every part was empty, because the keys were still added.
        return true;
    }

    /**
     * 名前オブジェクトから表示名を生成
     *
     * @param jso SafeJsonObjectクラスの名前オブジェクト
     * @return 表示名
     */
    public static String displayNameOf(SafeJsonObject jso) {
        // Joins prefix, family, middle, given and suffix with single spaces, skipping empty parts;
        // for example, family "Yamada" and given "Taro" with the rest empty give "Yamada Taro".
        List<String> parts = new ArrayList<>();
        parts.add(entityPrefix(jso));
        parts.add(entityFamilyName(jso));
        parts.add(entityMiddleName(jso));
        parts.add(entityGivenName(jso));
        parts.add(entitySuffix(jso));

        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(part);
            }
        }

        return sb.toString();
    }

    /**
     * 姓を取得
     *
     * @return 姓
     */
    public String getFamilyName() {
        // Like the other getters, this returns the loaded column whenever a cursor is held, so an
        // edit made by a setter shows only in the field.
        if (cursor == null) {
            return familyName;
        } else {
            return readFamilyName(cursor);
        }
    }

    /**
     * 名前を取得
     *
     * @return 名前
     */
    public String getGivenName() {
        if (cursor == null) {
            return givenName;
        } else {
            return readGivenName(cursor);
        }
    }

    /**
     * ミドルネームを取得
     *
     * @return ミドルネーム
     */
    public String getMiddleName() {
        if (cursor == null) {
            return middleName;
        } else {
            return readMiddleName(cursor);
        }
    }

    /**
     * 読み方に相当する名前を取得
     *
     * @return 読み方の名前
     */
    public String getPhoneticGivenName() {
        if (cursor == null) {
            return phoneticGivenName;
        } else {
            return readPhoneticGivenName(cursor);
        }
    }

    /**
     * 読み方に相当する苗字を取得
     *
     * @return 読み方の苗字
     */
    public String getPhoneticFamilyName() {
        if (cursor == null) {
            return phoneticFamilyName;
        } else {
            return readPhoneticFamilyName(cursor);
        }
    }

    /**
     * 読み方に相当するミドルネームを取得
     *
     * @return 読み方のミドルネーム
     */
    public String getPhoneticMiddleName() {
        // Without a cursor this returns "" rather than the phoneticMiddleName field.
        if (cursor == null) {
            return "";
        } else {
            return readPhoneticMiddleName(cursor);
        }
    }

    /**
     * 接頭辞を取得
     *
     * @return 接頭辞
     */
    public String getPrefix() {
        if (cursor == null) {
            return prefix;
        } else {
            return readPrefix(cursor);
        }
    }

    /**
     * 接尾辞を取得
     *
     * @return 接尾辞
     */
    public String getSuffix() {
        if (cursor == null) {
            return suffix;
        } else {
            return readSuffix(cursor);
        }
    }

    /**
     * 変更された値を取得
     * (新規の場合はすべての値)
     *
     * @return 値がすべて空の場合はnull
     */
    public ContentValues getChangedValues() {
        // Returns null only when all eight edited parts are empty; addSaveOperation turns that
        // into addNoOp.
        if (
            !StringUtils.isNotEmpty(prefix) &&
            !StringUtils.isNotEmpty(familyName) &&
            !StringUtils.isNotEmpty(middleName) &&
            !StringUtils.isNotEmpty(givenName) &&
            !StringUtils.isNotEmpty(suffix) &&
            !StringUtils.isNotEmpty(phoneticGivenName) &&
            !StringUtils.isNotEmpty(phoneticMiddleName) &&
            !StringUtils.isNotEmpty(phoneticFamilyName)
        ) {
            return null;
        }

        ContentValues contentValues = new ContentValues();

        // A new row writes mimetype and all eight columns, including any that are empty.
        if (isNew) {
            contentValues.put("mimetype", "vnd.android.cursor.item/name");
        }

        // An existing row writes only the columns whose edit differs from the cursor; for example,
        // loaded data3 "Yamada" followed by setFamilyName("Sato") gives just {data3: "Sato"}, and
        // no edits give an empty set.
        if (isNew || !getPrefix().equals(prefix)) {
            contentValues.put("data4", prefix);
        }

        if (isNew || !getFamilyName().equals(familyName)) {
            contentValues.put("data3", familyName);
        }

        if (isNew || !getMiddleName().equals(middleName)) {
            contentValues.put("data5", middleName);
        }

        if (isNew || !getGivenName().equals(givenName)) {
            contentValues.put("data2", givenName);
        }

        if (isNew || !getSuffix().equals(suffix)) {
            contentValues.put("data6", suffix);
        }

        // Each comparison pairs a field with the getter for the same column, so data9 and data7
        // keep their placement when they are written back.
        if (isNew || !getPhoneticGivenName().equals(phoneticGivenName)) {
            contentValues.put("data9", phoneticGivenName);
        }

        if (isNew || !getPhoneticMiddleName().equals(phoneticMiddleName)) {
            contentValues.put("data8", phoneticMiddleName);
        }

        if (isNew || !getPhoneticFamilyName().equals(phoneticFamilyName)) {
            contentValues.put("data7", phoneticFamilyName);
        }

        return contentValues;
    }

    /**
     * カーソルを投影 (一部変更)
     *
     * @param cursor カーソル
     * @return 投影カーソル
     */
    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Rows built in memory are already in the projected shape.
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }

        String mimeType = DataRow.getMimeType(cursor);
        // A row of another mimetype yields null, so it is not read as a name.
        if (!"vnd.android.cursor.item/name".equals(mimeType)) {
            return null;
        }

        // Copies the nine columns this class reads into a one-row cursor positioned on that row.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                "_id",
                "data4",
                "data3",
                "data5",
                "data2",
                "data6",
                "data9",
                "data8",
                "data7",
        });

        matrixCursor.addRow(new Object[]{
                CursorColumns.getIntColumn(cursor, "_id"),
                CursorColumns.getStringColumn(cursor, "data4"),
                CursorColumns.getStringColumn(cursor, "data3"),
                CursorColumns.getStringColumn(cursor, "data5"),
                CursorColumns.getStringColumn(cursor, "data2"),
                CursorColumns.getStringColumn(cursor, "data6"),
                CursorColumns.getStringColumn(cursor, "data9"),
                CursorColumns.getStringColumn(cursor, "data8"),
                CursorColumns.getStringColumn(cursor, "data7"),
        });

        matrixCursor.moveToFirst();
        return matrixCursor;
    }

    /**
     * 姓を設定
     *
     * @param f 姓
     */
    public void setFamilyName(String f) {
        // Each setter stores null as "", so a field is not null after it has been set.
        familyName = (f == null) ? "" : f;
    }

    /**
     * 名前を設定
     *
     * @param g 名前
     */
    public void setGivenName(String g) {
        givenName = (g == null) ? "" : g;
    }

    /**
     * ミドルネームを設定
     *
     * @param m ミドルネーム
     */
    public void setMiddleName(String m) {
        middleName = (m == null) ? "" : m;
    }

    /**
     * 読み方に相当する名前を設定
     *
     * @param pg 読み方に相当する名前
     */
    public void setPhoneticGivenName(String pg) {
        phoneticGivenName = (pg == null) ? "" : pg;
    }

    /**
     * 読み方に相当する苗字を設定
     *
     * @param pf 読み方に相当する苗字
     */
    public void setPhoneticFamilyName(String pf) {
        phoneticFamilyName = (pf == null) ? "" : pf;
    }

    /**
     * 読み方に相当するミドルネームを設定
     *
     * @param pm 読み方に相当するミドルネーム
     */
    public void setPhoneticMiddleName(String pm) {
        phoneticMiddleName = (pm == null) ? "" : pm;
    }

    /**
     * 接頭辞を設定
     *
     * @param p 接頭辞
     */
    public void setPrefix(String p) {
        prefix = (p == null) ? "" : p;
    }

    /**
     * サフィックスを設定
     *
     * @param s サフィックス
     */
    public void setSuffix(String s) {
        suffix = (s == null) ? "" : s;
    }

    /**
     * 保存処理を追加
     *
     * @param batch          バッチ
     * @param rawContactDbId raw_contact_id (nullまたは負の場合はバッチ先頭の操作を参照)
     */
    public void addSaveOperation(ContactBatch batch, Integer rawContactDbId) {
        if (batch == null) {
            return;
        }

        ContentValues contentValues = getChangedValues();
        if (contentValues == null) {
            // All parts empty leads to addNoOp; an existing row with no differing column adds no
            // operation.
            addNoOp(batch);
            return;
        }

        if (contentValues.size() == 0) {
            return;
        }

        ContentProviderOperation.Builder builder;

        if (isNew) {
            builder = ContentProviderOperation.newInsert(CONTENT_URI);

            // Without a usable id, raw_contact_id comes from the result of batch operation 0, so
            // that operation has to create the raw contact.
            if (rawContactDbId == null || rawContactDbId < 0) {
                int index = 0;
                builder.withValueBackReference("raw_contact_id", index);
            } else {
                builder.withValue("raw_contact_id", rawContactDbId);
            }
        } else {
            // Updates select the row by the _id of the held cursor.
            int rowId = DataRow.getRowId(cursor);
            builder = ContentProviderOperation.newUpdate(CONTENT_URI).withSelection("_id = " + rowId, null);
        }

        builder.withValues(contentValues);
        batch.add(builder.build());
    }

    /**
     * コンテンツを含むか確認
     *
     * @return 含んでいる場合はtrue
     */
    public boolean hasContent() {
        // Returns true as soon as any of the eight edited parts is non-null and non-empty; cursor
        // values are not checked.
        if (prefix != null && !prefix.equals("") && !prefix.isEmpty()) {
            return true;
        }

        if (familyName != null && !familyName.equals("") && !familyName.isEmpty()) {
            return true;
        }

        if (middleName != null && !middleName.equals("") && !middleName.isEmpty()) {
            return true;
        }

        if (givenName != null && !givenName.equals("") && !givenName.isEmpty()) {
            return true;
        }

        if (suffix != null && !suffix.equals("") && !suffix.isEmpty()) {
            return true;
        }

        if (phoneticGivenName != null && !phoneticGivenName.equals("") && !phoneticGivenName.isEmpty()) {
            return true;
        }

        if (phoneticMiddleName != null && !phoneticMiddleName.equals("") && !phoneticMiddleName.isEmpty()) {
            return true;
        }

        if (phoneticFamilyName != null && !phoneticFamilyName.equals("") && !phoneticFamilyName.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * 名前をフィールドに追加
     *
     * @param fields AndroidAPIで行う処理の準備フィールド
     * @param nameOnly trueの場合は姓名と読み仮名を追加しない
     * @return 追加できた
     */
    public boolean appendNames(List<Pair<String, String>> fields, boolean nameOnly) {
        // Sends the edited fields with phoneticGivenName (data9) as the family reading and
        // phoneticFamilyName (data7) as the given reading, matching what appendFromCursor does
        // with a cursor.
        return appendNameFields(
                fields,
                nameOnly,
                prefix,
                familyName,
                middleName,
                givenName,
                suffix,
                phoneticGivenName,
                phoneticMiddleName,
                phoneticFamilyName
        );
    }

    /**
     * 名前を順番に読み込んだ文字列を取得
     * (prefix, familyName, middleName, givenName, suffix)
     *
     * @return 名前の文字列
     */
    public String getDisplayName() {
        // Joins the parts the same way as displayNameOf, but through the getters, so while a
        // cursor is held the loaded values are used rather than any edits.
        List<String> parts = new ArrayList<>();
        parts.add(getPrefix());
        parts.add(getFamilyName());
        parts.add(getMiddleName());
        parts.add(getGivenName());
        parts.add(getSuffix());

        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(part);
            }
        }

        return sb.toString();
    }

    /**
     * 読み方を順番に読み込んだ文字列を取得
     * (phoneticGivenName, phoneticFamilyName)
     *
     * @return 名前の読み方の文字列
     */
    public String getPhoneticName() {
        // data9 (Android's family reading) comes first, then data7, the same order as
        // phoneticNameOf. Because it uses the getters, the stored values appear while a cursor
        // is held.
        List<String> parts = new ArrayList<>();
        parts.add(getPhoneticGivenName());
        parts.add(getPhoneticFamilyName());

        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(part);
            }
        }

        return sb.toString();
    }
}
