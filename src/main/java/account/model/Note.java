/*
 * Models one note row of the contacts data table: it reads data1 from a Cursor, builds new rows as
 * one-row MatrixCursors marked is_copy 1, and turns edits into insert or update operations added
 * to a ContactBatch. The inherited cursor keeps the loaded text while the note field holds edits.
 * getChangedValues compares the two and addSaveOperation acts on the result, so setNote has to be
 * called before addSaveOperation for an edit to be saved.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.StringUtils;

public class Note extends DataRow {

    /**
     * Holds the edited text; it starts as the cursor's data1 and changes only through setNote.
     */
    private String note;  // データ1

    public Note(Cursor cursor) {
        super(cursor);
        this.note = readNote(cursor);
    }

    /**
     * ノートから新規のNoteオブジェクトを作成
     */
    public static Note fromNote(String note) {
        // _id is -1, and is_copy 1 makes projectCursor keep this cursor as it is.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "data1",
                "is_copy"
        });

        cursor.addRow(new Object[]{
                -1,
                note,
                1
        });

        // Moves onto the only row so that the constructor's read of data1 sees the note.
        cursor.moveToFirst();

        Note noteDataRow = new Note(cursor);
        // Marks the object for an insert that carries mimetype and data1.
        noteDataRow.isNew = true;

        return noteDataRow;
    }

    /**
     * カーソルからノートを取得
     *
     * @return ノート
     */
    public static String readNote(Cursor cursor) {
        return CursorColumns.getStringColumn(cursor, "data1");
    }

    /**
     * カーソルの値からdataテーブル用のContentValuesを生成
     *
     * @return カーソルの内部構造と同じ構造のContentValue
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/note");
        contentValues.put("data1", readNote(cursor));

        return contentValues;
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

        // Rows built in memory are already in the projected shape.
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }

        String mimeType = DataRow.getMimeType(cursor);
        // A row of another mimetype yields null.
        if (!"vnd.android.cursor.item/note".equals(mimeType)) {
            return null;
        }

        // 投射カーソル
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                "_id",
                "data1",
        });

        // The projection keeps only _id and data1.
        matrixCursor.addRow(new Object[]{
                CursorColumns.getIntColumn(cursor, "_id"),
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

        ContentValues contentValues = getChangedValues();
        if (contentValues == null) {
            // An empty note calls addNoOp; an existing note with no change gives an empty set and
            // adds nothing.
            addNoOp(batch);
            return;
        }

        if (contentValues.size() == 0) {
            return;
        }

        ContentProviderOperation.Builder builder;

        if (isNew) {
            builder = ContentProviderOperation.newInsert(CONTENT_URI);

            // Without a usable id, raw_contact_id comes from the result of batch operation 0.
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
        // Checks the edited field only.
        if (note != null && !note.equals("") && !note.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * ノートを取得
     *
     * @return ノート
     */
    public String getNote() {
        // With a cursor held this returns the loaded text, not the edit.
        if (cursor == null) {
            return note;
        } else {
            return readNote(cursor);
        }
    }

    /**
     * 変更された値を取得
     * (新規の場合はすべての値)
     *
     * @return ノートが空の場合はnull
     */
    public ContentValues getChangedValues() {
        if(!StringUtils.isNotEmpty(note)) {
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.clear();

        if (isNew) {
            contentValues.put("mimetype", "vnd.android.cursor.item/note");
        }

        // An existing row writes data1 only when the edit differs from the cursor; for example,
        // loaded "a" followed by setNote("b") gives {data1: "b"}.
        if (isNew || !getNote().equals(note)) {
            contentValues.put("data1", note);
        }

        return contentValues;
    }

    /**
     * ノートを設定
     *
     * @param n ノート
     */
    public void setNote(String n) {
        // Null becomes "", which getChangedValues then reports as null.
        note = (n == null) ? "" : n;
    }
}
