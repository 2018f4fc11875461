/*
 * Models one nickname row of the contacts data table and moves it between a JSON name object, a
 * Cursor row, key/value field lists and save operations for a ContactBatch. New rows are built as
 * one-row MatrixCursors marked is_copy 1, so projectCursor passes them through unchanged. Rows
 * read from the provider are copied into a four-column cursor only when their mimetype is the
 * nickname type. The inherited cursor keeps the loaded value and the nickname field holds edits,
 * so getChangedValues compares the two and addSaveOperation picks an insert, an update, addNoOp or
 * nothing. NicknameType maps data2 ids and data3 labels to a type, falling back to CUSTOM.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.FeatureFlags;
import app.log.SafeJsonObject;
import app.log.StringUtils;

import java.util.List;

public class Nickname extends DataRow {

    /**
     * Holds the edited nickname. It is seeded from the cursor's data1 and replaced only by
     * setNickname, while getNickname reads the cursor whenever one is held; that split is what
     * lets getChangedValues detect an edit.
     */
    private String nickname;  // データ1

    public Nickname(Cursor cursor) {
        super(cursor);
        // The field starts equal to the cursor value, so an existing row that is never edited
        // produces no changed data1.
        this.nickname = readNickname(cursor);
    }

    /**
     * 名前オブジェクトからニックネームを取得
     *
     * @return ニックネーム
     */
    public static String entityNickname(SafeJsonObject jso) {
        // An empty result here makes entityToCursor return null instead of a cursor.
        return jso.getString("nickname");
    }

    /**
     * カーソルからニックネームを取得
     *
     * @return ニックネーム
     */
    public static String readNickname(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data1");
    }

    /**
     * カーソルの値からdataテーブル用のContentValuesを生成
     *
     * @return カーソルの内部構造と同じ構造のContentValue
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/nickname");
        // data2 is the resolved type, not the raw column. A row with data2 0 and data3 "Initials"
        // goes through fromId(0) to CUSTOM and then fromLabel("Initials") to OTHER, so it is
        // written with data2 5.
        contentValues.put("data2", readNicknameType(cursor).getTypeId());
        // For that same row, data3 becomes OTHER's label from getLabel, which is the localized or
        // English text depending on the flag. Only a row that stays CUSTOM keeps its own data3
        // text.
        contentValues.put("data3", readNicknameLabel(cursor));
        contentValues.put("data1", readNickname(cursor));

        return contentValues;
    }

    /**
     * ニックネームから新規のNicknameオブジェクトを作成
     *
     * @param nickname ニックネーム
     * @return Nickname
     */
    public static Nickname fromNickname(String nickname) {
        // Builds a one-row in-memory cursor with the projected nickname columns, plus is_copy 1 so
        // that projectCursor returns it unchanged; _id is set to -1.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "data2",
                "data3",
                "data1",
                "is_copy"
        });

        // With data2 0 and an empty data3, fromId(0) gives CUSTOM and fromLabel("") matches no
        // label. The new row is therefore saved as CUSTOM with an empty label.
        cursor.addRow(new Object[]{
                -1,
                NicknameType.CUSTOM.getTypeId(),
                "",
                nickname,
                1
        });

        // A fresh cursor is positioned before its first row; moving onto that row lets the
        // constructor's column reads see the values.
        cursor.moveToFirst();

        Nickname nicknameDataRow = new Nickname(cursor);
        // Set after construction so that getChangedValues emits every column and addSaveOperation
        // builds an insert.
        nicknameDataRow.isNew = true;

        return nicknameDataRow;
    }

    /**
     * ニックネームの項目を空文字でリストに追加
     *
     * @param list リスト
     */
    public static void addEmptyProjection(List<Pair<String, String>> list) {
        if (list == null) {
            return;
        }

        // Uses the same key that appendNickname fills, with an empty value.
        Pair<String, String> pair = new Pair<>("nickname", "");
        list.add(pair);
    }

    /**
     * 名前オブジェクトからニックネームのカーソルを生成
     *
     * @param jso SafeJsonObjectクラスの名前オブジェクト
     * @return カーソル (ニックネームが空の場合はnull)
     */
    public static Cursor entityToCursor(SafeJsonObject jso) {
        String nickname = entityNickname(jso);

        // An empty or missing nickname gives null rather than an empty cursor, so callers have to
        // check the result.
        if (StringUtils.isNotEmpty(nickname)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    "_id",
                    "data2",
                    "data3",
                    "data1",
                    "is_copy"
            });

            // Unlike fromNickname, data3 carries CUSTOM's own label. fromLabel maps that label
            // back to CUSTOM, so the type stays custom and readNicknameLabel returns this text.
            cursor.addRow(new Object[]{
                -1,
                NicknameType.CUSTOM.getTypeId(),
                NicknameType.CUSTOM.getLabel(),
                nickname,
                1
            });

            cursor.moveToFirst();
            return cursor;
        } else {
            return null;
        }
    }

    /**
     * カーソルから情報を追加
     *
     * @param fields AndroidAPIで行う処理の準備フィールド
     * @param cursor カーソル
     * @return 追加できた
     */
    public static boolean appendFromCursor(List<Pair<String, String>> fields, Cursor cursor) {
        // Reads data1 directly from the given cursor, so that cursor must already be on a row.
        return appendNickname(
            fields,
            readNickname(cursor)
        );
    }

    /**
     * ニックネームを最大長で切り詰めてフィールドに追加
     *
     * @return 追加できた
     */
    public static boolean appendNickname(List<Pair<String, String>> fields, String nickname) {
        // A null list returns false, the same result as an empty nickname.
        if (fields == null) {
            return false;
        }

        if (StringUtils.isNotEmpty(nickname)) {
            // Only a non-empty nickname is added, cut to 30 characters by StringUtils.truncate.
            fields.add(new Pair<>(
                "nickname",
                StringUtils.truncate(nickname, 30)
            ));

            return true;
        } else {
            return false;
        }
    }

    /**
     * カーソルからラベルを取得
     * (カスタムの場合はカーソルのラベル)
     */
    public static String readNicknameLabel(Cursor cursor) {
        // Resolve the type first, because readNicknameType has already turned any known data3
        // label into its type.
        NicknameType nicknameType = readNicknameType(cursor);

        // Only CUSTOM returns the row's own data3, which at this point is a label that matches no
        // type, or no label at all. Every known type returns its fixed label in the language that
        // getLabel picks.
        if (nicknameType.equals(NicknameType.CUSTOM)) {
            return CursorColumns.getStringColumn(cursor, "data3");
        } else {
            return nicknameType.getLabel();
        }
    }

    /**
     * カーソルから種類を取得
     * (カスタムの場合はラベルから種類を判定)
     */
    public static NicknameType readNicknameType(Cursor cursor) {
        // fromId gives CUSTOM both for id 0 and for any id no constant has, such as 9.
        NicknameType nicknameType = NicknameType.fromId(CursorColumns.getIntColumn(cursor, "data2"));

        // A custom row whose label equals a known localized or English label takes that type; for
        // example, data2 0 with data3 "旧姓" resolves to MAIDEN.
        if (nicknameType.equals(NicknameType.CUSTOM)) {
            nicknameType = NicknameType.fromLabel(CursorColumns.getStringColumn(cursor, "data3"));
        }

        return nicknameType;
    }

    /**
     * 変更された値を取得
     * (新規の場合はすべての値)
     *
     * @return ニックネームが空の場合はnull
     */
    public ContentValues getChangedValues() {
        // An empty edited nickname returns null, and addSaveOperation turns that into addNoOp
        // instead of a write.
        if(!StringUtils.isNotEmpty(nickname)) {
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.clear();

        // A new row needs mimetype plus the type and label resolved from its in-memory cursor.
        if (isNew) {
            contentValues.put("mimetype", "vnd.android.cursor.item/nickname");
        }

        if (isNew) {
            contentValues.put("data2", readNicknameType(cursor).getTypeId());
        }

        if (isNew) {
            contentValues.put("data3", readNicknameLabel(cursor));
        }

        // For an existing row only data1 is ever written, and only when the edit differs from the
        // cursor's value. An unchanged row yields an empty set, which addSaveOperation skips.
        if (isNew || !getNickname().equals(nickname)) {
            contentValues.put("data1", nickname);
        }

        return contentValues;
    }

    /**
     * ニックネームを取得
     *
     * @return ニックネーム
     */
    public String getNickname() {
        // With a cursor held this returns the last loaded value, not an edit made through
        // setNickname.
        if (cursor == null) {
            return nickname;
        } else {
            return readNickname(cursor);
        }
    }

    /**
     * ニックネームを設定
     *
     * @param n ニックネーム
     */
    public void setNickname(String n) {
        // Null is stored as "", so the field is not null after a set; getChangedValues and
        // hasContent both treat that as empty.
        nickname = (n == null) ? "" : n;
    }

    /**
     * カーソルを投影 (一部変更)
     *
     * @param cursor カーソル
     * @return 投影された (一部変更) カーソル
     */
    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Rows built in memory (is_copy 1) are already in the projected shape.
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }

        String mimeType = DataRow.getMimeType(cursor);
        // A row of another mimetype yields null, so it is not read as a nickname.
        if (!"vnd.android.cursor.item/nickname".equals(mimeType)) {
            return null;
        }

        // Copies only the four columns this class reads into a one-row cursor that is positioned
        // on that row.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                "_id",
                "data2",
                "data3",
                "data1",
        });

        matrixCursor.addRow(new Object[]{
                CursorColumns.getIntColumn(cursor, "_id"),
                CursorColumns.getIntColumn(cursor, "data2"),
                CursorColumns.getStringColumn(cursor, "data3"),
                CursorColumns.getStringColumn(cursor, "data1"),
        });

        matrixCursor.moveToFirst();
        return matrixCursor;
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

        // Null means the nickname is empty, which leads to addNoOp; an empty set means nothing
        // changed, which adds no operation at all.
        ContentValues contentValues = getChangedValues();
        if (contentValues == null) {
            addNoOp(batch);
            return;
        }

        if (contentValues.size() == 0) {
            return;
        }

        ContentProviderOperation.Builder builder;

        if (isNew) {
            builder = ContentProviderOperation.newInsert(CONTENT_URI);

            // Without a usable raw contact id, raw_contact_id is taken from the result of
            // operation 0 in the batch, so that operation has to be the one that creates the raw
            // contact.
            if (rawContactDbId == null || rawContactDbId < 0) {
                int index = 0;
                builder.withValueBackReference("raw_contact_id", index);
            } else {
                builder.withValue("raw_contact_id", rawContactDbId);
            }
        } else {
            // Updates target the _id of the held cursor, and the id is written into the selection
            // text rather than passed as an argument.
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
        // Looks only at the edited field, not at the cursor.
        if (nickname != null && !nickname.equals("") && !nickname.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * ニックネームをフィールドに追加
     *
     * @param citations AndroidAPIで行う処理の準備フィールド
     * @return 追加できた場合はtrue
     */
    public boolean appendTo(List<Pair<String, String>> citations) {
        // Uses the edited field, whereas appendFromCursor reads a cursor.
        return appendNickname(
            citations,
            nickname
        );
    }

    /**
     * ニックネームの種類
     */
    public enum NicknameType {
        /**
         * デフォルト
         */
        DEFAULT(1, false, "デフォルト", "Default"),

        /**
         * 別名
         */
        OTHRE(2, false, "別名", "Other Name"),

        /**
         * 旧姓
         */
        MAIDEN(3, false, "旧姓", "Maiden Name"),

        /**
         * 短縮
         */
        SHORT(4, false, "短縮", "Short Name"),

        /**
         * イニシャル
         */
        OTHER(5, false, "イニシャル", "Initials"),

        /**
         * カスタム
         */
        CUSTOM(0, false, "カスタム", "Custom");

        /**
         * ニックネームのタイプID
         */
        private Integer typeId;

        /**
         * ラベルが非表示かどうか
         */
        private boolean hidden;

        /**
         * ローカルラベル
         */
        private String localizedLabel;

        /**
         * 英語ラベル
         */
        private String englishLabel;

        /**
         * コンストラクタ
         *
         * @param typeId         ニックネームのタイプID
         * @param hidden         ラベルが非表示かどうか
         * @param localizedLabel ローカルラベル
         * @param englishLabel   英語ラベル
         */
        NicknameType(Integer typeId, boolean hidden, String localizedLabel, String englishLabel) {
            this.typeId = typeId;
            this.hidden = hidden;
            this.localizedLabel = localizedLabel;
            this.englishLabel = englishLabel;
        }

        /**
         * タイプIDからIDに対応する連絡先ニックネームタイプを取得
         *
         * @param typeId ニックネームのタイプID
         * @return 連絡先ニックネームタイプ
         */
        public static NicknameType fromId(Integer typeId) {
            // Linear search over the six constants; an id that no constant has, or null, falls
            // through to CUSTOM.
            for (NicknameType nicknameType : values()) {
                if (nicknameType.getTypeId().equals(typeId)) {
                    return nicknameType;
                }
            }

            return CUSTOM;
        }

        /**
         * ラベルからラベルに対応する連絡先ニックネームタイプを取得
         *
         * @param label ラベル
         * @return 連絡先ニックネームタイプ
         */
        public static NicknameType fromLabel(String label) {
            for (NicknameType nicknameType : values()) {
                // Matching is exact and case-sensitive against either label. No constant has an
                // empty label, so null or "" returns CUSTOM.
                if (nicknameType.getLocalizedLabel().equals(label)|| nicknameType.getEnglishLabel().equals(label)) {
                    return nicknameType;
                }
            }

            return CUSTOM;
        }

        /**
         * ニックネームのタイプIDを取得
         *
         * @return ニックネームのタイプID
         */
        public Integer getTypeId() {
            return typeId;
        }

        /**
         * ラベルを取得
         *
         * @return 現在の言語に対応する文字列
         */
        public String getLabel() {
            // Returns the localized text when FeatureFlags.isSupported() is true and English
            // otherwise, so the data3 that toContentValues writes for a known type depends on this
            // flag at the time of the call.
            if (FeatureFlags.isSupported()) {
                return localizedLabel;
            } else {
                return englishLabel;
            }
        }

        /**
         * 英語ラベルを取得
         *
         * @return 英語ラベル
         */
        public String getEnglishLabel() {
            return englishLabel;
        }

        /**
         * ローカルラベルを取得
         *
         * @return ローカルラベル
         */
        public String getLocalizedLabel() {
            return localizedLabel;
        }
    }
}
