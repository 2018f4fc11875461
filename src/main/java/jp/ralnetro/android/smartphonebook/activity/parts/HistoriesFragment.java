/*
 * Shows the call history for the tab picked in a HistorySelector. When the app is the default
 * dialer and READ_CALL_LOG is granted, the full layout is inflated and loader 1 loads call logs
 * filtered by the tab's CallTypeFilter. Otherwise a permission layout with only the tab selector
 * is shown and historiesList stays null. Reload and tab changes restart loader 1 only under that
 * same condition. On pause, if call-log read and write are both granted, the _id of every row in
 * ContactsManager's group cursor is passed to deleteGroups. Tapping a number opens the dialer with
 * it.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import base.BaseFragment;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import androidx.loader.content.Loader;
import app.query.CallTypeFilter;
import app.log.LogBuilder;

public class HistoriesFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks,
        HistoriesList.NumberTapListener,
        HistorySelector.TabSelectListener {

    private HistorySelector tabSelector;
    private HistoriesList historiesList;

    public enum ExtraKeys {
        IS_SYNCING
    }
    private boolean isSyncing = false;

    /**
     * Starts as true; onCreateView removes this fragment from its parent manager when it is false.
     */
    private boolean isLegal = true;

    /**
     * Binds the selector and the list for the full layout; both ids must exist in it.
     */
    private void bindHistoryViews(View view) {
        if (view == null) return;
        tabSelector = (HistorySelector) view.findViewById(R.id.history_tab_selector);
        tabSelector.setOnTabSelectListener(this);
        historiesList = (HistoriesList) view.findViewById(R.id.histories_list);
        historiesList.setOnActionListener(this);
    }

    /**
     * Binds only the selector for the permission layout, so historiesList stays null and later
     * loader restarts are skipped.
     */
    private void bindTabOnly(View view) {
        if (view == null) return;
        tabSelector = (HistorySelector) view.findViewById(R.id.history_tab_selector);
        tabSelector.setOnTabSelectListener(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag(this.getClass().getSimpleName())
                .withMessage("onCreateView")
                .log();

        // Requires an arguments Bundle; a missing IS_SYNCING key reads as false.
        this.isSyncing = this.getArguments().getBoolean(ExtraKeys.IS_SYNCING.name());

        if(!this.isLegal){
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

        if(!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)){
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("onCreateView has No Permission READ_CONTACTS ")
                    .log();
            return null;
        }

        View view;
        // Loader 1 is started only when the full history layout is used; the check is repeated in
        // reload and onTabSelected.
        if (PermissionUtils.isDefaultDialer(getActivity()) && PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CALL_LOG)) {
            view = inflater.inflate(R.layout.fragment_histories, container, false);
            bindHistoryViews(view);
            LoaderManager.getInstance(this).initLoader(1, null, this);
        } else {
            view = inflater.inflate(R.layout.fragment_histories_permission, container, false);
            bindTabOnly(view);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoaderManager.getInstance(this).destroyLoader(1);
    }
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case 1:
                loader = ContactsManager.getInstance().loadCallLogs(getCurrentCallType());
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onPause() {
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag("HistoriesFragment")
                .withMessage(" onPause")
                .log();
        super.onPause();
        // Runs only when both call-log permissions are held; each row's _id is collected, and the
        // cursor is closed after the loop.
        if(PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)) {
            List<Integer> callIds = new ArrayList<>();
            Cursor groupsCursor = ContactsManager.getInstance().getGroupCursor();
            if(groupsCursor!=null){
                groupsCursor.isFirst();
                // Rows without a readable _id are logged and skipped, so one bad row does not stop
                // the rest.
                while (groupsCursor.moveToNext()) {
                    try {
                        int id = groupsCursor.getInt(groupsCursor.getColumnIndexOrThrow("_id"));
                        callIds.add(id);
                    } catch (Exception e) {
                        LogBuilder.error()
                                .withPriority(Log.VERBOSE)
                                .withException("Exception", e)
                                .log();
                    }
                }
                groupsCursor.close();
            }

            // deleteGroups is called only when at least one id was collected.
            if(callIds.size() > 0) {
                //既読
                LogBuilder.debug()
                        .withPriority(Log.VERBOSE)
                        .withTag("HistoriesFragment")
                        .withMessage(" setCallLogIsRead")
                        .log();
                ContactsManager.getInstance().deleteGroups(callIds);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Reloads on becoming visible or on being hidden while isSyncing was true, then stores the
        // new visibility in isSyncing.
        if (visible || (this.isSyncing && !visible)) {
            this.reload();
        }
        this.isSyncing = visible;
    }

    @Override
    public void reload(){
        // tabSelector is null when onCreateView returned early, so there is nothing to refresh.
        if (this.tabSelector == null) return;
        this.tabSelector.refreshBackgrounds();
        // Loader 1 is restarted only when the full history layout was inflated and the
        // onCreateView condition still holds.
        if (this.historiesList != null && PermissionUtils.isDefaultDialer(getActivity()) && PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CALL_LOG)) {
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }

    /**
     * Returns null when there is no selector or the tab is not one of ALL, OUT_GOING or IN_COMING.
     */
    public CallTypeFilter getCurrentCallType() {
        if (this.tabSelector == null) return null;
        HistorySelector.Tab currentTab = this.tabSelector.getCurrentTab();

        switch (currentTab) {
            case ALL:
                return CallTypeFilter.All;
            case OUT_GOING:
                return CallTypeFilter.OUT_GOING;
            case IN_COMING:
                return CallTypeFilter.IN_COMING;
            default:
                return null;
        }
    }

    public void onHistoryLoadFinished(Loader loader, Cursor data) {
        // historiesList is non-null here because loader 1 is only started after bindHistoryViews
        // has run.
        switch (loader.getId()) {
            case 1:
                this.historiesList.setCursorAndTab(data, tabSelector.getCurrentTab());
                this.historiesList.setEmptyView(
                        this.getView().findViewById(android.R.id.empty)
                );
                break;
        }
        // Forces another load after each result while isSyncing is true.
        if(this.isSyncing){
            loader.forceLoad();
        }
    }

    @Override
    public void onNumberTap(String number) {
        IntentLauncher.openDialer(getActivity(), number);
    }

    @Override
    public void onTabSelected(HistorySelector.Tab currentTab) {
        // A tab change reruns loader 1, whose onCreateLoader reads the newly selected tab.
        if (this.historiesList != null && PermissionUtils.isDefaultDialer(getActivity()) && PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CALL_LOG)) {
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onHistoryLoadFinished(loader, (Cursor) data);
    }
}
