/*
 * Lists contact groups and, depending on an integer mode read from the launching intent, either
 * forwards a tapped group to another screen or lets the user tick several groups and confirm.
 * onCreate reads the mode, initViews picks the title, shows one of two list widgets and nulls the
 * field of the other, and a loader with id 1 starts once contacts-read permission is held or later
 * granted. The loader's query is built from the mode and the current account type, and showCursor
 * hands the cursor to whichever list field is still non-null. OK results from child screens with
 * request codes 0 or 1 are passed back to this screen's caller before it closes.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import base.BaseActivity;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.query.ContactQueryBuilder;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;
import options.DisplayColor;
import account.AccountType;
import app.contacts.PermissionUtils;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.GroupsList;
import jp.ralnetro.android.smartphonebook.activity.parts.SelectGroupsList;

public class SelectGroupsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    private static final String TAG = "SelectGroupsActivity";
    private SettingsStore appSettings;
    /**
     * Copies of the latest permission callback's values, kept in fields so the runnable posted to
     * the main looper can read them.
     */
    private int[] grantResults;
    private int requestCode;
    /**
     * Mode from EXTRA_KEY_FUNC_TYPE, 0 when the extra is absent; modes 0, 1 and 3 use the
     * tap-through groupsList, mode 2 uses the multi-select selectList.
     */
    private int funcType;
    /**
     * Mirrors the checkbox in the mode-3 notice dialog; it is only written to settings when that
     * dialog's OK is pressed.
     */
    private boolean dontShowAgain;
    /**
     * After initViews, for modes 0 to 3 one of these two fields is null, so every later use checks
     * for null to find the active list.
     */
    private GroupsList groupsList;
    private SelectGroupsList selectList;
    private Button confirmButton;
    private Button selectAllButton;
    private Button deselectAllButton;


    /**
     * Mode 0 cancels and closes at once; every other mode asks first, and pressing cancel in that
     * dialog leaves the screen open unchanged.
     */
    private void confirmExit() {
        if(funcType == 0){
            setResult(Activity.RESULT_CANCELED);
            finish();

        }else{
            String title = getResources().getString(R.string.alert);
            String message = getResources().getString(R.string.exit_activity);

            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

            dialogFragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener() {
                @Override
                public void onPositiveClick() {
                    // OKが押された時の処理を記述
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                @Override
                public void onNegativeClick() {
                    // キャンセルが押された時の処理を記述
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Rebuilt on each call, so the query reflects the current account type. Mode 0 leaves out
     * custom views and read-only groups, modes 1 and 2 include custom views, and mode 3 or any
     * other value keeps the builder defaults.
     */
    private ContactQueryBuilder buildQueryOptions() {
        ContactQueryBuilder builder = ContactQueryBuilder.create();
        switch (funcType) {
            case 0:
                builder.setIncludeCustomViews(false);
                builder.setExcludeReadOnlyGroups(true);
                break;
            case 1:
            case 2:
                builder.setIncludeCustomViews(true);
                break;
            case 3:
                break;
        }
        // Device is the fallback for any account type other than PRIVATE, SHARE or CUSTOMER.
        AccountType tempAccountType = AccountType.Device;
        switch (BackgroundTasks.getInstance().getAccountType()) {
            case PRIVATE:
                tempAccountType = AccountType.Private;
                break;

            case SHARE:
                tempAccountType = AccountType.Share;
                break;

            case CUSTOMER:
                tempAccountType = AccountType.Customer;
                break;
        }
        // The scope is the bitwise AND of the current account type's value with the display
        // filter's mask. If the mask lacks the current type's bits, the AND gives zero and
        // fromValue receives that zero.
        builder.setAccountScope(AccountType.fromValue(tempAccountType.getValue() & getDisplayFilter().getAccountMask()));
        builder.setExcludedAccounts(getDisplayFilter().getExcludedAccounts());
        return builder;
    }

    /**
     * Must run after funcType and appSettings are set in onCreate, because both the layout choice
     * and the mode-3 notice depend on them.
     */
    private void initViews() {

        groupsList = findViewById(R.id.groupList);
        selectList = findViewById(R.id.selectList);
        confirmButton = findViewById(R.id.buttonConfirm);
        selectAllButton = findViewById(R.id.selectAllButton);
        deselectAllButton = findViewById(R.id.deselectAllButton);
        TextView titleText = findViewById(R.id.composHeaderText);
        Button    backButton = findViewById(R.id.composBackButton);
        LinearLayout selectAllLayout = findViewById(R.id.selAllLayout);
        switch (funcType) {
            case 0:
                titleText.setText(R.string.groups);
                break;
            case 1:
                titleText.setText(R.string.add_group);
                break;
            case 2:
                titleText.setText(R.string.compos_func_import);
                break;
            case 3:
                titleText.setText(R.string.restore_groups);
                break;
            default:
                break;
        }

        // Nulling the hidden list's field here is what routes showCursor and the button handlers
        // to the right list. Values outside 0 to 3 keep both fields set and change no visibility.
        switch (funcType) {
            case 0:
            case 1:
            case 3:
                confirmButton.setVisibility(View.GONE);
                selectAllLayout.setVisibility(View.GONE);
                groupsList.setVisibility(View.VISIBLE);
                selectList.setVisibility(View.GONE);
                selectList = null;
                break;

            case 2:
                confirmButton.setVisibility(View.VISIBLE);
                selectAllLayout.setVisibility(View.VISIBLE);
                groupsList.setVisibility(View.GONE);
                groupsList = null;
                selectList.setVisibility(View.VISIBLE);
                break;

            default:

                break;
        }

        if (groupsList != null) {
            groupsList.setListType(GroupsList.ListType.SELECT);
            groupsList.setOnActionListener(new GroupsList.ActionListener(){

                @Override
                public void onGroupSelected(Integer groupId, String groupName, String accountName, String accountType) {

                    // Each mode launches its own screen with its own request code: mode 0 gives
                    // request code 0, mode 1 opens the group editor with request code 1 and
                    // different account extra keys, and mode 3 gives request code 3 with func type
                    // 8. handleActivityResult only reacts to request codes 0 and 1.
                    switch (funcType) {
                        case 0: {
                            Intent activityIntent = new Intent(SelectGroupsActivity.this, SelectContactsActivity.class);
                            activityIntent.putExtra("EXTRA_KEY_FUNC_TYPE", 0);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_ID", groupId);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_NAME", groupName);
                            activityIntent.putExtra("EXTRA_KEY_ACCOUNT_NAME", accountName);
                            activityIntent.putExtra("EXTRA_KEY_ACCOUNT_TYPE", accountType);
                            activityIntent.putExtra("EXTRA_KEY_REQUEST_CODE", 0);
                            resultLauncher.launch(activityIntent);
                            break;
                        }
                        case 1: {
                            Intent activityIntent = new Intent(SelectGroupsActivity.this, GroupCreateOrUpdataActivity.class);
                            activityIntent.putExtra("EXTRA_KEY_FUNC_TYPE", 1);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_ID", groupId);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_NAME", groupName);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_ACCOUNT_NAME", accountName);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_ACCOUNT_TYPE", accountType);
                            activityIntent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
                            resultLauncher.launch(activityIntent);
                            break;
                        }
                        case 3: {
                            Intent activityIntent = new Intent(SelectGroupsActivity.this, SelectContactsActivity.class);
                            activityIntent.putExtra("EXTRA_KEY_FUNC_TYPE", 8);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_ID", groupId);
                            activityIntent.putExtra("EXTRA_KEY_GROUP_NAME", groupName);
                            activityIntent.putExtra("EXTRA_KEY_ACCOUNT_NAME", accountName);
                            activityIntent.putExtra("EXTRA_KEY_ACCOUNT_TYPE", accountType);
                            activityIntent.putExtra("EXTRA_KEY_REQUEST_CODE", 3);
                            resultLauncher.launch(activityIntent);
                            break;
                        }

                        default:
                            break;
                    }
                }
            });
        }

        if(selectList != null){
            // Every check change re-evaluates the confirm, select-all and deselect-all buttons.
            selectList.setOnActionListener(new SelectGroupsList.GroupActionListener(){

                @Override
                public void onAction(Integer groupId, String groupName, String accountName, String accountType, Boolean isChecked) {
                //チェック状態チェンジ
                    updateButtonStates();
                }
            });
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        // With the NORMAL display color the confirm button's background follows the account type,
        // and other account types leave it unchanged. Any other display color always uses the red
        // selector.
        if(SettingsStore.create(this).getDisplayColor().name().equals(DisplayColor.NORMAL.name())){
            switch(BackgroundTasks.getInstance().getAccountType()) {
                case PRIVATE:
                    confirmButton.setBackgroundResource(R.drawable.button_text_selector);
                    break;
                case SHARE:
                    confirmButton.setBackgroundResource(R.drawable.button_text_selector_red);
                    break;
                case CUSTOMER:
                    confirmButton.setBackgroundResource(R.drawable.button_text_selector_green);
                    break;
                default:
                    break;
            }
        }else{
            confirmButton.setBackgroundResource(R.drawable.button_text_selector_red);
        }
        // Starts disabled; only updateButtonStates enables it, once selectList reports a checked
        // item.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The membership deletion runs on a new thread so the UI thread is not blocked.
                // The OK result and finish follow only after it returns. This handler is reachable
                // only where the button is visible, which in modes 0 to 3 means mode 2, where
                // selectList is non-null.
                new Thread(new Runnable() {
                    @Override public void run() {
                        ContactsManager manager = ContactsManager.getInstance();
                        manager.deleteGroupMemberships(selectList.getSelectedItem(), false);
                        SelectGroupsActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                }).start();

            }
        });


        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check makes these buttons do nothing in the modes where selectList was
                // cleared.
                if(selectList != null){
                    selectList.selectAll();// すべて選択
                    updateButtonStates();
                }
            }
        });
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectList != null){
                    selectList.clearSelection();
                    updateButtonStates();
                }
            }
        });

        // In mode 3 a notice is shown on each start until the user ticks the checkbox and then
        // presses OK, which stores the flag that suppresses it.
        if(funcType == 3){
            if(!appSettings.isNotShowFuture()){
                String title = getResources().getString(R.string.notice);
                String message = getResources().getString(R.string.backup_future);

                LayoutInflater inflater = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.view_confirm_checkbox, (ViewGroup)findViewById(R.id.VIEW_CONFIRM_CHECKBOX));
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
                confirmDialog.setTitle(title);
                confirmDialog.setMessage(message);
                confirmDialog.setView(layout);
                confirmDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OKが選択された時
                        if(dontShowAgain){
                            appSettings.setNotShowFuture(true);
                        }
                        if(dialog != null){
                            dialog.dismiss();
                        }
                    }
                });

                CheckBox checkbox = (CheckBox)layout.findViewById(R.id.confirmCheckbox);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        //チェック状態取得
                        dontShowAgain = isChecked;
                    }
                });
                confirmDialog.create().show();
            }
        }
        // Hook called last in initViews; its body is empty.
        onViewsReady();
    }

    /**
     * Confirm and deselect-all are enabled only when at least one item is checked. Select-all is
     * enabled only while some item is unchecked. With no selectList nothing changes.
     */
    private void updateButtonStates() {
        // ボタンの更新処理を行う

        if(selectList != null){
            if(selectList.hasCheckedItems()){
                confirmButton.setEnabled(true);
            }else{
                confirmButton.setEnabled(false);
            }

            if(selectList.hasUnselectedItems()){
                selectAllButton.setEnabled(true);
            }else{
                selectAllButton.setEnabled(false);
            }

            if(selectList.hasCheckedItems()){
                deselectAllButton.setEnabled(true);
            }else{
                deselectAllButton.setEnabled(false);
            }
        }


    }

    private void onViewsReady() {
    }


    /**
     * 返ってきたデータを処理
     */
    @Override
    protected void handleActivityResult(RequestCodeContract.Result result) {
        // Only OK results for request codes 0 and 1 are forwarded to this screen's caller with
        // their data, and the screen then closes. Other codes, or a non-OK result, keep it open so
        // another group can be picked.
        Intent data = result.getData();
        // SelectContactsActivityやGroupCreateOrUpdataActivityから戻ってきた場合の処理
        int requestCode = result.getRequestCode();
        int resultCode = result.getResultCode();
        switch (requestCode) {
            case 0:
            case 1:
                if (RESULT_OK == resultCode) {
                    setResult(resultCode, data);
                    finish();
                }

                break;
            default:

        }
    }

    /**
     * パーミッション状態の変更を処理
     */
    @Override
    public void handlePermissionsResult(PermissionsContract.PermissionsResult result) {
        // The local grantResults shadows the field of the same name until it is copied at the
        // assignment below.
        int requestCode = result.getRequestCode();
        String[] permissions = result.getPermissions();
        int[] grantResults = result.getGrantResults();

        LogBuilder.debug()
                .withPriority(3)
                .withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
                .log();

        this.grantResults = grantResults;
        this.requestCode = requestCode;
        // Posted to the main looper so the loader start and the dialog run on the UI thread
        // whatever thread delivers this callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Only request code 1 is handled. Full grant starts the groups loader. If a
                // rationale may be shown, the screen just closes. Otherwise a warning offers the
                // app settings, and both OK and cancel close the screen.
                switch (SelectGroupsActivity.this.requestCode) {
                    case 1 :
                        //連絡帳の読取
                        if (PermissionUtils.isAllGranted(SelectGroupsActivity.this.grantResults)) {
                            // GroupDetailsCursor取得
                            LoaderManager.getInstance(SelectGroupsActivity.this).initLoader(1, null, SelectGroupsActivity.this);
                        } else if (PermissionUtils.shouldShowRationale(SelectGroupsActivity.this, "android.permission.READ_CONTACTS")) {
                            finish();
                        } else {
                            ConfirmDialogFragment permissionDialog = new ConfirmDialogFragment();
                            permissionDialog.setOkOnlyArgsWithCancel(SelectGroupsActivity.this.getString(R.string.dialog_title_warning),
                                    SelectGroupsActivity.this.getString(R.string.dialog_request_permission, "\u9023\u7d61\u5148"),
                                    new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            // OKが押された時の処理を記述
                                            PermissionUtils.openAppSettings(SelectGroupsActivity.this);
                                            finish();
                                        }
                                    },
                                    new ConfirmDialogFragment.CancelListener() {
                                        @Override
                                        public void onCancel() {
                                            // キャンセルが押された時の処理を記述
                                            finish();
                                        }
                                    });
                            permissionDialog.show(SelectGroupsActivity.this.getSupportFragmentManager(), "");
                        }
                        break;

                    default:

                }
                // <<<<< Permission.

            }

        });
        // Forwards the raw values to the superclass permission handler after the main-thread work
        // is queued.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }






    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the back key's release is intercepted and consumed, so the exit prompt shows once
        // per press. Every other event, including the back key's press, goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_groups);

        // Must be set before initViews, which reads it for the mode-3 notice.
        appSettings = SettingsStore.create(this);

        Intent activityIntent = getIntent();
        funcType = activityIntent.getIntExtra("EXTRA_KEY_FUNC_TYPE",0);
        LogBuilder.debug()
                .withPriority(2)
                .withTag(TAG)
                .withValue("FuncType", funcType)
                .log();

        //各コンポーネントの初期化
        initViews();
        // Permission. >>>>>
        if (PermissionUtils.hasPermissions(this, "android.permission.READ_CONTACTS")) {
            // GroupDetailsCursor取得
            LoaderManager.getInstance(this).initLoader(1, null, this);
        } else {
            // Without permission no loader is started here; it starts from
            // handlePermissionsResult, for request code 1 with all permissions granted.
            requestContactsPermission();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the same loader id 1 used in onCreate and the permission callback.
        LoaderManager.getInstance(this).destroyLoader(1);
        super.onDestroy();
    }

    /* CALLBACK ************************************************************************************/

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only id 1 is served, and any other id yields null. The query options are built fresh
        // from the mode and account type at creation time.
        switch (id) {
            case 1 :
                return ContactsManager.getInstance().loadGroups(buildQueryOptions());
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader's result is treated as a Cursor; showCursor then checks the loader id.
        showCursor(loader, (Cursor) data);
    }

    /**
     * Nothing happens on reset; neither list is handed a replacement cursor here.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Only loader id 1 is handled. groupsList takes priority when it is non-null; otherwise
     * selectList gets the cursor.
     */
    public void showCursor(Loader loader, Cursor cursor) {
        if (loader.getId() == 1) {
            if(groupsList != null){
                // Uses app.contact.AccountType, not the imported account.AccountType that
                // buildQueryOptions uses.
                app.contact.AccountType accountMode = BackgroundTasks.getInstance().getAccountType();
                switch (accountMode) {
                    case PRIVATE:
                    case DEVICE:
                        // For PRIVATE or DEVICE in mode 3, the loaded group rows are followed by
                        // rows from a separate account cursor built with the same query options.
                        // MergeCursor presents them as one list, groups first. Every other
                        // combination shows the group cursor alone.
                        if(funcType == 3){
                            Cursor[] mergedCursor = new Cursor[2];
                            mergedCursor[0] = cursor;
                            ContactsManager manager = ContactsManager.getInstance();
                            mergedCursor[1] = manager.getAccountCursor(buildQueryOptions());
                            MergeCursor cursor2 = new MergeCursor(mergedCursor);
                            groupsList.setAdapter(cursor2);
                        }else{
                            groupsList.setAdapter(cursor);
                        }
                        break;

                    case SHARE:
                    case CUSTOMER:
                        groupsList.setAdapter(cursor);
                        break;

                    default:
                        groupsList.setAdapter(cursor);
                        break;
                }

                // The shared empty view is attached after the adapter, so it reflects the newly
                // loaded rows.
                groupsList.setEmptyView(findViewById(android.R.id.empty));
            }else if(selectList != null){
                selectList.setAdapter(cursor);
                selectList.setEmptyView(findViewById(android.R.id.empty));
                // Refreshes button states after the new cursor is set, so they match the freshly
                // loaded selection list.
                updateButtonStates();
            }


        }
    }
}
