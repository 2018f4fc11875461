/*
 * Shows one contact, or the user's own profile, and offers actions to edit, delete, move, copy,
 * share, aggregate and mark it. A contact is loaded through loaders 1 (header) and 2 (data rows),
 * or through a CursorQueryThread. A profile comes either from a ContactLoadThread download that
 * bindProfile renders, or from a CursorLoader task that calls onProfileCursorLoaded. Each bind
 * pass starts with resetLayoutViews; add* helpers then fill fixed layout sections, gather cardData
 * for the QR code and return the section that addSection closes. Dialog choices open activities
 * answered in handleActivityResult, or send sync requests whose results come back as broadcasts to
 * syncReceiver.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.contacts.ButtonLabels;
import app.contacts.CursorLoader;
import app.contacts.CursorQueryThread;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;
import app.contacts.VCardExporter;

import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.ContactRow;
import account.model.ContactsUtil;
import account.model.DataReader;
import account.model.DataRow;
import account.model.EmailData;
import account.model.ExtendedProfileRow;
import account.model.GroupColumns;
import account.model.Nickname;
import account.model.Note;
import account.model.OrganizationRow;
import account.model.PhotoData;
import account.model.RelationData;
import account.model.StringPair;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import app.account.UserSession;
import app.log.CursorColumns;
import app.log.LogBuilder;
import app.log.SafeJsonObject;
import app.log.StringUtils;
import app.contact.ContactData;
import app.contact.ContactResult;
import app.data.ContactsManager;
import options.DisplayColor;
import app.query.ContactQueryBuilder;
import app.db.schema.DataContract;
import app.db.schema.ContactsContract2;
import tasks.BackgroundTasks;
import account.AccountType;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import androidx.loader.content.Loader;
import base.BaseActivity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ItemPickerDialog;
import jp.ralnetro.android.smartphonebook.provider.FileProvider;
import jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for every header and action button, the loader callbacks for ids 1 and 2, and
 * the cursor callbacks of CursorLoader and CursorQueryThread. InflateParams is suppressed because
 * each detail row is inflated with a null parent and only afterwards added to its section, so no
 * parent layout params are applied at inflation time.
 */
