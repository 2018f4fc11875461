/*
 * Shows call-log rows from a cursor as a checkable list and tracks which history IDs the user has
 * ticked. loadHistories reads each new row once into a HistoryItem kept in itemMap under its ID,
 * so selected flags survive later reloads, then hands the cursor to HistoryAdapter. bindView fills
 * each row from its HistoryItem and, if the number is not yet in contactCache and its presentation
 * is allowed, runs a background contact lookup whose result is cached by number and posted back to
 * the main thread. Taps flip an item's flag, adjust selectedCount and notify OnActionListener.
 * loadHistories must run before the selection methods other than getSelectedItem, which read
 * historyIds or itemMap without null checks.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.ContactRow;
import account.model.DataRow;
import account.model.ExtendedProfileRow;
import account.model.OrganizationRow;

import app.account.UserSession;

import app.contacts.DialPrefixUtil;

import app.data.ContactsManager;

import app.log.LogBuilder;
import app.log.StringUtils;

import app.settings.SettingsStore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Acts as its own item click listener (registered in init), so every row tap goes to onItemClick
 * below.
 */
public class SelectHistoriesList extends ListView implements AdapterView.OnItemClickListener {
	private static final String TAG = "SelectHistoriesList";
	/**
	 * Kept from the constructor for the inflater in newView and for DialPrefixUtil.stripPrefix in
	 * loadHistories.
	 */
	private Context context;
	/**
	 * Key : history ID Value : Record
	 */
	private SparseArray itemMap = null;

	/**
	 * Key : PhoneNumber Value : Cache
	 */
	private Map contactCache = null;

	/**
	 * IDs of the rows in the latest cursor, in cursor order; itemMap may also hold items from
	 * earlier loads that are not in this list.
	 */
	private ArrayList<Integer> historyIds = null;

	/**
	 * Changed by one on each tap, recounted from the items' flags in loadHistories, zeroed by
	 * clearSelection and set to historyIds.size() by selectAll.
	 */
	private int selectedCount = 0;
	private OnActionListener actionListener;
	private HistorySelector.Tab callback;

	public SelectHistoriesList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * build String of call duration
	 *
	 * @param second second
	 * @return String of call duration
	 */
	private String formatDuration(int second) {
		// Splits the seconds into hours, minutes and seconds and appends each with its unit; for
		// example 3725 gives 1, 2 and 5, so "1時間2分5秒", while 65 gives "1分5秒" and 5 gives "5秒".
		StringBuilder stringBuilder = new StringBuilder();
		int hours = second / 3600;
		int minutes = second % 3600 / 60;
		int seconds = second % 60;
		if(hours > 0) {
			stringBuilder.append(Integer.toString(hours));
			stringBuilder.append("時間");
		}
		// Minutes are written whenever hours are, so 3605 gives "1時間0分5秒" rather than skipping the
		// zero minutes.
		if(minutes > 0 || hours > 0) {
			stringBuilder.append(Integer.toString(minutes));
			stringBuilder.append("分");
		}
		stringBuilder.append(Integer.toString(seconds));
		stringBuilder.append("秒");
		return stringBuilder.toString();
	}

	private void init() {
		// listener
		this.setOnItemClickListener(this);
	}

	/**
	 * True while at least one row is counted as selected.
	 */
	public boolean isClearable() {
		return selectedCount != 0;
	}

	/**
	 * Becomes false once the count equals the number of rows in the current list.
	 */
	public boolean isSelectableAll() {
		return selectedCount != historyIds.size();
	}

	/**
	 * Scans every item in itemMap, including items from earlier loads, and stops at the first
	 * selected one.
	 */
	public boolean isDeletable() {
		int keyCount = itemMap.size();
		for(int i = 0; i < keyCount; i++) {
			int key = itemMap.keyAt(i);
			HistoryItem iHistoryItem = (HistoryItem) itemMap.get(key);
			if(iHistoryItem.selected) {
				return true;
			}
		}
		return false;
	}

