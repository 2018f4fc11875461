/*
 * Shows the device's contacts in a list with an index bar, loading them through three chained
 * cursor loaders and turning list actions into email, social-profile, phone, search and detail
 * actions. Loader 4 reads rows scoped by the selected account type and the settings mask, and
 * their contact ids go into dataIds. Loader 1 then loads the matching contacts, and loader 2 loads
 * the favorites among them; each loader starts only after the previous one delivers a new cursor.
 * The contact and favorites cursors are kept in fields so that toggling favorites only swaps the
 * adapter, and the favorites result also rebuilds the section index. Action callbacks detach the
 * list listener for 1500 ms, read the contact's rows, and then either launch an intent directly or
 * show a picker.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import account.AccountType;
import base.BaseFragment;
import app.data.ContactsManager;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;
import app.contact.ContactIndex;
import androidx.loader.content.Loader;
import account.model.ContactReader;
import account.model.DataReader;
import account.model.DataRow;
import account.model.EmailData;
import app.query.ContactQuery;
import app.query.ContactSelectionBuilder;
import tasks.BackgroundTasks;
import app.log.LogBuilder;
import app.log.StringUtils;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.DetailActivity;
import jp.ralnetro.android.smartphonebook.activity.SearchActivity;

/**
 * Acts as the loader callback for ids 1, 2 and 4, as the action listener of the contact list and
 * as the selection listener of the index bar; bindViews registers it on both views.
 */
