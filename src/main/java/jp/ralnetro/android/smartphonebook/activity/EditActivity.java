/*
 * Edits or creates a contact, or edits the own profile, by filling a ContactSaver with one editor
 * panel per data row. onCreate picks the source from intent extras: blank panels, loader 1 then
 * loader 2 for an existing contact, a JSON string for a server profile, or a background
 * CursorLoader for a local profile; a missing permission defers this choice to onPermissionResult.
 * Each add helper asks sectionPanels whether a panel of that kind may be added. saveContact runs
 * on a worker thread and saves locally or requests a sync answered by broadcast; dialogs that
 * cannot show in the background wait for onResume.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.contacts.ButtonLabels;
import app.contacts.CursorLoader;
import app.contacts.PermissionUtils;
import app.contacts.IntentLauncher;
import app.contacts.SyncUtil;

import app.contacts2.ContactFieldsDialog;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.LabelInputDialog;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;

import app.contact.AccountType;
import app.contact.ContactResult;
import app.contact.ContactSaver;

import app.contact.edit.AddressEditPanel;
import app.contact.edit.AddressEditor;
import app.contact.edit.BirthdayEditPanel;
import app.contact.edit.ContactFieldsEditor;
import app.contact.edit.EmailPart;
import app.contact.edit.GroupFieldEditor;
import app.contact.edit.LabeledFieldEditor;
import app.contact.edit.NameEditor;
import app.contact.edit.NicknameEditor;
import app.contact.edit.NoteEditor;
import app.contact.edit.PhonePart;
import app.contact.edit.PhotoPart;
import app.contact.edit.RingtoneAccountPanel;
import app.contact.edit.TypedFieldEditor;
import app.contact.edit.ValidatedFieldEditor;

import app.account.ResultCode;
import app.account.UserSession;

import app.query.AccountFilter;

import app.data.ContactsManager;

import app.log.LogBuilder;
import app.log.SafeJsonObject;
import app.log.StringUtils;

import account.model.BirthdayData;
import account.model.ContactReader;
import app.db.schema.DataContract.DataColumns;
import account.model.DataReader;
import account.model.DataRow;
import account.model.ContactRow;
import account.model.EmailData;
import account.model.ExtendedProfileRow;
import account.model.Nickname;
import account.model.Note;
import account.model.OrganizationRow;
import account.model.PhotoData;
import account.model.RelationData;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import options.DisplayColor;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;
import app.crop.ImageCropIntentBuilder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;
import jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the loader callbacks for the two contact loads, PanelListener so removed panels reach
 * sectionPanels, OnFieldSelectedListener for the add-field dialog and CursorCallback for the local
 * profile load; every panel built in this class is given this activity as its listener.
 */
@SuppressLint("InflateParams")
public class EditActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks, ContactEditorBase.PanelListener, ContactFieldsDialog.OnFieldSelectedListener, CursorLoader.CursorCallback {
    private ScrollView scrollView;
    private ImageButton favoriteButton;
    private ImageButton secretButton;
    private Button saveButton;
    /**
     * Holds every editor panel of the screen; its has* checks decide whether another panel of a
     * kind may be added, and its getters return the existing panel of a kind. It is created at the
     * end of initViews, so no add helper may run before initViews.
     */
    private ContactSaver sectionPanels;
    /**
     * Parcel from the QR_CONTACT extra, read for new local contacts; while it is non-null,
     * addRowsFromCursor adds no blank phone or email row.
     */
    private ContactResult qrContact;
    /**
     * Stays null for a profile, because onCreate reads CONTACT_ID only for contacts. A negative
     * value makes onCreate build a blank form, and positive values count as an existing contact in
     * the save and blank-row checks.
     */
    private Integer contactId;
    /**
     * Database kind from DB_TYPE; Customer gives a new contact a group panel at once, disables the
     * favorite button and makes saveContact refuse a form whose group panel has no changes.
     */
    private account.AccountType dbType;
    private Boolean isProfile;
    /**
     * When true, saves go through collectOperations and a sync request instead of
     * sectionPanels.save, and the flag is passed to every panel built here.
     */
    private Boolean isServer;
    /**
     * JSON text of the server profile, read in onCreate only when isProfile and isServer are both
     * true, and parsed by loadFromJson.
     */
    private String serverProfile;
    /**
     * Copies of the last permission result, kept so the runnable posted by onPermissionResult can
     * read them after that callback has returned.
     */
    private int requestCode;
    private String[] permissions;
    private int[] grantResults;
    /**
     * Main-thread handler that runs the 5-second auto-close after a successful save; both buttons
     * of the completion dialog clear it so finish is not scheduled a second time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Title and message of a dialog that could not be shown because the app was not in the
     * foreground; an empty string means nothing waits, and onResume shows the dialog when both are
     * non-empty and then resets them.
     */
    private String pendingTitle = "";
    private String pendingMessage = "";

    /**
     * Set before a permission request so each screen asks once; saved by onSaveInstanceState,
     * restored in onCreate and cleared when a permission result arrives.
     */
    public boolean requestedPermission = false;

    /**
     * Receiver for the SAVE_CONTACT broadcast; registered in onCreate and unregistered in
     * onDestroy when it is non-null.
     */
    private BroadcastReceiver saveReceiver = null;

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // Loader 1 reads the account row, loader 2 the data rows of the contact
        switch (i) {
            case 1:
                return ContactsManager.getInstance().loadContact(this.contactId);
            case 2:
                return ContactsManager.getInstance().loadContactData(this.contactId);
            // Any other ID gets null; the loaders started in this class use IDs 1 and 2 alone.
            default:
                return null;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Reached through PanelListener from any panel built here, since each one is given this
     * activity as listener; the panel is handed to sectionPanels.moveToRemoved.
     */
    @Override
    public void onPanelRemoved(ContactEditorBase fieldEditor) {
        sectionPanels.moveToRemoved(fieldEditor);
    }

    /**
     * Runs the two existing-contact loads in sequence. Loader 1's account row must bind the
     * account panel before loader 2's data rows arrive, because addRowsFromCursor calls
     * updateAccountInfo, which writes the raw contact ID and account key into that panel. Each
     * loader is destroyed after its delivery, so a later delivery under the same ID cannot bind
     * the account or add the rows a second time.
     */
    public void onCursorLoaded(Loader cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case 1:
                bindAccountSpinner(cursor);
                LoaderManager loaderManager = LoaderManager.getInstance(EditActivity.this);
                loaderManager.destroyLoader(1);

                loaderManager.initLoader(2, null, this);
                return;
            case 2:
                addRowsFromCursor(cursor);
                LoaderManager.getInstance(EditActivity.this).destroyLoader(2);

                // The save listener is attached last, so a tap on save before the rows are in
                // place has no effect.
                setupSaveButton();
                return;
            default:
                return;
        }
    }

    /**
     * Handles results of activities started through resultLauncher. On RESULT_OK, request code 2
     * carries a cropped image whose URI is read with ImageCropIntentBuilder; any other code or
     * result leaves the URI null.
     */
    @Override
    protected void onRequestResult(RequestCodeContract.Result result) {
        int i = result.getResultCode();
        Intent intent = result.getData();
        int requestCode = result.getRequestCode();
        Uri uri = null;

        if (i == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    uri = ImageCropIntentBuilder.getResultUri(intent);
                    break;
                default:

                    break;
            }

        }

