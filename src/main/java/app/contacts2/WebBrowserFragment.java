/*
 * Shows address-book HTML in a WebView and keeps its own navigation history: entry 0 of `history`
 * is the fetched home-page markup and later entries are URLs, with `historyIndex` marking the
 * current one. `onCreateView` sets `baseUrl`, wires the views and buttons, then calls `startLoad`,
 * which creates the list and starts `loadHomePage`. `loadHomePage` fetches the markup on a worker
 * thread and hands it back to the UI thread. Link clicks, the back, forward and reload buttons,
 * the back key and downloads all edit the same list and button states, and `tel:`, `mailto:`,
 * `sms:` and other handled schemes go to other apps. A separate thread asks the server for its
 * version and may hide the upgrade layout.
 */
package app.contacts2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentTransaction;

import base.BaseFragment;
import app.contacts.IntentLauncher;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.server.CarrierType;
import app.api.AddressKind;
import tasks.BackgroundTasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import jp.ralnetro.android.smartphonebook.R;

public class WebBrowserFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton backButton;
    private ImageButton forwardButton;
    private WebView webView;
    private String baseUrl;
    /**
     * Raw list shared by every navigation method; index 0 holds HTML markup rather than a URL, so
     * it must be shown with loadDataWithBaseURL, never loadUrl.
     */
    private List history;
    /**
     * Position of the page on screen within `history`; 0 means the home markup.
     */
    private int historyIndex;
    /**
     * When false, onCreateView removes this fragment in a new transaction and returns no view.
     */
    private boolean canCreateView = true;

    /**
     * Steps back one entry, e.g. history [html, A, B] at index 2 loads A and sets index 1. From
     * index 1 (or 0) it re-renders the stored markup with baseUrl, sets index 0 and disables back.
     */
    private void goBack() {
        if (historyIndex > 1) {
            webView.loadUrl((String) history.get(historyIndex - 1));
            historyIndex--;
        } else {
            webView.loadDataWithBaseURL(baseUrl, (String) history.get(0), "text/html", "utf-8", "");
            historyIndex = 0;
            backButton.setEnabled(false);
        }
        // Any back step leaves at least one entry ahead, so forward is always re-enabled.
        forwardButton.setEnabled(true);
    }

    /**
     * For history [html, A, B] at index 0 this loads A and sets index 1; forward stays enabled
     * because 2 < 3. One more press loads B, sets index 2 and disables forward.
     */
    private void goForward() {
        if (historyIndex + 1 < history.size()) {
            webView.loadUrl((String) history.get(historyIndex + 1));
            historyIndex++;
        }
        if (historyIndex + 1 >= history.size()) {
            forwardButton.setEnabled(false);
        }
        backButton.setEnabled(true);
    }

    /**
     * At index 0 the home markup is fetched again through loadHomePage, which also resets the
     * history, instead of reloading the WebView's current page.
     */
    private void reloadPage() {
        if (historyIndex <= 0) {
            loadHomePage();
        } else {
            webView.reload();
        }
    }

    /**
     * Blocking network call, so it is only run from the worker thread started in initViews. It
     * returns true only when the response body parses as a number of at least 2. Any exception,
     * including a failed connection or a non-numeric body, is logged and gives false.
     */
    private boolean checkServerVersion() {
        HttpURLConnection conn = null;
        InputStream is = null;
        boolean needUpdate = false;
        // For this carrier the server is never asked.
        if (ContactsManager.getInstance().getUserId().equals(CarrierType.NEOS)) {
            return false;
        }
        try {
            URL url = new URL("https://server.example/version");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            is = conn.getInputStream();
            // Lines are joined with no separator, so a body of "2.5" followed by a newline parses
            // as 2.5.
            String result = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines().collect(Collectors.joining());
            float version = Float.parseFloat(result);
            if (2f <= version) {
                needUpdate = true;
            }
        } catch (Exception e) {
            LogBuilder.debug()
                      .withPriority(Log.VERBOSE)
                      .withTag(getClass().getSimpleName())
                      .withKeyValue("ServerVersion", e.toString())
                      .log();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogBuilder.debug()
                              .withPriority(Log.VERBOSE)
                              .withTag(getClass().getSimpleName())
                              .withKeyValue("ServerVersion finally", e.toString())
                              .log();
                }
            }
        }
        return needUpdate;
    }

    /**
     * Both arrows start disabled because the history is still empty.
     */
    private void initViews(View fragmentView) {
        webView = fragmentView.findViewById(R.id.contacts_web_view);
        setupWebView();
        backButton = fragmentView.findViewById(R.id.contacts_back_button);
        backButton.setEnabled(false);
        backButton.setOnClickListener(this);
        forwardButton = fragmentView.findViewById(R.id.contacts_forward_button);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(this);
        fragmentView.findViewById(R.id.contacts_reload_button).setOnClickListener(this);
        // The version check runs off the main thread; its result is posted to the main looper
        // because views may only be changed on the UI thread.
        new Thread(() -> {
            if (checkServerVersion()) {
                new Handler(Looper.getMainLooper()).post(() -> fragmentView.findViewById(R.id.upgrade_layout).setVisibility(View.GONE));
            }
        }).start();
    }

    /**
     * Returns true when the URL was handed to another app, so the caller must not load it. Null or
     * empty input gives false.
     */
    private boolean handleSpecialUrl(String url) {
        if (!StringUtils.isNotEmpty(url)) {
            return false;
        }
        if (url.startsWith("tel:")) {
            // replaceAll removes every "tel:" and every percent-encoded no-break space, e.g.
            // "tel:03%C2%A01234" becomes "031234".
            String telNumber = url.replaceAll("tel:", "").replaceAll("%C2%A0", "");
            IntentLauncher.openDialer(getActivity(), telNumber);
            return true;
        } else if (url.startsWith("mailto:")) {
            String mailto = url.replaceAll("mailto:", "");
            IntentLauncher.composeEmail(getActivity(), mailto);
            return true;
        } else if (url.startsWith("sms:")) {
            String smsNumber = url.replaceAll("sms:", "").replaceAll("%C2%A0", "");
            IntentLauncher.composeSms(getActivity(), smsNumber);
            return true;
        } else {
            // Any other scheme counts as handled only if launchByPrefix says so; otherwise the
            // WebView loads it.
            return IntentLauncher.launchByPrefix(getActivity(), url);
        }
    }

    /**
     * The blank page, cleared history and disabled arrows take effect at once on the calling
     * thread; the markup arrives later. If the fetch returns empty, the page stays blank and the
     * history stays empty.
     */
    private void loadHomePage() {
        webView.loadUrl("about:blank");
        historyIndex = 0;
        history.clear();
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // COMPANY is used for any account type not listed below.
                AddressKind infoType = AddressKind.COMPANY;
                switch (BackgroundTasks.getInstance().getAccountType()) {
                    case PRIVATE: {
                        infoType = AddressKind.PRIVATE;
                        break;
                    }
                    case SHARE: {
                        infoType = AddressKind.SHARE;
                        break;
                    }
                    case CUSTOMER: {
                        infoType = AddressKind.CUSTOMER;
                        break;
                    }
                    default:
                        break;
                }
                String html = ContactsManager.getInstance().fetchAddressInfo(infoType);
                if (StringUtils.isNotEmpty(html)) {
                    Activity activity = getActivity();
                    // A null activity means the fragment is no longer attached, so the result is
                    // dropped.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", "");
                                // If no entry exists yet, the markup is added; otherwise it
                                // replaces entry 0, so any URLs after it keep their indices.
                                if (history.isEmpty()) {
                                    history.add(html);
                                } else {
                                    history.set(0, html);
                                }
                                historyIndex = 0;
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the soft keyboard whenever the WebView loses focus.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // Together with wide viewport and overview mode, the smallest initial scale lets the page
        // open zoomed out to its full width.
        webView.setInitialScale(1);
        String ua = ws.getUserAgentString();
        // The "Mobile Safari" token in the default user agent becomes "Mobile"; every other part
        // is kept.
        ua = ua.replace("Mobile Safari", "Mobile");
        ws.setUserAgentString(ua);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (handleSpecialUrl(url)) {

                } else {
                    webView.loadUrl(url);
                    // After going back, entries ahead of the index are dropped before appending,
                    // e.g. [html, A, B] at index 1, then clicking C gives [html, A, C] at index 2.
                    if (historyIndex + 1 < history.size()) {
                        for (int i = history.size() - 1; i > historyIndex; i--) {
                            history.remove(i);
                        }
                    }
                    history.add(url);
                    historyIndex++;
                    backButton.setEnabled(true);
                    forwardButton.setEnabled(false);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogBuilder.debug()
                          .withPriority(Log.DEBUG)
                          .withTag("WebView")
                          .withMessage("start")
                          .withKeyValue("url", url)
                          .log();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogBuilder.debug()
                          .withPriority(Log.DEBUG)
                          .withTag("WebView")
                          .withMessage("finish")
                          .withKeyValue("url", url)
                          .log();
            }

            // Older-API overload with the same history handling as the request-based one above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleSpecialUrl(url)) {

                } else {
                    webView.loadUrl(url);
                    if (historyIndex + 1 < history.size()) {
                        for (int i = history.size() - 1; i > historyIndex; i--) {
                            history.remove(i);
                        }
                    }
                    history.add(url);
                    historyIndex++;
                    backButton.setEnabled(true);
                    forwardButton.setEnabled(false);
                }
                return true;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Resends the form data without asking the user, instead of dropping it.
                if (resend != null) {
                    resend.sendToTarget();
                }
            }
        });
        // WebView からファイルをダウンロードできるようにするためのリスナーを登録
        webView.setDownloadListener(new DownloadListener() {

            // The URL was already pushed into the history by shouldOverrideUrlLoading before the
            // download started.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 外部のアプリケーションに委譲する
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // If no app can view this type, the failure is only logged.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogBuilder.debug()
                              .withPriority(Log.DEBUG)
                              .withTag("WebView")
                              .withKeyValue("download", e.toString())
                              .log();
                }
                // Steps back off the download entry and drops it and anything ahead, e.g. [html,
                // A, D] at index 2 becomes [html, A] at index 1.
                historyIndex--;
                forwardButton.setEnabled(false);
                if (historyIndex + 1 < history.size()) {
                    for (int i = history.size() - 1; i > historyIndex; i--) {
                        history.remove(i);
                    }
                }
            }
        });
        // クッキーを有効にする
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Order matters: baseUrl must be set before startLoad renders the markup, and initViews must
     * run first because loadHomePage touches the WebView and buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("onCreateView").log();
        if (!canCreateView) {
            LogBuilder.debug().withPriority(Log.VERBOSE).withTag(getClass().getSimpleName()).withMessage("illegal case.").log();
            FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
            return null;
        }
        View fragmentView = inflater.inflate(R.layout.fragment_contacts_web, container, false);
        baseUrl = ContactsManager.getInstance().getUserId().getUrl("");
        initViews(fragmentView);
        startLoad();
        return fragmentView;
    }

    /**
     * Consumes the back key on release only while an in-page back step is possible; otherwise the
     * key goes to the base class.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (backButton.isEnabled()) {
                    goBack();
                    return true;
                }
            }
        }
        return super.onKeyEvent(event);
    }

    /**
     * Each call replaces the list; it must exist before loadHomePage clears it and the worker
     * thread adds to it.
     */
    @Override
    public void startLoad() {
        history = new ArrayList();
        loadHomePage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contacts_back_button:
                goBack();
                break;
            case R.id.contacts_forward_button:
                goForward();
                break;
            case R.id.contacts_reload_button:
                reloadPage();
                break;
        }
    }
}