	public void loadHistories(Cursor cursor, HistorySelector.Tab callback) {
		// The account state is passed to stripPrefix so the stored number has the dial prefix
		// removed.
		UserSession accountState = ContactsManager.getInstance().getAccountState();
		this.callback = callback;

		selectedCount = 0;
		// List is recreated every time
		historyIds = new ArrayList<>();

		selectedCount = 0;
		// itemMap is kept across calls, so rows whose ID is already present reuse their item and
		// its selected flag; only unseen IDs are read from the cursor.
		if(itemMap == null) {
			itemMap = new SparseArray();
		}
		// Rewinds before the loop so the scan starts at the first row, whatever position earlier
		// readers left the cursor at.
		cursor.moveToPosition(- 1);
		while(cursor.moveToNext()) {
			Integer id = ContactRow.getId(cursor);
			historyIds.add(id);
			HistoryItem item = (HistoryItem) itemMap.get(id);
			if(item == null) {
				item = new HistoryItem();
				// The stripped number is what bindView later uses as the contactCache key and what
				// LookupThread searches with.
				item.number = DialPrefixUtil.stripPrefix(context, cursor.getString(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls
						.NUMBER)), accountState);

				// The name starts empty; bindView replaces it from the cache or the background
				// lookup.
				item.name  = "";
				item.date = cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls.DATE));

