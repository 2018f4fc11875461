/*
 * Creates a contact group, or, with func type 1, works on an existing group named by the intent
 * extras. It uses a name field, OK and cancel buttons and, when creating, an account spinner.
 * onCreate reads the extras before setupViews, which branches on funcType. OK is enabled only for
 * a non-empty name that, in type 1, differs from the original. Its click runs checkAccount or
 * deleteContactById on a new thread, posts a toast through the main-thread handler on failure and
 * finishes with RESULT_OK on success. Cancel and the back key share a confirm dialog that finishes
 * with RESULT_CANCELED.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import base.BaseActivity;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import options.DisplayColor;
import jp.ralnetro.android.smartphonebook.R;
import app.contact.AccountType;
import account.model.StringPair;
import tasks.BackgroundTasks;
import app.settings.SettingsStore;
import app.log.LogBuilder;
import app.log.StringUtils;

/**
 * @brief Group作成・編集クラス
 *
 */
public class GroupCreateOrUpdataActivity extends BaseActivity
{
    private static final String TAG = "GroupCreateOrUpdataActivity";
    /**
     * In type 1 this holds the original name from the extras, which onTextChanged compares the
     * field against. On OK it is overwritten with the typed text.
     */
    private String groupName = null;                                                                // Group名
    private EditText nameEditText;                                                                  // Group名入力

    private Button okButton;                                                                        // OKボタン

    /**
     * 0 creates a group and 1 works on an existing one. Only 1 reads the group extras, while any
     * non-zero value takes the non-create branches in setupViews and in the OK click.
     */
    private int funcType;                                                                           // Function Type

    /**
     * Holds StringPair entries whose first value is the account name and whose second is the
     * account type, after setupViews removes one account type. Spinner positions index straight
     * into it.
     */
    private List accounts;                                                                          // アカウントリスト
    /**
     * Stays -1 when no group id was passed.
     */
    private int groupId = -1;                                                                       // グループID
    private GroupSpinnerAdapter adapter;                                                            // Spinnerアダプタ
    private Spinner spinner;                                                                        // Group作成画面の場合のみ使用
    private String accountType = null;                                                              // アカウントタイプ
    private String accountName = null;                                                              // アカウント名
    /**
     * The last spinner position, set by the item listener and read by the OK click; it is 0 until
     * the user picks one.
     */
    private int selectedPosition = 0;

    private int requestCode;                                                                        // リクエストID
    private int[] grantResults;                                                                     // 結果の許可状態

