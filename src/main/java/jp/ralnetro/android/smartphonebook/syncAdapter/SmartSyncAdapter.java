/*
 * Runs contact syncs for the app's account. onPerformSync reads an operation ordinal from the sync
 * extras, hands contact and group edits to LibOperationService, and sends full or differential
 * syncs to runSync. runSync stores the operation as the shared status and starts a worker thread
 * that steps ContactsManager through the sync and broadcasts progress and results. It then keeps
 * the framework's sync thread waiting until the worker resets the status to None. The status, the
 * resumable sync handle and the error counter are shared between these threads and across runs.
 * Two timers schedule a delayed retry or a delayed error broadcast when a run ends with code -3 or
 * -4.
 */
package jp.ralnetro.android.smartphonebook.syncAdapter;

import app.data.ContactsManager;
import app.log.LogBuilder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SmartSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Handle from ContactsManager.syncIfNeeded for the sync in progress. It is kept when a run
     * ends with -1 or takes either retry path, so the next run continues it instead of starting a
     * new one. It is cleared on completion, on no update and on the final error.
     */
    private Object syncHandle = null;
    /**
     * Counts interrupted waits in runSync, and any progress step of a worker resets it to 0. Its
     * value picks how codes -3 and -4 are handled: 0 or 1 retries at once, 2 to 4 retries after a
     * minute, and 5 or more gives up with an error broadcast.
     */
    public int errorCount = 0;

    /**
     * Pending one-minute SYNC_ERROR broadcast armed by an immediate retry; runSync cancels it on
     * entry, so a retry that starts within the minute suppresses the error.
     */
    private Timer errorTimer = null;
    /**
     * Pending one-minute delayed sync request; a newer delayed retry replaces it rather than
     * adding a second one.
     */
    private Timer retryTimer = null;

    /**
     * Ordinal of the SyncOperation being run, with 0 (None) meaning idle; runSync refuses to start
     * while it is non-zero.
     */
    private int syncStatus = 0;
    /**
     * Single permit guarding syncStatus between the framework's sync thread and the worker thread.
     */
    private Semaphore statusLock = new Semaphore(1);

    /**
     * Travels in the sync extras under "operation" as an ordinal, so declaration order is part of
     * the contract: None is 0 and Full is 1, which the retry code compares against directly.
     */
    public enum SyncOperation {
        None,
        //全件取得
        Full,
        //差分取得
        Diff,
        //単一連絡先保存
        SaveContact,
        //単一連絡先削除
        DeleteContact,
        //複数連絡先削除
        DeleteContacts,
        //単一連絡先をプライベートグループにコピー
        CopyContactPrivate,
        //複数連絡先をプライベートグループにコピー
        CopyContactsPrivate,
        //グループメンバー更新
        UpdateGroupMember,
        //単一連絡先をプライベートグループにコピーして元の連絡先を削除
        MoveContactPrivate,
        //複数連絡先をプライベートグループにコピーして元の連絡先を削除
        MoveContactsPrivate,
        //単一連絡先を他アカウントにコピーして元の連絡先を削除
        MoveContactOtherAccount,
        //複数連絡先を他アカウントにコピーして元の連絡先を削除
        MoveContactsOtherAccount;

        /**
         * Maps an ordinal back to its constant; any value outside 0 to 12 falls back to Diff, e.g.
         * fromOrdinal(42) returns Diff.
         */
        public static SyncOperation fromOrdinal(int ord) {
            for(SyncOperation p:SyncOperation.values()) {
                if(p.ordinal() == ord) {
                    return p;
                }
            }
            return SyncOperation.Diff;
        }
    };

    public SmartSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    private void enablePeriodicSync(){
        try {
            // Only the first account of the app's account type gets a periodic sync; other
            // accounts of that type are not registered.
            Account acc =
                AccountManager.get(getContext()).
                                   getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];

            List<PeriodicSync> syncs = ContentResolver.
                                           getPeriodicSyncs(acc, "smartaddressbook.syncadapter");
            // Register a 6-hour periodic sync only if none exists yet
            if (syncs.size() == 0) {
                // The period is in seconds, 6*60*60L = 21600; the empty Bundle means a periodic
                // run reaches onPerformSync with no operation, which is treated as None and so
                // becomes a full sync.
                ContentResolver.addPeriodicSync(
                        acc,
                        "smartaddressbook.syncadapter",
                        new Bundle(),
                        6*60*60L);
            }

        } catch (Exception e) {
            // No account of this type or registration failed: ignored
        }
    }

    /**
     * An interrupted wait still reads the status and keeps the thread's interrupt flag set.
     */
    private int getSyncStatus() {
        try {
            statusLock.acquire();
            return syncStatus;
        } catch (InterruptedException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("InterruptedException", e).log();
            statusLock.acquireUninterruptibly();
            Thread.currentThread().interrupt();
            return syncStatus;
        } finally {
            // Runs on both paths and balances either the interruptible or the uninterruptible
            // acquire.
            statusLock.release();
        }
    }

    /**
     * Same locking as getSyncStatus: if the wait is interrupted, the value is still written after
     * an uninterruptible acquire and the interrupt flag is restored.
     */
    private void setSyncStatus(int status) {
        try {
            statusLock.acquire();
            syncStatus = status;
        } catch (InterruptedException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("InterruptedException", e).log();
            statusLock.acquireUninterruptibly();
            syncStatus = status;
            Thread.currentThread().interrupt();
        } finally {
            statusLock.release();
        }
    }

    /**
     * Forwards the whole sync extras, operation ordinal included, to LibOperationService under
     * "EXTRAS"; the sync returns without waiting for the service.
     */
    private static void startLibOperationService(Context context, Bundle extras) {

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("startLibOpService").log();

        Intent syncService = new Intent(context, LibOperationService.class);
        syncService.putExtra("EXTRAS", extras);
        context.startService(syncService);
    }

    /**
     * Returns once the worker sets the status back to None. It returns at once if another run is
     * active or if the waiting thread is interrupted. operation is the ordinal stored as the
     * status while the worker runs.
     */
    private void runSync(int operation, final Account account, final SyncResult syncResult) {

        // Cancelled before the busy check, so any new sync request suppresses a pending delayed
        // error broadcast, even one that is turned away.
        if(null != errorTimer) {
            errorTimer.cancel();
            errorTimer = null;
        }

        // A run is still active, for example the worker left by an earlier call whose wait was
        // interrupted, so this request does nothing.
        if(0 != getSyncStatus()) {
            return;
        }

        setSyncStatus(operation);

        // Clears the flag that an interrupted wait below sets on ContactsManager, before the new
        // worker starts.
        ContactsManager.getInstance().setInterrupted(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //同期処理を実行
                if(null == syncHandle) {
                    // A new handle is requested only when none is left over; otherwise the earlier
                    // sync is continued. The flag is true only when the status is Full's ordinal,
                    // which includes runs started as None.
                    syncHandle = ContactsManager.getInstance().syncIfNeeded(getSyncStatus() == SmartSyncAdapter.SyncOperation.Full.ordinal());
                }

                if(null != syncHandle) {
                    int percent = -1;
                    // syncExecute2 returns a percentage per step or a negative code to stop. A
                    // return of 100 ends the loop after its progress broadcast, so steps of 40, 80
                    // and 100 send three SYNC_PROGRESS broadcasts and count three updates.
                    while (100 > percent) {
                        percent = ContactsManager.getInstance().syncExecute2(syncHandle);
                        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withValue("SyncService Loop percent:", percent).log();

                        if (0 > percent) {
                            //エラー
                            break;
                        }

                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_PROGRESS");
                        intent.setPackage(getContext().getPackageName());
                        intent.putExtra("jp.ralnetro.android.smartphonebook/PROGRESS_PERCENT", percent);
                        getContext().sendBroadcast(intent);
                        syncResult.stats.numUpdates++;

                        // Any successful step clears the interrupt count, so the retry tiers start
                        // over.
                        errorCount = 0;
                    }

                    LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("SyncService while end").log();

                    //実行結果を通知
                    if (-1 == percent) {
                        // Code -1 reports the error but keeps the handle for the next run.
                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_ERROR");
                        intent.setPackage(getContext().getPackageName());
                        getContext().sendBroadcast(intent);
                    } else if (-2 == percent) {
                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_UPDATE_NONE");
                        intent.setPackage(getContext().getPackageName());
                        getContext().sendBroadcast(intent);
                        syncHandle = null;
                    } else if (-3 == percent || -4 == percent) {

                        // Five or more interrupted waits without progress: give up, report the
                        // error and drop the handle.
                        if (errorCount >= 5) {
                            errorCount = 0;

                            Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_ERROR");
                            intent.setPackage(getContext().getPackageName());
                            getContext().sendBroadcast(intent);
                            syncHandle = null;

                        } else if (1 < errorCount) {
                            // errorCount of 2 to 4: the handle is kept and the same kind of sync
                            // is requested again after 60 * 1000 ms, one minute.
                            if (null != retryTimer) {
                                retryTimer.cancel();
                            }
                            retryTimer = new Timer();

                            TimerTask task = new TimerTask() {

                                @Override
                                public void run() {
                                    final Bundle bundleE = new Bundle();
                                    bundleE.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                    bundleE.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                    // Ordinal 1 is Full, so a full run retries as full and every
                                    // other operation retries as Diff.
                                    if (operation == 1) {
                                        bundleE.putInt("operation", SyncOperation.Full.ordinal());
                                    } else {
                                        bundleE.putInt("operation", SyncOperation.Diff.ordinal());
                                    }

                                    // Cancels any current sync for the authority, then asks for an
                                    // expedited manual one carrying the retry operation.
                                    ContentResolver.cancelSync(account, "smartaddressbook.syncadapter");
                                    ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundleE);
                                }
                            };

                            retryTimer.schedule(task, 60 * 1000);

                        } else {
                            // errorCount of 0 or 1: retry at once and arm a one-minute error
                            // broadcast, which the retried runSync cancels on entry if it starts
                            // within that minute.
                            LogBuilder.debug().withPriority(1).withTag("SyncAdapter")
                                    .withMessage("InterruptedIOException").log();

                            final Bundle bundleE = new Bundle();
                            bundleE.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                            bundleE.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            if (operation == 1) {
                                bundleE.putInt("operation", SyncOperation.Full.ordinal());
                            } else {
                                bundleE.putInt("operation", SyncOperation.Diff.ordinal());
                            }

                            if (null != errorTimer) {
                                errorTimer.cancel();
                            }
                            errorTimer = new Timer();

                            TimerTask task = new TimerTask() {

                                @Override
                                public void run() {

                                    LogBuilder.debug().withPriority(1).withTag("SyncAdapter").withMessage("Hide progress. Send error broadcast.").log();

                                    Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_ERROR");
                                    intent.setPackage(getContext().getPackageName());
                                    getContext().sendBroadcast(intent);
                                }
                            };

                            errorTimer.schedule(task, 60 * 1000);

                            // Free the lock before requesting the retry so the retried run is served.
                            setSyncStatus(SmartSyncAdapter.SyncOperation.None.ordinal());
                            ContentResolver.cancelSync(account, "smartaddressbook.syncadapter");
                            ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundleE);
                            // Skips the reset at the end, which was already done above.
                            return;
                        }
                    } else {
                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_COMPLETE");
                        intent.setPackage(getContext().getPackageName());
                        getContext().sendBroadcast(intent);
                        // Completed: the handle is dropped so the next run asks syncIfNeeded
                        // again.
                        syncHandle = null;
                    }
                } else {
                    // syncIfNeeded returned null, so there is nothing to sync.
                    Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SYNC_UPDATE_NONE");
                    intent.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(intent);
                    syncHandle = null;
                }

                // Marks idle; this ends the waiting loop in runSync and lets the next request
                // start.
                setSyncStatus(SmartSyncAdapter.SyncOperation.None.ordinal());

            }
        }).start();

        // Block the sync thread until the worker resets the status
        while(true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException lEx) {

                // An interrupt, such as the framework cancelling the sync, ends the wait at once.
                // The worker keeps running, learns of it through setInterrupted(true), and holds
                // the status until it finishes.
                errorCount++;

                LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withValue("mErrorCount:", errorCount).log();

                ContactsManager.getInstance().setInterrupted(true);

                return;
            }

            // Polled once a second; 0 means the worker has finished.
            if(0 == getSyncStatus()) {
                break;
            }
        }

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("Loop end").log();
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // A missing "operation" extra reads as None (0), which the switch treats as a first or
        // periodic sync.
        int operation = bundle.getInt("operation", SyncOperation.None.ordinal());
        SyncOperation operationE = SyncOperation.fromOrdinal(operation);
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("onPerformSync").withKeyValue("operation", operationE.name()).log();

        switch (operationE) {
            case None:
                //周期同期をする
                enablePeriodicSync();
                // None runs a full sync after making sure the periodic sync is registered.
                runSync(SyncOperation.Full.ordinal(), account, syncResult);
                break;
            case Full:
            case Diff:
                runSync(operationE.ordinal(), account, syncResult);
                break;
            case SaveContact:
            case DeleteContact:
            case DeleteContacts:
            case CopyContactPrivate:
            case CopyContactsPrivate:
            case UpdateGroupMember:
            case MoveContactPrivate:
            case MoveContactsPrivate:
            case MoveContactOtherAccount:
            case MoveContactsOtherAccount:
                // Contact and group edits run in LibOperationService, not on this sync thread.
                startLibOperationService(getContext(), bundle);
                break;
        }

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("onPerformSync end").log();
    }

    @Override
    public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
        super.onSecurityException(account, extras, authority, syncResult);
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("onSecurityException").log();
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        // The default implementation interrupts the sync thread, which ends runSync's wait and
        // counts one interruption.
        super.onSyncCanceled(thread);
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("onSyncCanceled (Thread)").log();
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("SyncAdapter").withMessage("onSyncCanceled").log();
    }

}
