package jp.ralnetro.android.smartphonebook.activity;

import tasks.BackgroundTasks;
import base.BaseActivity;
import app.contact.ContactData;
import app.contact.ContactIndex;
import app.data.ContactsManager;
import app.contacts.PermissionUtils;
import app.contacts.VCardExporter;
import androidx.loader.content.Loader;
import account.model.ContactRow;
import account.model.DataRow;
import account.model.EmailData;
import account.model.StringPair;
import app.query.AccountFilter;
import app.query.ContactQuery;
import app.query.ContactSelectionBuilder;
import app.account.UserSession;
import app.settings.SettingsStore;
import options.DisplayColor;
import account.AccountType;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import app.log.StringUtils;
import app.log.LogBuilder;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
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
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ContactsList;
import jp.ralnetro.android.smartphonebook.activity.parts.IndexBar;
import jp.ralnetro.android.smartphonebook.activity.parts.SelectContactsList;
import jp.ralnetro.android.smartphonebook.provider.FileProvider;
import jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncAdapter;

/**
 * Acts as its own loader callback: every loader id started here is built in onCreateLoader and
 * handled in handleLoadFinished, which also decides the next loader in the chain.
 */
public class SelectContactsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
	private static final String LOG_TAG = "SelectContactsActivity";
	/**
	 * Chooses the task: 0 group members, 1 delete, 2 starred state, 3 vCard share, 4 merge pick, 5
	 * and 7 hand-off to SelectAccountActivity, 6 phone number registration, 8 mail. It is read
	 * from the intent in onCreate and defaults to 0.
	 */
	private int funcType = 0;
	/**
	 * Single-pick list. bindViews sets it to null for the multi-select types, so a non-null value
	 * means funcType is 4 or 6.
	 */
	private ContactsList contactsList = null;
	/**
	 * Multi-select list. It is set to null for types 4 and 6, so every callback tests it for null
	 * before using it.
	 */
	private SelectContactsList selectContactsList = null;
	private IndexBar indexBar = null;
	private ContactIndex contactIndexer = null;
	private Button actionButton = null;
	private Button selectAllButton = null;
	private Button deselectAllButton = null;
	/**
	 * Result of loader 1, the contacts whose ids are in selectedContactIds. The index bar reloads
	 * it when favorites are cleared.
	 */
	private Cursor contactsCursor = null;
	/**
	 * Result of loader 2, which is the same query limited to favorites.
	 */
	private Cursor favoritesCursor = null;
	/**
	 * Type 8 only: contacts with a mail address, from loader 7, scanned row by row in
	 * collectSelectedIds.
	 */
	private Cursor mailAddressCursor = null;
	/**
	 * Type 8 only: result of loader 8. Its contact ids are skipped by collectSelectedIds when no
	 * group id was given.
	 */
	private Cursor disableContactsCursor = null;
	/**
	 * Result of loader 4. Its contact ids become selectedContactIds.
	 */
	private Cursor dataCursor = null;
	/**
	 * Result of loader 5 for type 0. Its contact ids become groupMemberIds.
	 */
	private Cursor groupMemberCursor = null;
	/**
	 * Last detail cursor of the vCard chain. It is kept only to ignore a repeated delivery.
	 */
	private Cursor contactDetailCursor = null;
	/**
	 * Contact ids collected from loader 4. buildContactQuery limits loaders 1 and 2 and the index
	 * to these ids.
	 */
	private List selectedContactIds = null;
	/**
	 * Ids that applyLoadedData shows pre-checked for types 0 and 2: current group members for type
	 * 0 and favorites for type 2.
	 */
	private List groupMemberIds = null;
	/**
	 * Stays -1 when no group id extra is passed. Type 8 treats any negative value as "no group".
	 */
	private int groupId = -1;
	private String groupName = null;
	private String accountName = null;
	private String accountType = null;
	/**
	 * Type 4: the contact being merged into. It is excluded from the candidates and passed as the
	 * first argument of mergeContacts.
	 */
	private Integer contactId = null;
	private String rawContactId = null;
	/**
	 * Type 6: the number handed to EditActivity. While it is null, startEditActivity launches
	 * nothing.
	 */
	private String phoneNumber = null;
	/**
	 * Makes the warning about unchecking an existing group member appear only once per screen.
	 */
	private boolean firstSelectionWarning = true;
	/**
	 * Kept from handlePermissionResult for the posted runnable, together with pendingRequestCode.
	 * Only request code 1 leads to loading.
	 */
	private int[] permissionResults;
	private int pendingRequestCode;
    /**
     * Worker threads use this handler to hide the progress indicator on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Ids taken from the list for the type 3 vCard export or the type 8 mail addresses.
	 */
	private List selectedIdList = null;
	/**
	 * Next position in selectedIdList for loader 6. onCreateLoader advances it, so each restart of
	 * loader 6 loads the following contact.
	 */
	private int detailIndex = 0;
	/**
	 * ContactData gathered across the loader 6 rounds. It is reset to null before each export.
	 */
	private List vCardContacts = null;
	/**
	 * Group map passed to ContactData.fromCursor while the vCard data is built.
	 */
	private SparseArray contactDataMap = null;
	/**
	 * Type 8 phase flags. Together with hasDisableData, they decide which query buildLoaderQuery
	 * returns for loaders 7, 8 and 4.
	 */
	private boolean hasMailAddressData = false;
	private boolean hasDisableData = false;
	/**
	 * Set by collectSelectedIds. It stays true until a type 8 row passes the mail address check
	 * and, without a group, the exclusion check.
	 */
	private boolean noGroupMatch = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver updateReceiver = null;

	/**
	 * Must run after funcType is read. It sets the title, keeps one of the two lists and nulls the
	 * other, and wires every button, list and index bar callback.
	 */
	private void bindViews() {
		contactsList = findViewById(R.id.listContacts);
		selectContactsList = findViewById(R.id.listSelectContacts);
		indexBar = findViewById(R.id.indexBar);
        actionButton = findViewById(R.id.buttonDone);
        selectAllButton = findViewById(R.id.buttonSelectAll);
		deselectAllButton = findViewById(R.id.buttonDeselectAll);
        TextView title = findViewById(R.id.tvTitle);
		Button cancel = findViewById(R.id.buttonBack);
		LinearLayout bottomButtonLayout = findViewById(R.id.layButton);

		// An unknown type leaves the title as the layout defines it.
		switch(funcType){
			case 0:{
				title.setText(R.string.label_select_group_members);
				break;
			}
			case 1:{
				title.setText(R.string.label_select_delete_contacts);
				break;
			}
			case 2:{
				title.setText(R.string.label_visible_contacts);
				break;
			}
			case 3:{
				title.setText(R.string.label_select_share_contact);
				break;
			}
			case 4:{
				title.setText(R.string.label_select_addition_contact);
				break;
			}
			case 5:{
				title.setText(R.string.label_select_move_contacts);
				break;
			}
			case 6:{
				title.setText(R.string.label_select_register_contact);
				break;
			}
			case 7:{
				title.setText(R.string.label_select_move_contact);
				break;
			}
            case 8:{
                title.setText(R.string.label_select_mail_contact);
                break;
            }
            default:
                break;
		}

		// Types 4 and 6 pick a single contact, all others select several
		switch(funcType){
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
			case 8:{
				actionButton.setVisibility(View.VISIBLE);
				bottomButtonLayout.setVisibility(View.VISIBLE);
				contactsList.setVisibility(View.GONE);
				// Nulling the hidden list is how the rest of the class tells which mode is active.
				contactsList = null;
				selectContactsList.setVisibility(View.VISIBLE);
				break;
			}
			case 4:
            case 6:{
				actionButton.setVisibility(View.GONE);
				bottomButtonLayout.setVisibility(View.GONE);
				contactsList.setVisibility(View.VISIBLE);
				selectContactsList.setVisibility(View.GONE);
				selectContactsList = null;
				break;
			}
            default:
                break;
		}

		// Single-pick mode: only onAction does anything, and edit, delete and detail events are
		// ignored.
		if(contactsList != null) {
			contactsList.setListType(ContactsList.ListType.SELECT);
			contactsList.setOnActionListener(new ContactsList.ContactActionListener() {
				@Override
				public void onEdit(final Integer contactId) {
				}
				@Override
				public void onDelete(final Integer contactId) {
				}
				@Override
				public void onAction(final Integer contactId) {
					switch (funcType) {
						case 4: {
							// Type 4 asks for confirmation before merging the tapped contact with
							// contactId; type 6 opens the editor directly.
							String title = getResources().getString(R.string.label_confirm);
							String message = getResources().getString(R.string.msg_confirm_add_member);
							var dialogFragment = new ConfirmDialogFragment();
							dialogFragment.setOkCancelArgs(title, message, new ConfirmDialogFragment.OkCancelListener() {
								@Override
								public void onPositiveClick() {
									pickContact(contactId);
								}

								@Override
								public void onNegativeClick() {
								}
							});
							dialogFragment.show(getSupportFragmentManager(), "");
							break;
						}
						case 6: {
							startEditActivity(contactId);
							break;
						}
						default:
							break;
					}
				}
				@Override
				public void onDetail(final Integer contactId) {
				}
			});
		}

		if(selectContactsList != null) {
			selectContactsList.setOnActionListener(new SelectContactsList.ContactActionListener() {
				@Override
				public void onAction(final Integer selectContactId, final Boolean checkState) {
					// For type 0, the first time the user unchecks a contact that is already in
					// the group, a warning appears and the item is checked again. Later unchecks
					// go through without a warning.
					if ((funcType == 0) && (firstSelectionWarning) && (!checkState) &&
						(groupMemberIds.contains(selectContactId))) {
						String title = getString(R.string.label_alert);
						String message = getString(R.string.msg_alert_select);
						var dialogFragment = new ConfirmDialogFragment();
						dialogFragment.setOkOnlyArgsWithCancel(title, message,
																new ConfirmDialogFragment.OkOnlyListener() {
																	@Override
																	public void onOk(){}
                                                                }, new ConfirmDialogFragment.CancelListener() {
																	@Override
																	public void onCancel(){}
                                                                });
						dialogFragment.show(getSupportFragmentManager(), "");

						firstSelectionWarning = false;
						selectContactsList.checkItem(selectContactId,true);
					}
					// Button states are refreshed on every check change, including the re-check
					// above.
					updateButtonStates();
				}
			});
		}

		// Stays disabled until applyLoadedData has filled a list and started the indexer.
		indexBar.setEnabled(false);
		indexBar.setOnIndexSelectListener(new IndexBar.OnIndexSelectListener() {
            @Override
			public void onFavoriteSelected() {
				// Switching to favorites reloads the visible list from favoritesCursor. In
				// multi-select mode, a false return from loadCursor closes the screen through
				// showFinishDialog.
				if(contactsList != null){
					contactsList.setAdapter(favoritesCursor);
				} else if(selectContactsList != null){
					if (!selectContactsList.loadCursor(favoritesCursor)) {
                        showFinishDialog();
						return;
					}
					updateButtonStates();
				}
			}

            @Override
            public void onFavoriteCleared() {
                if(contactsList != null){
                    contactsList.setAdapter(contactsCursor);
                } else if(selectContactsList != null){
                    if (!selectContactsList.loadCursor(contactsCursor)) {
                        showFinishDialog();
                        return;
                    }
                    updateButtonStates();
                }
            }

            @Override
            public void onSearchSelected() {
            }

            @Override
			public void onIndexSelected(final StringUtils.KanaCharClass kanaClass) {
				// A null position means the section has no entry, and the list keeps its scroll
				// position.
				Integer pos = contactIndexer.getSectionPosition(kanaClass);
				if (pos != null) {
					if(contactsList != null){
						contactsList.setSelection(pos);
					} else if(selectContactsList != null){
						selectContactsList.setSelection(pos);
					}
				}
			}
		});

		// Search is turned off, and onSearchSelected above does nothing.
		indexBar.setSearchEnabled(Boolean.FALSE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showCancelDialog();
			}
		});

        SettingsStore settingsStore = SettingsStore.create(this);
        // With the normal display colour, the action button colour follows the database type from
        // BackgroundTasks. Every other colour setting uses normal_button.
        if(settingsStore.getDisplayColor().getValue().equals(DisplayColor.NORMAL.getValue())) {
            app.contact.AccountType dbType = BackgroundTasks.getInstance().getAccountType();
            switch (dbType) {
                case PRIVATE: {
                    actionButton.setBackgroundResource(R.drawable.blue_button);
                    break;
                }
                case SHARE: {
                    actionButton.setBackgroundResource(R.drawable.normal_button);
                    break;
                }
                case CUSTOMER: {
                    actionButton.setBackgroundResource(R.drawable.green_button);
                    break;
                }
                default:
                    break;
            }
        } else{
        	actionButton.setBackgroundResource(R.drawable.normal_button);
        }
		// Enabled later by updateButtonStates, once the list reports changes.
		actionButton.setEnabled(false);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				String title;
				String message;

				// Each multi-select type runs its task from here. Types 0, 1 and 2 confirm first
				// and then hand the work to a worker thread.
				switch (funcType) {
					case 0: {
						title = getResources().getString(R.string.label_confirm_sync);
						// The group name fills the placeholder in the confirmation text.
						message = getResources().getString(R.string.msg_confirm_sync, groupName);
						var dialogFragment = new ConfirmDialogFragment();
						dialogFragment.setOkCancelArgs(title, message,
														 new ConfirmDialogFragment.OkCancelListener() {
															 @Override
															 public void onPositiveClick() {
																 syncGroupMembership();
															 }

															 @Override
															 public void onNegativeClick() {
															 }
														 });
						dialogFragment.show(getSupportFragmentManager(), "");
						break;
					}
					case 1: {
						title = getResources().getString(R.string.label_select_delete_contacts);
						message = getResources().getString(R.string.msg_confirm_delete);
						var dialogFragment = new ConfirmDialogFragment();
						dialogFragment.setOkCancelArgs(title, message,
														 new ConfirmDialogFragment.OkCancelListener() {
															 @Override
															 public void onPositiveClick() {
																 syncDeleteContacts();
															 }

															 @Override
															 public void onNegativeClick() {
															 }
														 });
						dialogFragment.show(getSupportFragmentManager(), "");
						break;
					}
					case 2: {
						title = getResources().getString(R.string.label_confirm_extract_customer);
						message = getResources().getString(R.string.msg_confirm_extract_customer);
						var dialogFragment = new ConfirmDialogFragment();
						dialogFragment.setOkCancelArgs(title, message,
								 new ConfirmDialogFragment.OkCancelListener() {
									 @Override
									 public void onPositiveClick() {
										 saveSelectionChanges();
									 }

									 @Override
									 public void onNegativeClick() {
									 }
								 });
						dialogFragment.show(getSupportFragmentManager(), "");
						break;
					}
					case 3: {
						// Type 3 exports the ids from getChangedItemDisableToEnable. If that list
						// is empty or null, the click does nothing.
						selectedIdList = selectContactsList.getChangedItemDisableToEnable();

						if ((selectedIdList != null) && (selectedIdList.size() > 0)) {
							showProgress();
                            // Groups are loaded once per export and reused for every contact's
                            // ContactData. vCardContacts and detailIndex are reset so that a
                            // second export starts again from the first id.
                            contactDataMap = ContactsManager.getInstance().getGroups(null);
                            vCardContacts = null;
                            detailIndex = 0;
                            // Loader 6 then loads the chosen contacts one at a time until
                            // shareVCard runs.
                            startLoader(6);
						}
						break;
					}
					case 5:{
						// Types 5 and 7 differ only in the parent and request code they send.
						// SelectAccountActivity answers through onDialogResult, which finishes
						// this screen on RESULT_OK.
						List changedItemDisableToEnable = selectContactsList.getChangedItemDisableToEnable();
						List changedNameDisableToEnable = selectContactsList.getChangedNameDisableToEnable();
						Intent intent = new Intent(SelectContactsActivity.this, SelectAccountActivity.class);
						intent.putIntegerArrayListExtra("INTENT_KEY_CONTACT_IDS", new ArrayList<>(changedItemDisableToEnable));
						intent.putStringArrayListExtra("INTENT_KEY_IN_DISPLAY_NAMES", new ArrayList<>(changedNameDisableToEnable));
						intent.putExtra("INTENT_KEY_NAME", accountName);
						intent.putExtra("INTENT_KEY_TYPE", accountType);
						intent.putExtra("INTENT_KEY_PARENT", 6);
						intent.putExtra("EXTRA_KEY_REQUEST_CODE", 5);
						resultLauncher.launch(intent);
						break;
					}
					case 7:{
						List changedItemDisableToEnable = selectContactsList.getChangedItemDisableToEnable();
						List changedNameDisableToEnable = selectContactsList.getChangedNameDisableToEnable();
						Intent intent = new Intent(SelectContactsActivity.this, SelectAccountActivity.class);
						intent.putIntegerArrayListExtra("INTENT_KEY_CONTACT_IDS", new ArrayList<>(changedItemDisableToEnable));
						intent.putStringArrayListExtra("INTENT_KEY_IN_DISPLAY_NAMES", new ArrayList<>(changedNameDisableToEnable));
						intent.putExtra("INTENT_KEY_NAME", accountName);
						intent.putExtra("INTENT_KEY_TYPE", accountType);
						intent.putExtra("INTENT_KEY_PARENT", 7);
						intent.putExtra("EXTRA_KEY_REQUEST_CODE", 7);
						resultLauncher.launch(intent);
						break;
					}
					case 8:{
						// Type 8 joins the first mail row of each chosen contact with commas, and
						// a contact without a mail row adds nothing. For ids 3 and 9 whose first
						// addresses are A and B, the URI becomes mailto:A,B.
						selectedIdList = selectContactsList.getChangedItemDisableToEnable();

						if ((selectedIdList != null) && (selectedIdList.size() > 0)) {
							showProgress();
							String mailAddresses = "";
							for(int i=0, size=selectedIdList.size(); i<size; ++i) {
								Cursor cursor = ContactsManager.getInstance().getEmailRows((Integer)selectedIdList.get(i));
								if(cursor != null){
									if (cursor.moveToNext()) {
										if (mailAddresses.equals("")){
											mailAddresses = EmailData.getAddress(cursor);
										} else {
											mailAddresses += ("," + EmailData.getAddress(cursor));
										}
									}
									cursor.close();
								}
							}
							// Progress is hidden before the mail app starts. A missing handler is
							// only logged, and the screen stays open.
							hideProgress();
							Uri uri = Uri.parse("mailto:" + mailAddresses);
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
							try{
								startActivity(intent);
							} catch(ActivityNotFoundException ex){
								LogBuilder.error()
										.withPriority(2)
										.withException("ActivityNotFoundException", ex)
										.log();
							}
						}
						break;
					}
					default:
						break;
				}
			}
		});

		selectAllButton.setEnabled(false);
		// This button calls clearSelection. updateButtonStates enables it only while some items
		// are checked.
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (selectContactsList != null) {
					selectContactsList.clearSelection();
					updateButtonStates();
				}
			}
		});

		deselectAllButton.setEnabled(false);
		// This button calls selectAll. It is enabled only while unchecked items remain.
		deselectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
                if(selectContactsList != null){
				    selectContactsList.selectAll();
                    updateButtonStates();
                }
			}
		});
	}

	/**
	 * Last step of the load chain. It fills the active list from contactsCursor, then enables the
	 * index bar and rebuilds the section index for the same contact ids.
	 */
	private void applyLoadedData(){
		if(contactsList != null) {
			contactsList.setAdapter(contactsCursor);
			contactsList.setEmptyView(findViewById(android.R.id.empty));
		} else if(selectContactsList != null) {
            // Types 0 and 2 start with groupMemberIds checked, so the list first shows the current
            // group membership or favorites before the user edits it.
            if ((funcType == 0) || (funcType == 2)) {
                if (!selectContactsList.loadCursorWithChecked(contactsCursor, groupMemberIds)) {
                    showFinishDialog();
                    return;
                }
                selectContactsList.setEmptyView(findViewById(android.R.id.empty));
                updateButtonStates();
            }else {
                if (!selectContactsList.loadCursor(contactsCursor)) {
                    showFinishDialog();
                    return;
                }
                selectContactsList.setEmptyView(findViewById(android.R.id.empty));
                // Type 8 starts with every contact checked.
                if(funcType == 8) {
                    selectContactsList.selectAll();
                }
                updateButtonStates();
            }
        }
		indexBar.setEnabled(true);

		// Any pending indexing is cancelled before the index is rebuilt from the same id filter
		// that loaders 1 and 2 use.
		contactIndexer.cancelPending();
		contactIndexer.loadContacts(buildContactQuery());
	}

	/**
	 * Affects only multi-select mode. In single-pick mode the buttons keep the state bindViews
	 * gave them.
	 */
	private void updateButtonStates() {
		if(selectContactsList != null) {
			if (selectContactsList.hasChanges()) {
				actionButton.setEnabled(true);
			} else {
				actionButton.setEnabled(false);
			}

			if (selectContactsList.hasCheckedItems()) {
				selectAllButton.setEnabled(true);
			} else {
				selectAllButton.setEnabled(false);
			}

			if (selectContactsList.hasUncheckedItems()) {
				deselectAllButton.setEnabled(true);
			} else {
				deselectAllButton.setEnabled(false);
			}
		}
	}

    /**
     * A null or empty id list leaves the query unrestricted. collectSelectedIds never leaves the
     * list empty, because it adds -1 whenever it finds no ids.
     */
    private ContactQuery buildContactQuery(){
        var query = ContactQuery.create();
        if (selectedContactIds != null) {
            if (selectedContactIds.size() > 0) {
                query.setContactIds(selectedContactIds);
            }
        }

        return query;
    }

	/**
	 * Builds the selection for loaders 4, 7 and 8 from funcType. Each case may change accountScope
	 * or limit the accounts, and the display filter is applied to every case at the end.
	 */
	private ContactSelectionBuilder buildLoaderQuery(){
		var builder = ContactSelectionBuilder.create();
        AccountType accountScope = AccountType.Device;
        List<StringPair> withoutAccounts = new ArrayList<>();

		switch (funcType) {
			case 0: {
				app.contact.AccountType dbType = BackgroundTasks.getInstance().getAccountType();
				switch (dbType) {
					case PRIVATE: {
						accountScope = AccountType.Private;
						break;
					}
					case DEVICE: {
						// For the device database, only the account passed in the intent is used,
						// and only when both its name and type are present.
						if (accountName != null && accountType != null) {
							List<StringPair> accounts = new ArrayList<>();
							accounts.add(new StringPair(accountName, accountType));
							builder.setAccounts(accounts);
						}
						break;
					}
					default: {
						LogBuilder.warning()
								.withPriority(2)
								.withTag(LOG_TAG)
								.withMessage("Unexpected DBType.")
								.log();
						break;
					}
				}
				break;
			}
			case 1: {
				// Logged-in users also get the private and customer scopes plus unsynced contacts.
				// Otherwise the device scope stays.
				if(ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)){
                    accountScope = AccountType.DevicePrivateCustomer;
					builder.setWithUnsynced(true);
				}
				break;
			}
			case 2: {
                accountScope = AccountType.DevicePrivate;
				break;
			}
            case 3: {
                accountScope = AccountType.All;
                break;
            }
			case 4: {
				// Type 4 leaves out the contact being merged into, so it cannot be picked against
				// itself.
				if (contactId != null) {
					List<Integer> ids = new ArrayList<>();
					ids.add(contactId);
					builder.setExcludedContactIds(ids);
				}
				builder.setWithSmartphoneBook(true);
				break;
			}
			case 5: {
				// A fixed account-type string switches type 5 to the private scope; type 7 below
				// does the same.
				if("SMART\u30a2\u30c9\u30ec\u30b9\u5e33".equals(accountType)){
                    accountScope = AccountType.Private;
				}
                List<StringPair> accounts = new ArrayList<>();
                if(accountName!=null && accountType!=null) {
				    // Empty name and type mean there is no source account. Every known account is
				    // then excluded instead of one account being selected.
				    if(accountName.equals("") && accountType.equals("")) {
                        withoutAccounts.addAll(ContactsManager.getInstance().getAccounts(AccountFilter.create()));
                        builder.setExcludedAccounts(withoutAccounts);
				    } else {
                        accounts.add(new StringPair(accountName, accountType));
                        builder.setAccounts(accounts);
                    }
				}
                builder.setIncludeDeviceGroups(true);
                break;
			}
			case 6:{
				if(ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)){
                    accountScope = AccountType.DevicePrivateCustomer;
					builder.setWithUnsynced(true);
				}
				builder.setIncludeDeviceGroups(true);
				break;
			}
			case 7: {
				if("SMART\u30a2\u30c9\u30ec\u30b9\u5e33".equals(accountType)){
                    accountScope = AccountType.Private;
                }
                List<StringPair> accounts = new ArrayList<>();
                if(accountName!=null && accountType!=null) {
					if(accountName.equals("") && accountType.equals("")) {
                        withoutAccounts.addAll(ContactsManager.getInstance().getAccounts(AccountFilter.create()));
                        builder.setExcludedAccounts(withoutAccounts);
					} else {
                        accounts.add(new StringPair(accountName, accountType));
                        builder.setAccounts(accounts);
					}
				}
				break;
			}
            case 8:{
                app.contact.AccountType dbType = BackgroundTasks.getInstance().getAccountType();
                AccountType mailScope;
				// Type 8 derives its scope from the database type and falls back to the device
				// scope for any other type.
				switch(dbType) {
					case PRIVATE:{
                        mailScope = AccountType.DevicePrivate;
						break;
					}
					case SHARE:{
                        mailScope = AccountType.DeviceShare;
						break;
					}
					case CUSTOMER:{
                        mailScope = AccountType.DeviceCustomer;
						break;
					}
					default:{
                        mailScope = accountScope;
						break;
					}
				}
				// First pass loads contacts that have a mail address, later passes the group or account members
				if (!hasMailAddressData) {
					builder.setWithEmail(true);
				} else if (!hasDisableData && groupId < 0
						&& (mailScope == accountScope || mailScope == AccountType.DevicePrivate || mailScope == AccountType.DeviceCustomer)) {
					// The loader 8 pass takes this branch when no group id was given and the
					// database type is PRIVATE, CUSTOMER or unlisted. Its result becomes
					// disableContactsCursor, whose ids collectSelectedIds then skips.
					builder.setWithEmail(false);
					builder.setGroupId(groupId);
					if((accountName!=null) && (accountType!=null)) {
						List<StringPair> accounts = new ArrayList<>();
						accounts.add(new StringPair(accountName, accountType));
						builder.setAccounts(accounts);
					}
				} else {
					// The loader 4 pass always takes this branch, and so does the loader 8 pass in
					// every other case. A group id of zero or more narrows the query to that
					// group, and the intent's account narrows it further.
					builder.setWithEmail(false);
					if (groupId >= 0) {
						builder.setGroupId(groupId);
					}
					if((accountName!=null) && (accountType!=null)) {
						List<StringPair> accounts = new ArrayList<>();
						accounts.add(new StringPair(accountName, accountType));
						builder.setAccounts(accounts);
					}
				}
				accountScope = mailScope;
				break;
			}
			default: {
				LogBuilder.warning()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withMessage("Unexpected FuncType.")
						.log();
				break;
			}
        }
        // The scope value is combined with the display filter's account mask by bitwise AND, so
        // the result keeps only the bits set in both.
        builder.setAccountScope(AccountType.fromValue(accountScope.getValue() & getDisplayFilter().getAccountMask()));
        withoutAccounts.addAll(getDisplayFilter().getExcludedAccounts());
        // For types 5 and 7 this call replaces the earlier setExcludedAccounts with the same list
        // plus the filter's excluded accounts.
        builder.setExcludedAccounts(withoutAccounts);
		return builder;
	}

	/**
	 * Selection for loader 5, which type 0 uses to find the current members. A group id above zero
	 * narrows the query to that group, while zero or a negative id only turns on setIncludeGroups.
	 * An account from the intent narrows it further.
	 */
	private ContactSelectionBuilder buildDisableQuery(){
		var builder = ContactSelectionBuilder.create();
		if(groupId > 0) {
			builder.setGroupId(groupId);
		} else {
			builder.setIncludeGroups(true);
		}
        if(accountName!=null && accountType!=null) {
            List<StringPair> accounts = new ArrayList<>();
            accounts.add(new StringPair(accountName, accountType));
            builder.setAccounts(accounts);
        }

		return builder;
	}

	/**
	 * The first start of an id creates its loader, and later starts restart it. A restart makes
	 * onCreateLoader build a fresh query from the current fields, which the type 8 passes and the
	 * loader 6 rounds rely on.
	 */
	private void startLoader(final int id){
		LoaderManager lm = LoaderManager.getInstance(this);
		if (lm.getLoader(id) == null) {
			lm.initLoader(id, null, this);
		} else {
			lm.restartLoader(id, null, this);
		}
	}

	/**
	 * Turns the rows of loader 4 into selectedContactIds. For every type except 8, each row's
	 * contact id is taken. For type 8, a row counts only if its contact also has a mail row and,
	 * when groupId is negative, is absent from disableContactsCursor; when a group id is set, the
	 * first mail match is enough.
	 */
	private void collectSelectedIds(final Cursor cursor){
		selectedContactIds = new ArrayList<>();
		noGroupMatch = true;
		// An empty or missing result gives [-1], so buildContactQuery still filters by id instead
		// of loading every contact.
		if((cursor == null) || (cursor.getCount() == 0)){
			selectedContactIds.add(-1);
		} else {
			while (cursor.moveToNext()) {
				if(8 == funcType){
					int id = DataRow.getContactId(cursor);
					// The mail and exclusion cursors are rewound for every row, so the cost grows
					// with rows times mail rows.
					mailAddressCursor.moveToFirst();
					for (int i = 0; i < mailAddressCursor.getCount(); i++) {
						if (id == DataRow.getContactId(mailAddressCursor)) {
							if (groupId < 0) {
								boolean isDisabled = false;
								disableContactsCursor.moveToFirst();
								for (int j = 0; j < disableContactsCursor.getCount(); j++) {
									if (id == DataRow.getContactId(disableContactsCursor)) {
										isDisabled = true;
										break;
									} else {
										disableContactsCursor.moveToNext();
									}
								}
								if (!isDisabled) {
									selectedContactIds.add(DataRow.getContactId(cursor));
									noGroupMatch = false;
								}
							} else {
								selectedContactIds.add(DataRow.getContactId(cursor));
								noGroupMatch = false;
								break;
							}
						}
						mailAddressCursor.moveToNext();
					}
					// noGroupMatch is reset at the start of each call. Until some row matches, each
					// unmatched row adds another -1; after the first match none are added.
					if (noGroupMatch) {
						selectedContactIds.add(-1);
					}
				} else {
					selectedContactIds.add(DataRow.getContactId(cursor));
				}
			}
		}
	}

	/**
	 * Listens for the two result broadcasts that syncGroupMembership and syncDeleteContacts send.
	 * The receiver hides the progress indicator and shows a toast; on success it returns RESULT_OK
	 * and finishes.
	 */
	private void registerUpdateReceiver(){
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String action = intent.getAction();
				switch (action) {
					case "jp.ralnetro.android.smartphonebook/UPDATE_GROUP_MEMBER": {
						// Only the value result_ok counts as success. Any other value is treated
						// as a failure.
						final boolean isOk = intent.getStringExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT").equals("result_ok");
						LogBuilder.debug()
								.withPriority(2)
								.withTag("SyncAdapter")
								.withKeyValue("UPDATE GROUP result = ", String.valueOf(isOk))
								.log();
						// The toast and the finish run on the main looper.
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								Toast.makeText(SelectContactsActivity.this, getString((isOk) ? R.string.msg_complete_sync :
												R.string.msg_failed_sync, groupName),
										Toast.LENGTH_SHORT).show();
								ContactsManager contactsManager = ContactsManager.getInstance();
								if(isOk){
									SelectContactsActivity.this.setResult(RESULT_OK);
									finish();
								} else {
									// On failure, if an account is registered but logged out, the
									// user is sent to MainActivity in a fresh task. Otherwise the
									// screen stays open for another try.
									if (contactsManager.isAccountRegistered() && contactsManager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
										Intent in = new Intent(SelectContactsActivity.this, MainActivity.class);
										in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(in);
									}
								}
							}
						});
						break;
					}
					case "jp.ralnetro.android.smartphonebook/DEL_CONTACTS": {
						final boolean isOk = intent.getStringExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT").equals("result_ok");
						LogBuilder.debug()
								.withPriority(2)
								.withTag("SyncAdapter")
								.withKeyValue("DEL CONTACTS result = ", String.valueOf(isOk))
								.log();
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								Toast.makeText(SelectContactsActivity.this, (isOk) ? R.string.msg_complete_delete :
										R.string.msg_failed_delete,
										Toast.LENGTH_SHORT).show();
								ContactsManager contactsManager = ContactsManager.getInstance();
								if(isOk){
									SelectContactsActivity.this.setResult(RESULT_OK);
									finish();
								} else {
									if (contactsManager.isAccountRegistered() && contactsManager.getLoginStatus().equals(UserSession.SessionState.LOGOUT)) {
										Intent in = new Intent(SelectContactsActivity.this, MainActivity.class);
										in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(in);
									}
								}
							}
						});
						break;
					}
					default:
						break;
				}
			}
		};

		var theFilter = new IntentFilter();
		theFilter.addAction("jp.ralnetro.android.smartphonebook/DEL_CONTACTS");
		theFilter.addAction("jp.ralnetro.android.smartphonebook/UPDATE_GROUP_MEMBER");

		// From API 34 on, the receiver is registered as not exported, so it does not receive
		// broadcasts from other apps. The senders in this class also set this package on their
		// intents.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(updateReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, theFilter);
		}
	}

	/**
	 * Opens EditActivity for the picked contact, with the phone number to add. The customer check
	 * runs second, so a contact that matches both checks is sent with the customer DB_TYPE.
	 */
	private void startEditActivity(final Integer contactId) {
		final var intent = new Intent(this, EditActivity.class);
		intent.putExtra("CONTACT_ID", contactId);

		if(phoneNumber != null) {
			intent.putExtra("PHONE_NUMBER", phoneNumber);
			if (ContactsManager.getInstance().isPrivateContact(contactId)) {
				intent.putExtra("DB_TYPE", AccountType.Private.getValue());
				intent.putExtra("IS_SERVER", true);
			}
			if (ContactsManager.getInstance().isCustomerContact(contactId)) {
				intent.putExtra("DB_TYPE", AccountType.Customer.getValue());
				intent.putExtra("IS_SERVER", true);
			}
			// With request code 6, onDialogResult finishes this screen with RESULT_OK when the
			// edit succeeds.
			intent.putExtra("EXTRA_KEY_REQUEST_CODE", 6);
			resultLauncher.launch(intent);
		}
	}

	/**
	 * Merges contactId with the picked contact on a worker thread. A positive result id is
	 * returned as EXTRA_KEY_CONTACT_ID with RESULT_OK and the screen finishes, while null or zero
	 * leaves it open. The progress indicator is hidden in both cases through mainHandler.
	 */
	private void pickContact(final Integer targetContactId){
		showProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Integer result = ContactsManager.getInstance().mergeContacts(contactId, targetContactId);
				if((result != null) && (result > 0)) {
					var intent = new Intent();
					intent.putExtra("EXTRA_KEY_CONTACT_ID", result);
					setResult(RESULT_OK, intent);
					finish();
				}

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});
			}
		}).start();
	}

    /**
     * Type 8 leaves at once with RESULT_CANCELED. Every other type asks for confirmation first.
     */
    private void showCancelDialog(){
        if(funcType != 8){
            String title = getResources().getString(R.string.label_confirm_cancel);
            String message = getResources().getString(R.string.msg_progress_cancel);
            var dialogFragment = new ConfirmDialogFragment();
            dialogFragment.setOkCancelArgs(title, message,
                                             new ConfirmDialogFragment.OkCancelListener() {
                                                 @Override
                                                 public void onPositiveClick() {
                                                     setResult(RESULT_CANCELED);
                                                     finish();
                                                 }

                                                 @Override
                                                 public void onNegativeClick() {
                                                 }
                                             });
            dialogFragment.show(getSupportFragmentManager(), "");
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Shown when a list rejects its cursor. Both OK and cancel finish the screen, so the user
     * cannot stay on it.
     */
    private void showFinishDialog(){
        var dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setOkOnlyArgsWithCancel(getString(R.string.label_war),
					getString(R.string.msg_visible_contact_register_war),
					new ConfirmDialogFragment.OkOnlyListener() {
    					@Override
    					public void onOk() {
                            finish();
    					}
				}, new ConfirmDialogFragment.CancelListener(){
                    @Override
                    public void onCancel(){
                        finish();
                    }
                });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

	/**
	 * Acts only on request code 1. The runnable posted to the main looper starts the same first
	 * loader as onCreate when every permission is granted.
	 */
	@Override
	public void handlePermissionResult(final PermissionsContract.PermissionsResult result) {
		var requestCode = result.getRequestCode();
		var permissions = result.getPermissions();
		var grantResults = result.getGrantResults();
		LogBuilder.debug()
				.withPriority(3)
				.withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
                .log();
		permissionResults = grantResults;
		pendingRequestCode = requestCode;
		final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingRequestCode != 1) {
                    return;
                }

                if (PermissionUtils.isAllGranted(permissionResults)) {
                    LoaderManager.getInstance(SelectContactsActivity.this);

					if(funcType == 8) {
						startLoader(7);
					} else {
						startLoader(4);
					}
                } else {
                    // If the system would still show a rationale, the screen just closes.
                    // Otherwise the user is offered the app settings page, and either answer
                    // finishes the screen.
                    if (PermissionUtils.shouldShowRationale(SelectContactsActivity.this, Manifest.permission.READ_CONTACTS)) {
                        finish();
                    } else {
                        var dialogFragment = new ConfirmDialogFragment();
                        dialogFragment.setOkOnlyArgsWithCancel(getString(R.string.label_warning),
                                getString(R.string.msg_request_warn, "\u9023\u7d61\u5148"),
                                new ConfirmDialogFragment.OkOnlyListener() {
                                    @Override
                                    public void onOk() {
                                        PermissionUtils.openAppSettings(SelectContactsActivity.this);
                                        finish();
                                    }
                                }, new ConfirmDialogFragment.CancelListener() {
                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                        dialogFragment.show(getSupportFragmentManager(), "");
                    }
                }
            }
        });
		// The raw result is also passed on to the base handler.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Results from SelectAccountActivity (codes 5 and 7) and from EditActivity (code 6) end this
	 * screen with RESULT_OK on success. Any other code or result leaves it open.
	 */
	@Override
	protected void onDialogResult(RequestCodeContract.Result result) {
		var resultCode = result.getResultCode();
		result.getData();
		var requestCode = result.getRequestCode();
		switch(requestCode) {
			case 5:
			case 7:
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 6:
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Maps each loader id to its query: 1 and 2 load the chosen contacts with photos, 4, 7 and 8
	 * use buildLoaderQuery, 5 uses buildDisableQuery, and 6 loads one contact's data. An unknown
	 * id returns null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		LogBuilder.debug()
				.withPriority(2)
				.withTag(LOG_TAG)
				.withMessage("### onCreateLoader")
				.log();

		Loader cursorLoader = null;

		switch(id){
			case 1: {
				var builder = buildContactQuery();
				cursorLoader = ContactsManager.getInstance().loadContactsWithPhoto(builder);
				break;
			}
			case 2: {
				var builder = buildContactQuery();
				// Loader 2 differs from loader 1 only by the favorites flag.
				cursorLoader = ContactsManager.getInstance().loadContactsWithPhoto(builder.setFavoritesOnly(true));
				break;
			}
			case 4: {
				var builder = buildLoaderQuery();
				cursorLoader = ContactsManager.getInstance().loadContactsBySelection(builder);
				break;
			}
			case 5: {
				var builder = buildDisableQuery();
				cursorLoader = ContactsManager.getInstance().loadContactsBySelection(builder);
				break;
			}
			case 6: {
				// Loads the selected contacts one at a time for the vCard export
				if((selectedIdList != null) && (selectedIdList.size() > detailIndex)) {
					cursorLoader = ContactsManager.getInstance().loadContactData((Integer) selectedIdList.get(detailIndex));
					detailIndex++;
				} else {
					// When every id has already been loaded, no loader is created and only the
					// progress indicator is hidden.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							hideProgress();
						}
					});
				}
				break;
			}
			case 7: {
                var builder = buildLoaderQuery();
                cursorLoader = ContactsManager.getInstance().loadContactsBySelection(builder);
                break;
			}
			case 8: {
                var builder = buildLoaderQuery();
                cursorLoader = ContactsManager.getInstance().loadContactsBySelection(builder);
                break;
			}
			default:
				break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		LogBuilder.debug()
				.withPriority(2)
				.withTag(LOG_TAG)
				.withMessage("### onLoaderReset")
				.log();
	}

	/**
	 * Adds one contact's rows to the export list as ContactData built with the group map. The list
	 * is created on the first round.
	 */
	void appendContactDetails(final Cursor contactsCursor) {
		if(vCardContacts == null){
			vCardContacts = new ArrayList<>();
		}
        List contactDataSet = ContactData.fromCursor(contactsCursor, contactDataMap);
		vCardContacts.addAll(contactDataSet);
	}

	@Override
	protected void onDialogResultPlaceholder() {
	}

	/**
	 * Drives the load chain: each finished loader stores its cursor and starts the next one. A
	 * cursor equal to the one already stored is ignored, so a repeated delivery does not restart
	 * the chain, and a null cursor is only logged. Type 0 runs loaders 4, 1, 2 and 5 and then
	 * applyLoadedData; type 8 runs 7, 8, 4, 1 and 2 and then applyLoadedData.
	 */
	public void handleLoadFinished(final Loader loader, final Cursor cursor) {
		Cursor bCursor;
		if(cursor == null){
			LogBuilder.debug()
					.withPriority(2)
					.withTag(LOG_TAG)
					.withMessage("##### onLoadFinished Cursor null !!!!!!!!!!!!!")
					.log();
			return;
		}
		switch(loader.getId()) {
			case 1: {
				LogBuilder.debug()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withMessage("### onLoadFinished LOADER_CONTACTS")
						.log();
				bCursor = contactsCursor;
				if(bCursor != null && bCursor.equals(cursor)) {
					LogBuilder.debug()
							.withPriority(2)
							.withTag(LOG_TAG)
							.withMessage("### LOADER_CONTACTS Same Data !!")
							.log();
					return;
				}
				contactsCursor = cursor;
				LogBuilder.debug()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withValue("Contacts Count", cursor.getCount())
						.log();
				// Favorites are loaded after the contacts, with the same id filter.
				startLoader(2);
				break;
			}
			case 2: {
				LogBuilder.debug()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withMessage("### onLoadFinished LOADER_FAVORITES")
						.log();
				bCursor = favoritesCursor;
				if(bCursor != null && bCursor.equals(cursor)) {
					LogBuilder.debug()
							.withPriority(2)
							.withTag(LOG_TAG)
							.withMessage("### LOADER_FAVORITES Same Data !!")
							.log();
					return;
				}
				favoritesCursor = cursor;
				// For type 2, favorites become the pre-checked ids. The cursor is moved back
				// before the first row so that later readers start at the top.
				if(funcType == 2) {
					groupMemberIds = new ArrayList<>();
					while (cursor.moveToNext()) {
						groupMemberIds.add(ContactRow.getId(cursor));
					}
					cursor.moveToPosition(-1);
				}
				// Type 0 still needs the current group members before it can show the list.
				if(funcType == 0) {
					startLoader(5);
				} else {
                    loader.commitContentChanged();
                    applyLoadedData();
                }
				break;
			}
			case 4: {
				LogBuilder.debug()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withMessage("### onLoadFinished LOADER_DATA")
						.log();
				bCursor = dataCursor;
				if(bCursor != null && bCursor.equals(cursor)) {
					LogBuilder.debug()
							.withPriority(2)
							.withTag(LOG_TAG)
							.withMessage("### LOADER_DATA Same Data !!")
							.log();
					return;
				}
                this.dataCursor = cursor;
                // Ids must be collected before loader 1 starts, because its query reads
                // selectedContactIds.
                collectSelectedIds(cursor);
				startLoader(1);
				break;
			}
			case 5: {
				LogBuilder.debug()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withMessage("### onLoadFinished LOADER_GROUP_MEMBER")
						.log();
				bCursor = groupMemberCursor;
				if(bCursor != null && bCursor.equals(cursor)) {
					LogBuilder.debug()
							.withPriority(2)
							.withTag(LOG_TAG)
							.withMessage("### LOADER_GROUP_MEMBER Same Data !!")
							.log();
					return;
				}
				this.groupMemberCursor = cursor;
                groupMemberIds = new ArrayList<>();
				while(cursor.moveToNext()) {
					groupMemberIds.add(DataRow.getContactId(cursor));
				}
                LogBuilder.debug()
                        .withPriority(2)
                        .withTag(LOG_TAG)
                        .withValue("GroupMemberCount", groupMemberIds.size())
                        .log();
                loader.commitContentChanged();
                applyLoadedData();
				break;
			}
			case 6: {
                bCursor = contactDetailCursor;
                if (bCursor != null && bCursor.equals(cursor)) {
                    LogBuilder.debug()
                            .withPriority(2)
                            .withTag(LOG_TAG)
                            .withMessage("### LOADER_CONTACTS_DETAIL Same Data !!")
                            .log();
                    return;
                }
                contactDetailCursor = cursor;
                appendContactDetails(cursor);
				// If ids remain, loader 6 restarts for the next contact. Otherwise everything
				// gathered is exported.
				if((selectedIdList != null) && (selectedIdList.size() > detailIndex)) {
					startLoader(6);
				} else {
					loader.commitContentChanged();
					shareVCard();
				}
				break;
			}
			case 7: {
				bCursor = mailAddressCursor;
				if(bCursor != null && bCursor.equals(cursor)) {
					LogBuilder.debug()
							.withPriority(2)
							.withTag(LOG_TAG)
							.withMessage("### LOADER_DATA_MAILADDRESS Same Data !!")
							.log();
					return;
				}
				this.mailAddressCursor = cursor;
				// Setting this flag before loader 8 starts makes buildLoaderQuery build the
				// second-pass query.
				hasMailAddressData = true;
				startLoader(8);
				break;
			}
			case 8: {
                bCursor = disableContactsCursor;
                if (bCursor != null && bCursor.equals(cursor)) {
                    LogBuilder.debug()
                            .withPriority(2)
                            .withTag(LOG_TAG)
                            .withMessage("### LOADER_DATA_DISABLE_CONTACTS Same Data !!")
                            .log();
                    return;
                }
                this.disableContactsCursor = cursor;
				// With both flags set, loader 4 builds its query from the last branch in the type
				// 8 case.
				hasDisableData = true;
				startLoader(4);
				break;
			}
			default: {
				LogBuilder.debug()
						.withPriority(2)
						.withTag(LOG_TAG)
						.withMessage("### onLoadFinished OTHER")
						.log();
				loader.commitContentChanged();
				break;
			}
		}
	}

	/**
	 * Every loader in this class produces a Cursor, so the cast holds for each id.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadFinished(loader, (Cursor) data);
	}

	/**
	 * Writes vCardContacts to the export file on a worker thread and offers it through a chooser
	 * as text/x-vcard. If nothing was gathered, only the progress indicator is hidden.
	 */
	private void shareVCard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(vCardContacts != null){
					var exporter = new VCardExporter(SelectContactsActivity.this);
					exporter.exportContacts(vCardContacts, FileProvider.getExportFile(SelectContactsActivity.this));
					var intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getExportUri());
					intent.setType("text/x-vcard");
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.label_select_sending_destination)));
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});
			}
		}).start();
	}

	/**
	 * Applies the type 0 changes on a worker thread. If the first account row of any added or
	 * removed contact is Private or Share, the change goes to the sync adapter; otherwise
	 * ContactsManager updates the group directly. Both paths report failures through the
	 * UPDATE_GROUP_MEMBER broadcast, and the local path also reports success.
	 */
	private void syncGroupMembership(){
		showProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				List itemsEnteringGroup = selectContactsList.getChangedItemDisableToEnable();
				List itemsExitingGroup = selectContactsList.getChangedItemEnableToDisable();
				boolean isPrivate = false;
				Cursor cursor;

				for(int i=0; i<itemsEnteringGroup.size(); i++) {
					Integer id = (Integer) itemsEnteringGroup.get(i);
					cursor = ContactsManager.getInstance().getContactAccountData(id);
					if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                // Only each contact's first row decides its database type. The
                                // break leaves only this contact's rows, so the remaining ids are
                                // still queried.
                                if(cursor.isFirst()) {
                                    AccountType dbType = DataRow.getDbType(cursor);
                                    LogBuilder.debug()
                                            .withPriority(2)
                                            .withTag("SyncAdapter")
                                            .withKeyValue("db type = ", String.valueOf(dbType))
                                            .log();
                                    if(dbType.equals(AccountType.Private) || dbType.equals(AccountType.Share)) {
                                        isPrivate = true;
                                        break;
                                    }
                                }
                            }
                        } finally{
                            cursor.close();
                        }
					}
				}

				// Removed members are checked only when no added member already requires the sync
				// adapter.
				if(!isPrivate){
					for(int i=0; i<itemsExitingGroup.size(); i++) {
						Integer id = (Integer) itemsExitingGroup.get(i);
						cursor = ContactsManager.getInstance().getContactAccountData(id);
						if (cursor != null) {
                            try {
                                while (cursor.moveToNext()) {
                                    if(cursor.isFirst()) {
                                        AccountType dbType = DataRow.getDbType(cursor);
                                        LogBuilder.debug()
                                                .withPriority(2)
                                                .withTag("SyncAdapter")
                                                .withKeyValue("db type = ", String.valueOf(dbType))
                                                .log();
                                        if(dbType.equals(AccountType.Private) || dbType.equals(AccountType.Share)) {
                                            isPrivate = true;
                                            break;
                                        }
                                    }
                                }
                            } finally{
                                cursor.close();
                            }
						}
					}
				}

                if(isPrivate){
					// Without a network, no sync is requested, and a failure broadcast ends the
					// progress.
					if(!isNetworkAvailable()){
						var intent = new Intent("jp.ralnetro.android.smartphonebook/UPDATE_GROUP_MEMBER");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
						return;
					}

					try {
						// Uses the first account of a fixed type. If there is none, the array
						// access throws and the catch sends a failure broadcast.
						Account account = AccountManager.get(SelectContactsActivity.this).getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
						Bundle settingsBundle = new Bundle();
						settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
						settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
						settingsBundle.putInt("operation", SmartSyncAdapter.SyncOperation.UpdateGroupMember.ordinal());
						settingsBundle.putInt("id", groupId);
						settingsBundle.putString("name", groupName);
						// Ids are passed as numbered keys plus a count: added ids 12 and 40 become
						// enter_len=2, enter0=12, enter1=40. Removals use exit_len and exit0,
						// exit1 in the same way.
						settingsBundle.putInt("enter_len", itemsEnteringGroup.size());
						for(int i=0; i<itemsEnteringGroup.size(); i++) {
							Integer id = (Integer) itemsEnteringGroup.get(i);
							settingsBundle.putInt("enter" + i, id);
						}
						settingsBundle.putInt("exit_len", itemsExitingGroup.size());
						for(int i=0; i<itemsExitingGroup.size(); i++) {
							Integer id = (Integer) itemsExitingGroup.get(i);
							settingsBundle.putInt("exit" + i, id);
						}
						ContentResolver.requestSync(account, "smartaddressbook.syncadapter", settingsBundle);
					} catch (Exception e) {
						e.printStackTrace();
						var intent = new Intent("jp.ralnetro.android.smartphonebook/UPDATE_GROUP_MEMBER");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					}
				} else {
					// The local path reads both changed-item lists from the list again.
					boolean isSuccess = ContactsManager.getInstance().updateGroupMembership(groupId,
									selectContactsList.getChangedItemDisableToEnable(),
									selectContactsList.getChangedItemEnableToDisable());

						var intent = new Intent("jp.ralnetro.android.smartphonebook/UPDATE_GROUP_MEMBER");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", isSuccess ? "result_ok" : "result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
				}
			}
		}).start();
	}

	/**
	 * Deletes the chosen contacts on a worker thread. It goes through the sync adapter when any
	 * contact's first account row is Private or Share, and through deleteContactsFromPrivate
	 * otherwise; the result arrives through the DEL_CONTACTS broadcast.
	 */
	private void syncDeleteContacts(){
		showProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isPrivate = false;
				List contactsRow = selectContactsList.getChangedItemDisableToEnable();

				for (int i = 0; i < contactsRow.size(); i++) {
					Integer id = (Integer) contactsRow.get(i);
					Cursor cursor = ContactsManager.getInstance().getContactAccountData(id);
					if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                if(cursor.isFirst()) {
                                    AccountType dbType = DataRow.getDbType(cursor);
                                    LogBuilder.debug()
                                            .withPriority(2)
                                            .withTag("SyncAdapter")
                                            .withKeyValue("db type = ", String.valueOf(dbType))
                                            .log();
                                    if(dbType.equals(AccountType.Private) || dbType.equals(AccountType.Share)) {
                                        isPrivate = true;
                                        break;
                                    }
                                }
                            }
                        } finally{
                            cursor.close();
                        }
					}
				}

				if(isPrivate){
					if(!isNetworkAvailable()){
						var intent = new Intent("jp.ralnetro.android.smartphonebook/DEL_CONTACTS");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
						return;
					}

					try {
						Account account = AccountManager.get(SelectContactsActivity.this).getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
						Bundle settingsBundle = new Bundle();
						settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,true);
						settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
						settingsBundle.putInt("operation", SmartSyncAdapter.SyncOperation.DeleteContacts.ordinal());
						// Ids are passed as len plus id0, id1 and so on. Three ids give len=3,
						// id0, id1 and id2.
						settingsBundle.putInt("len", contactsRow.size());
						for(int i=0; i<contactsRow.size(); i++) {
							Integer id = (Integer) contactsRow.get(i);
							settingsBundle.putInt("id" + i, id);
						}
						ContentResolver.requestSync(account, "smartaddressbook.syncadapter", settingsBundle);
					} catch (Exception e) {
						e.printStackTrace();
						var intent = new Intent("jp.ralnetro.android.smartphonebook/DEL_CONTACTS");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", "result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					}
				} else {
					boolean isSuccess = ContactsManager.getInstance().deleteContactsFromPrivate(selectContactsList.getChangedItemDisableToEnable());

						var intent = new Intent("jp.ralnetro.android.smartphonebook/DEL_CONTACTS");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT", isSuccess ? "result_ok" : "result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
				}
			}
		}).start();
	}

    /**
     * Type 2: sends both changed-item lists to updateStarred on a worker thread. On the UI thread
     * it then shows the result and finishes with RESULT_OK on success; on failure the screen stays
     * open.
     */
    private void saveSelectionChanges(){
    	showProgress();
    	new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isOk = ContactsManager.getInstance().updateStarred(selectContactsList.getChangedItemDisableToEnable(),selectContactsList.getChangedItemEnableToDisable());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();

						Toast.makeText(SelectContactsActivity.this, (isOk) ? R.string.msg_success_save_visible :
										R.string.msg_failed_save_visible,
										Toast.LENGTH_SHORT).show();
						if(isOk){
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
        }).start();
    }

	/**
	 * Back, on key release, goes through showCancelDialog and is consumed, so the default back
	 * handling never runs.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showCancelDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Reads funcType and its extras first, because bindViews and the queries branch on them. It
	 * then builds the views, the indexer and the receiver, and either starts the first loader (7
	 * for type 8, 4 otherwise) or asks for contacts permission.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_contacts_select);
        noGroupMatch = true;

		Intent intent = getIntent();
		funcType = intent.getIntExtra("EXTRA_KEY_FUNC_TYPE", 0);

		LogBuilder.debug()
				.withPriority(2)
				.withTag(LOG_TAG)
				.withValue("FuncType", funcType)
				.log();

		switch(funcType){
			case 0:
			case 8: {
				// A missing group id defaults to -1, which type 8 treats as "no group".
				groupId = intent.getIntExtra("EXTRA_KEY_GROUP_ID",-1);
				groupName = intent.getStringExtra("EXTRA_KEY_GROUP_NAME");
                accountName = intent.getStringExtra("EXTRA_KEY_ACCOUNT_NAME");
                accountType = intent.getStringExtra("EXTRA_KEY_ACCOUNT_TYPE");
                break;
            }
			case 4:{
				// A missing contact id defaults to -1.
				contactId = intent.getIntExtra("EXTRA_KEY_CONTACT_ID", -1);
				rawContactId = intent.getStringExtra("EXTRA_KEY_CONTACT_RAWID");
				accountName = intent.getStringExtra("EXTRA_KEY_ACCOUNT_NAME");
				accountType = intent.getStringExtra("EXTRA_KEY_ACCOUNT_TYPE");
                break;
			}
			case 5:
			case 7:{
				accountName = intent.getStringExtra("EXTRA_KEY_ACCOUNT_NAME");
				accountType = intent.getStringExtra("EXTRA_KEY_ACCOUNT_TYPE");
                break;
			}
			case 6:{
				phoneNumber = intent.getStringExtra("EXTRA_KEY_TEL1");
                break;
			}
            default:
                break;
        }

		bindViews();
		contactIndexer = new ContactIndex();
		registerUpdateReceiver();

		if(PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            LoaderManager.getInstance(this);

			if(funcType == 8) {
				startLoader(7);
			} else {
				startLoader(4);
			}
		} else {
            requestContactsPermission();
        }
	}

	/**
	 * Destroys every loader id this screen uses and unregisters the receiver before the base
	 * teardown.
	 */
	@Override
	public void onDestroy(){
        LoaderManager manager = LoaderManager.getInstance(this);
        manager.destroyLoader(1);
        manager.destroyLoader(2);
        manager.destroyLoader(4);
        manager.destroyLoader(5);
        manager.destroyLoader(6);
		manager.destroyLoader(7);
		manager.destroyLoader(8);
        if(updateReceiver != null){
            unregisterReceiver(updateReceiver);
        }
		super.onDestroy();
	}
}
