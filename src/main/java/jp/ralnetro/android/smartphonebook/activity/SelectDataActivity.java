/*
 * Lists the email or phone data of contacts, chosen by the EXTRA_KEY_FUNC_TYPE extra (0 mail, 1
 * phone), and returns the tapped row's data URI with RESULT_OK. Three loaders run in a chain: all
 * data first, whose result starts the starred-contact ID load, whose result starts a data load
 * limited to those IDs, whose result binds the full list and enables the index bar. The index bar
 * then swaps the list between the two data cursors or jumps to kana sections found by
 * ContactIndex. Before loading, onCreate may stop with a dialog: for one package when the session
 * is not logged in, for others on first run. Cancel and back return RESULT_CANCELED.
 */
package jp.ralnetro.android.smartphonebook.activity;

import account.AccountType;
import base.BaseActivity;
import app.contact.ContactIndex;
import app.data.ContactsManager;
import account.model.ContactRow;
import account.model.DataRow;
import app.contacts.PermissionUtils;
import app.query.ContactQuery;
import app.query.ContactSelectionBuilder;
import app.account.UserSession;
import app.settings.SettingsStore;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.log.StringUtils;
import app.log.LogBuilder;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.DataList;
import jp.ralnetro.android.smartphonebook.activity.parts.IndexBar;

/**
 * データ選択用Activity
 */