				int callType = cursor.getInt(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls.TYPE));

				// Set before the switch so a call type other than the three handled below keeps
				// the same icon as the incoming case.
				item.iconRes = 2131165535;
				switch(callType) {
					case android.provider.CallLog.Calls.INCOMING_TYPE:
						item.iconRes = 2131165535;
						break;

					case android.provider.CallLog.Calls.MISSED_TYPE:
						item.iconRes = 2131165536;
						break;
					case android.provider.CallLog.Calls.OUTGOING_TYPE:
						item.iconRes = 2131165537;
						break;
				}
				// The duration text is built once here; bindView only replaces it when a cached
				// contact carries its own durationSeconds.
				item.duration = formatDuration(cursor
						.getInt(cursor.getColumnIndexOrThrow
								(android.provider.CallLog.Calls.DURATION)));

				itemMap.append(id, item);
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withValue("mHistoryItemMap add ID", id).log();
			}
			// Counts selected items among the current rows, so ticks made before a reload are
			// still counted.
			if(item.selected) {
				selectedCount++;
			}
		}
		if(contactCache == null) {
			// Synchronized because lookup tasks write entries on worker threads while bindView
			// reads them on the main thread.
			contactCache = Collections.synchronizedMap(new HashMap());
		}

		// Rewound again after the scan before the cursor is given to the adapter.
		cursor.moveToPosition(- 1);

		// The first load creates the adapter; later loads only swap the cursor, and
		// CursorAdapter.swapCursor returns the old cursor without closing it.
		if(getAdapter() == null) {
			this.setAdapter(new HistoryAdapter(context, cursor));
		} else {
			((HistoryAdapter) getAdapter()).swapCursor(cursor);
		}
	}

	/**
	 * Unticks every item in itemMap, including items not in the current list, and zeroes the
	 * count.
	 */
	public void clearSelection() {
		selectedCount = 0;
		for(int i = 0; i < itemMap.size(); i++) {
			HistoryItem iHistoryItem = (HistoryItem) itemMap.valueAt(i);
			if(iHistoryItem != null && iHistoryItem.selected) {

				iHistoryItem.selected = false;
			}
		}
		// Rebinding the visible rows makes their checkboxes follow the cleared flags, since
		// bindView sets each checkbox from item.selected.
		HistoryAdapter adpater = (HistoryAdapter) getAdapter();
		if(adpater != null) {
			adpater.notifyDataSetChanged();
		}
	}

	public void selectAll() {
		// Only the IDs of the current list are ticked, and the count is set straight to their
		// number instead of being summed.
		selectedCount = historyIds.size();
		for(Integer key : historyIds) {
			HistoryItem iHistoryItem = (HistoryItem) itemMap.get(key);
			if(iHistoryItem != null && ! iHistoryItem.selected) {

				iHistoryItem.selected = true;
			}
		}
		HistoryAdapter adpater = (HistoryAdapter) getAdapter();
		if(adpater != null) {
			adpater.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The history ID is read from the name view's tag, set by bindView for the row now shown,
		// not from the click position.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// ID is set to an available tag.
		Integer tagId = (Integer) viewHolder.nameView.getTag();
		HistoryItem item = (HistoryItem) itemMap.get(tagId);
		if(item != null) {
			LogBuilder.debug().withPriority(Log.VERBOSE).withTag("UI").withMessage("List Tap").withValue("id", tagId).withKeyValue("name", item.name).log();
			// The checkbox state decides the direction of the toggle; bindView keeps it equal to
			// item.selected, so the flag and the count move together.
			if(viewHolder.checkBox.isChecked()) {
				viewHolder.checkBox.setChecked(false);
				item.selected = false;
				selectedCount--;
			} else {
				viewHolder.checkBox.setChecked(true);
				item.selected = true;
				selectedCount++;
			}
			// The listener gets the history ID and the flag as it is after the toggle.
			if(actionListener != null) {
				actionListener.onSelectionChanged(tagId, item.selected);
			}
		}
	}

	public void setOnActionListener(OnActionListener listener) {
		this.actionListener = listener;
	}

	@Override
	public List<Integer> getSelectedItem() {
		// SparseArray keeps its keys sorted, so the IDs come back in ascending order, not list
		// order, and may include selected items from earlier loads; the result is empty if nothing
		// was ever loaded.
		List<Integer> result = new ArrayList<>();
		if(itemMap != null) {
			int keyCount = itemMap.size();
			for(int i = 0; i < keyCount; i++) {
				int key = itemMap.keyAt(i);
				HistoryItem iHistoryItem = (HistoryItem) itemMap.get(key);
				if(iHistoryItem.selected) {
					result.add(key);
				}
			}
		}
		return result;
	}

	/**
	 * Per-row data read from the call-log cursor plus the selection flag; selected starts false so
	 * a new row is unticked.
	 */
	private static class HistoryItem {
		private String number;
		private String name;
		private Bitmap photo;
		private Long date;
		private Integer iconRes;
		private String duration;
		private Boolean selected;

		public HistoryItem() {
			number = "";
			name = "";
			photo = null;
			iconRes = null;
			duration = null;
			selected = false;
		}
	}

	/**
	 * Lookup result for one phone number, shared by every row showing that number through
	 * contactCache.
	 */
	private static class CachedContact {
		private String name;
		private Bitmap photo;
		private String organization;
		private String title;
		private Integer durationSeconds;
	}

	/**
	 * Called after each tap with the row's history ID and its new selected state.
	 */
	public interface OnActionListener {
		public void onSelectionChanged(Integer contactId, Boolean selected);
	}

	public class HistoryAdapter extends CursorAdapter {
		/**
		 * User prefixes from SettingsStore; LookupThread strips the first matching one and also
		 * passes them to queryRawData.
		 */
		private String[] prefixes;
		/**
		 * Maps a phone account handle ID to the display name of a subscription; bindView uses it
		 * for the account text.
		 */
		Map accountNames;

		public HistoryAdapter(Context mContext, Cursor cursor) {
			super(mContext, cursor, false);
			accountNames = new HashMap();
			SettingsStore settingsStore = SettingsStore.create(mContext);
			prefixes = settingsStore.getUserPrefix();

			accountNames = new HashMap();
			TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
			// Without READ_PHONE_STATE the map stays empty and every row's account text is blank.
			if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) ==
					PackageManager.PERMISSION_GRANTED) {
				List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
				SubscriptionManager subscriptionManager =
						(SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
				// Pairs the i-th call-capable phone account with the i-th active subscription by
				// position; any exception for one index is swallowed, so that account is just left
				// out of the map.
				for(int i = 0; i < phoneAccountHandleList.size(); i++) {

					try {
						String key = telecomManager.getPhoneAccount(phoneAccountHandleList.get(i)).getAccountHandle().getId();

						SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
						accountNames.put(key, subscriptionInfo.getDisplayName().toString());
					} catch(Exception e) {
					}
				}
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows are first filled from the HistoryItem, then overwritten from the cache when the
			// number has been looked up.
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			Integer contactId = ContactRow.getId(cursor);
			HistoryItem item = (HistoryItem) itemMap.get(contactId);

			// An ID not in itemMap returns before any view is touched.
			if(item == null) {
				LogBuilder.warning().withPriority(Log.VERBOSE).withTag(TAG).withMessage("HistoryItem is not exist.").log();
				return;
			}
			String number = item.number;

			int presentation = cursor.getInt(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls
					.NUMBER_PRESENTATION));

			viewHolder.nameView.setText(item.name);
			if(item.photo != null) {
				viewHolder.photoView.setImageBitmap(item.photo);
			} else {
				viewHolder.photoView.setImageResource(2131165839);
			}

			SimpleDateFormat simpleDate = new SimpleDateFormat("MM/dd(E) HH:mm", Locale.getDefault());
			viewHolder.dateView.setText(simpleDate.format(new Date(item.date)));

			viewHolder.iconView.setImageResource(item.iconRes);
			viewHolder.durationView.setText(StringUtils.emptyIfNull(item.duration));

			String account = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.CallLog.Calls.PHONE_ACCOUNT_ID));
			LogBuilder.debug().withPriority(Log.VERBOSE).withTag("HistoriesList").withKeyValue(" account id = ", account).log();

			// The row's account ID is matched against the names built in the constructor; an
			// unknown ID shows an empty string.
			String accountName = (String) accountNames.get(account);
			if(accountName != null) {
				viewHolder.accountView.setText(accountName);
			} else {
				viewHolder.accountView.setText("");
			}
			viewHolder.checkBox.setChecked(item.selected);

			// Store ContactId in Tag in case View is reused again
			viewHolder.nameView.setTag(contactId);
			// The cache key is the stripped number stored by loadHistories.
			CachedContact cache = (CachedContact) contactCache.get(number);
			if(cache != null) {
				if(cache.photo != null) {
					viewHolder.photoView.setImageBitmap(cache.photo);
				} else {
					viewHolder.photoView.setImageResource(2131165839);
				}

				if(StringUtils.isNotEmpty(cache.name)) {
					viewHolder.nameView.setText(cache.name);
				}

				viewHolder.organizationView.setText(StringUtils.isNotEmpty(cache.organization) ?
						cache.organization : "");
				viewHolder.statusView.setText(StringUtils.isNotEmpty(cache.title) ?
						cache.title : "");

				// A cached duration, when present, replaces the text formatted from the cursor.
				if(cache.durationSeconds != null) {
					viewHolder.durationView.setText(formatDuration(cache.durationSeconds));
				}
			} else {
				viewHolder.organizationView.setText("");
				// Only rows whose number presentation is allowed are looked up; other
				// presentations show a fixed label instead of a name.
				if(TelecomManager.PRESENTATION_ALLOWED == presentation) {
					// Look up the contact information in the background
					ExecutorService executorService = Executors.newSingleThreadExecutor();
					// LookupThread reads the name view's tag in its constructor, just after this
					// method set it, so the result can later be matched to the row; shutdown lets
					// the one submitted task finish and then the executor's thread ends.
					executorService.submit(new LookupThread(viewHolder, item.number));
					executorService.shutdown();

				} else {
					// Restricted, payphone and unknown presentations each get their own string;
					// any other value keeps item.name set above.
					viewHolder.photoView.setImageResource(2131165839);

					if(TelecomManager.PRESENTATION_RESTRICTED == presentation) {
						viewHolder.nameView.setText(context.getString(2131755263));
					} else if(TelecomManager.PRESENTATION_PAYPHONE == presentation) {
						viewHolder.nameView.setText(context.getString(2131755256));
					} else if(TelecomManager.PRESENTATION_UNKNOWN == presentation) {
						viewHolder.nameView.setText(context.getString(2131755448));
					}

					viewHolder.statusView.setText("");
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates a row layout and stores its child views in a ViewHolder set as the view's
			// tag, which bindView and onItemClick read back.
			LayoutInflater inflater = (LayoutInflater) SelectHistoriesList.this.context
					.getSystemService(Context
							.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(2131427380, null);
			ViewHolder viewHolder = new ViewHolder();

			LinearLayout contactLayout = (LinearLayout) v.findViewById(R
					.id.photo_container);
			// The photo container is shown or hidden by an application-wide flag.
			if(SPBApplication.getInstance().isContactFlag()) {
				contactLayout.setVisibility(View.VISIBLE);
			} else {
				contactLayout.setVisibility(View.GONE);
			}

			viewHolder.photoView = (ImageView) v.findViewById(R.id
					.photo_view);

			viewHolder.nameView = (TextView) v.findViewById(R.id.name_view);
			viewHolder.organizationView = (TextView) v.findViewById(R.id
					.organization_view);

			viewHolder.statusView = (TextView) v.findViewById(R.id.status_view);
			// The status line, which shows the organization's department, is shown or hidden by
			// another application flag.
			if(SPBApplication.getInstance().isNotLine2()) {
				// 表示する
				viewHolder.statusView.setVisibility(View.VISIBLE);
				viewHolder.statusView.setText("");
			} else {
				// 非表示
				viewHolder.statusView.setVisibility(View.GONE);
			}

			viewHolder.dateView = (TextView) v.findViewById(R.id
					.date_view);

			viewHolder.iconView = (ImageView) v.findViewById(R.id
					.call_icon_view);

			viewHolder.durationView = (TextView) v.findViewById(R.id
					.duration_view);

			viewHolder.accountView = v.findViewById(R.id
					.account_view);


			//チェックボックスの表示
			LinearLayout delLayout = (LinearLayout) v
					.findViewById(R.id.del_container);
			// The checkbox container is always shown, since every row in this list can be ticked.
			delLayout.setVisibility(View.VISIBLE);

			viewHolder.checkBox =  v
					.findViewById(R.id.checkbox);

			v.setTag(viewHolder);

			return v;
		}

		/**
		 * Runs on an executor thread from bindView; the holder and the tag captured at
		 * construction let it check later whether the row still shows the same ID.
		 */
		private class LookupThread extends Thread {
			private ViewHolder holder;
			private Integer tagId;
			private String number;

			public LookupThread(ViewHolder h, String n) {
				holder = h;
				tagId = (Integer) h.nameView.getTag();
				number = n;
			}

			@Override
			public void run() {
				// Checked again because a lookup for the same number may have finished since
				// bindView found no entry.
				CachedContact cache = (CachedContact) contactCache.get(number);
				if(cache == null) {
					cache = new CachedContact();

					// Parameter for search control
					String query = number;
					// Strip the "186" prefix
					if(number.startsWith("186")) {
						// Only one prefix is removed per number; the user prefixes are tried only
						// when neither fixed prefix matched.
						query = number.replaceFirst("186", "");
					}
					// Strip the "184" prefix
					else if(number.startsWith("184")) {
						query = number.replaceFirst("184", "");
					} else {
						// The first matching user prefix is removed, quoted so its characters
						// match literally; for prefix "0036" the number "00360312345678" becomes
						// the query "0312345678".
						for(String prefix : prefixes) {
							if(number.startsWith(prefix)) {
								query = number.replaceFirst(Pattern.quote(prefix), "");
								break;
							}
						}
					}

					if(query.startsWith("+81")) {
						// Both the query and the number are rewritten, so "+819012345678" becomes
						// "09012345678"; the number is also the fallback name and the cache key.
						query = query.replaceFirst("\\+81", "0");
						number = number.replaceFirst("\\+81", "0");
					}

					cache.photo = null;
					String lookupName = "";
					String lookupOrganization = "";
					String lookupTitle = "";
					String mimeType;

					// A null cursor skips the loop, leaving the name empty so it falls back to the
					// number.
					Cursor contactCursor =
							ContactsManager.getInstance().queryRawData(query, prefixes);

					if(contactCursor != null) {
						while(contactCursor.moveToNext()) {
							// Photo and display name come from the first row only; the thumbnail
							// is read only when the full photo is missing.
							if(contactCursor.isFirst()) {
								cache.photo = DataRow.readPhoto(getContext(), contactCursor);

								if(cache.photo == null) {
									cache.photo = DataRow.readThumbnail(getContext(), contactCursor);
								}
								lookupName = DataRow.getDisplayName(contactCursor);
							}
							mimeType = DataRow.getMimeType(contactCursor);
							if(mimeType.equals("vnd.android.cursor.item/organization")) {
								// Only the first non-empty company and department found are kept;
								// the department is shown as the status text.
								if(! StringUtils.isNotEmpty(lookupOrganization)) {
									lookupOrganization = OrganizationRow.readCompany(contactCursor);
								}
								if(! StringUtils.isNotEmpty(lookupTitle)) {
									lookupTitle = OrganizationRow.readDepartment(contactCursor);
								}
							} else if(mimeType.equals("vnd.android.cursor.item/vnd.smartphonebook.org")
									&& ExtendedProfileRow.readFlag(contactCursor)) {
								// Discard everything collected so far
								cache.photo = null;
								// Later rows can still fill organization and title, but name and
								// photo come only from the first row, so they stay empty and the
								// name falls back to the number.
								lookupName = "";
								lookupOrganization = "";
								lookupTitle = "";
							}
						}
						contactCursor.close();
					}
					// The name is never empty when a non-empty number was searched, because the
					// number is used when the lookup found no name.
					cache.name = StringUtils.isNotEmpty(lookupName) ? lookupName : number;
					cache.organization = lookupOrganization;
					cache.title = lookupTitle;
					// Cached even when nothing was found, so the same number is not searched again
					// for later binds.
					contactCache.put(number, cache);
				}
				final CachedContact resolved = cache;
				// Posting to the main looper is needed because views may only be changed on the
				// main thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Adopted only if Tag set in main thread is the same as Tag set at the time of thread execution
						if(tagId.equals(holder.nameView.getTag())) {
							// A row rebound to another ID in the meantime is left alone; the
							// result stays in the cache for that number's next bind.
							if(resolved.photo != null) {
								holder.photoView.setImageBitmap(resolved.photo);
							} else {
								holder.photoView.setImageResource(2131165839);
							}

							// The name is only set when non-empty, so the name already on the row
							// is kept otherwise.
							if(StringUtils.isNotEmpty(resolved.name)) {
								holder.nameView.setText(resolved.name);
							}
							holder.organizationView.setText(StringUtils.isNotEmpty(resolved.organization) ?
									resolved.organization : "");
							holder.statusView.setText(StringUtils.isNotEmpty(resolved.title) ?
									resolved.title : "");
						}
					}
				});
			}
		}
	}

	/**
	 * Child views of one row, looked up once in newView and reused each time bindView recycles the
	 * row.
	 */
	private static class ViewHolder {
		private ImageView photoView;
		private TextView nameView;
		private TextView organizationView;
		private TextView statusView;
		private TextView accountView;
		private TextView dateView;
		private ImageView iconView;
		private TextView durationView;
		private CheckBox checkBox;
	}
}
