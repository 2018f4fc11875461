/*
 * Shows the contact groups of the account chosen in BackgroundTasks, under a header naming that
 * account. onCreate sets up the views first, then starts a loader: at once when contacts read
 * access is held, or from onRequestPermissionsResult2 after a grant. The loader asks
 * ContactsManager for groups scoped by buildQueryArgs. When it finishes, the group rows are merged
 * with an account cursor built from the same query arguments and handed to GroupsList. The loader
 * is destroyed in onDestroy.
 */
package jp.ralnetro.android.smartphonebook.activity;

import account.AccountType;
import base.BaseActivity;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts.ButtonLabels;
import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import app.query.ContactQueryBuilder;
import tasks.BackgroundTasks;
import app.log.LogBuilder;

import android.Manifest;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.GroupsList;

/**
 * @brief アカウントごとのグループ一覧を表示するクラス
 *
 */
public class EnrollmentsActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks
{
    /**
     * Both onCreateLoader and updateCursorAdapter switch on this id. Any other id gives a null
     * loader, and a finished load with another id changes nothing.
     */
    private static final int LOAD_ID_GROUP_LIST           = 1;      // 読み取りID（グループリスト)

    /**
     * Set by setupViews and used by updateCursorAdapter, so setupViews has to run before any load
     * can finish.
     */
    private GroupsList groupsList;                                  // GroupsListクラス
    /**
     * Copies of the last permission result. The posted runnable reads these fields when it runs,
     * not the values they held when it was posted.
     */
    private int requestCode;                                        // リクエストID
    private int[] grantResults;                                     // 結果の許可状態

    /***********************************
     * メンバメソッド                  *
     ***********************************/

    /**
     * @brief QueryBuilderの作成
     *
     * @return ContactQueryBuilder
     */
    private ContactQueryBuilder buildQueryArgs()
    {
        final ContactQueryBuilder contactQueryBuilder = ContactQueryBuilder.create();

        // Device is the fallback for any account type the switch does not list.
        AccountType accountType = AccountType.Device;
        switch(BackgroundTasks.getInstance().getAccountType())
        {
            case PRIVATE:
                accountType = AccountType.Private;
                break;
            case SHARE:
                accountType = AccountType.Share;
                break;
            case CUSTOMER:
                accountType = AccountType.Customer;
                break;
            default:
                break;
        }

        // The account's bit value is ANDed with the display filter's mask, so only the bits the
        // filter allows survive. For example, a value of 4 with a mask of 6 keeps 4, while a mask
        // of 3 gives 0; fromValue then decides which scope the result maps to.
        int collectionId = accountType.getValue() & getDisplayFilter().getAccountMask();
        contactQueryBuilder.setAccountScope(AccountType.fromValue(collectionId));
        // The excluded accounts come from the same display filter, so the group query and the
        // account cursor later built from these arguments share one scope.
        contactQueryBuilder.setExcludedAccounts(getDisplayFilter().getExcludedAccounts());
        return contactQueryBuilder;
    }

    /**
     * @brief View類のセットアップ
     *
     */
    private void setupViews()
    {
        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        TextView title = (TextView)findViewById(R.id.screen_title);
        title.setText(R.string.enrollmentList);

        // The list type and the header label come from one switch on the account type, so they
        // always name the same account; device is the default for both.
        GroupsList.ListType listType = GroupsList.ListType.ENROLLMENT_DEVICE;
        int resId;
        switch(BackgroundTasks.getInstance().getAccountType())
        {
            case PRIVATE:
                listType = GroupsList.ListType.ENROLLMENT_PRIVATE;
                resId = R.string.private_account;
                break;
            case SHARE:
                listType = GroupsList.ListType.ENROLLMENT_SHARE;
                resId = R.string.share_account;
                break;
            case CUSTOMER:
                listType = GroupsList.ListType.ENROLLMENT_CUSTOMER;
                resId = R.string.customer_account;
                break;
            default:
                resId = R.string.device_account;
                break;
        }

        TextView account = (TextView)findViewById(R.id.ENR_accountTextView);
        account.setText(resId);
        // The header text colour is resolved from the colour resource of the DB_TEXT label.
        int textColor = ButtonLabels.ButtonLabel.DB_TEXT.getResourceId();
        account.setTextColor(ContextCompat.getColor(this, textColor));

        groupsList = (GroupsList)findViewById(R.id.group_list);
        groupsList.setListType(listType);
    }

