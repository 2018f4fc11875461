/*
 * Shows a checkable list of contact groups from a cursor and reports each tap to a
 * GroupActionListener, with the group's ID, title, account and new state. setAdapter(Cursor) walks
 * the cursor to rebuild itemIds and selectedCount and adds GroupItem entries to itemMap, which
 * persists across reloads so check state survives; it then installs or swaps the GroupsAdapter.
 * bindView works out each group's icon on first bind, from a fixed account-type string or from the
 * account authenticator's icon, and caches it on the item. Taps, selectAll and clearSelection
 * change checked state, which getSelectedItem and hasChanges read from every item in itemMap.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.GroupColumns;

import app.log.LogBuilder;
import app.log.StringUtils;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;

/**
 * Registers itself as the item click listener; setAdapter(Cursor) must be called before taps or
 * the count methods are used.
 */
public class SelectGroupsList extends ListView implements AdapterView.OnItemClickListener{

    /**
     * Tag
     */
    private static final String TAG = "SelectGroupsList";
    /**
     * Context
     */
    private Context context;

    /**
     * Group Action Listener
     */
    private GroupActionListener actionListener = null;
    /**
     * View Holder
     */
    private static class GroupViewHolder {
        private ImageView iconView;
        /**
         * The nameView tag holds the bound group ID, which onItemClick reads back.
         */
        private TextView nameView;
        private TextView accountView;
        private CheckBox checkBox;
    }
    /**
     * Group Item
     */
    private static class GroupItem {

        /**
         * The icon is resolved in bindView on the first bind and reused for later binds.
         */
        private Drawable icon = null;
        private String name = "";
        private String accountName = "";
        private String accountType = "";
        private Boolean checked = false;
    }
    /**
     * Item MAP
     */
    private SparseArray itemMap = null;
    /**
     * Item ID List
     */
    private ArrayList itemIds = null;

    /**
     * Selected Count
     */
    private int selectedCount = 0;
    /**
     * Constructor
     * @param context Context
     * @param atts AttributeSet
     */
    public SelectGroupsList(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;

        // Init Listeners
        initListeners();
    }
    /**
     * Init Listeners
     */
    private void initListeners(){

        // Click
        this.setOnItemClickListener(this);
    }
    /**
     * Is checked item empty
     * @return Result
     */
    public boolean hasCheckedItems(){
        // selectedCount is rebuilt from the last loaded cursor and adjusted by taps, selectAll and
        // clearSelection.
        return selectedCount != 0;
    }
    /**
     * Is not selected item empty
     * @return Result
     */
    public boolean hasUnselectedItems(){
        // Needs itemIds, so it is valid only after setAdapter(Cursor).
        return selectedCount != itemIds.size();
    }

