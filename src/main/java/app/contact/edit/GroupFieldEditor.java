/*
 * Edits a raw contact's group memberships as one row in the editor. The constructor loads the
 * account's groups into groupsById, preselects the group read from the contact cursor, and
 * attaches a row whose summary lists the checked group titles. The open button shows a picker that
 * writes checked states back into selectedGroups, which validate, hasChanges and saveData then
 * read. saveData turns the selection into delete-then-insert membership operations and, for
 * accounts whose name ends in the checked address suffix, also inserts the account's default
 * group. The static helpers give the same account-group handling to callers that have no editor
 * instance.
 */
package app.contact.edit;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.model.ContactsUtil;
import account.model.DataRow;
import account.model.GroupColumns;
import account.model.StringPair;
import account.AccountType;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.contacts2.ConfirmDialogFragment;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.query.ContactQueryBuilder;
import jp.ralnetro.android.smartphonebook.R;

public class GroupFieldEditor extends ContactEditorBase implements View.OnClickListener {

    private AccountType accountType;
    private StringPair account;
    private LinearLayout container;

    private LinearLayout rowLayout;
    private TextView summaryText;

    /**
     * Group id to GroupColumns for the groups the query returned. The picker, summary, validate
     * and hasChanges ignore any selected id that is not found here.
     */
    private SparseArray groupsById;
    /**
     * Group id to checked state. Unchecking in the picker stores false instead of removing the
     * key, so every loop over it has to test the value as well as the key.
     */
    private SparseBooleanArray selectedGroups;

    /**
     * Id of the account's default group, or 0 when the account has no such group or lacks the
     * address suffix. saveData adds this group separately, and it is kept out of the visible
     * selection.
     */
    private Integer accountGroupId;
    /**
     * Value read from the contact cursor by DataRow.readRawGroupId. applyData uses it as the raw
     * contact id for its delete, and does nothing while it is null or not positive.
     */
    private Integer rawGroupId;

    public GroupFieldEditor(BaseActivity baseActivity, AccountType accountType,
                            Cursor rawContactCursor, StringPair account, LinearLayout linearLayout) {

        super(baseActivity);
        this.activity = baseActivity;
        this.accountType = accountType;
        this.account = account;
        this.container = linearLayout;

        // Starts at 0 so that selectCursorGroup can compare against it even for accounts that skip
        // the lookup below.
        accountGroupId = 0;

        // Get the groups of this contact's account
        ContactQueryBuilder qb = ContactQueryBuilder.create( );
        qb.setAccountScope(accountType);
        qb.setRequiresSync4(true);
        List<StringPair> accounts = new ArrayList<>();
        accounts.add(account);

        qb.setAccounts(accounts);
        // Suffix accounts ask the query to leave out the my-contacts group, which
        // findAccountGroupId fetches on its own.
        if (account.getFirst().endsWith("@gmail.com")) {
            qb.setExcludeMyContacts(true);
        }

        // Keyed by group id and limited to this one account and the scope of accountType.
        groupsById = ContactsManager.getInstance( ).getGroups(qb);
        selectedGroups = new SparseBooleanArray();

        if (account.getFirst().endsWith("@gmail.com")) {
            accountGroupId = findAccountGroupId(account);
        }

        // Order matters here. groupsById and selectedGroups must exist first, and inflateLayout
        // must set summaryText before selectCursorGroup calls updateSummary.
        inflateLayout( );
        selectCursorGroup(rawContactCursor);
    }

    /**
     * Static counterpart of the account-group part of saveData. It looks up the account group for
     * any account, with no suffix check. When a group is found, it deletes all of the contact's
     * current memberships and inserts only that group, so other groups are not re-added.
     */
    public static SaveResult saveGroupMembership(ContactBatch contactBatch, Integer rawContactId,
                                                 StringPair account) {

        Integer accountGroupId = findAccountGroupId(account);

        // No account group to join
        if (accountGroupId <= 0)
            return SaveResult.SUCCESS;

        // If raw contact exists, delete all existing membership rows
        if (rawContactId != null && rawContactId > 0)
            contactBatch.add(ContentProviderOperation.newDelete(DataRow.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + " = ? AND " +
                            Data.MIMETYPE + " = ?",
                            new String[] { rawContactId.toString(),
                                           GroupMembership.CONTENT_ITEM_TYPE })
                    .build( ));

        // Choose a builder for this operation
        ContentProviderOperation.Builder builder;
        // An existing contact gets its id directly. For a new contact, the id is a back reference
        // to the result of operation 0 in the applied batch, so the raw contact insert must be the
        // batch's first operation.
        if (rawContactId != null && rawContactId > 0) {
            builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        else {
            builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0);
        }

        builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
               .withValue(GroupMembership.GROUP_ROW_ID, accountGroupId);
        contactBatch.add(builder.build( ));

        return SaveResult.SUCCESS;
    }

