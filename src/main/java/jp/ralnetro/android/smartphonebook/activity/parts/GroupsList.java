/*
 * Binds a groups cursor to rows through the inner GroupsAdapter. For each row it asks
 * ContactsManager for a member count, filtered by the contact kind that countedType picks from the
 * list type or else from the book BackgroundTasks holds. A tap reads the id, title and account
 * from the tapped cursor row and passes them to one ActionListener.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.AccountType;
import account.model.GroupColumns;
import account.model.StringPair;

import app.data.ContactsManager;
import tasks.BackgroundTasks;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnetro.android.smartphonebook.R;

/**
 * Group list over a groups cursor (GroupColumns columns), where rows with a negative id stand for
 * the contacts of an account that are in no group. Each row shows the title, the account and the
 * number of members of the kind that the list type (or else the book shown) counts; a tap hands
 * the group to the listener.
 */
public class GroupsList extends ListView implements AdapterView.OnItemClickListener {

    public interface ActionListener {
        void onGroupSelected(Integer groupId, String groupName, String accountName, String accountType);
    }

    public enum ListType {
        SELECT(null),
        ENROLLMENT_DEVICE(AccountType.Device),
        ENROLLMENT_PRIVATE(AccountType.Private),
        ENROLLMENT_SHARE(AccountType.Share),
        ENROLLMENT_CUSTOMER(AccountType.Customer);

        /**
         * The contact kind this list type counts; it is null for SELECT, which leaves the choice
         * to the book shown.
         */
        private final AccountType contactType;

        ListType(AccountType contactType) {
            this.contactType = contactType;
        }
    }

    private ActionListener actionListener = null;
    /**
     * A null type behaves like SELECT in countedType.
     */
    private ListType listType = null;

    public GroupsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public void setOnActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    /** Shows the rows of the cursor; the cursor stays the caller's (it is not closed here). */
    public void setAdapter(Cursor cursor) {
        if (getAdapter() == null) {
            setAdapter(new GroupsAdapter(getContext(), cursor));
        } else {
            ((GroupsAdapter) getAdapter()).swapCursor(cursor);
        }
    }

    /**
     * For example, ENROLLMENT_SHARE counts Share whatever book is shown; SELECT or no type counts
     * Private with the PRIVATE book, and All with DEVICE or any book not listed.
     */
    private AccountType countedType() {
        if (listType != null && listType.contactType != null) {
            return listType.contactType;
        }
        // The book is BackgroundTasks's AccountType, a different enum from the account.AccountType
        // returned here, so each case maps across by name.
        switch (BackgroundTasks.getInstance().getAccountType()) {
            case PRIVATE:
                return AccountType.Private;
            case SHARE:
                return AccountType.Share;
            case CUSTOMER:
                return AccountType.Customer;
            default:
                return AccountType.All;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter's item is the cursor moved to this position, so the values are read from
        // the tapped row rather than from the id argument.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (actionListener != null && cursor != null) {
            // The id passed on may be negative for an account's rows of contacts in no group.
            actionListener.onGroupSelected(GroupColumns.readId(cursor), GroupColumns.getTitle(cursor),
                    GroupColumns.getAccountName(cursor), GroupColumns.getAccountType(cursor));
        }
    }

    private class GroupsAdapter extends CursorAdapter {

        GroupsAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_group_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String accountName = GroupColumns.getAccountName(cursor);
            // The count is queried every time a row is bound, so it follows the current book and
            // list type whenever rows are redrawn.
            int count = ContactsManager.getInstance().countContacts(GroupColumns.readId(cursor),
                    new StringPair(accountName, GroupColumns.getAccountType(cursor)), countedType());
            ((TextView) view.findViewById(R.id.list_group_name)).setText(GroupColumns.getTitle(cursor));
            ((TextView) view.findViewById(R.id.list_group_account)).setText(accountName);
            ((TextView) view.findViewById(R.id.list_group_count)).setText(String.valueOf(count));
        }
    }
}
