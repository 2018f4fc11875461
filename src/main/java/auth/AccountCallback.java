/*
 * Handles the answer to an AccountManager request. If the returned bundle carries an intent, that
 * activity is started in a new task; otherwise nothing happens. A failed request is logged, not
 * rethrown.
 */
package auth;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.log.LogBuilder;

/**
 * Receives the answer of an AccountManager request and opens the screen that the authenticator
 * asks for.
 */
public class AccountCallback implements AccountManagerCallback<Bundle> {

    private final Context context;

    public AccountCallback(Context context) {
        this.context = context;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Intent intent = future.getResult().getParcelable(AccountManager.KEY_INTENT);
            if (intent != null) {
                // The context may not be an Activity, and starting an activity from a non-activity
                // context needs the NEW_TASK flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("AccountManager Exception", e).log();
        }
    }
}
