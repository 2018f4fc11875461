/*
 * Shows a popup list of menu actions, without a title, whose rows depend on the screen that opened
 * it, the login state, the current account type, the app flavor and the app id. The constructor
 * sets up the window and content, then setUpList sizes the window, builds the row list once
 * through filterActions and binds it to MenuAdapter. The list is never rebuilt, so it reflects the
 * state at construction time. A tap hands the chosen MenuAction to the registered listener, if
 * any, and closes the dialog. Rows appear in MenuAction declaration order because filtering walks
 * values() in that order.
 */
package app.contacts2;

import app.account.UserSession;
import app.contact.AccountType;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.log.StringUtils;
import config.AppFlavor;
import tasks.BackgroundTasks;
import auth.AccountHelper;
import app.prefs.AccountProvider;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

public class ActionMenuDialog extends Dialog {

    /**
     * Stays null until setOnActionSelectedListener is called; a tap with no listener only
     * dismisses the dialog.
     */
    private OnActionSelectedListener listener;
    private Context context;
    /**
     * Filled once in setUpList; ListView positions index straight into this list, and MenuAdapter
     * is constructed on the same list.
     */
    private List<MenuAction> items;

    /**
     * Screen that opened the menu; filterActions calls equals on it for most actions, so it must
     * not be null.
     */
    private MenuSource source;
    /**
     * Compared with one fixed package-style id to hide LOGIN and LOGOUT; equals is called on it,
     * so it must not be null.
     */
    private String appId;

    public interface OnActionSelectedListener {
        void onActionSelected(ActionMenuDialog.MenuAction action);
    }

    public ActionMenuDialog(Context context, MenuSource source, String appId) {
        super(context);
        this.context = context;
        this.source = source;
        this.appId = appId;
        // Window features must be requested before setContentView or Android throws, which is why
        // this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setContentView(2131427407);

        // Runs last because setUpList looks up the ListView in the content set just above and
        // filterActions reads context, source and appId.
        setUpList();
    }

    /**
     * Each constant pairs an icon resource with a title resource that MenuAdapter shows on the
     * row.
     */
    public enum MenuAction {
        SETTING(2131166050, 2131755710),
        ACCOUNT(2131166015, 2131755455),
        // グループに一括送信
        SEND_GROUP(2131166040, 2131755707),
        // グループ追加
        ADD_GROUP(2131166042, 2131755460),
        // グループ名変更
        RENAME_GROUP(2131166046, 2131755680),
        // グループ編集
        EDIT_GROUP(2131166043, 2131755548),
        // グループ表示順
        SORT_GROUPS(2131166051, 2131755732),
        // グループ削除
        DELETE_GROUPS(2131166028, 2131755527),
        // 連絡先追加
        ADD_CONTACT(2131166041, 2131755458),
        // 連絡先削除
        DELETE_CONTACTS(2131166027, 2131755526),
        // アカウント移動
        MOVE_ACCOUNT(2131166044, 2131755613),
        SEND_CONTACTS(2131166049, 2131755706),
        SET_FAVORITE(2131166031, 2131755708),
        // 内部コピー
        COPY_CONTACTS(2131166026, 2131755516),
        // 秘密の連絡先
        SET_SECRET(2131166048, 2131755709),
        SHOW_ENROLLMENTS(2131166030, 2131755727),
        // QR コード読み込み
        READ_QR_CODE(2131166045, 2131755671),
        // 送信履歴一括削除
        DELETE_HISTORIES(2131166029, 2131755528),
        // 同期する(個人)
        SYNC(2131166047, 2131755737),
        // 同期する(全て)
        ALL_SYNC(2131166047, 2131755469),
        // 利用ポリシー
        USER_POLICY(2131166032, 2131755760),
        // ログイン
        LOGIN(2131166036, 2131755601),
        // ログアウト
        LOGOUT(2131166039, 2131755602)
        ;

        private int iconRes;
        private int textRes;

