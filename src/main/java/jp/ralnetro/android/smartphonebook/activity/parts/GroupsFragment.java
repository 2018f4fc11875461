/*
 * Shows a contacts list built from three chained loaders for the account type currently chosen in
 * BackgroundTasks. Loader 1 loads groups; its cursor is shown at once and cached, and its result
 * starts loader 3. Loader 3 selects contacts whose ids fill groupIds, and its result starts loader
 * 4. Loader 4 queries contact accounts while excluding those ids. Its rows are reduced to distinct
 * account name/type pairs, and an account cursor built from them is shown after the cached group
 * cursor. While isSyncing is true, every finished loader is forced to load again, and reload()
 * reruns the whole chain from loader 1.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import android.Manifest;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import base.BaseFragment;
import app.contacts.ButtonLabels;
import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import androidx.loader.content.Loader;
import account.model.DataRow;
import account.model.StringPair;
import app.query.AccountFilter;
import app.query.ContactQueryBuilder;
import app.query.ContactSelectionBuilder;
import tasks.BackgroundTasks;
import app.log.LogBuilder;

public class GroupsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set to true by the constructor; onCreateView removes this fragment from its parent manager
     * when it is false.
     */
    private boolean mIsLegal = false;

    private GroupsList groupsList;
    private TextView statusText;

    /**
     * Seeded from the IS_SYNCING argument and then overwritten on every visibility change, so it
     * ends up tracking whether the fragment was last made visible.
     */
    private boolean isSyncing = false;

    public enum ExtraKeys {
        IS_SYNCING
    }

    /**
     * Holds a listener passed in before the list view exists; initView hands it to the list once
     * the list is found.
     */
    private GroupsList.ActionListener pendingActionListener;

    /**
     * Contact ids from loader 3's cursor; loadGroupIds replaces the list before loader 4 is
     * created or restarted, so buildContactsRequest always sees the latest ids.
     */
    private List groupIds = null;
    /**
     * Last group cursor from loader 1; loader 4 puts account rows after it, or shows accounts
     * alone when it is null or closed.
     */
    private Cursor cachedCursor = null;

    public GroupsFragment() {
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag(this.getClass().getSimpleName())
                .withMessage("mIsLegal TRUE")
                .log();
        this.mIsLegal = true;
    }

    /**
     * Builds loader 4's query with the unmasked account type, unlike the other two builders, and
     * with every account returned for a default AccountFilter.
     */
    private ContactSelectionBuilder buildContactsRequest(){
        ContactSelectionBuilder builder;
        builder = ContactSelectionBuilder.create();
        AccountType myAccountType = getAccountType();
        builder.setAccountScope(myAccountType);
        // After loader 3 has run, this test always passes, because loadGroupIds adds -1 when it
        // finds no rows.
        if(groupIds!=null && groupIds.size() > 0) {
            builder.setExcludedContactIds(groupIds);
        }
        List<StringPair> excludedAccounts = new ArrayList<>();
        List<StringPair> loadAccounts = ContactsManager.getInstance().getAccounts(AccountFilter.create());
        builder.setAccounts(loadAccounts);
        return builder;
    }

    /**
     * Builds loader 3's query, which includes groups and is scoped by the masked account type.
     */
    private ContactSelectionBuilder buildCountRequest(){
        ContactSelectionBuilder builder;
        builder = ContactSelectionBuilder.create();
        builder.setIncludeGroups(true);

        Integer accountTab = getAccountType().getValue();
        Integer tabMask = getAccountSettings().getAccountMask();

        // Bitwise AND with the settings mask; for example value 2 with mask 3 stays 2, but with
        // mask 1 it becomes 0, and that code goes to AccountType.fromCode.
        accountTab = accountTab & tabMask;

        AccountType myAccountType = AccountType.fromCode(accountTab);
        builder.setAccountScope(myAccountType);
        List<StringPair> excludedAccounts = new ArrayList<>();
        List<StringPair> loadAccounts = ContactsManager.getInstance().getAccounts(AccountFilter.create());
        builder.setAccounts(loadAccounts);
        return builder;
    }

    /**
     * Builds loader 1's query with the same masked scope, plus the excluded accounts from settings
     * and summary rows turned on.
     */
    private ContactQueryBuilder buildCallLogRequest() {
        ContactQueryBuilder builder;
        builder = ContactQueryBuilder.create();

        Integer accountTab = getAccountType().getValue();
        Integer tabMask = getAccountSettings().getAccountMask();

        accountTab = accountTab & tabMask;

        AccountType myAccountType = AccountType.fromCode(accountTab);
        builder.setAccountScope(myAccountType);
        builder.setExcludedAccounts(getAccountSettings().getExcludedAccounts());
        builder.setWithSummary(true);
        return builder;
    }

    /**
     * Maps the background task's account type onto AccountType; PRIVATE, SHARE and CUSTOMER map
     * one to one, and any other value falls back to Device.
     */
    private AccountType getAccountType(){
        AccountType type = AccountType.Device;
        switch (BackgroundTasks.getInstance().getAccountType()){
            case PRIVATE:
                type = AccountType.Private;
                break;
            case SHARE:
                type = AccountType.Share;
                break;
            case CUSTOMER:
                type = AccountType.Customer;
                break;
            default:
                type = AccountType.Device;
        }
        return type;
    }

    /**
     * Needs the layout to contain both the status text and the groups list, because
     * updateEmptyMessage and the listener hand-off use them without null checks.
     */
    private void initView(View view){
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag(getClass().getSimpleName())
                .withMessage("initView")
                .log();
        if (view == null) return;
        statusText = view.findViewById(R.id.groups_status_text);
        groupsList = (GroupsList) view.findViewById(R.id.groups_list);
        if (pendingActionListener != null) {
            groupsList.setOnActionListener(pendingActionListener);
        }
        updateEmptyMessage();
    }

    private void loadGroupIds(Cursor cursor){
        // Replaces the previous list on every call. Iteration starts from the first row, even if
        // the cursor was read before.
        groupIds = new ArrayList();
        // A -1 placeholder keeps the list non-empty when there are no rows, so the loader 4 query
        // still receives an exclusion list.
        if(cursor==null || cursor.getCount() == 0){
            //データなし
            groupIds.add(-1);
        }else{
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()){
                groupIds.add(DataRow.getContactId(cursor));
            }
        }
    }

    /**
     * Picks the empty-state text for the current account type and falls back to the default
     * string. It writes to statusText, so initView must have run first; reload also calls it.
     */
    private void updateEmptyMessage() {
        int stringResourceId = R.string.fragment_history_empty_default;
        switch (BackgroundTasks.getInstance().getAccountType()){
            case PRIVATE:
                stringResourceId = R.string.fragment_history_empty_private;
                break;
            case SHARE:
                stringResourceId = R.string.fragment_history_empty_share;
                break;
            case CUSTOMER:
                stringResourceId = R.string.fragment_history_empty_customer;
                break;
        }
        statusText.setText(stringResourceId);
        statusText.setTextColor(
                ContextCompat.getColor(getActivity(), ButtonLabels.ButtonLabel.DB_TEXT.getResourceId())
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag(this.getClass().getSimpleName())
                .withMessage("onCreateView")
                .log();
        // On recreation from saved state no view is built and no loader is started.
        if(savedInstanceState != null){
            LogBuilder.debug().withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("savedInstanceState Not Null")
                    .log();
            return null;
        }

        // Requires an arguments Bundle to have been set; a missing IS_SYNCING key reads as false.
        this.isSyncing = this.getArguments().getBoolean(ExtraKeys.IS_SYNCING.name());

        if(!this.mIsLegal){
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("illegal case.")
                    .log();
            androidx.fragment.app.FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
            return null;
        }

        // Without READ_CONTACTS the fragment has no view and starts no loader.
        if(!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)){
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("onCreateView has No Permission READ_CONTACTS ")
                    .log();
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        initView(view);
        // Only loader 1 is started here; loaders 3 and 4 are started from the results in
        // onGroupLoadFinished.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        return view;
    }

    @Override
    public void onDestroy() {
        // All three loader ids used by the chain are destroyed, including any started by load
        // results.
        LoaderManager.getInstance(this).destroyLoader(1);
        LoaderManager.getInstance(this).destroyLoader(3);
        LoaderManager.getInstance(this).destroyLoader(4);
        super.onDestroy();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id){
            case 1:
                ContactQueryBuilder queryBuilder = buildCallLogRequest();
                loader = ContactsManager.getInstance().loadGroups(queryBuilder);
                break;
            case 3:
                ContactSelectionBuilder requestArgs = buildCountRequest();
                loader = ContactsManager.getInstance().loadContactsBySelection(requestArgs);
                break;
            case 4:
                ContactSelectionBuilder requestArgs2 = buildContactsRequest();
                loader = ContactsManager.getInstance().loadContactAccounts(requestArgs2);
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Reloads on becoming visible, and also on being hidden while isSyncing was true; for
        // example, hiding while syncing reloads once and then sets isSyncing to false.
        if (visible || (this.isSyncing && !visible)) {
           reload();
        }
        this.isSyncing = visible;
    }

    @Override
    public void reload(){
        // Restarting loader 1 reruns the chain, because its result restarts loader 3 and loader
        // 3's result restarts loader 4.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        updateEmptyMessage();
    }

    public void onGroupLoadFinished(Loader loader, Cursor data) {
        if(data == null){
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("### GROUP LOADER Null Data !!")
                    .log();
            return;
        }

        switch (loader.getId()) {
            case 1:
                // The groups are shown right away, so the list has content before the account rows
                // arrive.
                this.cachedCursor = data;
                this.groupsList.setAdapter(this.cachedCursor);
                LoaderManager manager = LoaderManager.getInstance(this);
                // initLoader creates loader 3 the first time; restartLoader is used afterwards so
                // an existing loader runs a fresh query instead of handing back its old result.
                if(manager.getLoader(3)==null){
                    manager.initLoader(3, null, this);
                }else{
                    manager.restartLoader(3, null, this);
                }
                break;
            case 3:
                // groupIds must be filled before loader 4 is created, because buildContactsRequest
                // reads it in onCreateLoader.
                loadGroupIds(data);
                LoaderManager manager2 = LoaderManager.getInstance(this);
                if(manager2.getLoader(4)==null){
                    manager2.initLoader(4, null, this);
                }else{
                    manager2.restartLoader(4, null, this);
                }
                break;
            case 4:
                Cursor mergeCursor = null;
                // Rewinds before reading, so the loops below start at the first row even if the
                // cursor was read before.
                data.moveToPosition(-1);
                // With no usable group cursor, only account rows are shown; an empty result leaves
                // the adapter unchanged.
                if(this.cachedCursor == null || this.cachedCursor.isClosed()){
                    if(data.getCount()>0) {
                        //データがある時だけアカウントから生成
                        //アカウントリストを取得
                        List<StringPair> accountList = new ArrayList();
                        while (data.moveToNext()){
                            String name = DataRow.getAccountName(data);
                            String type = DataRow.getAccountType(data);
                            StringPair pair = new StringPair(name, type);
                            // Duplicate name/type pairs are skipped through List.contains, which
                            // relies on StringPair.equals.
                            if(!accountList.contains(pair)) {
                                accountList.add(pair);
                            }
                        }
                        //グループのアカウントを追加
                        Cursor accountsCursor = ContactsManager.getInstance().getAccountCursorForList(accountList);
                        this.groupsList.setAdapter(accountsCursor);
                    }
                }else{
                    // Group rows come first and account rows second in the merged cursor; with no
                    // account rows the cached group cursor is shown alone.
                    if(data.getCount()>0) {
                        //データがある時だけアカウントから生成
                        //アカウントリストを取得
                        List<StringPair> accountList = new ArrayList();
                        while (data.moveToNext()) {
                            String name = DataRow.getAccountName(data);
                            String type = DataRow.getAccountType(data);
                            StringPair pair = new StringPair(name, type);
                            if(!accountList.contains(pair)) {
                                accountList.add(pair);
                            }
                        }
                        //グループのアカウントを追加
                        mergeCursor = new MergeCursor(
                                new Cursor[]{
                                        this.cachedCursor,
                                        ContactsManager.getInstance().getAccountCursorForList(accountList)
                                }
                        );
                        this.groupsList.setAdapter(mergeCursor);
                    }else{
                        //マージせずに元のリストを
                        this.groupsList.setAdapter(this.cachedCursor);
                    }
                }

                // Needs the fragment's view to hold a view with the android.R.id.empty id.
                this.groupsList.setEmptyView(
                        this.getView().findViewById(android.R.id.empty)
                );
                break;
        }
        // Triggers another load of the same loader after each result, so data keeps refreshing
        // while isSyncing is true.
        if(this.isSyncing){
            loader.forceLoad();
        }
    }

    /**
     * The listener goes straight to the list if the view exists; otherwise it is stored until
     * initView.
     */
    public void setActionListener(GroupsList.ActionListener actionListener) {
        if (this.groupsList != null) {
            this.groupsList.setOnActionListener(actionListener);
        } else {
            this.pendingActionListener = actionListener;
        }
    }

    /**
     * The raw LoaderCallbacks type delivers an Object, and each loader here is expected to produce
     * a Cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onGroupLoadFinished(loader, (Cursor) data);
    }
}