    /**
     * Get Selected data
     * @return Is there new groups
     */
    public boolean hasChanges(){

        // If any item is checked, a change exists
        for(int i = 0; i < itemMap.size(); i++){

            // Get Item
            int key = itemMap.keyAt(i);
            // Any checked group counts as a change, including one kept in itemMap from an earlier
            // load that is not in the current cursor; itemMap must already exist.
            GroupItem item = (GroupItem) itemMap.get(key);
            if(item.checked){
                return true;
            }
        }

        return false;
    }
    /**
     * Clear all selections
     */
    public void clearSelection(){

        // Reset count
        selectedCount = 0;

        // Loop
        for(Integer id : (ArrayList<Integer>)itemIds){

            // Get item
            GroupItem item = (GroupItem) itemMap.get(id);

            // Check item
            if(item == null){
                continue;
            }else{
                // Clear
                if(item.checked){
                    // Only groups in the current cursor are cleared; groups remembered from
                    // earlier loads keep their state, so hasChanges and getSelectedItem can still
                    // report them.
                    item.checked = false;
                }
            }
        }

        // Get Adapter
        GroupsAdapter adapter = (GroupsAdapter) this.getAdapter();

        // Update Adapter
        if(adapter != null){
            // Redraws the rows so their checkboxes follow the new state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Select all
     */
    public void selectAll(){

        // Count up
        selectedCount = itemIds.size();

        // Loop
        for(Integer id : (ArrayList<Integer>)itemIds){

            // Get item
            GroupItem item = (GroupItem) itemMap.get(id);

            // Check item
            if(item == null){
                continue;
            }else{
                // Select
                if(!item.checked){
                    // The count was set to the row count before the loop; every ID in itemIds has
                    // an item, because setAdapter creates one for every row.
                    item.checked = true;
                }
            }
        }

        // Get Adapter
        GroupsAdapter adapter = (GroupsAdapter) this.getAdapter();

        // Update Adapter
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Get Group Holder
        GroupViewHolder holder = (GroupViewHolder) view.getTag();

        // Get Item
        Integer gID = (Integer)holder.nameView.getTag();
        // Finds the group by the ID tag that bindView stored on the row's name view.
        GroupItem item = (GroupItem) itemMap.get(gID);
        if (item == null){
            return;
        }

        // Debug log
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag("UI")
                .withMessage("List Tap")
                .withValue("id", gID)
                .withKeyValue("name", item.name)
                .log();

        // Toggles both the checkbox and the item state, moving selectedCount by one.
        if(holder.checkBox.isChecked()){
            holder.checkBox.setChecked(false);
            item.checked = false;
            selectedCount--;
        }else{
            holder.checkBox.setChecked(true);
            item.checked = true;
            selectedCount++;
        }

        // Call Action Listener
        if(actionListener != null){
            // Passes the name and account data as well, so the listener does not need to query the
            // group.
            actionListener.onAction(gID, item.name, item.accountName, item.accountType, item.checked);
        }
    }

    /**
     * Set Adapter
     * @param cursor Cursor
     */
    public void setAdapter(Cursor cursor){

        // Clear id list and count of the loaded item
        selectedCount = 0;
        // itemIds and the count describe only the new cursor, while itemMap is kept so earlier
        // check states carry over.
        itemIds = new ArrayList();

        // Reset state
        selectedCount = 0;

        // Check map exists
        if(itemMap == null) {
            itemMap = new SparseArray();
        }
        // Update data
        cursor.moveToPosition(-1);
        // Rewinding to -1 first makes the loop start at the first row.
        while (cursor.moveToNext()) {

            // Get ID
            Integer gID = GroupColumns.readId(cursor);
            itemIds.add(gID);

            // Check item exists
            GroupItem item = (GroupItem) itemMap.get(gID);
            // Only an unseen ID reads its title and account; an existing item keeps its stored
            // values and checked state.
            if(item == null){

                // Create
                item = new GroupItem();

                // Save Name
                item.name = GroupColumns.getTitle(cursor);
                item.accountName = GroupColumns.getAccountName(cursor);
                item.accountType = GroupColumns.getAccountType(cursor);

                // Save insert
                itemMap.append(gID, item);

                // Debug log
                LogBuilder.debug()
                        .withPriority(Log.VERBOSE)
                        .withTag(TAG)
                        .withValue("mItemMap add ID", gID)
                        .log();
            }
            // Update check count
            if(item.checked){
                // New items start unchecked, so this counts only carried-over checks; for example,
                // reloading groups 1, 2 and 3 with only 2 checked before gives 1.
                selectedCount++;
            }
        }
        // Move position
        cursor.moveToPosition(-1);

        // Set Adapter
        if (this.getAdapter() == null) {
            // Passing an adapter resolves to ListView's setAdapter(ListAdapter) rather than this
            // method; the cursor was rewound above, so the adapter reads from the start.
            this.setAdapter(new GroupsAdapter(context, cursor));
        } else {
            GroupsAdapter adapter = (GroupsAdapter) getAdapter();
            // Reuses the existing adapter and only replaces its cursor.
            adapter.swapCursor(cursor);
        }
    }
    /**
     * Group Adapter
     */
    public class GroupsAdapter extends CursorAdapter {

        /**
         * Constructor
         *
         * @param context Context
         * @param cursor  Cursor(Groups)
         */
        public GroupsAdapter(Context context, Cursor cursor) {
            // Takes the already-rewound cursor, with autoRequery off.
            super(context, cursor, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Init view item holder
            GroupViewHolder holder = (GroupViewHolder) view.getTag();

            // Get ID
            Integer gID = GroupColumns.readId(cursor);

            // Debug log
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag(TAG)
                    .withValue("bindView ID", gID)
                    .log();

            // Get Item
            GroupItem item = (GroupItem) itemMap.get(gID);
            // A missing item leaves the recycled row unchanged.
            if(item == null){
                LogBuilder.warning()
                        .withPriority(Log.VERBOSE)
                        .withTag(TAG)
                        .withMessage("ListItem is not exist.")
                        .log();

                return;
            }

            // Set Icon
            if(item.icon == null){

                // Check SMART account
                if(item.accountType.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")){

                    // Set SMART Icon
                    item.icon = ContextCompat.getDrawable(
                            SelectGroupsList.this.context, R.drawable.smart_address_book);
                }else{

                    // Set Default
                    item.icon = ContextCompat.getDrawable(
                            SelectGroupsList.this.context, R.drawable.ic_launcher);

                    // Get Account Type Icon
                    AccountManager accountManager = AccountManager.get(SelectGroupsList.this.context);
                    // A fixed account-type string got a bundled icon above; otherwise the launcher
                    // icon set just above remains unless an authenticator of the group's account
                    // type supplies a non-zero icon from a package that can be found.
                    AuthenticatorDescription[] accountTypes = accountManager.getAuthenticatorTypes();
                    for(AuthenticatorDescription type : accountTypes){

                        if(type.type.equals(item.accountType)){

                            // The icon ID belongs to the authenticator's package, so a context for
                            // that package is needed to load it.
                            try {

                                // Create Context
                                Context typeContext = SelectGroupsList.this.context.createPackageContext(
                                        type.packageName, 0);

                                // Get Drawable
                                int drawableId = type.iconId;
                                // An icon ID of 0 means the authenticator declares no icon.
                                if (drawableId != 0) {
                                    item.icon = ContextCompat.getDrawable(typeContext, drawableId);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // A missing package is logged, and the default icon is kept.
                                LogBuilder.error()
                                        .withPriority(Log.VERBOSE)
                                        .withException("NameNotFoundException", e)
                                        .log();
                            }
                        }
                    }
                }
            }

            // Set Icon
            holder.iconView.setImageDrawable(item.icon);

            // Set Text
            holder.nameView.setText(StringUtils.isNotEmpty(item.name) ? item.name : "");
            // Empty text is shown as an empty string.
            holder.accountView.setText(StringUtils.isNotEmpty(item.accountName) ? item.accountName : "");

            // Set Checkbox
            holder.checkBox.setChecked(item.checked);

            // Set Holder
            holder.nameView.setTag(gID);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Get Layout Inflater
            LayoutInflater inflater = (LayoutInflater) SelectGroupsList.this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Get View
            View view = inflater.inflate(R.layout.list_group_select_item, null);

            // Create View Holder
            GroupViewHolder holder = new GroupViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.list_group_select_icon);
            holder.nameView = (TextView) view.findViewById(R.id.list_group_select_name);
            holder.accountView = (TextView) view.findViewById(R.id.list_group_select_account);
            holder.checkBox = (CheckBox) view.findViewById(R.id.list_group_select_checkBox);
            holder.checkBox.setVisibility(VISIBLE);

            // Set
            view.setTag(holder);

            return view;
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Only delegates, so it behaves exactly like CursorAdapter.swapCursor.
            return super.swapCursor(newCursor);
        }
    }

    /**
     * Set Group Action Listener
     * @param listener Listener
     */
    public void setOnActionListener(GroupActionListener listener){
        actionListener = listener;
    }

    /**
     * Interface GroupActionListener
     */
    public interface GroupActionListener{
        /**
         * Called once per tap, with the group's new checked state.
         */
        void onAction(Integer groupID, String groupName, String accountName, String accountType, Boolean isChecked);
    }
    /**
     * Get Selected item(group) ID array list
     * @return Selected group ID array list
     */
    @Override
    public List<Integer> getSelectedItem() {

        // Overrides AdapterView.getSelectedItem, so it returns the IDs of every checked group in
        // itemMap in ascending order, including groups remembered from earlier loads; the list is
        // empty before any load.
        List<Integer> ids = new ArrayList<Integer>();

        if(itemMap != null){
            for(int i = 0; i < itemMap.size(); i++){
                int key = itemMap.keyAt(i);
                GroupItem item = (GroupItem) itemMap.get(key);
                if(item.checked){
                    ids.add(Integer.valueOf(key));
                }
            }
        }

        return ids;
    }
}
