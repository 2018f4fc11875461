/*
 * On ACTION_BOOT_COMPLETED, makes sure ContactsManager exists and logs the user out when a
 * logged-in session is in private mode. It then restarts the daily birthday alert through
 * AlertWorker.rescheduleOnBoot.
 */
package jp.ralnetro.android.smartphonebook.boot;

import app.account.UserSession;
import app.data.ContactsManager;
import app.log.LogBuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.ralnetro.android.smartphonebook.alert.AlertWorker;

public class BootReceiver extends BroadcastReceiver {

    /**
     * ログ用タグ
     */
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withKeyValue("Action", intent.getAction())
                .log();

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // After a boot the process can be new, so the manager is initialized here before
            // getInstance is dereferenced below.
            if (ContactsManager.getInstance() == null) {
                ContactsManager.initialize(context);
            }
            if (ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
                if (ContactsManager.getInstance().isPrivateMode()) {
                    ContactsManager.getInstance().logoutIfNeeded();
                }
            }
            AlertWorker.rescheduleOnBoot(context);
        }

    }
}