    /**
     * @brief Loaderの作成
     *
     * @param id
     * @param args
     *
     * @return Loader
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Stays null for any id other than the group list.
        Loader loaderResult = null;

        switch(id)
        {
            case LOAD_ID_GROUP_LIST:
            {
                final ContactQueryBuilder contactQueryBuilder = buildQueryArgs();

                loaderResult = ContactsManager.getInstance().loadGroups(contactQueryBuilder);
                break;
            }
        }
        return loaderResult;
    }

    /**
     * @brief Loaderがリセットされた時の処理
     *
     * @param loader Loader
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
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
                switch(EnrollmentsActivity.this.requestCode)
                {
                    // 連絡先権限のリクエスト
                    case 1:
                        // A grant starts the group loader here, because onCreate only requested
                        // the permission. initLoader reuses an existing loader with the same id
                        // instead of starting a second one.
                        if(PermissionUtils.isAllGranted(EnrollmentsActivity.this.grantResults))
                        {
                            LoaderManager.getInstance(EnrollmentsActivity.this).initLoader(LOAD_ID_GROUP_LIST, null, EnrollmentsActivity.this);
                        }
                        else
                        {
                            boolean shouldShowRequestPermissionRationale = PermissionUtils.shouldShowRationale(EnrollmentsActivity.this, Manifest.permission.READ_CONTACTS);
                            // After a denial, the screen closes when shouldShowRationale is true.
                            // When it is false, a dialog offers the app settings, and both of its
                            // buttons close the screen.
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
                                                                                PermissionUtils.openAppSettings(EnrollmentsActivity.this);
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
     * @brief ローダの読み込みが完了された時に呼び出される
     *
     * @param loader Loader 読み込み
     * @param data 読み込まれたCursor
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The group loader delivers a Cursor, so the cast holds for the only loader this screen
        // creates.
        updateCursorAdapter(loader, (Cursor)data);
    }

    /**
     * @brief GroupList用のCursorを作成
     *
     * @param loader Loader
     * @param data android.database.Cursor Cursor
     */
    public void updateCursorAdapter(Loader loader, Cursor data)
    {
        switch(loader.getId())
        {
            case LOAD_ID_GROUP_LIST:
                // Group rows come first in the MergeCursor and the account cursor's rows follow.
                // buildQueryArgs is called again so the account cursor uses the same account scope
                // as the loader.
                final Cursor[] cursors = {data, ContactsManager.getInstance().getAccountCursor(buildQueryArgs())};
                final Cursor mergeCursor = new MergeCursor(cursors);
                groupsList.setAdapter(mergeCursor);
                groupsList.setEmptyView(findViewById(android.R.id.empty));
                break;
        }
    }

    /**
     * @brief クリックイベント発生時の処理
     *
     * @param v View
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.back_button:
                finish();
                break;
        }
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
        setContentView(R.layout.activity_enrollments);
        // Views are set up before any loader starts, so groupsList is ready when
        // updateCursorAdapter runs.
        setupViews();

        if(PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS))
        {
            LoaderManager.getInstance(this).initLoader(LOAD_ID_GROUP_LIST, null, this);
        }
        else
        {
            requestContactsPermission();
        }
    }

    /**
     * @brief Activity廃棄時の処理
     *
     */
    @Override
    public void onDestroy()
    {
        // The loader is destroyed before super.onDestroy, so no further results reach this
        // finishing activity.
        LoaderManager.getInstance(this).destroyLoader(LOAD_ID_GROUP_LIST);
        super.onDestroy();
    }
}
