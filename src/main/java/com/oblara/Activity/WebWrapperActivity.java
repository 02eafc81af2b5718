/*
 * Opens a page named by the mUrl start extra, either in the embedded WebView or in an external
 * browser, as chosen by the openInnerBrowser extra. When the shared logined flag is set, it first
 * asks the server for a session key and city id and appends them to the page URL. Otherwise, or
 * when the server refuses, it appends a logout marker. Inside the WebView, web links stay in the
 * view, other schemes go to the system, and a shareApp JavaScript bridge lets the page report a
 * registration so the app can store its login.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.MyWebChromeClient;
import com.oblara.common.Share;
import com.oblara.entity.RegisterLoginResult;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WebWrapperActivity extends FragmentActivityBase {
	public String mUrl;
	private WebView mWebView = null;
	/**
	 * Set only when a page is opened with a session key.
	 */
	private String mSessionkey;
	private int mCityId;
	
	private void dispatch(){
		if(Share.getBooleanByKey(getApplicationContext(), "logined")){
			getContent();
		}else{
			openUrl("");
		}
	}
	
	@Override
	public void retry() {
		dispatch();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webwrapper);
		super.initGesture();
		// getExtras() is not checked, so the activity must be started with extras that carry mUrl.
		mUrl = getIntent().getExtras().getString("mUrl");
		
		// Looked up before dispatch so onKeyDown can use it even when the page opens in an
		// external browser.
		mWebView = (WebView)findViewById(R.id.webView);
		dispatch();
	}

	private void getContent() {
		String url = String.format("%s/http/my", super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "getsessionkey");
		// The request carries the stored auth parameters added by addAuthPara along with the
		// getsessionkey command.
		super.addAuthPara(params);

		client.get(url, params, new AsyncHttpResponseHandler() {
			public void onStart() {
			}

			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String strResult = new String(responseBody);

				showData(strResult);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				showErrorWithRetry();
			}
		});

	}

	private void showData(final String result) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.aboutdata);
		 
		try {
			JSONObject json = new JSONObject(result);
			// A resultId of "0" means a key was issued, and any other id opens the page logged
			// out. A body that is not JSON, or that lacks a key, is only logged, so no page opens.
			if("0".equals(json.getString("resultId"))){
				hideIndicator();
				ll.setVisibility(View.VISIBLE);
				/*赋值mSessionkey*/
				String sessionkey = json.getString("sessionKey");
				this.mCityId = json.getInt("cityId");
				openUrl(sessionkey);
			}else{
				hideIndicator();
				ll.setVisibility(View.VISIBLE);
				openUrl("");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void openUrl(String sessionkey){
		boolean flag = isOpenInnerBrowser();
		
		if(sessionkey.equals("")){
			String url = String.format("%s%sLogoutFromApp=1", this.mUrl, this.mUrl.contains("?")?"&":"?");
			
			if(flag){
				openInnerBrowser(url);
			}else{
				openOuterBrowser(url);
			}
		}else{
			String url;
			if(flag){
				url = String.format("%s%ssessionKey=%s&cityid=%s",  this.mUrl, this.mUrl.contains("?")?"&":"?", sessionkey, this.mCityId);
				openInnerBrowser(url);
			}else{
				url = String.format("%s%ssessionKey=%s&cityid=%s", this.mUrl, this.mUrl.contains("?")?"&":"?", sessionkey, this.mCityId);
				openOuterBrowser(url);
			}
			this.mSessionkey = sessionkey;
		}
	}
	
	private void openInnerBrowser(String url){
		mWebView= (WebView)findViewById(R.id.webView);
		// 设置支持javascript
		mWebView.getSettings().setJavaScriptEnabled(true);

		// 开启DOM storage API 功能
		mWebView.getSettings().setDomStorageEnabled(true);

		// The first load skips the cache, and onKeyDown switches to cache-first only when going
		// back.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置缓存模式
		mWebView.loadUrl(url);
		
		mWebView.setWebChromeClient(new MyWebChromeClient(this));

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Web links load inside this same WebView instead of leaving the app, and
				// returning true stops the default handling for both branches.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					mWebView.loadUrl(url);
					return true;
				}

				// Otherwise allow the OS to handle things like tel, mailto, etc.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
		});
		
		// 分享功能接口
		mWebView.addJavascriptInterface(new shareInterface(), "shareApp");
	}

	private void openOuterBrowser(String url){
		Intent myintent = new Intent(Intent.ACTION_VIEW);
		
		myintent.setData(Uri.parse(url));
		startActivity(myintent);
		// The activity closes once the external browser is launched, so going back from the
		// browser does not return here.
		finish();
	}
	
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Every activity result is forwarded to the upload method of the MyWebChromeClient
		// instance.
		MyWebChromeClient.getInstance().upload(requestCode, resultCode, intent);
	}

	private boolean isOpenInnerBrowser(){
		boolean flag = getIntent().getBooleanExtra("openInnerBrowser", false);
		return flag;
	}
	
	// 点击返回上一页面而不是退出浏览器
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			// The cache-first mode stays set for every later load in this WebView, because nothing
			// here switches it back.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class shareInterface {
		@JavascriptInterface
		public void registerSuccess(String text) {
			try {
				Gson gson = new Gson();
				RegisterLoginResult result = gson.fromJson(
						text, RegisterLoginResult.class);
				String type = String.valueOf(result.userTypeId);
				 String userName = result.userName;
				 String password = result.password;
				 String sessionKey = result.sessionKey;
				 Boolean logined = Share.getBooleanByKey(getApplicationContext(),
						"logined");
				 if(!logined){
				WebWrapperActivity.this.setLogined(type, userName, password);							
				WebWrapperActivity.this.setSessionKey(sessionKey);	
				 }

			} catch (Exception e) {

			}

		}
	}
	
	public static void main(String[] args) {
	}
}
