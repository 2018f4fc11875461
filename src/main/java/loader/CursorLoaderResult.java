package loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * Cursor loader over a content URI that the screens drive by hand while a sync runs.
 */
public class CursorLoaderResult extends CursorLoader {

    public CursorLoaderResult(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /** Loads again, as after a change of the content. */
    public void reload() {
        onContentChanged();
    }

    /** Takes note of a change seen during a sync, so that the data is loaded again. */
    public void markNotified() {
        onContentChanged();
    }

    /** The result has been used: pending changes count as delivered. */
    public void release() {
        commitContentChanged();
    }
}
