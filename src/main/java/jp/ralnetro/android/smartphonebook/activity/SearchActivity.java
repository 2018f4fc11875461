/*
 * Searches contacts by typed text and lets the user open, call, email or reach a match through a
 * network address. The search button starts a chain of loaders that run in the order 3, 2, 1.
 * Loader 3 runs only for a negative GROUP_ID and collects contact ids for the intent's account,
 * which loader 2 then excludes. Loader 2 applies account scope, group and exclusions to get
 * contact ids, and loader 1 loads those contacts, filtered by the text, into the list. List taps
 * arrive through the OnActionListener callbacks, each of which pauses the listener for 1500 ms,
 * reads the contact's rows and either acts on a single entry or opens a picker.
 */
package jp.ralnetro.android.smartphonebook.activity;

import account.AccountType;

import base.BaseActivity;

import app.contacts.ButtonLabels;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;

import app.data.ContactsManager;

import account.model.DataReader;
import account.model.ContactReader;
import account.model.DataRow;
import account.model.EmailData;
import account.model.StringPair;

import app.query.ContactQuery;
import app.query.ContactSelectionBuilder;

import tasks.BackgroundTasks;

import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;

import app.log.StringUtils;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ContactsList;
import jp.ralnetro.android.smartphonebook.activity.parts.ItemPickerDialog;

public class SearchActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks, ContactsList.OnActionListener {

    /**
     * These three fields hold the last cursors delivered by loaders 1, 2 and 3 (contactCursor,
     * emailCursor, groupCursor). handleLoadFinished compares each new delivery against them and
     * ignores a cursor it has already handled.
     */
    private Cursor contactCursor = null;
    private Cursor emailCursor = null;
    private Cursor groupCursor = null;
    private ContactsList contactsList;
    /**
     * A copy of the latest permission result, read later by the runnable posted in
     * handlePermissionsResult.
     */
    private int[] grantResults;
    private int permissionRequestCode;
    /**
     * Contact ids from loader 3 that loader 2 excludes. It holds just -1 when loader 3 returned
     * nothing, and stays null when loader 3 never ran.
     */
    private List excludedRows;
    /**
     * Contact ids from loader 2 that restrict loader 1. The -1 placeholder keeps the list
     * non-empty, so buildContactQuery still applies an id restriction instead of skipping it.
     */
    private List rows;
    /**
     * From the GROUP_ID extra. A positive value restricts loader 2 to that group, a negative value
     * routes the search through loader 3 first, and null or 0 does neither.
     */
    private Integer groupId;
    private StringPair account;

    /**
     * Builds loader 1's query from the ids in rows and the current text in the search field. Both
     * are read when the loader is created, not when the search starts.
     */
    private ContactQuery buildContactQuery() {
        ContactQuery query = ContactQuery.create();
        if (rows != null && rows.size() > 0)
            query.setContactIds(rows);
        EditText editText = findViewById(R.id.searchtext2);
        String str = editText.getText().toString();
        if (StringUtils.isNotEmpty(str))
            query.setFilter(str);

        return query;
    }

    private ContactSelectionBuilder buildAccountSelection() {
        ContactSelectionBuilder selection = ContactSelectionBuilder.create();
        AccountType type = AccountType.All;
        // Account types not listed here fall back to All.
        switch (BackgroundTasks.getInstance().getAccountType()) {
            case PRIVATE:
                type = AccountType.Private;
                break;
            case SHARE:
                type = AccountType.Share;
                break;
            case CUSTOMER:
                type = AccountType.Customer;
        }
        // The chosen type's value is ANDed with the display filter's account mask, so the scope
        // keeps only the bits both share.
        selection.setAccountScope(AccountType.fromValue(type.getValue() & getDisplayFilter().getAccountMask()));
        if (groupId != null && groupId > 0)
            selection.setGroupId(groupId);

        if (excludedRows != null && excludedRows.size() > 0)
            selection.setExcludedContactIds(excludedRows);
        selection.setExcludedAccounts(getDisplayFilter().getExcludedAccounts());
        return selection;
    }

    /**
     * Builds loader 3's selection: groups included, limited to the single account taken from the
     * intent.
     */
    private ContactSelectionBuilder buildGroupSelection() {
        ContactSelectionBuilder selection = ContactSelectionBuilder.create();
        selection.setIncludeGroups(true);
        List<StringPair> list = new ArrayList<>();
        list.add(account);
        selection.setAccounts(list);
        return selection;
    }

