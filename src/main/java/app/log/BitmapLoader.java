/*
 * Decodes an image from a content URI into a Bitmap through the context's ContentResolver, and
 * adds the contacts provider's sync-adapter query parameter to a URI. Every handled failure, from
 * null arguments to a missing file, ends in a null result rather than an exception reaching the
 * caller.
 */
package app.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ビットマップロード処理
 */
public abstract class BitmapLoader {

    /**
     * 指定されたURIにあるファイルをビットマップでロードして返す。
     *
     * @param context    コンテキスト
     * @param uri        ビットマップを持つURIを指定
     * @return ロードしたビットマップオブジェクト。失敗時はnull
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        InputStream in = null;
        // The stream is opened inside the try so that the finally block closes it on every path,
        // including the early returns.
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;

            // decodeStream yields null when the data cannot be decoded as an image, so null also
            // covers unreadable content.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            return bmp;

        } catch (FileNotFoundException fe) {
            LogBuilder.error().withPriority(Log.VERBOSE)
                .withException("FileNotFoundException", fe).log();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ie) {
                    LogBuilder.error().withPriority(Log.VERBOSE)
                        .withException("IOException", ie)
                        .log();
                }
            }
        }
    }


    /**
     * syncadapterフラグを指定したURIを生成して取得します。
     *
     * @param uri 処理対象のURI
     *
     * @return syncadapterフラグを付けたURI
     */
    public static Uri addSyncAdapterFlag(Uri uri) {
        if (uri == null) { return null; }

        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

}
