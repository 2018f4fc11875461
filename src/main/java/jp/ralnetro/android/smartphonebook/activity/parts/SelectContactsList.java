/*
 * Shows a checkable list of contacts from a cursor and tracks which ones are checked, so a caller
 * can learn which contacts were added to or removed from an optional preselected set.
 * loadCursorWithChecked walks the cursor once to rebuild itemIds (the IDs in the current cursor)
 * and selectedCount, and adds per-contact state to itemMap, which is kept across reloads. It then
 * installs or swaps the ContactsAdapter. The adapter binds rows from itemMap and starts background
 * loaders that fill in company, title and account type, posting the results back to the main
 * thread. Taps, checkItem, selectAll and clearSelection change item.checked and selectedCount, and
 * the getChanged* and hasChanges methods compare checked state against preselectedIds.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.ContactRow;
import account.model.DataRow;
import account.model.OrganizationRow;

import app.data.ContactsManager;

import app.log.LogBuilder;
import app.log.StringUtils;

import account.AccountType;

import options.DisplayColor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Registers itself as the item click listener, so a cursor must be loaded through loadCursor or
 * loadCursorWithChecked before taps can resolve an item.
 */
public class SelectContactsList extends ListView implements AdapterView.OnItemClickListener{

    /**
     * Tag
     */
    private static final String TAG = "SelectContactsList";

    /**
     * Context
     */
    private Context context;

    /**
     * Contact Action Listener
     */
    private ContactActionListener actionListener = null;

    /**
     * Data Cursor
     */
    private Cursor cursor = null;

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
     * Preselected contact IDs for edit mode (for determining added/removed)
     */
    private List preselectedIds = null;


    /**
     * Constructor
     * @param context Context
     * @param atts AttributeSet
     */
    public SelectContactsList(Context context, AttributeSet atts) {
        // This two-argument constructor is the one layout inflation calls, so the view can be
        // declared in XML.
        super(context, atts);

        // Save Context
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
        // True when selectedCount is non-zero; the count is rebuilt on each load and adjusted by
        // taps, checkItem, selectAll and clearSelection.
        return selectedCount != 0;
    }

    /**
     * Is unchecked item empty
     * @return Result
     */
    public boolean hasUncheckedItems(){
        // Compares the count with the number of rows in the last loaded cursor; itemIds is set
        // only by a load, so call this after loadCursor.
        return selectedCount != itemIds.size();
    }

