/*
 * Shows the contacts of one contact group, or of an account when no group is given, in a list with
 * a kana index bar and a favorites-only view, and turns taps on an entry into dialing, email,
 * social-profile or detail screens. The loaders run as a chain: with no group, loader 5 collects
 * ids to exclude and starts loader 4; with a group, loaders 4 and 6 start together. Loader 4
 * collects ids and starts loader 1 (all contacts), which starts loader 2 (favorites), which
 * finally rebuilds the index. Each step reads fields set by the step before it, so the loaders
 * must finish in this order. While syncing, every loader that finishes is marked changed again so
 * it reloads.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import base.BaseFragment;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.data.ContactsManager;
import app.contact.ContactIndex;
import androidx.loader.content.Loader;
import account.model.ContactReader;
import account.model.DataReader;
import account.model.DataRow;
import account.model.EmailData;
import account.model.GroupColumns;
import account.model.StringPair;
import app.query.ContactQuery;
import app.query.ContactQueryBuilder;
import app.query.ContactSelectionBuilder;
import tasks.BackgroundTasks;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.DetailActivity;
import jp.ralnetro.android.smartphonebook.activity.SearchActivity;

public class ContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>,
        ContactsList.OnActionListener,
        View.OnClickListener,
        IndexBar.OnIndexSelectListener

{
    /**
     * Key of the boolean argument that gives the starting sync state; onCreateView reads it by its
     * enum name.
     */
    public enum ContactsSyncKey
    {
        IS_SYNCING,
    }

    private ContactsList mContactsList;
    private IndexBar mIndexBar;

    /**
     * Callback used when the title or the sync button is tapped.
     */
    public interface SyncListener
    {
        void onSelected();
    }

    private ContactIndex mContactIndex;

    /**
     * Latest cursor from each loader: contacts (1), favorites (2), exclusion data (5) and group
     * data (4). handleLoadFinished compares each new cursor with the stored one to ignore a
     * repeated delivery.
     */
    private Cursor mContactsCursor = null;
    private Cursor mFavoritesCursor = null;
    private Cursor mDisabledCursor = null;
    private Cursor mDataCursor = null;

    /**
     * Group id from the arguments; -1 when none was given. A negative value selects the
     * account-wide loader chain.
     */
    private Integer mGroupId;
    private StringPair mAccountPair;
    private String mFilterText;
    /**
     * Contact ids filled from loader 4. Once filled it is never empty, so buildContactFilter
     * always restricts the query to these ids.
     */
    private List mContactIds;
    /**
     * Contact ids filled from loader 5 and excluded by the loader 4 query. It stays null when a
     * group is shown, because loader 5 does not run then.
     */
    private List mExcludedIds;
    private SyncListener mSyncListener;

    private boolean mIsLegal = false;
    /**
     * When true, each finished loader is flagged as changed so it loads again.
     */
    private boolean mIsSyncing = false;

    public ContactsFragment()
    {
        super();

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("mIsLegal TRUE").log();
        mIsLegal = true;
    }

    /**
     * Builds the query used by loaders 1 and 2 and by the index. Contact ids and the text filter
     * are each applied only when present. The text filter is never assigned in this class, so it
     * applies only if it is set somewhere else.
     */
    private ContactQuery buildContactFilter()
    {
        ContactQuery query = ContactQuery.create();

        if (mContactIds != null && mContactIds.size() > 0)
        {
            query.setContactIds(mContactIds);
        }

        if (StringUtils.isNotEmpty(mFilterText))
        {
            query.setFilter(mFilterText);
        }

        return query;
    }

    /**
     * Builds the selection for loader 4: account scope, the group when the id is positive, the
     * excluded ids when there are any, and the single account pair from the arguments.
     */
    private ContactSelectionBuilder buildGroupContactsRequest()
    {
        ContactSelectionBuilder builder = ContactSelectionBuilder.create();


        builder.setAccountScope(getAccountType());

        // In the account-wide chain mGroupId is -1, so no group is set and only the exclusions
        // from loader 5 narrow the result.
        if (mGroupId > 0)
        {
            builder.setGroupId(mGroupId);
        }

        if (mExcludedIds != null && mExcludedIds.size() > 0)
        {
            builder.setExcludedContactIds(mExcludedIds);
        }

        List<StringPair> pairs = new ArrayList<>();
        pairs.add(mAccountPair);
        builder.setAccounts(pairs);

        return builder;
    }

    /**
     * Builds the selection for loader 5: every contact of the account, with groups included. Its
     * rows become mExcludedIds.
     */
    private ContactSelectionBuilder buildAllContactsRequest()
    {
        ContactSelectionBuilder builder = ContactSelectionBuilder.create();

        builder.setIncludeGroups(Boolean.TRUE);
        builder.setAccountScope(getAccountType());

        List<StringPair> pairs = new ArrayList<>();
        pairs.add(mAccountPair);
        builder.setAccounts(pairs);

        return builder;
    }

    /**
     * Builds the query for loader 6, which looks up the group row by mGroupId so bindTitle can
     * show its title.
     */
    private ContactQueryBuilder buildGroupDetailsRequest()
    {
        ContactQueryBuilder contactQuery = ContactQueryBuilder.create();
        contactQuery.setRowId(mGroupId);

        return contactQuery;
    }

    /**
     * Maps the account type held by BackgroundTasks to AccountType. Any value other than PRIVATE,
     * SHARE or CUSTOMER gives Device.
     */
    private AccountType getAccountType()
    {
        AccountType accountType = AccountType.Device;
        switch (BackgroundTasks.getInstance().getAccountType())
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
        }
        return accountType;
    }

    /**
     * Wires the list, index bar, sync button and title to this fragment. Finding any of these
     * views as null would throw here.
     */
    private void bindViews(View aView)
    {
        if (aView != null)
        {
            mContactsList = aView.findViewById(R.id.contactslist);
            mContactsList.setOnActionListener(this);

            mIndexBar = aView.findViewById(R.id.indexbar);
            mIndexBar.setOnIndexSelectListener(this);

            View syncView = aView.findViewById(R.id.contacts_btn_sync);
            syncView.setOnClickListener(this);

            TextView title = aView.findViewById(R.id.contacts_txt_accountname);
            title.setOnClickListener(this);
            // With no group the title gets fixed text; with a group it is filled later by loader 6
            // through bindTitle.
            if (mGroupId < 0)
            {
                title.setText("グループ指定なし");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("onCreateView").log();

        // Requires arguments; a fragment created without them throws here.
        mIsSyncing = getArguments().getBoolean(ContactsSyncKey.IS_SYNCING.name());

        if (!mIsLegal)
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("illegal case.").log();

            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

            transaction.remove(this);

            transaction.commit();

            return null;
        }

        // Without READ_CONTACTS no view is returned and no loader is started, so the list
        // callbacks never run.
        if (!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS))
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("onCreateView has No Permission READ_CONTACTS ").log();
            return null;
        }

        View rootView = inflater.inflate(2131427426, container, false);

        // These keys match the ones ContactsRootFragment.onGroupSelected puts into the arguments.
        mGroupId = getArguments().getInt("GROUP_ID", -1);
        String accountName = getArguments().getString("ACCOUNT_NAME");
        String accountType = getArguments().getString("ACCOUNT_TYPE");
        mAccountPair = new StringPair(accountName, accountType);

        bindViews(rootView);

        mContactIndex = new ContactIndex();

        // Starts the first link of the chain. A group starts loader 4 (which leads to 1 and 2) and
        // loader 6 for the title; no group starts loader 5, which starts 4 itself.
        LoaderManager manager = LoaderManager.getInstance(this);
        if (mGroupId >= 0)
        {
            manager.initLoader(4, null, this);
            manager.initLoader(6, null, this);
            return rootView;
        }
        manager.initLoader(5, null, this);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Destroys every loader id this fragment uses. There is no loader 3.
        LoaderManager manager = LoaderManager.getInstance(this);
        manager.destroyLoader(1);
        manager.destroyLoader(2);
        manager.destroyLoader(4);
        manager.destroyLoader(5);
        manager.destroyLoader(6);
        super.onDestroy();
    }

    /**
     * Opens search with the same group and account arguments this fragment was created with.
     */
    @Override
    public void onSearchSelected() {

        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("GROUP_ID", mGroupId);
        intent.putExtra("ACCOUNT_NAME", mAccountPair.getFirst());
        intent.putExtra("ACCOUNT_TYPE", mAccountPair.getSecond());

        getActivity().startActivity(intent);

    }

    /**
     * Scrolls to the first entry of the chosen kana section. A section with no position, for
     * example one with no contacts, leaves the list where it is.
     */
    @Override
    public void onIndexSelected(StringUtils.KanaCharClass kclass) {

        Integer pos = mContactIndex.getSectionPosition(kclass);
        if (pos != null)
        {
            mContactsList.setSelection(pos);
        }
    }

    /**
     * Switches the list between the favorites cursor and the full contacts cursor. Both are kept
     * current by loaders 2 and 1, which also check the index bar state before they replace the
     * adapter.
     */
    @Override
    public void onFavoriteSelected()
    {
        mContactsList.setAdapter(mFavoritesCursor);
    }

    @Override
    public void onFavoriteCleared()
    {
        mContactsList.setAdapter(mContactsCursor);
    }

    /**
     * Detaches this listener and reattaches it 1500 ms later on the current looper, so further
     * list actions in that window are not delivered here.
     */
    @Override
    public void onPhoneSelected(Integer contactId)
    {
        mContactsList.setOnActionListener(null);
        new android.os.Handler(Looper.myLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        mContactsList.setOnActionListener(ContactsFragment.this);
                    }
                },
                1500);

        // Collects every phone row of the contact that has a non-empty number; the label is kept
        // for display.
        Cursor curPhones = ContactsManager.getInstance().getPhoneRows(contactId);
        List pickerItems = new ArrayList();

        if (curPhones != null)
        {
            while (curPhones.moveToNext())
            {
                String phone = DataReader.getNumber(curPhones);
                String label = DataReader.getLabel(curPhones);
                if (StringUtils.isNotEmpty(phone))
                {
                    pickerItems.add(new ItemPickerDialog.PickerItem(label, phone ));
                }
            }
            curPhones.close();
        }

        // No numbers means nothing happens. One number dials at once; two or more open a picker
        // and dial the chosen item's subtitle, which holds the number.
        if (pickerItems.isEmpty())
        {
            return;
        }

        if (pickerItems.size() > 1)
        {
            ItemPickerDialog dialog = new ItemPickerDialog();

            dialog.setItemsWithReplacement(getString(R.string.contacts_msg_selectPhone), pickerItems, "-", "");

            dialog.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(ItemPickerDialog.PickerItem item) {
                    IntentLauncher.openDialer(getActivity(), item.getSubtitle());
                }
            });

            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
        else
        {
            IntentLauncher.openDialer(getActivity(), ((ItemPickerDialog.PickerItem) pickerItems.get(0)).getSubtitle());
        }
    }

    /**
     * With only one kind of item present, goes straight to that kind's dialog. With both, it first
     * asks email or social and matches the answer by comparing the chosen subtitle with the email
     * string.
     */
    private void showChoiceDialog(final List addrPickerItems, final List socialPickerItems)
    {
        if (addrPickerItems.isEmpty())
        {
            showItemDialog(socialPickerItems, true);
            return;
        }
        else if (socialPickerItems.isEmpty())
        {
            showItemDialog(addrPickerItems, false);
            return;
        }

        List choices = new ArrayList();

        choices.add(new ItemPickerDialog.PickerItem(null, getString(R.string.contacts_item_email)));
        choices.add(new ItemPickerDialog.PickerItem(null, getString(R.string.contacts_item_social)));

        ItemPickerDialog dialog = new ItemPickerDialog();

        dialog.setItemsWithNames(getString(R.string.contacts_msg_soscialTypeChoice), choices);

        dialog.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(ItemPickerDialog.PickerItem item) {
                if (item.getSubtitle().equals(getString(R.string.contacts_item_email)))
                {
                    showItemDialog(addrPickerItems, false);
                }
                else
                {
                    showItemDialog(socialPickerItems, true);
                }
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Empty list does nothing. One item acts at once; several open a picker. Social items open a
     * profile from label and subtitle, while address items compose an email to the subtitle.
     */
    private void showItemDialog(final List pickerItems, final boolean isSocial)
    {
        if (pickerItems.isEmpty())
        {
            return;
        }

        if (pickerItems.size() > 1)
        {
            ItemPickerDialog dialog = new ItemPickerDialog();
            dialog.setItemsWithNames(
                    isSocial ?
                            getString(R.string.contacts_msg_selectSocial) :
                            getString(R.string.contacts_msg_selectAddress),
                    pickerItems);
            dialog.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(ItemPickerDialog.PickerItem item) {
                    if (isSocial)
                    {
                        IntentLauncher.openSocialProfile(getActivity(), item.getLabel(), item.getSubtitle());
                    }
                    else
                    {
                        IntentLauncher.composeEmail(getActivity(), item.getSubtitle());
                    }
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
        else
        {
            if (isSocial)
            {
                IntentLauncher.openSocialProfile(getActivity(), ((ItemPickerDialog.PickerItem) pickerItems.get(0)).getLabel(), ((ItemPickerDialog.PickerItem) pickerItems.get(0)).getSubtitle());
            }
            else
            {
                IntentLauncher.composeEmail(getActivity(), ((ItemPickerDialog.PickerItem) pickerItems.get(0)).getSubtitle());
            }
        }
    }

    /**
     * Same 1500 ms listener pause as onPhoneSelected.
     */
    @Override
    public void onGroupSelected(Integer mId)
    {
        mContactsList.setOnActionListener(null);
        new android.os.Handler(Looper.myLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        mContactsList.setOnActionListener(ContactsFragment.this);
                    }
                },
                1500);

        // Email addresses of the contact, kept only when the address is non-empty.
        Cursor curPhones = ContactsManager.getInstance().getEmailRows(mId);
        List addrPickerItems = new ArrayList();

        if (curPhones != null)
        {
            while (curPhones.moveToNext())
            {
                String addr = EmailData.getAddress(curPhones);
                String label = EmailData.getLabel(curPhones);
                if (StringUtils.isNotEmpty(addr))
                {
                    addrPickerItems.add(new ItemPickerDialog.PickerItem(label, addr ));
                }
            }
            curPhones.close();
        }

        // Rows from getGroupMemberships become social items only when their network reports itself
        // available for this context and label. Each item takes the row's label as its label and
        // the row's address as its subtitle.
        Cursor curImps = ContactsManager.getInstance().getGroupMemberships(mId);
        List socialPickerItems = new ArrayList();

        if (curImps != null)
        {
            while (curImps.moveToNext())
            {
                if (ContactReader.readNetwork(curImps).isAvailable(getContext(), ContactReader.getLabel(curImps)))
                {
                    String imp = ContactReader.getLabel(curImps);
                    String label = ContactReader.getAddress(curImps);
                    if (StringUtils.isNotEmpty(label))
                    {
                        socialPickerItems.add(new ItemPickerDialog.PickerItem(imp, label ));
                    }
                }
            }
            curImps.close();
        }

        showChoiceDialog(addrPickerItems, socialPickerItems);
    }

    /**
     * Like onGroupSelected but offers email addresses only, through showItemDialog.
     */
    @Override
    public void onGroupLongSelected(Integer mId)
    {
        mContactsList.setOnActionListener(null);
        new android.os.Handler(Looper.myLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        mContactsList.setOnActionListener(ContactsFragment.this);
                    }
                },
                1500);

        Cursor curPhones = ContactsManager.getInstance().getEmailRows(mId);
        List addrPickerItems = new ArrayList();

        if (curPhones != null)
        {
            while (curPhones.moveToNext())
            {
                String addr = EmailData.getAddress(curPhones);
                String label = EmailData.getLabel(curPhones);
                if (StringUtils.isNotEmpty(addr))
                {
                    addrPickerItems.add(new ItemPickerDialog.PickerItem(label, addr ));
                }
            }
            curPhones.close();
        }

        showItemDialog(addrPickerItems, false);
    }

    /**
     * Title and sync button both go to the sync listener; with no listener set the tap is ignored.
     */
    @Override
    public void onClick(View aView)
    {
        int viewId = aView.getId();

        switch (viewId)
        {
            case R.id.contacts_txt_accountname:
            case R.id.contacts_btn_sync:
                if (mSyncListener != null)
                {
                    mSyncListener.onSelected();
                }
                break;
        }
    }

    /**
     * Same 1500 ms listener pause, then opens the detail screen for the tapped contact.
     */
    @Override
    public void openDetail(Integer aContactId) {

        mContactsList.setOnActionListener(null);
        new android.os.Handler(Looper.myLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        mContactsList.setOnActionListener(ContactsFragment.this);
                    }
                },
                1500);

        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("CONTACT_ID", aContactId);

        startActivity(intent);
    }

    /**
     * Rebuilds mExcludedIds from loader 5. A null or empty cursor gives [-1], which keeps the list
     * non-empty so buildGroupContactsRequest still applies an exclusion.
     */
    private void fillExcludedIds(Cursor aData)
    {
        mExcludedIds = new ArrayList<Integer>();

        if (aData == null
                || aData.getCount() == 0)
        {
            mExcludedIds.add(Integer.valueOf(-1));
            return ;
        }

        while (aData.moveToNext())
        {
            mExcludedIds.add(DataRow.getContactId(aData));
        }
    }

    /**
     * Rebuilds mContactIds from loader 4. A null or empty cursor gives [-1], which keeps the list
     * non-empty so buildContactFilter still restricts by id instead of dropping the restriction.
     */
    private void fillDataIds(Cursor aData)
    {
        mContactIds = new ArrayList<Integer>();

        if (aData == null
                || aData.getCount() == 0)
        {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("updateEnableIDs cursor No data!!").log();
            mContactIds.add(Integer.valueOf(-1));
            return ;
        }

        while (aData.moveToNext())
        {
            mContactIds.add(DataRow.getContactId(aData));
        }
    }

    /**
     * Shows the group title from the first row of loader 6 once one exists. An empty title leaves
     * the current text.
     */
    private void bindTitle(Cursor aData)
    {
        if (aData == null
                || !aData.moveToFirst())
        {
            return ;
        }
        String accountTitle = GroupColumns.getTitle(aData);

        if (StringUtils.isNotEmpty(accountTitle))
        {
            TextView title = getView().findViewById(R.id.contacts_txt_accountname);
            title.setText(accountTitle);
        }
    }

    /**
     * Advances the loader chain: each case stores its cursor, updates fields or views, then starts
     * or restarts the next loader. initLoader is used the first time and restartLoader afterwards,
     * so the next loader queries again with the updated fields.
     */
    public void handleLoadFinished(Loader loader, Cursor data)
    {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withValue("onLoadFinished loader.id = ", loader.getId())
                .log();

        switch (loader.getId())
        {
            case 1: // contacts
            {
                LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### onLoadFinished LOADER_CONTACTS").log();
                // A null or repeated cursor ends here without touching the chain. Loader 2 is not
                // re-run and onContentChanged below is skipped.
                if (data == null
                        || mContactsCursor == data)
                {
                    LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### LOADER_CONTACTS Same Data !!").log();
                    return;
                }

                mContactsCursor = data;

                // The full list is shown only when the favorites view is off; otherwise the cursor
                // is only stored until onFavoriteCleared.
                if (!mIndexBar.getFavoriteSelected())
                {
                    mContactsList.setAdapter(mContactsCursor);
                    mContactsList.setEmptyView(getView().findViewById(android.R.id.empty));
                }
                if (LoaderManager.getInstance(this).getLoader(2) == null)
                {
                    LoaderManager.getInstance(this).initLoader(2, null, this);
                }
                else
                {
                    LoaderManager.getInstance(this).restartLoader(2, null, this);
                }

                break;
            }
            case 2: // favorites
            {
                LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### onLoadFinished LOADER_FAVORITES").log();
                if (data == null
                        || mFavoritesCursor == data)
                {
                    LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### LOADER_FAVORITES Same Data !!").log();
                    return;
                }

                mFavoritesCursor = data;

                if (mIndexBar.getFavoriteSelected())
                {
                    mContactsList.setAdapter(mFavoritesCursor);
                    mContactsList.setEmptyView(getView().findViewById(android.R.id.empty));
                }

                // Last link of the chain: the index is rebuilt with the same filter loaders 1 and
                // 2 used.
                mContactIndex.loadContacts(buildContactFilter());

                break;
            }
            case 5: // disabled data
            {
                LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### onLoadFinished LOADER_DISABLE_DATA").log();
                if (data == null
                        || mDisabledCursor == data)
                {
                    LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### LOADER_DISABLE_DATA Same Data !!").log();
                    return;
                }

                mDisabledCursor = data;

                // The exclusions must be filled before loader 4 is created or restarted, because
                // buildGroupContactsRequest reads them.
                fillExcludedIds(mDisabledCursor);

                if (LoaderManager.getInstance(this).getLoader(4) == null)
                {
                    LoaderManager.getInstance(this).initLoader(4, null, this);
                }
                else
                {
                    LoaderManager.getInstance(this).restartLoader(4, null, this);
                }

                break;
            }
            case 4: // group data
            {
                LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### onLoadFinished LOADER_DATA").log();
                if (data == null
                        || mDataCursor == data)
                {
                    LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("### LOADER_DATA Same Data !!").log();
                    return;
                }

                mDataCursor = data;

                // The ids must be filled before loader 1 runs, because buildContactFilter reads
                // them.
                fillDataIds(mDataCursor);

                if (LoaderManager.getInstance(this).getLoader(1) == null)
                {
                    LoaderManager.getInstance(this).initLoader(1, null, this);
                }
                else
                {
                    LoaderManager.getInstance(this).restartLoader(1, null, this);
                }

                break;
            }
            // Loader 6 has no duplicate check and starts no further loader.
            case 6: // group details
            {
                bindTitle(data);
                break;
            }
        }

        // While syncing, each delivery that reaches this point marks its loader as changed, so a
        // started loader loads again.
        if (mIsSyncing)
        {
            loader.onContentChanged();
        }
    }

    /**
     * Sets the listener that receives title and sync-button taps.
     */
    public void setSyncListener(SyncListener aListener)
    {
        mSyncListener = aListener;
    }
    /**
     * Refreshes when a sync starts and again when a running sync stops. For example false→true
     * refreshes, true→false refreshes, and false→false does nothing.
     */
    @Override
    public void setSyncing(boolean aSyncing)
    {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("nofitySyncUpdate").log();

        if (aSyncing
                || (mIsSyncing && !aSyncing))
        {
            refreshContacts();
        }
        mIsSyncing = aSyncing;


    }

    /**
     * Cancels pending index work, destroys all loaders and starts the chain again as onCreateView
     * does, then resets the index bar. It uses mIndexBar and mGroupId, so it needs a created view.
     */
    @Override
    public void refreshContacts()
    {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("update").log();

        if (mContactIndex != null)
        {
            mContactIndex.cancelPending();
        }

        LoaderManager manager = LoaderManager.getInstance(this);

        manager.destroyLoader(1);
        manager.destroyLoader(2);
        manager.destroyLoader(4);
        manager.destroyLoader(5);
        manager.destroyLoader(6);

        if (mGroupId >= 0) {
            manager.initLoader(4, null, this);
            manager.initLoader(6, null, this);
        }
        else
        {
            manager.initLoader(5, null, this);
        }

        mIndexBar.initState();
    }

    /**
     * Every loader here produces a Cursor, so the cast holds for all ids.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        handleLoadFinished(loader, (Cursor) data);
    }

    /**
     * Ids 1 and 2 share buildContactFilter; 2 adds the favorites-only flag. An unknown id returns
     * null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        Loader loader = null;

        ContactQuery contactQuery;

        switch (id)
        {
            case 1: // contacts
            {
                contactQuery = buildContactFilter();

                loader = ContactsManager.getInstance().loadContactsWithPhoto(
                        contactQuery
                        );
                break;
            }

            case 2: // favorites
            {
                contactQuery = buildContactFilter();

                loader = ContactsManager.getInstance().loadContactsWithPhoto(
                        contactQuery.setFavoritesOnly(Boolean.TRUE)
                        );
                break;
            }

            case 4: // group data
            {

                loader = ContactsManager.getInstance().loadContactsBySelection(buildGroupContactsRequest());
                break;
            }

            case 5: // disabled data
            {

                loader = ContactsManager.getInstance().loadContactsBySelection(buildAllContactsRequest());
                break;
            }

            case 6: // group details
            {
                loader = ContactsManager.getInstance().loadGroups(buildGroupDetailsRequest());

                break;
            }
        }

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withValue("onCreateLoader loader.id = ", id).log();
        return loader;
    }

    /**
     * Nothing is released here; the cursor fields keep their last values.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
    }

}
