/*
 * Lets the user pick which contact accounts and which four option groups are shown, and saves that
 * choice. onCreate checks the READ_CONTACTS permission. With it, the layout is set, initViews
 * wires the buttons and option rows, and loadAccountsInBackground reads the device accounts,
 * authenticators, installed apps and the account list on a worker thread, then posts the list
 * setup to the main looper. checkedStates, keyed by row position, is shared by the adapter's
 * getView, the row listeners, onClick and getCheckedAccounts. OK writes the checked accounts and
 * option flags to SettingsStore and returns RESULT_OK; cancel returns RESULT_CANCELED.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.account.DisplayFlags;
import app.account.UserSession;
import tasks.BackgroundTasks;
import base.BaseActivity;
import options.DisplayColor;
import app.contacts.PermissionUtils;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.query.AccountFilter;
import app.settings.SettingsStore;
import account.model.StringPair;

import jp.ralnetro.android.smartphonebook.R;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 表示するアカウント情報選択Activity */
public class DisplaySelectAccountActivity extends BaseActivity implements OnClickListener {
	/** Application Tag */
	private static final String TAG = DisplaySelectAccountActivity.class.getSimpleName();
	/** アカウントタイプアイコンマップ */
	private Map authenticatorMap = new HashMap();
	/** Account情報 */
	private Account[] accounts;
	/** Contact情報保持 */
	private ArrayList<StringPair> contacts;
	/** 認証Type */
	private AuthenticatorDescription[] authenticatorTypes;
	/** ListView */
	private ListView listView;
	/** Adapter */
	private AccountAdapter adapter;
	/** 結果反映ボタン */
	private Button okButton;
	/** 戻るボタン */
	private Button cancelButton;
	/** checkStatus */
	private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	/** 親画面がメニューであった場合のFlag */
	private int parentMode;
	/** 通常モード確認 */
	private boolean normalMode;
	/** インストール済みアプリ一覧 */
	private List<ApplicationInfo> installedApps;
	/** パッケージマネージャー */
	private PackageManager packageManager;
	/** パーミッション要求結果 */
	private int[] grantResults;
	/** パーミッション要求コード */
	private int requestCode;
	//　各チェックボックス
	/** すべて選択チェックボックス */
	private CheckBox selectAllCheckBox;
	/** デフォルト(本体)チェックボックス */
	private CheckBox firstOptionCheckBox;
	/** SMARTアドレス帳(Private)チェックボックス */
	private CheckBox secondOptionCheckBox;
	/** SMARTアドレス帳(Share)チェックボックス */
	private CheckBox thirdOptionCheckBox;
	/** SMARTアドレス帳(お客様)チェックボックス */
	private CheckBox fourthOptionCheckBox;
	/** アカウントローダースレッド */
	private Thread loaderThread;


