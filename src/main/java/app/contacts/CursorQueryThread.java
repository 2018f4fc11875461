/*
 * Queries the starred rows for one record id off the main thread, then posts the resulting Cursor
 * to the callback on the main looper. Calling run() directly instead of start() would run the
 * query on the caller's thread.
 */
package app.contacts;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.data.ContactsManager;

public class CursorQueryThread extends Thread {
	private Integer recordId;

	private CursorCallback callback;

	public interface CursorCallback {
		void onCursorLoaded(Cursor cursor);
	}

	public CursorQueryThread(Integer recordId, CursorCallback callback) {
		this.recordId = recordId;
		this.callback = callback;
	}

	@Override
	public void run() {
		Cursor cursor = ContactsManager.getInstance().getStarredRows(recordId);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCursorLoaded(cursor);
				}
			}
		});
	}

}