public class SelectDataActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Tag for the verbose loader logs.
	 */
	private static final String TAG = "SelectDataActivity";

	// Loaderの種類
	private static final int LOADER_FAVORITES = 1;
	/**
	 * Run in the order LOADER_DATA_ALL, LOADER_FAVORITES, LOADER_DATA_FAVORITES, each started from
	 * the previous one's result.
	 */
	private static final int LOADER_DATA_FAVORITES = 2;
	private static final int LOADER_DATA_ALL = 3;

	// 機能（0: メール、1: 電話）
	private int funcType = 0;

	// リスト
	private DataList dataList = null;
	// Indexバー
	private IndexBar indexBar = null;

	/**
	 * Supplies section positions for the index bar; its groups are loaded in applyLoadedData.
	 */
	private ContactIndex listController = null;

	// Cursor
	private Cursor allDataCursor = null;
	/**
	 * Starred contacts' data rows, shown when the favorite index is selected.
	 */
	private Cursor favoritesDataCursor = null;
	/**
	 * Last starred-ID cursor, kept so an equal later delivery can be skipped.
	 */
	private Cursor favoriteIdsCursor = null;

	/**
	 * Contact IDs read from LOADER_FAVORITES; used as the contact filter for
	 * LOADER_DATA_FAVORITES.
	 */
	private List favoriteIds = null;

	/**
	 * Filled by onPermissionsResult for the runnable it posts.
	 */
	private int[] grantResults;
	private int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For this one package the gate is the login state, for every other package the first-run
		// flag; failing it shows a dialog whose OK finishes, and the layout is never set.
		if (this.getPackageName().equals("jp.ralnetro.android.smartphonebook.kajima")) {
			if (!ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
				this.showPermissionDeniedDialog();
				return;
			}
		} else {
			SettingsStore store = SettingsStore.create(this);
			boolean firstrun = store.isFirstRun();
			if (firstrun) {
				// 未ログイン判定
				this.showPermissionDeniedDialog();
				return;
			}
		}
		this.setContentView(R.layout.activity_select_data);

		// A missing extra gives 0, the mail list.
		this.funcType = this.getIntent().getIntExtra("EXTRA_KEY_FUNC_TYPE", 0);

		this.setupViews();

		// Must exist before any load finishes, since applyLoadedData and the index listener both
		// use it.
		this.listController = new ContactIndex();

		// With permission, loading starts now; otherwise it starts from onPermissionsResult after
		// a grant.
		if (!PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
			this.requestContactsPermission();
		} else {
			this.initLoader(LOADER_DATA_ALL);
		}

	}

	@Override
	public void onDestroy() {

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		// All three loaders are destroyed before the base class tears down.
		loaderManager.destroyLoader(LOADER_FAVORITES);
		loaderManager.destroyLoader(LOADER_DATA_FAVORITES);
		loaderManager.destroyLoader(LOADER_DATA_ALL);

		super.onDestroy();
	}

	private void initLoader(int loaderManagerId) {
		LoaderManager manager = LoaderManager.getInstance(this);
		// An unknown ID is initialized; an existing one is restarted so onCreateLoader rebuilds
		// its query, e.g. LOADER_DATA_FAVORITES picks up a new favoriteIds.
		Loader existing = manager.getLoader(loaderManagerId);
		if (existing == null) {
			manager.initLoader(loaderManagerId, null, this);
		} else {
			manager.restartLoader(loaderManagerId, null, this);
		}
	}

	/** キャンセルボタン処理 */
	private void cancelAndFinish() {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	private ContactSelectionBuilder buildQuery() {

		// Copies the display filter's excluded accounts into a new list for the builder.
		List accountIds = new ArrayList();
		accountIds.addAll(this.getDisplayFilter().getExcludedAccounts());

		List mimeTypes = new ArrayList<>();

		// Any funcType other than 0 or 1 leaves the MIME type list empty.
		switch (this.funcType) {
		case 0:
			mimeTypes.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			break;
		case 1:
			mimeTypes.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			break;
		default:
			break;
		}

		ContactSelectionBuilder builder = ContactSelectionBuilder.create();
		// Keeps only the filter flag bits that are also in AccountType.All. For example, if All
		// were 0b011 and the flags 0b110, the scope mask would be 0b010.
		builder.setAccountScope(AccountType.fromValue(AccountType.All.getValue() & this.getDisplayFilter().getAccountMask()));
		builder.setExcludedAccounts(accountIds);
		builder.setMimeTypes(mimeTypes);
		return builder;
	}

	/**
	 * UI要素の準備
	 */
	private void setupViews() {

		this.dataList = (DataList) this.findViewById(R.id.view_list);
		this.indexBar = (IndexBar) this.findViewById(R.id.view_indexbar);
		TextView titleTextView = (TextView) this.findViewById(R.id.text_function_name);
		Button closeButton = (Button) this.findViewById(R.id.bt_cancel);

		titleTextView.setText(R.string.to);

		// Same mapping as buildQuery; other values keep the DataList's own list type.
		switch (this.funcType) {
		case 1:
			// リストタイプを選択
			this.dataList.setListType(DataList.ListType.PHONE);
			break;
		case 0:
			// リストタイプを選択
			this.dataList.setListType(DataList.ListType.MAIL);
			break;
		default:
			break;
		}

		// itemクリック時のリスナーを設定する
		this.dataList.setOnActionListener(new DataList.OnActionListener() {
			@Override
			public void onItemSelected(Integer id) {
				// The selected id becomes the last path segment of the returned URI.
				SelectDataActivity.this.returnSelection(id);
			}

		});

		// Kept off until applyLoadedData, which runs only after favoritesDataCursor has been set.
		this.indexBar.setEnabled(false);
		this.indexBar.setOnIndexSelectListener(new IndexBar.OnIndexSelectListener() {
			@Override
			public void onFavoriteSelected() {

				if (SelectDataActivity.this.dataList != null) {
					// Shows only starred contacts' rows; clearing the favorite goes back to
					// allDataCursor.
					SelectDataActivity.this.dataList.setAdapter(SelectDataActivity.this.favoritesDataCursor);
				}
			}

			@Override
			public void onFavoriteCleared() {

				if (SelectDataActivity.this.dataList != null) {
					SelectDataActivity.this.dataList.setAdapter(SelectDataActivity.this.allDataCursor);
				}
			}

			@Override
			public void onSearchSelected() {
			}

			@Override
			public void onIndexSelected(StringUtils.KanaCharClass kanaCharClass) {
				// Null when that kana class has no section; the list then does not move.
				Integer index = SelectDataActivity.this.listController.getSectionPosition(kanaCharClass);
				if (index != null) {
					if (SelectDataActivity.this.dataList != null) {
						SelectDataActivity.this.dataList.setSelection(index);
					}
				}
			}
		});
		this.indexBar.setSearchEnabled(Boolean.FALSE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectDataActivity.this.cancelAndFinish();
			}
		});

	}

	/**
	 * Runs each time new starred data arrives, that is once all three loaders have delivered.
	 */
	private void applyLoadedData() {

		if (this.dataList != null) {
			this.dataList.setAdapter(this.allDataCursor);
			this.dataList.setEmptyView(this.findViewById(android.R.id.empty));

		}

		this.indexBar.setEnabled(true);

		// Pending ContactIndex work is cancelled before loading groups again with a freshly built
		// query.
		this.listController.cancelPending();

		this.listController.loadGroups(this.buildQuery());

	}

	private void showPermissionDeniedDialog() {

		String title = this.getResources().getString(2131755622);
		String message = this.getResources().getString(2131755392);

		ConfirmDialogFragment myConfirm = new ConfirmDialogFragment();

		// OK finishes the activity; no result is set on this path.
		myConfirm.setOkOnlyArgs(title, message, new ConfirmDialogFragment.OkOnlyListener() {
			@Override
			public void onOk() {
				SelectDataActivity.this.finish();
			}
		});

		myConfirm.show(this.getSupportFragmentManager(), "");
	}

	private void returnSelection(Integer id) {

		Intent intent = new Intent();
		// The result is DataRow.CONTENT_URI with the selected data ID as the last path segment; for
		// example, id 42 appends "/42".
		Uri dataUri = DataRow.CONTENT_URI.buildUpon()
				.appendPath(id.toString()).build();
		intent.setData(dataUri);
		// Finishes right after the result, so one tap returns one row.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {

		LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withMessage("### onCreateLoader").log();

		ContactSelectionBuilder builder = null;

		// LOADER_FAVORITES asks for starred contacts, LOADER_DATA_FAVORITES adds favoriteIds to
		// buildQuery's filter, LOADER_DATA_ALL uses buildQuery alone; unknown IDs give null.
		switch (i) {

		case LOADER_FAVORITES:

			//スター付きコンタクトIDの取得
			ContactQuery params = ContactQuery.create();
			params.setFavorite(Boolean.TRUE);

			return ContactsManager.getInstance().loadContactsWithPhoto(params);

		case LOADER_DATA_FAVORITES:
			//スター付きデータの取得
			builder = this.buildQuery();
			builder.setContactIds(this.favoriteIds);
			return ContactsManager.getInstance().loadContactList(builder);

		case LOADER_DATA_ALL:
			builder = this.buildQuery();
			return ContactsManager.getInstance().loadContactList(builder);

		default:
			return null;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withMessage("### onLoaderReset").log();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {

		// The loader result is treated as a Cursor.
		this.handleLoadFinished(loader, (Cursor) data);

	}

	public void handleLoadFinished(Loader loader, Cursor data) {

		// A null result is only logged; the chain does not go on for that loader.
		if (data == null) {
			LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
					.withMessage("##### onLoadFinished Cursor null !!!!!!!!!!!!!").log();
			return;
		}

		switch (loader.getId()) {

		case LOADER_FAVORITES:
			LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
					.withMessage("### onLoadFinished LOADER_FAVORITES").log();

			// レコードが同じ場合は何もしない
			Cursor oldCursor = SelectDataActivity.this.favoriteIdsCursor;
			// A delivery equal to the cursor already held is ignored, so the next loader is not
			// restarted.
			if (oldCursor != null && oldCursor.equals(data)) {
				// 変更なし
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withMessage("### SAME DATA").log();
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
						.withValue("Favorites Cursor Count", data.getCount()).log();
				return;
			}

			SelectDataActivity.this.favoriteIdsCursor = data;
			SelectDataActivity.this.favoriteIds = new ArrayList<Integer>();
			// Each row adds its contact ID, e.g. three starred contacts give a three-element list.
			while (data.moveToNext()) {
				SelectDataActivity.this.favoriteIds.add(ContactRow.getId(data));
			}
			SelectDataActivity.this.initLoader(LOADER_DATA_FAVORITES);
			break;

		case LOADER_DATA_FAVORITES:

			LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
					.withMessage("### onLoadFinished LOADER_DATA_FAVORITES").log();

			// レコードが同じ場合は何もしない
			Cursor oldCursor2 = SelectDataActivity.this.favoritesDataCursor;
			if (oldCursor2 != null && oldCursor2.equals(data)) {
				// 変更なし
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withMessage("### SAME DATA").log();
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
						.withValue("Data Favorites Cursor Count", data.getCount()).log();
				return;
			}

			SelectDataActivity.this.favoritesDataCursor = data;
			// Stops the favorites data loader once its cursor is taken.
			loader.stopLoading();
			SelectDataActivity.this.applyLoadedData();
			break;

		case LOADER_DATA_ALL:

			LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
					.withMessage("### onLoadFinished LOADER_DATA_ALL").log();

			// レコードが同じ場合は何もしない
			Cursor oldCursor3 = SelectDataActivity.this.allDataCursor;
			if (oldCursor3 != null && oldCursor3.equals(data)) {
				// 変更なし
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG).withMessage("### SAME DATA").log();
				LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
						.withValue("Data Cursor Count", data.getCount()).log();
				return;
			}

			SelectDataActivity.this.allDataCursor = data;
			// All data is in; the starred-ID load is next.
			SelectDataActivity.this.initLoader(LOADER_FAVORITES);
			break;

		default:

			LogBuilder.debug().withPriority(Log.VERBOSE).withTag(TAG)
					.withMessage("### onLoadFinished OTHER").log();
			// Any other loader ID is stopped after its result.
			loader.stopLoading();
			break;

		}
	}

	@Override
	public void onPermissionsResult(PermissionsContract.PermissionsResult result) {
		// Stored in fields because the posted runnable reads requestCode and grantResults.
		this.requestCode = result.getRequestCode();
		String permissions[] = result.getPermissions();
		final int[] grantResults = result.getGrantResults();
		LogBuilder.debug().withPriority(Log.DEBUG).withTag("UI")
				.withValue("onRequestPermissionsResult() requestCode = ", this.requestCode).log();
		this.grantResults = grantResults;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				switch (SelectDataActivity.this.requestCode) {
				case 1:
					// On grant the loader chain starts from LOADER_DATA_ALL.
					if (PermissionUtils.isAllGranted(SelectDataActivity.this.grantResults)) {
						// パーミッションが許可された場合は連絡先の取得を開始する
						SelectDataActivity.this.initLoader(LOADER_DATA_ALL);

					} else {
						// 連絡先の権限が拒否された場合
						boolean showRationale = PermissionUtils
								.shouldShowRationale(SelectDataActivity.this, android.Manifest.permission.READ_CONTACTS);
						// If the rationale can still be shown the screen finishes; otherwise a
						// dialog offers the app settings, and both OK and cancel finish.
						if (showRationale) {
							SelectDataActivity.this.finish();
						} else {
							// アプリの設定へ
							ConfirmDialogFragment myConfirm = new ConfirmDialogFragment();
							String myMessage = SelectDataActivity.this.getString(R.string.info_permissions_alert_show_setting_app,
									"連絡先");
							myConfirm.setOkOnlyArgsWithCancel(SelectDataActivity.this.getString(R.string.ok), myMessage,
									new ConfirmDialogFragment.OkOnlyListener() {
										@Override
										public void onOk() {
											PermissionUtils.openAppSettings(SelectDataActivity.this);
											SelectDataActivity.this.finish();
										}
									}, new ConfirmDialogFragment.CancelListener() {
										@Override
										public void onCancel() {
											SelectDataActivity.this.finish();
										}
									});
							myConfirm.show(SelectDataActivity.this.getSupportFragmentManager(), "");
						}
					}
					break;
				default:
					break;
				}
			}
		});
		// Forwards the same values to the base class before the posted runnable runs.
		super.onRequestPermissionsResult(this.requestCode, permissions, grantResults);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key release cancels with RESULT_CANCELED and consumes the event; other keys use
		// the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				this.cancelAndFinish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
