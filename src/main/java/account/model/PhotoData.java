/*
 * Holds a contact's photo and the two business card images, and moves them between provider rows,
 * the server's base64 fields and provider write operations. The constructor copies the three
 * stored blobs into editable fields. Getters with fromStore set to true reread the cursor, so
 * edits can be compared with what is stored. validate and appendFromCursor send the images,
 * entityToCursor builds an in-memory row from server JSON, and addImageSaveOperation queues
 * inserts or updates on a ContactBatch. Empty byte arrays count as no image throughout.
 */
package account.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.SafeJsonObject;
import app.log.StringUtils;

/**
 * The photo data row of a contact: data15 the photo, data_sync1 and data_sync2 the front
 * ("surface") and back images of the business card. The server sends and takes the three images
 * base64-encoded as "photo_s", "photo_m" and "photo_l".
 */
public class PhotoData extends DataRow {
    /**
     * The image columns sit at indices 1 to 3 in the same order as KEYS, so image i uses COLUMNS[i
     * + 1] and KEYS[i].
     */
    private static final String[] COLUMNS = new String[]{"_id", "data15", "data_sync1", "data_sync2", "is_copy"};
    private static final String[] KEYS = new String[]{"photo_s", "photo_m", "photo_l"};

    private byte[] photo;
    private byte[] surface;
    private byte[] back;
    /** Set once the insert of a new row is queued: it carries every image. */
    private boolean insertQueued;

    public PhotoData(Cursor cursor) {
        super(cursor);
        this.photo = stored(0);
        this.surface = stored(1);
        this.back = stored(2);
    }

    private byte[] stored(int image) {
        // Reads from the row on each call, and an empty blob becomes null. For image 1 this is
        // data_sync1, the front image.
        return cursor == null ? null : emptyToNull(CursorColumns.getBlobColumn(cursor, COLUMNS[image + 1]));
    }

    private static byte[] emptyToNull(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : bytes;
    }

    private static Bitmap decode(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] readImage(SafeJsonObject json, String key) {
        String text = json == null ? "" : json.getString(key);
        // Base64.DEFAULT decoding also accepts the NO_WRAP text that appendImages writes. Empty
        // text or a null json gives null rather than an empty array.
        return StringUtils.isNotEmpty(text) ? Base64.decode(text, Base64.DEFAULT) : null;
    }

    public static byte[] readSmallPhoto(SafeJsonObject json) {
        return readImage(json, KEYS[0]);
    }

    public static byte[] readMediumPhoto(SafeJsonObject json) {
        return readImage(json, KEYS[1]);
    }

    public static byte[] readLargePhoto(SafeJsonObject json) {
        return readImage(json, KEYS[2]);
    }

    public static Bitmap photoOf(SafeJsonObject json) {
        return decode(readSmallPhoto(json));
    }

