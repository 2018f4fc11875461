/*
 * Reads one named column from a cursor's current row and turns a null cursor, an empty column name
 * or an unknown column into a fixed fallback: null for blobs, -1 for ints and the empty string for
 * strings. An unknown name surfaces as the IllegalArgumentException from getColumnIndexOrThrow,
 * which each method catches and reports through LogBuilder.
 */
package app.log;

import android.database.Cursor;
import android.util.Log;

public abstract class CursorColumns {

    /**
     * カーソルからバイナリデータ列を取り出します。
     * カーソルがnullの場合、不正な列名を指定した場合や、列がNULLだった場合は、nullが返されます。
     *
     * @param c 取り出し元のカーソル
     * @param column 取り出す列の列名
     * @return カーソル上のデータ
     */
    public static byte[] getBlobColumn(Cursor c, String column) {
        try {
            if (null == c) {
                return null;
            }

            if (StringUtils.isNotEmpty(column) && c != null) {
                // The cursor must already be positioned on a row; an out-of-range position throws
                // an exception that is not an IllegalArgumentException and so is not caught here.
                return c.getBlob(c.getColumnIndexOrThrow(column));
            }
        }
        catch (IllegalArgumentException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withTag("DB")
                .withException("IllegalArgumentException", e)
                .log();
        }
        return null;
    }

    /**
     * カーソルからInteger型データ列を取り出します。
     * カーソルがnullの場合、もしくは不正な列名を指定した場合は、-1が返されます。
     *
     * @param c 取り出し元のカーソル
     * @param column 取り出す列の列名
     * @return カーソル上のデータ
     */
    public static int getIntColumn(Cursor c, String column) {
        try {
            if (null == c) {
                return -1;
            }

            if (StringUtils.isNotEmpty(column) && c != null) {
                // An empty column name skips the lookup and falls through to the -1 fallback.
                return c.getInt(c.getColumnIndexOrThrow(column));
            }
        }
        catch (IllegalArgumentException e) {
            // "is_copy" 列が存在しない場合はログを出力しない
            if (!"is_copy".equals(column)) {
                LogBuilder.error().withPriority(Log.VERBOSE).withTag("DB")
                    .withException("IllegalArgumentException", e)
                    .log();
            }
        }
        return -1;
    }

    /**
     * カーソルから文字列データ列を取り出します。
     * カーソルがnullの場合、不正な列名を指定した場合や、列がNULLだった場合は、空文字を返します。
     *
     * @param c 取り出し元のカーソル
     * @param column 取り出す列の列名
     * @return カーソル上のデータ
     */
    public static String getStringColumn(Cursor c, String column) {
        try {
            if (null == c) {
                return "";
            }

            if (StringUtils.isNotEmpty(column) && c != null) {
                // emptyIfNull turns a null from getString into "", so a caller sees "" both for an
                // empty value and for a null one.
                return StringUtils.emptyIfNull(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        catch (IllegalArgumentException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withTag("DB")
                .withException("IllegalArgumentException", e)
                .log();
        }
        return "";
    }
}