@SuppressLint("InflateParams")
public class DetailActivity extends BaseActivity implements OnClickListener,
		LoaderManager.LoaderCallbacks, CursorLoader.CursorCallback,
		CursorQueryThread.CursorCallback {
	/** プロフィール表示フラグ */
	private Boolean isProfile;
	/** サーバー連絡先表示フラグ */
	private Boolean isServer = Boolean.FALSE;
	/** お気に入りボタン */
	ImageButton favoriteButton;
	/** シークレットボタン */
	ImageButton secretButton;
	/** 統合ボタン */
	private ImageButton aggregationButton;
	/** 連絡先ID */
	Integer contactId;

	/**
	 * Obtained once in onCreate and used by every add* helper to inflate row_detail rows and by
	 * addSection to inflate the section bottom.
	 */
	private LayoutInflater layoutInflater;
	/**
	 * Maps a group id to its group row. addGroup loads it once per bind pass for the current
	 * dbType and reuses it for every later group row of that pass. resetLayoutViews sets it back
	 * to null so the next pass reloads it, and shareContactCard hands it to ContactData for group
	 * names.
	 */
	private SparseArray groupNames;
	/**
	 * Collects name, phones, emails, address, birthday, URL, nickname and note while the sections
	 * are built. resetLayoutViews replaces it with an empty instance at the start of each pass,
	 * and openQrCode sends it to QRCreateActivity, so the QR code carries what the last pass
	 * collected.
	 */
	private ContactResult cardData;
	/** コンタクト名 */
	private String contactName;
	/** 移動・複製先アカウント */
	private StringPair targetAccount;
	/**
	 * Posts work from background threads, such as the edit conflict check and the loader 2
	 * progress hide, back onto the UI thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copied from handlePermissionsResult together with grantResults, so the runnable posted to
	 * the main looper can read both when it runs.
	 */
	private int permissionRequestCode; // 要求したパーミッションコード
	private int[] grantResults;

	/**
	 * Store the shown contact belongs to. It starts as Device, and resetLayoutViews restores
	 * Device at the start of each pass. bindAccountInfo sets it from the first data row of a
	 * sync-adapter contact. It drives theme colors, group loading, photo rows and the
	 * customer-only sections.
	 */
	private AccountType dbType = AccountType.Device;
	/** アカウント名 */
	private String accountName = null;
	/** アカウントタイプ */
	private String accountType = null;
	/**
	 * Data cursor delivered by loader 2 and kept for shareContactCard. reloadLoaders only drops
	 * this reference; this class never closes the cursor itself.
	 */
	private Cursor dataCursor = null;
	/**
	 * Cursor from the raw SQL join in onCursorLoaded. This class created it, so reloadLoaders
	 * closes it before a new query and onDestroy closes the last one.
	 */
	private Cursor rawDataCursor = null;
	/**
	 * Local profile cursor from onProfileCursorLoaded. The previous cursor is closed when a
	 * different one arrives, and onDestroy closes the last one.
	 */
	private Cursor profileCursor = null;
	/**
	 * JSON profile last passed to bindProfile. EditActivity receives it as a string, and
	 * shareContactCard converts it when the profile comes from the server.
	 */
	private SafeJsonObject serverProfile = null;
	/**
	 * Set by setPhoto only for Customer contacts, so a tap on the avatar can write the front and
	 * back card images before DisplayNameCardActivity opens.
	 */
	private PhotoData photoData = null;

	/**
	 * Set in onCreateLoader and cleared on the first result, so handleLoadResult binds only the
	 * first cursor each loader delivers after it is created or restarted. Later deliveries from
	 * the same loader are ignored.
	 */
	private boolean loadingLocal = false;
	private boolean loadingServer = false;

	/**
	 * Error dialog title and message saved when a background failure happens while the app is not
	 * in the foreground. onResume shows them once, only when both strings are non-empty, and then
	 * clears them.
	 */
	private String pendingTitle = "";
	private String pendingMessage = "";
	/**
	 * Handles the delete, copy and move result broadcasts. registerSyncReceiver registers it in
	 * onCreate and onDestroy unregisters it.
	 */
	private BroadcastReceiver syncReceiver = null;

	/**
	 * Shows the row's bitmap in the header, or the default avatar when the row has none. It
	 * returns null, so in bindDataCursor previousSection becomes null after a photo row and
	 * addSection adds no bottom row for it.
	 */
	private LinearLayout setPhoto(PhotoData data) {
		ImageView photoView = findViewById(R.id.imageAvatar);
		Bitmap photo = data.getPhoto(true);
		if (photo != null) {
			photoView.setImageBitmap(photo);
		} else {
			photoView.setImageResource(R.drawable.default_avatar);
		}

		// Only Customer contacts keep the photo data, because only their avatar is made clickable
		// (see bindAccountInfo) to show card images.
		if (dbType.equals(AccountType.Customer)) {
			photoData = data;
		}

		return null;
	}

	/**
	 * Uses the raw-contact row from onCursorLoaded to set the favorite state and the ringtone
	 * section. Unlike bindContactCursor, it leaves the avatar, name and contactName unchanged.
	 */
	private void bindHeaderCursor(Cursor current) {
		// A null or empty cursor, or one that cannot move to its first row, leaves the header as
		// it is.
		if (current == null || current.getCount() <= 0) {
			return;
		}
		if (!current.moveToFirst()) {
			return;
		}

		// お気に入り設定
		boolean starred = ContactRow.isStarred(current);
		favoriteButton.setSelected(starred);

		// 着信音設定
		String ringtone = ContactRow.getRingtoneTitle(this, current);
		LinearLayout ringtoneSection = findViewById(R.id.ringtoneSection);
		// The ringtone section is hidden when there is no ringtone. When there is one, its old
		// children are removed first, so rebinding does not stack titles, because resetLayoutViews
		// does not clear this section.
		ringtoneSection.setVisibility(
				StringUtils.isNotEmpty(ringtone)
				? View.VISIBLE : View.GONE);
		if (StringUtils.isNotEmpty(ringtone)) {
			ringtoneSection.removeAllViews();
			TextView title = new TextView(this);
			title.setText(R.string.detail_ringtone_title);
			ringtoneSection.addView(title);
			TextView text = new TextView(this);
			text.setText(ringtone);
			ringtoneSection.addView(text);
			addSection(ringtoneSection);
		}
	}

	/**
	 * Adds one relation row. The title is added only when the section first becomes visible, and
	 * since resetLayoutViews hides the section, the title appears once per pass. The section is
	 * returned so the caller can close it with addSection after its last row.
	 */
	private LinearLayout addRelation(RelationData data) {
		LinearLayout relationSection = findViewById(R.id.relationSection);
		if (relationSection.getVisibility() != View.VISIBLE) {
			relationSection.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.detail_relation_title);
			relationSection.addView(title);
		}
		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		((TextView) row.findViewById(R.id.detailName)).setText(data.getValue());
		relationSection.addView(row);
		return relationSection;
	}

	/**
	 * Renders a server profile from JSON. Each list (phones, emails, addresses, events, IMs, URLs,
	 * relations) is read as a JSONArray. Every element is turned into a one-row cursor and passed
	 * to the same add* helpers the cursor path uses. After each list, the last section returned
	 * gets its bottom row. previousSection is then reset, so a following list with no rows closes
	 * nothing twice.
	 */
	private void bindProfile(SafeJsonObject data) {
		Integer priority = 2;
		// Stored before rendering, so edit and share can use the profile even when some elements
		// below fail and are skipped.
		this.serverProfile = data;

		// レイアウトリセット
		resetLayoutViews();

		// Wired here because profile screens never reach bindAccountInfo, which wires the edit
		// button for contacts.
		View editButton = findViewById(R.id.editButton);
		editButton.setOnClickListener(this);

		// ヘッダ設定
		setHeader(data);

		JSONArray array;
		JSONObject json;
		Cursor current;
		LinearLayout previousSection = null;
		LinearLayout currentSection;
		// 電話
		array = DataReader.readPhoneList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					// Each element is rebuilt through its string form into a SafeJsonObject, the
					// type the cursor builders take.
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = DataReader.createCursorFromValues(clone);
					if (current != null) {
						currentSection = addPhone(
								new DataReader(current));
						previousSection = currentSection;
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		// メール
		array = EmailData.readEmailList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = EmailData.createCursorFromValues(clone);
					if (current != null) {
						currentSection = addEmail(new EmailData(current));
						previousSection = currentSection;
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		// アドレス
		array = StructuredPostalRow.readAddressList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = StructuredPostalRow.createCursorFromValues(clone);
					if (current != null) {
						currentSection = addAddress(
								new StructuredPostalRow(current));
						previousSection = currentSection;
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		// マイイベント
		current = BirthdayData.entityToCursor(data);
		// The profile's own event comes before the event list. Both feed the event section, which
		// is closed once after the list block below.
		if (current != null) {
			currentSection = addEvent(new BirthdayData(current));
			previousSection = currentSection;
		}
		// イベント
		array = BirthdayData.readEventList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = BirthdayData.createCursorFromValues(clone);
					if (current != null) {
						currentSection = addEvent(new BirthdayData(current));
						previousSection = currentSection;
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
		}
		// This close sits outside the array check, so the section from the single profile event
		// still gets its bottom row when the event list is absent.
		if (previousSection != null) {
			addSection(previousSection);
			previousSection = null;
		}
		// IM
		array = ContactReader.readImList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = ContactReader.toCursor(clone);
					if (current != null) {
						ContactReader data2 = new ContactReader(current);
						// IM entries whose label equals the import_contact_type_skype string are
						// not listed. This is the same filter that bindDataCursor applies to
						// cursor rows.
						if (!data2.getLabel().equals(getString(
								R.string.import_contact_type_skype))) {
							currentSection = addIm(data2);
							previousSection = currentSection;
						}
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}

		// ウェブサイト
		array = UrlEntry.readUrlList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = UrlEntry.createCursorFromValues(clone);
					if (current != null) {
						currentSection = addWebsite(new UrlEntry(current));
						previousSection = currentSection;
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		// リレーション
		array = RelationData.readRelationList(data);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					json = array.getJSONObject(i);
					SafeJsonObject clone = new SafeJsonObject(json.toString());
					current = RelationData.createCursorFromValues(clone);
					if (current != null) {
						currentSection = addRelation(new RelationData(current));
						previousSection = currentSection;
					}
				} catch (JSONException e) {
					LogBuilder.error()
							.withPriority(priority)
							.withException("JSONException", e)
							.log();
				}
			}
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		// ニックネーム
		current = Nickname.entityToCursor(data);
		// Nickname, organization and extended data each come from at most one cursor and are
		// closed right away. addOrganization and addExtendedOrg return null, so for those two the
		// addSection call does nothing; addExtendedOrg closes its own sections.
		if (current != null) {
			currentSection = addNickname(new Nickname(current));
			previousSection = currentSection;
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		current = OrganizationRow.buildFallbackCursor(data);
		if (current != null) {
			currentSection = addOrganization(new OrganizationRow(current));
			previousSection = currentSection;
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
		current = ExtendedProfileRow.toCursor(data);
		if (current != null) {
			currentSection = addExtendedOrg(new ExtendedProfileRow(current));
			previousSection = currentSection;
			if (previousSection != null) {
				addSection(previousSection);
				previousSection = null;
			}
		}
	}

	/**
	 * Records the URL in cardData, then adds a row whose value has the theme's link color and
	 * opens the URL on tap.
	 */
	private LinearLayout addWebsite(final UrlEntry data) {
		cardData.setUrl(data.getValue());
		LinearLayout websiteSection = findViewById(R.id.websiteSection);
		if (websiteSection.getVisibility() != View.VISIBLE) {
			websiteSection.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.detail_website_title);
			websiteSection.addView(title);
		}
		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		TextView urlText = row.findViewById(R.id.detailName);
		urlText.setText(data.getValue());
		// The color resource comes from the DB_TEXT button label for the current theme type. The
		// same pattern marks tappable values in the address, IM, email and phone rows.
		urlText.setTextColor(ContextCompat.getColor(
				DetailActivity.this,
				ButtonLabels.ButtonLabel.DB_TEXT.forAccountType(getThemeType()).intValue()));
		urlText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogBuilder.debug().withPriority(2)
						.withTag("UI").withMessage("web to")
						.withKeyValue("url", data.getValue())
						.log();
				boolean ret = IntentLauncher
						.openWebUrl(DetailActivity.this, data.getValue());
				// openWebUrl reports false when no activity can handle the URL, and an info dialog
				// then says so instead of failing silently.
				if (!ret) {
					ConfirmDialogFragment dialog
							= new ConfirmDialogFragment();
					dialog.setOkOnlyArgs(
							getString(R.string.dialog_info_title),
							getString(R.string.common_activity_not_found),
							null);
					dialog.show(getSupportFragmentManager(), "");
				}
			}
		});
		websiteSection.addView(row);
		return websiteSection;
	}

	private void setupExtras() {
	}

	/**
	 * Appends the row_section_bottom layout to the given section as its last child, marking where
	 * the section ends. Callers pass whatever the last add* helper returned, so a null from
	 * helpers that render outside a LinearLayout section is ignored.
	 */
	private void addSection(LinearLayout section) {
		if (section == null) {
			return;
		}
		// Passing the section as the root attaches the inflated bottom row to it directly.
		layoutInflater.inflate(R.layout.row_section_bottom, section);
	}

	/**
	 * Aggregation button handler, chosen by the current button state. A secret contact only gets
	 * an error dialog. An already aggregated contact, with several raw contacts, gets a picker to
	 * add or remove linked contacts. Any other contact gets a confirm dialog that offers to add
	 * one.
	 */
	private void showOptionsDialog() {
		if (secretButton.isSelected()) {
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			dialog.setOkOnlyArgs(
					getString(R.string.dialog_options_error_title),
					getString(R.string.detail_cannot_aggregation_secret),
					null);
			dialog.show(getSupportFragmentManager(), "");
		} else if (aggregationButton.isSelected()) {
			List<ItemPickerDialog.PickerItem> items = new ArrayList<>();
			items.add(new ItemPickerDialog
					.PickerItem(null, getString(R.string.contacts_add_title)));
			items.add(new ItemPickerDialog
					.PickerItem(null, getString(R.string.contacts_del_title)));
			ItemPickerDialog item = new ItemPickerDialog();
			item.setItems(getString(R.string.aggregation_options_title), items);
			item.setOnItemSelectListener(new ItemPickerDialog
					.OnItemSelectListener() {
				@Override
				public void onItemSelected(ItemPickerDialog.PickerItem
						                           selectedItem) {
					// The choice is matched by its text, so both texts must stay different.
					if (getString(R.string.contacts_add_title)
							.equals(selectedItem.getSubtitle())) {
						openContactSelector();
					} else {
						showDeleteConfirm();
					}
				}
			});
			// Cancelling the picker closes the whole detail screen, not just the picker.
			item.setCancelListener(new ItemPickerDialog
					.OnCancelCallback() {
				@Override
				public void onCancel() {
					finish();
				}
			});
			item.show(getSupportFragmentManager(), "");
		} else {
			showAggregationDialog();
		}
	}

	/**
	 * Starts account selection for a copy. Request code 3 makes handleActivityResult show the copy
	 * confirmation. The parent value 4 sets it apart from the move flow, which sends 3, and the
	 * current account is passed so the picker knows the source.
	 */
	private void openAccountSelector() {
		Intent intent = new Intent(
				DetailActivity.this, SelectAccountActivity.class);
		intent.putExtra("INTENT_KEY_PARENT", 4);
		intent.putExtra("INTENT_KEY_NAME", accountName);
		intent.putExtra("INTENT_KEY_TYPE", accountType);
		intent.putExtra("EXTRA_KEY_REQUEST_CODE", 3);
		resultLauncher.launch(intent);
	}

	/**
	 * Picks the confirm message from the favorite and secret button states. On OK, a server
	 * contact is deleted through a sync request and any other contact directly in the private
	 * store. Failures and the local result are reported as a DEL_CONTACT broadcast to this
	 * package. When requestSync succeeds, nothing is broadcast here; syncReceiver acts only once a
	 * DEL_CONTACT broadcast arrives.
	 */
	private void showDeleteDialog() {
		String title = getString(R.string.detail_delete_title);
		String message;
		boolean isStarred = favoriteButton.isSelected();
		boolean isSecret = secretButton.isSelected();
		// Neither flag gives the plain message and both give the combined one; when only one is
		// set, starred picks the unstar text and secret alone picks the unsecret text.
		if (!isStarred && !isSecret) {
			message = getString(R.string.detail_delete_confirm);
		} else if (isStarred && isSecret) {
			message = getString(R.string.detail_delete_confirm_all);
		} else {
			message = isStarred
					? getString(R.string.detail_delete_confirm_unstar)
					: getString(R.string.detail_delete_confirm_unsecret);
		}
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setOkCancelArgs(title, message,
				new ConfirmDialogFragment.OkCancelListener() {
			@Override
			public void onPositiveClick() {
				// Without a network, the delete is reported as failed at once instead of being
				// requested.
				if (isServer) {
					boolean enable = isNetworkAvailable();
					if (!enable) {
						Intent intent = new Intent(
								"jp.ralnetro.android.smartphonebook/DEL_CONTACT");
						intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
								"result_fail");
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					} else {
						try {
							AccountManager manager = AccountManager
									.get(DetailActivity.this);
							// The first account of the sync adapter's account type is used. If
							// none exists, indexing the empty array throws, and the catch turns
							// that into a failure broadcast.
							Account[] myAccounts = manager
									.getAccountsByType(
											"SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
							Account account = myAccounts[0];
							Bundle extras = new Bundle();
							extras.putBoolean(
									ContentResolver.SYNC_EXTRAS_MANUAL,
									true);
							extras.putBoolean(
									ContentResolver.SYNC_EXTRAS_EXPEDITED,
									true);
							// The operation travels as the enum ordinal, so the sync adapter has
							// to read it back with the same SyncOperation ordering.
							extras.putInt("operation",
									SmartSyncAdapter.SyncOperation
											.DeleteContact.ordinal());
							extras.putInt("id", contactId);
							ContentResolver.requestSync(account,
									"smartaddressbook.syncadapter", extras);
						} catch (Exception e) {
							e.printStackTrace();
							Intent intent = new Intent(
									"jp.ralnetro.android.smartphonebook/DEL_CONTACT");
							intent.putExtra(
									"jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
									"result_fail");
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						}
					}
				} else {
					// Private-store deletes run synchronously in the dialog callback. The boolean
					// result becomes result_ok or result_fail, so syncReceiver reports local and
					// server deletes the same way.
					boolean result = ContactsManager.getInstance()
							.deleteContactFromPrivate(contactId);
					Intent intent = new Intent(
							"jp.ralnetro.android.smartphonebook/DEL_CONTACT");
					intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
							result
									? "result_ok"
									: "result_fail");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onNegativeClick() {
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Aggregated contacts cannot be edited and only get an error dialog. For a non-profile server
	 * contact, a worker thread first asks hasServerConflict. On a conflict it shows an error, or
	 * stores it for onResume while in the background, and does not open the editor. Otherwise
	 * EditActivity starts with request code 1, and handleActivityResult reloads the data on
	 * RESULT_OK.
	 */
	private void onEditClick() {
		if (aggregationButton != null && aggregationButton.isSelected()) {
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			dialog.setOkOnlyArgs(
					getString(R.string.dialog_edit_error_title),
					getString(R.string.detail_cannot_edit_aggregation),
					null);
			dialog.show(getSupportFragmentManager(), "");
			return;
		}

		// Progress stays up until handleActivityResult case 1 or the conflict dialog hides it.
		showProgress();

		if (!isProfile && isServer) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					ContactsManager pro = ContactsManager.getInstance();
					boolean result = pro.hasServerConflict(contactId);
					if (result) {
						// isAppInForeground blocks for 700 ms; here that happens on the worker
						// thread, not the UI thread.
						boolean foreground = isAppInForeground();
						if (foreground) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									hideProgress();
									ConfirmDialogFragment dialog
											= new ConfirmDialogFragment();
									dialog.setOkOnlyArgs(
											getString(R.string.dialog_edit_error_title),
											getString(R.string.detail_not_found_error),
											new ConfirmDialogFragment.OkOnlyListener() {
												@Override
												public void onOk() {
													ContactsManager sdk
															= ContactsManager.getInstance();
													// After the dialog is dismissed, a registered
													// account that is now logged out goes back to
													// MainActivity in a new, cleared task.
													if (sdk.isAccountRegistered()
															&& sdk.getLoginStatus().equals(
																	UserSession.SessionState.LOGOUT)) {
														Intent launchMain
																= new Intent(
																DetailActivity.this,
																MainActivity.class);
														launchMain.addFlags(
																Intent.FLAG_ACTIVITY_NEW_TASK
																		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
														startActivity(launchMain);
													}
												}
											});
									dialog.show(getSupportFragmentManager(), "");
								}
							});
						} else {
							// In the background, the message is kept for onResume instead of
							// showing a dialog the user cannot see.
							pendingTitle = getString(R.string.dialog_edit_error_title);
							pendingMessage = getString(R.string.detail_not_found_error);
						}
						return;
					}
					Intent launch = new Intent(
							DetailActivity.this, EditActivity.class);
					launch.putExtra("IS_PROFILE", isProfile);
					launch.putExtra("IS_SERVER", isServer);
					launch.putExtra("DB_TYPE", dbType.getValue());
					// Contacts pass their id, while server profiles pass the downloaded JSON. A
					// local profile passes neither and relies on IS_PROFILE.
					if (!isProfile) {
						launch.putExtra("CONTACT_ID", contactId);
					} else {
						if (isServer) {
							launch.putExtra("SERVER_PROFILE",
									serverProfile.toString());
						}
					}
					launch.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
					resultLauncher.launch(launch);
				}
			};
			thread.start();
		} else {
			// Profiles and non-server contacts skip the conflict check and open the editor
			// directly on the UI thread.
			Intent launch = new Intent(this, EditActivity.class);
			launch.putExtra("IS_PROFILE", isProfile);
			launch.putExtra("IS_SERVER", isServer);
			launch.putExtra("DB_TYPE", dbType.getValue());
			if (!isProfile) {
				launch.putExtra("CONTACT_ID", contactId);
			} else {
				if (isServer) {
					launch.putExtra("SERVER_PROFILE", serverProfile.toString());
				}
			}
			launch.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
			resultLauncher.launch(launch);
		}
	}

	/**
	 * The favorite button's selected state is the current starred flag. It picks the add or remove
	 * wording and is passed to FavoriteConfirmListener, which handles the confirmation.
	 */
	private void showFavoriteDialog() {
		boolean isStarred = favoriteButton.isSelected();
		String title = getString(isStarred
				? R.string.detail_favorite_remove_title
				: R.string.common_favorite_add_title);
		String message = getString(isStarred
				? R.string.common_favorite_remove
				: R.string.common_favorite_add);
		ConfirmDialogFragment dialog
				= new ConfirmDialogFragment();
		dialog.setOkCancelArgs(title, message, new FavoriteConfirmListener(
				this, isStarred));
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Link button handler. It collects the contact's email rows, closes the cursor, then launches
	 * the address directly when there is one, or lets the user pick among several. Nothing happens
	 * when no row has an address.
	 */
	private void openLinkList() {
		String label;
		String link;
		ContactsManager repo = ContactsManager.getInstance();
		Cursor c = repo.getEmailRows(contactId);

		List<ItemPickerDialog.PickerItem> items = new ArrayList<>();
		// Each email with an address becomes an item whose subtitle is the address, and that
		// address is what gets opened.
		if (c != null) {
			while (c.moveToNext()) {
				label = EmailData.getAddress(c);
				link = EmailData.getLabel(c);
				if (StringUtils.isNotEmpty(label)) {
					items.add(new ItemPickerDialog.PickerItem(link, label));
				}
			}
			// The cursor is closed before any dialog opens, because the picker items already hold
			// copies of the strings.
			c.close();
		}

		if (items.isEmpty()) {
			return;
		}

		// Two or more addresses need a choice. With exactly one, the else branch launches it
		// without a dialog.
		if (items.size() > 1) {
			ItemPickerDialog dialog = new ItemPickerDialog();
			dialog.setItems(getString(R.string.call_option_title), items);
			dialog.setOnItemSelectListener(new ItemPickerDialog
					.OnItemSelectListener() {
				@Override
				public void onItemSelected(ItemPickerDialog.PickerItem
						                           selectedItem) {
					boolean ret = IntentLauncher
							.launchByPrefix(DetailActivity.this,
									selectedItem.getSubtitle());
					if (!ret) {
						ConfirmDialogFragment dialog
								= new ConfirmDialogFragment();
						dialog.setOkOnlyArgs(
								getString(R.string.dialog_info_title),
								getString(
										R.string.common_activity_not_found),
								null);
						dialog.show(getSupportFragmentManager(), "");
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "");
		} else {
			boolean ret = IntentLauncher
					.launchByPrefix(this, items.get(0).getSubtitle());
			if (!ret) {
				ConfirmDialogFragment dialog
						= new ConfirmDialogFragment();
				dialog.setOkOnlyArgs(
						getString(R.string.dialog_info_title),
						getString(R.string.common_activity_not_found),
						null);
				dialog.show(getSupportFragmentManager(), "");
			}
		}
	}

	/**
	 * Aggregated contacts only get an informational dialog whose OK and Cancel do nothing.
	 * Otherwise SelectAccountActivity opens with parent 3 and request code 2, and
	 * handleActivityResult turns the chosen account into a move confirmation.
	 */
	private void showMoveDialog() {
		if (aggregationButton.isSelected()) {
			String title = getString(R.string.detail_move_aggregation_title);
			String message
					= getString(R.string.detail_move_aggregation_message);
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setOkOnlyArgsWithCancel(title, message,
					new ConfirmDialogFragment.OkOnlyListener() {
						@Override
						public void onOk() {
						}
					},
					new ConfirmDialogFragment.CancelListener() {
						@Override
						public void onCancel() {
						}
					});
			dialog.show(getSupportFragmentManager(), "");
		} else {
			// accountName and accountType stay null until bindAccountInfo reads them from the
			// first data row, so the button does nothing before the data is bound.
			if (accountName != null && accountType != null) {
				Intent intent = new Intent(
						DetailActivity.this, SelectAccountActivity.class);
				intent.putExtra("INTENT_KEY_PARENT", 3);
				intent.putExtra("INTENT_KEY_NAME", accountName);
				intent.putExtra("INTENT_KEY_TYPE", accountType);
				intent.putExtra("EXTRA_KEY_REQUEST_CODE", 2);
				resultLauncher.launch(intent);
			}
		}
	}

	private void showSecretDialog() {
		boolean isSecret = secretButton.isSelected();
		// Making an aggregated contact secret is refused, but removing the secret flag is still
		// allowed when the contact is aggregated.
		if (!isSecret && aggregationButton.isSelected()) {
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			dialog.setOkOnlyArgs(
					getString(R.string.dialog_secret_error_title),
					getString(R.string.detail_cannot_secret_aggregation),
					null);
			dialog.show(getSupportFragmentManager(), "");
		} else {
			String title = getString(isSecret
					? R.string.detail_secret_remove_title
					: R.string.common_secret_add);
			String message = getString(isSecret
					? R.string.common_secret_remove
					: R.string.common_secret_add_message);
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			// The current secret state picks the wording and goes to NotifyToggleListener, which
			// handles the confirmation.
			dialog.setOkCancelArgs(title, message, new NotifyToggleListener(
					this, isSecret));
			dialog.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Builds at most one ContactData, exports it as a vCard and offers it through a send chooser.
	 * Sources are tried in this order: server profile JSON, local profile cursor, the device's own
	 * number (only with phone state permission), loader 2's data cursor, then the raw query
	 * cursor. When nothing is found, the export still runs with an empty list.
	 */
	private void shareContactCard() {
		ContactData singleContact = null;
		List<ContactData> data = new ArrayList<>();
		if (isProfile) {
			if (isServer) {
				List list = ContactData
						.fromJson(serverProfile, groupNames);
				if (list.size() > 0) {
					singleContact = (ContactData) list.get(0);
				}
			} else {
				if (profileCursor != null && profileCursor.getCount() > 0) {
					List list = ContactData.fromCursor(profileCursor, groupNames);
					if (list.size() > 0) {
						singleContact = (ContactData) list.get(0);
					}
				} else if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
					// An empty local profile falls back to a contact holding only the device's own
					// number, which needs the phone state permission checked just above.
					DataReader ownPhone = getOwnPhoneNumber();
					if (ownPhone != null) {
						singleContact = new ContactData();
						singleContact.phones.add(ownPhone);
					}
				} else {
					LogBuilder.error()
							.withPriority(2)
							.withMessage("Send contact failed : No phone permission")
							.log();
				}
			}
		} else {
			if (this.dataCursor != null) {
				List list = ContactData.fromCursor(this.dataCursor,
						this.groupNames);
				if (list.size() > 0) {
					singleContact = (ContactData) list.get(0);
				}
			} else if (this.rawDataCursor != null) {
				List list = ContactData.fromCursor(this.rawDataCursor,
						this.groupNames);
				if (list.size() > 0) {
					singleContact = (ContactData) list.get(0);
				}
			}
		}
		if (singleContact != null) {
			data.add(singleContact);
		}
		// The file comes from FileProvider.getVCardFile and is shared through getVCardUri, so the
		// exported file and the shared URI have to refer to the same file.
		new VCardExporter(this).exportContacts(data, FileProvider.getVCardFile(this));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getVCardUri());
		intent.setType("text/x-vcard");
		DetailActivity.this.startActivity(Intent
				.createChooser(intent, DetailActivity.this.getResources()
						.getString(R.string.exchange_vcard_dialog_title)));
	}

	/**
	 * Sends cardData as it stands after the last bind pass, so the QR code carries the values
	 * collected then.
	 */
	private void openQrCode() {
		Intent intent = new Intent(this, QRCreateActivity.class);
		intent.putExtra("QR_CONTACT", cardData);
		startActivity(intent);
	}

	/**
	 * Offered when the contact is not aggregated yet. OK opens the contact picker through
	 * openContactSelector.
	 */
	private void showAggregationDialog() {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setOkCancelArgs(getString(R.string.contacts_add_title),
				getString(R.string.aggregate_contacts_dialog_message),
				new ConfirmDialogFragment.OkCancelListener() {
			@Override
			public void onPositiveClick() {
				openContactSelector();
			}

			@Override
			public void onNegativeClick() {
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Confirms unlinking this contact from its aggregation. On OK, unlinkContact runs
	 * synchronously, a toast appears and the screen closes, so no reload is needed.
	 */
	private void showDeleteConfirm() {
		ConfirmDialogFragment dialog
				= new ConfirmDialogFragment();
		dialog.setOkCancelArgs(getString(R.string.contacts_del_title),
				getString(R.string.delete_contact_confirm_dialog_message),
				new ConfirmDialogFragment.OkCancelListener() {
					@Override
					public void onPositiveClick() {
						ContactsManager repo = ContactsManager.getInstance();
						repo.unlinkContact(contactId);
						Toast toast = Toast.makeText(DetailActivity.this,
								DetailActivity.this
										.getString(R.string.delete_contact_message),
								Toast.LENGTH_SHORT);
						toast.show();
						DetailActivity.this.finish();
					}

					@Override
					public void onNegativeClick() {
					}
				});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Copies to the sync adapter's account. Unless the session is LOGIN, a dialog refuses the
	 * copy. Without a network a failure broadcast goes out at once. Otherwise a manual, expedited
	 * sync request carries CopyContactPrivate, the contact id and its name, and the outcome
	 * reaches syncReceiver as COPY_CONTACT_PRIVATE.
	 */
	private void copyContactPrivate() {
		ContactsManager pro = ContactsManager.getInstance();
		UserSession.SessionState state = pro.getLoginStatus();
		if (!state.equals(UserSession.SessionState.LOGIN)) {
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			dialog.setOkOnlyArgs(
					getString(R.string.dialog_network_error),
					getString(R.string.subscribe_failed_message),
					null);
			dialog.show(getSupportFragmentManager(), "");
			return;
		}
		boolean result = isNetworkAvailable();
		if (!result) {
			Intent intent = new Intent("jp.ralnetro.android.smartphonebook/COPY_CONTACT_PRIVATE");
			intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
					"result_fail");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else {
			try {
				AccountManager manager = AccountManager.get(DetailActivity.this);
				Account[] myAccounts = manager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
				Account account = myAccounts[0];
				Bundle extras = new Bundle();
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				extras.putInt("operation", SmartSyncAdapter.SyncOperation.CopyContactPrivate.ordinal());
				extras.putInt("id", contactId);
				// contactName comes from bindContactCursor and stays null until loader 1 has
				// delivered.
				extras.putString("name", contactName);
				ContentResolver.requestSync(account, "smartaddressbook.syncadapter", extras);
			} catch (Exception e) {
				e.printStackTrace();
				Intent intent = new Intent("jp.ralnetro.android.smartphonebook/COPY_CONTACT_PRIVATE");
				intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
						"result_fail");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Maps the screen to a theme account type for button and text colors. A business plan always
	 * uses SHARE. Otherwise profiles use PROFILE and dbType decides the rest; PrivateShare and
	 * Server follow BackgroundTasks: SHARE stays SHARE and anything else gives PRIVATE. For
	 * example, Server with a CUSTOMER background type gives PRIVATE. Device and any other value
	 * give DEVICE.
	 */
	private app.contact.AccountType getThemeType() {
		if (getDisplayFilter().getPlanType().equals(DisplayColor.BUSINESS)) {
			return app.contact.AccountType.SHARE;
		}

		if (isProfile) {
			return app.contact.AccountType.PROFILE;
		} else {
			switch (dbType) {
				case Private:
					return app.contact.AccountType.PRIVATE;
				case Share:
					return app.contact.AccountType.SHARE;
				case Customer:
					return app.contact.AccountType.CUSTOMER;
				case PrivateShare:
				case Server:
					BackgroundTasks controller = BackgroundTasks.getInstance();
					if (controller.getAccountType().equals(app.contact.AccountType.SHARE)) {
						return app.contact.AccountType.SHARE;
					} else {
						return app.contact.AccountType.PRIVATE;
					}
				default:
					break;
			}
		}
		return app.contact.AccountType.DEVICE;
	}

	/**
	 * Reads the device's own number from the default subscription on API 33 and later, or the
	 * line-1 number before that. Callers check the phone permission first. An empty or null number
	 * gives null; otherwise the result is a mobile-labelled DataReader.
	 */
	private DataReader getOwnPhoneNumber() {
		String number;
		if (Build.VERSION.SDK_INT >= 33) {
			SubscriptionManager subscriptionManager
					= (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
			int subscriptionId = SubscriptionManager
					.getDefaultSubscriptionId();
			number = subscriptionManager.getPhoneNumber(subscriptionId);
		} else {
			TelephonyManager manager
					= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			number = manager.getLine1Number();
		}

		if (StringUtils.isNotEmpty(number)) {
			return DataReader.create(DataReader.LabelType.MOBILE,
					null, number, true);
		} else {
			return null;
		}
	}

	/**
	 * Runs once from onCreate, after isProfile is known. Profiles hide the contact button row and
	 * never assign favoriteButton, secretButton or aggregationButton, so those fields stay null on
	 * the profile screen.
	 */
	private void setupButtons() {
		TextView titleText = findViewById(R.id.detail_title_text);
		titleText.setText(isProfile
				? R.string.profile_title_alt
				: R.string.detail_title);

		View closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this);

		if (isProfile) {
			// プロフィールではお気に入り等のボタンを表示しない
			View contactButtons = findViewById(R.id.contactButtons);
			contactButtons.setVisibility(View.GONE);
		} else {
			favoriteButton = (ImageButton) findViewById(R.id.favoriteButton);
			// The backgrounds depend on getThemeType, which still sees dbType Device here.
			// bindAccountInfo sets the favorite background again once dbType is known.
			favoriteButton.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_FAVORITE_BTN.forAccountType(getThemeType()));
			favoriteButton.setOnClickListener(this);
			secretButton = (ImageButton) findViewById(R.id.secretButton);
			secretButton.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_SECRET_BTN.forAccountType(getThemeType()));
			secretButton.setOnClickListener(this);
			aggregationButton = (ImageButton) findViewById(R.id.aggregationButton);
			aggregationButton.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_AGGREGATION_BTN.forAccountType(getThemeType()));
			aggregationButton.setOnClickListener(this);
		}

		View shareButton = findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		View accountButton = findViewById(R.id.accountButton);
		accountButton.setOnClickListener(this);
		View qrButton = findViewById(R.id.qrButton);
		qrButton.setOnClickListener(this);
		View deleteButton = findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		View moveButton = findViewById(R.id.moveButton);
		moveButton.setOnClickListener(this);
		View linkButton = findViewById(R.id.linkButton);
		linkButton.setOnClickListener(this);

		// Runs last, after every standard button has its listener.
		setupExtras();
	}

	/**
	 * Waits 700 ms, then reports whether any foreground process lists this package. It blocks the
	 * calling thread for the whole wait. An interrupted sleep is printed and the check still runs.
	 */
	private boolean isAppInForeground() {
		try {
			Thread.sleep(700);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ActivityManager activityManager
				= (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos =
				activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
			if (processInfo.importance ==
					ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				for (String s : processInfo.pkgList) {
					if (s.equals(this.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rebinds a contact that may have changed. For a server contact it maps the contact id to its
	 * server raw-contact id, destroys both loaders and runs a CursorQueryThread that calls back
	 * onCursorLoaded. For a local contact it finds the aggregate contact id of its raw contact
	 * again, stores that in contactId and restarts loaders 1 and 2. A non-positive id at any step
	 * returns without showing progress.
	 */
	final void reloadLoaders(boolean isServer) {
		// dataCursor is only dropped here. rawDataCursor is closed first, because this class
		// opened it in onCursorLoaded.
		dataCursor = null;
		if (rawDataCursor != null) {
			rawDataCursor.close();
		}
		rawDataCursor = null;
		if (isServer) {
			ContactsManager repo = ContactsManager.getInstance();
			int serverId = repo.getServerRawContactId(contactId);
			if (serverId <= 0) {
				return;
			}
			LoaderManager m = LoaderManager.getInstance(this);
			// Destroying both loaders keeps their later results from rebinding over the server
			// rows. handleActivityResult checks getLoader for null and uses initLoader to bring
			// them back.
			m.destroyLoader(1);
			m.destroyLoader(2);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			CursorQueryThread queryThread
					= new CursorQueryThread(Integer.valueOf(serverId), DetailActivity.this);
			executor.submit(queryThread);
			// shutdown lets the submitted query finish and then releases the executor's single
			// thread.
			executor.shutdown();
		} else {
			ContactsManager repo = ContactsManager.getInstance();
			int rawId = repo.getLocalRawContactId(contactId);
			if (rawId <= 0) {
				return;
			}
			int contactReloadId = repo
					.getContactIdForRawContact(rawId);
			if (contactReloadId <= 0) {
				return;
			}
			// Updated before the restart, so onCreateLoader queries the new id and
			// bindContactCursor's id check accepts the result.
			contactId = contactReloadId;
			LoaderManager m = LoaderManager.getInstance(this);
			m.restartLoader(1, null, this);
			m.restartLoader(2, null, this);
		}
		showProgress();
	}

	/**
	 * Handles four result actions. Each carries result_ok or result_fail under the
	 * BROADCAST_RESULT key, and each case posts its UI work to the main looper. A failure while a
	 * registered account is logged out sends the user to MainActivity in a new, cleared task.
	 */
	private void registerSyncReceiver() {
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Integer priority = 2;
				switch (action) {
					case "jp.ralnetro.android.smartphonebook/DEL_CONTACT": {
						String resultValue = intent.getStringExtra(
								"jp.ralnetro.android.smartphonebook/BROADCAST_RESULT");
						// The result string is compared by calling equals on it, so every sender
						// has to include the BROADCAST_RESULT extra.
						boolean success = resultValue
								.equals("result_ok");
						LogBuilder.debug().withPriority(priority)
								.withTag("SyncAdapter")
								.withKeyValue("DEL CONTACT result = ",
										String.valueOf(success))
								.log();
						Handler mainHandler =
								new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DetailActivity.this,
										success
												? R.string.delete_succeeded_message
												: R.string.delete_failed_message,
										Toast.LENGTH_SHORT).show();
								ContactsManager sdk = ContactsManager.getInstance();
								if (success) {
									// A successful delete closes the screen, because the shown
									// contact no longer exists.
									finish();
								} else if (sdk.isAccountRegistered()
										&& sdk.getLoginStatus().equals(
												UserSession.SessionState.LOGOUT)) {
									Intent launchMain
											= new Intent(DetailActivity.this,
											MainActivity.class);
									launchMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(launchMain);
								}
							}
						});
						break;
					}
					// A successful copy only shows a toast. A failure shows the network error
					// dialog, and its OK applies the logged-out redirect.
					case "jp.ralnetro.android.smartphonebook/COPY_CONTACT_PRIVATE": {
						String resultValue = intent.getStringExtra(
								"jp.ralnetro.android.smartphonebook/BROADCAST_RESULT");
						boolean success
								= resultValue.equals("result_ok");
						if (success) {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DetailActivity.this,
											R.string.copy_succeeded_message,
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							Handler mainHandler =
									new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									ConfirmDialogFragment dialog
											= new ConfirmDialogFragment();
									dialog.setOkOnlyArgs(
											getString(R.string
													.dialog_network_error),
											getString(R.string
													.subscribe_failed_message),
											new ConfirmDialogFragment
													.OkOnlyListener() {
										@Override
										public void onOk() {
											ContactsManager sdk
													= ContactsManager.getInstance();
											if (sdk.isAccountRegistered()
													&& sdk.getLoginStatus().equals(
															UserSession.SessionState.LOGOUT)) {
												Intent intent = new Intent(DetailActivity.this,
														MainActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
											}
										}
									});
									dialog.show(getSupportFragmentManager(), "");
								}
							});
						}
						break;
					}
					// Both move actions share one handler. The success toast names targetAccount's
					// first value, which handleActivityResult stores before any move starts.
					case "jp.ralnetro.android.smartphonebook/MOVE_CONTACT_OTHER":
					case "jp.ralnetro.android.smartphonebook/MOVE_CONTACT_PRIVATE": {
						String resultValue = intent.getStringExtra(
								"jp.ralnetro.android.smartphonebook/BROADCAST_RESULT");
						boolean success
								= resultValue.equals("result_ok");
						LogBuilder.debug().withPriority(priority)
								.withTag("SyncAdapter")
								.withKeyValue("MOVE CONTACT result = ",
										String.valueOf(success))
								.log();
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(DetailActivity.this,
										success
												? getString(R.string.detail_toast_move,
												targetAccount.getFirst())
												: getString(R.string.detail_toast_move_error),
										Toast.LENGTH_SHORT);
								toast.show();
								ContactsManager
										sdk = ContactsManager.getInstance();
								if (!success && sdk.isAccountRegistered()
										&& sdk.getLoginStatus().equals(
												UserSession.SessionState.LOGOUT)) {
									Intent launchMain = new Intent(DetailActivity.this,
											MainActivity.class);
									launchMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(launchMain);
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
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.ralnetro.android.smartphonebook/COPY_CONTACT_PRIVATE");
		filter.addAction("jp.ralnetro.android.smartphonebook/DEL_CONTACT");
		filter.addAction("jp.ralnetro.android.smartphonebook/MOVE_CONTACT_PRIVATE");
		filter.addAction("jp.ralnetro.android.smartphonebook/MOVE_CONTACT_OTHER");
		// On API 34 and later the receiver is registered as not exported, so only this app's
		// broadcasts reach it. Every sender in this class also sets the package explicitly.
		if (android.os.Build.VERSION.SDK_INT
					>= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncReceiver, filter);
		}
	}

	/**
	 * Resets the avatar, name and reading before a profile cursor is bound, because bindDataCursor
	 * only sets them for profile name and photo rows.
	 */
	private void clearHeader() {
		((ImageView) findViewById(R.id.imageAvatar))
				.setImageResource(R.drawable.default_avatar);
		((TextView) findViewById(R.id.textName)).setText("");
		((TextView) findViewById(R.id.textYomigana)).setText("");
	}

	/**
	 * Runs at the start of every bind pass. It restores dbType to Device, forgets the group names
	 * and starts a new cardData. It then empties and hides every listed section and hides the
	 * account, delete, move and link buttons, which bindAccountInfo, addEmail and addExtendedOrg
	 * show again as the data allows. Sections outside the list, such as ringtone, keep their
	 * content.
	 */
	private void resetLayoutViews() {
		dbType = AccountType.Device;
		groupNames = null;
		cardData = new ContactResult();

		// グループ表示クリア
		((TextView) findViewById(R.id.groupSection))
				.setText("");

		// The secret state is read again from the extended row in addExtendedOrg, so each pass
		// starts with it cleared and enabled. Profiles have no secret button.
		if (!isProfile) {
			secretButton.setEnabled(true);
			secretButton.setSelected(false);
		}

		findViewById(R.id.dbTypeIcon).setVisibility(View.GONE);
		findViewById(R.id.dbTypeName).setVisibility(View.GONE);

		findViewById(R.id.companySection).setVisibility(View.GONE);

		findViewById(R.id.groupSection).setVisibility(View.GONE);

		int[] sections = {
				R.id.phoneSection,
				R.id.emailSection,
				R.id.addressSection,
				R.id.eventSection,
				R.id.extBloodTypeSection,
				R.id.extStarSignSection,
				R.id.imSection,
				R.id.websiteSection,
				R.id.relationSection,
				R.id.nicknameSection,
				R.id.noteSection,
				R.id.extWorkAssignSection,
				R.id.extWorkSkillSection,
				R.id.extWorkHistorySection,
				R.id.accountSection
		};
		LinearLayout layout;
		for (int section : sections) {
			layout = findViewById(section);
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}

		int[] buttons = {
				R.id.accountButton,
				R.id.deleteButton,
				R.id.moveButton,
				R.id.linkButton
		};
		for (int button : buttons) {
			View v = findViewById(button);
			v.setVisibility(View.GONE);
		}
	}

    /**
     * Opens the contact picker with func type 4 and request code 4. handleActivityResult then
     * switches contactId to the returned contact and restarts both loaders.
     */
    private void openContactSelector() {
        Intent intent = new Intent(this, SelectContactsActivity.class);
        intent.putExtra("EXTRA_KEY_CONTACT_ID", contactId);
        intent.putExtra("EXTRA_KEY_ACCOUNT_NAME", accountName);
        intent.putExtra("EXTRA_KEY_ACCOUNT_TYPE", accountType);
        intent.putExtra("EXTRA_KEY_FUNC_TYPE", 4);
        intent.putExtra("EXTRA_KEY_REQUEST_CODE", 4);
        resultLauncher.launch(intent);
    }

	/*
	 * アドレス用
	 * */
	private LinearLayout addAddress(final StructuredPostalRow data) {
		// cardData gets the postal parts, with neighborhood and PO box joined into one string, for
		// example "2-1" and "" give "2-1". Null parts become empty strings first, so the join
		// never contains "null".
		cardData.setAddress(
				StringUtils.emptyIfNull(data.getPostcode()),
				StringUtils.emptyIfNull(data.getRegion()),
				StringUtils.emptyIfNull(data.getCity()),
				StringUtils.emptyIfNull(data.getStreet()),
				StringUtils.emptyIfNull(data.getNeighborhood())
		                + StringUtils.emptyIfNull(data.getPoBox())
		);
		LinearLayout addressSection = findViewById(R.id.addressSection);
		if (addressSection.getVisibility() != View.VISIBLE) {
			addressSection.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_address);
			addressSection.addView(title);
		}
		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		// The displayed address may span several lines. A tap opens a map search on the
		// single-line form, and an info dialog appears when no map app handles it.
		TextView addressText = row.findViewById(R.id.detailName);
		addressText.setSingleLine(false);
		addressText.setText(data.getFormattedAddress());
		addressText.setTextColor(ContextCompat.getColor(
		        DetailActivity.this,
				ButtonLabels.ButtonLabel.DB_TEXT.forAccountType(getThemeType()).intValue()));
		addressText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogBuilder.debug().withPriority(2)
						.withTag("UI").withMessage("map to")
						.withKeyValue("address", data.getSingleLineAddress())
						.log();
				boolean ret = IntentLauncher
						.showMap(DetailActivity.this, data.getSingleLineAddress());
				if (!ret) {
					ConfirmDialogFragment dialog
							= new ConfirmDialogFragment();
					dialog.setOkOnlyArgs(
							getString(R.string.dialog_info_title),
							getString(R.string.common_map_not_found),
							null);
					dialog.show(getSupportFragmentManager(), "");
				}
			}
		});
		addressSection.addView(row);
		return addressSection;
	}


	/*
	 * ヘッダ部分(コンタクト情報以外)
	 * */
	private void setHeader(SafeJsonObject data) {
		// アバターイメージ設定
		ImageView imageView = findViewById(R.id.imageAvatar);
		// Fills the header from the server profile: the photo or the default avatar, the display
		// name and the reading. The name parts are also stored in cardData for the QR code.
		Bitmap bitmap = PhotoData.photoOf(data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.default_avatar);
		}

		// 氏名登録
		cardData.setLastName(StructuredName.entityFamilyName(data));
		cardData.setFirstName(StructuredName.entityGivenName(data));

		// 表示名設定
		String name = StructuredName.displayNameOf(data);
		((TextView) findViewById(R.id.textName))
				.setText(!StringUtils.isNotEmpty(name)
						? "" : name);

		cardData.setPhoneticLastName(StructuredName.entityPhoneticFamilyName(data));
		cardData.setPhoneticFirstName(StructuredName.entityPhoneticGivenName(data));

		// フリガナ設定
		String yomigana = StructuredName.phoneticNameOf(data);
		((TextView) findViewById(R.id.textYomigana))
				.setText(StringUtils.isNotEmpty(yomigana)
		          ? yomigana : "");
	}

	/*
	 * ヘッダ部分(コンタクトテーブル)
	 * */
	private void bindContactCursor(Cursor current) {
		// Handles loader 1's result. From the first row it fills the avatar, name, reading,
		// favorite state and ringtone, and it keeps the display name as contactName for move and
		// copy requests.
		if (current == null || current.getCount() <= 0) {
			return;
		}
		if (!current.moveToFirst()) {
			return;
		}
		// A cursor for a different contact id is ignored, so a result issued before contactId
		// changed (a picked aggregation target or a reload) does not overwrite the header.
		if (!Integer.valueOf(ContactRow.getId(current))
				.equals(contactId)) {
			return;
		}
		// アバターイメージ設定
		ImageView photoView = findViewById(R.id.imageAvatar);
		Bitmap photo = ContactRow.getPhoto(this, current);
		if (photo != null) {
			photoView.setImageBitmap(photo);
		} else {
			photoView.setImageResource(R.drawable.default_avatar);
		}

		// 表示名設定
		String name = ContactRow.getDisplayName(current);
		((TextView) findViewById(R.id.textName))
				.setText(StringUtils.isNotEmpty(name)
						? name : "");
		// フリガナ設定
		String yomigana = ContactRow.getPhoneticName(current);
		((TextView) findViewById(R.id.textYomigana))
				.setText(StringUtils.isNotEmpty(yomigana)
		         ? yomigana : "");

		// お気に入り設定
		boolean starred = ContactRow.isStarred(current);
		favoriteButton.setSelected(starred);

		// 着信音設定
		String ringtone = ContactRow.getRingtoneTitle(this, current);
		LinearLayout ringtoneSection = findViewById(R.id.ringtoneSection);
		ringtoneSection.setVisibility(
				StringUtils.isNotEmpty(ringtone)
				        ? View.VISIBLE : View.GONE);
		if (StringUtils.isNotEmpty(ringtone)) {
			ringtoneSection.removeAllViews();
			TextView title = new TextView(this);
			title.setText(R.string.detail_ringtone_title);
			ringtoneSection.addView(title);
			TextView text = new TextView(this);
			text.setText(ringtone);
			ringtoneSection.addView(text);
			addSection(ringtoneSection);
		}

		// contactName is set even when the name is empty, so move and copy requests send whatever
		// the header shows.
		contactName = name;
	}

	/**
	 * Runs on the first data row of a contact. Contacts outside the sync adapter's account only
	 * get an account section (when the account is named) plus the account, delete and move
	 * buttons. Sync-adapter contacts set isServer and dbType, lock secret and aggregation, allow
	 * edit and favorites only when logged in and not in a share case, show the store icon, and
	 * show account, delete and move only for logged-in private stores with private sync on.
	 */
	private void bindAccountInfo(Cursor current) {
		if (!isProfile) {
			ContactsManager sdk = ContactsManager.getInstance();
			boolean logged = sdk
					.getLoginStatus().equals(UserSession.SessionState.LOGIN);
			Boolean mainAccount = sdk
					.getAccountInfo().getSyncPrivate();
			int moveVisibility;
			// Move is hidden when the session state reads LOGIN but isLoggedIn reports false; in
			// every other case it is visible.
			if (logged && !sdk.isLoggedIn()) {
				moveVisibility = View.GONE;
			} else {
				moveVisibility = View.VISIBLE;
			}
			accountName = DataRow.getAccountName(current);
			accountType = DataRow.getAccountType(current);
			// An empty account type, or any type other than the sync adapter's, counts as a local
			// account.
			if (!StringUtils.isNotEmpty(accountType) || !accountType
					.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
				if (StringUtils.isNotEmpty(accountName)) {
					LinearLayout accountSection = findViewById(R.id.accountSection);
					accountSection.setVisibility(View.VISIBLE);
					TextView title = new TextView(this);
					title.setText(R.string.detail_account_title);
					accountSection.addView(title);
					View row = layoutInflater.inflate(R.layout.row_detail, null);
					row.findViewById(R.id.detailType).setVisibility(View.GONE);
					((TextView) row.findViewById(R.id.detailName)).setText(accountName);
					accountSection.addView(row);
					addSection(accountSection);
				}
				// Local contacts are always editable and always get the account and delete
				// buttons. Move follows moveVisibility.
				findViewById(R.id.editButton).setOnClickListener(this);
				findViewById(R.id.accountButton).setVisibility(View.VISIBLE);
				findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
				findViewById(R.id.moveButton).setVisibility(moveVisibility);
				return;
			}

			// From here on, edit, delete and move take their server paths, because they check
			// isServer.
			isServer = Boolean.TRUE;
			dbType = DataRow.getDbType(current);
			BackgroundTasks controller
					= BackgroundTasks.getInstance();
			if (!controller.getAccountType().equals(app.contact.AccountType.SHARE)
					&& !dbType.equals(AccountType.Share)
					&& logged) {
				findViewById(R.id.editButton)
						.setOnClickListener(this);
				favoriteButton
						.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_FAVORITE_BTN
								.forAccountType(getThemeType()));
			} else {
				findViewById(R.id.editButton)
						.setEnabled(false);
				favoriteButton
						.setBackgroundResource(ButtonLabels.ButtonLabel.DETAIL_FAVORITE_BTN
								.forAccountType(getThemeType()));
				favoriteButton.setEnabled(false);
			}
			secretButton.setEnabled(false);
			aggregationButton.setEnabled(false);

			ImageView icon = (ImageView) findViewById(R.id.dbTypeIcon);
			TextView name = (TextView) findViewById(R.id.dbTypeName);

			icon.setVisibility(View.VISIBLE);
			name.setVisibility(View.VISIBLE);
			switch (dbType) {
				case Private:
					icon.setImageResource(R.drawable.ic_private_icon);
					name.setText(R.string.private_db);
					break;
				case Share:
					icon.setImageResource(R.drawable.ic_share_icon);
					name.setText(R.string.share_db);
					break;
				case Customer:
					icon.setImageResource(R.drawable.ic_private_icon);
					name.setText(R.string.customer_db);
					break;
				case PrivateShare:
				case Server:
					// For combined and server stores the icon and name follow the background
					// account type, not the row's own store.
					switch (BackgroundTasks.getInstance().getAccountType()) {
						case SHARE:
							icon.setImageResource(R.drawable.ic_share_icon);
							name.setText(R.string.share_db);
							break;
						case PRIVATE:
							icon.setImageResource(
									R.drawable.ic_private_icon);
							name.setText(R.string.private_db);
							break;
						case CUSTOMER:
							icon.setImageResource(
									R.drawable.ic_private_icon);
							name.setText(R.string.customer_db);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			if (!BackgroundTasks.getInstance().getAccountType().equals(app.contact.AccountType.SHARE)
					&& dbType.contains(AccountType.Private) && logged
					&& mainAccount) {
				findViewById(R.id.accountButton)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.deleteButton)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.moveButton)
						.setVisibility(moveVisibility);
			}

			// Customer accounts make the avatar clickable. onClick then writes the card images
			// kept by setPhoto before it opens DisplayNameCardActivity.
			if (BackgroundTasks.getInstance().getAccountType()
					.equals(app.contact.AccountType.CUSTOMER)) {
				findViewById(R.id.imageAvatar)
						.setOnClickListener(this);
			}
		}
	}

	/**
	 * Walks the data rows and sends each MIME type to its add* helper. Rows are expected grouped
	 * by MIME type: when the type changes, the previous helper's section gets its bottom row, and
	 * after the loop the last one does. For example, phone, phone, email closes the phone section
	 * at the email row and the email section after the loop. Rows of unknown types are skipped but
	 * still become prevMime.
	 */
	private void bindDataCursor(Cursor current) {
		// レイアウトリセット
		resetLayoutViews();

		// resetLayoutViews has already run, so an empty or null cursor still leaves a cleared
		// screen.
		if (current == null || current.getCount() <= 0) {
			return;
		}

		int rawContactId;
		int prevId = -1;
		String currentMime;
		String prevMime = "";
		LinearLayout previousSection = null;
		while (current.moveToNext()) {
			rawContactId = DataRow.getRawContactId(current);
			// 複数のローコンタクトを含む場合は統合ボタンを選択状態にする
			if (prevId != -1 && prevId != rawContactId) {
				aggregationButton.setSelected(true);
			}
			if (current.isFirst()) {
				// Account info is read from the first row before any add* call, so dbType and
				// isServer are set before the helpers read them.
				bindAccountInfo(current);
			}
			currentMime = DataRow.getMimeType(current);
			if (currentMime.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addPhone(new DataReader(current));
			} else if (currentMime
					.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addEmail(new EmailData(current));
			} else if (currentMime
					.equals(CommonDataKinds.StructuredPostal
							.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addAddress(new StructuredPostalRow(current));
			} else if (currentMime.equals(CommonDataKinds.Event
					.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addEvent(new BirthdayData(current));
			} else if (currentMime.equals("vnd.android.cursor.item/vnd.smartphonebook.orgim")) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				ContactReader data = new ContactReader(current);
				if (!data.getLabel().equals(getString(
						R.string.import_contact_type_skype))) {
					// A filtered IM row leaves previousSection unchanged, so the last section
					// built is still the one closed later.
					previousSection = addIm(data);
				}
			} else if (currentMime
					.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addWebsite(new UrlEntry(current));
			} else if (currentMime
					.equals(CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addRelation(new RelationData(current));
			} else if (currentMime
					.equals(
							CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addNickname(new Nickname(current));
			} else if (currentMime
					.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addNote(new Note(current));
			} else if (currentMime
					.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addOrganization(new OrganizationRow(current));
			} else if (currentMime
					.equals(CommonDataKinds.GroupMembership
							.CONTENT_ITEM_TYPE)) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addGroup(new ContactsUtil(current));
			} else if (currentMime
					.equals("vnd.android.cursor.item/vnd.smartphonebook.org")) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}
				previousSection = addExtendedOrg(new ExtendedProfileRow(current));
			} else if (currentMime.equals(
					CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				// 氏名登録
				cardData.setLastName(
						StructuredName.readFamilyName(current));
				cardData.setFirstName(
						StructuredName.readGivenName(current));
				cardData.setPhoneticLastName(
						StructuredName.readPhoneticGivenName(current));
				cardData.setPhoneticFirstName(
						StructuredName.readPhoneticFamilyName(current));
				if (isProfile) {
					if (StringUtils.isNotEmpty(prevMime)
							&& !currentMime.equals(prevMime)) {
						addSection(previousSection);
					}
					previousSection = addNameSection(new StructuredName(current));
				}
			} else if (currentMime.equals(
					CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					&& (isProfile || dbType.equals(AccountType.Customer))) {
				if (StringUtils.isNotEmpty(prevMime)
						&& !currentMime.equals(prevMime)) {
					addSection(previousSection);
				}

				previousSection = setPhoto(new PhotoData(current));
			}

			prevMime = currentMime;
			prevId = rawContactId;
		}

		// Closes the section of the last MIME type seen. A null from the last helper is ignored by
		// addSection.
		addSection(previousSection);
	}

	/*
	 * マイイベント or イベント用
	 * */
	private LinearLayout addEvent(BirthdayData data) {
		// Only birthday events go into cardData. Every event is listed with its label and
		// formatted date.
		if (data.getType().equals(BirthdayData.EventType.BIRTHDAY)) {
			cardData.setBirthday(data.getStartDate());
		}
		LinearLayout eventSection = findViewById(R.id.eventSection);
		if (eventSection.getVisibility() != View.VISIBLE) {
			eventSection.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_event);
			eventSection.addView(title);
		}
		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		((TextView) row.findViewById(R.id.detailName)).setText(data.getDate());
		eventSection.addView(row);
		return eventSection;
	}

	/*
	 * グループ（表示のみ）用
	 * */
	private LinearLayout addGroup(ContactsUtil data) {
		// Groups are shown only for the Device and Customer stores. Titles are appended to one
		// comma-separated line, so groups titled A then B give "A,B". The method returns null
		// because the group line is a TextView, so no bottom row is added.
		if (!dbType.equals(AccountType.Device)
				&& !dbType.equals(AccountType.Customer)) {
			return null;
		}

		// The map is loaded on the first group row of a pass, using the current dbType as the
		// account scope.
		if (groupNames == null) {
			ContactQueryBuilder options = ContactQueryBuilder.create();
			options.setAccountScope(dbType);
			ContactsManager repo = ContactsManager.getInstance();
			groupNames = repo.getGroups(options);
		}

		TextView view = findViewById(R.id.groupSection);
		view.setVisibility(View.VISIBLE);
		Integer id = data.getGroupId();
		// An id missing from the map gives null, and nothing is appended.
		GroupColumns group = (GroupColumns) groupNames.get(id.intValue());
		if (group != null) {
			String title = group.getTitle();
			if (StringUtils.isNotEmpty(title)) {
				String text = view.getText().length() > 0
						  ? view.getText().toString() + "," + title : title;
				view.setText(text);
			}
		}
		return null;
	}

	/*
	 * IM用
	 * */
	private LinearLayout addIm(final ContactReader data) {
		// Adds an IM row. Whether the value becomes a tappable link depends on ContactsManager
		// settings.
		LinearLayout sectionIm = findViewById(R.id.imSection);
		if (sectionIm.getVisibility() != View.VISIBLE) {
			sectionIm.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_im);
			sectionIm.addView(title);
		}

		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		TextView textData = row.findViewById(R.id.detailName);
		textData.setText(data.getValue());

		// 連携可能なSNSのみリンク表示にする
		ContactsManager sdk = ContactsManager.getInstance();
		// When any settings exist, the row's type decides whether the label is available, and
		// profiles are never linked. With no settings, only a fixed label (compared
		// case-insensitively) and the FACEBOOK and TWITTER types are linked.
		boolean linkable = sdk.getSettings().size() > 0
				? data.getType().isAvailable(this, data.getLabel())
						&& !isProfile
				: "Skype".equalsIgnoreCase(data.getLabel())
						|| data.getType()
								.equals(ContactReader.SocialNetwork.FACEBOOK)
						|| data.getType()
								.equals(ContactReader.SocialNetwork.TWITTER);
		if (linkable) {
			textData.setTextColor(ContextCompat.getColor(
			        DetailActivity.this,
					ButtonLabels.ButtonLabel.DB_TEXT.forAccountType(getThemeType()).intValue()));
			textData.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LogBuilder.debug().withPriority(2)
							.withTag("UI").withMessage("sns cooperation")
							.withKeyValue("protocol", data.getLabel())
							.withKeyValue("data", data.getValue())
							.log();
					IntentLauncher
							.openSocialProfile(DetailActivity.this, data.getLabel(), data.getValue());
				}
			});
		}
		sectionIm.addView(row);

		return sectionIm;
	}

	/*
	 * メール用
	 * */
	private LinearLayout addEmail(final EmailData data) {
		// Records the address in cardData before showing the row. The first email row of a pass
		// also decides whether the link button appears.
		cardData.addEmail(data.getValue());
		LinearLayout sectionEmail = findViewById(R.id.emailSection);
		if (sectionEmail.getVisibility() != View.VISIBLE) {
			sectionEmail.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_email);
			sectionEmail.addView(title);

			ContactsManager sdk = ContactsManager.getInstance();
			UserSession.SessionState state
					= sdk.getLoginStatus();
			// The link button shows only for a logged-in session on a contact screen.
			// resetLayoutViews hides it again at the start of the next pass.
			if (state.equals(UserSession.SessionState.LOGIN)
					&& !isProfile) {
				findViewById(R.id.linkButton).setVisibility(View.VISIBLE);
			}
		}

		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		TextView tv = row.findViewById(R.id.detailName);
		tv.setText(data.getValue());
		// On contact screens a tap opens an email composer. Profile emails stay plain text.
		if (!isProfile) {
			tv.setTextColor(ContextCompat.getColor(
			        DetailActivity.this,
			        ButtonLabels.ButtonLabel.DB_TEXT.forAccountType(getThemeType()).intValue()));

			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LogBuilder.debug()
							.withPriority(2).withTag("UI")
							.withMessage("mail to")
							.withKeyValue("address", data.getValue())
							.log();
					IntentLauncher
							.composeEmail(DetailActivity.this, data.getValue());
				}
			});
		}
		sectionEmail.addView(row);
		return sectionEmail;
	}

	/*
	 * 名前用
	 * */
	private LinearLayout addNameSection(StructuredName data) {
        // 表示名設定
        String name = data.getDisplayName();
        ((TextView) findViewById(R.id.textName))
            .setText(!StringUtils.isNotEmpty(name)
                ? "" : name);

        // フリガナ設定
		String yomigana = data.getPhoneticName();
		((TextView) findViewById(R.id.textYomigana))
				.setText(StringUtils.isNotEmpty(yomigana)
		         ? yomigana : "");
		// Returns null, so name rows add no section bottom.
		return null;
	}

	/*
	 * ニックネーム用
	 * */
	private LinearLayout addNickname(Nickname data) {
		// Stores the nickname in cardData and adds a row without a type label, because nicknames
		// have none.
		cardData.setNickname(data.getNickname());
		LinearLayout sectionNickname = findViewById(R.id.nicknameSection);
		if (sectionNickname.getVisibility() != View.VISIBLE) {
			sectionNickname.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_nickname);
			sectionNickname.addView(title);
		}

		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		row.findViewById(R.id.detailType).setVisibility(View.GONE);
		((TextView) row.findViewById(R.id.detailName)).setText(data.getNickname());
		sectionNickname.addView(row);
		return sectionNickname;
	}

	/*
	 * 追加メモ用
	 * */
	private LinearLayout addNote(Note data) {
		cardData.setNote(data.getNote());
		LinearLayout sectionNote = findViewById(R.id.noteSection);
		if (sectionNote.getVisibility() != View.VISIBLE) {
			sectionNote.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_note);
			sectionNote.addView(title);
		}

		View row = layoutInflater.inflate(R.layout.row_detail, null);
		row.findViewById(R.id.detailType).setVisibility(View.GONE);
		TextView target = row.findViewById(R.id.detailName);
		target.setSingleLine(false);
		target.setText(data.getNote());
		sectionNote.addView(row);
		return sectionNote;
	}

	/*
	 * 所属用
	 * */
	private LinearLayout addOrganization(OrganizationRow data) {
		// Only the first organization row is shown: once the company line is visible, later rows
		// return early. The method returns null because the company line is a TextView, not a
		// section.
		TextView view = findViewById(R.id.companySection);
		if (view.getVisibility() == View.VISIBLE) {
			return null;
		}

		view.setVisibility(View.VISIBLE);
		view.setText(data.getCompany());
		return null;
	}

	/**
	 * Renders the app's extended profile row. Blood type, star sign, three work texts, the
	 * customer card state and the creator and updater lines each get their own section, filled
	 * once per pass and closed immediately. On contacts it also sets the secret button from the
	 * row's flag. For Customer contacts it enables edit and shows delete only when the edit flag
	 * is "1", and it disables favorite.
	 */
	private LinearLayout addExtendedOrg(ExtendedProfileRow data) {

		if (!isProfile) {
			secretButton.setSelected(data.getFlag());
		}

		// An UNSET blood type or star sign hides its section. Each text field is shown only when
		// it is non-empty.
		if (!data.getBloodType().equals(ExtendedProfileRow.BloodType.UNSET)) {
			LinearLayout sectionBlood =
					findViewById(R.id.extBloodTypeSection);
			if (sectionBlood.getVisibility() != View.VISIBLE) {
				sectionBlood.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.extended_info_bloodtype);
				sectionBlood.addView(title);

				View row
						= layoutInflater.inflate(R.layout.row_detail, null);
				row.findViewById(R.id.detailType).setVisibility(View.GONE);
				((TextView) row.findViewById(R.id.detailName))
						.setText(data.getBloodType().getLocalizedName());
				sectionBlood.addView(row);
				addSection(sectionBlood);
			}
		}

		if (!data.getStarSign().equals(ExtendedProfileRow.StarSign.UNSET)) {
			LinearLayout sectionStar = findViewById(R.id.extStarSignSection);
			if (sectionStar.getVisibility() != View.VISIBLE) {
				sectionStar.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.extended_info_star);
				sectionStar.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				row.findViewById(R.id.detailType).setVisibility(View.GONE);
				((TextView) row.findViewById(R.id.detailName))
						.setText(data.getStarSign().getLocalizedName());
				sectionStar.addView(row);
				addSection(sectionStar);
			}
		}
		// 任せる業務
		if (StringUtils.isNotEmpty(data.getWorkAssign())) {
			LinearLayout sectionExtWorkAssign = findViewById(R.id.extWorkAssignSection);
			if (sectionExtWorkAssign.getVisibility() != View.VISIBLE) {
				sectionExtWorkAssign.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.extended_info_ext_warkassign);
				sectionExtWorkAssign.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				row.findViewById(R.id.detailType).setVisibility(View.GONE);
				TextView target = row.findViewById(R.id.detailName);
				target.setSingleLine(false);
				target.setText(data.getWorkAssign());
				sectionExtWorkAssign.addView(row);
				addSection(sectionExtWorkAssign);
			}
		}
		// 業務スキル
		if (StringUtils.isNotEmpty(data.getWorkSkill())) {
			LinearLayout sectionExtWorkSkill = findViewById(R.id.extWorkSkillSection);
			if (sectionExtWorkSkill.getVisibility() != View.VISIBLE) {
				sectionExtWorkSkill.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.extended_info_ext_warkskill);
				sectionExtWorkSkill.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				row.findViewById(R.id.detailType).setVisibility(View.GONE);
				TextView target = row.findViewById(R.id.detailName);
				target.setSingleLine(false);
				target.setText(data.getWorkSkill());
				sectionExtWorkSkill.addView(row);
				addSection(sectionExtWorkSkill);
			}
		}
		// 職務経歴
		if (StringUtils.isNotEmpty(data.getWorkHistory())) {
			LinearLayout sectionExtWorkHistory = findViewById(R.id.extWorkHistorySection);
			if (sectionExtWorkHistory.getVisibility() != View.VISIBLE) {
				sectionExtWorkHistory.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.extended_info_ext_warkhistory);
				sectionExtWorkHistory.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				row.findViewById(R.id.detailType).setVisibility(View.GONE);
				TextView target = row.findViewById(R.id.detailName);
				target.setSingleLine(false);
				target.setText(data.getWorkHistory());
				sectionExtWorkHistory.addView(row);

				addSection(sectionExtWorkHistory);
			}
		}
		// 顧客用
		if (dbType.equals(AccountType.Customer)) {
			LinearLayout sectionExtCard = findViewById(R.id.extCamcardSection);
			if (sectionExtCard.getVisibility() != View.VISIBLE) {
				sectionExtCard.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.common_camcard_id);
				sectionExtCard.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				TextView textStatus = row.findViewById(R.id.detailType);
				textStatus.setSingleLine(false);
				textStatus.setText(
						getString(StringUtils.isNotEmpty(data.getCamcardId())
				                  ? R.string.common_not_import_message
								  : R.string.common_imported_scanning_message));
				TextView text = row.findViewById(R.id.detailName);
				text.setSingleLine(false);
				text.setText(data.getCamcardId());
				sectionExtCard.addView(row);

				addSection(sectionExtCard);
			}
		}
		// 作成
		if (StringUtils.isNotEmpty(data.getCreateUser())) {
			LinearLayout sectionExtCreate = findViewById(R.id.extCreateSection);
			if (sectionExtCreate.getVisibility() != View.VISIBLE) {
				sectionExtCreate.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.detail_extended_create);
				sectionExtCreate.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				TextView textUser = row.findViewById(R.id.detailType);
				textUser.setSingleLine(false);
				textUser.setText(data.getCreateUser());
				TextView text = row.findViewById(R.id.detailName);
				text.setSingleLine(false);
				text.setText(data.getCreatedAt());
				sectionExtCreate.addView(row);

				addSection(sectionExtCreate);
			}
		}
		// 更新
		if (StringUtils.isNotEmpty(data.getUpdateUser())) {
			LinearLayout sectionExtUpdate = findViewById(R.id.extUpdateSection);
			if (sectionExtUpdate.getVisibility() != View.VISIBLE) {
				sectionExtUpdate.setVisibility(View.VISIBLE);
				TextView title = new TextView(this);
				title.setText(R.string.detail_extended_update);
				sectionExtUpdate.addView(title);

				View row = layoutInflater.inflate(R.layout.row_detail, null);
				TextView textUser = row.findViewById(R.id.detailType);
				textUser.setSingleLine(false);
				textUser.setText(data.getUpdateUser());
				TextView text = row.findViewById(R.id.detailName);
				text.setSingleLine(false);
				text.setText(data.getUpdatedAt());
				sectionExtUpdate.addView(row);

				addSection(sectionExtUpdate);
			}
		}
		if (dbType.equals(AccountType.Customer)) {
			// The edit flag is compared with the string "1", so any other value, including an
			// empty one, makes the Customer contact read-only.
			boolean editable = data.getCustomerEditFlg()
					.equals("1");
			findViewById(R.id.editButton).setEnabled(editable);
			findViewById(R.id.deleteButton).setVisibility(editable
			                                               ? View.VISIBLE
					                                       : View.GONE);
			findViewById(R.id.favoriteButton).setEnabled(false);
		}
		return null;
	}

	/*
	 * 電話用
	 * */
	private LinearLayout addPhone(final DataReader data) {
		// The raw number goes into cardData and the formatted number is displayed. On contact
		// screens a tap opens the dialer with the raw value.
		cardData.addPhone(data.getValue());
		LinearLayout sectionPhone = findViewById(R.id.phoneSection);
		if (sectionPhone.getVisibility() != View.VISIBLE) {
			sectionPhone.setVisibility(View.VISIBLE);
			TextView title = new TextView(this);
			title.setText(R.string.common_phone);
			sectionPhone.addView(title);
		}

		View row = layoutInflater
				.inflate(R.layout.row_detail, null);
		((TextView) row.findViewById(R.id.detailType)).setText(data.getLabel());
		TextView phone = row.findViewById(R.id.detailName);
		phone.setText(StringUtils.formatPhoneNumber(data.getValue()));
		if (!isProfile) {
			phone.setTextColor(ContextCompat.getColor(
			        DetailActivity.this,
					ButtonLabels.ButtonLabel.DB_TEXT.forAccountType(getThemeType()).intValue()));
			phone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LogBuilder.debug().withPriority(2).withTag("UI")
							.withMessage("call to")
							.withKeyValue("number", data.getValue())
							.log();
					IntentLauncher
							.openDialer(DetailActivity.this, data.getValue());
				}
			});
		}
		sectionPhone.addView(row);
		return sectionPhone;
	}

	/**
	 * Id 1 loads the contact header and id 2 its data rows, both for the current contactId. Each
	 * sets its loading flag, so handleLoadResult binds the result. Any other id returns null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		switch (id) {
		case 1: {
			loader = ContactsManager.getInstance()
					.loadContact(contactId);
			loadingLocal = true;
			break;
		}
		case 2: {
			loader = ContactsManager.getInstance()
					.loadContactData(contactId);
			loadingServer = true;
			break;
		}
		}
		return loader;
	}

	/**
	 * Receives raw-contact rows from the CursorQueryThread started by reloadLoaders. It takes the
	 * first row's _id, joins the data table with the raw-contacts table for that id on the app
	 * database, and binds the joined rows. It keeps that cursor in rawDataCursor for sharing and
	 * later closing, then fills the favorite and ringtone header from the raw-contact row.
	 */
	@Override
	public void onCursorLoaded(Cursor current) {
		hideProgress();
		if (current != null) {
			// A cursor with no rows still hides the progress but changes nothing else.
			if (!current.moveToFirst()) {
				return;
			}
			Cursor cursor = null;
			int rawContactId;
			SQLiteDatabase db =
					ContactsManager.getInstance()
							.getDatabase();
			try {
				rawContactId = CursorColumns.getIntColumn(current, "_id");
				String sql = "SELECT * FROM "
						+ DataContract.getTableName()
						+ " as d, " + ContactsContract2.getTableName()
						+ " as r WHERE d.raw_contact_id = r._id AND r._id = "
						+ Integer.toString(rawContactId);
				cursor = db.rawQuery(sql, null);
				bindDataCursor(cursor);
			} finally {
				if (cursor != null) {
					// Stored even when binding throws, so onDestroy or the next reloadLoaders can
					// close it.
					rawDataCursor = cursor;
				}
			}
			bindHeaderCursor(current);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Dispatches on the request code. Code 1 follows editing and reloads the data; codes 2 and 3
	 * follow a move or copy target choice and confirm it; code 4 follows picking a contact to
	 * aggregate and switches to it.
	 */
	@Override
	protected void handleActivityResult(RequestCodeContract.Result result) {
		int resultCode = result.getResultCode();
		Intent data = result.getData();
		int requestCode = result.getRequestCode();
		switch (requestCode) {
		case 1: {
			if (resultCode == RESULT_OK) {
				// Profiles reload from the source that loaded them: the server JSON when isServer
				// is set, the local profile cursor otherwise.
				if (isProfile) {
					ExecutorService executor;
					if (isServer) {
						executor = Executors.newSingleThreadExecutor();
						executor.submit(new ContactLoadThread());
					} else {
						executor = Executors.newSingleThreadExecutor();
						executor.submit(new CursorLoader(this, this));
					}
					executor.shutdown();
					showProgress();
				} else {
					LoaderManager m = LoaderManager.getInstance(this);
					// initLoader is used when the loader does not exist, for example after
					// reloadLoaders destroyed it for a server contact. restartLoader runs a new
					// query when it does, and both paths pass through onCreateLoader, which sets
					// the loading flag.
					if (m.getLoader(1) == null) {
						m.initLoader(1, null, this);
					} else {
						m.restartLoader(1, null, this);
					}
					if (m.getLoader(2) == null) {
						m.initLoader(2, null, this);
					} else {
						m.restartLoader(2, null, this);
					}
				}
			}
			hideProgress();
			break;
		}
		case 2:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra("INTENT_KEY_NAME")
							&& data.hasExtra("INTENT_KEY_TYPE")) {
						targetAccount = new StringPair(
								data.getStringExtra("INTENT_KEY_NAME"),
								data.getStringExtra("INTENT_KEY_TYPE"));

						Handler mainHandler =
								new Handler(Looper.getMainLooper());
						// targetAccount is stored before the dialog is posted, so the dialog text
						// and syncReceiver's move toast can read the target name.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ConfirmDialogFragment dialog
										= new ConfirmDialogFragment();
								dialog.setOkCancelArgs(
										getString(R.string.move_contact_confirm_dialog_title),
										getString(R.string.move_contact_confirm_dialog_message,
												targetAccount.getFirst()),
										new ConfirmDialogFragment.OkCancelListener() {
											@Override
											public void onPositiveClick() {
												// The move goes through the sync adapter when the
												// contact is a server contact or the target is the
												// sync adapter's account. Otherwise
												// copyContactToAccount runs locally and its result
												// is broadcast as MOVE_CONTACT_OTHER.
												boolean apiMode = isServer
														|| targetAccount.getSecond()
														.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
												if (!apiMode) {
													ContactsManager sdk
                                                          = ContactsManager.getInstance();
													boolean movedOk = sdk
                                                            .copyContactToAccount(
															contactId,
															contactName,
															targetAccount);
													Intent intent
															= new Intent("jp.ralnetro.android.smartphonebook/MOVE_CONTACT_OTHER");
													intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
															movedOk
																	? "result_ok"
																	: "result_fail");
													intent.setPackage(getPackageName());
													sendBroadcast(intent);
												} else {
													boolean enable = isNetworkAvailable();
													if (!enable) {
														Intent intent = new Intent(
																"jp.ralnetro.android.smartphonebook/MOVE_CONTACT_PRIVATE");
														intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
																"result_fail");
														intent.setPackage(getPackageName());
														sendBroadcast(intent);
													} else {
														try {
															AccountManager
                                                                    manager =
                                                                    AccountManager
                                                                    .get(DetailActivity.this);
															Account[] myAccounts = manager
																	.getAccountsByType(
																			"SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
															Account account = myAccounts[0];
															Bundle extras = new Bundle();
															extras.putBoolean(
																	ContentResolver.SYNC_EXTRAS_MANUAL,
																	true);
															extras.putBoolean(
																	ContentResolver.SYNC_EXTRAS_EXPEDITED,
																	true);
															// A move into the sync account sends
															// MoveContactPrivate with the id and name. Any other
															// target sends MoveContactOtherAccount and also the
															// target's name and type taken from the result
															// intent.
															if (targetAccount.getSecond()
																	.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
																extras.putInt(
																		"operation",
																		SmartSyncAdapter.SyncOperation.MoveContactPrivate.ordinal());
																extras.putInt("id", contactId);
																extras.putString("name", contactName);
															} else {
																extras.putInt(
																		"operation",
																		SmartSyncAdapter.SyncOperation.MoveContactOtherAccount.ordinal());
																extras.putInt("id", contactId);
																extras.putString("name", contactName);
																extras.putString("account_name",
																		data.getStringExtra(
																				"INTENT_KEY_NAME"));
																extras.putString("account_type",
																		data.getStringExtra(
																				"INTENT_KEY_TYPE"));
															}
															ContentResolver.requestSync(account,
																	"smartaddressbook.syncadapter",
																	extras);
														} catch (Exception e) {
															e.printStackTrace();
															Intent intent = new Intent(
																	"jp.ralnetro.android.smartphonebook/MOVE_CONTACT_PRIVATE");
															intent.putExtra("jp.ralnetro.android.smartphonebook/BROADCAST_RESULT",
																	"result_fail");
															intent.setPackage(getPackageName());
															sendBroadcast(intent);
														}
													}
												}
											}

											@Override
											public void onNegativeClick() {
											}
										});
								dialog.show(getSupportFragmentManager(), "");
							}
						});
					}
				}
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra("INTENT_KEY_NAME")
							&& data.hasExtra("INTENT_KEY_TYPE")) {
						this.targetAccount = new StringPair(
								data.getStringExtra("INTENT_KEY_NAME"),
								data.getStringExtra("INTENT_KEY_TYPE"));
						Handler mainHandler
								= new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ConfirmDialogFragment dialog
										= new ConfirmDialogFragment();
								dialog.setOkCancelArgs(
										getString(
												R.string.copy_contact_confirm_dialog_title),
										getString(
												R.string.copy_contact_confirm_dialog_message,
												targetAccount.getFirst()),
										new ConfirmDialogFragment
												.OkCancelListener() {
									@Override
									public void onPositiveClick() {
										// A copy into the sync adapter's account goes through
										// copyContactPrivate and its broadcast. Other targets are
										// copied synchronously, with a toast right away.
										if (targetAccount.getSecond().equals(
												"SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
											copyContactPrivate();
										} else {
											ContactsManager sdk
													= ContactsManager.getInstance();
											boolean result
													= sdk.copyContactToAccountWithPrivate(contactId,
															contactName,
															targetAccount);
											int toastMsgId = result ?
											R.string.copy_succeeded_message :
													R.string.copy_failed_message;
											Toast toast = Toast.makeText(
													DetailActivity.this,
													toastMsgId,
											Toast.LENGTH_SHORT);
											toast.show();
										}
									}

									@Override
									public void onNegativeClick() {
									}
								});
								dialog.show(getSupportFragmentManager(), "");
							}
						});
					}
				}
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				// contactId becomes the picked contact, so the restarted loaders and
				// bindContactCursor's id check follow the new contact.
				contactId = data.getIntExtra("EXTRA_KEY_CONTACT_ID", -1);
				LoaderManager m = LoaderManager.getInstance(this);
				m.restartLoader(1, null, this);
				m.restartLoader(2, null, this);
				showProgress();
			}
			break;
		}
	}

	/**
	 * Stores the request code and grant results in fields and handles them in a runnable posted to
	 * the main looper, then forwards the result to super. Code 1 repeats onCreate's loading once
	 * contacts access is granted. Codes 9 and 10 show the device's own number. After a denial, the
	 * screen closes if a rationale would be shown; otherwise a dialog offers the app settings and
	 * closes the screen either way.
	 */
	@Override
	public void handlePermissionsResult(PermissionsContract.PermissionsResult result) {
		int requestCode = result.getRequestCode();
		String[] permissions = result.getPermissions();
		int[] grantResults = result.getGrantResults();
		LogBuilder.debug().withPriority(3).withTag("UI")
				.withValue("onRequestPermissionsResult() " + "requestCode = ",
						requestCode).log();
		this.grantResults = grantResults;
		this.permissionRequestCode = requestCode;
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (permissionRequestCode) {
					case 1: {
						if (PermissionUtils.isAllGranted(
								DetailActivity.this.grantResults)) {
							if (!isProfile) {
								// Repeats onCreate's check: a negative CONTACT_ID logs an error
								// and loads nothing.
								contactId = getIntent().getIntExtra("CONTACT_ID", -1);
								if (contactId < 0) {
									LogBuilder.error()
											.withPriority(2)
											.withMessage("invalid contact id")
											.log();
									return;
								}
								LoaderManager m = LoaderManager.getInstance(DetailActivity.this);
								m.initLoader(1, null, DetailActivity.this);
								m.initLoader(2, null, DetailActivity.this);
							} else {
								ContactsManager sdk
										= ContactsManager.getInstance();
								UserSession.SessionState state
										= sdk.getLoginStatus();
								if (state.equals(UserSession.SessionState.LOGIN)) {
									isServer = Boolean.TRUE;
									ExecutorService executor
											= Executors.newSingleThreadExecutor();
									executor.submit(new ContactLoadThread());
									executor.shutdown();
								} else {
									ExecutorService executor
											= Executors.newSingleThreadExecutor();
									executor.submit(
											new CursorLoader(DetailActivity.this,
											DetailActivity.this));
									executor.shutdown();
								}
							}
							showProgress();
						} else {
							// A rationale is shown after a plain denial, so the screen just
							// closes. With no rationale after a denial, the system would not
							// prompt again, so the dialog points to the app settings.
							if (PermissionUtils.shouldShowRationale(
								DetailActivity.this,
									Manifest.permission.READ_CONTACTS)) {
									DetailActivity.this.finish();
								} else {
									ConfirmDialogFragment dialog
											= new ConfirmDialogFragment();
									dialog.setOkOnlyArgsWithCancel(
											getString(
													R.string.dialog_init_error_title),
											getString(
													R.string.permission_grant_message_index,
													"連絡先"),
											new ConfirmDialogFragment.OkOnlyListener() {
												@Override
												public void onOk() {
													PermissionUtils
															.openAppSettings(DetailActivity.this);
													DetailActivity.this.finish();
												}
											},
											new ConfirmDialogFragment.CancelListener() {
												@Override
												public void onCancel() {
													DetailActivity.this.finish();
												}
											}
											);
									dialog.show(getSupportFragmentManager(), "");
								}
						}
						break;
					}
					case 9: {
						if (PermissionUtils.isAllGranted(
								DetailActivity.this.grantResults)) {
							DataReader phoneData = getOwnPhoneNumber();
							if (phoneData != null) {
								// The layout is reset first, so the own-number phone row is the
								// only content on the screen.
								resetLayoutViews();
								LinearLayout section
										= addPhone(phoneData);
								addSection(section);
							}
						} else {
							if (PermissionUtils.shouldShowRationale(
								DetailActivity.this,
									Manifest.permission.READ_PHONE_STATE)) {
									finish();
								} else {
									ConfirmDialogFragment dialog
											= new ConfirmDialogFragment();
									dialog.setOkOnlyArgsWithCancel(
											getString(
													R.string.dialog_init_error_title),
											getString(
													R.string.permission_grant_message_index,
													"電話"),
											new ConfirmDialogFragment.OkOnlyListener() {
												@Override
												public void onOk() {
													PermissionUtils
															.openAppSettings(DetailActivity.this);
													finish();
												}
											},
											new ConfirmDialogFragment.CancelListener() {
												@Override
												public void onCancel() {
													finish();
												}
											}
											);
									dialog.show(getSupportFragmentManager(), "");
								}
						}
						break;
					}
					case 10: {
						if (PermissionUtils.isAllGranted(
								DetailActivity.this.grantResults)) {
							DataReader phoneData = getOwnPhoneNumber();
							if (phoneData != null) {
								resetLayoutViews();
								LinearLayout section = addPhone(phoneData);
								addSection(section);
							}
						} else {
							if (PermissionUtils.shouldShowRationale(
								DetailActivity.this,
									Manifest.permission.READ_PHONE_NUMBERS)) {
									finish();
								} else {
									ConfirmDialogFragment dialog
											= new ConfirmDialogFragment();
									dialog.setOkOnlyArgsWithCancel(
											getString(R.string.dialog_init_error_title),
											getString(R.string.permission_grant_message_index,
													"電話"),
											new ConfirmDialogFragment.OkOnlyListener() {
												@Override
												public void onOk() {
													PermissionUtils.openAppSettings(
															DetailActivity.this);
													finish();
												}
											},
											new ConfirmDialogFragment.CancelListener() {
												@Override
												public void onCancel() {
													finish();
												}
											}
											);
									dialog.show(getSupportFragmentManager(), "");
								}
						}
						break;
					}
				}
			}
		});
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Binds each loader result once per creation. Loader 1 fills the header. Loader 2 posts a
	 * progress hide, binds the data rows and then keeps the cursor for sharing. Results that
	 * arrive while the matching flag is clear are ignored.
	 */
	public void handleLoadResult(Loader loader, Cursor data) {
		int id = loader.getId();
		switch (id) {
			case 1: {
				if (loadingLocal) {
					loadingLocal = false;
					bindContactCursor(data);
				}
				break;
			}
			case 2: {
				if (loadingServer) {
					loadingServer = false;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							hideProgress();
						}
					});
					bindDataCursor(data);
					// Stored after binding, so shareContactCard prefers it over rawDataCursor from
					// then on.
					dataCursor = data;
				}
				break;
			}
		}
	}

    /**
     * The loader callback is untyped. Every loader created here delivers a Cursor, so the result
     * is cast and passed to handleLoadResult.
     */
    @Override
    public void onLoadFinished(Loader loader,
	        Object result) {
        Cursor data = (Cursor) result;
        handleLoadResult(loader, data);
    }

    /**
     * Writes a card image as PNG into the cache's name_card folder under the given name. A null
     * bitmap deletes that file instead, so it no longer holds an earlier image. The quality
     * argument 0 is ignored for PNG, which is lossless. The folder is created on first use, and
     * I/O errors are only printed.
     */
    public void saveCardImage(Bitmap bitmap, String fileName){
        File dumpDir = new File(getCacheDir(), "name_card");
        File file = new File(dumpDir, fileName);

        if( bitmap == null ){
            file.delete();
            return;
        }

        if( !dumpDir.exists() ) {
            dumpDir.mkdir();
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            fileOutputStream.write(bos.toByteArray());
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Receives the local profile result. With no profile rows, it looks up the device's own
	 * number, checking READ_PHONE_STATE up to API 29 and READ_PHONE_NUMBERS after that, and
	 * requests the permission when it is missing; the answer comes back through
	 * handlePermissionsResult. The cursor is then bound, any earlier profile cursor is closed, and
	 * a number that was found replaces the layout with just that phone row.
	 */
	@Override
	public void onProfileCursorLoaded(Cursor cursor) {
		DataReader reader = null;
		boolean hasContacts =
				cursor != null && cursor.getCount() > 0;
		if (!hasContacts) {
			int sdk = Build.VERSION.SDK_INT;
			if (sdk <= 29) {
				if (PermissionUtils
						.hasPermissions(DetailActivity.this,
				    Manifest.permission.READ_PHONE_STATE)) {
					reader = getOwnPhoneNumber();
				} else {
					requestPhoneStatePermission();
				}

			} else {
				if (PermissionUtils.hasPermissions(this,
						Manifest.permission.READ_PHONE_NUMBERS)) {
					reader = getOwnPhoneNumber();
				} else {
					requestPhoneNumbersPermission();
				}
			}
		}

		hideProgress();
		clearHeader();
		bindDataCursor(cursor);
		// The old cursor is closed only when it is a different object, so a repeated delivery of
		// the same cursor is not closed while it is still in use.
		if (profileCursor != null && profileCursor != cursor) {
			profileCursor.close();
		}
		profileCursor = cursor;
		View editButton = findViewById(R.id.editButton);
		editButton.setOnClickListener(this);

		if (reader != null) {
			resetLayoutViews();
			LinearLayout section = addPhone(reader);
			addSection(section);
		}
	}

	/**
	 * Routes every click on the registered views by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aggregationButton: {
			showOptionsDialog();
			break;
		}
		case R.id.accountButton: {
			openAccountSelector();
			break;
		}
		case R.id.deleteButton: {
			showDeleteDialog();
			break;
		}
		case R.id.favoriteButton: {
			showFavoriteDialog();
			break;
		}
		case R.id.linkButton: {
			openLinkList();
			break;
		}
		case R.id.moveButton: {
			showMoveDialog();
			break;
		}
		case R.id.imageAvatar: {  // 名刺画像表示
			Intent intent = new Intent(getApplicationContext(), DisplayNameCardActivity.class);
			// Card images are written only when setPhoto kept photo data for a Customer contact.
			// Otherwise the cached files are left as they are.
			if(photoData != null) {
				saveCardImage(photoData.getSurfaceImage(true), "surface.bmp");
				saveCardImage(photoData.getBackImage(true), "back.bmp");
			}
			resultLauncher.launch(intent);
			break;
		}
		case R.id.secretButton: {
			showSecretDialog();
			break;
		}
		case R.id.shareButton: {
			shareContactCard();
			break;
		}
		case R.id.qrButton: {
			openQrCode();
			break;
		}
		case R.id.editButton: {
			onEditClick();
			break;
		}
		case R.id.closeButton: {
			finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sets up the views and the receiver first, then loads. A profile comes from the server when
	 * logged in and from the local profile otherwise. A contact needs READ_CONTACTS; with it,
	 * loaders 1 and 2 start for the CONTACT_ID extra. A negative id logs an error and leaves the
	 * screen empty. A missing permission is requested and handled in handlePermissionsResult code
	 * 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Integer priority = 2;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detail);

		layoutInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		isProfile = getIntent().getBooleanExtra("IS_PROFILE", false);
		setupButtons();

		registerSyncReceiver();

		if (isProfile) {
			ContactsManager pro = ContactsManager.getInstance();
			UserSession.SessionState state = pro.getLoginStatus();
			if (state.equals(UserSession.SessionState.LOGIN)) {
				isServer = Boolean.TRUE;
				// The download runs on a single-thread executor, and shutdown releases that thread
				// once the task ends.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.submit(new ContactLoadThread());
				executor.shutdown();
			} else {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.submit(new CursorLoader(this, this));
				executor.shutdown();
			}

			showProgress();
		} else {
			boolean granted = PermissionUtils
					.hasPermissions(this, Manifest.permission.READ_CONTACTS);
			if (granted) {
				contactId = getIntent().getIntExtra("CONTACT_ID", -1);
				if (contactId < 0) {
					LogBuilder.error()
							.withPriority(priority)
							.withMessage("invalid contact id")
							.log();
					return;
				}
				LoaderManager m = LoaderManager.getInstance(this);
				m.initLoader(1, null, this);
				m.initLoader(2, null, this);
				showProgress();
			} else {
				LogBuilder.debug().withPriority(priority)
						.withTag("UI").withMessage("requestContactsPermission()")
						.log();
				requestContactsPermission();
			}
		}
	}

	/**
	 * Destroys both loaders and unregisters the receiver before calling super, then closes the two
	 * cursors this activity opened itself.
	 */
	@Override
	public void onDestroy() {
		LoaderManager m = LoaderManager.getInstance(this);
		m.destroyLoader(1);
		m.destroyLoader(2);

		if (syncReceiver != null) {
			unregisterReceiver(syncReceiver);
		}

		super.onDestroy();
		if (profileCursor != null) {
			profileCursor.close();
		}
		if (rawDataCursor != null) {
			rawDataCursor.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Shows a deferred error once, and only when both pending strings are set. On contact screens,
	 * OK may send a logged-out user back to MainActivity; on the profile screen, either button
	 * closes the screen. Both strings are then cleared, so the dialog does not appear again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (pendingTitle.equals("") || pendingMessage.equals("")) {
			return;
		}

		if (!isProfile) {
			hideProgress();
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			dialog.setOkOnlyArgs(pendingTitle, pendingMessage,
					new ConfirmDialogFragment.OkOnlyListener() {
				@Override
				public void onOk() {
					ContactsManager sdk
							= ContactsManager.getInstance();
					if (sdk.isAccountRegistered()
							&& sdk.getLoginStatus().equals(
									UserSession.SessionState.LOGOUT)) {
						Intent launchMain = new Intent(DetailActivity.this,
								MainActivity.class);
						launchMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(launchMain);
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "");
		} else {
			ConfirmDialogFragment dialog
					= new ConfirmDialogFragment();
			dialog.setOkOnlyArgsWithCancel(pendingTitle, pendingMessage,
					new ConfirmDialogFragment.OkOnlyListener() {
				@Override
				public void onOk() {
					finish();
				}
			},
					new ConfirmDialogFragment.CancelListener() {
						@Override
						public void onCancel() {
							finish();
						}
					});
			dialog.show(getSupportFragmentManager(), "");
		}
		pendingTitle = "";
		pendingMessage = "";
	}

	/**
	 * Downloads the server profile on an executor thread, then on the main looper either binds it
	 * or, when the result is null or empty, shows a load error. The error is stored for onResume
	 * instead when the app is in the background. Both dialog buttons send a registered, logged-out
	 * account to MainActivity in a cleared task, and otherwise close the screen.
	 */
	public class ContactLoadThread extends Thread {
		@Override
		public void run() {
			final SafeJsonObject profile;
			ContactsManager pro = ContactsManager.getInstance();
			profile = pro.downloadProfile();
			Handler mainHandler
					= new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
					if (profile != null && profile.length() > 0) {
						bindProfile(profile);
					} else {
						boolean foreground
								= isAppInForeground();
						if (foreground) {
							ConfirmDialogFragment dialog
									= new ConfirmDialogFragment();
							dialog.setOkOnlyArgsWithCancel(
									getString(R.string
											.dialog_load_error_title),
									getString(R.string
											.detail_profile_not_found),
									new ConfirmDialogFragment.OkOnlyListener() {
										@Override
										public void onOk() {
											ContactsManager sdk
													= ContactsManager.getInstance();
											if (sdk.isAccountRegistered()
													&& sdk.getLoginStatus().equals(
															UserSession.SessionState.LOGOUT)) {
												Intent launchMain
														= new Intent(DetailActivity.this,
														MainActivity.class);
												launchMain
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(launchMain);
												return;
											}
											finish();
										}
									},
									new ConfirmDialogFragment.CancelListener() {
										@Override
										public void onCancel() {
											ContactsManager sdk
													= ContactsManager.getInstance();
											if (sdk.isAccountRegistered()
													&& sdk.getLoginStatus().equals(
															UserSession.SessionState.LOGOUT)) {
												Intent launchMain
														= new Intent(DetailActivity.this,
														MainActivity.class);
												launchMain
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(launchMain);
												return;
											}
											finish();
										}
									});
							dialog.show(getSupportFragmentManager(), "");
						} else {
							pendingTitle = getString(R.string.dialog_load_error_title);
							pendingMessage = getString(R.string.detail_profile_not_found);
						}
					}
				}
			});

		}
	}

}