	/**
	 * Must run after setContentView because every view is looked up with findViewById. It reads
	 * KEY_PARENT (0 when absent) and the display color, styles and wires both buttons, and decides
	 * which option rows are visible and clickable.
	 */
	private void initViews() {
		// MenuActivityからの場合は親を判別、もどるキーを消すためのフラグ
	    this.parentMode = this.getIntent().getIntExtra("KEY_PARENT", 0);

		// 通常表示モードか取得
		this.normalMode = SettingsStore.create(this).getDisplayColor().name().equals(DisplayColor.NORMAL.name()) ? true : false;
		
		// リスト設定
		listView = (ListView)findViewById(R.id.list);
		// 結果反映ボタン
		okButton = (Button)findViewById(R.id.okButton);
		// normalMode is true only when the stored display color has the same name as
		// DisplayColor.NORMAL. In that mode each of the four listed account types gets its own
		// ripple background; any other value keeps the layout's background.
		if (normalMode) {
			switch (BackgroundTasks.getInstance().getAccountType()) {
				case SHARE:	// 共有
					okButton.setBackgroundResource(R.drawable.ripple_sharecolormode_custom);
					break;
				case CUSTOMER:	// お客様
					okButton.setBackgroundResource(R.drawable.ripple_customerdarkmode_custom);
					break;
				case CLOUD:	// クラウド
					okButton.setBackgroundResource(R.drawable.ripple_cloudcolormode_custom);
					break;
				case PRIVATE:	// プライベート
					okButton.setBackgroundResource(R.drawable.ripple_localnormalmode_custom);
					break;
			}
		} else {
			// Outside normal mode only CLOUD gets its own ripple; every other account type uses
			// the share ripple.
			switch (BackgroundTasks.getInstance().getAccountType()) {
				case CLOUD:	// クラウド
					okButton.setBackgroundResource(R.drawable.ripple_cloudcolormode_custom);
					break;
				default:
					okButton.setBackgroundResource(R.drawable.ripple_sharecolormode_custom);
					break;
			}
		}
		okButton.setOnClickListener(new OnClickListener() {
			// 結果反映ボタンクリック時
			public void onClick(View v) {
				// 選択されているAccountの情報を取得
				ArrayList accounts = getCheckedAccounts();
				// MenuActivityからの場合はSMART以外のアカウントが選択されていなければMessage表示
				if (parentMode == 1) {
					// With KEY_PARENT 1, at least one checked row must have a type other than the
					// literal "SMARTアドレス帳". Example: two checked rows, both of that type, show the
					// dialog and save nothing. With no checked rows, hasOtherAccount stays false
					// and the dialog is shown too.
					boolean hasOtherAccount = false;
					for (Object accountObj : accounts) {
						StringPair account = (StringPair)accountObj;
						if (!account.getSecond().equals("SMARTアドレス帳")) {
							hasOtherAccount = true;
							break;
						}
					}
					if (!hasOtherAccount) {
						showMessageDialog(R.string.dialog_title_search, R.string.errmsg_search_1);
						return;
					}
				}
				// 選択アカウント情報を保存
				SettingsStore.create(DisplaySelectAccountActivity.this).saveAccounts(accounts);
				// Once this flag is set, the loader's next run restores row checks from the saved
				// list instead of checking every row.
				SettingsStore.create(DisplaySelectAccountActivity.this).setAccountSelectFlag();
				
				// The four option checkboxes are saved even when their rows are hidden; the loader
				// reads the same four values back to seed them.
				SettingsStore.create(DisplaySelectAccountActivity.this).setNativeDbVisible(firstOptionCheckBox.isChecked());
				SettingsStore.create(DisplaySelectAccountActivity.this).setPrivateDbVisible(secondOptionCheckBox.isChecked());
				SettingsStore.create(DisplaySelectAccountActivity.this).setShareDbVisible(thirdOptionCheckBox.isChecked());
				SettingsStore.create(DisplaySelectAccountActivity.this).setCustomerDbVisible(fourthOptionCheckBox.isChecked());
				
				// 戻す
				Intent intent = new Intent();
				// The intent carries no extras; the selection reaches others only through
				// SettingsStore.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// ボタン機能実装
		// 戻るボタン
		cancelButton = (Button)findViewById(R.id.cancelButton);
		// With KEY_PARENT 1, cancel only shows a message and the screen stays. Otherwise nothing
		// is saved and RESULT_CANCELED is returned.
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick (View v) {
				// MenuActivityからの場合はMessage表示
				if (parentMode == 1) {
					showMessageDialog(R.string.dialog_title_init, R.string.errmsg_init_1);
					return;
				}
				// 戻す
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		// These checkboxes have no listeners of their own. They are toggled from their row layouts
		// in onClick and from the list row listeners in getView.
		selectAllCheckBox = (CheckBox)findViewById(R.id.selectAllCheckBox);
 		firstOptionCheckBox = (CheckBox)findViewById(R.id.firstOptionCheckBox);
 		secondOptionCheckBox = (CheckBox)findViewById(R.id.secondOptionCheckBox);
 		thirdOptionCheckBox = (CheckBox)findViewById(R.id.thirdOptionCheckBox);
 		fourthOptionCheckBox = (CheckBox)findViewById(R.id.fourthOptionCheckBox);
 		
  		// The row layouts route clicks to this activity's onClick, which dispatches on the view
  		// id.
  		LinearLayout selectAllRowLayout = (LinearLayout)findViewById(R.id.select_all_row_layout);
 		LinearLayout thirdOptionRowLayout = (LinearLayout)findViewById(R.id.thirdOption_row_layout);
 		LinearLayout secondOptionRowLayout = (LinearLayout)findViewById(R.id.secondOption_row_layout);
 		LinearLayout firstOptionRowLayout = (LinearLayout)findViewById(R.id.firstOption_row_layout);
 		LinearLayout fourthOptionRowLayout = (LinearLayout)findViewById(R.id.fourthOption_row_layout);
 		
		// DisplayFlagsの取得との判定
		UserSession.SessionState loginStatus = ContactsManager.getInstance().getLoginStatus();
		DisplayFlags displayFlags = ContactsManager.getInstance().getAccountInfo();
 		
		// Option rows are offered only when DisplayFlags exist and the login state is not NONE.
		// Each SMART row also needs both its display flag and its sync flag. A hidden row's
		// checkbox is still seeded and saved, but the user cannot toggle it from its row.
		if (displayFlags != null && !loginStatus.equals(UserSession.SessionState.NONE)) {
	 		selectAllRowLayout.setOnClickListener(this);
			firstOptionRowLayout.setOnClickListener(this);
			
			if (displayFlags.getDispPrivate() && displayFlags.getSyncPrivate()) {
		 		secondOptionRowLayout.setOnClickListener(this);
			} else {
				// The separator is hidden with its row so no stray divider remains.
				findViewById(R.id.secondOptionRowSeparator).setVisibility(View.GONE);
				secondOptionRowLayout.setVisibility(View.GONE);
			}
			if (displayFlags.getDispShare() && displayFlags.getSyncShare()) {
		 		thirdOptionRowLayout.setOnClickListener(this);
			} else {
				findViewById(R.id.thirdOptionRowSeparator).setVisibility(View.GONE);
				thirdOptionRowLayout.setVisibility(View.GONE);
			}
			if (displayFlags.getDispCustomer() && displayFlags.getSyncCustomer()) {
		 		fourthOptionRowLayout.setOnClickListener(this);
			} else {
				findViewById(R.id.fourthOptionRowSeparator).setVisibility(View.GONE);
				fourthOptionRowLayout.setVisibility(View.GONE);
			}
		} else {
	 		// Without flags or a login, only the select-all row stays active. All four option rows
	 		// and all four separators are hidden; the first separator is hidden only on this path.
	 		selectAllRowLayout.setOnClickListener(this);
			//　各チェックボックス
			firstOptionRowLayout.setVisibility(View.GONE);
			secondOptionRowLayout.setVisibility(View.GONE);
			thirdOptionRowLayout.setVisibility(View.GONE);
			fourthOptionRowLayout.setVisibility(View.GONE);
			findViewById(R.id.fourthOptionRowSeparator).setVisibility(View.GONE);
			findViewById(R.id.thirdOptionRowSeparator).setVisibility(View.GONE);
			findViewById(R.id.secondOptionRowSeparator).setVisibility(View.GONE);
			findViewById(R.id.firstOptionRowSeparator).setVisibility(View.GONE);
		}
	}
	/**
	 * Accountsの読み込みをバックグラウンドスレッドで開始します。
	 * 読み込み完了後はUIスレッドで表示を設定します。
	 */
	private void loadAccountsInBackground() {
		// 進捗ダイアログの表示
		showProgress();

		// Everything written here (accounts, authenticatorMap, packageManager, installedApps,
		// contacts, adapter) is read later by getAccountIcon and the adapter on the main thread.
		// The posted block is what first attaches the adapter, so rows are drawn only after these
		// fields are filled.
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// アカウント情報読み込み
					
					// OSに登録されているAccountの取得 
					accounts = AccountManager.get(DisplaySelectAccountActivity.this).getAccounts();
					// Only logs each device account's name and type at verbose priority.
					for(Account account : accounts) {
						LogBuilder.debug()
								.withPriority(android.util.Log.VERBOSE)
								.withTag(TAG)
								.withKeyValue("AccountManager:アカウント", account.name)
								.log();
						LogBuilder.debug()
								.withPriority(android.util.Log.VERBOSE)
								.withTag(TAG)
								.withKeyValue("AccountManager:タイプ", account.type)
								.log();
					}
					// 登録されている認証Typeの取得
					authenticatorTypes = AccountManager.get(DisplaySelectAccountActivity.this).getAuthenticatorTypes();
					// アカウント種別(キー)とAuthenticatorDescription(値)を登録 
					for(AuthenticatorDescription authenticatorType : authenticatorTypes) {
						// The key is the authenticator's account type string; a later entry with
						// the same type replaces an earlier one. getAccountTypeIcon looks icons up
						// here.
						authenticatorMap.put(authenticatorType.type, authenticatorType);
					}
					// インストール済みアプリ一覧を取得
					packageManager = getPackageManager();
					// API 33 and later use the ApplicationInfoFlags overload, older versions the
					// int overload. Both pass no flags.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						installedApps = packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0));
					} else {
						installedApps = packageManager.getInstalledApplications(0);
					}
					// Only logs app labels and package names. The non-null branch is the one taken
					// whenever loadLabel yields a CharSequence.
					for(ApplicationInfo applicationInfo : installedApps) {
						if (applicationInfo.loadLabel(packageManager).toString() != null) {
							LogBuilder.debug()
									.withPriority(android.util.Log.VERBOSE)
									.withTag(TAG)
									.withKeyValue("アプリ名", applicationInfo.loadLabel(packageManager).toString())
									.log();
							LogBuilder.debug()
									.withPriority(android.util.Log.VERBOSE)
									.withTag(TAG)
									.withKeyValue("パッケージ名", applicationInfo.packageName)
									.log();
						} else {
					    	LogBuilder.debug()
					    			.withPriority(android.util.Log.VERBOSE)
					    			.withTag(TAG)
					    			.withMessage("NoName")
					    			.log();
						}
					}
					
					// アカウント一覧のコンタクト情報の取得
					AccountFilter f = AccountFilter.create();
					// The filter is set with SMART accounts allowed but not exclusive. Each
					// returned pair becomes one row, with its first value used as the name and its
					// second as the type.
					f.setSmartAccountAllowed(true);
					f.setSmartAccountOnly(false);
					
					// The list is replaced as a whole. Row index i in checkedStates always refers
					// to contacts.get(i).
					contacts = (ArrayList)ContactsManager.getInstance().getAccounts(f);
					
					// This sleep is where an interrupt from onPause takes effect. If the flag is
					// set by then, sleep throws, the catch ends the thread, and no adapter is
					// built and nothing is posted.
					Thread.sleep(1);
					for (int i = 0; i < contacts.size(); i++) {
						LogBuilder.debug()
								.withPriority(android.util.Log.VERBOSE)
								.withTag(TAG)
								.withKeyValue("ContactsManager:アカウント", contacts.get(i).getFirst())
								.log();
						LogBuilder.debug()
								.withPriority(android.util.Log.VERBOSE)
								.withTag(TAG)
								.withKeyValue("ContactsManager:タイプ", contacts.get(i).getSecond())
								.log();
					}
					// アダプター生成
					adapter = new AccountAdapter(DisplaySelectAccountActivity.this, R.layout.display_select_account_row);

					// UIスレッドで表示設定
					Handler handler = new Handler(Looper.getMainLooper());
					// View and adapter work must happen on the main thread, so it is posted to the
					// main looper rather than run on this worker.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 進捗ダイアログの非表示
							hideProgress();
							// アダプター設定
							listView.setAdapter(adapter);
							// スクロールキャッシュを無効化
							listView.setScrollingCacheEnabled(false);
							// CheckBoxにフォーカスを当てない
							listView.setItemsCanFocus(false);
							// リスト内に複数選択設定（Row選択）
							listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							// Seeds checkedStates with one entry per row. Without a saved
							// selection, every row is checked.
							if(!SettingsStore.create(DisplaySelectAccountActivity.this).isAccountSelectFlag()) {
								// 未選択の場合は選択を全て有効とする
								for(int i = 0; i < listView.getCount(); i++) {
									// listView.getCount() equals contacts.size() here because the
									// adapter was attached just above.
									checkedStates.put(i, true);
								}
							} else {
								// A row is checked only if some saved pair matches it. Example:
								// saved [("a@x","com.x")] and rows
								// [("a@x","com.x"),("a@x","com.y")] give {0:true, 1:false}.
								List<StringPair> selectAccounts = SettingsStore.create(DisplaySelectAccountActivity.this).getAccounts();
								for(int i = 0; i < listView.getCount(); i++) {
									boolean checked = false;
									for (int j = 0; j < selectAccounts.size(); j++) {
										LogBuilder.debug()
												.withPriority(android.util.Log.VERBOSE)
												.withTag(TAG)
												.withKeyValue("SavedState:アカウント", selectAccounts.get(j).getFirst())
												.log();
										LogBuilder.debug()
												.withPriority(android.util.Log.VERBOSE)
												.withTag(TAG)
												.withKeyValue("SavedState:タイプ", selectAccounts.get(j).getSecond())
												.log();
										// Both the name and the type must be equal; a matching
										// name alone does not count.
										if (contacts.get(i).getFirst().equals(selectAccounts.get(j).getFirst()) && 
											contacts.get(i).getSecond().equals(selectAccounts.get(j).getSecond())) {
												checked = true;
												break;
										}
									}
									checkedStates.put(i, checked);
								}
							}
							// チェックボックス初期設定
							firstOptionCheckBox.setChecked(SettingsStore.create(DisplaySelectAccountActivity.this).isNativeDbVisible());
							secondOptionCheckBox.setChecked(SettingsStore.create(DisplaySelectAccountActivity.this).isPrivateDbVisible());
							thirdOptionCheckBox.setChecked(SettingsStore.create(DisplaySelectAccountActivity.this).isShareDbVisible());
							fourthOptionCheckBox.setChecked(SettingsStore.create(DisplaySelectAccountActivity.this).isCustomerDbVisible());
							// Select-all is checked only when no row and no option box is checked.
							// In this screen its checked state stands for "nothing selected". This
							// block never clears it.
							boolean allFalseFlag = true;
							for(Boolean checked : checkedStates.values()) {
								allFalseFlag = (checked) ? false : allFalseFlag;
							}
							if (allFalseFlag && !firstOptionCheckBox.isChecked() && !secondOptionCheckBox.isChecked()
								&& !thirdOptionCheckBox.isChecked() && !fourthOptionCheckBox.isChecked()) {
								selectAllCheckBox.setChecked(true);
							}
						}
					});
				} catch (InterruptedException e) {
					// Reached only after onPause interrupts a finishing activity. Nothing is
					// posted, so no view is touched after finish.
					e.printStackTrace();
				}
			}
		});
		loaderThread.start();
	}

	/**
	 * Shows a dialog with only an OK button whose callback does nothing. The user just reads the
	 * message and stays on this screen.
	 */
	private void showMessageDialog(int titleResId, int messageResId) {
		String title = getResources().getString(titleResId);
		String message = getResources().getString(messageResId);
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setOkOnlyArgs(title, message, new ConfirmDialogFragment.OkOnlyListener() {
			@Override
			public void onOk() {

			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Called right after setContentView, both from onCreate and from the permission result.
	 */
	private void setupScreen() {
		initViews();
	}
	/**
	 * アカウント種別からアイコンを返します。
	 * @param accountType アカウント種別
	 * @return アイコン
	 */
	protected Drawable getAccountTypeIcon(String accountType) {

		// Returns null when the type has no registered authenticator, when its package cannot be
		// opened, or when the icon resource is missing. It depends on authenticatorMap, which the
		// loader fills.
		if (authenticatorMap.containsKey(accountType)) {

			try {
				AuthenticatorDescription ad = (AuthenticatorDescription)authenticatorMap.get(accountType);
			    // iconId is a resource id inside the authenticator's own package, so it must be
			    // resolved through that package's context, not this app's.
			    Drawable iconDrawable = ContextCompat.getDrawable(createPackageContext(ad.packageName, 0), ad.iconId);
			    return iconDrawable;
			} catch (NameNotFoundException nfe) {
			
				LogBuilder.warning()
					.withPriority(android.util.Log.VERBOSE)
					.withTag(TAG)
					.withKeyValue("No icon name for account type", accountType)
					.log();
			} catch (Resources.NotFoundException nfe) {
			
				LogBuilder.warning()
					.withPriority(android.util.Log.VERBOSE)
					.withTag(TAG)
					.withKeyValue("No icon resource for account type", accountType)
					.log();
			}
		}
		return null;
	}

	/**
	 * アカウント名とアカウント種別からアイコンを返します。<br>
	 * @param accountName アカウント名
	 * @param accountType アカウント種別
	 * @return アイコン
	 */
	private Drawable getAccountIcon(String accountName,String accountType) {
		// 取得したアイコンを格納
	    Drawable iconDrawable = null;
	    // Tries sources in order. First, for a name ending in "@gmail.com", the icon of a device
	    // account with the same type. Then any device account of that type. Then an installed app
	    // matching by label or package. Last, an app whose package starts with a prefix of the
	    // type.
	    boolean accountfix = false;
		
	    // コンタクト情報のアカウントがGmailの場合は該当するAccountManagerのアイコンを優先して返す
	    if (accountName.endsWith("@gmail.com")) {
		    // Returns on the first device account of the same type, even if its icon lookup gives
		    // null. When no account has that type, it falls through to the general search.
		    for(Account account : accounts) {
				if (account.type.equals(accountType)) {
		            return this.getAccountTypeIcon(account.type);
				}
			}
	    }
	    //コンタクト情報のアカウントでアイコン抽出
	    for(Account account : accounts) {
			//	取得したaccountTypeが該当したらそのアイコンを表示
			if (account.type.equals(accountType)) {
	            // All matching accounts share the same type, so overwriting gives the same icon
	            // lookup each time.
	            iconDrawable = this.getAccountTypeIcon(account.type);
	            accountfix = true;
			}
		}
	    // Once a device account of this type exists, the app searches are skipped even if the icon
	    // was null; getView then uses a built-in drawable.
	    if (accountfix) {
	    	LogBuilder.debug()
        		.withPriority(android.util.Log.VERBOSE)
        		.withTag(TAG)
        		.withMessage("getIcon Account Fix")
        		.log();
	    } else {
		    // Stops at the first app whose label equals the account name, or whose package name
		    // equals the account type.
		    for(ApplicationInfo applicationInfo : installedApps) {
				if (applicationInfo.loadLabel(packageManager).toString() != null) {
					try {
						if (applicationInfo.loadLabel(packageManager).toString().equals(accountName)) {
				            iconDrawable = packageManager.getApplicationIcon(applicationInfo.packageName);
				            break;
				        } else if (applicationInfo.packageName.equals(accountType)) {
				            iconDrawable = packageManager.getApplicationIcon(applicationInfo.packageName);
				            break;
				        }
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		    // アイコンが見つからない場合はパッケージ名の前方一致で検索
		    if(iconDrawable == null) {
			    // The limit -1 keeps trailing empty parts. Example: "com.example.sync" gives
			    // ["com","example","sync"] and the prefix "com.example". A type with no dot gives
			    // one part and no search.
			    String[] parts = accountType.split("[.]", -1);
			    if (parts.length > 1) {
			    	if (parts[0].equals("com")) {
			    		String RegAccountType = parts[0] + "." + parts[1];
		    		    for(ApplicationInfo applicationInfo : installedApps) {
		    		        if (applicationInfo.packageName.startsWith(RegAccountType)){
		    					try {
						            iconDrawable = packageManager.getApplicationIcon(applicationInfo.packageName);
					            	break;
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}
		    		        }
		    			}
			    	} else if (parts[0].equals("jp")) {
			    		// For "jp" types whose second part is "co", the prefix takes three parts
			    		// and the package must end with "account". Example: "jp.co.example.sync"
			    		// gives "jp.co.example", matched by "jp.co.example.account". Other "jp"
			    		// types use two parts, such as "jp.example".
			    		String RegAccountType = "";
			    		boolean checkAccount = true;
			    		if (parts[1].equals("co")) {
				    		RegAccountType = parts[0] + "." + parts[1] + "." + parts[2];
				    		for(ApplicationInfo applicationInfo : installedApps) {
		    		        	if (applicationInfo.packageName.startsWith(RegAccountType) && applicationInfo.packageName.endsWith("account")){
					            	try {
										iconDrawable = packageManager.getApplicationIcon(applicationInfo.packageName);
					    				checkAccount = false;
					    		        break;
									} catch (NameNotFoundException e) {
										e.printStackTrace();
									}
		    		        	}
		    				}
			    		} else {
			    			RegAccountType = parts[0] + "." + parts[1];
			    		}
			    		// Runs when no "account"-suffixed package was found, or for "jp" types
			    		// without "co". It accepts any package with the prefix, using the
			    		// three-part prefix in the "co" case.
			    		if (checkAccount) {
			    			for(ApplicationInfo applicationInfo : installedApps) {
		    		        	if (applicationInfo.packageName.startsWith(RegAccountType)){
					            	try {
										iconDrawable = packageManager.getApplicationIcon(applicationInfo.packageName);
			    		            	break;
									} catch (NameNotFoundException e) {
										e.printStackTrace();
									}
		    		        	}
		    				}
			    		}
			    	}
			    }
		    }
	    }
		// null makes getView choose a built-in drawable by whether the type is the SMART literal.
		return iconDrawable;
	}
	/**
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// MenuActivityからの場合は戻るキーを無効化
		if (this.parentMode == 1) {
			// With KEY_PARENT 1, the back key's release is consumed and a message is shown, so the
			// activity cannot be left this way. Every other event goes to the superclass.
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
				showMessageDialog(R.string.dialog_title_init, R.string.errmsg_init_1);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onClick(View v) {
		// Clicking the select-all row flips select-all, then sets every option box and every row
		// to the opposite. Example: unchecked becomes checked, so allFlag is true and all four
		// options and all rows become false.
		switch(v.getId()) {
			// すべて選択
			case R.id.select_all_row_layout: 
				// すべて選択チェックボックス
				this.selectAllCheckBox.setChecked(!this.selectAllCheckBox.isChecked());
				boolean allFlag = this.selectAllCheckBox.isChecked();
				this.firstOptionCheckBox.setChecked(!allFlag);
				this.secondOptionCheckBox.setChecked(!allFlag);
				this.thirdOptionCheckBox.setChecked(!allFlag);
				this.fourthOptionCheckBox.setChecked(!allFlag);
				// The loop assumes the keys run from 0 to size-1, as the loader seeded them.
				for (int i = 0; i < this.checkedStates.size(); i++) {
					this.checkedStates.put(i, !allFlag);
				}
				// Redrawing calls getView for visible rows, which re-applies the option boxes to
				// the SMART and non-SMART rows.
				this.adapter.notifyDataSetChanged();
				break;
			// デフォルト
			case R.id.firstOption_row_layout: 
				// デフォルトチェックボックス
				this.firstOptionCheckBox.setChecked(!this.firstOptionCheckBox.isChecked());
				boolean firstFlag = this.firstOptionCheckBox.isChecked();
				// Checking the first option only clears select-all; rows are not rechecked.
				// Unchecking it clears every non-SMART row.
				if(firstFlag) {
					this.selectAllCheckBox.setChecked(false);
				} else {
					for (int i = 0; i < contacts.size(); i++) {
						if (!contacts.get(i).getSecond().equals("SMARTアドレス帳")) {
							this.checkedStates.put(i, false);
						}
					}
					// allSelected stays true only if every row is unchecked. Select-all is then
					// checked if the other three options are also off.
					boolean allSelected = true;
					for(Boolean checked : this.checkedStates.values()) {
						allSelected = (checked) ? false : allSelected;
					}
					if (allSelected && !this.secondOptionCheckBox.isChecked() && !this.thirdOptionCheckBox.isChecked()
							&& !this.fourthOptionCheckBox.isChecked()) {
						this.selectAllCheckBox.setChecked(true);
					}
				}
				this.adapter.notifyDataSetChanged();
				break;
			// SMARTアドレス帳(Private)
			case R.id.secondOption_row_layout: 
				// SMARTアドレス帳(Private)チェックボックス
				this.secondOptionCheckBox.setChecked(!this.secondOptionCheckBox.isChecked());
				// Unchecking this option does not change rows directly. On redraw, getView
				// unchecks SMART rows once all three SMART options are off.
				boolean secondFlag = this.secondOptionCheckBox.isChecked();
				if(secondFlag) {
					this.selectAllCheckBox.setChecked(false);
				} else {
					boolean allSelected = true;
					for(Boolean checked : this.checkedStates.values()) {
						allSelected = (checked) ? false : allSelected;
					}
					if (allSelected && !this.firstOptionCheckBox.isChecked() && !this.thirdOptionCheckBox.isChecked()
							&& !this.fourthOptionCheckBox.isChecked()) {
						this.selectAllCheckBox.setChecked(true);
					}
				}
				this.adapter.notifyDataSetChanged();
				break;
			// SMARTアドレス帳(Share)
			case R.id.thirdOption_row_layout: 
				// SMARTアドレス帳(Share)チェックボックス
				this.thirdOptionCheckBox.setChecked(!this.thirdOptionCheckBox.isChecked());
				// Works the same as the private option, with the other three boxes checked for
				// select-all.
				boolean thirdFlag = this.thirdOptionCheckBox.isChecked();
				if(thirdFlag) {
					this.selectAllCheckBox.setChecked(false);
				} else {
					boolean allSelected = true;
					for(Boolean checked : this.checkedStates.values()) {
						allSelected = (checked) ? false : allSelected;
					}
					if (allSelected && !this.secondOptionCheckBox.isChecked() && !this.firstOptionCheckBox.isChecked()
							&& !this.fourthOptionCheckBox.isChecked()) {
						this.selectAllCheckBox.setChecked(true);
					}
				}
				this.adapter.notifyDataSetChanged();
				break;
			// SMARTアドレス帳(お客様)
			case R.id.fourthOption_row_layout:
				// SMARTアドレス帳(お客様)チェックボックス
				this.fourthOptionCheckBox.setChecked(!this.fourthOptionCheckBox.isChecked());
				// Works the same as the private option, with the other three boxes checked for
				// select-all.
				boolean fourthFlag = this.fourthOptionCheckBox.isChecked();
				if(fourthFlag) {
					this.selectAllCheckBox.setChecked(false);
				} else {
					boolean allSelected = true;
					for(Boolean checked : this.checkedStates.values()) {
						allSelected = (checked) ? false : allSelected;
					}
					if (allSelected && !this.secondOptionCheckBox.isChecked() && !this.thirdOptionCheckBox.isChecked()
							&& !this.firstOptionCheckBox.isChecked()) {
						this.selectAllCheckBox.setChecked(true);
					}
				}
				this.adapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * チェックされたアカウント情報を取得します。<br>
	 * @return StringPairの行単位のリスト
	 */
	private ArrayList getCheckedAccounts() {

		// Collects the rows whose state is true, in row order, as the adapter's StringPair items.
		// With no checked rows it returns an empty list.
		ArrayList retlist = new ArrayList();

		for (int i = 0; i < checkedStates.size(); i++) {

			if (checkedStates.get(i)) {

				StringPair row = (StringPair)listView.getAdapter().getItem(i);
				retlist.add(row);
			}
		}
		return retlist;
	}

	//
	// AccountListAdapterクラス
	//
	private class AccountAdapter extends BaseAdapter {
		/**
		 * Rows come straight from the activity's contacts list, and check state lives in the
		 * activity's checkedStates, so the adapter holds only an inflater and a layout id.
		 */
		private LayoutInflater inflater;
		private int layoutResId;

		/**
		 * Adapterコンストラクタ
		 * @param context コンテキスト
		 * @param layoutResId レイアウトリソースID
		 */
		public AccountAdapter(Context context, int layoutResId) {
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * ListViewの項目数を返します。<br>
		 * @return ListViweの項目数
		 */
		public int getCount() {

			// Returns 0 until the loader assigns contacts, so an attached list shows no rows
			// before then.
			if (contacts != null) {
				return contacts.size();
			} else {
				return 0;
			}
		}

		/**
		 * 指定した位置の行のオブジェクトを取得します。<br>
		 * @param pos ListViwe上の位置
		 * @return 指定した位置の行のオブジェクト
		 */
		public Object getItem(int pos) {
			if (contacts != null) {
				return contacts.get(pos);
			} else {
				return null;
			}
		}

		/**
		 * 指定した位置の行のIDを取得します。<br>
		 * @param pos ListViwe上の位置
		 * @return 指定した位置の行のID
		 */
		public long getItemId(int pos) {
			// 未使用
			return 0;
		}
		/**
		 * 指定した位置の行のアカウント名を返します。<br>
		 * @param pos ListViwe上の位置
		 * @return 指定した位置の行のアカウント名
		 */
		public String getAccountName(int pos) {
			// No null guard; it is called only from getView, which runs only when getCount is
			// above 0.
			return contacts.get(pos).getFirst();
		}
		/**
		 * 指定した位置の行のアカウント種別を返します。<br>
		 * @param pos ListViwe上の位置
		 * @return 指定した位置の行のアカウント種別
		 */
		public String getAccountType(int pos) {
			return contacts.get(pos).getSecond();
		}
		/**
		 * ListViewに表示するViewを取得します。<br>
		 * @param pos ListViwe上の位置
		 * @param convertView 前回使用したView
		 * @return ListViewに表示するView
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			// convertView は以前使用したビューが渡されるので、それを利用する。
			// ちらつきを防ぐために、 convertView があっても無駄に inflate しない。
			ViewHolder holder;
			// Recycled views keep their ViewHolder in the view tag, so child views are found once
			// per inflated row.
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(layoutResId, null);
				holder = new ViewHolder();

				holder.rowLayout = (LinearLayout)v.findViewById(R.id.row_layout);
				holder.iconView = (ImageView)v.findViewById(R.id.iconView);
				holder.nameView = (TextView)v.findViewById(R.id.nameView);
				holder.typeView = (TextView)v.findViewById(R.id.typeView);
				holder.checkBox = (CheckBox)v.findViewById(R.id.checkBox);
				v.setTag(holder);

			} else {
				holder = (ViewHolder)v.getTag();
			}
			// アカウント名とタイプ・チェック状態・アイコンを取得して画面に設定する。
			String accountName = getAccountName(pos);
			String accountType = getAccountType(pos);
			
		    // The icon is looked up on every bind, which may scan all installed apps. A null
		    // result falls back to the SMART or the generic drawable.
		    Drawable iconDrawable = getAccountIcon(accountName,accountType);
			if(iconDrawable != null){
				holder.iconView.setImageDrawable(iconDrawable);
				
			} else {
				if (accountType.equals("SMARTアドレス帳")) {
					// SMART
					holder.iconView.setImageResource(R.drawable.account_normal_white);
				} else {
					// ACCOUNT
					holder.iconView.setImageResource(R.drawable.account_industrial_industry_color);
				}
			}
			holder.nameView.setText(getAccountDisplayName(accountName, accountType));
			holder.typeView.setText(accountType);
			// The loader's posted block fills an entry for every row in the same main-thread task
			// that attaches the adapter, so the entry exists when rows are drawn.
			holder.checkBox.setChecked(checkedStates.get(pos));
			// The position is stored on the row so the listener reads the current position from
			// the view, not from a captured value.
			holder.rowLayout.setTag(Integer.valueOf(pos));
			// Toggles this row. Checking it clears select-all and checks the option group for its
			// type: the first option for non-SMART, all three SMART options for SMART. Unchecking
			// may clear those options, then checks select-all if nothing is left checked.
			holder.rowLayout.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				int pos = ((Integer)v.getTag()).intValue();
				boolean checked = checkedStates.get(pos).booleanValue();
				checkedStates.put(Integer.valueOf(pos), Boolean.valueOf(!checked));
				holder.checkBox.setChecked(!checked);
				// すべて選択
				if(!checked) {
					selectAllCheckBox.setChecked(false);
					String type = holder.typeView.getText().toString();
					// デフォルト
					if (!type.equals("SMARTアドレス帳")) {
						firstOptionCheckBox.setChecked(true);
					}
					if (type.equals("SMARTアドレス帳")) {
						secondOptionCheckBox.setChecked(true);
						thirdOptionCheckBox.setChecked(true);
						fourthOptionCheckBox.setChecked(true);
					}
				} else {
					// デフォルト
					boolean allFalseFlag = true;
					if (!holder.typeView.getText().equals("SMARTアドレス帳")) {
						// Stops at the first checked non-SMART row. Example: non-SMART rows
						// [false, true] give true at i=0, then false at i=1, so the first option
						// stays checked.
						for (int i = 0; i < contacts.size(); i++) {
							if (!contacts.get(i).getSecond().equals("SMARTアドレス帳")) {
								allFalseFlag = checkedStates.get(i) ? false : true;
								if (!allFalseFlag) break;
							}
						}
						if (allFalseFlag) {
							firstOptionCheckBox.setChecked(false);
						}
					} else {
						secondOptionCheckBox.setChecked(false);
						thirdOptionCheckBox.setChecked(false);
						fourthOptionCheckBox.setChecked(false);
					}
					// Starts from the value left above, which is true in the SMART branch, and
					// becomes false at the first checked row.
					for(Boolean check : checkedStates.values()) {
						allFalseFlag = (check) ? false : allFalseFlag;
						if (!allFalseFlag) break;
					}
					if (allFalseFlag && !firstOptionCheckBox.isChecked() && !secondOptionCheckBox.isChecked()
							&& !thirdOptionCheckBox.isChecked() && !fourthOptionCheckBox.isChecked()) {
						selectAllCheckBox.setChecked(true);
					}
				}
			 }
			});
			// After the listener is set, the row's state is forced to follow the options. A SMART
			// row is checked exactly when any SMART option is checked. This runs on every bind and
			// overwrites checkedStates.
			if (accountType.equals("SMARTアドレス帳")) {
				if (!secondOptionCheckBox.isChecked() && !thirdOptionCheckBox.isChecked() && !fourthOptionCheckBox.isChecked()) {
					checkedStates.put(Integer.valueOf(pos),  Boolean.valueOf(false));
					holder.checkBox.setChecked(false);
				} else if (secondOptionCheckBox.isChecked() == true || thirdOptionCheckBox.isChecked() == true 
						|| fourthOptionCheckBox.isChecked() == true) {
					checkedStates.put(Integer.valueOf(pos),  Boolean.valueOf(true));
					holder.checkBox.setChecked(true);
				}
			}
			// A non-SMART row is forced unchecked while the first option is off, whatever was
			// saved or clicked.
			if (firstOptionCheckBox.isChecked() == false && !accountType.equals("SMARTアドレス帳")) {
				checkedStates.put(Integer.valueOf(pos),  Boolean.valueOf(false));
				holder.checkBox.setChecked(false);
			}
			// Unlike the loader, each bind both sets and clears select-all, depending on whether
			// any row or option box is checked.
			boolean allFalseFlag = true;
			for(Boolean checked : checkedStates.values()) {
				allFalseFlag = (checked) ? false : allFalseFlag;
			}
			if (allFalseFlag && !firstOptionCheckBox.isChecked() && !secondOptionCheckBox.isChecked()
				&& !thirdOptionCheckBox.isChecked() && !fourthOptionCheckBox.isChecked()) {
				selectAllCheckBox.setChecked(true);
			} else {
				selectAllCheckBox.setChecked(false);
			}

			return v;
		}
	}

	/** リスト表示用ViewHolder */
	private static class ViewHolder {
		LinearLayout rowLayout;		// 行レイアウト
		ImageView iconView;			// アイコン
		TextView nameView;			// アカウント名
		TextView typeView;			// アカウント種別
		CheckBox checkBox;			// チェックボックス
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (loaderThread != null) {
			loaderThread = null;
		}
		// 連絡先の読み取りパーミッションを確認
		if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
			// パーミッション取得あり
			setContentView(R.layout.display_select_account_no_ads);
			// The layout comes before setupScreen because initViews uses findViewById. setupScreen
			// comes before the loader because its posted block uses listView and the checkboxes.
			// Without the permission, this setup happens later in handlePermissionResult.
			setupScreen();
			loadAccountsInBackground();
		} else {
			// 該当パーミッションに対して拒否状態
			requestContactsPermission();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// If the superclass left the bundle empty, one boolean entry is added so the saved state
		// is never empty. An IllegalStateException is ignored.
		super.onSaveInstanceState(outState);
		try {
			if (outState.isEmpty()) {
				outState.putBoolean("dummy ID", true);
			}
		} catch (IllegalStateException e) {
			//Nothing
		}
	}
	@Override
	public void onPause() {
		super.onPause();

		// The loader is interrupted only when the activity is finishing. Rotation or going to the
		// background leaves it running.
		if (this.isFinishing()) {

			if (loaderThread != null) {

				loaderThread.interrupt();
				loaderThread = null;
			}
		}
	}
	@Override
	public void handlePermissionResult(PermissionsContract.PermissionsResult result) {
		// Stores the request code and results in fields, then handles them in a task posted to the
		// main looper. Only request code 1 is handled; any other code does nothing.
		int requestCode = result.getRequestCode();
		String[] permissions = result.getPermissions();
		int[] grantResults = result.getGrantResults();

		LogBuilder.debug()
				.withPriority(android.util.Log.DEBUG)
				.withTag("UI")
				.withValue("onRequestPermissionsResult() requestCode = ", requestCode)
				.log();

		// The posted task reads these fields rather than the method's locals.
		this.grantResults = grantResults;
		this.requestCode = requestCode;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (DisplaySelectAccountActivity.this.requestCode) {
					case 1:
						// When granted, it runs the same setup as onCreate: layout, then views,
						// then the background load.
						if (PermissionUtils.isAllGranted(DisplaySelectAccountActivity.this.grantResults)) {
							// 閉じリクエストコードのパーミッション取得あり
							setContentView(R.layout.display_select_account_no_ads);
							// 画面初期設定
							setupScreen();

							// アカウントを非同期で読み込み
							loadAccountsInBackground();
						} else {

							// If the system would still show a rationale, the activity just
							// finishes. Otherwise a dialog offers the app settings; both OK and
							// cancel finish the activity.
							if (PermissionUtils.shouldShowRationale(DisplaySelectAccountActivity.this, Manifest.permission.READ_CONTACTS)) {

								// The user has denied the permisson, but has not checked 'this do not again'
								DisplaySelectAccountActivity.this.finish();

							} else {

								// The user has checked 'this do not again', open 'app settings'
								ConfirmDialogFragment dialog = new ConfirmDialogFragment();
								dialog.setOkOnlyArgsWithCancel(
									DisplaySelectAccountActivity.this.getString(R.string.dialog_title_storage_permission),
									DisplaySelectAccountActivity.this.getString(R.string.Permission_1, "連絡先"),
									new ConfirmDialogFragment.OkOnlyListener() {
										@Override
										public void onOk() {
											PermissionUtils.openAppSettings(DisplaySelectAccountActivity.this);
											DisplaySelectAccountActivity.this.finish();
										}
									},
									new ConfirmDialogFragment.CancelListener() {
										@Override
										public void onCancel() {
											DisplaySelectAccountActivity.this.finish();
										}
									}
								);
								dialog.show(DisplaySelectAccountActivity.this.getSupportFragmentManager(), "");
							}
						}
						break;
				}
			}
		});

		// The superclass gets the result right away, while the posted handling above runs only
		// after this method returns.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
