/*
 * Gives every screen shared plumbing. Two launchers are registered when the activity is built: one
 * carries a request code through RequestCodeContract, and one asks for runtime permissions through
 * PermissionsContract; each fans its results out to a set of empty hooks. It also offers a lazily
 * created progress dialog and helpers for the action bar and the network. Its account helpers read
 * the display filter from SPBApplication and store and sync device accounts through SettingsStore.
 */
package base;

import android.Manifest;
import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import account.model.StringPair;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Base of the app's screens: one launcher for screen results (the request code travels as the
 * extra EXTRA_KEY_REQUEST_CODE and comes back in the result), one for runtime permissions, and a
 * progress dialog. Subclasses override the one result hook that they handle.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Registered in a field initializer, that is before the activity starts, which
     * registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new RequestCodeContract(), this::dispatchActivityResult);

    private final ActivityResultLauncher<Intent> permissionLauncher =
            registerForActivityResult(new PermissionsContract(), this::dispatchPermissionsResult);

    private ProgressDialog progressDialog;

    /**
     * The result is cast to RequestCodeContract.Result and passed to six hooks in a fixed order,
     * all empty here. A subclass that overrides any hook gets every result and must check the
     * request code itself. This onActivityResult takes a different parameter type, so it does not
     * override the framework callback of that name.
     */
    private void dispatchActivityResult(Object result) {
        RequestCodeContract.Result res = (RequestCodeContract.Result) result;
        handleActivityResult(res);
        onActivityResult(res);
        onActivityResultReceived(res);
        onRequestCodeResult(res);
        onRequestResult(res);
        onDialogResult(res);
    }

    /**
     * Like the activity results, each permission result goes to all six hooks in turn, so each
     * handler must check the request code.
     */
    private void dispatchPermissionsResult(Object result) {
        PermissionsContract.PermissionsResult res = (PermissionsContract.PermissionsResult) result;
        handlePermissionResult(res);
        handlePermissionsResult(res);
        onPermissionResult(res);
        onPermissionsResult(res);
        onPermissionsResultReceived(res);
        onRequestPermissionsResult2(res);
    }

    protected void handleActivityResult(RequestCodeContract.Result result) {
    }

    protected void onActivityResult(RequestCodeContract.Result result) {
    }

    protected void onActivityResultReceived(RequestCodeContract.Result result) {
    }

    protected void onRequestCodeResult(RequestCodeContract.Result result) {
    }

    protected void onRequestResult(RequestCodeContract.Result result) {
    }

    protected void onDialogResult(RequestCodeContract.Result result) {
    }

    protected void onDialogResultPlaceholder() {
    }

    public void handlePermissionResult(PermissionsContract.PermissionsResult result) {
    }

    public void handlePermissionsResult(PermissionsContract.PermissionsResult result) {
    }

    public void onPermissionResult(PermissionsContract.PermissionsResult result) {
    }

    public void onPermissionsResult(PermissionsContract.PermissionsResult result) {
    }

    public void onPermissionsResultReceived(PermissionsContract.PermissionsResult result) {
    }

    public void onRequestPermissionsResult2(PermissionsContract.PermissionsResult result) {
    }

    /**
     * Packs the permissions and the request code into extras of an empty intent for
     * PermissionsContract. The code lets a hook tell which request is answered; the codes used
     * below are 1, 2, 4, 8, 9, 10, 11 and 12.
     */
    private void requestPermissions(int requestCode, String... permissions) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_KEY_PERMISSION", permissions);
        intent.putExtra("EXTRA_KEY_REQUEST_CODE", requestCode);
        permissionLauncher.launch(intent);
    }

    public void requestContactsPermission() {
        requestPermissions(1, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    public void requestCallLogPermission() {
        requestPermissions(2, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    public void requestCallPermission() {
        requestPermissions(4, Manifest.permission.CALL_PHONE);
    }

    public void requestContactsAndCallLogPermission() {
        // Asks for both the contacts and the call-log permissions under one code, so a single
        // result answers all four.
        requestPermissions(8, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    public void requestPhoneStatePermission() {
        requestPermissions(9, Manifest.permission.READ_PHONE_STATE);
    }

    public void requestPhoneNumbersPermission() {
        requestPermissions(10, Manifest.permission.READ_PHONE_NUMBERS);
    }

    public void requestSmsPermission() {
        requestPermissions(11, Manifest.permission.SEND_SMS);
    }

    public void requestNotificationPermission() {
        requestPermissions(12, Manifest.permission.POST_NOTIFICATIONS);
    }

    public void showProgress() {
        // The dialog is created once and reused. It cannot be cancelled, so only hideProgress
        // removes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        // Skipped while the activity is finishing, and a dialog already on screen is not shown
        // again, so repeated calls stay harmless.
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void setHomeEnabled(boolean enabled) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setTitleBarVisible(boolean visible) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (visible) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // True only when the active network reports the INTERNET capability; the VALIDATED
        // capability, which would confirm the connection works, is not checked.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The accounts that the user chose to show: a mask of the visible address-book categories,
     * the device accounts hidden from the lists, and the colour plan (normal or business).
     */
    public static class DisplayFilter {
        private final int mask;
        private final List excludedAccounts;
        private final Object planType;

        DisplayFilter(int mask, List excludedAccounts, Object planType) {
            this.mask = mask;
            this.excludedAccounts = excludedAccounts;
            this.planType = planType;
        }

        /**
         * Takes a new snapshot on each call. A null account list becomes an empty one, so a filter
         * from current() gives an empty list, not null.
         */
        public static DisplayFilter current() {
            SPBApplication app = SPBApplication.getInstance();
            List accounts = app.getAccounts();
            return new DisplayFilter(app.getDisplayCategories(),
                    accounts != null ? accounts : new ArrayList(), app.getColorTheme());
        }

        public int getAccountMask() {
            return mask;
        }

        public List getExcludedAccounts() {
            return excludedAccounts;
        }

        public Object getPlanType() {
            return planType;
        }
    }

    public DisplayFilter getDisplayFilter() {
        return DisplayFilter.current();
    }

    /**
     * Returns the name unchanged and ignores the type.
     */
    public String getAccountDisplayName(String accountName, String accountType) {
        return accountName;
    }

    /**
     * Records the accounts found on the device.
     */
    public void onAccountsLoaded(List accounts) {
        // A null list is ignored, so the accounts already stored are kept.
        if (accounts != null) {
            SettingsStore.create(this).setHasAccounts(accounts);
        }
    }

    public List getSyncedAccounts() {
        return SettingsStore.create(this).getHasAccounts();
    }

    /**
     * Saves the current syncable accounts and syncs them when they differ from the saved ones.
     */
    public boolean syncIfAccountsChanged(Object syncedAccounts, ArrayList accounts) {
        // A null list, or one equal to the saved one (List.equals compares order and elements),
        // saves nothing and returns false. Otherwise the new list is stored before the syncs are
        // requested, and the result is that of syncAccounts.
        if (accounts == null || accounts.equals(syncedAccounts)) {
            return false;
        }
        SettingsStore.create(this).setHasAccounts(accounts);
        return syncAccounts(accounts);
    }

    /**
     * Requests a contacts sync of each account; true when one was requested.
     */
    public boolean syncAccounts(ArrayList accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return false;
        }
        Bundle extras = new Bundle();
        // SYNC_EXTRAS_MANUAL marks each sync as user-requested, so it runs even when automatic
        // sync is off.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        for (Object item : accounts) {
            // Each element must be a StringPair holding the account name first and the type
            // second; anything else throws ClassCastException.
            StringPair pair = (StringPair) item;
            ContentResolver.requestSync(new Account(pair.getFirst(), pair.getSecond()),
                    ContactsContract.AUTHORITY, extras);
        }
        return true;
    }
}