    private void initViews() {
        findViewById(R.id.close_view).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_view)).setText(R.string.title_string_search);
        ImageButton search_button = findViewById(R.id.search_button);
        search_button.setBackgroundResource(ButtonLabels.ButtonLabel.SEARCH_BTN.getResourceId());
        search_button.setOnClickListener(this);
        contactsList = findViewById(R.id.contactList);
        contactsList.setOnActionListener(this);
    }

    /**
     * e holds email entries and f holds network entries. If either list is empty, the other is
     * used directly. If both have entries, a two-item picker decides, matching the selected item's
     * subtitle against the send-mail label.
     */
    private void chooseContactMethod(List e, List f) {
        if (e.isEmpty()) {
            launchFromItems(f, true);
            return;
        }

        if (f.isEmpty()) {
            launchFromItems(e, false);
            return;
        }

        List<ItemPickerDialog.PickerItem> items = new ArrayList<>();

        // 項目を追加
        items.add(new ItemPickerDialog.PickerItem(null, getString(R.string.str_btn_send_mail)));
        items.add(new ItemPickerDialog.PickerItem(null, getString(R.string.str_btn_social_start)));

        // 共通ダイアログを作成して表示
        ItemPickerDialog dialog = new ItemPickerDialog();
        dialog.setItemsWithNames(getString(R.string.str_select_social_or_mail), items);
        dialog.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(ItemPickerDialog.PickerItem item) {
                if (item.getSubtitle().equals(getString(R.string.str_btn_send_mail))) {
                    launchFromItems(e, false);
                } else {
                    launchFromItems(f, true);
                }
            }
        });

        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Empty input does nothing. A negative groupId starts the chain at loader 3 and anything else
     * starts at loader 2; loader 1 is reached only through handleLoadFinished. Once a loader
     * exists, restartLoader is used so onCreateLoader builds a fresh query from the current text
     * and id lists.
     */
    private void performSearch() {
        String str = ((EditText) findViewById(R.id.searchtext2)).getText().toString();
        if (!StringUtils.isNotEmpty(str)) return;
        LoaderManager manager = LoaderManager.getInstance(this);
        if (groupId != null && groupId < 0) {
            Loader loaderc = manager.getLoader(3);
            if (loaderc == null)
                manager.initLoader(3, null, this);
            else
                manager.restartLoader(3, null, this);
            return;
        }
        Loader loaderb = manager.getLoader(2);
        if (loaderb == null)
            manager.initLoader(2, null, this);
        else
            manager.restartLoader(2, null, this);
    }

    /**
     * An empty list does nothing and a single entry is acted on directly; more entries open a
     * picker. Network entries use the label as the network and the subtitle as the address, while
     * email entries use only the subtitle.
     */
    private void launchFromItems(List list, boolean isSocial) {
        if (!list.isEmpty()) {
            if (list.size() > 1) {
                ItemPickerDialog dialog = new ItemPickerDialog();
                dialog.setItemsWithNames(getString(isSocial ? R.string.str_select_social : R.string.str_select_mail), list);
                dialog.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(ItemPickerDialog.PickerItem item) {
                        if (isSocial) {
                            IntentLauncher.openSocialProfile(SearchActivity.this, item.getLabel(), item.getSubtitle());
                        } else
                            IntentLauncher.composeEmail(SearchActivity.this, item.getSubtitle());
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            } else {
                if (isSocial)
                    IntentLauncher.openSocialProfile(SearchActivity.this, ((ItemPickerDialog.PickerItem) list.get(0)).getLabel(), ((ItemPickerDialog.PickerItem) list.get(0)).getSubtitle());
                else
                    IntentLauncher.composeEmail(SearchActivity.this, ((ItemPickerDialog.PickerItem) list.get(0)).getSubtitle());
            }
        }
    }

    /**
     * Collects the contact id of each row in loader 3's cursor. A null or empty cursor leaves the
     * single value -1 instead.
     */
    private void fillExcludedRows(Cursor cursor) {
        excludedRows = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0) {
            excludedRows.add(-1);
            return;
        }
        while (cursor.moveToNext()) {
            excludedRows.add(DataRow.getContactId(cursor));
        }
    }

    /**
     * Collects the contact id of each row in loader 2's cursor for loader 1, with the same -1
     * placeholder when there are none.
     */
    private void fillContactRows(Cursor cursor) {
        rows = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0) {
            rows.add(-1);
            return;
        }
        while (cursor.moveToNext()) {
            rows.add(DataRow.getContactId(cursor));
        }
    }

    @Override
    public void onGroupSelected(Integer contactId) {
        // Detaches the list listener and reattaches it after 1500 ms, so repeated taps during this
        // handling are ignored. The same pattern guards every list callback.
        contactsList.setOnActionListener(null);
        (new Handler(Looper.myLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(SearchActivity.this);
            }
        }, 1500L);

        Cursor c = ContactsManager.getInstance().getEmailRows(contactId);

        List<ItemPickerDialog.PickerItem> items1 = new ArrayList<>();
        // Rows with an empty address are skipped. Each item pairs the display name with the
        // address, and the cursor is closed after reading.
        if (c != null) {
            while (c.moveToNext()) {
                String label = EmailData.getAddress(c);
                String name = EmailData.getDisplayName(c);
                if (StringUtils.isNotEmpty(label)) {
                    items1.add(new ItemPickerDialog.PickerItem(name, label));
                }
            }
            c.close();
        }

        c = ContactsManager.getInstance().getGroupMemberships(contactId);
        List<ItemPickerDialog.PickerItem> items2 = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                // A row is kept only when the network read from it reports itself available for
                // the row's label, and its address is non-empty.
                if (ContactReader.readNetwork(c).isAvailable(this, ContactReader.getLabel(c))) {
                    String label = ContactReader.getLabel(c);
                    String str = ContactReader.getAddress(c);
                    if (StringUtils.isNotEmpty(str)) {
                        items2.add(new ItemPickerDialog.PickerItem(label, str));
                    }
                }
            }
            c.close();
        }
        chooseContactMethod(items1, items2);
    }

    /**
     * Loader ids map to queries: 1 loads contacts with photos using buildContactQuery, 2 loads by
     * account selection, and 3 loads by group selection. Any other id gets null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return switch (id) {
            case 1 ->
                    ContactsManager.getInstance().loadContactsWithPhoto(buildContactQuery());
            case 2 -> ContactsManager.getInstance().loadContactsBySelection(buildAccountSelection());
            case 3 -> ContactsManager.getInstance().loadContactsBySelection(buildGroupSelection());
            default -> null;
        };
    }

    /**
     * Works like onGroupSelected but offers only email addresses, handled by launchFromItems.
     */
    @Override
    public void onGroupLongSelected(Integer contactId) {
        contactsList.setOnActionListener(null);
        (new Handler(Looper.myLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(SearchActivity.this);
            }
        }, 1500L);

        Cursor c = ContactsManager.getInstance().getEmailRows(contactId);

        List<ItemPickerDialog.PickerItem> items = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                String label = EmailData.getAddress(c);
                String name = EmailData.getDisplayName(c);
                if (StringUtils.isNotEmpty(label)) {
                    items.add(new ItemPickerDialog.PickerItem(name, label));
                }
            }
            c.close();
        }
        launchFromItems(items, false);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void handlePermissionsResult(PermissionsContract.PermissionsResult result) {
        // The request code and grant results are stored in fields and checked in a runnable posted
        // to the main looper, so the checks run after this callback returns. The result is then
        // forwarded to onRequestPermissionsResult.
        int requestCode = result.getRequestCode();
        String[] permissions = result.getPermissions();
        int[] grantResults = result.getGrantResults();

        this.permissionRequestCode = requestCode;
        this.grantResults = grantResults;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // READ_CONTACTS 権限のリクエストでなければ無視
                if (permissionRequestCode != 1) {
                    return;
                }

                // 許可された場合はなにもしない
                if (PermissionUtils.isAllGranted(SearchActivity.this.grantResults)) {
                    return;
                }

                // 理由の説明が必要な場合は終了し、不要な場合は設定画面へ誘導するダイアログを表示
                if (PermissionUtils.shouldShowRationale(SearchActivity.this, Manifest.permission.READ_CONTACTS)) {
                    finish();
                } else {
                    // The dialog's OK opens app settings and also finishes this screen, while
                    // cancel just finishes it.
                    ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                    dialogFragment.setOkOnlyArgsWithCancel(getString(R.string.str_perm_setting_title),
                            getString(R.string.str_perm_setting_message, "連絡先"),
                            new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    PermissionUtils.openAppSettings(SearchActivity.this);
                                    finish();
                                }
                            },
                            new ConfirmDialogFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            });
                    dialogFragment.show(getSupportFragmentManager(), "");
                }
            }
        });
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void openDetail(Integer contactId) {
        // Opens DetailActivity with the contact id under CONTACT_ID, behind the same 1500 ms
        // listener pause.
        contactsList.setOnActionListener(null);
        (new Handler(Looper.myLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(SearchActivity.this);
            }
        }, 1500L);
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("CONTACT_ID", contactId);
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader here returns a Cursor, so the result is cast before dispatch.
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onPhoneSelected(Integer contactId) {
        contactsList.setOnActionListener(null);
        (new Handler(Looper.myLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(SearchActivity.this);
            }
        }, 1500L);
        // Collects non-empty numbers with their display names. One number opens the dialer
        // directly, several open a picker, and none does nothing.
        Cursor c = ContactsManager.getInstance().getPhoneRows(contactId);

        List<ItemPickerDialog.PickerItem> items3 = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                String call = DataReader.getNumber(c);
                String name = DataReader.getDisplayName(c);
                if (StringUtils.isNotEmpty(call)) {
                    items3.add(new ItemPickerDialog.PickerItem(name, call));
                }
            }
            c.close();
        }

        if (!items3.isEmpty()) {
            if (items3.size() > 1) {
                ItemPickerDialog dialog = new ItemPickerDialog();
                dialog.setItemsWithReplacement(getString(R.string.str_select_phone), items3, "-", "");
                dialog.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(ItemPickerDialog.PickerItem item) {
                        IntentLauncher.openDialer(SearchActivity.this, item.getSubtitle());
                    }
                });
                dialog.show(getSupportFragmentManager(), "");
            } else {
                IntentLauncher.openDialer(SearchActivity.this, items3.get(0).getSubtitle());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The close view finishes the screen, and the search button runs performSearch.
        switch (view.getId()) {
            case R.id.close_view:
                finish();
                break;
            case R.id.search_button:
                performSearch();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_search);
        Intent intent = getIntent();

        // GROUP_ID and the account pair are read only when present, so groupId and account
        // otherwise stay null. No loader starts in onCreate; searching begins only from the search
        // button.
        if (intent.hasExtra("GROUP_ID"))
            groupId = intent.getIntExtra("GROUP_ID", 0);
        if (intent.hasExtra("ACCOUNT_NAME") && intent.hasExtra("ACCOUNT_TYPE"))
            account = new StringPair(intent.getStringExtra("ACCOUNT_NAME"), intent.getStringExtra("ACCOUNT_TYPE"));
        initViews();

        // Without READ_CONTACTS a permission request is made and the rest of onCreate is skipped.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            requestContactsPermission();
            return;
        }
    }

    @Override
    public void onDestroy() {
        // All three loader ids are destroyed before super.onDestroy runs.
        LoaderManager manager = LoaderManager.getInstance(this);
        manager.destroyLoader(1);
        manager.destroyLoader(2);
        manager.destroyLoader(3);
        super.onDestroy();
    }

    // ローダーは 3 → 2 → 1 の順に連鎖して実行される
    public void handleLoadFinished(Loader loader, Cursor data) {
        // Each stage stores its cursor, derives the ids the next stage needs, then starts that
        // stage. A cursor that was already handled returns early, which also skips stopLoading.
        LoaderManager manager = LoaderManager.getInstance(this);
        switch (loader.getId()) {
            default:
                break;
            case 3:
                // A null cursor ends the chain here, so loaders 2 and 1 do not run.
                if (data == null || groupCursor == data) {
                    return;
                }
                groupCursor = data;
                // excludedRows must be filled before loader 2 starts, because loader 2's
                // onCreateLoader reads it through buildAccountSelection.
                fillExcludedRows(data);

                Loader loaderc = manager.getLoader(2);
                if (loaderc == null)
                    manager.initLoader(2, null, SearchActivity.this);
                else
                    manager.restartLoader(2, null, SearchActivity.this);
                break;
            case 2:
                if (data == null || emailCursor == data) {
                    return;
                }
                emailCursor = data;
                // rows must be filled before loader 1 starts, because buildContactQuery reads it.
                fillContactRows(data);

                Loader loaderb = manager.getLoader(1);
                if (loaderb == null)
                    manager.initLoader(1, null, SearchActivity.this);
                else
                    manager.restartLoader(1, null, SearchActivity.this);
                break;
            case 1:
                // Unlike stages 3 and 2, this stage accepts a null cursor: it is handed to the
                // adapter and the no-results dialog is shown.
                if (contactCursor == data) {
                    return;
                }
                contactCursor = data;
                contactsList.setAdapter(data);
                if (data == null || data.getCount() == 0) {
                    // No matches posts a dialog to the main looper, and its OK button has no
                    // action.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setOkOnlyArgs(getString(R.string.title_string_search), getString(R.string.err_search_contact), null);
                            dialog.show(getSupportFragmentManager(), "");

                        }
                    });
                }
                break;
        }
        // Stops the loader once its result is used, so content changes do not make it deliver
        // again until the next search restarts it.
        loader.stopLoading();
    }
}
