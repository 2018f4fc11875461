/*
 * Lets the user pick call-history entries and delete them, once call-log read/write and contacts
 * read permissions are held. onCreate checks those permissions and either starts loader 1 at once
 * or requests what is missing. The permission-result handler then starts the same loader, asks
 * again for a permission that is still missing, or points the user to the app settings and
 * finishes. The loader's cursor goes to the selection list with a tab derived from funcType, and
 * each selection change refreshes the delete, clear and select-all buttons. Delete and cancel each
 * go through a confirmation dialog and finish with RESULT_OK or RESULT_CANCELED.
 */
package jp.ralnetro.android.smartphonebook.activity;

import base.BaseActivity;
import app.contacts.PermissionUtils;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.data.ContactsManager;
import options.DisplayColor;
import app.log.LogBuilder;
import app.query.CallTypeFilter;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.HistorySelector;
import jp.ralnetro.android.smartphonebook.activity.parts.SelectHistoriesList;

public class SelectHistoriesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = SelectHistoriesActivity.class
            .getSimpleName();

    // 権限要求
    private String[] permissions;
    /**
     * Together with permissions and requestCodeValue, this keeps the last permission result so the
     * runnable posted in handlePermissionsResult can read it. The runnable reads these fields when
     * it runs, not when it is posted, so it sees whatever result was stored last before then.
     */
    private int[] grantResults;
    private int requestCodeValue;

    // 画面
    private SelectHistoriesList historiesList;
    /**
     * The three buttons are enabled or disabled only by updateButtons, from the selection state
     * the list reports.
     */
    private Button deleteButton;
    private Button clearButton;
    private Button selectAllButton;
    // 呼び出し区分
    private int funcType;

    // 権限要求済み
    private boolean requestedPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The flag is restored from the saved state, so a recreated activity does not ask for
        // permissions again while an earlier request is still unanswered. The default is false
        // when the key is absent.
        if (savedInstanceState != null) {
            // 権限要求済み
            requestedPermission = savedInstanceState.getBoolean("requested_permission", false);
        }

        setContentView(R.layout.layout_select_histories);

        // 呼び出し画面区分
        funcType = getIntent().getIntExtra("EXTRA_KEY_FUNC_TYPE", 0);

        // funcType falls back to 0 when the extra is missing, and 0 selects the all-calls filter
        // and tab. Values other than 0, 1 or 2 make getCallTypeFilter and getTab return null.
        LogBuilder.debug().withPriority(2)
                .withTag(TAG)
                .withValue("FuncType", funcType)
                .log();

        // The views must be bound before any loader callback, because onHistoriesLoaded and
        // updateButtons use historiesList and the buttons.
        initViews();

        // The call-log check passes only when both READ_CALL_LOG and WRITE_CALL_LOG are held.
        final boolean hasReadMessagePermission = PermissionUtils.hasPermissions(this,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);

        // 連絡先権限取得済み
        final boolean hasReadContactsPermission =
                PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS);

        // With every permission already held, loader 1 starts here. initLoader reuses an existing
        // loader with that id after recreation and builds one through onCreateLoader otherwise.
        if (hasReadMessagePermission && hasReadContactsPermission) {
            // 履歴データの読み込み
            LoaderManager.getInstance(this).initLoader(1, null, this);
            return;
        }
        // In each of the three missing-permission branches, requestedPermission is set before the
        // request. This keeps a recreated activity from repeating the request;
        // handlePermissionsResult clears the flag again.
        if (hasReadMessagePermission && !hasReadContactsPermission) {
            // 連絡先のみが未取得状態
            LogBuilder.debug().withPriority(2).withTag("UI")
                    .withMessage("LoginActivity has No Permission READ_CONTACTS")
                    .log();
            if (!requestedPermission) {
                LogBuilder.debug().withPriority(2).withTag("UI")
                        .withMessage("requestContactsPermission()")
                        .log();
                requestedPermission = true;
                requestContactsPermission();
            }
        } else if (!hasReadMessagePermission && hasReadContactsPermission) {
            // 電話のみが未取得状態
            LogBuilder.debug().withPriority(2).withTag("UI")
                    .withMessage("LoginActivity has No Permission CALL_LOG")
                    .log();
            if (!requestedPermission) {
                LogBuilder.debug().withPriority(2).withTag("UI")
                        .withMessage("requestCallLogPermission()")
                        .log();
                requestedPermission = true;
                requestCallLogPermission();
            }
        } else {
            // 両方未取得状態
            LogBuilder.debug().withPriority(2).withTag("UI")
                    .withMessage("LoginActivity has No Permission READ_CONTACTS & CALL_LOG")
                    .log();
            if (!requestedPermission) {
                LogBuilder.debug().withPriority(2).withTag("UI")
                        .withMessage("requestContactsAndCallLogPermission()")
                        .log();
                requestedPermission = true;
                requestContactsAndCallLogPermission();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Destroying loader 1 stops it and releases its data before the activity goes away.
        LoaderManager.getInstance(this).destroyLoader(1);

        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag stored here is read back in onCreate under the same key.
        super.onSaveInstanceState(outState);

        // 権限要求済み
        outState.putBoolean("requested_permission", requestedPermission);
    }

    /**
     * Binds the list and buttons, wires their listeners, and picks the delete button's background.
     * The delete button starts disabled and is enabled only by updateButtons.
     */
    private void initViews() {
        historiesList = (SelectHistoriesList)findViewById(R.id.select_histories_list);

        deleteButton = (Button)findViewById(R.id.button_delete);
        clearButton = (Button)findViewById(R.id.button_clear_selection);
        selectAllButton = (Button)findViewById(R.id.button_select_all);

        Button cancelButton = (Button)findViewById(R.id.button_cancel);

        // Any selection toggle on the list re-evaluates all three buttons.
        historiesList.setOnActionListener(new SelectHistoriesList.OnActionListener() {
            @Override
            public void onSelectionChanged(Integer id, Boolean isSelected) {
                updateButtons();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        // The delete button's background depends on the stored display colour and on the account
        // type that BackgroundTasks reports.
        final DisplayColor color = SettingsStore.create(this).getDisplayColor();
        final app.contact.AccountType type =
                BackgroundTasks.getInstance().getAccountType();
        // The colours are compared by enum name rather than by reference.
        final boolean normal = color.name().equals(DisplayColor.NORMAL.name());

        // For example, the NORMAL colour with a SHARE account gives orange. Any other colour gives
        // green for CLOUD and orange for everything else. Under NORMAL, a type not listed in the
        // switch keeps the layout's background.
        if (normal) {
            switch (type) {
                case PRIVATE:
                    deleteButton.setBackgroundResource(R.drawable.button_n_red);
                    break;
                case SHARE:
                    deleteButton.setBackgroundResource(R.drawable.button_n_orange);
                    break;
                case CLOUD:
                    deleteButton.setBackgroundResource(R.drawable.button_n_green);
                    break;
            }
        } else {
            if (type == app.contact.AccountType.CLOUD) {
                deleteButton.setBackgroundResource(R.drawable.button_n_green);
            } else {
                deleteButton.setBackgroundResource(R.drawable.button_n_orange);
            }
        }

        // The button stays disabled until updateButtons finds a deletable selection.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = getResources().getString(R.string.confirm_dialog_delete_history_title);
                final String message = getResources().getString(R.string.confirm_dialog_delete_history_result);

                ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                // The deletion runs only after the user confirms; a negative answer leaves the
                // screen and selection unchanged.
                fragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener() {
                    @Override
                    public void onPositiveClick() {
                        // The list's current selection is passed straight to ContactsManager. The
                        // activity then reports RESULT_OK to its caller and closes.
                        ContactsManager.getInstance().deleteContactsById(historiesList.getSelectedItem());
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
                fragment.show(getSupportFragmentManager(), "");
            }
        });

        // Clearing or selecting everything changes the list's state, so the buttons are recomputed
        // right after.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historiesList.clearSelection();
                updateButtons();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historiesList.selectAll();
                updateButtons();
            }
        });

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Forwards to onHistoriesLoaded, which checks the loader id again.
        onHistoriesLoaded(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 1 is used in this activity. Its loader queries call logs filtered by funcType
        // through getCallTypeFilter.
        if (id == 1) {
            return ContactsManager.getInstance().loadCallLogs(getCallTypeFilter());
        }
        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // 履歴読み込み完了
    public void onHistoriesLoaded(Loader<Cursor> loader, Cursor data) {
        // Only results for loader 1 are applied; results from other ids are ignored.
        int id = loader.getId();

        if (id == 1) {
            // The cursor and the tab matching funcType go to the list. The empty view is attached
            // after loading, and the buttons are recomputed against the new contents.
            historiesList.loadHistories(data, getTab());
            historiesList.setEmptyView(findViewById(android.R.id.empty));
            updateButtons();
        }
    }

    // ボタンの活性化状態更新
    private void updateButtons() {
        // Guards calls that arrive before initViews has bound the list.
        if (historiesList == null) {
            return;
        }

        // Each button mirrors one query on the list: isDeletable for delete, isClearable for
        // clear, isSelectableAll for select-all.
        if (historiesList.isDeletable()) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }

        if (historiesList.isClearable()) {
            clearButton.setEnabled(true);
        } else {
            clearButton.setEnabled(false);
        }

        if (historiesList.isSelectableAll()) {
            selectAllButton.setEnabled(true);
        } else {
            selectAllButton.setEnabled(false);
        }
    }

    // タブに合わせた呼び出し区分取得
    private CallTypeFilter getCallTypeFilter() {
        // Maps the funcType extra to a query filter. For example, funcType 2 gives IN_COMING; an
        // unknown value such as 5 falls through to null.
        switch (funcType) {
            case 0:
                return CallTypeFilter.All;
            case 1:
                return CallTypeFilter.OUT_GOING;
            case 2:
                return CallTypeFilter.IN_COMING;
            default:
                break;
        }
        return null;
    }

    // 呼び出し区分からのタブ取得
    private HistorySelector.Tab getTab() {
        // Uses the same 0/1/2 mapping as getCallTypeFilter, so the loaded filter and the displayed
        // tab always agree.
        switch (funcType) {
            case 0:
                return HistorySelector.Tab.ALL;
            case 1:
                return HistorySelector.Tab.OUT_GOING;
            case 2:
                return HistorySelector.Tab.IN_COMING;
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keycode = event.getKeyCode();

        // Only the key-up of BACK is consumed, and it opens the cancel dialog. Because the default
        // back handling acts on key-up, consuming it keeps the activity from closing without
        // confirmation. The key-down still goes to the superclass.
        if (action == KeyEvent.ACTION_UP) {
            if (keycode == KeyEvent.KEYCODE_BACK) {
                showCancelDialog();

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Closes with RESULT_CANCELED only when the user confirms; a negative answer keeps the screen
     * open.
     */
    private void showCancelDialog() {

        final String title = getResources().getString(R.string.message_dialog_information_confirm_cancel);
        final String message = getResources().getString(R.string.confirm_dialog_select_history_cancel);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener() {
            @Override
            public void onPositiveClick() {
                // 画面終了
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });

        fragment.show(getSupportFragmentManager(), "");
    }

    @Override
    public void handlePermissionsResult(PermissionsContract.PermissionsResult result) {
        // The request code, permissions and grant results come from the result object supplied by
        // the base activity.
        final int requestCode = result.getRequestCode();
        final String[] permissions = result.getPermissions();
        final int[] grantResults = result.getGrantResults();

        LogBuilder.debug().withPriority(3).withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
                .log();

        SelectHistoriesActivity.this.grantResults = grantResults;
        SelectHistoriesActivity.this.permissions = permissions;
        SelectHistoriesActivity.this.requestCodeValue = requestCode;
        // The result has arrived, so the flag is cleared. The branches below set it again when
        // they issue a new request.
        SelectHistoriesActivity.this.requestedPermission = false;

        // The switch runs later on the main looper, after this method and the superclass call
        // below have returned. A request code not listed in the switch leaves only the state
        // updates above.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LoaderManager manager = LoaderManager.getInstance(SelectHistoriesActivity.this);
                switch (SelectHistoriesActivity.this.requestCodeValue) {
                    // Code 8 with every entry granted looks through the result for a granted
                    // READ_CONTACTS. If none is found, contactsGranted stays false.
                    case 8:
                        if (PermissionUtils.isAllGranted(SelectHistoriesActivity.this.grantResults)) {
                            boolean contactsGranted = false;
                            for (int i = 0; i < SelectHistoriesActivity.this.permissions.length; i++) {
                                if (SelectHistoriesActivity.this.permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                                    if (SelectHistoriesActivity.this.grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                        LogBuilder.debug().withPriority(2).withTag("UI")
                                                .withMessage("onRequestPermissionsResult contactsGranted TRUE")
                                                .log();
                                        contactsGranted = true;
                                    }
                                }
                            }

                            final boolean hasReadContactsPermission =
                                    PermissionUtils.hasPermissions(SelectHistoriesActivity.this, Manifest.permission.READ_CONTACTS);
                            // The loader starts when READ_CONTACTS is currently held, or when the
                            // result held no granted READ_CONTACTS entry. For example, a result of
                            // READ_CALL_LOG and WRITE_CALL_LOG, both granted, starts the loader.
                            // Otherwise the contacts permission is requested again.
                            if (hasReadContactsPermission || !contactsGranted) {
                                // 履歴データの読み込み
                                manager.initLoader(1, null, SelectHistoriesActivity.this);
                            } else {
                                LogBuilder.debug().withPriority(2).withTag("UI")
                                        .withMessage("SelectHistoriesActivity(onRequestPermissionsResult) has No Permission READ_CONTACTS ")
                                        .log();

                                // 権限要求を行ったことのフラグを立てる
                                SelectHistoriesActivity.this.requestedPermission = true;
                                // Contacts権限取得
                                requestContactsPermission();
                            }
                            // すべてではないが、少なくとも1つは必要な権限が許可されていない
                        } else {
                            // When any entry is denied and the call-log pair is not held, the
                            // call-history path is taken first.
                            if (!PermissionUtils.hasPermissions(SelectHistoriesActivity.this,
                                    Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)) {
                                // If the system would show a rationale for both call-log
                                // permissions, the activity closes without a dialog.
                                if (PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                        Manifest.permission.READ_CALL_LOG)
                                        && (PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                        Manifest.permission.WRITE_CALL_LOG))) {
                                    SelectHistoriesActivity.this.finish();
                                    return;
                                }

                                // 権限拒否ユーザーメッセージダイアログ（履歴）表示
                                final String title = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_title);
                                // The no-permission message is formatted with the call-history
                                // label.
                                final String message = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_no_permission, "履歴");

                                // ダイアログフラグメント生成
                                final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                                // フラグメントをセットアップ
                                fragment.setOkOnlyArgsWithCancel(title, message,
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            // Both answers finish the activity; OK first opens the
                                            // app's system settings page so the permission can be
                                            // granted there.
                                            @Override
                                            public void onOk() {
                                                // 権限許可のため、設定画面を開く
                                                PermissionUtils.openAppSettings(SelectHistoriesActivity.this);
                                                SelectHistoriesActivity.this.finish();
                                            }
                                        },
                                        new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                SelectHistoriesActivity.this.finish();
                                            }
                                        });
                                // ダイアログを表示
                                fragment.show(getSupportFragmentManager(), "");
                                return;
                            }

                            // With the call-log pair held, a missing rationale for READ_CONTACTS
                            // leads to the same settings dialog, formatted with the contacts
                            // label.
                            if (!PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                    Manifest.permission.READ_CONTACTS)) {
                                if (PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                        Manifest.permission.READ_CONTACTS)) {
                                    SelectHistoriesActivity.this.finish();
                                    return;
                                }

                                // 権限拒否ユーザーメッセージダイアログ（連絡先）表示
                                final String title = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_title);
                                final String message = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_no_permission, "連絡先");

                                // ダイアログフラグメント生成
                                final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                                // フラグメントをセットアップ
                                fragment.setOkOnlyArgsWithCancel(title, message,
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            @Override
                                            public void onOk() {
                                                // 権限許可のため、設定画面を開く
                                                PermissionUtils.openAppSettings(SelectHistoriesActivity.this);
                                                SelectHistoriesActivity.this.finish();
                                            }
                                        },
                                        new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                SelectHistoriesActivity.this.finish();
                                            }
                                        });
                                // ダイアログを表示
                                fragment.show(getSupportFragmentManager(), "");
                                return;
                            }

                            // Remaining denials close the activity without a dialog.
                            SelectHistoriesActivity.this.finish();
                        }
                        break;

                    // Code 2 with every entry granted then checks READ_CONTACTS. The loader starts
                    // only if that permission is held; otherwise contacts is requested next.
                    case 2:
                        if (PermissionUtils.isAllGranted(SelectHistoriesActivity.this.grantResults)) {
                            // 権限取得のため、Contactsの権限取得状態を確認する
                            final boolean hasReadContactsPermission_1 =
                                    PermissionUtils.hasPermissions(SelectHistoriesActivity.this, Manifest.permission.READ_CONTACTS);
                            if (hasReadContactsPermission_1) {
                                // 履歴データの読み込み
                                manager.initLoader(1, null, SelectHistoriesActivity.this);
                            } else {
                                LogBuilder.debug().withPriority(2).withTag("UI")
                                        .withMessage("SelectHistoriesActivity(onRequestPermissionsResult) has No Permission READ_CONTACTS ")
                                        .log();

                                // 権限要求を行ったことのフラグを立てる
                                SelectHistoriesActivity.this.requestedPermission = true;
                                // Contacts権限取得
                                requestContactsPermission();
                            }
                        } else {
                            // On a denial, a rationale for both call-log permissions closes the
                            // activity quietly. Otherwise the call-history settings dialog is
                            // shown, and either answer finishes the activity.
                            if (PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                    Manifest.permission.READ_CALL_LOG)
                                    && PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                    Manifest.permission.WRITE_CALL_LOG)) {
                                SelectHistoriesActivity.this.finish();
                                return;
                            }

                            // 権限拒否ユーザーメッセージダイアログ（履歴）表示
                            final String title = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_title);
                            final String message = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_no_permission, "履歴");

                            // ダイアログフラグメント生成
                            final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                            // フラグメントをセットアップ
                            fragment.setOkOnlyArgsWithCancel(title, message,
                                    new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            // 権限許可のため、設定画面を開く
                                            PermissionUtils.openAppSettings(SelectHistoriesActivity.this);
                                            SelectHistoriesActivity.this.finish();
                                        }
                                    },
                                    new ConfirmDialogFragment.CancelListener() {
                                        @Override
                                        public void onCancel() {
                                            SelectHistoriesActivity.this.finish();
                                        }
                                    });
                            // ダイアログを表示
                            fragment.show(getSupportFragmentManager(), "");
                        }
                        break;

                    // Code 1 mirrors code 2 with the roles swapped. A full grant is followed by
                    // the call-log pair check, and the loader starts only if both call-log
                    // permissions are held; otherwise call-log permission is requested next.
                    case 1:
                        if (PermissionUtils.isAllGranted(SelectHistoriesActivity.this.grantResults)) {
                            // 権限取得のため、履歴の権限取得状態を確認する
                            final boolean hasReadCallLogPermission_1 =
                                    PermissionUtils.hasPermissions(SelectHistoriesActivity.this,
                                            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
                            if (hasReadCallLogPermission_1) {
                                // 権限が取れたため、履歴の読み込み
                                manager.initLoader(1, null, SelectHistoriesActivity.this);
                            } else {
                                LogBuilder.debug().withPriority(2).withTag("UI")
                                        .withMessage("SelectHistoriesActivity(onRequestPermissionsResult) has No Permission WRITE_CALL_LOG ")
                                        .log();

                                // 権限要求を行ったことのフラグを立てる
                                SelectHistoriesActivity.this.requestedPermission = true;
                                // CallLog権限取得
                                requestCallLogPermission();
                            }
                        } else {
                            // On a denial here, a rationale for READ_CONTACTS closes the activity
                            // quietly. Otherwise the settings dialog formatted with the contacts
                            // label is shown.
                            if (PermissionUtils.shouldShowRationale(SelectHistoriesActivity.this,
                                    Manifest.permission.READ_CONTACTS)) {
                                SelectHistoriesActivity.this.finish();
                                return;
                            }

                            // 権限拒否ユーザーメッセージダイアログ（連絡先）表示
                            final String title = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_title);
                            final String message = SelectHistoriesActivity.this.getString(R.string.message_dialog_information_no_permission, "連絡先");

                            // ダイアログフラグメント生成
                            final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                            // フラグメントをセットアップ
                            fragment.setOkOnlyArgsWithCancel(title, message,
                                    new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            // 権限許可のため、設定画面を開く
                                            PermissionUtils.openAppSettings(SelectHistoriesActivity.this);
                                            SelectHistoriesActivity.this.finish();
                                        }
                                    },
                                    new ConfirmDialogFragment.CancelListener() {
                                        @Override
                                        public void onCancel() {
                                            SelectHistoriesActivity.this.finish();
                                        }
                                    });
                            // ダイアログを表示
                            fragment.show(getSupportFragmentManager(), "");
                        }
                        break;
                }
            }
        });

        // The raw values are also passed to the superclass permission callback. This happens
        // before the posted runnable runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
