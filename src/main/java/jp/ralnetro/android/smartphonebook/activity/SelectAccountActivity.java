/*
 * Lets the user pick a contacts account and, depending on an integer mode read from the launching
 * intent, either returns the choice to the caller, opens SelectContactsActivity for it, or copies
 * or moves a passed list of contacts into it. onCreate reads the intent extras, which also sets up
 * the views, then starts a worker thread that loads and filters the accounts and fills the list on
 * the main looper. In modes other than 0 and 5 it also registers a receiver. Copy and move run
 * either directly through ContactsManager on a worker thread or as a requested sync. The outcome
 * comes back as an in-package broadcast, which the receiver turns into a toast and an activity
 * result. The handler field carries all UI work from the worker threads back to the main looper.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.account.UserSession;
import base.BaseActivity;
import app.data.ContactsManager;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.RequestCodeContract;
import app.log.LogBuilder;
import account.model.DataRow;
import account.model.StringPair;
import app.query.AccountFilter;
import account.AccountType;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;
import jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncAdapter;

/**
 * アカウント選択画面。
 * 起動時に渡されたモードに応じて、選択したアカウントを呼び出し元に返す、連絡先選択画面を開く、
 * もしくは渡された連絡先を選択したアカウントへコピー・移動する。
 */
public class SelectAccountActivity extends BaseActivity
{
    /**
     * Log tag for the per-application VERBOSE entries written while loadAccounts scans the
     * installed packages.
     */
    private static final String TAG = SelectAccountActivity.class.getSimpleName();
    /** ListViewに表示する元になる情報を入れておくためのリスト */
    private List accountPairs;
    /** 端末に登録されているアカウントに関する一覧 */
    private Account[] accounts;
    /** 選択元のアカウント名・アカウント種別 */
    private String selectedAccountName = "";
    /**
     * Both source fields stay empty strings unless mode is 3, 4, 6 or 7. In those modes
     * readIntentExtras overwrites them from the intent, and they become null if the extra is
     * absent, which is why loadAccounts null-checks them before comparing.
     */
    private String selectedAccountType = "";
    /** 端末に登録されているアカウントの種類に関する一覧 */
    private AuthenticatorDescription[] authenticatorDescriptions;
    /** アカウントのアイコンを取得するためのマップ */
    private Map descriptionsByType = new HashMap();
    /** アカウント一覧 */
    private ListView listView;
    /** アカウント一覧用のアダプター */
    private ArrayAdapter adapter;
    /** このクラスが何のための Activity なのかを表す定数
     *  定数が移動なのかコピーなのかを区別するのに使用する。 */
    private int mode;
    /** インテントで渡された連絡先のID一覧 */
    private ArrayList contactIds;
    /** インテントで渡された連絡先のDisplayName一覧 */
    private ArrayList displayNames;
    /** Handler オブジェクト */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** インストール済みアプリの情報取得に使用する */
    private PackageManager packageManager;
    /**
     * Set only by registerResultReceiver, so it stays null in modes 0 and 5; onDestroy unregisters
     * only when it is non-null.
     */
    private BroadcastReceiver resultReceiver = null;
    /**
     * Filled by the loadAccounts worker thread; resolveAccountIcon walks it to match account names
     * against application labels and account types against package names.
     */
    private List<ApplicationInfo> installedApplications;