    /**
     * Returns true only when the account name has the suffix and the cursor row's group id equals
     * the account group. For example, group 7 with account group 7 gives true, and group 8 gives
     * false. The account group is queried again on every call.
     */
    public static boolean matchesAccountGroup(Cursor groupMembershipCursor, StringPair account) {

        Integer groupId = ContactsUtil.getGroupId(groupMembershipCursor);
        if (!account.getFirst().endsWith("@gmail.com"))
            return false;
        else if (groupId.equals(findAccountGroupId(account)))
            return true;
        else
            return false;
    }

    /**
     * Builds the dialog from every known non-Share group and edits a copy of their checked states.
     * The copy reaches selectedGroups only when Apply is pressed, so Cancel leaves the selection
     * unchanged.
     */
    private void showGroupPicker( ) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.assign_group_title);

        final List<String> labels = new ArrayList<>();
        final List<Boolean> wasSelected = new ArrayList<>();
        // Maps list position to group id, appended in increasing position order. For example,
        // groups 3 (Share), 5 and 9 give 0→5 and 1→9.
        final SparseIntArray positions = new SparseIntArray();

        for (int i = 0; i < groupsById.size( ); i++) {
            Integer key = groupsById.keyAt(i);
            GroupColumns groupColumns = (GroupColumns)groupsById.get(key);
            if (groupColumns == null)
                continue;

            AccountType accountType = groupColumns.getAccountType( );
            if (accountType.equals(AccountType.Share))
                continue;

            positions.append(labels.size( ), groupColumns.getId( ));
            labels.add(groupColumns.getTitle( ));
            // Ids that are absent from selectedGroups read as false here.
            wasSelected.add(selectedGroups.get(groupColumns.getId( )));
        }

        // When every group was skipped, a notice is shown instead of an empty list.
        if (wasSelected.size( ) == 0) {
            final ConfirmDialogFragment promptDialog = new ConfirmDialogFragment( );
            promptDialog.setOkOnlyArgs(activity.getString(R.string.assign_group_title),
                                       activity.getString(R.string.no_groups_msg),
                                       new ConfirmDialogFragment.OkOnlyListener( ) {
                                           @Override
                                           public void onOk( ) { }
                                       });

            promptDialog.show(activity.getSupportFragmentManager( ), "");
            return;
        }

        final boolean selected[] = new boolean[wasSelected.size( )];
        // A single-choice list can preselect only one row, so the last checked row is used; -1
        // shows no row checked.
        int lastSelectedIndex = -1;
        for (int i = 0; i < wasSelected.size( ); i++) {
            selected[i] = wasSelected.get(i);
            if (selected[i])
                lastSelectedIndex = i;
        }

        // Customer accounts allow one group: each tap clears the array and checks only the tapped
        // row. All other account types get a multi-choice list whose rows toggle independently.
        if (accountType.equals(AccountType.Customer)) {
            builder.setSingleChoiceItems(labels.toArray(new String[labels.size( )]), lastSelectedIndex,
                             new DialogInterface.OnClickListener( ) {

                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     Arrays.fill(selected, false);
                                     selected[which] = true;
                                 }
                             });
        }
        else {
            builder.setMultiChoiceItems(labels.toArray(new String[labels.size( )]), selected,
                             new DialogInterface.OnMultiChoiceClickListener( ) {

                @Override
                public void onClick(DialogInterface dialogInterface, int which, boolean b) {
                    selected[which] = b;
                }
            });
        }

        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener( ) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes the state of every listed group, true or false, so groups unchecked here
                // remain in selectedGroups as false entries.
                for (int i = 0; i < selected.length; i++) {
                    int groupId = positions.get(i);
                    selectedGroups.put(groupId, selected[i]);
                }
                updateSummary( );
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create( ).show( );
    }

    /**
     * Joins the titles of checked, known, non-Share groups with commas and no spaces, in ascending
     * group id order. For example, ids 4 "Work" and 2 "Family" give "Family,Work". An empty
     * selection clears the text.
     */
    private void updateSummary( ) {

        StringBuilder summary = new StringBuilder( );

        for (int i = 0; i < selectedGroups.size( ); i++) {
            Integer groupId = selectedGroups.keyAt(i);
            if (!selectedGroups.get(groupId))
                continue;

            GroupColumns groupColumns = (GroupColumns)groupsById.get(selectedGroups.keyAt(i));
            if (groupColumns == null)
                continue;

            AccountType accountType = groupColumns.getAccountType( );
            if (accountType.equals(AccountType.Share))
                continue;

            String name = groupColumns.getTitle( );
            if (summary.length( ) > 0)
                summary.append(",");
            summary.append(name);
        }

        summaryText.setText(summary.toString( ));
    }

    /**
     * Queries the account's groups with scope Device, limited to my-contacts, and returns the id
     * of the first entry in key order. Returns 0 when the query finds nothing or that entry is
     * null.
     */
    private static Integer findAccountGroupId(StringPair account) {

        Integer accountGroupId = 0;

        // Look up the account's My Contacts group
        ContactQueryBuilder qb = ContactQueryBuilder.create( );
        qb.setAccountScope(AccountType.Device);
        List<StringPair> accounts = new ArrayList<>( );
        accounts.add(account);

        qb.setAccounts(accounts);
        qb.setMyContactsOnly(true);

        SparseArray groupsById = ContactsManager.getInstance( ).getGroups(qb);
        if (groupsById.size( ) == 0)
            return accountGroupId;

        Integer key = groupsById.keyAt(0);
        GroupColumns groupColumns = (GroupColumns)groupsById.get(key);
        if (groupColumns == null)
            return accountGroupId;

        return groupColumns.getId( );
    }

    // Inflate the group row and attach it to the container
    private void inflateLayout( ) {

        LayoutInflater layoutInflater =
            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.row_edit_group, null);

        rowLayout = (LinearLayout)view.findViewById(R.id.group_row);
        summaryText = (TextView)view.findViewById(R.id.summary_text);

        view.findViewById(R.id.open_button).setOnClickListener(this);
        view.findViewById(R.id.close_button).setOnClickListener(this);

        // Customer accounts cannot remove this row. INVISIBLE rather than GONE keeps the button's
        // space in the layout.
        if (accountType.equals(AccountType.Customer))
            view.findViewById(R.id.close_button).setVisibility(View.INVISIBLE);

        container.setVisibility(View.VISIBLE);
        container.addView(view);
    }

    // Remove the existing membership rows of the loaded raw contact
    @Override
    public void applyData(ContactBatch batch) {

        // Nothing is queued until selectCursorGroup has stored a positive value.
        if (rawGroupId == null || rawGroupId <= 0)
            return;

        batch.add(ContentProviderOperation.newDelete(DataRow.CONTENT_URI)
                .withSelection(Data.RAW_CONTACT_ID + " = ? AND " +
                        Data.MIMETYPE + " = ?",
                        new String[] { rawGroupId.toString(), GroupMembership.CONTENT_ITEM_TYPE })
                .build( ));
    }

    /**
     * Deletes all membership rows of an existing raw contact, then adds the account group, then
     * each checked group. For suffix accounts with no account group, only the account group insert
     * is skipped.
     */
    @Override
    public SaveResult saveData(ContactBatch contactBatch, Integer rawContactId) {

        saveFields( );

        // Delete all existing memberships and re-add the selected ones
        if (rawContactId != null && rawContactId > 0) {
            contactBatch.add(ContentProviderOperation.newDelete(DataRow.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + " = ? AND " +
                            Data.MIMETYPE + " = ?",
                            new String[] { rawContactId.toString(),
                                           GroupMembership.CONTENT_ITEM_TYPE })
                    .build( ));
        }

        // The account group never appears in selectedGroups, so it is inserted here to keep it
        // attached after the delete above.
        if (account.getFirst().endsWith("@gmail.com") && accountGroupId > 0) {

            ContentProviderOperation.Builder builder;
            if (rawContactId != null && rawContactId > 0) {
                builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId);
            }
            else {
                builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0);
            }

            builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                   .withValue(GroupMembership.GROUP_ROW_ID, accountGroupId);
            contactBatch.add(builder.build( ));
        }

        for (int i = 0; i < selectedGroups.size( ); i++) {

            Integer groupId = selectedGroups.keyAt(i);
            // Skips the false entries left by the picker and any non-positive ids.
            if (groupId <= 0 || !selectedGroups.get(groupId))
                continue;

            // Same id choice as above: the direct id for an existing contact, or a back reference
            // to operation 0 for a new one.
            ContentProviderOperation.Builder builder;
            if (rawContactId != null && rawContactId > 0) {
                builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId);
            }
            else {
                builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0);
            }

            builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                   .withValue(GroupMembership.GROUP_ROW_ID, groupId);
            contactBatch.add(builder.build( ));
        }

        return SaveResult.SUCCESS;
    }

    @Override
    public SaveResult validate(List validationErrors, boolean isNewRecord) {

        // A checked group counts only if it is in groupsById, ContactsUtil.isGroupInList accepts
        // it against the error list, and its type is Private or Customer. If no group counts,
        // appendDefaultGroup is called. The result is always SUCCESS.
        boolean hasGroup = false;
        for (int i = 0; i < selectedGroups.size( ); i++) {

            int groupId = selectedGroups.keyAt(i);
            if (!selectedGroups.get(groupId))
                continue;

            GroupColumns groupColumns = (GroupColumns)groupsById.get(groupId);
            if (groupColumns == null)
                continue;
            if (!ContactsUtil.isGroupInList(validationErrors, groupColumns))
                continue;

            AccountType accountType = groupColumns.getAccountType( );
            if (accountType.equals(AccountType.Private) || accountType.equals(AccountType.Customer))
                hasGroup = true;
        }

        if (!hasGroup)
            ContactsUtil.appendDefaultGroup(validationErrors, accountType);
        return SaveResult.SUCCESS;
    }

    @Override
    public boolean hasChanges( ) {

        // Returns true as soon as any checked group is found in groupsById, so a contact loaded
        // with a group already counts as changed.
        for (int i = 0; i < selectedGroups.size( ); i++) {
            int groupId = selectedGroups.keyAt(i);
            if (selectedGroups.get(groupId)) {
                GroupColumns groupColumns = (GroupColumns)groupsById.get(groupId);
                if (groupColumns != null)
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void detach( ) {

        // Hides the container without checking whether other rows remain in it.
        container.removeView(rowLayout);
        container.setVisibility(View.GONE);
        super.detach( );
    }

    /**
     * Has no direct database row to remove; membership changes go only through the batch.
     */
    @Override
    public void deleteRecord(boolean isUserProfile) { }
    @Override
    public void writeRecord(boolean isUserProfile, Integer rawContactId) {
        // Only calls saveFields; memberships are written through saveData's batch, not here.
        saveFields( );
    }

     // Interface definition

    @Override
    public void onClick(View v) {
        int id = v.getId( );
        switch (id) {
            // The open button shows the picker, and the close button removes this row.
            case R.id.open_button:
                showGroupPicker( );
                break;
            case R.id.close_button:
                detach( );
                break;
            default:
                break;
        }
    }

    // Specific implementation

    public void selectCursorGroup(Cursor orContactGroupCursor) {

        // A cursor row for the account group is ignored, so that group never shows as checked. Any
        // other group is marked checked, the cursor's raw group value is kept for applyData, and
        // the summary is refreshed. Integer.equals compares values, so large boxed ids still
        // match.
        Integer groupId = ContactsUtil.getGroupId(orContactGroupCursor);
        if (accountGroupId.equals(groupId))
            return;

        selectedGroups.put(groupId, true);
        rawGroupId = DataRow.readRawGroupId(orContactGroupCursor);
        updateSummary( );
    }

    public void removeSelf( ) {
        detach( );
    }

    public void scrollToSelf(final ScrollView scrollView) {

        // Posting to the main looper defers the scroll to a later main-thread turn, after pending
        // layout of a just-added row, so container.getTop reflects the row's place.
        new Handler(Looper.getMainLooper( )).post(new Runnable( ) {

            @Override
            public void run( ) {
                scrollView.smoothScrollTo(0, container.getTop( ));
            }
        });
    }
}
