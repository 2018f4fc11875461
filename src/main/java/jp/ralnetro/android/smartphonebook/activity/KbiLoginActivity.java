/*
 * Signs the user in through a server's single sign-on page and then sets up contact syncing.
 * onCreate clears session cookies and only then loads the login page in a WebView. When a page
 * under the home URL finishes loading, its cookies are parsed for a login id and token, and
 * performLogin checks them on a worker thread through ContactsManager. Success saves the id, adds
 * an account and returns to the main thread, where onLoginSuccess sets the sync schedule and shows
 * a closing dialog; failure shows a dialog with a message chosen from the result code. A contacts
 * permission request runs alongside, and its result is handled through two shared fields.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.contacts.PermissionUtils;
import app.contacts.SyncUtil;

import app.server.CarrierType;

import app.account.ResultCode;
import app.account.UserSession;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.settings.SettingsStore;
import auth.AccountHelper;
import auth.AccountCallback;
import base.BaseActivity;
import jp.ralnetro.android.smartphonebook.R;

public class KbiLoginActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Written by onPermissionsResult and read later by the runnable it posts to the main thread,
     * so that runnable sees whatever values the fields hold when it runs.
     */
    private int[] grantResults;
    private int requestCode;

    /**
     * Both URLs are built from getServer() when the instance is created; homePath is a prefix, and
     * a page that starts with it triggers the cookie check.
     */
    private final String loginPath = getServer().getUrl("/ssologin");
    private final String homePath = getServer().getUrl("/home");

    /**
     * Cookie names are matched exactly against these keys after surrounding spaces are trimmed.
     */
    private final String loginIdKey = "user_login_id";
    private final String tokenKey = "api_token";

    /**
     * Set only in setupWebView, which runs from the cookie-removal callback in onCreate, so it is
     * null until that callback has fired.
     */
    WebView webView = null;

    /**
     * The server whose single sign-on page this screen shows, and the kind of account it signs in.
     */
    protected CarrierType getServer() {
        return CarrierType.KDDI;
    }

    /**
     * Passed with getServer() to loginWithCredentials so that the session is recorded as this kind
     * of account.
     */
    protected UserSession.AccountType getAccountType() {
        return UserSession.AccountType.KBI;
    }

    private void close() {
        finish();
    }

    /**
     * Runs on the main thread after a successful login. It records the login time, sets the sync
     * schedule from the stored period setting, asks for a full sync and shows a dialog. Both
     * buttons of the dialog set result -1, the value of Activity.RESULT_OK, and close the screen.
     */
    private void onLoginSuccess(){
        // Time since boot, sleep included, so the stored value does not move when the user changes
        // the wall clock.
        long now = SystemClock.elapsedRealtime();
        SettingsStore storage = SettingsStore.create(this);

        storage.setLastLoginElapsedTime(now);

        int syncPeriodic = SettingsStore.create(this).getSyncPeriodic();
        LogBuilder.debug()
                .withPriority(Log.VERBOSE)
                .withTag("SyncAdapter")
                .withMessage("getSyncPeriodic")
                .withValue("value", syncPeriodic)
                .log();
        // 255 turns automatic sync off and clears the periodic schedule; every other value turns
        // it on with an interval worked out below.
        if (syncPeriodic == 255) {
            // 手動の場合自動同期停止（再設定のクリア）
            try {
                AccountManager am = AccountManager.get(this);
                // If no account of this type exists yet, indexing [0] throws, the catch below logs
                // it and the sync settings are left as they were.
                Account account = am.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];

                Bundle bundle = new Bundle();

                // 1.自動同期のOFF
                ContentResolver.setSyncAutomatically(account, "smartaddressbook.syncadapter", false);

                // 2.すでに登録されている同期の削除
                ContentResolver.removePeriodicSync(account, "smartaddressbook.syncadapter", bundle);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // 定期同期（設定値として保持しているもの）
            int sync_interval_sec = 1 * 60 * 60 * 6; // 6H

            switch (syncPeriodic) {
                case 0:
                    sync_interval_sec = 1 * 60 * 60 * 1; //1H
                    break;
                case 1:
                    sync_interval_sec = 1 * 60 * 60 * 3; //3H
                    break;
            }

            // The schedule is added before automatic sync is turned on, and the same empty extras
            // Bundle is used as when the schedule is removed.
            try {
                AccountManager am = AccountManager.get(this);
                Account account = am.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];

                Bundle bundle = new Bundle();

                // 1.同期するauthorityにperiodic syncの設定を加える。間隔は上記算出
                ContentResolver.addPeriodicSync(account, "smartaddressbook.syncadapter", bundle, sync_interval_sec);

                // 2.自動同期のON
                ContentResolver.setSyncAutomatically(account, "smartaddressbook.syncadapter", true);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Requested on both branches, even when the sync settings above failed.
        SyncUtil.requestFullSync(KbiLoginActivity.this);

        // ダイアログを表示する
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();

        String msg = getString(R.string.msg_kbi_login_success_syncing);

        // OK and cancel do the same thing, so the caller gets the same result whichever way the
        // dialog is closed.
        dialog.setOkOnlyArgsWithCancel(getString(R.string.title_for_kbi), msg, new ConfirmDialogFragment.OkOnlyListener() {
            @Override
            public void onOk() {
                setResult(-1);
                finish();
            }
        }, new ConfirmDialogFragment.CancelListener() {
            @Override
            public void onCancel() {
                setResult(-1);
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    // ========================================
    // View初期化系
    // ========================================

    private void initViews() {
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.title_for_kbi);

        findViewById(R.id.btnBackImg).setOnClickListener(KbiLoginActivity.this);
    }

    /**
     * Loads the login page with two extra request headers, then sets the clients that pop out new
     * windows, replay form posts, pick up the login cookies and hand downloads to other apps.
     */
    private void setupWebView() {
        webView = findViewById(R.id.simpleWebView);

        // These headers go only with this first request and are not added to later navigations
        // inside the WebView.
        Map<String, String> map = new HashMap<>();
        map.put("HTTP_X_SMART_ADDRESS", "app-v2");
        map.put("HTTP_X_SMAD_UUID", ContactsManager.getInstance().getDeviceId());
        webView.loadUrl(loginPath, map);
        LogBuilder.debug()
                .withPriority(1)
                .withTag("URL")
                .withMessage("--> " + loginPath)
                .log();

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test reports what was under the last tap, so only a tapped link gives a
                // URL here.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                LogBuilder.debug()
                        .withPriority(1)
                        .withTag("Open URL")
                        .withMessage("--> " + data)
                        .log();
                // A window that a script opens, not a tapped link, gives no URL and is not opened.
                if (data == null) {
                    return false;
                }
                // The link opens in an outside app through ACTION_VIEW; returning false means the
                // WebView creates no window of its own.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                startActivity(webIntent);
                return false;
            }
        });

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setInitialScale(1);
        // Without multiple-window support, WebView loads target links in place and never calls
        // onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Posts are always sent again without asking the user; if no resend message is
                // given, nothing happens.
                if (resend == null) {
                    return;
                }
                resend.sendToTarget();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Prefix match, so homePath plus a query string such as "?tab=1" counts as well;
                // every other page is ignored.
                if (!url.startsWith(homePath)) {
                    return;
                }

                String cookie = CookieManager.getInstance().getCookie(homePath);

                String loginId = null;
                String token = null;
                if (StringUtils.isNotEmpty(cookie)) {
                    // Cookies are split on ";", then each part on "&", then on "=". For example
                    // "user_login_id=a%40b; api_token=x+y" gives loginId "a@b" and token "x y". If
                    // a key appears twice, the last one read wins.
                    String[] str_array = cookie.split(";");
                    for (String line : str_array) {
                        String[] sep_line = line.split("&");
                        for (String str : sep_line) {
                            String[] data = str.split("=");
                            // A piece without "=" has no value and is skipped.
                            if (data.length < 2) {
                                continue;
                            }
                            String key = data[0].trim();
                            String val = data[1].trim();
                            try {
                                if (key.equals(loginIdKey)) {
                                    loginId = URLDecoder.decode(val, "UTF-8");
                                } else if (key.equals(tokenKey)) {
                                    token = URLDecoder.decode(val, "UTF-8");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // If either value is missing or empty, nothing is shown and the page stays open;
                // the check runs again on the next home page load.
                if (StringUtils.isNotEmpty(loginId) && StringUtils.isNotEmpty(token)) {
                    performLogin(loginId, token);
                }
            }
        });

        // Downloads are not stored by the WebView; the URL and MIME type are handed to an outside
        // app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType(mimeType);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    /**
     * Shows progress and runs the login on a new thread, since loginWithCredentials runs right
     * here and must not block the main thread. Dialogs and onLoginSuccess are posted back to the
     * main looper.
     */
    private void performLogin(final String loginId, final String token) {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ContactsManager is set up on first use if no instance exists yet, so the login
                // also works when this screen opens before it has been set up.
                ContactsManager cm = ContactsManager.getInstance();
                if (cm == null) {
                    ContactsManager.initialize(KbiLoginActivity.this);
                    cm = ContactsManager.getInstance();
                }
                ResultCode code = cm.loginWithCredentials(loginId, token, getServer(), getAccountType());
                if (code.equals(ResultCode.SUCCESS)) {
                    // The login id is stored only after SUCCESS, before the account is added and
                    // before sync set-up begins.
                    SettingsStore.create(KbiLoginActivity.this).changeLoginId(KbiLoginActivity.this, loginId);
                    AccountCallback callback = new AccountCallback(getApplicationContext());
                    AccountHelper.addAccount(getApplicationContext(), null, callback);
                    // Sync set-up ends in a dialog, so it runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onLoginSuccess();
                        }
                    });
                } else {
                    // The generic failure message covers any code not in the 15 cases below.
                    int message = R.string.msg_login_failed;
                    switch (code) {
                        case ERROR_CODE_100:
                            message = R.string.msg_error_code_100;
                            break;
                        case ERROR_CODE_101:
                            message = R.string.msg_error_code_101;
                            break;
                        case ERROR_CODE_102:
                            message = R.string.msg_error_code_102;
                            break;
                        case ERROR_CODE_103:
                            message = R.string.msg_error_code_103;
                            break;
                        case ERROR_CODE_104:
                            message = R.string.msg_error_code_104;
                            break;
                        case ERROR_CODE_105:
                            message = R.string.msg_error_code_105;
                            break;
                        case ERROR_CODE_200:
                            message = R.string.msg_error_code_200;
                            break;
                        case ERROR_CODE_201:
                            message = R.string.msg_error_code_201;
                            break;
                        case ERROR_CODE_202:
                            message = R.string.msg_error_code_202;
                            break;
                        case ERROR_CODE_203:
                            message = R.string.msg_error_code_203;
                            break;
                        case ERROR_CODE_204:
                            message = R.string.msg_error_code_204;
                            break;
                        case ERROR_CODE_109:
                            message = R.string.msg_error_code_109;
                            break;
                        case ERROR_CODE_110:
                            message = R.string.msg_error_code_110;
                            break;
                        case ERROR_CODE_113:
                            message = R.string.msg_error_code_113;
                            break;
                        case ERROR_CODE_900:
                            message = R.string.msg_error_code_900;
                            break;
                    }

                    // The anonymous runnable can only capture a final local, so the chosen id is
                    // copied here.
                    final int messageId = message;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setOkOnlyArgsWithCancel(getString(R.string.title_for_kbi), getString(messageId), new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    close();
                                    finish();
                                }
                            }, new ConfirmDialogFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    close();
                                    finish();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "");
                        }
                    });
                }
                // Reached on both paths, straight after posting the dialog runnable and before
                // that runnable may have run.
                hideProgress();
            }
        }).start();
    }

    // ========================================
    // Permissionコールバック
    // ========================================

    /**
     * 権限リクエストのコールバック。
     * 必要な権限が付与されていなければ、{@link #finish()} する。
     * @param result 権限リクエストの結果
     */
    @Override
    public void onPermissionsResult(PermissionsContract.PermissionsResult result) {
        // These locals hide the fields of the same name; the fields are set from them just below.
        int requestCode = result.getRequestCode();
        String[] permissions = result.getPermissions();
        int[] grantResults = result.getGrantResults();
        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
                .log();

        this.grantResults = grantResults;
        this.requestCode = requestCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only request code 1 is acted on; any other code is only passed to the super
                // call.
                if (KbiLoginActivity.this.requestCode == 1) {
                    if (!PermissionUtils.isAllGranted(KbiLoginActivity.this.grantResults)) {
                        // If the user can still be asked again, the screen just closes. Otherwise
                        // a dialog explains the need and offers the app settings page, and both of
                        // its choices close the screen.
                        if (PermissionUtils.shouldShowRationale(KbiLoginActivity.this, android.Manifest.permission.READ_CONTACTS)) {
                            finish();
                        } else {
                            /*
                            ・今回は許可しない（状態：未選択）：shouldShowRationale:true
                            ・今後表示しない（状態：拒否)：shouldShowRationale:false
                             */
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setOkOnlyArgsWithCancel(getString(R.string.title_landing_contact_permission),
                                    getString(R.string.msg_landing_contact_permission, "連絡先"),
                                    new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            PermissionUtils.openAppSettings(KbiLoginActivity.this);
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
                }
            }
        });
        // Passes the raw values on to the base Activity handling as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ========================================
    // OnClickListener実装
    // ========================================
    @Override
    public void onClick(View v) {
        // The back image is the only view handled here.
        switch (v.getId()) {
            case R.id.btnBackImg:
                close();
                break;
        }
    }

    // ========================================
    // Activityライフサイクル系
    // ========================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kbi_login);

        initViews();

        // セッションCookieを消去してからWebViewを設定する
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie removal is asynchronous, so the WebView is set up in the callback; the first load
        // then carries no leftover session cookie. The Boolean result is not checked, and setup
        // runs whether or not anything was removed.
        cookieManager.removeSessionCookies(new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                onCookiesRemoved((Boolean) o);
            }

            public void onCookiesRemoved(Boolean isRemoved) {
                setupWebView();
            }
        });

        // The permission request starts at once, while cookie removal and the page load are still
        // under way.
        if (!PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
            requestContactsPermission();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the whole screen instead of going back in the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