    /**
     * 取消ボタン・戻るキーが押されたときの処理
     */
    private void cancelSelection() {
        // In modes 6 and 7, leaving goes through a confirmation dialog: only the positive button
        // sets RESULT_CANCELED and finishes, while the negative button does nothing, so the screen
        // stays open. Every other mode finishes at once.
        if ( mode == 6 || mode == 7) {

            Resources resources = getResources();
            String title = resources.getString(2131755454);
            String message = resources.getString(2131755281);
            ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
            newFragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener(){
                @Override
                public void onPositiveClick() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                @Override
                public void onNegativeClick() {

                }
            });
            newFragment.show(getSupportFragmentManager(), "");
        } else {
            // An empty data intent goes with the cancel, so the caller receives a non-null intent
            // even without extras.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }
    /**
     * コピーするモードで選択ダイアログの OK ボタンをクリックされたときの処理
     */
    private void copyContactsToAccount(final StringPair pair) {
        // Copying into the escaped SMART account type needs ContactsManager's login state to be
        // LOGIN. Otherwise a failure toast is posted through the main-looper handler and the
        // method returns before any progress is shown.
        if (pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33") && !ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    handler.post(new Runnable(){
                        public void run(){
                            Toast.makeText(SelectAccountActivity.this, 2131755335, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            thread.start();
            return;
        }
        // The progress shown here is hidden either by the runnable posted in the direct-copy
        // branch or by the receiver when the copy broadcast arrives; the sync branch itself never
        // hides it.
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The SMART type is handled asynchronously through the sync adapter. Any other
                // account type is copied synchronously by ContactsManager on this worker thread.
                if (pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                    // When offline, a COPY_CONTACTS_PRIVATE broadcast carrying result_fail goes
                    // out, so failure travels through the same receiver path as a sync outcome and
                    // the progress gets hidden there.
                    if (!isNetworkAvailable()) {
                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/COPY_CONTACTS_PRIVATE");
                        intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return;
                    }
                    Account account;
                    try {
                        // The sync target is the first account of the SMART type. If none exists,
                        // indexing [0] throws, and the catch below turns that into the same
                        // failure broadcast.
                        account = AccountManager.get(SelectAccountActivity.this).getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        // The operation is sent as an enum ordinal, so the sync adapter must read
                        // it back against the same SyncOperation order.
                        bundle.putInt("operation", SmartSyncAdapter.SyncOperation.CopyContactsPrivate.ordinal());
                        List contactIds = SelectAccountActivity.this.contactIds;
                        List displayNames = SelectAccountActivity.this.displayNames;
                        // Contacts are flattened into numbered keys. With two contacts the bundle
                        // gets len=2, then id0, name0, id1 and name1. displayNames must be at
                        // least as long as contactIds, or get(i) throws and the catch reports
                        // failure.
                        bundle.putInt("len", contactIds.size());
                        for (int i = 0; i < contactIds.size(); i++) {
                            bundle.putInt("id" + i, (Integer) contactIds.get(i));
                            bundle.putString("name" + i, (String) displayNames.get(i));
                        }
                        // requestSync only queues the sync; this method sends no success broadcast
                        // itself. The outcome is left to the receiver registered in
                        // registerResultReceiver.
                        ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/COPY_CONTACTS_PRIVATE");
                        intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return;
                    }
                } else {
                    // Blocking copy on the worker thread; its boolean result is captured as final
                    // so the posted runnable can read it on the main thread.
                    final boolean result = ContactsManager.getInstance().copyContactsToAccountWithPrivate(contactIds, displayNames, pair);

                    // ローディング中オブジェクトは処理の結果にかかわらず破棄する。
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The toast text is chosen by the result, using the same pair of
                            // strings the receiver uses for copy outcomes.
                            Toast.makeText(SelectAccountActivity.this, (result ? 2131755337 : 2131755335), Toast.LENGTH_SHORT).show();
                            ContactsManager manager = ContactsManager.getInstance();
                            // Success finishes with RESULT_OK. On failure the activity stays open,
                            // unless the account is registered but logged out, in which case
                            // MainActivity is started in a fresh, cleared task.
                            if (result) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                if(manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                                    Intent launchNext = new Intent(SelectAccountActivity.this, MainActivity.class);
                                    launchNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(launchNext);
                                }
                            }

                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Picks a row icon in stages: the authenticator icon of a device account with the same type,
     * then an installed app whose label equals the name or whose package equals the type, then a
     * package-prefix guess built from the type. Returns null when every stage fails, and
     * AccountAdapter then falls back to fixed drawables.
     */
    private Drawable resolveAccountIcon(String name, String type) {
        boolean match  = false;
        Drawable accountIcon  = null;
        // For names ending in the checked mail domain, the first device account with the same type
        // returns its authenticator icon at once.
        if (name.endsWith("@gmail.com")) {
            // アカウント名が @gmail.com で終わる時、同じタイプのアカウントがあればそのタイプに対応するDrawableを返す。
            for (Account account : this.accounts) {
                if (account.type.equals(type)) {
                    return loadAuthenticatorIcon(account.type);
                }
            }
        }
        // アカウントの一覧のタイプと一致するアカウントがあれば
        for (Account account : this.accounts) {
            if (account.type.equals(type)) {
                accountIcon = loadAuthenticatorIcon(account.type);
                match = true;
            }
        }

        if (match) {
            return accountIcon;
        }
        // アプリ名がアカウント名と同じ、またはパッケージ名がタイプと同じ場合、そのパッケージのアイコンを返す。
        for (final ApplicationInfo applicationInfo : installedApplications) {
            if (applicationInfo.loadLabel(packageManager).toString() == null) continue;
            // A label match or a package-equals-type match both take the app icon and stop at the
            // first app that yields one; a NameNotFoundException moves on to the next app.
            if (applicationInfo.loadLabel(packageManager).toString().equals(name)) {
                try {
                    accountIcon = packageManager.getApplicationIcon(applicationInfo.packageName);
                    match = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                break;
            } else if (applicationInfo.packageName.equals(type)) {
                try {
                    accountIcon = packageManager.getApplicationIcon(applicationInfo.packageName);
                    match = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                break;
            }
        }
        if (!match) {
            // Splits the type on literal dots and keeps trailing empty parts. For example,
            // "com.example.sync" gives ["com","example","sync"] and the prefix "com.example"; a
            // type without a dot leaves one element and skips this guessing.
            String[] array = type.split("[.]", -1);
            if (array.length > 1) {
                // For "com" types, the first installed package starting with the two-segment
                // prefix supplies the icon. Nothing runs after this branch, so match stays unset
                // here.
                if (array[0].equals("com")) {
                    String tmp = array[0] + "." + array[1];
                    for (ApplicationInfo application : installedApplications) {
                        if (application.packageName.startsWith(tmp)) {
                            try {
                                accountIcon = packageManager.getApplicationIcon(application.packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        }
                    }
                } else if (array[0].equals("jp")){
                    String tmp;
                    // For "jp.co." types the prefix keeps three segments, and a package that also
                    // ends in "account" is preferred. For example, type "jp.co.abc.sync" gives
                    // "jp.co.abc", which matches "jp.co.abc.myaccount".
                    if (array[1].equals("co")) {
                        tmp = array[0] + "." + array[1] + "." + array[2];
                        for (ApplicationInfo application : installedApplications) {
                            if (application.packageName.startsWith(tmp) && application.packageName.endsWith("account")) {
                                try {
                                    accountIcon = packageManager.getApplicationIcon(application.packageName);
                                    match = true;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                break;
                            }
                        }
                    } else {
                        // Other "jp" types use a two-segment prefix and fall straight to the
                        // plain-prefix search below.
                        tmp = array[0] + "." + array[1];
                    }
                    // Second try for "jp" types: the first package that only starts with the
                    // prefix, used when the "account"-suffix search found nothing or was not run.
                    if (!match) {
                        for (ApplicationInfo application : installedApplications) {
                            if (application.packageName.startsWith(tmp)) {
                                try {
                                    accountIcon = packageManager.getApplicationIcon(application.packageName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Null when no stage found an icon, or when the only candidates threw
        // NameNotFoundException.
        return accountIcon;
    }


    /**
     * Moves the passed contacts to the chosen account. It applies the same login gate for the
     * SMART type as copying, then decides between a local copy and a sync request, and always
     * reports through a MOVE_* broadcast to the receiver.
     */
    private void moveContactsToAccount(final StringPair pair) {
        if (pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33") && !ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    handler.post(new Runnable(){
                        public void run(){
                            Toast.makeText(SelectAccountActivity.this, 2131755383, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            thread.start();
            return;
        }
        // As with copying, the progress stays visible until the receiver handles the move
        // broadcast.
        showProgress();
        Thread thread = new Thread(new Runnable(){
            public void run(){

                // Each contact's account rows are scanned. A single contact whose first row has DB
                // type Private or Share forces the move onto the sync path.
                boolean sharedContactsContained = false;
                List contactIds = SelectAccountActivity.this.contactIds;
                for (int i = 0; i < contactIds.size(); i++){
                    Integer contactId = (Integer)contactIds.get(i);
                    ContactsManager manager = ContactsManager.getInstance();
                    Cursor cursor = manager.getContactAccountData(contactId);
                    // A contact whose account-data cursor is null is skipped and does not count as
                    // shared.
                    if (cursor == null) continue;
                    while(cursor.moveToNext()){
                        // Only the first row decides a contact's type; the loop steps over the
                        // remaining rows without checking them.
                        if(cursor.isFirst()){
                            AccountType accountType = DataRow.getDbType(cursor);
                            LogBuilder.debug()
                                    .withPriority(Log.VERBOSE)
                                    .withTag("SyncAdapter")
                                    .withKeyValue("db typr = ", String.valueOf(accountType))
                                    .log();
                            // Private もしくは Share の連絡先が含まれるか
                            if(accountType.equals(AccountType.Private) || accountType.equals(AccountType.Share)){
                                sharedContactsContained = true;
                                // This break only leaves the row loop for the current cursor, so
                                // the outer loop still visits every remaining contact and closes
                                // its cursor.
                                break;
                            }
                        }
                    }
                    cursor.close();
                }
                // Private・Share の連絡先を含まず、移動先が SMARTアドレス帳でない場合は端末内で処理する

                if(!sharedContactsContained && !pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")){
                    final boolean result = ContactsManager.getInstance().copyContactsToAccount(SelectAccountActivity.this.contactIds, displayNames, pair);
                    Intent intent = new Intent("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_PRIVATE");
                    intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", result ? "result_ok" : "result_fail");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
                // それ以外は SyncAdapter に連絡先ID・表示名（と移動先アカウント）を渡して同期を要求する
                else {
                    // When offline, the failure broadcast's action follows the destination:
                    // PRIVATE for the SMART type, OTHER otherwise. The receiver handles both the
                    // same way.
                    if(!isNetworkAvailable()) {
                        Intent intent;
                        if (pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                            intent = new Intent("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_PRIVATE");
                        } else {
                            intent = new Intent("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_OTHER");
                        }
                        intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return;
                    }
                    Account account;
                    try {
                        // The sync is always requested against the first SMART-type account, even
                        // for other destinations; for those, the real target travels as the
                        // account_name and account_type extras.
                        account = AccountManager.get(SelectAccountActivity.this).getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        // Both branches use the same len/idN/nameN layout as copying, and only the
                        // operation ordinal differs. The other-account branch also adds the
                        // destination name and type from the pair.
                        if(pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")){
                            bundle.putInt("operation", SmartSyncAdapter.SyncOperation.MoveContactsPrivate.ordinal());
                            List displayNames = SelectAccountActivity.this.displayNames;
                            bundle.putInt("len", contactIds.size());
                            for (int i = 0; i < contactIds.size(); i++) {
                                bundle.putInt("id" + i, (Integer) contactIds.get(i));
                                bundle.putString("name" + i, (String) displayNames.get(i));
                            }
                        }else {
                            bundle.putInt("operation", SmartSyncAdapter.SyncOperation.MoveContactsOtherAccount.ordinal());
                            List displayNames = SelectAccountActivity.this.displayNames;
                            bundle.putInt("len", contactIds.size());
                            for (int i = 0; i < contactIds.size(); i++) {
                                bundle.putInt("id" + i, (Integer) contactIds.get(i));
                                bundle.putString("name" + i, (String) displayNames.get(i));
                            }
                            bundle.putString("account_name", pair.getFirst());
                            bundle.putString("account_type", pair.getSecond());
                        }
                        ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundle);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent;
                        if (pair.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                            intent = new Intent("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_PRIVATE");
                        } else {
                            intent = new Intent("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_OTHER");
                        }
                        intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return;
                    }


                }

            }
        });
        thread.start();
    }

    /**
     * 各コントロールの初期化
     */
    private void setupViews() {

        // 取消ボタン
        Button button = (Button)findViewById(R.id.selectAccount_CancelButton);
        // The cancel button shares cancelSelection with the back key, so both get the mode 6/7
        // confirmation.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });

        // 初期表示用
        if(mode == 2){
            TextView title = (TextView)findViewById(R.id.selectAccount_TitleTextView);
            title.setText(getString(2131755456));
        } else  if(mode == 1){
            TextView title = (TextView)findViewById(R.id.selectAccount_TitleTextView);
            title.setText(getString(2131755456));
        }

        // listView must be assigned before the runnable posted by loadAccounts runs. onCreate
        // calls readIntentExtras, and therefore this method, before loadAccounts.
        listView = (ListView) findViewById(R.id.selectAccount_AccountListView);

        // Turns off the list's scrolling cache.
        listView.setScrollingCacheEnabled(false);
    }

    /**
     * Any result code other than RESULT_OK is passed on as cancelled. In both cases the activity
     * finishes with an empty data intent.
     */
    @Override
    protected void onDialogResult(RequestCodeContract.Result result) {
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back is consumed and routed to cancelSelection, so in modes 6 and 7
        // the confirmation appears instead of the screen closing.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                // 戻るボタンが押されたときの処理
                case KeyEvent.KEYCODE_BACK:
                    cancelSelection();
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must exist before readIntentExtras looks up views, and mode
        // must be read before the loadAccounts thread checks it.
        super.onCreate(savedInstanceState);
        setContentView(2131427557);
        readIntentExtras();
        loadAccounts();
        // Modes 0 and 5 never start a copy or move, so they get no result receiver.
        if( mode != 0
                && mode != 5){
            registerResultReceiver();
        }
    }

    @Override
    public void onDestroy() {
        // Guarded because modes 0 and 5 never register a receiver, and unregistering one that was
        // never registered throws.
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // When the saved bundle would be empty, a placeholder boolean is put in so it holds at
            // least one entry; an IllegalStateException here is only printed.
            if (outState.isEmpty())
                outState.putBoolean("dummy ID", true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the receiver for the three copy/move result actions. Each one logs the result, then
     * posts UI handling to the main looper: hide the progress, show a toast, and either finish
     * with RESULT_OK or, on failure while registered but logged out, restart MainActivity in a
     * cleared task.
     */
    private void registerResultReceiver() {
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only the three actions below, so action is non-null here and
                // every delivery matches a case.
                switch (action) {
                    case "jp.ralnetro.android.smartphonebook/COPY_CONTACTS_PRIVATE":
                    {
                        // Any value other than "result_ok" counts as failure; the broadcasts sent
                        // from this class carry either result_ok or result_fail.
                        final boolean result = intent.getStringExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT").equals("result_ok");
                        // 結果表示
                        LogBuilder.debug()
                                .withPriority(Log.VERBOSE)
                                .withTag("SyncAdapter")
                                .withKeyValue("COPY CONTACTS result = ", String.valueOf(result))
                                .log();
                        // A local main-looper handler is created to post the result UI work.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                Toast.makeText(SelectAccountActivity.this, (result ? 2131755337 : 2131755335), Toast.LENGTH_SHORT).show();
                                ContactsManager manager = ContactsManager.getInstance();
                                if (result) {
                                    SelectAccountActivity.this.setResult(RESULT_OK);
                                    SelectAccountActivity.this.finish();
                                } else {
                                    if(manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                                        Intent launchNext = new Intent(SelectAccountActivity.this, MainActivity.class);
                                        launchNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        SelectAccountActivity.this.startActivity(launchNext);
                                    }
                                }
                            }
                        });
                        break;
                    }
                    // Both move actions share one outcome handler and its move-specific toast
                    // strings.
                    case "jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_PRIVATE":
                    case "jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_OTHER": {
                        final boolean result = intent.getStringExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT").equals("result_ok");
                        // 結果表示
                        LogBuilder.debug()
                                .withPriority(Log.VERBOSE)
                                .withTag("SyncAdapter")
                                .withKeyValue("MOVE CONTACTS result = ", String.valueOf(result))
                                .log();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                Toast.makeText(SelectAccountActivity.this, (result ? 2131755386 : 2131755383), Toast.LENGTH_SHORT).show();
                                ContactsManager manager = ContactsManager.getInstance();
                                if (result) {
                                    SelectAccountActivity.this.setResult(RESULT_OK);
                                    SelectAccountActivity.this.finish();
                                } else {
                                    if(manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                                        Intent launchNext = new Intent(SelectAccountActivity.this, MainActivity.class);
                                        launchNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        SelectAccountActivity.this.startActivity(launchNext);
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ralnetro.android.smartphonebook/COPY_CONTACTS_PRIVATE");
        filter.addAction("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_PRIVATE");
        filter.addAction("jp.ralnetro.android.smartphonebook/MOVE_CONTACTS_OTHER");

        // コピー・移動の結果通知を受け取る
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }
    /**
     * 端末に登録されているアカウントを取得する。
     */
    private void loadAccounts(){
        // Runs account, authenticator and package lookups on a worker thread, writes the results
        // into the activity's fields, then posts only the list binding and click handling to the
        // main looper.
        Thread thread = new Thread(new Runnable(){
            public void run(){
                // 端末に登録されているアカウント一覧を取得
                accounts = AccountManager.get(SelectAccountActivity.this).getAccounts();

                // DBに登録されたアカウントのフィルターを作成
                AccountFilter filter = AccountFilter.create();
                // Accounts held by SPBApplication are passed as exclusions to ContactsManager's
                // account query.
                filter.setExcludedAccounts(((SPBApplication)getApplication()).getAccounts());

                // モードによっては未同期のアカウントを除外する。
                if (mode == 0
                        || mode == 5) {
                    filter.setExcludeUnsynced(true);
                }

                // フィルターを適用したアカウント一覧を取得
                accountPairs = (ArrayList) ContactsManager.getInstance().getAccounts(filter);

                // アカウントのタイプのみ取得
                authenticatorDescriptions = AccountManager.get(SelectAccountActivity.this).getAuthenticatorTypes();
                // Indexes authenticators by account type so loadAuthenticatorIcon can find a
                // type's package and icon id.
                for (final AuthenticatorDescription description : authenticatorDescriptions) {
                    descriptionsByType.put(description.type, description);
                }

                packageManager = getPackageManager();
                // From API 33 getInstalledApplications takes an ApplicationInfoFlags object;
                // earlier levels take the plain int flags.
                if(Build.VERSION.SDK_INT >= 33){
                    installedApplications = packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0));
                }else {
                    installedApplications = packageManager.getInstalledApplications(0);
                }
                // Logs each installed app's label and package at VERBOSE.
                for (final ApplicationInfo applicationInfo : installedApplications){
                    if (applicationInfo.loadLabel(packageManager).toString() != null) {
                        LogBuilder.debug()
                                .withPriority(Log.VERBOSE)
                                .withTag(TAG)
                                .withKeyValue("アプリ名", applicationInfo.loadLabel(packageManager).toString())
                                .log();
                        LogBuilder.debug()
                                .withPriority(Log.VERBOSE)
                                .withTag(TAG)
                                .withKeyValue("パッケージ名", applicationInfo.packageName)
                                .log();
                    } else {
                        LogBuilder.debug()
                                .withPriority(Log.VERBOSE)
                                .withTag(TAG)
                                .withMessage("NoName")
                                .log();
                    }
                }

                // アカウント一覧をフィルター
                List filteredAccountPairs = new ArrayList();
                // In modes 3, 4, 6 and 7, the source account is hidden only when both name and
                // type match. For example, source ("a", "t") removes ("a", "t") but keeps ("a",
                // "u").
                for (int i = 0; i < accountPairs.size(); i++) {
                    StringPair accountPair = (StringPair) accountPairs.get(i);

                    // 特定のモードでは選択元のアカウントを除外する。
                    if ((mode == 3
                            || mode == 4
                            || mode == 6
                            || mode == 7)
                            && selectedAccountName != null && selectedAccountName.equals(accountPair.getFirst())
                            && selectedAccountType != null && selectedAccountType.equals(accountPair.getSecond())) {
                        continue;
                    }
                    // The pair's first value is replaced in place with getAccountDisplayName's
                    // result, so both the row text and the clicked pair carry that text instead of
                    // the raw account name.
                    accountPair.setFirst(getAccountDisplayName(accountPair.getFirst(), accountPair.getSecond()));
                    filteredAccountPairs.add(accountPair);
                }

                // The adapter is built off the main thread but attached to the ListView only
                // inside the posted runnable.
                adapter = new AccountAdapter(SelectAccountActivity.this, 2131427558, filteredAccountPairs);
                handler.post(new Runnable(){
                    public void run(){
                        listView.setAdapter(adapter);
                        // The view with android.R.id.empty is shown in place of the list when
                        // filtering leaves no accounts.
                        listView.setEmptyView(findViewById(android.R.id.empty));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ListView listView = (ListView)parent;
                                final StringPair pair = (StringPair) listView.getItemAtPosition(position);
                                String defaultName = getResources().getString(2131755600);
                                // An entry showing the default-name string with an empty type has
                                // its name cleared to an empty string before use. This also
                                // changes the adapter's item, because the pair is the same object.
                                if(defaultName.equals(pair.getFirst())){
                                    if("".equals(pair.getSecond())) {
                                        pair.setFirst("");
                                    }
                                }
                                Intent receivedIntent;
                                // Click handling by mode. Modes 2, 3 and 4 return the name and
                                // type as INTENT_KEY_NAME/INTENT_KEY_TYPE. Modes 0 and 5 open
                                // SelectContactsActivity with func type 5 and 7 respectively. Mode
                                // 6 asks to move and mode 7 asks to copy. Mode 1 and any other
                                // value ignore clicks.
                                switch(mode){

                                    case 2:{
                                        receivedIntent = new Intent();
                                        receivedIntent.putExtra("INTENT_KEY_NAME", pair.getFirst());
                                        receivedIntent.putExtra("INTENT_KEY_TYPE", pair.getSecond());
                                        setResult(RESULT_OK, receivedIntent);
                                        finish();
                                        break;
                                    }
                                    case 3:
                                    case 4:{
                                        receivedIntent = new Intent();
                                        receivedIntent.putExtra("INTENT_KEY_NAME", pair.getFirst());
                                        receivedIntent.putExtra("INTENT_KEY_TYPE", pair.getSecond());
                                        setResult(RESULT_OK, receivedIntent);
                                        finish();
                                        break;
                                    }
                                    case 5:
                                    {
                                        receivedIntent = new Intent(SelectAccountActivity.this, SelectContactsActivity.class);
                                        receivedIntent.putExtra("EXTRA_KEY_FUNC_TYPE", 7);
                                        receivedIntent.putExtra("EXTRA_KEY_ACCOUNT_NAME", pair.getFirst());
                                        receivedIntent.putExtra("EXTRA_KEY_ACCOUNT_TYPE", pair.getSecond());
                                        receivedIntent.putExtra("EXTRA_KEY_REQUEST_CODE", 0);
                                        // SelectContactsActivity gets the chosen account and
                                        // request code 0 through the launcher field.
                                        resultLauncher.launch(receivedIntent);
                                        break;
                                    }
                                    case 6:
                                    {
                                        String title = getResources().getString(2131755614);
                                        // The move confirmation text is formatted with the pair's
                                        // first value, the display name set in the filter loop.
                                        String message = getResources().getString(2131755330, pair.getFirst());
                                        ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
                                        newFragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener(){
                                            @Override
                                            public void onPositiveClick() {
                                                // The move starts only from the dialog's positive
                                                // button; the negative button leaves the list open
                                                // for another choice.
                                                moveContactsToAccount(pair);
                                            }
                                            @Override
                                            public void onNegativeClick() {

                                            }
                                        });
                                        newFragment.show(getSupportFragmentManager(), "");
                                        break;
                                    }

                                    case 7:
                                    {
                                        String title = getResources().getString(2131755516);
                                        // The copy confirmation follows the same pattern as move,
                                        // with its own title and message strings.
                                        String message = getResources().getString(2131755322, pair.getFirst());
                                        ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
                                        newFragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener(){
                                            @Override
                                            public void onPositiveClick() {
                                                copyContactsToAccount(pair);
                                            }
                                            @Override
                                            public void onNegativeClick() {

                                            }
                                        });
                                        newFragment.show(getSupportFragmentManager(), "");
                                        break;
                                    }
                                    case 0:
                                    {
                                        receivedIntent = new Intent(SelectAccountActivity.this, SelectContactsActivity.class);

                                        receivedIntent.putExtra("EXTRA_KEY_FUNC_TYPE", 5);
                                        receivedIntent.putExtra("EXTRA_KEY_ACCOUNT_NAME", pair.getFirst());
                                        receivedIntent.putExtra("EXTRA_KEY_ACCOUNT_TYPE", pair.getSecond());
                                        receivedIntent.putExtra("EXTRA_KEY_REQUEST_CODE", 0);
                                        resultLauncher.launch(receivedIntent);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * インテントから値を読み込み
     * */
    private void readIntentExtras() {
        Intent intent = getIntent();

        // A missing INTENT_KEY_PARENT extra gives mode 0.
        mode = intent.getIntExtra("INTENT_KEY_PARENT", 0);

        // setupViews runs here, after mode is read from the intent.
        setupViews();

        // Only these modes carry a source account to exclude from the list.
        if (mode == 3
                || mode == 4
                || mode == 6
                || mode == 7){
            // 選択元のアカウントを一覧から除外するため

            selectedAccountName = getIntent().getStringExtra("INTENT_KEY_NAME");
            selectedAccountType = getIntent().getStringExtra("INTENT_KEY_TYPE");

        }

        // Contact IDs and names are read only for modes 6 and 7, the only modes whose clicks reach
        // copy or move; in other modes both lists stay null.
        if(mode == 6
                || mode == 7){

            // 連絡先のID一覧を取り出す。
            contactIds = getIntent().getIntegerArrayListExtra("INTENT_KEY_CONTACT_IDS");

            // ... 同様に、DisplayName の一覧も取り出す。
            displayNames = getIntent().getStringArrayListExtra("INTENT_KEY_IN_DISPLAY_NAMES");
        }
        if(mode == 3
                || mode == 0) {
            // Modes 3 and 0 open an OK-only dialog as soon as the screen starts.
            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
            confirmDialogFragment.setOkOnlyArgs(getString(2131755613), getString(2131755384), null);
            confirmDialogFragment.show(getSupportFragmentManager(), "");
        }

        String message = "";
        // Chooses the information banner text. Modes 3 and 6 share one string, and modes 4 and 7
        // share another. Modes 1, 2 and any unlisted value leave the message empty, so the
        // banner's visibility is left as the layout sets it.
        switch (mode) {
            case 0:
                message = getString(2131755385);
                break;
            case 3:
                message = getString(2131755382);
                break;
            case 4:
                message = getString(2131755334);
                break;
            case 5:
                message = getString(2131755336);
                break;
            case 6:
                message = getString(2131755382);
                break;
            case 7:
                message = getString(2131755334);
                break;
        }
        if (!message.equals("")) {
            findViewById(R.id.selectAccount_Information).setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.selectAccount_Information_Msg);
            textView.setText(message);
        }
    }
    /**
     * AuthenticatorDescription のパッケージから認証用アイコンを読み込む
     * @param accountType
     * @return AuthenticatorDescription が見つからない場合は null
     */
    protected Drawable loadAuthenticatorIcon(String accountType) {

        if (this.descriptionsByType.containsKey(accountType)) {
            try {
                AuthenticatorDescription authenticatorDescription = (AuthenticatorDescription) this.descriptionsByType.get(accountType);
                Context authContext = createPackageContext(authenticatorDescription.packageName, 0);
                return ContextCompat.getDrawable(authContext, authenticatorDescription.iconId);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * アカウント一覧表示用のアダプタークラス
     */
    private class AccountAdapter extends ArrayAdapter{

        /** レイアウトの設定に使用するインフレーター */
        private LayoutInflater inflater;
        /** アカウント情報を格納する List */
        private List items;
        /** 各項目に使用するレイアウトのレイアウト ID */
        private int layoutResId;

        public AccountAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The same id is passed to ArrayAdapter as its text-view resource and used here as the
            // row layout to inflate.
            layoutResId = textViewResourceId;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows are inflated and their ViewHolder stored in the tag; recycled rows reuse
            // the cached holder and skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, null);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.contactItem_Icon);
                holder.nameText = (TextView)convertView.findViewById(R.id.ContactItem_Name_TextView);
                holder.typeText = (TextView)convertView.findViewById(R.id.ContactItem_Type_TextView);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = ((StringPair)items.get(position)).getFirst();
            String type = ((StringPair)items.get(position)).getSecond();

            // アカウント種別に応じたアイコンを設定
            Drawable iconDrawable = resolveAccountIcon(name, type);
            if (iconDrawable != null) {
                holder.icon.setImageDrawable(iconDrawable);
            }else if(type.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")){
                holder.icon.setImageResource(2131165764);
            }else if(type.equals("")){
                holder.icon.setImageResource(2131165839);
            }else {
                holder.icon.setImageResource(2131165303);
            }
            // アカウント名と種別のテキストを設定
            holder.nameText.setText(name);
            holder.typeText.setText(type);

            return convertView;
        }
    }

    /**
     * Per-row cache of the icon and the two text views, stored in the row's tag by
     * AccountAdapter.getView.
     */
    static class ViewHolder {


        ImageView icon;
        TextView nameText;
        TextView typeText;

    }
}