    /** The contact's images as one in-memory row; null when it has none. */
    public static Cursor entityToCursor(SafeJsonObject json) {
        byte[] small = readSmallPhoto(json);
        byte[] medium = readMediumPhoto(json);
        byte[] large = readLargePhoto(json);
        // A contact with none of the three images gets no photo row.
        if (small == null && medium == null && large == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // photo_s goes to data15, photo_m to data_sync1 and photo_l to data_sync2. _id -1 and
        // is_copy 1 mark the row as built in memory.
        cursor.addRow(new Object[]{-1, small, medium, large, 1});
        cursor.moveToFirst();
        return cursor;
    }

    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("mimetype", Photo.CONTENT_ITEM_TYPE);
        // Indices 1 to 3 copy data15, data_sync1 and data_sync2 from the cursor unchanged.
        for (int i = 1; i < 4; i++) {
            values.put(COLUMNS[i], CursorColumns.getBlobColumn(cursor, COLUMNS[i]));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static boolean appendImages(List params, byte[]... images) {
        boolean added = false;
        for (int i = 0; i < KEYS.length; i++) {
            if (images[i] != null && images[i].length > 0) {
                params.add(new Pair<>(KEYS[i], Base64.encodeToString(images[i], Base64.NO_WRAP)));
                added = true;
            }
        }
        return added;
    }

    public static boolean appendFromCursor(List params, Cursor cursor) {
        return appendImages(params, CursorColumns.getBlobColumn(cursor, "data15"),
                CursorColumns.getBlobColumn(cursor, "data_sync1"), CursorColumns.getBlobColumn(cursor, "data_sync2"));
    }

    @SuppressWarnings("unchecked")
    public static void addEmptyProjection(List params) {
        // Only photo_s is sent, with an empty value.
        params.add(new Pair<>(KEYS[0], ""));
    }

    @Override
    protected Cursor projectCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // Rows built in memory from server data are used as they are.
        if (CursorColumns.getIntColumn(cursor, "is_copy") == 1) {
            return cursor;
        }
        if (!Photo.CONTENT_ITEM_TYPE.equals(DataRow.getMimeType(cursor))) {
            return null;
        }
        MatrixCursor row = new MatrixCursor(COLUMNS);
        // is_copy 0 marks a copy of a provider row, and the copy keeps the row id for later
        // updates.
        row.addRow(new Object[]{getRowId(cursor), CursorColumns.getBlobColumn(cursor, "data15"),
                CursorColumns.getBlobColumn(cursor, "data_sync1"), CursorColumns.getBlobColumn(cursor, "data_sync2"), 0});
        row.moveToFirst();
        return row;
    }

    /** The stored photo when fromStore is true, the edited one otherwise. */
    public byte[] getBytes(boolean fromStore) {
        // fromStore true rereads the cursor, so the result ignores setBytes and setPhoto.
        return fromStore ? stored(0) : photo;
    }

    public Bitmap getPhoto(boolean fromStore) {
        return decode(getBytes(fromStore));
    }

    public Bitmap getSurfaceImage(boolean fromStore) {
        return decode(fromStore ? stored(1) : surface);
    }

    public Bitmap getBackImage(boolean fromStore) {
        return decode(fromStore ? stored(2) : back);
    }

    public void setBytes(byte[] bytes) {
        this.photo = emptyToNull(bytes);
    }

    public void setPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            setBytes(null);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encodes the image as JPEG at quality 100, whatever format it came from.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        setBytes(out.toByteArray());
    }

    public boolean hasChanges() {
        // Only the photo counts here; the card images do not.
        return photo != null;
    }

    public boolean isChanged() {
        // True when the edited photo differs from the stored one; two nulls count as equal.
        return !Arrays.equals(photo, stored(0));
    }

    public boolean validate(List params) {
        return appendImages(params, photo, surface, back);
    }

    /** The images for the app's own database; null without any. */
    public ContentValues toValues() {
        // With no image at all there is nothing to write, and addImageSaveOperation queues no
        // insert for a new row.
        if (photo == null && surface == null && back == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("mimetype", Photo.CONTENT_ITEM_TYPE);
        values.put("data15", photo);
        values.put("data_sync1", surface);
        values.put("data_sync2", back);
        return values;
    }

    /**
     * Writes one image: "photo", "surface" or "back". A stored row is updated; a new row is
     * inserted once with all its images (a null or negative raw contact id refers to the batch's
     * first operation).
     */
    public void addImageSaveOperation(ContactBatch batch, Object rawContactId, String image) {
        // For a new row, any call after the insert is queued adds nothing, because that insert
        // already carried every image.
        if (batch == null || (isNew && insertQueued)) {
            return;
        }
        // Any name other than "surface" or "back" selects the photo.
        String column = "surface".equals(image) ? "data_sync1" : "back".equals(image) ? "data_sync2" : "data15";
        byte[] bytes = "surface".equals(image) ? surface : "back".equals(image) ? back : photo;
        ContentProviderOperation.Builder builder;
        if (isNew) {
            ContentValues values = toValues();
            if (values == null) {
                return;
            }
            // The insert takes all three images from toValues, not only the named one.
            builder = ContentProviderOperation.newInsert(CONTENT_URI).withValues(values);
            insertQueued = true;
            Integer id = (Integer) rawContactId;
            if (id == null || id < 0) {
                // A back reference to operation 0 fills raw_contact_id with the id produced by
                // that operation's insert.
                builder.withValueBackReference("raw_contact_id", 0);
            } else {
                builder.withValue("raw_contact_id", id);
            }
        } else {
            builder = ContentProviderOperation.newUpdate(CONTENT_URI).withSelection("_id = ?", new String[]{String.valueOf(getRowId(cursor))});
        }
        // Only an update names the single column, so a cleared image writes null into it.
        if (!isNew) {
            builder.withValue(column, bytes);
        }
        batch.add(builder.build());
    }
}