        // The account panel gets the first chance to consume the result; if it is absent or
        // returns false, the photo panel receives it together with the URI.
        RingtoneAccountPanel accountPanel = sectionPanels.getAccount();
        if (accountPanel == null || !accountPanel.onRingtoneResult(requestCode, i, intent)) {
            PhotoPart photoPart = sectionPanels.getPhotoEntry();
            if (photoPart != null) {
                photoPart.handleActivityResult(requestCode, i, intent, uri);
            } else if (requestCode == 4 && i == Activity.RESULT_OK) {
                bindAccountSpinner(null);
            }
        }
    }

    /**
     * Stores the result in fields, clears requestedPermission so a later missing permission can be
     * asked for again, and posts the handling to the main looper; super.onRequestPermissionsResult
     * runs right away, before the posted runnable.
     */
    @Override
    public void onPermissionResult(PermissionsContract.PermissionsResult permissionsResult) {
        int requestCode = permissionsResult.getRequestCode();
        String[] permissions = permissionsResult.getPermissions();
        int[] grantResults = permissionsResult.getGrantResults();

        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
                .log();

        this.grantResults = grantResults;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.requestedPermission = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Branch 1 tests READ_CONTACTS, branch 9 READ_PHONE_STATE and branch 10
                // READ_PHONE_NUMBERS when deciding how to react to a denial.
                switch (EditActivity.this.requestCode) {
                    case 1:
                        // On denial, shouldShowRationale is true after an ordinary refusal and the
                        // screen just closes; when it is false, as after the user has blocked
                        // further prompts, a dialog offers the app settings, and both of its
                        // buttons close the screen.
                        if (!PermissionUtils.isAllGranted(EditActivity.this.grantResults)) {
                            if (PermissionUtils.shouldShowRationale(EditActivity.this, "android.permission.READ_CONTACTS")) {
                                EditActivity.this.finish();
                                return;
                            }
                            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                            confirmDialogFragment.setOkOnlyArgsWithCancel(EditActivity.this.getString(2131755471), EditActivity.this.getString(2131755302, new Object[]{"連絡先"}), new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    PermissionUtils.openAppSettings(EditActivity.this);
                                    EditActivity.this.finish();
                                }
                            }, new ConfirmDialogFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    EditActivity.this.finish();
                                }
                            });
                            confirmDialogFragment.show(EditActivity.this.getSupportFragmentManager(), "");
                            return;
                        } else if (!EditActivity.this.isProfile) {
                            // A negative ID builds a blank form: the empty account panel first,
                            // then QR data for local contacts, then the default rows, plus a group
                            // panel for Customer databases, and finally the save listener.
                            if (EditActivity.this.contactId.intValue() < 0) {
                                EditActivity.this.bindAccountSpinner(null);
                                if (!EditActivity.this.isServer && EditActivity.this.getIntent().hasExtra("QR_CONTACT")) {
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        EditActivity.this.qrContact = EditActivity.this.getIntent().getParcelableExtra("QR_CONTACT", ContactResult.class);
                                    } else {
                                        EditActivity.this.qrContact = (ContactResult) EditActivity.this.getIntent().getParcelableExtra("QR_CONTACT");
                                    }

                                    if (EditActivity.this.qrContact != null) {
                                        EditActivity.this.applyQrContact();
                                    }
                                }
                                // Runs after applyQrContact, so qrContact is already set and the
                                // blank phone and email rows are skipped when QR data was found.
                                EditActivity.this.addRowsFromCursor(null);
                                if (EditActivity.this.dbType.equals(account.AccountType.Customer)) {
                                    EditActivity.this.onFieldSelected(ContactFieldsDialog.FieldType.Group, null);
                                }
                                EditActivity.this.setupSaveButton();
                                return;
                            } else if (EditActivity.this.isServer) {
                                LoaderManager.getInstance(EditActivity.this).initLoader(1, null, EditActivity.this);
                                return;
                            } else {
                                // Local existing contact: looks for accounts other than the ones
                                // the application object keeps, with smart accounts disallowed. If
                                // none exist, the search is repeated without exclusions; zero
                                // results then lead to a dialog that opens sync settings, while
                                // results there mean the excluded accounts are all that match, and
                                // the user is asked to pick one in DisplaySelectAccountActivity
                                // with request code 4. Accounts found the first time start loader
                                // 1.
                                AccountFilter filter = AccountFilter.create();
                                filter.setSmartAccountAllowed(false);
                                filter.setExcludedAccounts(((SPBApplication) EditActivity.this.getApplication()).getAccounts());
                                List accounts = ContactsManager.getInstance().getAccounts(filter);
                                if (accounts == null || accounts.size() == 0) {
                                    filter.setExcludedAccounts(null);
                                    accounts = ContactsManager.getInstance().getAccounts(filter);
                                    if (accounts == null || accounts.size() == 0) {
                                        ConfirmDialogFragment confirmDialogFragment2 = new ConfirmDialogFragment();
                                        confirmDialogFragment2.setOkCancelArgsWithCancel(EditActivity.this.getString(2131755496), EditActivity.this.getString(2131755390), new ConfirmDialogFragment.OkCancelListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                IntentLauncher.openSyncSettings(EditActivity.this);
                                                EditActivity.this.finish();
                                            }

                                            @Override
                                            public void onNegativeClick() {
                                                EditActivity.this.finish();
                                            }
                                        }, new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                EditActivity.this.finish();
                                            }
                                        });
                                        confirmDialogFragment2.show(EditActivity.this.getSupportFragmentManager(), "");
                                        return;
                                    }
                                    ConfirmDialogFragment confirmDialogFragment3 = new ConfirmDialogFragment();
                                    confirmDialogFragment3.setOkCancelArgsWithCancel(EditActivity.this.getString(2131755620), EditActivity.this.getString(2131755391), new ConfirmDialogFragment.OkCancelListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            Intent intent = new Intent(EditActivity.this, DisplaySelectAccountActivity.class);
                                            intent.putExtra("KEY_PARENT", 1);
                                            intent.putExtra("EXTRA_KEY_REQUEST_CODE", 4);
                                            EditActivity.this.resultLauncher.launch(intent);
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            EditActivity.this.finish();
                                        }
                                    }, new ConfirmDialogFragment.CancelListener() {
                                        @Override
                                        public void onCancel() {
                                            EditActivity.this.finish();
                                        }
                                    });
                                    confirmDialogFragment3.show(EditActivity.this.getSupportFragmentManager(), "");
                                    return;
                                }
                                LoaderManager.getInstance(EditActivity.this).initLoader(1, null, EditActivity.this);
                                return;
                            }
                        } else {
                            return;
                        }
                    // Phone permission granted: the device number, if readable, joins the form
                    // through addPhone with both flags false, after the profile rows that
                    // onProfileCursorLoaded has already added. A denial follows the same
                    // rationale-or-settings rule as branch 1.
                    case 9:
                        if (PermissionUtils.isAllGranted(EditActivity.this.grantResults)) {
                            DataReader numberData = EditActivity.this.getDevicePhoneNumber();
                            if (numberData != null) {
                                EditActivity.this.addPhone(numberData, false, false);
                                return;
                            }
                            return;
                        } else if (PermissionUtils.shouldShowRationale(EditActivity.this, "android.permission.READ_PHONE_STATE")) {
                            EditActivity.this.finish();
                            return;
                        } else {
                            ConfirmDialogFragment confirmDialogFragment4 = new ConfirmDialogFragment();
                            confirmDialogFragment4.setOkOnlyArgsWithCancel(EditActivity.this.getString(2131755471), EditActivity.this.getString(2131755302, new Object[]{"電話"}), new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    PermissionUtils.openAppSettings(EditActivity.this);
                                    EditActivity.this.finish();
                                }
                            }, new ConfirmDialogFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    EditActivity.this.finish();
                                }
                            });
                            confirmDialogFragment4.show(EditActivity.this.getSupportFragmentManager(), "");
                            return;
                        }
                    // Same handling as branch 9, with READ_PHONE_NUMBERS as the permission checked
                    // for the rationale.
                    case 10:
                        if (PermissionUtils.isAllGranted(EditActivity.this.grantResults)) {
                            DataReader numberData2 = EditActivity.this.getDevicePhoneNumber();
                            if (numberData2 != null) {
                                EditActivity.this.addPhone(numberData2, false, false);
                                return;
                            }
                            return;
                        } else if (PermissionUtils.shouldShowRationale(EditActivity.this, "android.permission.READ_PHONE_NUMBERS")) {
                            EditActivity.this.finish();
                            return;
                        } else {
                            ConfirmDialogFragment confirmDialogFragment5 = new ConfirmDialogFragment();
                            confirmDialogFragment5.setOkOnlyArgsWithCancel(EditActivity.this.getString(2131755471), EditActivity.this.getString(2131755302, new Object[]{"電話"}), new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    PermissionUtils.openAppSettings(EditActivity.this);
                                    EditActivity.this.finish();
                                }
                            }, new ConfirmDialogFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    EditActivity.this.finish();
                                }
                            });
                            confirmDialogFragment5.show(EditActivity.this.getSupportFragmentManager(), "");
                            return;
                        }
                    default:
                        return;
                }
            }
        });

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object obj) {
        onCursorLoaded(cursorLoader, (Cursor) obj);
    }

    /**
     * Local profile path, reached after the CursorLoader task submitted in onCreate. The account
     * panel is bound empty first. When the profile has no rows, the device number is used to
     * prefill a phone: up to API 29 this needs READ_PHONE_STATE, above it READ_PHONE_NUMBERS. If
     * that permission is missing and not yet requested, it is requested, and the number is added
     * later by onPermissionResult instead of here.
     */
    @Override
    public void onProfileCursorLoaded(Cursor cursor) {
        bindAccountSpinner(null);
        DataReader numberData = null;
        if (cursor == null || cursor.getCount() <= 0) {
            if (Build.VERSION.SDK_INT <= 29) {
                if (PermissionUtils.hasPermissions(this, "android.permission.READ_PHONE_STATE")) {
                    numberData = getDevicePhoneNumber();
                } else if (!requestedPermission) {
                    LogBuilder.debug()
                            .withPriority(2)
                            .withTag("UI")
                            .withMessage("requestContactsPermission()")
                            .log();
                    requestedPermission = true;
                    requestPhoneStatePermission();
                }
            } else if (PermissionUtils.hasPermissions(this, "android.permission.READ_PHONE_NUMBERS")) {
                numberData = getDevicePhoneNumber();
            } else if (!requestedPermission) {
                LogBuilder.debug()
                        .withPriority(2)
                        .withTag("UI")
                        .withMessage("requestContactsPermission()")
                        .log();
                requestedPermission = true;
                requestPhoneNumbersPermission();
            }
        }

        // A number read here is added after the cursor rows with both addPhone flags false, the
        // same way the permission branches add it.
        addRowsFromCursor(cursor);

        if (numberData != null) {
            addPhone(numberData, false, false);
        }

        setupSaveButton();
    }

    /**
     * The chosen field comes back through onFieldSelected, because this activity is passed as the
     * dialog's listener along with isServer, isProfile and dbType.
     */
    private void showAddFieldDialog() {
        ContactFieldsDialog contactFieldsDialog = new ContactFieldsDialog();
        contactFieldsDialog.setup(this.isServer, this.isProfile, this.dbType, this);
        contactFieldsDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Shared by the cancel button and the back key: confirming finishes without saving, declining
     * leaves the form as it is.
     */
    private void showCancelConfirmDialog() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setOkCancelArgs(getString(2131755533), getString(2131755341), new ConfirmDialogFragment.OkCancelListener() {
            @Override
            public void onPositiveClick() {
                EditActivity.this.finish();
            }

            @Override
            public void onNegativeClick() {

            }
        });
        confirmDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Shows progress, then runs every check and the save on a new thread. A form with no changes,
     * or a Customer form whose group panel did not change, stops with an error dialog. Server data
     * becomes an operation list through collectOperations, while local data is written by
     * sectionPanels.save. Failure paths return before setResult, so the result is set only when
     * the code reaches the end.
     */
    private void saveContact() {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!EditActivity.this.sectionPanels.hasUnsavedChanges()) {
                    ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                    confirmDialogFragment.setOkOnlyArgs(EditActivity.this.getString(2131755589), EditActivity.this.getString(2131755370), null);
                    confirmDialogFragment.show(EditActivity.this.getSupportFragmentManager(), "");
                    EditActivity.this.hideProgress();
                    return;
                }else if (EditActivity.this.dbType.equals(account.AccountType.Customer) && !EditActivity.this.sectionPanels.getGroupEntry().hasChanges()) {
                    ConfirmDialogFragment confirmDialogFragment2 = new ConfirmDialogFragment();
                    confirmDialogFragment2.setOkOnlyArgs(EditActivity.this.getString(2131755589), EditActivity.this.getString(2131755372), null);
                    confirmDialogFragment2.show(EditActivity.this.getSupportFragmentManager(), "");
                    EditActivity.this.hideProgress();
                    return;
                }
                if(EditActivity.this.isServer) {
                    ArrayList list = new ArrayList();
                    // collectOperations fills the list and reports problems as a SaveResult; three
                    // known errors map to their own messages, and any other non-success result
                    // just hides the progress without a dialog.
                    SaveResult result = EditActivity.this.sectionPanels.collectOperations(list, EditActivity.this.dbType);
                    if(!result.equals(SaveResult.SUCCESS)) {
                        String error = null;
                        switch (result) {
                            case STR_FORMAT_ERROR:
                                error = EditActivity.this.getString(2131755374);
                                break;
                            case PHOTO_SIZE_ERROR:
                                error = EditActivity.this.getString(2131755373);
                                break;
                            case ADDRESS_LENGTH_ERROR:
                                error = EditActivity.this.getString(2131755371);
                                break;
                            default:
                                EditActivity.this.hideProgress();
                                return;
                        }
                        ConfirmDialogFragment confirmDialogFragment2 = new ConfirmDialogFragment();
                        confirmDialogFragment2.setOkOnlyArgs(EditActivity.this.getString(2131755589), error, null);
                        confirmDialogFragment2.show(EditActivity.this.getSupportFragmentManager(), "");
                        EditActivity.this.hideProgress();
                        return;
                    }
                    // A server profile is uploaded synchronously on this thread. ERROR_CODE_202
                    // and any other non-success code both end the save with a dialog, the latter
                    // offering a return to MainActivity when the account is registered but logged
                    // out; when the app is not in the foreground the texts are parked for onResume
                    // and the progress stays shown.
                    if(EditActivity.this.isProfile) {
                        ResultCode resultCode = ContactsManager.getInstance().uploadContacts(list);
                        if(resultCode.equals(ResultCode.ERROR_CODE_202)) {
                            String pendingTitle = EditActivity.this.getString(2131755554);
                            String pendingMessage = EditActivity.this.getString(2131755296);
                            if(EditActivity.this.isAppInForeground()) {
                                ConfirmDialogFragment confirmDialogFragment3 = new ConfirmDialogFragment();
                                confirmDialogFragment3.setOkOnlyArgs(pendingTitle, pendingMessage, null);
                                confirmDialogFragment3.show(EditActivity.this.getSupportFragmentManager(), "");
                                EditActivity.this.hideProgress();
                                return;
                            }else {
                                EditActivity.this.pendingTitle = pendingTitle;
                                EditActivity.this.pendingMessage = pendingMessage;
                                return;
                            }
                        }else if(!resultCode.equals(ResultCode.SUCCESS)) {
                            String pendingTitle = EditActivity.this.getString(2131755554);
                            String pendingMessage = EditActivity.this.getString(2131755299);
                            if(EditActivity.this.isAppInForeground()) {
                                ConfirmDialogFragment confirmDialogFragment3 = new ConfirmDialogFragment();
                                confirmDialogFragment3.setOkOnlyArgs(pendingTitle, pendingMessage, new ConfirmDialogFragment.OkOnlyListener() {
                                    @Override
                                    public void onOk() {
                                        ContactsManager manager = ContactsManager.getInstance();
                                        if (manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                                            Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            EditActivity.this.startActivity(intent);
                                        }
                                    }
                                });
                                confirmDialogFragment3.show(EditActivity.this.getSupportFragmentManager(), "");
                                EditActivity.this.hideProgress();
                                return;
                            }else {
                                EditActivity.this.pendingTitle = pendingTitle;
                                EditActivity.this.pendingMessage = pendingMessage;
                                return;
                            }
                        }
                    }else if(EditActivity.this.contactId != null && EditActivity.this.contactId.intValue() > 0
                            && ContactsManager.getInstance().hasServerConflict(EditActivity.this.contactId)) {
                        if(EditActivity.this.isAppInForeground()) {
                            ConfirmDialogFragment confirmDialogFragment3 = new ConfirmDialogFragment();
                            confirmDialogFragment3.setOkOnlyArgs(EditActivity.this.getString(2131755495), EditActivity.this.getString(2131755333), new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    ContactsManager manager = ContactsManager.getInstance();
                                    if(manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                                        Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        EditActivity.this.startActivity(intent);
                                    }
                                }
                            });
                            confirmDialogFragment3.show(EditActivity.this.getSupportFragmentManager(), "");
                            EditActivity.this.hideProgress();
                            return;
                        }else {
                            EditActivity.this.pendingTitle = EditActivity.this.getString(2131755495);
                            EditActivity.this.pendingMessage = EditActivity.this.getString(2131755333);
                            return;
                        }
                    }else if(!EditActivity.this.isNetworkAvailable()) {
                        Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SAVE_CONTACT");
                        intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
                        intent.setPackage(EditActivity.this.getPackageName());
                        EditActivity.this.sendBroadcast(intent);
                        return;
                    }else {
                        // Otherwise the operations are handed to ContactsManager and a forced,
                        // expedited sync of the first account of the literal account type is
                        // requested, with the operation ordinal and contactId as extras; a new
                        // contact sends -1. If the lookup or request throws, for example when no
                        // account of that type exists and the empty array is indexed, the same
                        // failure broadcast is sent. On success the code falls through to the
                        // completion handling without waiting, and the sync outcome arrives later
                        // through saveReceiver.
                        ContactsManager manager = ContactsManager.getInstance();
                        manager.setPendingContacts(list);
                        try {
                            AccountManager accManager = AccountManager.get(EditActivity.this);
                            Account account = accManager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("force", true);
                            bundle.putBoolean("expedited", true);
                            bundle.putInt("operation", SmartSyncAdapter.SyncOperation.SaveContact.ordinal());
                            bundle.putInt("id", EditActivity.this.contactId);
                            ContentResolver.requestSync(account, "smartaddressbook.syncadapter", bundle);
                        }catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent("jp.ralnetro.android.smartphonebook/SAVE_CONTACT");
                            intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
                            intent.setPackage(EditActivity.this.getPackageName());
                            EditActivity.this.sendBroadcast(intent);
                            return;
                        }
                    }
                }else if(!EditActivity.this.sectionPanels.save(EditActivity.this).equals(SaveResult.SUCCESS)) {
                    ConfirmDialogFragment confirmDialogFragment2 = new ConfirmDialogFragment();
                    confirmDialogFragment2.setOkOnlyArgs(EditActivity.this.getString(2131755589), EditActivity.this.getString(2131755370), null);
                    confirmDialogFragment2.show(EditActivity.this.getSupportFragmentManager(), "");
                    EditActivity.this.hideProgress();
                    return;
                }

                // -1 is Activity.RESULT_OK. A profile closes at once; a contact in the foreground
                // gets a completion dialog whose text differs for a positive ID and for a new
                // contact, and the screen also closes by itself after 5000 ms; in the background
                // it closes without a dialog.
                EditActivity.this.setResult(-1);
                if(EditActivity.this.isProfile) {
                    EditActivity.this.hideProgress();
                    EditActivity.this.finish();
                }else if(EditActivity.this.isAppInForeground()) {
                    LogBuilder.error().withPriority(2).withMessage("Complete MessageDialog show").log();
                    ConfirmDialogFragment confirmDialogFragment3 = new ConfirmDialogFragment();
                    confirmDialogFragment3.setOkOnlyArgsWithCancel(EditActivity.this.getString(2131755509), EditActivity.this.getString(EditActivity.this.contactId != null && EditActivity.this.contactId.intValue() > 0 ? 2131755318 : 2131755319), new ConfirmDialogFragment.OkOnlyListener() {
                        @Override
                        public void onOk() {
                            // Dropping the pending auto-close keeps finish from running again
                            // after the user has already dismissed the dialog.
                            EditActivity.this.handler.removeCallbacksAndMessages(null);
                            EditActivity.this.hideProgress();
                            EditActivity.this.finish();
                        }
                    }, new ConfirmDialogFragment.CancelListener() {
                        @Override
                        public void onCancel() {
                            EditActivity.this.handler.removeCallbacksAndMessages(null);
                            EditActivity.this.hideProgress();
                            EditActivity.this.finish();
                        }
                    });
                    confirmDialogFragment3.show(EditActivity.this.getSupportFragmentManager(), "");
                    // Close the screen automatically if the dialog is not dismissed
                    EditActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EditActivity.this.hideProgress();
                            EditActivity.this.finish();
                        }
                    }, 5000L);
                }else {
                    EditActivity.this.hideProgress();
                    EditActivity.this.finish();
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread for 700 ms, then returns true when a running process of foreground
     * importance lists this package in its package list; an interrupted sleep is printed and the
     * check still runs. Called from the save thread and from saveReceiver.
     */
    private boolean isAppInForeground() {
        try {
            Thread.sleep(700L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = ((ActivityManager) getSystemService("activity")).getRunningAppProcesses().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return false;
            }
            ActivityManager.RunningAppProcessInfo next = iterator.next();
            // 100: IMPORTANCE_FOREGROUND
            if (next.importance == 100) {
                for (String packageName : next.pkgList) {
                    if (packageName.equals(getPackageName())) {
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Maps the screen state to the AccountType used here for button backgrounds; the checks run in
     * order, so a BUSINESS plan gives SHARE even for a profile. Example: non-business, not a
     * profile, dbType PrivateShare gives PRIVATE, Customer gives CUSTOMER, and any other dbType
     * gives DEVICE.
     */
    private AccountType getContactType() {
        if (getDisplayFilter().getPlanType().equals(DisplayColor.BUSINESS)) {
            return AccountType.SHARE;
        }
        if (this.isProfile.booleanValue()) {
            return AccountType.PROFILE;
        }
        if (this.dbType == account.AccountType.Private || this.dbType == account.AccountType.PrivateShare) {
            return AccountType.PRIVATE;
        }
        return this.dbType == account.AccountType.Customer ? AccountType.CUSTOMER : AccountType.DEVICE;
    }

    /**
     * From API 33 the number of the default subscription comes from SubscriptionManager, earlier
     * from TelephonyManager.getLine1Number; the callers check the needed phone permission first. A
     * null or empty number gives null, so no phone row is added.
     */
    private DataReader getDevicePhoneNumber() {
        String number;

        if (Build.VERSION.SDK_INT >= 33) {
            SubscriptionManager sm = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
            number = sm.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId());
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService("phone");
            number = tm.getLine1Number();
        }

        if (StringUtils.isNotEmpty(number)) {
            return DataReader.create(DataReader.LabelType.MOBILE, null, number, true);
        }
        return null;
    }

    /**
     * Each load path calls this once its rows are in place; until then a tap on save has no
     * effect.
     */
    private void setupSaveButton() {
        this.saveButton.setOnClickListener(this);
    }

    /**
     * The title is chosen for a profile, a new contact (negative ID) or an existing one; isProfile
     * is tested first, so a profile's null contactId is not unboxed. Button images come from
     * getContactType, so isProfile and dbType must already be set. A profile hides the button row
     * and leaves favoriteButton and secretButton null, and these nulls later reach the account and
     * extended panels. sectionPanels is created last and must exist before any panel is added.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.edit_text)).setText(this.isProfile.booleanValue() ? 2131755550 : this.contactId.intValue() < 0 ? 2131755458 : 2131755547);
        ((TextView) findViewById(R.id.edit_text)).requestFocus();
        this.saveButton = (Button) findViewById(R.id.button_save);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        this.saveButton.setBackgroundResource(ButtonLabels.ButtonLabel.DB_BUTTON.forAccountType(getContactType()));
        if (!this.isProfile.booleanValue()) {
            this.favoriteButton = (ImageButton) findViewById(R.id.button_detail_fovorite);
            this.favoriteButton.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_FAVORITE_BTN.forAccountType(getContactType()));
            // Favorites are disabled for Customer databases, and aggregation is disabled for every
            // database type.
            this.favoriteButton.setEnabled(!this.dbType.equals(account.AccountType.Customer));
            this.secretButton = (ImageButton) findViewById(R.id.button_detail_secret);
            this.secretButton.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_SECRET_BTN.forAccountType(getContactType()));
            ImageButton aggregationButton = (ImageButton) findViewById(R.id.button_detail_aggregation);
            aggregationButton.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_AGGREGATION_BTN.forAccountType(getContactType()));
            aggregationButton.setEnabled(false);
        } else {
            findViewById(R.id.edit_detail_buttons).setVisibility(View.GONE);
        }
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        findViewById(R.id.edit_add_field_button).setOnClickListener(this);

        this.sectionPanels = new ContactSaver(this.isServer, this.isProfile);
    }

    /**
     * A result_ok broadcast carries the saved contact ID; the account panel receives it unless the
     * ID is absent (-1), and a diff sync is requested. Any other result shows a failure dialog
     * through the main looper while the app is in the foreground, or parks the texts for onResume.
     */
    private void registerSaveReceiver() {
        this.saveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("jp.ralnetro.android.smartphonebook/SAVE_CONTACT")) {
                    if (intent.getStringExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT").equals("result_ok")) {
                        int contactId = intent.getIntExtra("jp.ralnetro.android.smartphonebook/EXTRA_CONTACT_ID", -1);
                        RingtoneAccountPanel rinAcc = sectionPanels.getAccount();
                        if(rinAcc != null && contactId != -1) {
                            rinAcc.saveContact(contactId);
                        }
                        SyncUtil.requestDiffSync(EditActivity.this);
                    }else {
                        if(isAppInForeground()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialogFragment confirmDialogFragment3 = new ConfirmDialogFragment();
                                    confirmDialogFragment3.setOkOnlyArgs(EditActivity.this.getString(2131755589), EditActivity.this.getString(2131755338), new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            ContactsManager manager = ContactsManager.getInstance();
                                            if(manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                                                Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                EditActivity.this.startActivity(intent);
                                            }
                                        }
                                    });
                                    confirmDialogFragment3.show(EditActivity.this.getSupportFragmentManager(), "");
                                    EditActivity.this.hideProgress();
                                }
                            });
                        }else {
                            EditActivity.this.pendingTitle = EditActivity.this.getString(2131755589);
                            EditActivity.this.pendingMessage = EditActivity.this.getString(2131755338);
                        }
                    }
                 }
            }
        };
        IntentFilter intent = new IntentFilter();
        intent.addAction("jp.ralnetro.android.smartphonebook/SAVE_CONTACT");
        // From API 34 the receiver is registered as not exported, so it receives broadcasts from
        // this app alone; the failure broadcasts of saveContact name this package, so they still
        // reach it.
        if(Build.VERSION.SDK_INT >= 34) {
            registerReceiver(this.saveReceiver, intent, RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(this.saveReceiver, intent);
        }
    }

    /**
     * Panel helpers share one pattern: sectionPanels decides whether another panel of the kind may
     * be added, and when it refuses, the row is dropped without a message, unlike onFieldSelected,
     * which shows the input error toast.
     */
    private void addAddress(StructuredPostalRow structuredPostalRow) {
        if (this.sectionPanels.hasAddress()) {
            AddressEditPanel addressEditor = new AddressEditPanel(this, this.isServer, structuredPostalRow, (LinearLayout) findViewById(R.id.address_fields));
            addressEditor.setListener(this);
            this.sectionPanels.addEntry(addressEditor);
        }
    }

    /**
     * Replaces the account panel: a null or empty cursor gives one built from ContactRow(null), as
     * for new contacts and profiles; otherwise the first row of loader 1 is used.
     */
    private void bindAccountSpinner(Cursor cursor) {
        Spinner spinner = (Spinner) findViewById(R.id.edit_account_spinner);
        LinearLayout basicItem = (LinearLayout) findViewById(R.id.edit_other_fields);
        if (cursor == null || cursor.getCount() <= 0) {
            this.sectionPanels.setAccount(new RingtoneAccountPanel(this, this.isServer, this.isProfile, new ContactRow(null), spinner, this.favoriteButton, basicItem));
        } else if (cursor.moveToFirst()) {
            this.sectionPanels.setAccount(new RingtoneAccountPanel(this, this.isServer, this.isProfile, new ContactRow(cursor), spinner, this.favoriteButton, basicItem));
        }
    }

    /**
     * Builds the same empty account panel as bindAccountSpinner(null); the profile JSON is not
     * read here.
     */
    private void bindEmptyAccountSpinner(SafeJsonObject profileParams) {
        Spinner spinner = (Spinner) findViewById(R.id.edit_account_spinner);
        LinearLayout basicItem = (LinearLayout) findViewById(R.id.edit_other_fields);
        this.sectionPanels.setAccount(new RingtoneAccountPanel(this, this.isServer, this.isProfile, new ContactRow(null), spinner, this.favoriteButton, basicItem));
    }

    /**
     * Called with the first data row and needs the account panel that loader 1 bound; profiles
     * skip it.
     */
    private void updateAccountInfo(Cursor cursor) {
        if (!this.isProfile.booleanValue()) {
            this.sectionPanels.getAccount().bindContact(DataColumns.getRawContactId(cursor), DataColumns.getAccountKey(cursor));
        }
    }

    /**
     * Turns data rows into panels, then adds rows that intent extras or defaults call for. A null
     * or empty cursor leaves every flag false. Otherwise moveToNext walks the rows, each MIME type
     * goes to its helper, and the flags record whether a name, photo, phone, email or extended row
     * was seen. Example: an existing contact with one phone row and no email gets that phone, a
     * blank photo, a blank name and a blank extended row, but no blank phone or email, since its
     * ID is positive.
     */
    private void addRowsFromCursor(Cursor cursor) {
        boolean phoneFound;
        boolean emailFound;
        boolean gotUseridFromIntent;
        boolean gotName;
        boolean gotPhoto;
        boolean hasCreatedSection;
        String mimeType;
        if (cursor == null || cursor.getCount() <= 0) {
            emailFound = false;
            phoneFound = false;
            gotName = false;
            gotPhoto = false;
            gotUseridFromIntent = false;
        } else {
            gotPhoto = phoneFound = false;
            emailFound = false;
            hasCreatedSection = false;
            boolean hasOrgFields = false;
            while (cursor.moveToNext()) {
                // isFirst holds for one row, so updateAccountInfo runs for the first data row
                // alone.
                if (cursor.isFirst()) {
                    updateAccountInfo(cursor);
                }
                mimeType = DataColumns.getMimeType(cursor);
                // The MIME strings are the standard contacts data kinds, plus two app-specific
                // kinds under vnd.android.cursor.item/vnd.smartphonebook.
                if (mimeType.equals("vnd.android.cursor.item/name")) {
                    addName(new StructuredName(cursor));
                    hasCreatedSection = true;
                } else if (mimeType.equals("vnd.android.cursor.item/photo")) {
                    addPhoto(new PhotoData(cursor));
                    gotPhoto = true;
                } else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    DataReader numberEditor = new DataReader(cursor);
                    // The primary number of the profile is not editable
                    if (numberEditor.isPrimary() && this.isProfile.booleanValue()) {
                        addPhone(numberEditor, false, false);
                    } else {
                        addPhone(numberEditor, true, false);
                    }
                    phoneFound = true;
                } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                    addEmail(new EmailData(cursor), true);
                    emailFound = true;
                } else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
                    addAddress(new StructuredPostalRow(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/contact_event")) {
                    addEvent(new BirthdayData(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/vnd.smartphonebook.orgim")) {
                    ContactReader imEditor = new ContactReader(cursor);
                    if (!imEditor.getLabel().equals(getString(2131755524))) {
                        addIm(imEditor);
                    }
                } else if (mimeType.equals("vnd.android.cursor.item/website")) {
                    addWebsite(new UrlEntry(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/relation")) {
                    addRelation(new RelationData(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/nickname")) {
                    addNickname(new Nickname(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/note")) {
                    addNote(new Note(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/organization")) {
                    addOrganization(new OrganizationRow(cursor));
                } else if (mimeType.equals("vnd.android.cursor.item/group_membership")) {
                    addGroup(cursor);
                } else if (mimeType.equals("vnd.android.cursor.item/vnd.smartphonebook.org")) {
                    addExtraOrganization(new ExtendedProfileRow(cursor));
                    hasOrgFields = true;
                }
            }
            // The loop results go to gotUseridFromIntent and gotName, so the extended and name
            // defaults below are skipped when such rows were loaded.
            gotUseridFromIntent = hasOrgFields;
            gotName = hasCreatedSection;
        }
        // PHONE_NUMBER and MAIL_ADDRESS extras are appended after the loaded rows, labelled OTHER
        // and MOBILE, and count as found, so no blank row is added for that kind.
        if (getIntent().hasExtra("PHONE_NUMBER")) {
            String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
            if (phoneNumber != null) {
                addPhone(DataReader.create(DataReader.LabelType.OTHER, null, phoneNumber), true, false);
                phoneFound = true;
            }
        }
        if (getIntent().hasExtra("MAIL_ADDRESS")) {
            String mailAddress = getIntent().getStringExtra("MAIL_ADDRESS");
            if (mailAddress != null) {
                addEmail(EmailData.create(EmailData.EmailType.MOBILE, null, mailAddress), true);
                emailFound = true;
            }
        }
        // FAMILY_NAME seeds a name only when no name row was loaded; the other three name parts
        // are empty strings.
        if (!gotName && getIntent().hasExtra("FAMILY_NAME")) {
            String lastName = getIntent().getStringExtra("FAMILY_NAME");
            if (lastName != null) {
                addName(StructuredName.fromNames(lastName, "", "", ""));
                gotName = true;
            }
        }
        // Missing photo and name rows get blank ones. In the QR path applyQrContact has already
        // added a name, photo and extended row, and whether these second ones are kept is left to
        // the has* checks of sectionPanels.
        if (!gotPhoto) {
            addPhoto(new PhotoData(null));
        }
        if (!gotName) {
            addName(new StructuredName(null));
        }
        // New contacts without QR data get one blank mobile phone and one blank email row to type
        // into; here an ID of 0 counts as new, while onCreate treats only negative IDs as new.
        if ((this.contactId == null || this.contactId.intValue() <= 0) && !this.isProfile.booleanValue() && !phoneFound && this.qrContact == null) {
            addPhone(DataReader.create(DataReader.LabelType.MOBILE, null, ""), true, false);
        }
        if ((this.contactId == null || this.contactId.intValue() <= 0) && !this.isProfile.booleanValue() && !emailFound && this.qrContact == null) {
            addEmail(EmailData.create(EmailData.EmailType.MOBILE, null, ""), true);
        }
        if (!gotUseridFromIntent) {
            addExtraOrganization(new ExtendedProfileRow(null));
        }
    }

    /**
     * hasEvent receives whether the row is a birthday, so its decision can depend on that.
     */
    private void addEvent(BirthdayData event) {
        if (this.sectionPanels.hasEvent(BirthdayData.EventType.BIRTHDAY.equals(event.getType()))) {
            BirthdayEditPanel birthdayEditor = new BirthdayEditPanel(this, this.isServer, event, (LinearLayout) findViewById(R.id.event_fields));
            birthdayEditor.setListener(this);
            this.sectionPanels.addEntry(birthdayEditor);
        }
    }

    /**
     * Membership rows for which matchesAccountGroup holds are skipped. Otherwise the first
     * accepted row builds the group panel, with the notice shown for Customer databases; when
     * sectionPanels refuses a new group panel, the row is selected in the existing group panel
     * instead, so several memberships can end up in one panel.
     */
    private void addGroup(Cursor groupRow) {
        if (!GroupFieldEditor.matchesAccountGroup(groupRow, DataColumns.getAccountKey(groupRow))) {
            if (this.sectionPanels.hasGroup()) {
                LinearLayout groupLayout = (LinearLayout) findViewById(R.id.group_fields);
                if (this.dbType.equals(account.AccountType.Customer)) {
                    findViewById(R.id.edit_group_notice).setVisibility(View.VISIBLE);
                }
                GroupFieldEditor groupEditor = new GroupFieldEditor(this, this.dbType, groupRow, DataColumns.getAccountKey(groupRow), groupLayout);
                groupEditor.setListener(this);
                this.sectionPanels.addEntry(groupEditor);
                return;
            }
            GroupFieldEditor existingGroupEditor = this.sectionPanels.getGroupEntry();
            if (existingGroupEditor != null) {
                existingGroupEditor.selectCursorGroup(groupRow);
            }
        }
    }

    private void addIm(ContactReader imEditor) {
        if (this.sectionPanels.hasIm()) {
            TypedFieldEditor socialEditor = new TypedFieldEditor(this, this.isServer, imEditor, (LinearLayout) findViewById(R.id.im_fields));
            socialEditor.setListener(this);
            this.sectionPanels.addEntry(socialEditor);
        }
    }

    /**
     * isMutable is true for loaded, extra and typed rows; loadFromJson passes false for the first
     * email of a server profile in private mode.
     */
    private void addEmail(EmailData emailEditor, boolean isMutable) {
        if (this.sectionPanels.hasMail()) {
            ValidatedFieldEditor validatedEditor = new ValidatedFieldEditor(this, this.isServer, emailEditor, (LinearLayout) findViewById(R.id.email_fields), isMutable);
            validatedEditor.setListener(this);
            this.sectionPanels.addEntry(validatedEditor);
        }
    }

    private void addName(StructuredName structuredName) {
        if (this.sectionPanels.hasName()) {
            NameEditor nameEditor = new NameEditor(this, this.isServer, this.isProfile, structuredName, (EditText) findViewById(R.id.name_prefix), (EditText) findViewById(R.id.lastname_text), (EditText) findViewById(R.id.name_middle), (EditText) findViewById(R.id.name_suffix), (LinearLayout) findViewById(R.id.name_fields));
            nameEditor.setListener(this);
            this.sectionPanels.addEntry(nameEditor);
        }
    }

    private void addNickname(Nickname nicknameEditor) {
        if (this.sectionPanels.hasNickname()) {
            NicknameEditor nicknameEditorPanel = new NicknameEditor(this, this.isServer, nicknameEditor, (LinearLayout) findViewById(R.id.nickname_fields));
            nicknameEditorPanel.setListener(this);
            this.sectionPanels.addEntry(nicknameEditorPanel);
        }
    }

    private void addNote(Note noteEditor) {
        if (this.sectionPanels.hasNote()) {
            NoteEditor noteEditorSection = new NoteEditor(this, this.isServer, noteEditor, (LinearLayout) findViewById(R.id.note_fields));
            noteEditorSection.setListener(this);
            this.sectionPanels.addEntry(noteEditorSection);
        }
    }

    private void addOrganization(OrganizationRow organizationEditor) {
        if (this.sectionPanels.hasOrganization()) {
            AddressEditor organizationSection = new AddressEditor(this, this.isServer, organizationEditor, (LinearLayout) findViewById(R.id.organization_fields));
            organizationSection.setListener(this);
            this.sectionPanels.addEntry(organizationSection);
        }
    }

    /**
     * The secret button, null for a profile, and two layouts go to the extended panel, which
     * onFieldSelected later asks to reveal rows for Zodiac, BloodType and the work fields.
     */
    private void addExtraOrganization(ExtendedProfileRow originalExtended) {
        if (this.sectionPanels.hasOriginal()) {
            ContactFieldsEditor  originalEditor = new ContactFieldsEditor(this, this.isServer, originalExtended, this.secretButton, (LinearLayout) findViewById(2131230834),(LinearLayout) findViewById(R.id.secret_fields));
            originalEditor.setListener(this);
            this.sectionPanels.addEntry(originalEditor);
        }
    }

    /**
     * Flag pairs passed by callers: loaded and typed rows use true, false; the device number and a
     * profile's primary number use false, false; loadFromJson uses false, true for the first phone
     * in private mode.
     */
    private void addPhone(DataReader dataEditor, boolean isMutable, boolean isFixed) {
        if (this.sectionPanels.hasPhone()) {
            LabeledFieldEditor labeledEditor = new LabeledFieldEditor(this, this.isServer, dataEditor, (LinearLayout) findViewById(R.id.phone_fields), isMutable, isFixed);
            labeledEditor.setListener(this);
            this.sectionPanels.addEntry(labeledEditor);
        }
    }

    /**
     * The activity is passed twice to the photo panel, which later receives activity results from
     * onRequestResult.
     */
    private void addPhoto(PhotoData photoEditor) {
        if (this.sectionPanels.hasPhoto()) {
            PhotoPart photoSection = new PhotoPart(this, this, this.isServer, photoEditor, (ImageView) findViewById(R.id.photoButton));
            photoSection.setListener(this);
            this.sectionPanels.addEntry(photoSection);
        }
    }

    /**
     * Seeds a new local contact from the QR parcel before addRowsFromCursor(null) runs. A missing
     * name still yields a blank name panel, null lists and fields are skipped, and photo and
     * extended rows are added blank.
     */
    private void applyQrContact() {
        if (this.qrContact != null) {
            StructuredName qrName = this.qrContact.getName();
            if (qrName == null) {
                qrName = new StructuredName(null);
            }
            addName(qrName);

            List<DataReader> phones = this.qrContact.getPhoneNumbers();
            if (phones != null) {
                for (DataReader phone : phones) {
                    addPhone(phone, true, false);
                }
            }
            List<EmailData> emails = this.qrContact.getEmailAddresses();
            if (emails != null) {
                for (EmailData email : emails) {
                    addEmail(email, true);
                }
            }

            Note note = this.qrContact.getNote();
            if (note != null) {
                addNote(note);
            }

            BirthdayData birthday = this.qrContact.getBirthday();
            if (birthday != null) {
                addEvent(birthday);
            }

            StructuredPostalRow address = this.qrContact.getAddress();
            if (address != null) {
                addAddress(address);
            }

            UrlEntry url = this.qrContact.getUrl();
            if (url != null) {
                addWebsite(url);
            }

            Nickname nickname = this.qrContact.getNickname();
            if (nickname != null) {
                addNickname(nickname);
            }

            addPhoto(new PhotoData(null));
            addExtraOrganization(new ExtendedProfileRow(null));
        }
    }

    private void addRelation(RelationData relationEditor) {
        if (this.sectionPanels.hasRelation()) {
            PhonePart relationSection = new PhonePart(this, this.isServer, relationEditor, (LinearLayout) findViewById(R.id.relation_fields));
            relationSection.setListener(this);
            this.sectionPanels.addEntry(relationSection);
        }
    }

    /**
     * Fills the form for a server profile from JSON. Each data class reads its section and turns
     * each entry into a cursor, and the same add helpers as the cursor path build the panels. A
     * JSONException on one entry is logged and the loop moves on, so a bad entry drops itself
     * alone. The account panel is bound empty first.
     */
    private void loadFromJson(SafeJsonObject profileParams) {
        Integer priority = 2;
        bindEmptyAccountSpinner(profileParams);
        Cursor cursor = PhotoData.entityToCursor(profileParams);
        addPhoto(new PhotoData(cursor));

        Cursor profileCursor = StructuredName.entityToCursor(profileParams);
        addName(new StructuredName(profileCursor));

        JSONArray phoneArray = DataReader.readPhoneList(profileParams);
        if (phoneArray != null) {
            for (int i = 0; i < phoneArray.length(); i++) {
                try {
                    Cursor phoneCursor = DataReader.createCursorFromValues(new SafeJsonObject(phoneArray.getJSONObject(i).toString()));
                    if (phoneCursor != null) {
                        // In private mode the first phone is passed with isMutable false and
                        // isFixed true; if that first entry yields no cursor, a blank WORK phone
                        // with the same flags takes its place. Later entries are ordinary editable
                        // rows.
                        if (i == 0) {
                            if (ContactsManager.getInstance().isPrivateMode()) {
                                addPhone(new DataReader(phoneCursor), false, true);
                            } else {
                                addPhone(new DataReader(phoneCursor), true, false);
                            }
                        } else {
                            addPhone(new DataReader(phoneCursor), true, false);
                        }
                    } else if (i == 0) {
                        if (ContactsManager.getInstance().isPrivateMode()) {
                            addPhone(DataReader.create(DataReader.LabelType.WORK, null, ""), false, true);
                        }
                    } else {
                        continue;
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        JSONArray emailArray = EmailData.readEmailList(profileParams);
        if (emailArray != null) {
            for (int i = 0; i < emailArray.length(); i++) {
                try {
                    Cursor mailCursor = EmailData.createCursorFromValues(new SafeJsonObject(emailArray.getJSONObject(i).toString()));
                    if (mailCursor != null) {
                        // The first email follows the same private-mode rule as the first phone,
                        // but no blank replacement is added when its cursor is null.
                        if (i == 0) {
                            if (ContactsManager.getInstance().isPrivateMode()) {
                                addEmail(new EmailData(mailCursor), false);
                            } else {
                                addEmail(new EmailData(mailCursor), true);
                            }
                        } else {
                            addEmail(new EmailData(mailCursor), true);
                        }
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        JSONArray structuredAddressArray = StructuredPostalRow.readAddressList(profileParams);
        if (structuredAddressArray != null) {
            for (int i = 0; i < structuredAddressArray.length(); i++) {
                try {
                    Cursor structuredAddressCursor = StructuredPostalRow.createCursorFromValues(new SafeJsonObject(structuredAddressArray.getJSONObject(i).toString()));
                    if (structuredAddressCursor != null) {
                        addAddress(new StructuredPostalRow(structuredAddressCursor));
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        // A birthday can come both from the top-level entity and from the event list; both pass
        // through addEvent, whose check decides what is kept.
        Cursor birthdayCursor = BirthdayData.entityToCursor(profileParams);
        if (birthdayCursor != null) {
            addEvent(new BirthdayData(birthdayCursor));
        }

        JSONArray eventArray = BirthdayData.readEventList(profileParams);
        if (eventArray != null) {
            for (int i = 0; i < eventArray.length(); i++) {
                try {
                    Cursor eventCursor = BirthdayData.createCursorFromValues(new SafeJsonObject(eventArray.getJSONObject(i).toString()));
                    if (eventCursor != null) {
                        addEvent(new BirthdayData(eventCursor));
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        JSONArray socialArray = ContactReader.readImList(profileParams);
        if (socialArray != null) {
            for (int i = 0; i < socialArray.length(); i++) {
                try {
                    Cursor socialCursor = ContactReader.toCursor(new SafeJsonObject(socialArray.getJSONObject(i).toString()));
                    if (socialCursor != null) {
                        ContactReader imEditor = new ContactReader(socialCursor);
                        // Same label filter as in addRowsFromCursor.
                        if (!imEditor.getLabel().equals(getString(2131755524))) {
                            addIm(imEditor);
                        }
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        JSONArray urlArray = UrlEntry.readUrlList(profileParams);
        if (urlArray != null) {
            for (int i = 0; i < urlArray.length(); i++) {
                try {
                    Cursor urlCursor = UrlEntry.createCursorFromValues(new SafeJsonObject(urlArray.getJSONObject(i).toString()));
                    if (urlCursor != null) {
                        addWebsite(new UrlEntry(urlCursor));
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        JSONArray relationArray = RelationData.readRelationList(profileParams);
        if (relationArray != null) {
            for (int i = 0; i < relationArray.length(); i++) {
                try {
                    Cursor relationCursor = RelationData.createCursorFromValues(new SafeJsonObject(relationArray.getJSONObject(i).toString()));
                    if (relationCursor != null) {
                        addRelation(new RelationData(relationCursor));
                    }
                } catch (JSONException e) {
                    LogBuilder.error()
                            .withPriority(priority)
                            .withException("JSONException", e)
                            .log();
                }
            }
        }
        Cursor nicknameCursor = Nickname.entityToCursor(profileParams);
        if (nicknameCursor != null) {
            addNickname(new Nickname(nicknameCursor));
        }

        Cursor organizationCursor = OrganizationRow.buildFallbackCursor(profileParams);
        if (organizationCursor != null) {
            addOrganization(new OrganizationRow(organizationCursor));
        }

        Cursor originalCursor = ExtendedProfileRow.toCursor(profileParams);

        // Offered even when the JSON has no extended data, so the reveal actions of
        // onFieldSelected have a panel to work on.
        addExtraOrganization(new ExtendedProfileRow(originalCursor));
    }

    private void addWebsite(UrlEntry urlEditor) {
        if (this.sectionPanels.hasWebsite()) {
            EmailPart urlSection = new EmailPart(this, this.isServer, urlEditor, (LinearLayout) findViewById(R.id.website_fields));
            urlSection.setListener(this);
            this.sectionPanels.addEntry(urlSection);
        }
    }

    /**
     * Shown when a chosen field cannot be added or its row cannot be revealed.
     */
    private void showInputError() {
        Toast.makeText(this, 2131755312, Toast.LENGTH_SHORT).show();
    }


    /**
     * Routes the three buttons wired in initViews and setupSaveButton.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_save:
                saveContact();
                return;
            case R.id.button_cancel:
                showCancelConfirmDialog();
                return;
            case R.id.edit_add_field_button:
                showAddFieldDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Restores requestedPermission before anything else, so a recreated screen does not ask again.
     * The intent extras are read before initViews, which needs isProfile, dbType and contactId for
     * the title and button images.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        Integer priority = 2;
        super.onCreate(bundle);
        if (bundle != null) {
            this.requestedPermission = bundle.getBoolean("requested_permission", false);
        }
        setHomeEnabled(false);
        setContentView(2131427361);
        this.isProfile = Boolean.valueOf(getIntent().getBooleanExtra("IS_PROFILE", false));
        // fromValue receives 1 when DB_TYPE is absent; CONTACT_ID defaults to -1, which makes a
        // new contact.
        this.dbType = account.AccountType.fromValue(getIntent().getIntExtra("DB_TYPE", 1));
        this.isServer = Boolean.valueOf(getIntent().getBooleanExtra("IS_SERVER", false));
        if(this.isProfile && this.isServer) {
            this.serverProfile = getIntent().getStringExtra("SERVER_PROFILE");
        }
        if (!this.isProfile) {
            this.contactId = Integer.valueOf(getIntent().getIntExtra("CONTACT_ID", -1));
        }
        initViews();

        // Registered before any save can start, so the failure broadcasts of saveContact are
        // received.
        registerSaveReceiver();

        // Without READ_CONTACTS a contact form asks once and returns, and the rest of this branch
        // then runs from onPermissionResult. With it, a negative ID builds a blank form, a server
        // contact starts loader 1, and a local contact first checks the available accounts.
        if (!this.isProfile) {
            if (!PermissionUtils.hasPermissions(this, "android.permission.READ_CONTACTS")) {
                LogBuilder.debug()
                        .withPriority(priority)
                        .withTag("UI")
                        .withMessage("EditActivity has No Permission READ_CONTACTS")
                        .log();
                if (!this.requestedPermission) {
                    LogBuilder.debug()
                            .withPriority(priority)
                            .withTag("UI")
                            .withMessage("requestContactsPermission()")
                            .log();
                    this.requestedPermission = true;
                    requestContactsPermission();
                }
                return;
            }
            if (this.contactId.intValue() < 0) {
                bindAccountSpinner(null);
                // QR data is read for new local contacts; API 33 and later use the typed
                // getParcelableExtra overload, older versions the untyped one with a cast.
                if (!this.isServer && getIntent().hasExtra("QR_CONTACT")) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        this.qrContact = getIntent().getParcelableExtra("QR_CONTACT", ContactResult.class);
                    } else {
                        this.qrContact = (ContactResult) getIntent().getParcelableExtra("QR_CONTACT");
                    }
                    if (this.qrContact != null) {
                        applyQrContact();
                    }
                }
                addRowsFromCursor(null);
                // Customer forms start with a group panel, since saveContact refuses a Customer
                // form whose group panel has no changes.
                if (this.dbType.equals(account.AccountType.Customer)) {
                    onFieldSelected(ContactFieldsDialog.FieldType.Group, null);
                }
                setupSaveButton();
                return;
            } else if (this.isServer) {
                LoaderManager.getInstance(this).initLoader(1, null, this);
                return;
            } else {
                // Same account search and dialogs as the granted branch of onPermissionResult.
                AccountFilter filter = AccountFilter.create();
                filter.setSmartAccountAllowed(false);
                filter.setExcludedAccounts(((SPBApplication) getApplication()).getAccounts());
                List accounts = ContactsManager.getInstance().getAccounts(filter);
                if (accounts == null || accounts.size() == 0) {
                    filter.setExcludedAccounts(null);
                    accounts = ContactsManager.getInstance().getAccounts(filter);
                    if (accounts == null || accounts.size() == 0) {
                        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                        confirmDialogFragment.setOkCancelArgsWithCancel(getString(2131755496), getString(2131755390), new ConfirmDialogFragment.OkCancelListener() {
                            @Override
                            public void onPositiveClick() {
                                IntentLauncher.openSyncSettings(EditActivity.this);
                                EditActivity.this.finish();
                            }

                            @Override
                            public void onNegativeClick() {
                                EditActivity.this.finish();
                            }
                        }, new ConfirmDialogFragment.CancelListener() {
                            @Override
                            public void onCancel() {
                                EditActivity.this.finish();
                            }
                        });
                        confirmDialogFragment.show(getSupportFragmentManager(), "");
                        return;
                    }
                    ConfirmDialogFragment confirmDialogFragment2 = new ConfirmDialogFragment();
                    confirmDialogFragment2.setOkCancelArgsWithCancel(getString(2131755620), getString(2131755391), new ConfirmDialogFragment.OkCancelListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(EditActivity.this, DisplaySelectAccountActivity.class);
                            intent.putExtra("KEY_PARENT", 1);
                            intent.putExtra("EXTRA_KEY_REQUEST_CODE", 4);
                            EditActivity.this.resultLauncher.launch(intent);
                        }

                        @Override
                        public void onNegativeClick() {
                            EditActivity.this.finish();
                        }
                    }, new ConfirmDialogFragment.CancelListener() {
                        @Override
                        public void onCancel() {
                            EditActivity.this.finish();
                        }
                    });
                    confirmDialogFragment2.show(getSupportFragmentManager(), "");
                    return;
                }
                LoaderManager.getInstance(this).initLoader(1, null, this);
                return;
            }
        } else if (this.isServer) {
            // A server profile is parsed from SERVER_PROFILE; on a JSONException the error is
            // logged and the save button is left without its listener.
            try {
                loadFromJson(new SafeJsonObject(serverProfile));
                setupSaveButton();
                return;
            } catch (JSONException e) {
                LogBuilder.error()
                        .withPriority(priority)
                        .withException("JSONException", e)
                        .log();
                return;
            }
        } else {
            // A local profile is read by CursorLoader on a one-thread executor; shutdown still
            // lets the submitted task finish, and the rows arrive in onProfileCursorLoaded.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new CursorLoader(this, this));
            executorService.shutdown();
        }
    }

    /**
     * destroyLoader does nothing for an ID that onCursorLoaded has already destroyed; the receiver
     * is unregistered when it exists.
     */
    @Override
    public void onDestroy() {
        LoaderManager.getInstance(this).destroyLoader(1);

        LoaderManager.getInstance(this).destroyLoader(2);

        if(this.saveReceiver != null) {
            unregisterReceiver(this.saveReceiver);
        }
        super.onDestroy();
    }

    /**
     * Key code 4 is KEYCODE_BACK; the back key goes through the cancel dialog instead of closing
     * the form directly, and returning true consumes the event.
     */
    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        if (i != 4) {
            return super.onKeyUp(i, keyEvent);
        }
        showCancelConfirmDialog();
        return true;
    }

    /**
     * Shows a dialog parked while the app was in the background, then clears both texts and hides
     * the progress. Its OK action returns to MainActivity with a cleared task when the account is
     * registered but logged out, for every parked message, including the ERROR_CODE_202 message
     * whose direct dialog has no action.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!this.pendingTitle.equals("") && !this.pendingMessage.equals("")) {
            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
            confirmDialogFragment.setOkOnlyArgs(this.pendingTitle, this.pendingMessage, new ConfirmDialogFragment.OkOnlyListener() {
                @Override
                public void onOk() {
                    ContactsManager manager = ContactsManager.getInstance();
                    if(manager.isAccountRegistered() && manager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
                        Intent intent = new Intent(EditActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        EditActivity.this.startActivity(intent);
                    }
                }
            });
            confirmDialogFragment.show(getSupportFragmentManager(), "");
            this.pendingTitle = "";
            this.pendingMessage = "";
            hideProgress();
        }
    }

    /**
     * Saves requestedPermission so onCreate can restore it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("requested_permission", this.requestedPermission);
    }

    /**
     * Adds or reveals the field picked in the add-field dialog; str is the chosen label.
     * Repeatable kinds build a new panel when sectionPanels allows it and show the input error
     * toast otherwise; for labelled kinds a CUSTOM label first opens LabelInputDialog and the
     * panel is built in its callback with the entered text. Name parts and the extended fields
     * reveal a row of an existing panel. onCreate and onPermissionResult also call this with Group
     * for new Customer contacts.
     */
    @Override
    public void onFieldSelected(ContactFieldsDialog.FieldType fieldType, String str) {
        switch (fieldType) {
            case Nickname:
                if (!this.sectionPanels.hasNickname()) {
                    showInputError();
                    return;
                }
                NicknameEditor nicknameEditor = new NicknameEditor(this, this.isServer, new Nickname(null), (LinearLayout) findViewById(R.id.nickname_fields));
                nicknameEditor.scrollToField(this.scrollView);
                nicknameEditor.setListener(this);
                this.sectionPanels.addEntry(nicknameEditor);
                return;
            // Company, Department and Title share the organization panel: when sectionPanels
            // refuses a new one, the existing panel shows its street, city or region row, with a
            // toast if that fails; when it accepts, a fresh panel shows the row and is added even
            // if showing the row failed.
            case Company:
                if (!this.sectionPanels.hasOrganization()) {
                    AddressEditor companyEditor = this.sectionPanels.getOrganizationEntry();
                    if (companyEditor != null && !companyEditor.showStreetRow(this.scrollView)) {
                        showInputError();
                        return;
                    }
                    return;
                }
                AddressEditor newCompanyEditor = new AddressEditor(this, this.isServer, new OrganizationRow(null), (LinearLayout) findViewById(R.id.organization_fields));
                if (!newCompanyEditor.showStreetRow(this.scrollView)) {
                    showInputError();
                }
                newCompanyEditor.setListener(this);
                this.sectionPanels.addEntry(newCompanyEditor);
                return;
            case Department:
                if (!this.sectionPanels.hasOrganization()) {
                    AddressEditor organizationEditor = this.sectionPanels.getOrganizationEntry();
                    if (organizationEditor != null && !organizationEditor.showCityRow(this.scrollView)) {
                        showInputError();
                        return;
                    }
                    return;
                }
                AddressEditor newOrgEditor = new AddressEditor(this, this.isServer, new OrganizationRow(null), (LinearLayout) findViewById(R.id.organization_fields));
                if (!newOrgEditor.showCityRow(this.scrollView)) {
                    showInputError();
                }
                newOrgEditor.setListener(this);
                this.sectionPanels.addEntry(newOrgEditor);
                return;
            case Title:
                if (!this.sectionPanels.hasOrganization()) {
                    AddressEditor titleEditor = this.sectionPanels.getOrganizationEntry();
                    if (titleEditor != null && !titleEditor.showRegionRow(this.scrollView)) {
                        showInputError();
                        return;
                    }
                    return;
                }
                AddressEditor newTitleEditor = new AddressEditor(this, this.isServer, new OrganizationRow(null), (LinearLayout) findViewById(R.id.organization_fields));
                if (!newTitleEditor.showRegionRow(this.scrollView)) {
                    showInputError();
                }
                newTitleEditor.setListener(this);
                this.sectionPanels.addEntry(newTitleEditor);
                return;
            case Website:
                if (!this.sectionPanels.hasWebsite()) {
                    showInputError();
                    return;
                }
                // fromLabel maps the chosen label to a type; for CUSTOM the panel is built inside
                // the dialog callback, which captures websiteType and the entered label.
                UrlEntry.UrlType websiteType = UrlEntry.UrlType.fromLabel(str);
                if (websiteType.equals(UrlEntry.UrlType.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            EmailPart emailPart = new EmailPart(EditActivity.this, EditActivity.this.isServer, UrlEntry.create(websiteType, label), (LinearLayout) EditActivity.this.findViewById(R.id.website_fields));
                            emailPart.scrollToField(EditActivity.this.scrollView);
                            emailPart.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(emailPart);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                }
                EmailPart emailPart = new EmailPart(this, this.isServer, UrlEntry.create(websiteType, str), (LinearLayout) findViewById(R.id.website_fields));
                emailPart.scrollToField(this.scrollView);
                emailPart.setListener(this);
                this.sectionPanels.addEntry(emailPart);
                return;
            case Address:
                if (!this.sectionPanels.hasAddress()) {
                    showInputError();
                    return;
                }
                StructuredPostalRow.AddressType addrType = StructuredPostalRow.AddressType.fromLabel(str);
                if (addrType.equals(StructuredPostalRow.AddressType.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            AddressEditPanel addrPanel = new AddressEditPanel(EditActivity.this, EditActivity.this.isServer, StructuredPostalRow.createWithType(addrType, label), (LinearLayout) EditActivity.this.findViewById(R.id.address_fields));
                            addrPanel.scrollAndFocus(EditActivity.this.scrollView);
                            addrPanel.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(addrPanel);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                }
                AddressEditPanel addrPanel = new AddressEditPanel(this, this.isServer, StructuredPostalRow.createWithType(addrType, str), (LinearLayout) findViewById(R.id.address_fields));
                addrPanel.scrollAndFocus(this.scrollView);
                addrPanel.setListener(this);
                this.sectionPanels.addEntry(addrPanel);
                return;
            // Suffix, Prefix and MiddleName reveal rows 3, 2 and 1 of the name panel; without a
            // name panel nothing happens and no toast appears.
            case Suffix:
                NameEditor nameEditor = this.sectionPanels.getNameEntry();
                if (nameEditor != null && !nameEditor.showRow3(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            case Prefix:
                NameEditor nameEditor2 = this.sectionPanels.getNameEntry();
                if (nameEditor2 != null && !nameEditor2.showRow2(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            case MiddleName:
                NameEditor nameEditor3 = this.sectionPanels.getNameEntry();
                if (nameEditor3 != null && !nameEditor3.showRow1(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            // Zodiac reveals the second spinner row of the extended panel and BloodType the first;
            // a null extended panel is ignored.
            case Zodiac:
                ContactFieldsEditor originalEditor2 = this.sectionPanels.getOriginalEntry();
                if (originalEditor2 != null && !originalEditor2.showSecondSpinnerRow(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            case BloodType:
                ContactFieldsEditor originalEditor3 = this.sectionPanels.getOriginalEntry();
                if (originalEditor3 != null && !originalEditor3.showFirstSpinnerRow(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            // Needs the account panel, because the group panel is built for its selected account;
            // without it nothing is added and no toast appears. For Customer a view looked up by
            // raw ID is made visible and the form does not scroll to the new panel.
            case Group:
                if (!this.sectionPanels.hasGroup()) {
                    showInputError();
                    return;
                }
                RingtoneAccountPanel rinAcc = this.sectionPanels.getAccount();
                if (rinAcc != null) {
                    if (this.dbType.equals(account.AccountType.Customer)) {
                        findViewById(2131230827).setVisibility(View.VISIBLE);
                    }

                    GroupFieldEditor groupEditor = new GroupFieldEditor(this, this.dbType ,null, rinAcc.getSelectedAccount(), (LinearLayout) findViewById(R.id.group_fields));
                    if (!this.dbType.equals(account.AccountType.Customer)) {
                        groupEditor.scrollToSelf(this.scrollView);
                    }
                    groupEditor.setListener(this);
                    this.sectionPanels.addEntry(groupEditor);
                    return;
                }
                return;
            case Phone:
                if (!this.sectionPanels.hasPhone()) {
                    showInputError();
                    return;
                }
                DataReader.LabelType  phoneType = DataReader.LabelType.fromLabel(str);
                if (phoneType.equals(DataReader.LabelType.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            LabeledFieldEditor editor = new LabeledFieldEditor(EditActivity.this, EditActivity.this.isServer, DataReader.create(phoneType, label, ""), (LinearLayout) EditActivity.this.findViewById(R.id.phone_fields), true, false);
                            editor.scrollToValue(EditActivity.this.scrollView);
                            editor.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(editor);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                }
                LabeledFieldEditor labeledEditor = new LabeledFieldEditor(this, this.isServer, DataReader.create(phoneType, str, ""), (LinearLayout) findViewById(R.id.phone_fields), true, false);
                labeledEditor.scrollToValue(this.scrollView);
                labeledEditor.setListener(this);
                this.sectionPanels.addEntry(labeledEditor);
                return;
            case Mail:
                if (!this.sectionPanels.hasMail()) {
                    showInputError();
                    return;
                }
                EmailData.EmailType emailType = EmailData.EmailType.fromLabel(str);
                if (emailType.equals(EmailData.EmailType.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            ValidatedFieldEditor fieldEditor = new ValidatedFieldEditor(EditActivity.this, EditActivity.this.isServer, EmailData.create(emailType, label, ""), (LinearLayout) EditActivity.this.findViewById(R.id.email_fields), true);
                            fieldEditor.scrollToTop(EditActivity.this.scrollView);
                            fieldEditor.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(fieldEditor);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                }
                ValidatedFieldEditor fieldEditor = new ValidatedFieldEditor(this, this.isServer, EmailData.create(emailType, str, ""), (LinearLayout) findViewById(R.id.email_fields), true);
                fieldEditor.scrollToTop(this.scrollView);
                fieldEditor.setListener(this);
                this.sectionPanels.addEntry(fieldEditor);
                return;
            case IM:
                if (!this.sectionPanels.hasIm()) {
                    showInputError();
                    return;
                }
                ContactReader.SocialNetwork imType = ContactReader.SocialNetwork.fromLabel(str);
                if (imType.equals(ContactReader.SocialNetwork.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            TypedFieldEditor socialEditor = new TypedFieldEditor(EditActivity.this, EditActivity.this.isServer, ContactReader.create(imType, label, ""), (LinearLayout) EditActivity.this.findViewById(R.id.im_fields));
                            socialEditor.scrollToTop(EditActivity.this.scrollView);
                            socialEditor.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(socialEditor);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                }
                TypedFieldEditor socialEditor = new TypedFieldEditor(this, this.isServer, ContactReader.create(imType, str, ""), (LinearLayout) findViewById(R.id.im_fields));
                socialEditor.scrollToTop(this.scrollView);
                socialEditor.setListener(this);
                this.sectionPanels.addEntry(socialEditor);
                return;
            // The birthday check runs before the CUSTOM check, so a custom event is tested as a
            // non-birthday.
            case Event:
                BirthdayData.EventType eventType = BirthdayData.EventType.fromLabel(str);
                if (!this.sectionPanels.hasEvent(eventType.equals(BirthdayData.EventType.BIRTHDAY))) {
                    showInputError();
                    return;
                } else if (eventType.equals(BirthdayData.EventType.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            BirthdayEditPanel bdpEditPanel = new BirthdayEditPanel(EditActivity.this, EditActivity.this.isServer, BirthdayData.create(eventType, label, ""), (LinearLayout) EditActivity.this.findViewById(R.id.event_fields));
                            bdpEditPanel.scrollAndFocus(EditActivity.this.scrollView);
                            bdpEditPanel.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(bdpEditPanel);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                } else {
                    BirthdayEditPanel bdpEditPanel = new BirthdayEditPanel(this, this.isServer, BirthdayData.create(eventType, str, ""), (LinearLayout) findViewById(R.id.event_fields));
                    bdpEditPanel.scrollAndFocus(this.scrollView);
                    bdpEditPanel.setListener(this);
                    this.sectionPanels.addEntry(bdpEditPanel);
                    return;
                }
            case Note:
                if (!this.sectionPanels.hasNote()) {
                    showInputError();
                    return;
                }
                NoteEditor noteEditor = new NoteEditor(this, this.isServer, new Note(null), (LinearLayout) findViewById(R.id.note_fields));
                noteEditor.scrollToField(this.scrollView);
                noteEditor.setListener(this);
                this.sectionPanels.addEntry(noteEditor);
                return;
            case Relation:
                if (!this.sectionPanels.hasRelation()) {
                    showInputError();
                    return;
                }
                RelationData.LabelType relationType = RelationData.LabelType.fromLabel(str);
                if (relationType.equals(RelationData.LabelType.CUSTOM)) {
                    LabelInputDialog labelDialog = new LabelInputDialog();
                    labelDialog.configure(this.isServer, new LabelInputDialog.OnLabelEnteredListener() {
                        @Override
                        public void onLabelEntered(String label) {
                            PhonePart phonePart = new PhonePart(EditActivity.this, EditActivity.this.isServer, RelationData.create(relationType, label), (LinearLayout) EditActivity.this.findViewById(R.id.relation_fields));
                            phonePart.scrollToField(EditActivity.this.scrollView);
                            phonePart.setListener(EditActivity.this);
                            EditActivity.this.sectionPanels.addEntry(phonePart);
                        }
                    });
                    labelDialog.show(getSupportFragmentManager(), "");
                    return;
                }
                PhonePart phonePart = new PhonePart(this, this.isServer, RelationData.create(relationType, str), (LinearLayout) findViewById(R.id.relation_fields));
                phonePart.scrollToField(this.scrollView);
                phonePart.setListener(this);
                this.sectionPanels.addEntry(phonePart);
                return;
            // WorkAssign, WorkSkill and WorkHistory reveal the first, second and third edit rows
            // of the extended panel; a null extended panel is ignored.
            case WorkAssign:
                ContactFieldsEditor originalEditor4 = this.sectionPanels.getOriginalEntry();
                if(originalEditor4 != null && !originalEditor4.showFirstEditRow(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            case WorkSkill:
                ContactFieldsEditor originalEditor5 = this.sectionPanels.getOriginalEntry();
                if(originalEditor5 != null && !originalEditor5.showSecondEditRow(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            case WorkHistory:
                ContactFieldsEditor originalEditor6 = this.sectionPanels.getOriginalEntry();
                if(originalEditor6 != null && !originalEditor6.showThirdEditRow(this.scrollView)) {
                    showInputError();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
