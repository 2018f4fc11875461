/*
 * Loads the profile cursor from the ContactsManager singleton on a background thread, then hands
 * it to the callback on the main looper. Callers construct it with a listener and call start().
 */
package app.contacts;

import app.data.ContactsManager;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Thread {
    public interface CursorCallback {
        void onProfileCursorLoaded(Cursor cursor);
    }

    private CursorCallback listener;
    private Context context;

    public CursorLoader(Context context, CursorCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        final Cursor profileCursor = ContactsManager.getInstance().getProfileCursor();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no listener, the loaded cursor is not delivered anywhere.
                if (listener != null) {
                    listener.onProfileCursorLoaded(profileCursor);
                }
            }
        });
    }
}