    /**
     * Created on the main looper so the worker threads started by the OK click can post toasts
     * back to the UI thread.
     */
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());            // ハンドラ

    /***********************************
     * メンバメソッド                  *
     ***********************************/

    /**
     * @brief キャンセル確認ダイアログを表示する
     *
     */
    private void showCancelDialog()
    {
        String title = getResources().getString(R.string.cancel_txt);
        String msg = getResources().getString(R.string.cancel_confirm_txt);

        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        // Confirming sets RESULT_CANCELED and closes the screen; the negative button does nothing
        // and leaves the form as it was.
        dialogFragment.setOkCancelArgs(title, msg, new ConfirmDialogFragment.OkCancelListener()
        {
            @Override
            public void onPositiveClick()
            {
                GroupCreateOrUpdataActivity.this.setResult(RESULT_CANCELED);
                GroupCreateOrUpdataActivity.this.finish();
            }

            @Override
            public void onNegativeClick()
            {
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * @brief View類のセットアップ
     *
     */
    private void setupViews()
    {
        TextView createText = (TextView) findViewById(R.id.create_title);
        LinearLayout grpLL = (LinearLayout)findViewById(R.id.GRP_accountLinerLayout2);
        TextView accountText = (TextView)findViewById(R.id.accountTextView);
        Button cancelButton = (Button)findViewById(R.id.create_cancel_button);

        nameEditText = (EditText) findViewById(R.id.name);
        okButton = (Button)findViewById(R.id.create_ok_button);

        // Rechecks the OK button on every edit, including the programmatic setText that prefills
        // the name in type 1.
        nameEditText.addTextChangedListener(new TextWatcher()
        {
            /**
             * @brief テキスト変更後のメソッド
             *
             * @param s
             */
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            /**
             * @brief テキスト変更前のメソッド
             *
             * @param s CharSequence
             * @param start int
             * @param count int
             * @param after int
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            /**
             * @brief テキスト変更中のメソッド
             *
             * @param s CharSequence
             * @param start int
             * @param before int
             * @param count int
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                final String str = s.toString();
                // An empty field always disables OK.
                if(str.length() <= 0)
                {
                    okButton.setEnabled(false);
                }
                else if(1 == funcType)
                {
                    // In type 1, OK is enabled only when the text differs from the original name.
                    // For example, with an original of "Team", typing "Team" leaves OK off and
                    // "Team A" turns it on.
                    okButton.setEnabled(!groupName.equals(str));
                }
                else
                {
                    okButton.setEnabled(true);
                }
            }
        });

        // With the NORMAL display colour, the OK background follows the account: private and share
        // get their own drawables and other accounts keep the layout's background. Any other
        // display colour uses the share drawable.
        SettingsStore settings = SettingsStore.create(GroupCreateOrUpdataActivity.this);
        String displayColor = settings.getDisplayColor().name();
        if(displayColor.equals(DisplayColor.NORMAL.name()))
        {
            AccountType at = BackgroundTasks.getInstance().getAccountType();
            switch (at)
            {
                case PRIVATE:
                    okButton.setBackgroundResource(R.drawable.corners_7_private_enable);
                    break;
                case SHARE:
                    okButton.setBackgroundResource(R.drawable.corners_7_share_enable);
                    break;
                default:
                    break;
            }
        }
        else
        {
            okButton.setBackgroundResource(R.drawable.corners_7_share_enable);
        }
        // OK starts disabled, so it needs a text change to turn on. In type 1 the prefill below
        // also leaves it off, because the text equals the original name.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(funcType == 0)
                {
                    // Guards against a position past the end of the list. With no accounts the
                    // size is 0, position 0 is not below it, and the click does nothing.
                    if(selectedPosition >= accounts.size())
                    {
                        return;
                    }
                    final StringPair account = (StringPair)accounts.get(selectedPosition);
                    accountName = account.getFirst();
                    accountType = account.getSecond();
                    // The device's local account appears under the accountPhoneLocal label with an
                    // empty type; its name is replaced by an empty string before checkAccount.
                    if(getResources().getString(R.string.accountPhoneLocal).equals(accountName) && "".equals(accountType))
                    {
                        accountName = "";
                    }

                    groupName = nameEditText.getText().toString();

                    if(StringUtils.isNotEmpty(groupName))
                    {
                        // The ContactsManager call runs on a new thread, which reads groupName,
                        // accountName and accountType from these fields.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ContactsManager contactMgr = ContactsManager.getInstance();
                                // A false result from checkAccount posts the same_Name_txt toast
                                // and leaves the screen open; true sets RESULT_OK and closes it.
                                if(!contactMgr.checkAccount(groupName, new StringPair(accountName, accountType)))
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(GroupCreateOrUpdataActivity.this, R.string.same_Name_txt, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                else
                                {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }).start();
                    }
                }
                else
                {
                    // This branch ignores the spinner and uses only the group id from the extras
                    // and the typed name.
                    groupName = nameEditText.getText().toString();

                    if(StringUtils.isNotEmpty(groupName))
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ContactsManager contactMgr = ContactsManager.getInstance();
                                // Passes the group id from the extras and the current text. False
                                // posts the function_failure toast and keeps the screen; true sets
                                // RESULT_OK and closes it.
                                if(!contactMgr.deleteContactById(groupId, groupName))
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(GroupCreateOrUpdataActivity.this, R.string.function_failure, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                else
                                {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }).start();
                    }
                }
            }
         });

        // The cancel button and the back key lead to the same confirm dialog.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelDialog();
            }
        });

        // Creating shows the account spinner. Otherwise the account rows are hidden and the field
        // is prefilled with the group name.
        if(funcType == 0)
        {
            createText.setText(R.string.create_group_txt);
            // スピナーの作成
            SettingsStore settings2 = SettingsStore.create(GroupCreateOrUpdataActivity.this);
            accounts = settings2.getAccounts();

            // Removal goes through the iterator so the loop can continue; removing from the list
            // inside a for-each loop makes the standard Java lists throw
            // ConcurrentModificationException.
            for(Iterator iterator = accounts.iterator(); iterator.hasNext();)
            {
                StringPair a = (StringPair)iterator.next();
                if(a.getSecond().equals("SMARTアドレス帳"))
                {
                    iterator.remove();
                }
            }

            spinner = (Spinner)findViewById(R.id.spinnerGRP);
            spinner.setPrompt(getResources().getString(R.string.select_account_hint));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int position, long id)
                {
                    selectedPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView adapterView){}
            });

            // Labels are added in the same order as the accounts, so a spinner position picks the
            // matching StringPair on OK.
            List list = new ArrayList();
            for(StringPair second : (List<StringPair>)accounts)
            {
                list.add( getAccountDisplayName(second.getFirst(), second.getSecond()));
            }

            adapter = new GroupSpinnerAdapter(GroupCreateOrUpdataActivity.this, android.R.layout.simple_spinner_item, list);
            // The closed spinner uses simple_spinner_item through getView, while the open list
            // uses this drop-down layout through ArrayAdapter's own getDropDownView.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        else
        {
            createText.setText(R.string.delete_group_txt);
            // Setting the text fires onTextChanged, which disables OK because the text equals the
            // original name.
            nameEditText.setText(groupName);
            grpLL.setVisibility(View.GONE);
            accountText.setVisibility(View.GONE);
        }
    }

    /**
     * @brief 権限のリクエスト結果を受け取る
     *
     * @param permissionsResult リクエストコード・権限・許可状態
     */
    @Override
    public void onRequestPermissionsResult2(PermissionsContract.PermissionsResult permissionsResult)
    {
        final int requestCode = permissionsResult.getRequestCode();
        final String[] permissions = permissionsResult.getPermissions();
        final int[] grantResults = permissionsResult.getGrantResults();

        LogBuilder.debug().withPriority(Log.DEBUG).withTag("UI").withValue("onRequestPermissionsResult() requestCode = ", requestCode).log();

        // Stored in fields so the posted runnable, which runs later on the main thread, can read
        // them.
        this.grantResults = grantResults;
        this.requestCode = requestCode;

        android.os.Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                switch(GroupCreateOrUpdataActivity.this.requestCode)
                {
                    // 連絡先権限のリクエスト
                    case 1:
                        // A grant needs nothing here, since setupViews already ran in onCreate.
                        // Only a denial is handled: the screen closes when shouldShowRationale is
                        // true, and otherwise a dialog offers the app settings and both of its
                        // buttons close the screen.
                        if(!PermissionUtils.isAllGranted(GroupCreateOrUpdataActivity.this.grantResults))
                        {
                            boolean shouldShowRequestPermissionRationale = PermissionUtils.shouldShowRationale(GroupCreateOrUpdataActivity.this, Manifest.permission.READ_CONTACTS);
                            if(shouldShowRequestPermissionRationale)
                            {
                                finish();
                            }
                            else
                            {
                                // メッセージの作成
                                String permissionText = "連絡先";

                                String confirmMessage = getString(R.string.neverShowRationale, permissionText);

                                String title = getString(R.string.requestTitle);

                                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                                dialogFragment.setOkOnlyArgsWithCancel(title, confirmMessage
                                                                        , new ConfirmDialogFragment.OkOnlyListener()
                                                                        {
                                                                            @Override
                                                                            public void onOk()
                                                                            {
                                                                                PermissionUtils.openAppSettings(GroupCreateOrUpdataActivity.this);
                                                                                finish();
                                                                            }
                                                                        }
                                                                        , new ConfirmDialogFragment.CancelListener()
                                                                        {
                                                                            @Override
                                                                            public void onCancel()
                                                                            {
                                                                                finish();
                                                                            }
                                                                        });
                                dialogFragment.show(getSupportFragmentManager(), "");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Forwards the original result to the base class; the posted work above runs only after
        // this returns.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * @brief キーディスパッチ時の処理
     *
     * @param event KeyEvent
     *
     * @return boolean
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only the release of the back key is caught and consumed, so it never reaches the
        // activity's own back handling and the cancel dialog appears instead. Every other key and
        // action goes to super.
        if(event.getAction() == KeyEvent.ACTION_UP)
        {
            switch(event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                    showCancelDialog();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * @brief Activity生成時のコールバックメソッド
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_or_updata_group);

        Intent intent = getIntent();

        // A missing extra gives 0, the create mode.
        funcType = intent.getIntExtra("EXTRA_KEY_FUNC_TYPE", 0);

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withValue("FuncType", funcType).log();

        if(1 == funcType)
        {
            // Falls back to -1 when the extra is absent; the two string extras come back null in
            // that case.
            groupId = intent.getIntExtra("EXTRA_KEY_GROUP_ID", -1);
            accountType = intent.getStringExtra("EXTRA_KEY_GROUP_ACCOUNT_TYPE");
            accountName = intent.getStringExtra("EXTRA_KEY_GROUP_ACCOUNT_NAME");
            groupName = intent.getStringExtra("EXTRA_KEY_GROUP_NAME");
        }
        // Must run after the extras are read, because it branches on funcType and prefills
        // groupName.
        setupViews();

        // 連絡先の権限がOnになっているかチェックする
        if(!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS))
        {
            requestContactsPermission();
        }
    }

    /***********************************
     * 内部クラス                      *
     ***********************************/

    /**
     * @brief ArrayAdapterを継承した内部クラス<Group用>
     *
     */
    private static class GroupSpinnerAdapter extends ArrayAdapter
    {
        private LayoutInflater inflater;                                                //LayoutInflater
        private int resourceId;                                                         // リソースID
        /**
         * The same list that is given to super, so getCount and getView index the labels passed
         * in.
         */
        private List items;                                                             // Group一覧データ

        /**
         * @brief コンストラクタ
         *
         * @param context コンテキスト
         * @param resource リソース
         * @param items Group一覧データ
         */
        public GroupSpinnerAdapter(final Context context, final int resource, List items)
        {
            super(context, resource, items);
            this.items = items;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resourceId = resource;
        }

        /**
         * @brief リスト数を返すメソッド
         *
         * @return int リスト数
         */
        @Override
        public int getCount()
        {
            // A null list counts as zero rows.
            return (null != items) ? items.size() : 0;
        }

        /**
         * @brief 表示位置、Viewを受け取り、Spinnerの中身を作るメソッド
         *
         * @param position int
         * @param convertView View
         * @param parent ViewGroup
         *
         * @return android.view.View ビュー
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            View view;
            if(null == convertView)
            {
                // A new row is inflated from the adapter's resource only when there is no recycled
                // view. That layout must contain android.R.id.text1, which receives the label.
                view = inflater.inflate(resourceId, parent, false);
            }
            else
            {
                view = convertView;
            }
            ((TextView)view.findViewById(android.R.id.text1)).setText((CharSequence)items.get(position));
            return view;
        }
    }
}