    /**
     * Set check status of an item
     * @param id ID
     * @param checked Checked
     */
    public void checkItem(Integer id, boolean checked){

        // Check list exists
        if(itemMap == null) {
            // Nothing has been loaded yet, so there is no state to change.
            return;
        }

        // Get item
        ContactItem item = (ContactItem) itemMap.get(id);

        // Check item
        if(item == null){
            // An ID unknown to itemMap is ignored rather than given a new entry.
            return;
        }

        // Only a real state change goes on, so repeating a call with the same value does not
        // double-count; for example, checking ID 5 twice raises the count by one.
        if(item.checked && !checked){
            // Uncheck an item
            item.checked = false;
            // The count covers only IDs in the current cursor, so an item remembered from an
            // earlier load changes state without moving the count.
            if(itemIds != null && itemIds.contains(id)) {
                selectedCount--;
            }
        }else if (!item.checked && checked){
            // Check an item
            item.checked = true;
            if(itemIds != null && itemIds.contains(id)){
                selectedCount++;
            }
        } else {
            // No change
            return;
        }

        // Get adapter
        ContactsAdapter adapter = (ContactsAdapter) this.getAdapter();
        // Redraws the visible rows so their checkboxes follow item.checked; before any adapter is
        // set, only the stored state changes.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Get added ID array list
     * @return Array list
     */
    public List<Integer> getChangedItemDisableToEnable() {

        // Added means checked now and not in preselectedIds; with no preselected list, every
        // checked item counts as added.
        List<Integer> ids = new ArrayList<Integer>();

        if(itemMap != null){
            // Walks itemMap rather than itemIds, so items remembered from earlier loads are
            // included too; the IDs come out in ascending order because SparseArray keys are kept
            // sorted.
            for(int i = 0; i < itemMap.size(); i++){
                int key = itemMap.keyAt(i);
                ContactItem item = (ContactItem) itemMap.get(key);
                if(item.checked){
                    // The int key is boxed to Integer for contains, so this matches preselected
                    // lists that hold Integer IDs.
                    if(preselectedIds == null || !preselectedIds.contains(key)){
                        ids.add(Integer.valueOf(key));
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Get removed ID array list
     * @return Array list
     */
    public List<Integer> getChangedItemEnableToDisable() {

        // Removed means unchecked now but present in preselectedIds; with no preselected list, the
        // result is always empty.
        List<Integer> ids = new ArrayList<Integer>();

        if(itemMap != null){
            for(int i = 0; i < itemMap.size(); i++){
                int key = itemMap.keyAt(i);
                ContactItem item = (ContactItem) itemMap.get(key);
                if(!item.checked){
                    if(preselectedIds != null && preselectedIds.contains(key)){
                        ids.add(Integer.valueOf(key));
                    }
                }
            }
        }

        return ids;
    }



    /**
     * Get added name array list
     * @return Array list
     */
    public List<String> getChangedNameDisableToEnable() {

        // Uses the same rule and the same ID order as getChangedItemDisableToEnable, so this list
        // of names lines up index by index with that list of IDs.
        List<String> names = new ArrayList<String>();

        if(itemMap != null){
            for(int i = 0; i < itemMap.size(); i++){
                int key = itemMap.keyAt(i);
                ContactItem item = (ContactItem) itemMap.get(key);
                if(item.checked){
                    if(preselectedIds == null || !preselectedIds.contains(key)){
                        names.add(item.name);
                    }
                }
            }
        }

        return names;
    }

    /**
     * Get removed name array list
     * @return List of names of removed contacts
     */
    public List<String> getChangedNameEnableToDisable() {

        // Mirrors getChangedItemEnableToDisable but returns display names, and its entries line up
        // with that method's IDs.
        List<String> names = new ArrayList<String>();

        if(itemMap != null){
            for(int i = 0; i < itemMap.size(); i++){
                int key = itemMap.keyAt(i);
                ContactItem item = (ContactItem) itemMap.get(key);
                if(!item.checked){
                    if(preselectedIds != null && preselectedIds.contains(key)){
                        names.add(item.name);
                    }
                }
            }
        }

        return names;
    }

    /**
     * Get selected data
     * @return If changes exist.
     */
    public boolean hasChanges(){

        // itemMap must already exist here. Example: with preselected {1,2} and checked {2,3}, key
        // 1 is preselected but unchecked, so true is returned at the first key.
        if (preselectedIds == null) {
            // If edit mode is not present, the checked item is = the item to be added
            for(int i = 0; i < itemMap.size(); i++){
                int key = itemMap.keyAt(i);
                ContactItem item = (ContactItem) itemMap.get(key);
                if(item.checked){
                    return true;
                }
            }
        } else {
            // Compare checked (added) and from existing (preselected) to detect changes
            for(int i = 0; i < itemMap.size(); i++){
                Integer key = itemMap.keyAt(i);
                ContactItem item = (ContactItem) itemMap.get(key);
                if(item.checked){
                    // Newly contained: if not in preselected, change exists
                    if(!preselectedIds.contains(key)){
                        return true;
                    }
                } else {
                    // Removed: if in preselected but not checked, change exists
                    if(preselectedIds.contains(key)){
                        return true;
                    }
                }
            }
        }

        // Reached only when no checked item is new and no preselected item is unchecked, for
        // example preselected {1,2} with exactly 1 and 2 checked.
        return false;
    }

    /**
     * Load cursor
     *
     * @return Load result
     */
    public boolean loadCursor(Cursor cursor) {
        // Plain load without edit mode; a preselected list stored earlier stays in place, because
        // a null argument does not overwrite it.
        return loadCursorWithChecked(cursor, null);
    }

    /**
     * Loads or reloads the list from a cursor, checking a row whose ID is in preselectedIds when
     * its item is first created. Returns false if a NullPointerException occurs while reading, for
     * example with a null cursor; in that case itemIds and selectedCount are already reset, but
     * the cursor field and the adapter are unchanged.
     */
    public boolean loadCursorWithChecked(Cursor cursor, List preselectedIds) {

        // Store preselected ids for edit mode
        if (preselectedIds != null) {
            // A null argument keeps the earlier preselected list, so a reload during the same edit
            // session still compares against it.
            this.preselectedIds = preselectedIds;
        }

        // Clear id list and count of the loaded item
        selectedCount = 0;
        // itemIds and selectedCount are rebuilt on every load because they describe only the
        // current cursor.
        itemIds = new ArrayList();

        // Ensure item map exists (do not clear to retain state for swap)
        if(itemMap == null) {
            // itemMap survives reloads, so the check state of contacts already seen carries over
            // to a refreshed or filtered cursor.
            itemMap = new SparseArray();
        }

        try {
            // Update data
            cursor.moveToPosition(-1);
            // Rewinding to -1 first makes moveToNext visit the first row, whatever position the
            // cursor was left at.
            while (cursor.moveToNext()) {

                // Read ID
                Integer id = ContactRow.getId(cursor);
                itemIds.add(id);

                // Get or create
                ContactItem item = (ContactItem) itemMap.get(id);
                // An existing item keeps its name and checked state; only a new ID reads the
                // display name and the preselection.
                if(item == null) {

                    // Create New Item
                    item = new ContactItem();

                    // Get values
                    item.name = ContactRow.getDisplayName(cursor);

                    // Init check status (preselected contacts are checked)
                    if(preselectedIds != null && preselectedIds.contains(id)) {
                        // Preselection applies only when the item is created; a contact already in
                        // itemMap keeps whatever state it has.
                        item.checked = true;
                    }

                    // Save insert
                    itemMap.append(id, item);
                }

                // Update selected count
                if(item.checked) {
                    // Counts checked items among this cursor's rows; for example, rows 1, 2 and 3,
                    // with only 2 left checked from an earlier load, give a selectedCount of 1.
                    selectedCount++;
                }
            }
            // Rewound again so the adapter starts reading from a fresh position.
            cursor.moveToPosition(-1);
        } catch(NullPointerException ne){

            // Debug log
            LogBuilder.debug()
                    .withPriority(Log.VERBOSE)
                    .withTag("UI")
                    .withMessage("Cursor Null Pointer!!!")
                    .log();

            // Returns before the cursor field or the adapter are touched.
            return false;
        }

        // Save Cursor
        this.cursor = cursor;

        // Get Adapter
        if (this.getAdapter() == null) {

            // Set Adapter (create new adapter only if not exists)
            this.setAdapter(new ContactsAdapter(context));
        } else {

            // Swap Cursor
            ((ContactsAdapter)this.getAdapter()).swapCursor(cursor);
        }

        // The first load creates the adapter, and later loads only swap its cursor.
        return true;
    }

    /**
     * View Holder
     */
    private static class ContactViewHolder {
        private ImageView typeIcon;
        private ImageView photo;
        /**
         * The nameView tag holds the contact ID of the bound row; loaders and onItemClick read it
         * to find which contact a recycled view currently shows.
         */
        private TextView nameView;
        private TextView companyView;
        private TextView titleView;
        private CheckBox checkBox;
    }

    /**
     * Contact Item
     */
    private static class ContactItem {

        /**
         * Type
         */
        private AccountType type = null;

        /**
         * Display name
         */
        private String name = "";

        /**
         * Company name
         */
        private String company = null;

        /**
         * Department name (Title)
         */
        private String title = null;

        /**
         * Check status
         */
        private boolean checked = false;
    }

    /**
     * Clear all selections
     */
    public void clearSelection(){

        // Reset count
        selectedCount = 0;

        // Loop
        int size = itemIds.size();
        // Only items in the current cursor are unchecked; items remembered in itemMap from earlier
        // loads keep their state and still appear in the getChanged* results. itemIds must exist,
        // which means a cursor has been loaded.
        for(int i = 0; i < size; i++){

            // Check ID
            Integer id = (Integer) itemIds.get(i);
            ContactItem item = (ContactItem) itemMap.get(id);

            // Check item
            if(item == null){
                continue;
            }else{
                // Clear
                if(item.checked){
                    item.checked = false;
                }
            }
        }

        // Get Adapter
        ContactsAdapter adapter = (ContactsAdapter) this.getAdapter();

        // Update Adapter
        if(adapter != null){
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
        int size = itemIds.size();
        // The count is set to the row count before the loop; every ID in itemIds has an item,
        // because each load creates one for every row.
        for(int i = 0; i < size; i++){

            // Check ID
            Integer id = (Integer) itemIds.get(i);
            ContactItem item = (ContactItem) itemMap.get(id);

            // Check item
            if(item == null){
                continue;
            }else{
                // Select
                if(!item.checked){
                    item.checked = true;
                }
            }
        }

        // Get Adapter
        ContactsAdapter adapter = (ContactsAdapter) this.getAdapter();

        // Update Adapter
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Contacts Adapter
     */
    public class ContactsAdapter extends CursorAdapter{

        /**
         * Caps how many detail loaders can be pending at once; a row bound while ten are pending
         * starts no loader, so its company, title and type icon stay blank.
         */
        private final Integer maxLoaders = 10;

        /**
         * Incremented in bindView when a loader starts, and decremented on the main thread after
         * that loader's result is handled.
         */
        private Integer activeLoaders = 0;

        /**
         * Reads one contact's account data off the main thread, fills the shared ContactItem, then
         * posts the view update to the main looper.
         */
        private class ContactDetailLoader extends Thread{

            private ContactViewHolder holder = null;

            private Integer contactId;

            private ContactItem contactItem = null;

            public ContactDetailLoader(ContactViewHolder holder){

                this.holder = holder;
                // Captures the ID the holder is bound to now, because the view may be recycled for
                // another contact before the loader finishes.
                this.contactId = (Integer) holder.nameView.getTag();
                // The item is looked up here, on the main thread, where itemMap is updated.
                this.contactItem = (ContactItem) itemMap.get(contactId);
            }

            @Override
            public void run() {

                // Copied into final locals so the posted Runnable can use them.
                final Integer id = contactId;
                final ContactItem item = contactItem;
                if(item != null){

                    // Init vars
                    item.type = AccountType.Device;
                    // With these defaults, a contact with no data rows ends up as Device type with
                    // an empty company and title, which hides the type icon.
                    item.company = "";
                    item.title = "";

                    // Get Cursor
                    Cursor detail = ContactsManager.getInstance().getContactAccountData(id);

                    // Check cursor exists
                    if(detail != null){
                        // Walks the rows once: the account type comes from the first row, and
                        // company and title come from Organization rows.
                        while(detail.moveToNext()){

                            // Init by first row
                            if(detail.isFirst()){
                                item.type = DataRow.getDbType(detail);
                            }

                            if(DataRow.getMimeType(detail)
                                    .equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)){

                                // Read Company
                                if(!StringUtils.isNotEmpty(item.company)){
                                    // The first non-empty company wins, so later Organization rows
                                    // cannot overwrite it; if an empty value is read here, the
                                    // next row still gets a chance.
                                    item.company = OrganizationRow.readCompany(detail);
                                }

                                // Read Department (Title)
                                if(!StringUtils.isNotEmpty(item.title)){
                                    // The department goes into title, under the same
                                    // first-non-empty rule as company.
                                    item.title = OrganizationRow.readDepartment(detail);
                                }
                            }
                        }

                        // Close Cursor
                        detail.close();
                    }
                }

                // Get Handler
                Handler handler = new Handler(Looper.getMainLooper());
                // View changes must happen on the main thread, so the result is posted to the main
                // looper.
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Check user ID
                        if(id.equals(holder.nameView.getTag())){

                            // Reached only if the holder's tag still equals this loader's ID, so a
                            // view recycled for another contact is left alone even though the item
                            // data was updated. Device and Invalid types hide the icon.
                            if(item.type.equals(AccountType.Device) || item.type.equals(AccountType.Invalid)){
                                holder.typeIcon.setVisibility(GONE);
                            }else{
                                holder.typeIcon.setVisibility(VISIBLE);
                                // In the BUSINESS color theme, every non-device account shows the
                                // business icon; otherwise Private, Share and other types each get
                                // their own icon.
                                if(SPBApplication.getInstance().getColorTheme().equals(DisplayColor.BUSINESS)){
                                    // Business
                                    holder.typeIcon.setImageResource(R.drawable.icon_business_s);
                                }else{
                                    if(item.type.contains(AccountType.Private)){
                                        // Private
                                        holder.typeIcon.setImageResource(R.drawable.icon_private_s);
                                    }else if(item.type.contains(AccountType.Share)){
                                        // Share
                                        holder.typeIcon.setImageResource(R.drawable.icon_business_s);
                                    }else{
                                        // Other
                                        holder.typeIcon.setImageResource(R.drawable.icon_device_s);
                                    }
                                }
                            }

                            // Set Company
                            holder.companyView.setText(StringUtils.isNotEmpty(item.company) ? item.company : "");

                            // Set Department (Title)
                            holder.titleView.setText(StringUtils.isNotEmpty(item.title) ? item.title : "");
                        }

                        // The slot is released whether or not the view was updated, so a recycled
                        // row does not hold on to a loader slot.
                        synchronized (activeLoaders) {
                            if (activeLoaders > 0) {
                                activeLoaders--;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Constructor
         *
         * @param context Context
         */
        public ContactsAdapter(Context context) {
            // Passes the outer list's cursor field, so the adapter must be built after
            // loadCursorWithChecked stores the cursor; autoRequery is off.
            super(context, cursor, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Init view item holder
            ContactViewHolder holder = (ContactViewHolder) view.getTag();

            // Read ID and Image info
            Integer id = ContactRow.getId(cursor);
            // A row whose ID is missing from itemMap is left as the recycled view had it.
            ContactItem item = (ContactItem) itemMap.get(id);
            if(item == null){
                LogBuilder.warning()
                        .withPriority(Log.VERBOSE)
                        .withTag(TAG)
                        .withMessage("ListItem is not exist.")
                        .log();

                return;
            }

            // Check photo flag (settings)
            if(SPBApplication.getInstance().isContactFlag()) {

                // Read Photo
                Bitmap photo = ContactRow.getPhotoThumbnail(SelectContactsList.this.context, cursor);
                // Falls back to the full photo when there is no thumbnail, and then to the default
                // avatar.
                if (photo == null) {
                    photo = ContactRow.getPhoto(SelectContactsList.this.context, cursor);
                }

                // Load Photo
                if (photo != null) {
                    holder.photo.setImageBitmap(photo);
                } else {
                    holder.photo.setImageResource(R.drawable.favorite_default_avatar);
                }
            }

            // Icon
            holder.typeIcon.setVisibility(GONE);

            // Read Name
            String name = ContactRow.getDisplayName(cursor);
            // An empty display name is shown as the none string.
            if(!StringUtils.isNotEmpty(name)){
                name = context.getString(R.string.none);
            }

            // Set Text
            holder.nameView.setText(name);
            // Company and title are cleared so a recycled view does not show another contact's
            // details until the loader fills them in.
            holder.companyView.setText("");
            holder.titleView.setText("");

            // Set Checkbox
            holder.checkBox.setChecked(item.checked);

            // Set Holder
            holder.nameView.setTag(id);

            // Start Item detail loader
            synchronized (activeLoaders) {
                // When there is room under maxLoaders, the bind starts one loader on a new
                // executor; shutdown right after submit still lets that task run, and the thread
                // ends when it finishes.
                if (activeLoaders < maxLoaders) {
                    activeLoaders++;
                    // Start Async Task
                    ExecutorService service = Executors.newCachedThreadPool();
                    service.submit(new ContactDetailLoader(holder));
                    service.shutdown();
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Get Layout Inflater
            LayoutInflater inflater = (LayoutInflater) SelectContactsList.this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Get View
            View view = inflater.inflate(R.layout.list_contact_select_item, null);

            // Create View Holder
            ContactViewHolder holder = new ContactViewHolder();
            holder.typeIcon = (ImageView) view.findViewById(R.id.list_contact_select_type);
            holder.photo = (ImageView) view.findViewById(R.id.list_contact_select_photo);
            // The photo view is shown only when the contact photo setting is on, which matches the
            // photo loading in bindView.
            holder.photo.setVisibility(
                    SPBApplication.getInstance().isContactFlag() ? VISIBLE : GONE);
            holder.nameView = (TextView) view.findViewById(R.id.list_contact_select_name);
            holder.companyView = (TextView) view.findViewById(R.id.list_contact_select_company);
            holder.titleView = (TextView) view.findViewById(R.id.list_contact_select_title);
            // The title line is visible only when the isNotLine2 setting is true.
            if(SPBApplication.getInstance().isNotLine2()){
                holder.titleView.setVisibility(VISIBLE);
            }else{
                holder.titleView.setVisibility(GONE);
            }
            holder.checkBox = (CheckBox)view.findViewById(R.id.list_contact_select_checkBox);
            holder.checkBox.setVisibility(VISIBLE);

            // Set
            view.setTag(holder);

            return view;
        }
    }

    /**
     * Set Contact Action Listener
     * @param listener Listener
     */
    public void setOnActionListener(ContactActionListener listener){
        // Holds one listener; a later call replaces the earlier one.
        actionListener = listener;
    }
    /**
     * Interface ContactActionListener
     */
    public interface ContactActionListener{
        /**
         * Called after a tap toggles a contact, with its new checked state.
         */
        void onAction(Integer contactID, Boolean isChecked);
    }

    /**
     * Item tap event trigger
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Get Contact Holder
        ContactViewHolder holder = (ContactViewHolder) view.getTag();

        // Get Item
        Integer contactId = (Integer)holder.nameView.getTag();
        // The ID comes from the tag set in bindView, so it names the contact this recycled view
        // currently shows.
        ContactItem item = (ContactItem) itemMap.get(contactId);
        if (item == null){
            return;
        }

        // Debug log
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag("UI")
                .withMessage("List Tap")
                .withValue("id", contactId)
                .withKeyValue("name", item.name)
                .log();

        // Toggles from the checkbox's current state and moves selectedCount by one; the tapped
        // checkbox is set directly, so no adapter refresh follows.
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
            // The listener is told only after the item state and the count are updated.
            actionListener.onAction(contactId, item.checked);
        }
    }
}