public class ContactListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks,
        ContactsList.OnActionListener,
        IndexBar.OnIndexSelectListener {

    /**
     * onCreateView reads IS_SYNCING by its name() with getBoolean, so a missing key gives false.
     */
    public enum ArgumentKey {
        IS_SYNCING
    }

    private ContactsList contactsList = null;
    private IndexBar indexBar = null;

    /**
     * Last cursors delivered by each loader; handleLoadFinished compares a new result with these
     * by reference and ignores it when it is the same object.
     */
    private Cursor contactsCursor = null;
    private Cursor favoritesCursor = null;
    private Cursor dataCursor = null;
    /**
     * Maps kana sections to list positions for onIndexSelected; it is created in onCreateView and
     * rebuilt when the favorites load finishes.
     */
    private ContactIndex indexHelper = null;

    /**
     * Contact ids taken from the data loader; null until loader 4 first delivers, and after that
     * it always holds at least one entry.
     */
    private List dataIds = null;

    /**
     * While true, each new loader result triggers onContentChanged, and setSyncing uses the old
     * value to detect the end of a sync.
     */
    private boolean syncing = false;
    /**
     * When false, onCreateView removes this fragment instead of building a view.
     */
    private boolean attached = true;

    /**
     * Before loader 4 has delivered, dataIds is null and no contact-id restriction is added to the
     * query.
     */
    private ContactQuery buildContactFilter() {
        ContactQuery _query = ContactQuery.create();
        if (dataIds != null && dataIds.size() > 0) {
            _query.setContactIds(dataIds);
        }
        return _query;
    }

    private ContactSelectionBuilder buildListQuery() {
        ContactSelectionBuilder builder = ContactSelectionBuilder.create();
        AccountType _accountType = AccountType.All;

        // Values other than these three leave the scope at All.
        switch (BackgroundTasks.getInstance().getAccountType()) {
            case SHARE:
                _accountType = AccountType.Share;
                break;
            case PRIVATE:
                _accountType = AccountType.Private;
                break;
            case CUSTOMER:
                _accountType = AccountType.Customer;
                break;
        }
        // The chosen type's value is ANDed with the settings mask, so any bit the settings do not
        // enable is cleared before fromValue turns the result back into a type.
        builder.setAccountScope(AccountType.fromValue(_accountType.getValue() & getAccountSettings().getAccountMask()));
        builder.setExcludedAccounts(getAccountSettings().getExcludedAccounts());
        return builder;
    }

    private void bindViews(final View view) {
        if (view == null) {
            return;
        }

        // Registering this fragment here is what routes the list's action callbacks to the
        // handlers below.
        contactsList = (ContactsList) view.findViewById(R.id.contactList);
        contactsList.setOnActionListener(this);

        indexBar = (IndexBar) view.findViewById(R.id.indexBar);
        indexBar.setOnIndexSelectListener(this);

    }

    /**
     * When one list is empty the other is shown directly, so the choice dialog appears only when
     * both emails and social profiles exist; when both are empty, showItemDialog returns without
     * showing anything.
     */
    private void showChoiceDialog(final List email_list, final List social_list) {
        if (email_list.isEmpty()) {
            showItemDialog(social_list, true);
            return;
        }
        if (social_list.isEmpty()) {
            showItemDialog(email_list, false);
            return;
        }
        // Each choice entry carries its text as the subtitle with a null label, and the selection
        // handler compares against that subtitle.
        List<ItemPickerDialog.PickerItem> choice_data_items = new ArrayList<>();
        choice_data_items.add(new ItemPickerDialog.PickerItem(null, getString(R.string.item_dialog_title_mail_send)));
        choice_data_items.add(new ItemPickerDialog.PickerItem(null, getString(R.string.item_dialog_title_social_profile_link)));

        ItemPickerDialog dlg = new ItemPickerDialog();
        dlg.setItemsWithNames(getString(R.string.dialog_title_your_choice), choice_data_items);
        dlg.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(final ItemPickerDialog.PickerItem item) {
                // Any pick other than the mail entry opens the social list.
                if (item.getSubtitle().equals(getString(R.string.item_dialog_title_mail_send))) {
                    showItemDialog(email_list, false);
                } else {
                    showItemDialog(social_list, true);
                }
            }
        });
        dlg.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * With several items a picker is shown; with exactly one the action is launched at once, so a
     * contact with a single address opens the email composer without a dialog. The subtitle holds
     * the URL or the address, and for social items the label is passed along with it.
     */
    private void showItemDialog(final List iterate_data, final boolean social) {
        if (iterate_data.isEmpty()) {
            return;
        }
        if (iterate_data.size() > 1) {
            ItemPickerDialog dlg = new ItemPickerDialog();
            dlg.setItemsWithNames(getString(social ? R.string.dialog_title_choose_profile : R.string.dialog_title_choose_email), iterate_data);
            dlg.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(final ItemPickerDialog.PickerItem item) {
                    if (social) {
                        IntentLauncher.openSocialProfile(getActivity(), item.getLabel(), item.getSubtitle());
                    } else {
                        IntentLauncher.composeEmail(getActivity(), item.getSubtitle());
                    }
                }
            });
            dlg.show(getActivity().getSupportFragmentManager(), "");
        } else {
            if (social) {
                IntentLauncher.openSocialProfile(getActivity(), ((ItemPickerDialog.PickerItem) iterate_data.get(0)).getLabel(), ((ItemPickerDialog.PickerItem) iterate_data.get(0)).getSubtitle());
            } else {
                IntentLauncher.composeEmail(getActivity(), ((ItemPickerDialog.PickerItem) iterate_data.get(0)).getSubtitle());
            }
        }
    }

    /**
     * An empty or null data result stores the single id -1 so that a data-id filter is still
     * applied instead of being dropped. Rows are read from the first row, and the
     * cursor is left after the last row.
     */
    private void fillDataIds(Cursor dataCursor) {
        // A new list replaces the previous one on every data load, so ids from an earlier account
        // scope are not kept.
        dataIds = new ArrayList<Integer>();
        if (dataCursor == null || dataCursor.getCount() == 0) {
            dataIds.add(-1);
        } else {
            // Rewinding to before the first row makes the loop read every row, even if the cursor
            // was moved earlier.
            dataCursor.moveToPosition(-1);
            while (dataCursor.moveToNext()) {
                // One entry is added per data row, so a contact with several matching rows appears
                // more than once.
                dataIds.add(DataRow.getContactId(dataCursor));
            }
        }
    }

    @Override
    public void onGroupSelected(final Integer contactId) {
        // While the listener is detached, further list actions are dropped; the restore is posted
        // after 1500 ms on the calling thread's looper.
        contactsList.setOnActionListener(null);
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(ContactListFragment.this);
            }
        }, 1500);

        // Email rows with an empty address are skipped; each kept row becomes an item with its
        // label as label and its address as subtitle.
        Cursor emailCursor = ContactsManager.getInstance().getEmailRows(contactId);
        List<ItemPickerDialog.PickerItem> email_data_items = new ArrayList<>();
        String _address;
        String _type;
        if (emailCursor != null) {
            while (emailCursor.moveToNext()) {
                _address = EmailData.getAddress(emailCursor);
                _type = EmailData.getLabel(emailCursor);
                if (StringUtils.isNotEmpty(_address)) {
                    email_data_items.add(new ItemPickerDialog.PickerItem(_type, _address));
                }
            }
            // These cursors come straight from ContactsManager and not from a loader, so this
            // method closes them after reading.
            emailCursor.close();
        }

        Cursor socialCursor = ContactsManager.getInstance().getGroupMemberships(contactId);
        List<ItemPickerDialog.PickerItem> social_data_items = new ArrayList<>();
        String _url;
        String _title;
        if (socialCursor != null) {
            while (socialCursor.moveToNext()) {
                // An entry is kept only if its network reports itself available for this label and
                // its address is non-empty.
                if (ContactReader.readNetwork(socialCursor).isAvailable(getContext(), ContactReader.getLabel(socialCursor))) {
                    _title = ContactReader.getLabel(socialCursor);
                    _url = ContactReader.getAddress(socialCursor);
                    if (StringUtils.isNotEmpty(_url)) {
                        social_data_items.add(new ItemPickerDialog.PickerItem(_title, _url));
                    }
                }
            }
            socialCursor.close();
        }
        showChoiceDialog(email_data_items, social_data_items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag(this.getClass().getSimpleName())
                .withMessage("onCreateView")
                .log();
        // The fragment needs an arguments bundle; getBoolean is called on it directly.
        Bundle args = getArguments();
        syncing = args.getBoolean(ArgumentKey.IS_SYNCING.name());

        if (!attached) {
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("illegal case.")
                    .log();

            // Removing itself and returning null leaves the container without a view for this
            // fragment.
            FragmentTransaction fm = getParentFragmentManager().beginTransaction();
            fm.remove(ContactListFragment.this);
            fm.commit();
            return null;
        }

        // Without READ_CONTACTS no view is inflated, the view fields and indexHelper stay null,
        // and no loader is started.
        if (!PermissionUtils.hasPermissions(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(this.getClass().getSimpleName())
                    .withMessage("onCreateView has No Permission READ_CONTACTS ")
                    .log();
            return null;
        }

        View view = inflater.inflate(R.layout.contact_list, container, false);
        bindViews(view);
        // indexHelper is created before the first loader starts because the favorites result and
        // refreshContacts both use it.
        indexHelper = new ContactIndex();

        // LOAD ACTION: start with the data loader (id 4)
        LoaderManager.getInstance(ContactListFragment.this).initLoader(4, null, ContactListFragment.this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Before teardown, pending index work is cancelled and all three loaders are destroyed.
        if (indexHelper != null) {
            indexHelper.cancelPending();
        }
        LoaderManager lm = LoaderManager.getInstance(ContactListFragment.this);
        lm.destroyLoader(1);
        lm.destroyLoader(4);
        lm.destroyLoader(2);
        super.onDestroy();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader cursorLoaderResult = null;
        ContactQuery query = null;

        // Ids 2 and 1 both build their query from dataIds, so they run after loader 4 has filled
        // it; id 4 uses the account-scoped selection instead. Any other id returns null.
        switch (id) {
            case 2: // favorites
                query = buildContactFilter();
                // The favorites query is the same contact-id filter with setFavorite(TRUE), so
                // favorites stay limited to the same contacts.
                cursorLoaderResult = ContactsManager.getInstance().loadContactsWithPhoto(query.setFavorite(Boolean.TRUE));
                break;
            case 1: // contacts
                query = buildContactFilter();
                cursorLoaderResult = ContactsManager.getInstance().loadContactsWithPhoto(query);
                break;
            case 4: // data
                cursorLoaderResult = ContactsManager.getInstance().loadContactsBySelection(buildListQuery());
                break;
        }
        return cursorLoaderResult;
    }

    @Override
    public void onGroupLongSelected(final Integer contactId) {
        // This uses the same temporary detach as onGroupSelected; a long press offers only email
        // addresses, never social profiles.
        contactsList.setOnActionListener(null);
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(ContactListFragment.this);
            }
        }, 1500);

        Cursor emailCursor = ContactsManager.getInstance().getEmailRows(contactId);
        List<ItemPickerDialog.PickerItem> email_data_items = new ArrayList<>();
        String _address;
        String _type;
        if (emailCursor != null) {
            while (emailCursor.moveToNext()) {
                _address = EmailData.getAddress(emailCursor);
                _type = EmailData.getLabel(emailCursor);
                if (StringUtils.isNotEmpty(_address)) {
                    email_data_items.add(new ItemPickerDialog.PickerItem(_type, _address));
                }
            }
            emailCursor.close();
        }
        showItemDialog(email_data_items, false);
    }

    /**
     * Nothing is released here; the cursor fields keep their last references.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onFavoriteSelected() {
        // Switching to favorites only swaps in the cached cursor; no loader is restarted.
        contactsList.setAdapter(favoritesCursor);
    }

    @Override
    public void setSyncing(boolean syncing) {
        // && binds tighter than ||, so a refresh runs whenever the new value is true, and also
        // when a sync ends (true to false); false to false does nothing. The field is written
        // after the check because the check needs the old value.
        if (syncing || this.syncing && !syncing) {
            refreshContacts();
        }
        this.syncing = syncing;
    }

    @Override
    public void refreshContacts() {
        // Restarting loader 4 reruns the whole chain, since its result restarts loader 1 and that
        // result restarts loader 2.
        indexHelper.cancelPending();
        LoaderManager.getInstance(ContactListFragment.this).restartLoader(4, null, ContactListFragment.this);
        indexBar.clearSelection();
    }

    @Override
    public void onFavoriteCleared() {
        contactsList.setAdapter(contactsCursor);
    }

    @Override
    public void onSearchSelected() {
        Intent i = new Intent(ContactListFragment.this.getActivity(), SearchActivity.class);
        ContactListFragment.this.getActivity().startActivity(i);
    }

    @Override
    public void onIndexSelected(StringUtils.KanaCharClass section) {
        // A section with no position yields null, and the list stays where it is.
        Integer position = indexHelper.getSectionPosition(section);
        if (position != null) {
            contactsList.setSelection(position);
        }
    }

    @Override
    public void openDetail(final Integer contactId) {
        contactsList.setOnActionListener(null);
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(ContactListFragment.this);
            }
        }, 1500);

        // The contact id is passed as an Integer under the CONTACT_ID extra.
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("CONTACT_ID", contactId);
        startActivity(intent);
    }

    public void handleLoadFinished(Loader loader, Cursor cursor) {
        switch (loader.getId()) {
            case 2: // favorites
                LogBuilder.debug()
                        .withPriority(Log.VERBOSE)
                        .withTag(this.getClass().getSimpleName())
                        .withMessage("### onLoadFinished LOADER_FAVORITES")
                        .log();
                // A null cursor, or the same cursor object as before, returns early, which also
                // skips the onContentChanged call at the end.
                if (cursor == null || favoritesCursor == cursor) {
                    LogBuilder.debug()
                            .withPriority(Log.VERBOSE)
                            .withTag(this.getClass().getSimpleName())
                            .withMessage("### LOADER_FAVORITES Same Data !!")
                            .log();
                    return;
                }
                favoritesCursor = cursor;

                // The adapter is swapped only while favorites are selected; otherwise the cursor
                // is only cached for onFavoriteSelected.
                if (indexBar.getFavoriteSelected()) {
                    contactsList.setAdapter(favoritesCursor);
                    contactsList.setEmptyView(getView().findViewById(android.R.id.empty));
                }
                // The index is rebuilt from the contact-id filter and not from the favorites
                // cursor, and only in this case, so it is refreshed once per completed chain.
                indexHelper.loadContacts(buildContactFilter());    //まず全件Indexを作成
                break;
            case 1: // contacts
                LogBuilder.debug()
                        .withPriority(Log.VERBOSE)
                        .withTag(this.getClass().getSimpleName())
                        .withMessage("### onLoadFinished LOADER_CONTACTS")
                        .log();
                if (cursor == null || contactsCursor == cursor) {
                    LogBuilder.debug()
                            .withPriority(Log.VERBOSE)
                            .withTag(this.getClass().getSimpleName())
                            .withMessage("### LOADER_CONTACTS Same Data !!")
                            .log();
                    return;
                }
                contactsCursor = cursor;

                // This mirrors the favorites case: the list shows this cursor only while favorites
                // are not selected.
                if (!indexBar.getFavoriteSelected()) {
                    contactsList.setAdapter(contactsCursor);
                    contactsList.setEmptyView(getView().findViewById(android.R.id.empty));
                }
                // initLoader is used on the first delivery and restartLoader afterwards, because
                // initLoader on an existing loader would reuse it and not rerun the query with the
                // current dataIds.
                if (LoaderManager.getInstance(ContactListFragment.this).getLoader(2) == null) {
                    LoaderManager.getInstance(ContactListFragment.this)
                            .initLoader(2, null, ContactListFragment.this);
                } else {
                    LoaderManager.getInstance(ContactListFragment.this)
                            .restartLoader(2, null, ContactListFragment.this);
                }
                break;
            case 4: // data
                LogBuilder.debug()
                        .withPriority(Log.VERBOSE)
                        .withTag(this.getClass().getSimpleName())
                        .withMessage("### onLoadFinished LOADER_DATA")
                        .log();
                if (cursor == null || dataCursor == cursor) {
                    LogBuilder.debug()
                            .withPriority(Log.VERBOSE)
                            .withTag(this.getClass().getSimpleName())
                            .withMessage("### LOADER_DATA Same Data !!")
                            .log();
                    return;
                }
                dataCursor = cursor;
                // dataIds must be filled before loader 1 is created or restarted, because
                // onCreateLoader reads it through buildContactFilter.
                fillDataIds(dataCursor);

                if (LoaderManager.getInstance(ContactListFragment.this).getLoader(1) == null) {
                    LoaderManager.getInstance(ContactListFragment.this)
                            .initLoader(1, null, ContactListFragment.this);
                } else {
                    LoaderManager.getInstance(ContactListFragment.this)
                            .restartLoader(1, null, ContactListFragment.this);
                }
                break;
        }
        // While syncing, the loader that just delivered is told its content changed, which makes
        // it load again.
        if (syncing) {
            loader.onContentChanged();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback types are bridged here by casting the result to Cursor.
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onPhoneSelected(final Integer contactId) {
        contactsList.setOnActionListener(null);
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                contactsList.setOnActionListener(ContactListFragment.this);
            }
        }, 1500);

        // Phone rows with an empty number are dropped; the label and number become the item's
        // label and subtitle.
        Cursor cursorPhone = ContactsManager.getInstance().getPhoneRows(contactId);
        List<ItemPickerDialog.PickerItem> tel_data_items = new ArrayList<>();
        String _number;
        String _type;
        if (cursorPhone != null) {
            while (cursorPhone.moveToNext()) {
                _number = DataReader.getNumber(cursorPhone);
                _type = DataReader.getLabel(cursorPhone);
                if (StringUtils.isNotEmpty(_number)) {
                    tel_data_items.add(new ItemPickerDialog.PickerItem(_type, _number));
                }
            }
            cursorPhone.close();
        }
        // With no usable number nothing happens; several numbers show a picker, and a single
        // number opens the dialer at once.
        if (tel_data_items.isEmpty()) {
            // nop
        } else {
            if (tel_data_items.size() > 1) {
                ItemPickerDialog dlg = new ItemPickerDialog();
                dlg.setItemsWithReplacement(getString(R.string.dialog_title_choose_phone), tel_data_items, "-", "");
                dlg.setOnItemSelectListener(new ItemPickerDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(final ItemPickerDialog.PickerItem item) {
                        IntentLauncher.openDialer(ContactListFragment.this.getActivity(), item.getSubtitle());
                    }
                });
                dlg.show(getActivity().getSupportFragmentManager(), "");
            } else {
                IntentLauncher.openDialer(getActivity(), tel_data_items.get(0).getSubtitle());
            }
        }
    }
}
