/*
 * Lets the user pick contacts from a vCard file given by the launching intent's data URI and save
 * the chosen ones into a device account. onCreate first decides whether entry is allowed: one
 * package requires a login session, and other builds are refused on first run. It then builds the
 * views and index bar and either starts the import or asks for contacts permission;
 * handlePermissionResult and onActivityResultReceived carry on from there. The import runs on a
 * worker thread: it filters accounts, sniffs the vCard version, hands the file to the matching
 * parser, sorts and indexes the contacts, then posts back to bind a ContactAdapter. Row clicks and
 * the select buttons keep checkedStates, keyed by list position, in step with the adapter's
 * checkedCount and the button states, and a confirmed account choice saves the checked contacts on
 * another worker thread.
 */
package jp.ralnetro.android.smartphonebook.activity;

import base.BaseActivity;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import app.contact.ContactData;
import app.contact.ContactIndex;
import app.data.ContactsManager;
import options.DisplayColor;
import app.contacts.PermissionUtils;
import app.contacts.VCardParser;
import app.contacts.VCardReader21;
import app.contacts.VCardReader21Dcm;
import app.account.UserSession;
import account.model.StringPair;
import app.query.AccountFilter;
import app.settings.SettingsStore;
import app.log.LogBuilder;
import app.log.StringUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.IndexBar;

/**
 * Also acts as click listener for the bottom buttons and as the index bar listener, where only
 * onIndexSelected does any work.
 */
public class VCardCooperationActivity extends BaseActivity implements View.OnClickListener, IndexBar.OnIndexSelectListener {
    /**
     * Set by parseLine from the token after VERSION, such as "2.1" or "3.0"; any other value, or
     * none, makes parseVCard return an empty list.
     */
    private String vcardVersion;
    /**
     * Holds the line most recently read by parseVCard, and parseLine reads it from here instead of
     * taking a parameter.
     */
    private String currentLine = "";
    private boolean versionFound = false;
    /**
     * Set by a line starting with X-DCM, and chooses VCardReader21Dcm over VCardReader21 for 2.1
     * files.
     */
    private boolean dcmFormat = false;
    /**
     * Set by an END line or an X-DCM line; for 2.1 the sniffing loop stops only once this and
     * versionFound are both true.
     */
    private boolean endFound = false;

    private ContactAdapter adapter;
    private IndexBar indexBar;
    private ContactIndex indexer;
    private boolean showPhotos = false;
    /**
     * Maps each position in contacts to a Boolean checked flag. Each ContactAdapter construction
     * recreates it with every entry false, and it stays null until the first adapter is built.
     */
    private HashMap     checkedStates;
    private Toast toast;
    /**
     * Holds the parsed contacts in sorted order. It is assigned on the import worker thread and
     * read on the main thread only inside runnables posted after that assignment.
     */
    private ArrayList contacts;
    /**
     * Lets worker threads post UI work to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ListView listView;

    private Button selectAccountButton;
    private Button selectAllButton;
    private Button deselectAllButton;
    private StringPair account;
    /**
     * Copies of the latest permission result, read by the runnable that handlePermissionResult
     * posts.
     */
    private int requestCode;
    private int[] grantResults;

    /**
     * Keeps saving after a failure, so it returns false if any save failed and true otherwise,
     * which includes an empty list. It is called on the worker thread started from the account
     * confirmation dialog.
     */
    private boolean applyAccountToContacts(ArrayList contactsList,
            StringPair account) {
        boolean result = true;
        Iterator iterator = contactsList.iterator();
        while (iterator.hasNext()) {
            ContactData contact = (ContactData) iterator.next();
            if (!contact.saveToDevice(this, account)) {
                result = false;
            }
        }
        // When the isSecretInfo setting is on, starContactsFromPhone runs once after all saves,
        // not once per contact.
        if (SettingsStore.create(this).isSecretInfo()) {
            ContactsManager.getInstance().starContactsFromPhone();
        }
        return result;
    }

