package jp.ralnetro.android.smartphonebook.syncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands SmartSyncAdapter's binder to the system sync framework. One adapter
 * serves every binding, so only one sync runs at a time.
 */
public class SmartSyncService extends Service {

    private static final Object adapterLock = new Object();
    private static SmartSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (adapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SmartSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
