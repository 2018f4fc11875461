/*
 * Collects ContentProviderOperation entries in the list itself and applies them to the contacts
 * provider as one batch in commit. Callers add operations with the ArrayList methods, call commit,
 * then read the per-operation results of the last successful batch.
 */
package app.log;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class ContactBatch extends ArrayList<ContentProviderOperation> {

	private Context context;

	private ContentProviderResult[] results = null;

	public ContactBatch(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 連絡帳の追加/変更/削除を一括で適用します。 適用に成功した場合、保持している操作をクリアします。
	 *
	 * @return 正常に終了した場合true。コンテキストがnullか操作が空の場合はfalse
	 *
	 */
	public boolean commit() {
		boolean success = false;
		if (context != null && size() > 0) {
			try {
				// The list is cleared only after applyBatch returns, so after a RemoteException or
				// OperationApplicationException every operation stays queued and the next commit
				// resends them all.
				results = context.getContentResolver()
                        .applyBatch(ContactsContract.AUTHORITY, this);
				clear();
				return true;
			} catch (RemoteException e) {
                LogBuilder.debug().withPriority(Log.VERBOSE)
                    .withException("RemoteException", e)
                    .log();
            } catch (OperationApplicationException e) {
                LogBuilder.debug().withPriority(Log.VERBOSE)
                    .withException("OperationApplicationException", e)
                    .log();
			}

            LogBuilder.error().withPriority(Log.VERBOSE).withTag("DB")
                .withMessage("DB制御エラー")
                .log();
		}
		return success;
	}

	public Context getContext() {
		return this.context;
	}

	public ContentProviderResult[] getResults() {
		if (this.results == null) {
            return null;
        }

		// Null until a commit succeeds; a copy of the array is returned, so callers cannot replace
		// entries in the stored results.
		return this.results.clone();
	}
}