    /**
     * Depends on initialize having run, because the worker started by loadContacts uses listView
     * and indexer.
     */
    private void startImport() {
        Uri uri = getIntent().getData();
        loadContacts(uri);
        // The toast is created after the worker starts, but the worker's final runnable reads it
        // only on the main thread, and it cannot run until this main-thread call has returned.
        // Duration 1 is Toast.LENGTH_LONG, and the text is set each time the toast is shown.
        toast = Toast.makeText(this, "", 1);
    }

    /**
     * Decodes at full size with default options. BitmapFactory returns null for bytes it cannot
     * decode, and setImageBitmap then shows no image for that row.
     */
    private Bitmap decodePhoto(byte[] photoData) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap photo = BitmapFactory.decodeByteArray(photoData, 0,
                photoData.length, options);

        return photo;
    }

    /**
     * The index bar only jumps to kana sections here, so its favorite and search entries are
     * turned off.
     */
    private void setupIndexBar() {
        this.indexBar = (IndexBar) findViewById(R.id.indexbar);
        this.indexBar.setOnIndexSelectListener(this);
        this.indexBar.setFavoriteEnabled(false);
        this.indexBar.setSearchEnabled(false);
    }

    private void setupViews() {

        setContentView(R.layout.vcard_cooperation);

        listView = (ListView) findViewById(R.id.list);
        listView.setScrollingCacheEnabled(false);

        SettingsStore settingStore = SettingsStore.create(this);
        this.showPhotos = settingStore.isDisplayPhoto();

        this.selectAccountButton = (Button) findViewById(R.id.button_account);
        this.selectAccountButton.setOnClickListener(this);
        // Stays disabled until at least one row is checked; row clicks and the select buttons
        // switch it.
        this.selectAccountButton.setEnabled(false);

        // Any display color other than NORMAL switches the account button to the alternate
        // background.
        if (!SettingsStore.create(this).getDisplayColor().getValue()
                .equals(DisplayColor.NORMAL.getValue())) {
            this.selectAccountButton.setBackgroundResource(R.drawable.but_account_selector);
        }

        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        TextView titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(this.getResources().getString(
                R.string.btn_vcard_cooperation));

        LinearLayout buttonArea = (LinearLayout) findViewById(R.id.button_select_area);
        buttonArea.setVisibility(View.VISIBLE);

        this.selectAllButton = (Button) findViewById(R.id.button_sellect_all);
        this.selectAllButton.setOnClickListener(this);

        this.deselectAllButton = (Button) findViewById(R.id.button_resell_all);
        this.deselectAllButton.setOnClickListener(this);
        // Starts disabled because every row begins unchecked.
        this.deselectAllButton.setEnabled(false);

    }

    /**
     * Shown from onCreate when entry is refused. Its only button closes the activity, and
     * initialize is never reached on that path.
     */
    private void showNoAccountDialog() {
        String alertTitle = this.getResources().getString(
                R.string.unavailable_restore_popup_title);
        String alertMessage = this.getResources().getString(
                R.string.unavailable_vcard_popup_message);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setOkOnlyArgs(alertTitle, alertMessage,
                new ConfirmDialogFragment.OkOnlyListener() {
                    @Override
                    public void onOk() {
                        VCardCooperationActivity.this.finish();
                    };
                });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Used by both the cancel button and the back key. Confirming closes the activity without
     * saving, and the negative choice keeps the current selection.
     */
    private void showCancelDialog() {
        String alertTitle = this.getResources().getString(
                R.string.vcard_cancel_popup_title);
        String alertMessage = this.getResources().getString(
                R.string.vcard_cancel_popup_message);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setOkCancelArgs(alertTitle, alertMessage,
                        new ConfirmDialogFragment.OkCancelListener() {

                            @Override
                            public void onPositiveClick() {
                                VCardCooperationActivity.this.finish();
                            }

                            @Override
                            public void onNegativeClick() {
                                // do nothing.
                            }
                        });
        dialog.show(getSupportFragmentManager(), "");

    }

    /**
     * Shows progress on the main thread, then does account lookup, vCard parsing, sorting and
     * indexing on a new thread, posting each UI change through handler.
     */
    private void loadContacts(final Uri uri) {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The filter allows smart accounts but does not limit the list to them.
                AccountFilter filter = AccountFilter.create();
                filter.setSmartAccountAllowed(true);
                filter.setSmartAccountOnly(false);
                List accounts = ContactsManager.getInstance().getAccounts(filter);

                // onAccountsLoaded receives this list before the fixed-name entries are removed
                // below.
                VCardCooperationActivity.this.onAccountsLoaded(accounts);
                // The app's own address book account is not offered as a target
                if (accounts != null) {
                    Iterator iterator = accounts.iterator();
                    while (iterator.hasNext()) {
                        StringPair account = (StringPair) iterator.next();
                        // An account whose second value equals this fixed name is removed through
                        // the iterator, which allows removal during the walk.
                        if (account.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                            iterator.remove();
                        }
                    }
                }

                List savedAccounts = SettingsStore.create(VCardCooperationActivity.this)
                        .getAccounts();
                if (savedAccounts != null) {
                    Iterator iterator = savedAccounts.iterator();
                    while (iterator.hasNext()) {
                        StringPair account = (StringPair) iterator.next();
                        // Applies the same fixed-name filter to the accounts stored in settings.
                        if (account.getSecond().equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                            iterator.remove();
                        }
                    }
                }

                // This leads to three cases. With no saved accounts and no device accounts, a
                // dialog is shown and the import ends. With no saved accounts but some device
                // accounts, the account-choice dialog is posted and parsing still goes on. With
                // saved accounts, parsing starts directly.
                if (savedAccounts == null || savedAccounts.size() <= 0) {
                    if (accounts == null || accounts.size() <= 0) {
                        // No account on the device: lead the user to the sync settings
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Hides progress before the dialog appears. OK opens the system
                                // sync settings and closes this activity.
                                VCardCooperationActivity.this.hideProgress();
                                String alertTitle = VCardCooperationActivity.this
                                        .getResources().getString(
                                                R.string.unavailable_vcard_popup_title);
                                String alertMessage = VCardCooperationActivity.this
                                        .getResources().getString(
                                                R.string.unavailable_vcard_popup_no_account_message);

                                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                dialog.setOkOnlyArgs(
                                        alertTitle,
                                        alertMessage,
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            @Override
                                            public void onOk() {
                                                Intent intent = new Intent(
                                                        android.provider.Settings.ACTION_SYNC_SETTINGS);
                                                VCardCooperationActivity.this.startActivity(intent);
                                                VCardCooperationActivity.this.finish();
                                            };
                                        });
                                dialog.show(VCardCooperationActivity.this.getSupportFragmentManager(), "");
                            }
                        });
                        // Ends the worker here, so nothing is parsed and no list is bound.
                        return;
                    }

                    // No display account chosen yet: ask the user to choose one
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The positive button, the cancel listener and the back key each
                            // launch DisplaySelectAccountActivity with the same extras, so each
                            // way out of the dialog leads to account selection.
                            VCardCooperationActivity.this.hideProgress();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    (Context) VCardCooperationActivity.this);

                            builder.setTitle(VCardCooperationActivity.this.getResources()
                                    .getString(R.string.alert_no_account_title));
                            builder.setMessage(VCardCooperationActivity.this.getResources().
                                    getString(R.string.alert_first_account_select_message));
                            builder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            Intent intent = new Intent(
                                                    (Context) VCardCooperationActivity.this,
                                                    DisplaySelectAccountActivity.class);
                                            // KEY_PARENT 1 and request code 1 go as extras, and
                                            // the same pair is used in all three launch paths.
                                            intent.putExtra("KEY_PARENT", 1);
                                            intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);

                                            VCardCooperationActivity.this.resultLauncher.launch(intent);

                                        }
                                    });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Intent intent = new Intent(
                                            (Context) VCardCooperationActivity.this,
                                            DisplaySelectAccountActivity.class);
                                    intent.putExtra("KEY_PARENT", 1);
                                    intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);

                                    VCardCooperationActivity.this.resultLauncher.launch(intent);

                                }
                            });
                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {

                                    if (keyCode == KeyEvent.KEYCODE_BACK
                                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                                        Intent intent = new Intent(
                                                (Context) VCardCooperationActivity.this,
                                                DisplaySelectAccountActivity.class);
                                        intent.putExtra("KEY_PARENT", 1);
                                        intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);

                                        VCardCooperationActivity.this.resultLauncher.launch(intent);

                                    }

                                    // Returning false leaves the key unconsumed, so the dialog
                                    // still handles the back key in its usual way.
                                    return false;
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    });
                }

                // Parsing runs on this worker whichever dialog was posted above; only the
                // no-account branch returns before it.
                VCardCooperationActivity.this.contacts = VCardCooperationActivity.this.parseVCard(
                        uri, VCardCooperationActivity.this.getResources(),
                        VCardCooperationActivity.this);

                // Sort by kana class first, then by name
                Collections.sort(VCardCooperationActivity.this.contacts,
                        new Comparator() {

                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareContacts((ContactData) lhs,
                                        (ContactData) rhs);
                            }

                            public int compareContacts(ContactData contactA,
                                    ContactData contactB) {
                                int result;

                                // Removes ASCII spaces and the ideographic space U+3000 before
                                // comparing, so "a b" and "ab" compare as equal.
                                String nameStrA = contactA.name.getPhoneticName();
                                nameStrA = nameStrA.replaceAll("[ \u3000]", "");

                                String nameStrB = contactB.name.getPhoneticName();
                                nameStrB = nameStrB.replaceAll("[ \u3000]", "");

                                // A name for which findFirstMatch finds no class is treated as
                                // MARK.
                                StringUtils.KanaCharClass classA = StringUtils.KanaCharClass
                                        .findFirstMatch(null, nameStrA);

                                if (classA == null) {
                                    classA = StringUtils.KanaCharClass.MARK;
                                }

                                StringUtils.KanaCharClass classB = StringUtils.KanaCharClass
                                        .findFirstMatch(null, nameStrB);

                                if (classB == null) {
                                    classB = StringUtils.KanaCharClass.MARK;
                                }

                                // Kana class order decides first, and only names in the same class
                                // fall back to String.compareTo, which compares UTF-16 code units,
                                // so "ab" sorts before "ac".
                                result = classA.compareOrder(classB);
                                if (result != 0) {
                                    return result;
                                }

                                result = nameStrA.compareTo(nameStrB);

                                return result;
                            }
                        });

                // The index is built on the already sorted list, so its section positions match
                // the list positions that onIndexSelected scrolls to.
                VCardCooperationActivity.this.indexer.buildIndex(VCardCooperationActivity.this.contacts);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        VCardCooperationActivity.this.hideProgress();
                        // Creating the adapter resets checkedStates to one false entry per
                        // contact.
                        VCardCooperationActivity.this.adapter = VCardCooperationActivity.this.new ContactAdapter(
                                VCardCooperationActivity.this,
                                R.layout.vcard_cooperation_row,
                                VCardCooperationActivity.this.contacts);
                        VCardCooperationActivity.this.listView.setAdapter(VCardCooperationActivity.this.adapter);

                        // Row taps are handled by each row layout's own listener in getView, so
                        // this item listener does nothing.
                        VCardCooperationActivity.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(
                                    @SuppressWarnings("rawtypes") AdapterView parent,
                                    View view, int position, long id) {
                            }
                        });

                        // With no contacts, the empty list stays bound and the toast reports it,
                        // and the activity stays open.
                        if (VCardCooperationActivity.this.contacts.size() == 0) {
                            VCardCooperationActivity.this.toast
                                    .setText(VCardCooperationActivity.this
                                            .getResources()
                                            .getString(
                                                    R.string.alert_no_vcard_data_message));
                            VCardCooperationActivity.this.toast.show();
                            return;
                        }
                    }
                });
            }

        }).start();

    }

    /**
     * Views and the index bar must exist before the import binds to them, and indexer must exist
     * before the worker calls buildIndex.
     */
    private void initialize() {
        setupViews();
        setupIndexBar();

        indexer = new ContactIndex();
    }

    /**
     * Reads the stream as Shift_JIS only to learn the version and the 2.1 variant. It then closes
     * the stream, and the chosen parser reopens the URI and reads the whole file itself. An open
     * or read error is printed and leaves the flags as far as they got, so a file whose version
     * was never read gives an empty list.
     */
    public ArrayList parseVCard(Uri uri, Resources resources, Context context) {
        BufferedReader input = null;

        try {
            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            input = new BufferedReader(new InputStreamReader(inputStream, "SHIFT_JIS"));
            // Read only until the vCard version (and, for 2.1, the carrier format) is known
            while ((this.currentLine = input.readLine()) != null) {
                parseLine();
                // A 3.0 file stops at its VERSION line. A 2.1 file keeps reading until an END or
                // X-DCM line is also seen; for example, VERSION:2.1 followed later by END:VCARD
                // with no X-DCM line selects VCardReader21. If neither condition is met, the whole
                // file is read.
                if (("3.0".equals(this.vcardVersion) && this.versionFound)
                        || ("2.1".equals(this.vcardVersion) &&
                                this.versionFound && this.endFound)) {
                    break;
                }
            }
            inputStream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if ("3.0".equals(this.vcardVersion)) {
            VCardParser parser = new VCardParser(context);
            return parser.parse(uri);
        } else if ("2.1".equals(this.vcardVersion)) {
            if (this.dcmFormat) {
                VCardReader21Dcm reader = new VCardReader21Dcm(context);
                return reader.read(uri);
            } else {
                VCardReader21 reader = new VCardReader21(context);
                return reader.read(uri);
            }

        } else {
            return new ArrayList();
        }
    }

    /**
     * Splits on colon or semicolon and checks only the first token. "VERSION:3.0" gives
     * ["VERSION","3.0"] and sets the version, while "END:VCARD" sets endFound. Matching is exact
     * and case-sensitive on the untrimmed line, and every other line changes nothing.
     */
    public void parseLine() {
        String tmpLine = this.currentLine;
        String[] tokens = tmpLine.split("[:;]");

        if (tokens.length > 0) {
            if (tokens[0].equals("VERSION")) {
                vcardVersion = tokens[1];
                versionFound = true;
                return;
            } else if (tokens[0].startsWith("X-DCM")) {
                endFound = true;
                dcmFormat = true;
                return;
            } else if (tokens[0].equals("END")) {
                endFound = true;
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Returns the contacts whose position maps to true. HashMap iteration order is unspecified, so
     * the result need not follow list order.
     */
    public ArrayList getCheckedContacts() {
        ArrayList retList = new ArrayList();
        Iterator iterator = this.checkedStates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            boolean checked = ((Boolean) pairs.getValue()).booleanValue();
            if (checked) {
                retList.add(this.contacts.get(((Integer) pairs.getKey()).intValue()));
            }
        }

        return retList;
    }

    /**
     * Binds each contact row and keeps checkedCount, the running count of checked rows, which the
     * select buttons in onClick also overwrite.
     */
    private class ContactAdapter extends ArrayAdapter {
        private int layoutResource;
        private LayoutInflater inflater;
        private int checkedCount = 0;

        public ContactAdapter(Context context, int resourceId, List items) {
            // getView below inflates rows itself from layoutResource.
            super(context, resourceId, resourceId, items);
            this.layoutResource = resourceId;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                                            Context.LAYOUT_INFLATER_SERVICE);
            this.inflater = inflater;

            // Replaces the activity's map, so checks made under any earlier adapter are lost; for
            // example, 3 items give {0=false, 1=false, 2=false}.
            VCardCooperationActivity.this.checkedStates = new HashMap();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    VCardCooperationActivity.this.checkedStates.put(i, false);
                }
            }
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            View view;
            final ViewHolder rowHolder;

            // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {

                view = this.inflater.inflate(this.layoutResource, null);
                rowHolder = new ViewHolder();

                rowHolder.rowLayout = (LinearLayout) view.findViewById(R.id.row_layout);
                rowHolder.photoLayout = (LinearLayout) view.findViewById(R.id.photo_layout);
                rowHolder.photoView = (ImageView) view.findViewById(R.id.photo_imageview);
                rowHolder.nameView = (TextView) view.findViewById(R.id.name_textview);
                rowHolder.checkBox = (CheckBox) view.findViewById(R.id.name_checkbox);
                rowHolder.sectionLayout = (LinearLayout) view.findViewById(R.id.section_layout);

                rowHolder.sectionLayout.setVisibility(View.VISIBLE);

                view.setTag(rowHolder);

            } else {
                view = convertView;
                rowHolder = (ViewHolder) view.getTag();
            }

            ContactData contact = (ContactData) getItem(position);

            if (contact != null) {

                // Photo display follows the setting read once in setupViews, and a contact without
                // photo bytes gets the placeholder image.
                if (VCardCooperationActivity.this.showPhotos) {

                    rowHolder.photoLayout.setVisibility(View.VISIBLE);

                    if (contact.photo.getBytes(false) != null) {
                        Bitmap bitmap = decodePhoto(contact.photo.getBytes(false));
                        rowHolder.photoView.setImageBitmap(bitmap);

                    } else {
                        rowHolder.photoView.setImageResource(R.drawable.contact_noimage);
                    }
                } else {
                    rowHolder.photoLayout.setVisibility(View.GONE);
                }

                String name = contact.name.getDisplayName();
                rowHolder.nameView.setText(name);

            }

            // A new listener is set on every bind so that the captured position and holder match
            // the row's current contents.
            rowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the checkbox, then updates the map and the count. With 3 contacts,
                    // checking all three makes checkedCount 3, which equals the map size, so
                    // select-all turns off while deselect-all and the account button turn on.
                    rowHolder.checkBox.setChecked(!rowHolder.checkBox.isChecked());

                    VCardCooperationActivity.this.checkedStates.put(position, rowHolder.checkBox.isChecked());
                    if (rowHolder.checkBox.isChecked()) {
                        ContactAdapter.this.checkedCount++;
                    } else {
                        ContactAdapter.this.checkedCount--;
                    }

                    if (ContactAdapter.this.checkedCount == 0) {
                        deselectAllButton.setEnabled(false);
                    } else {
                        deselectAllButton.setEnabled(true);
                    }
                    if (ContactAdapter.this.checkedCount == checkedStates.size()) {
                        selectAllButton.setEnabled(false);
                    } else {
                        selectAllButton.setEnabled(true);
                    }

                    if (ContactAdapter.this.checkedCount != 0) {
                        selectAccountButton.setEnabled(true);
                    } else {
                        selectAccountButton.setEnabled(false);
                    }
                }
            });

            // Restores the stored state on a reused row. Calling setChecked directly does not go
            // through the row listener, so checkedCount is unchanged.
            if (VCardCooperationActivity.this.checkedStates.get(position) != null) {
                rowHolder.checkBox.setChecked(((Boolean) VCardCooperationActivity.this.checkedStates.get(position)).booleanValue());
            }
            return view;
        }

        class ViewHolder {
            LinearLayout rowLayout;
            LinearLayout photoLayout;
            LinearLayout sectionLayout;
            ImageView photoView;
            TextView nameView;
            CheckBox checkBox;
        }
    }

    /**
     * Request code 0 is the account selection started from onClick, code 2 either resumes or ends
     * the import, and any other code is ignored.
     */
    @Override
    protected void onActivityResultReceived(RequestCodeContract.Result result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        switch (result.getRequestCode()) {
            case 0: {
                if (resultCode == RESULT_OK) {
                    String accountName = null;
                    String accountType = null;
                    if (data != null) {
                        accountName = data.getStringExtra("INTENT_KEY_NAME");
                        accountType = data.getStringExtra("INTENT_KEY_TYPE");
                    }

                    // Both extras must be present; otherwise the toast says no account was chosen
                    // and the selection stays as it is.
                    if (accountName != null && accountType != null) {
                        this.account = new StringPair(accountName, accountType);
                        // Posts the confirmation dialog to the main thread; it names the account
                        // by its first value.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String alertMessage = VCardCooperationActivity.this
                                                .getResources().getString(
                                                        R.string.vcard_selected_account_popup_message,
                                                        VCardCooperationActivity.this.account.getFirst());

                                        String alertTitle = VCardCooperationActivity.this
                                                .getResources().getString(
                                                        R.string.vcard_selected_account_popup_title);

                                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                        dialog.setOkCancelArgs(alertTitle, alertMessage,
                                                new ConfirmDialogFragment.OkCancelListener() {
                                                    @Override
                                                    public void onPositiveClick() {
                                                        // Saving runs on a new thread, and the checked list
                                                        // is taken when that thread starts.
                                                        VCardCooperationActivity.this.showProgress();

                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ArrayList checkedContacts = VCardCooperationActivity.this.getCheckedContacts();

                                                                final boolean result = VCardCooperationActivity.this.applyAccountToContacts(
                                                                                checkedContacts,
                                                                                VCardCooperationActivity.this.account);

                                                                VCardCooperationActivity.this.handler.post(
                                                                        new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                VCardCooperationActivity.this.hideProgress();

                                                                                // Success closes the activity. Failure leaves it
                                                                                // open with the selection intact, so the account
                                                                                // button can be used again.
                                                                                if (result) {
                                                                                    Toast.makeText(
                                                                                                VCardCooperationActivity.this,
                                                                                                VCardCooperationActivity.this.getResources().getString(
                                                                                                R.string.alert_add_contacts_to_account_message),
                                                                                    Toast.LENGTH_LONG).show();
                                                                                    VCardCooperationActivity.this.finish();

                                                                                } else {
                                                                                    Toast.makeText(
                                                                                                VCardCooperationActivity.this,
                                                                                                VCardCooperationActivity.this.getResources().getString(
                                                                                                R.string.alert_add_contacts_to_account_error_message),
                                                                                                Toast.LENGTH_LONG).show();
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        }).start();
                                                    }

                                                    @Override
                                                    public void onNegativeClick() {
                                                        // do nothing.
                                                    }
                                                });
                                        dialog.show(VCardCooperationActivity.this.getSupportFragmentManager(), "");
                                    }
                                });

                    } else {
                        this.toast
                                .setText(this
                                        .getResources()
                                        .getString(
                                                R.string.vcard_select_account_not_selected_message));
                        this.toast.show();
                    }
                }
            }
                break;
            case 2:
                // For request code 2, any result other than RESULT_OK closes the activity, and
                // RESULT_OK starts the import.
                if (resultCode != RESULT_OK) {
                    finish();
                } else {
                    startImport();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at key up and consumed, so the activity closes only if the cancel
        // dialog is confirmed; other keys go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.showCancelDialog();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFavoriteSelected() {
    };

    @Override
    public void onFavoriteCleared() {
    };

    @Override
    public void onSearchSelected() {
    };

    /**
     * Jumps to the first row of the chosen kana class using positions from buildIndex; a class
     * with no section leaves the list where it is.
     */
    @Override
    public void onIndexSelected(StringUtils.KanaCharClass kanaClass) {
        ListView listView = (ListView) findViewById(R.id.list);
        Integer sectionPosition = this.indexer.getSectionPosition(kanaClass);
        if (sectionPosition != null) {
            listView.setSelection(sectionPosition);
        }
    }

    @Override
    public void onClick(View v) {

        // The select buttons use this adapter to keep checkedCount equal to the number of true
        // entries in the map.
        ContactAdapter adapter = (ContactAdapter) this.listView.getAdapter();

        Intent intent = null;
        switch (v.getId()) {
            case R.id.button_account:
                // Checks the map again rather than relying on the button state; with nothing
                // checked, only a toast appears.
                if (getCheckedContacts().size() > 0) {
                    intent = new Intent(this, SelectAccountActivity.class);
                    intent.putExtra("INTENT_KEY_PARENT", 2);
                    intent.putExtra("EXTRA_KEY_REQUEST_CODE", 0);
                    resultLauncher.launch(intent);
                } else {
                    this.toast.setText(this
                            .getResources()
                            .getString(
                                    R.string.vcard_contacts_not_selected_message));
                    this.toast.show();
                }

                break;
            case R.id.button_cancel:
                this.showCancelDialog();
                break;

            case R.id.button_sellect_all:
                this.deselectAllButton.setEnabled(true);
                this.selectAllButton.setEnabled(false);
                this.selectAccountButton.setEnabled(true);

                // Clears and refills the map for every position, and notifyDataSetChanged then
                // makes visible rows redraw their checkboxes from it; with 5 contacts,
                // checkedCount becomes 5.
                this.checkedStates.clear();
                for (int i = 0; i < this.contacts.size(); i++) {
                    this.checkedStates.put(i, true);
                }
                adapter.checkedCount = this.contacts.size();
                adapter.notifyDataSetChanged();
                break;

            case R.id.button_resell_all:
                this.deselectAllButton.setEnabled(false);
                this.selectAllButton.setEnabled(true);
                this.selectAccountButton.setEnabled(false);

                this.checkedStates.clear();
                for (int i = 0; i < this.contacts.size(); i++) {
                    this.checkedStates.put(i, false);
                }
                adapter.checkedCount = 0;
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only this package name requires a logged-in session, while other builds refuse entry on
        // first run. Either refusal returns before initialize, so the activity shows only the
        // dialog.
        if (this.getPackageName().equals("jp.ralnetro.android.smartphonebook.kajima")) {
            // This build requires a logged-in session
            if (!ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
                showNoAccountDialog();
                return;
            }

        } else {
            SettingsStore settingsStore = SettingsStore.create(this);
            boolean isFirstRun = settingsStore.isFirstRun();
            if (isFirstRun) {
                showNoAccountDialog();
                return;
            }
        }


        initialize();

        // With READ_CONTACTS already granted, the import starts now; otherwise
        // handlePermissionResult picks it up later.
        if (PermissionUtils.hasPermissions(this,
                        Manifest.permission.READ_CONTACTS)) {
            startImport();
        } else {
            requestContactsPermission();
        }

    }

    @Override
    public void handlePermissionResult(PermissionsContract.PermissionsResult result) {
        // The result is copied into fields and handled in a posted runnable, so the UI work runs
        // on the main thread after this call, and the same result is also passed to
        // super.onRequestPermissionsResult.
        final int requestCode = result.getRequestCode();
        final String[] permissions = result.getPermissions();
        final int[] grantResults = result.getGrantResults();

        LogBuilder.debug()
                .withPriority(Log.DEBUG).withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ",
                        requestCode)
                .log();

        this.grantResults = grantResults;
        this.requestCode = requestCode;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (VCardCooperationActivity.this.requestCode) {
                    case 1:
                        // A grant starts the import. A denial for which shouldShowRationale is
                        // true closes the activity, and one where it is false offers the app
                        // settings; both choices in that dialog end the activity.
                        if (PermissionUtils.isAllGranted(VCardCooperationActivity.this.grantResults)) {
                            VCardCooperationActivity.this.startImport();
                        } else {
                            boolean checkResult = PermissionUtils.shouldShowRationale(VCardCooperationActivity.this,
                                    Manifest.permission.READ_CONTACTS);
                            if (checkResult) {
                                VCardCooperationActivity.this.finish();
                            } else {
                                // Permission permanently denied: offer the app settings
                                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                dialog.setOkOnlyArgsWithCancel(VCardCooperationActivity.this.getString(R.string.permission_access_denied_title),
                                        VCardCooperationActivity.this.getString(R.string.permission_access_denied_message,
                                                "\u9023\u7d61\u5148"),
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            @Override
                                            public void onOk() {
                                                PermissionUtils.openAppSettings(VCardCooperationActivity.this);
                                                VCardCooperationActivity.this.finish();
                                            }
                                        },
                                        new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                VCardCooperationActivity.this.finish();
                                            }
                                        });
                                dialog.show(VCardCooperationActivity.this.getSupportFragmentManager(), "");
                            }

                        }
                        break;

                    default:
                        break;
                }
            }
        });

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
