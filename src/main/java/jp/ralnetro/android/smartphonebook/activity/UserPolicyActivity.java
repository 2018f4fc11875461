/*
 * Shows the terms-of-use page inside a WebView. onCreate sets the layout, then loadPage picks one
 * of three addresses from the login state and carrier, loads it with an extra request header, and
 * sets up the WebView's settings, form-resubmission handling and download hand-off. The back key
 * steps back through the WebView's history before it closes the screen.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.server.CarrierType;

import app.account.UserSession;

import app.data.ContactsManager;

import app.log.LogBuilder;

import base.BaseActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.ralnetro.android.smartphonebook.R;

public class UserPolicyActivity extends BaseActivity {
	/**
	 * Built from the same carrier type that loadPage checks first. Logged-out users and any
	 * carrier not matched there get this page.
	 */
	final String defaultPolicyUrl = CarrierType.KDDI.getUrl("/support/rules");
	/**
	 * Loaded instead of defaultPolicyUrl when a logged-in user has the carrier checked first in
	 * loadPage.
	 */
	final String carrierTermsUrl = "https://info.example/terms/";
	
	/**
	 * Rules page of the second carrier checked in loadPage, used only for logged-in users of that
	 * carrier.
	 */
	final String alternatePolicyUrl = CarrierType.NEOS.getUrl("/support/rules");
	
	/**
	 * Set by loadPage, and used by onKeyUp for history navigation.
	 */
	WebView webView = null;
	
	/**
	 * 初期処理.
	 */
	private void initialize() {
		
		prepare();
	}
	
	/**
	 * 準備.
	 */
	private void prepare() {
		
		// アプリ内ページ表示
		loadPage();
	}
	
	/**
	 * アプリ内ページ表示.
	 */
	private void loadPage() {
		
		webView = (WebView)findViewById(R.id.p_userpolicy);
		
		/*アプリからのアクセスであることを示すヘッダーを付与*/
		Map<String, String> headerList=new HashMap<>();
		// Passed only with this loadUrl call, so it goes with the first page request.
		headerList.put("X-Smart-Address","app-v2");

		// Any state other than LOGIN, such as TIMEOUT, counts as logged out and gets the default
		// page.
		boolean isLoggedIn = ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN);
		CarrierType carrier = ContactsManager.getInstance().getUserId();
		if(isLoggedIn && carrier.equals(CarrierType.KDDI)){
			/*利用規約のページへ飛ばす*/
			webView.loadUrl(carrierTermsUrl, headerList);
			LogBuilder.debug().withPriority(1).withTag("URL")
			.withMessage("--> " + carrierTermsUrl)
			.log();
		}else if(isLoggedIn && carrier.equals(CarrierType.NEOS)){
			/*利用規約のページへ飛ばす*/
			webView.loadUrl(alternatePolicyUrl, headerList);
			LogBuilder.debug().withPriority(1).withTag("URL")
			.withMessage("--> " + alternatePolicyUrl)
			.log();
		} else {
			webView.loadUrl(defaultPolicyUrl, headerList);
			LogBuilder.debug().withPriority(1).withTag("URL")
			.withMessage("--> " + defaultPolicyUrl)
			.log();
		}
		
		// javascript有効化
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.setInitialScale(1);
		// Changes the user agent the server sees. For example, "… Mobile Safari/537.36" becomes "…
		// Mobile/537.36".
		String customUserAgent = webView.getSettings().getUserAgentString().replace("Mobile Safari", "Mobile");
		webView.getSettings().setUserAgentString(customUserAgent);
		
		// コールバックを登録
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * ページ読込開始時に発生します.
			 */
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
			/**
			 * ページ読込完了時に発生します.
			 */
			public void onPageFinished(WebView view, String url) {
				
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				
				// Without a resend message there is nothing to post again, so the handler returns.
				if (resend == null) {
					
					return;
				}
				
				// 再送信
				resend.sendToTarget();
			}
			
		});
		
		// ダウンロード用イベントリスナ登録
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				// Each download opens in whichever app handles the URL and MIME type. If none
				// does, the failure is only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LogBuilder.debug().withPriority(1).withTag("URL")
					.withKeyValue("download", e.toString())
					.log();
				}
			}
		});
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		// 画面初期化
		setContentView(2131427585);
		
		// 初期化処理
		initialize();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	    // The back release is consumed in both cases, so super.onKeyUp never sees it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK))
	    {	
	    	if(webView.canGoBack()) {  //前に戻れるWebページがあれば…
	    		webView.goBack();      //前のWebページに戻る
	    	} else {
	    		//ページが無ければ終了する。
	    		finish();
	    	}
			return true;
	    }

	    return super.onKeyUp(keyCode, event);
	}
}