        MenuAction(int iconRes, int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        /**
         * Linear scan over values(), returning null instead of throwing when nothing matches, so
         * callers must check for null; for example 1 gives ACCOUNT, while 23 or -1 gives null
         * because the 23 constants span ordinals 0 to 22.
         */
        public static MenuAction findByOrdinal(int ordinal) {
            for (MenuAction action : MenuAction.values()) {
                if (action.ordinal() == ordinal) {
                    return action;
                }
            }
            return null;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTextRes() {
            return textRes;
        }
    }

    /**
     * Each action starts as visible, and its case overwrites that flag step by step, so a later
     * line in a case can narrow or replace what an earlier line set; actions without a case line
     * stay visible.
     */
    private List<MenuAction> filterActions() {
        boolean loggedIn = false;
        final ContactsManager manager = ContactsManager.getInstance();

        // loggedIn stays false when the manager singleton is absent.
        if (manager != null) {
            loggedIn = manager.getLoginStatus().equals(UserSession.SessionState.LOGIN);
        }
        // ログイン中でも端末にアカウントがなければ未ログインとして扱う
        if (loggedIn) {
            // A LOGIN session still counts as logged out unless the account key is non-empty and
            // the device account store holds an account with that name under the fixed account
            // type built here.
            final String permanentId = ContactsManager.getInstance().getAccountKey();
            if (!StringUtils.isNotEmpty(permanentId)
                    || !AccountHelper.hasAccount(new Account(permanentId, "SMART\u30a2\u30c9\u30ec\u30b9\u5e33"), context)) {
                loggedIn = false;
            }
        }

        // Read once and shared by every case below; equals is called on accountType and appFlavor,
        // so both getters must return non-null values.
        final AccountType accountType = BackgroundTasks.getInstance().getAccountType();
        final AppFlavor appFlavor = SPBApplication.getInstance().getAppType();
        final boolean hasAccount = AccountProvider.get(context).hasAccount();

        List<MenuAction> result = new ArrayList<>();
        for (MenuAction action : MenuAction.values()) {
            boolean visible = true;
            switch (action) {
                // Hidden only for Profile and Histories, so Contacts, Groups and WebView show it.
                case SETTING:
                    visible = !this.source.equals(MenuSource.Profile) && !this.source.equals(MenuSource.Histories);
                    break;
                case ACCOUNT:
                    visible = !this.source.equals(MenuSource.Profile) && !this.source.equals(MenuSource.Histories);
                    break;
                case SEND_GROUP:
                    visible = this.source.equals(MenuSource.Contacts) || this.source.equals(MenuSource.Groups);
                    break;
                // Example: source Groups, logged out, DEVICE account gives true; the same while
                // logged in, or with any other account type, gives false.
                case ADD_GROUP:
                    visible = this.source.equals(MenuSource.Groups);
                    visible = loggedIn ? false : visible;
                    visible = accountType.equals(AccountType.DEVICE) ? visible : false;
                    break;
                case RENAME_GROUP:
                case DELETE_GROUPS:
                    visible = this.source.equals(MenuSource.Groups);
                    visible = accountType.equals(AccountType.DEVICE) ? visible : false;
                    break;
                // Example: from Contacts, SHARE and CUSTOMER always hide it, PRIVATE shows it only
                // when logged in, and other types keep the source check.
                case EDIT_GROUP:
                    visible = this.source.equals(MenuSource.Contacts) || this.source.equals(MenuSource.Groups);
                    // アカウントが以下の時は表示しない
                    visible = accountType.equals(AccountType.SHARE) ? false : visible;
                    visible = accountType.equals(AccountType.CUSTOMER) ? false : visible;
                    // プライベートは未ログインのときは表示しない。
                    visible = accountType.equals(AccountType.PRIVATE) ? (loggedIn ? visible : false) : visible;
                    break;
                case SORT_GROUPS:
                    visible = false;
                    break;
                case ADD_CONTACT:
                    visible = this.source.equals(MenuSource.Contacts);
                    visible = accountType.equals(AccountType.SHARE) ? false : visible;
                    // プライベートは未ログインのときは表示しない。
                    visible = accountType.equals(AccountType.PRIVATE) ? (loggedIn ? visible : false) : visible;
                    break;
                case DELETE_CONTACTS:
                    visible = this.source.equals(MenuSource.Contacts);
                    visible = accountType.equals(AccountType.SHARE) ? false : visible;
                    // プライベートは未ログインのときは表示しない。
                    visible = accountType.equals(AccountType.PRIVATE) ? (loggedIn ? visible : false) : visible;
                    break;
                // Shown from Contacts for DEVICE or PRIVATE, then hidden again when logged in
                // without an account from AccountProvider; for example DEVICE, loggedIn true and
                // hasAccount false gives false.
                case MOVE_ACCOUNT:
                    visible = this.source.equals(MenuSource.Contacts);
                    visible = accountType.equals(AccountType.DEVICE) || accountType.equals(AccountType.PRIVATE) ? visible : false;
                    visible = loggedIn && !hasAccount ? false : visible;
                    break;
                case SEND_CONTACTS:
                    visible = this.source.equals(MenuSource.Contacts) || this.source.equals(MenuSource.Groups);
                    break;
                case SET_FAVORITE:
                    visible = this.source.equals(MenuSource.Contacts);
                    // アカウントが以下の時は表示しない
                    visible = accountType.equals(AccountType.SHARE) ? false : visible;
                    visible = accountType.equals(AccountType.CUSTOMER) ? false : visible;
                    break;
                case COPY_CONTACTS:
                    visible = this.source.equals(MenuSource.Contacts);
                    visible = accountType.equals(AccountType.DEVICE) || accountType.equals(AccountType.PRIVATE) ? visible : false;
                    break;
                case SET_SECRET:
                case READ_QR_CODE:
                    visible = this.source.equals(MenuSource.Contacts);
                    visible = accountType.equals(AccountType.DEVICE) ? visible : false;
                    break;
                case SHOW_ENROLLMENTS:
                    visible = this.source.equals(MenuSource.Contacts) || this.source.equals(MenuSource.Groups);
                    break;
                case DELETE_HISTORIES:
                    visible = this.source.equals(MenuSource.Histories);
                    break;
                // Starts from loggedIn unless the account is CLOUD; for example Contacts, logged
                // in, DEVICE gives true, while CLOUD, or a Profile or Histories source, gives
                // false.
                case SYNC:
                case ALL_SYNC:
                    visible = accountType.equals(AccountType.CLOUD) ? false : loggedIn;
                    visible = this.source.equals(MenuSource.Profile) || this.source.equals(MenuSource.Histories) ? false : visible;
                    break;
                // Keeps the initial true, so it appears from every source.
                case USER_POLICY:
                    break;
                // Shown only when logged out, for DEVICE or PROFILE accounts, outside one specific
                // app flavor and one specific appId.
                case LOGIN:
                    visible = !loggedIn;
                    visible = appFlavor.equals(AppFlavor.AU_SMART_PASS) ? false : visible;
                    visible = (accountType.equals(AccountType.DEVICE) || accountType.equals(AccountType.PROFILE)) ? visible : false;
                    // 専用アプリの場合ログインボタンを表示しない
                    visible = appId.equals("jp.ralnetro.android.smartphonebook.kajima") ? false : visible;
                    break;
                // Follows loggedIn, except for the same fixed appId, where it is always hidden.
                case LOGOUT:
                    // 専用アプリの場合ログアウトボタンを表示しない
                    if (appId.equals("jp.ralnetro.android.smartphonebook.kajima")) {
                        visible = false;
                    } else {
                        visible = loggedIn;
                    }
                break;
            }
            if (visible) {
                result.add(action);
            }
        }
        return result;
    }

    private void setUpList() {
        // scale holds the display width in pixels; the window gets 90% of it, truncated to int, so
        // 1080 becomes 972, and its height wraps the content.
        float scale = this.context.getResources().getDisplayMetrics().widthPixels;
        getWindow().setLayout((int) (scale * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = findViewById(R.id.action_list);
        // Must be filled before the adapter is built, because MenuAdapter passes this list to
        // ArrayAdapter in its constructor.
        this.items = filterActions();
        listView.setAdapter(new MenuAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the end of the list is logged and ignored, and the return skips
                // dismiss, so the dialog stays open.
                if (position >= ActionMenuDialog.this.items.size()) {
                    LogBuilder.error()
                            .withPriority(Log.VERBOSE)
                            .withMessage("invalid position")
                            .withValue("position", position)
                            .log();
                    return;
                }
                if (listener != null) {
                    LogBuilder.debug()
                            .withPriority(Log.VERBOSE)
                            .withTag("UI")
                            .withKeyValue("select menu", ActionMenuDialog.this.items.get(position).toString())
                            .log();
                    listener.onActionSelected(ActionMenuDialog.this.items.get(position));
                }
                // Dismisses whether or not a listener is set, after the listener has run.
                dismiss();
            }
        });
    }

    public void setOnActionSelectedListener(ActionMenuDialog.OnActionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Binds each row to its action's icon and title, reusing row views through a ViewHolder kept
     * in the view tag.
     */
    private class MenuAdapter extends ArrayAdapter<MenuAction> {

        private class ViewHolder {
            ImageView icon;
            TextView title;
        }

        public MenuAdapter() {
            super(ActionMenuDialog.this.context, 2131427381, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) ActionMenuDialog.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(2131427381, null);

                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.action_icon);
                holder.title = convertView.findViewById(R.id.action_title);

                // Storing the holder lets a recycled convertView skip the findViewById lookups on
                // later calls.
                convertView.setTag(holder);
            } else {
                // Rows reach this branch only as views this adapter inflated, so the tag is always
                // the ViewHolder set above.
                holder = ((ViewHolder) convertView.getTag());
            }

            MenuAction action = items.get(position);
            holder.icon.setImageResource(action.getIconRes());
            holder.title.setText(action.getTextRes());

            return convertView;
        }
    }

    /**
     * WebView fails every positive source check in filterActions, so it shows SETTING, ACCOUNT and
     * USER_POLICY, plus SYNC, ALL_SYNC, LOGIN or LOGOUT depending on state.
     */
    public enum MenuSource {
        Contacts,
        WebView,
        Groups,
        Histories,
        Profile
    }
}
