/*
 * Manages three contact settings on the edit screen: the address-book account for a new contact,
 * the favorite star, and a custom ringtone, all written into one ContactRow by saveFields. For new
 * contacts outside edit and system-account mode it loads selectable accounts, and when none are
 * left it shows a dialog that either leads elsewhere or finishes the activity. The account
 * spinner's listener is attached only through a posted runnable, so selections set in code are not
 * handled as user changes; a SelectionGuard decides whether a user change needs confirmation and
 * applies it. The ringtone is chosen through a system picker whose result must be passed to
 * onRingtoneResult.
 */
package app.contact.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import account.model.ContactRow;
import account.model.StringPair;
import app.contacts.IntentLauncher;
import app.contacts2.ConfirmDialogFragment;
import app.data.ContactsManager;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.log.ContactBatch;
import app.log.StringUtils;
import app.query.AccountFilter;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.DisplaySelectAccountActivity;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Account, favorite and ringtone editor; it adds no data rows of its own, so its delete and write
 * methods only sync the model.
 */
public class RingtoneAccountPanel extends ContactEditorBase implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner accountSpinner;             // アカウント選択スピナー
    /**
     * Despite its name this button toggles the favorite star; its selected state is written to the
     * contact in saveFields.
     */
    private ImageButton ringtoneButton;         // お気に入りボタン
    private LinearLayout container;             // レイアウト

    /**
     * Candidate accounts in the spinner's order, so a spinner position indexes this list directly.
     */
    private List<StringPair> accounts;          // 選択可能アカウント一覧
    private boolean isEdit;                     // 編集のとき true
    /**
     * When true the spinner is hidden and the ringtone row is not shown.
     */
    private boolean isSystemAccount;
    private ContactRow accountData;             // 編集対象のコンタクト

    private Integer rawContactId;               // DB上のraw_contact_id
    /**
     * Picked ringtone; null keeps whatever ringtone the contact already has.
     */
    private Uri ringtoneUri;
    /**
     * Last account accepted; onItemSelected compares new selections with it and restores it when a
     * change is declined.
     */
    private StringPair account;                 // 現在選択されている StringPair(アカウント名/アカウントタイプ)

    // アカウント変更時のダイアログ表示制御インターフェース
    private SelectionGuard listener;

    /************************************************
     *
     * 初期化
     *
     ************************************************/
    public RingtoneAccountPanel(BaseActivity activity, boolean isEdit, boolean isSystemAccount,
                                ContactRow accountData, Spinner accountSpinner,
                                ImageButton ringtoneButton, LinearLayout container) {
        super(activity);
        this.activity = activity;
        this.isEdit = isEdit;
        this.isSystemAccount = isSystemAccount;
        this.accountData = accountData;
        this.accountSpinner = accountSpinner;
        this.ringtoneButton = ringtoneButton;
        this.container = container;
        setupAccountSelection();
    }

    private void showToggleConfirm() {
        // Captured before the dialog opens, so confirming always sets the opposite of the state
        // shown when asked.
        boolean selected = ringtoneButton.isSelected();
        String title = activity.getString(selected ? R.string.confirm_ringtone_off_title : R.string.confirm_ringtone_on_title);
        String message = activity.getString(selected ? R.string.confirm_ringtone_off_message : R.string.confirm_ringtone_on_message);

        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener() {
            @Override
            public void onPositiveClick() {
                ringtoneButton.setSelected(!selected);
            }

            @Override
            public void onNegativeClick() {
                // no-op
            }
        });
        confirmDialog.show(activity.getSupportFragmentManager(), "");
    }

    private void openRingtonePicker() {
        // Request code 3 is the one onRingtoneResult handles; the picker starts on the current
        // ringtone when one is set.
        IntentLauncher.pickRingtone(activity, (ringtoneUri == null) ? null : ringtoneUri.toString(), 3);
    }

    public StringPair getSelectedAccount() {
        if (isEdit || isSystemAccount) {
            // In edit mode the account is a fixed pair built from the company id; with a system
            // account it is the one given to bindContact.
            return (isEdit) ? new StringPair(ContactsManager.getInstance().getCompanyId(), "SMARTアドレス帳") : account; // アカウント変更不可
        } else {
            // Relies on accounts and the spinner entries being built in the same order.
            return accounts.get(accountSpinner.getSelectedItemPosition());
        }
    }

    public Integer getRawContactId() { return rawContactId; }

    /*************************************************************************
     *
     * アカウント選択スピナーを構築する
     *
     *************************************************************************/
    private void setupAccountSelection() {
        // The account cannot be chosen here, so the spinner is hidden and no account list is
        // loaded.
        if (isEdit || isSystemAccount) {
            accountSpinner.setVisibility(View.GONE);
        } else {
            AccountFilter filter = AccountFilter.create();
            // The first query leaves out the smart account and accounts the application already
            // has.
            filter.setSmartAccountAllowed(false);

            // 作成済アカウント
            filter.setExcludedAccounts(((SPBApplication)activity.getApplication()).getAccounts());
            accounts = ContactsManager.getInstance().getAccounts(filter);
            // No new accounts left: query again without exclusions to learn whether any accounts
            // exist at all.
            if (accounts == null || accounts.size() == 0) {
                // 作成済アカウントが存在すれば同期選択を促す
                filter.setExcludedAccounts(null);
                accounts = ContactsManager.getInstance().getAccounts(filter);
                // No accounts at all; every choice in this dialog finishes the activity, after
                // opening sync settings for OK.
                if (accounts == null || accounts.size() == 0) {
                    // 登録済アカウントが一つもない場合
                    ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                    confirmDialog.setOkCancelArgsWithCancel(activity.getString(R.string.confirm_sync_off_title), activity.getString(R.string.button_to_setting), new ConfirmDialogFragment.OkCancelListener() {
                        @Override
                        public void onPositiveClick() {
                            IntentLauncher.openSyncSettings(activity);
                            activity.finish();
                        }

                        @Override
                        public void onNegativeClick() {
                            activity.finish();
                        }
                    }, new ConfirmDialogFragment.CancelListener() {
                        @Override
                        public void onCancel() {
                            activity.finish();
                        }
                    });
                    confirmDialog.show(activity.getSupportFragmentManager(), "");
                } else {
                    // すべてのアカウントが作成済の場合
                    ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                    // Accounts exist but all are taken; OK opens account selection through the
                    // activity's result launcher, and the other choices finish the activity.
                    confirmDialog.setOkCancelArgsWithCancel(activity.getString(R.string.confirm_no_addable_addressbook_title), activity.getString(R.string.confirm_no_addable_addressbook_message), new ConfirmDialogFragment.OkCancelListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(activity, DisplaySelectAccountActivity.class);
                            intent.putExtra("KEY_PARENT", 1);
                            intent.putExtra("EXTRA_KEY_REQUEST_CODE", 4);
                            activity.resultLauncher.launch(intent);
                        }

                        @Override
                        public void onNegativeClick() {
                            activity.finish();
                        }
                    }, new ConfirmDialogFragment.CancelListener() {
                        @Override
                        public void onCancel() {
                            activity.finish();
                        }
                    });
                    confirmDialog.show(activity.getSupportFragmentManager(), "");
                }
                // Returning here skips the favorite and ringtone setup, so those controls stay
                // unbound while the dialog is shown.
                return;
            } else {
                // A new contact starts on the first candidate account.
                account = accounts.get(0);// 新規だけど所属アカウントにデフォルトアカウントを選択

                List<String> accountNames = new ArrayList<>();
                for (StringPair account : accounts) {
                    accountNames.add(account.getFirst());
                }
                ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, accountNames);
                accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accountSpinner.setPromptId(R.string.prompt_account_selection);
                accountSpinner.setAdapter(accountAdapter);

                // Only an unsaved contact gets the listener now; otherwise bindContact selects the
                // account and attaches it.
                if (accountData != null && accountData.getId() <= 0) {
                    restoreSpinnerListener();
                }
            }
        }

        // お気に入り状態をボタンに反映する
        if (ringtoneButton != null) {
            // accountData must be non-null here since its starred state is read.
            ringtoneButton.setSelected(accountData.isStarred());
            ringtoneButton.setOnClickListener(this);
        }

        // 着信音
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View panelView = inflater.inflate(R.layout.panel_contact_details_ringtone, null);

        // isSystemAccount の場合は着信音設定欄を表示しない
        if (!isSystemAccount) {
            Button ringtoneView = panelView.findViewById(R.id.ringtone_field);
            String ringtoneTitle = accountData.getRingtoneTitle(activity);
            // The stored ringtone URI is adopted only when its title resolves to a non-empty
            // string.
            if (StringUtils.isNotEmpty(ringtoneTitle)) {
                ringtoneUri = Uri.parse(accountData.getCustomRingtone());
                ringtoneView.setText(ringtoneTitle);
            }
            ringtoneView.setOnClickListener(this);
            container.addView(panelView);
            container.setVisibility(View.VISIBLE);
        }
    }

    /****************************************************************************
     *
     * 着信音選択結果受信
     *
     ****************************************************************************/
    @SuppressWarnings("deprecation")
    public boolean onRingtoneResult(int requestCode, int resultCode, Intent intent) {
        // Returns true for request code 3 even when the picker was cancelled, so the caller knows
        // the result was handled.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // Android 13 and later use the typed extra lookup; older versions use the
                // deprecated untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ringtoneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class);
                } else {
                    ringtoneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                }
                Ringtone ringtone = null;
                if (ringtoneUri != null) {
                    ringtone = RingtoneManager.getRingtone(activity, ringtoneUri);
                }
                // A null URI or a ringtone without a readable title shows a message and reopens
                // the picker, so the field keeps only titled ringtones.
                if (ringtone == null || !StringUtils.isNotEmpty(ringtone.getTitle(activity))) {
                    Toast.makeText(activity, activity.getString(R.string.message_bad_ringtone), Toast.LENGTH_LONG).show();
                    openRingtonePicker();
                } else {
                    Button ringtoneView = container.findViewById(R.id.ringtone_field);
                    ringtoneView.setText(ringtone.getTitle(activity));
                    // The contact is updated at once as well as through saveFields.
                    accountData.setCustomRingtone(ringtoneUri.toString());
                }
            }
            return true;
        }
        return false;
    }

    /*********************************************
     *
     * 着信音・アカウント保存処理
     *
     *********************************************/
    public void saveContact(Integer selectedRawContactId) {
        // Uses its own batch and commits it only when the update added operations.
        saveFields();
        ContactBatch batch = new ContactBatch(activity);
        accountData.appendUpdateOperations(selectedRawContactId, batch, true);
        if (batch.size() > 0) {
            batch.commit();
        }
    }

    /*********************************************
     *
     * 編集確定
     *
     *********************************************/
    @Override
    public void applyData(@NonNull ContactBatch batch) {}

    @Override
    public SaveResult saveData(@NonNull ContactBatch batch, Integer rawContactId) {
        saveFields();
        // The account passed is the one getSelectedAccount gives at save time.
        accountData.appendSaveOperations(batch, getSelectedAccount(), isEdit);
        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate(List addresses, boolean isEdit) {
        // Nothing here can fail; the fields are synced and success returned.
        saveFields();
        return SaveResult.SUCCESS;
    }

    /************************************************************************
     *
     *  アカウント選択リスナ
     *
     ****************************************************************************/
    private void restoreSpinnerListener() {
        // アカウント選択のリスナを復活（次の処理待ち）
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Attached in a posted runnable, after the setSelection call that comes before it,
                // rather than at once.
                accountSpinner.setOnItemSelectedListener(RingtoneAccountPanel.this);
            }
        });
    }

    /****************************************************************************
     *
     * コンタクト操作
     *
     ****************************************************************************/
    public void bindContact(Integer rawContactId, StringPair account) {
        this.rawContactId = rawContactId;
        this.account = account;
        if (!isEdit && !isSystemAccount) {
            // Shows the given account without animation before the listener returns.
            accountSpinner.setSelection(accounts.indexOf(account), false);
            restoreSpinnerListener();
        }
    }

    public void setListener(SelectionGuard listener) { this.listener = listener; }

    /**********************************************************************************************
     *
     * コンタクト削除
     *
     **********************************************************************************************/
    @Override
    public void deleteRecord(boolean copyFromUserProfile) { return; }

    /**************************************************
     *
     * コンタクト保存
     *
     **************************************************/
    @Override
    protected void saveFields() {
        // Without the button the starred state is left as loaded.
        if (ringtoneButton != null) {
            accountData.setStarred(ringtoneButton.isSelected());
        }
        if (ringtoneUri != null) {
            accountData.setCustomRingtone(ringtoneUri.toString());
        }
    }

    @Override
    public void writeRecord(boolean copyFromUserProfile, Integer rawContactId) {
        saveFields();
        return;
    }

    /************************************************
     *
     * イベントフック
     *
     ************************************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_detail_fovorite:
                showToggleConfirm();
                break;
            case R.id.ringtone_field:
                openRingtonePicker();
                break;
            default:
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Without a guard the selection is ignored and the current account stays unchanged.
        if (listener == null) {
            return;
        }
        if (listener.needsConfirmation()) {
            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
            confirmDialog.setOkCancelArgsWithCancel(activity.getString(R.string.title_change_account), activity.getString(R.string.msg_change_account), new ConfirmDialogFragment.OkCancelListener() {
                @Override
                public void onPositiveClick() {
                    // The guard's change runs only when the confirmed selection differs from the
                    // current account.
                    if (!account.equals(getSelectedAccount())) {
                        listener.applyChange();
                        account = getSelectedAccount();
                    }
                }

                @Override
                public void onNegativeClick() {
                    // The listener is removed before restoring the previous account so the restore
                    // is not handled as a new change, then attached again.
                    accountSpinner.setOnItemSelectedListener(null);
                    accountSpinner.setSelection(accounts.indexOf(account), false);
                    restoreSpinnerListener();
                }
            }, new ConfirmDialogFragment.CancelListener() {
                @Override
                public void onCancel() {
                    accountSpinner.setOnItemSelectedListener(null);
                    accountSpinner.setSelection(accounts.indexOf(account), false);
                    restoreSpinnerListener();
                }
            });
            confirmDialog.show(activity.getSupportFragmentManager(), "");
        } else {
            // No confirmation needed, so the new selection is taken as it is.
            account = getSelectedAccount();
        }
    }

    @Override // onItemSelectedの対
    public void onNothingSelected(AdapterView<?> parent) {
        // No action required
    }

    /****************************************************************************
     *
     * アカウント変更
     *
     ****************************************************************************/
    public interface SelectionGuard {
        /**
         * 変更時に確認ダイアログを実行する必要がある場合は true を返す
         *
         * @return true: ダイアログを必要とする
         */
        boolean needsConfirmation();

        /**
         * 変更を確定する
         */
        void applyChange();
    }
}
