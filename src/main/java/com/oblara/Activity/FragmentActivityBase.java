/*
 * Base activity that screens extend to share common plumbing: a floating tip overlay attached to
 * the window in onCreate and detached in onDestroy, loading and retry indicator toggles, dialogs
 * whose buttons call overridable hooks, and a right-swipe that finishes the screen. Network loads
 * go through an AsyncHttpClient with persistent cookies and fall back to DbHelper's cache on
 * failure. The share panel sends to WeChat, QQ, Qzone or the clipboard, and login and logout state
 * is written both to the MyApplication singleton and to Share storage. State shared with other
 * activities goes through MyApplication: the city-changed flag and date, the refresh-my flag, and
 * a pending share result that onResume reads and clears.
 */
package com.oblara.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.db.DbHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentActivityBase extends FragmentActivity {
	/**
	 * Fling limits used by MyGestureDetector: vertical drift above 250 px rejects a swipe, and a
	 * swipe needs more than 120 px of horizontal travel and more than 200 px/s of horizontal
	 * speed.
	 */
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	/**
	 * Replaced by each showProgress call and closed by dismissProgress; it stays null until the
	 * first showProgress.
	 */
	protected ProgressView mPrpgressView; 
	/**
	 * The four share fields override the stored defaults; an empty string makes the matching
	 * getShare* method read SETTINGInfos preferences instead.
	 */
	public String mShareTitle = "";
	public String mShareContent = "";
	public String mShareLogoUrl = "";
	public String mShareTargetUrl = "";
	/**
	 * Must only become true after gestureDetector exists, because dispatchTouchEvent uses the
	 * detector whenever this flag is set; initGesture creates the detector and then sets the flag.
	 */
	public boolean supportGesture = false;
	protected String COMMON_TAG = "mycommon";
	protected int currPageIndex = 1;
	protected String mLocationBroadcastName="";
	/**
	 * Holds the MyApplication change date this activity last handled; detectCityChanged compares
	 * it by reference, not by time value.
	 */
	protected Date localLastTimeCityChanged = null;
	/**
	 * True from onCreate until the first onPause, so a screen does not react to a city change it
	 * was created after.
	 */
	protected boolean mFirstAppear = true;
	private Date mLastRefreshDate = null;

	public ProgressDialog loadingDialog;
	/**
	 * Filled by initShareClick and indexed by position in both ShareAdapter and the grid click
	 * handler, so those two must see the same list.
	 */
	private List<Map<String, Object>> mShareData;

	/**
	 * 下拉刷新时，更新 上次更新 字段不为空
	 */
	public void setLastUpdateTime() {
		mLastRefreshDate = new Date();
	}

	protected Date getLastUpdateTime() {
		
		return mLastRefreshDate;
	}

	public String getReadbleLastUpdatedTime()
	{
		return "";
	}

	public void showNoMore() {
		String ShowText = getResources().getString(R.string.nomore);
		Toast toast = Toast.makeText(getApplicationContext(), ShowText, Toast.LENGTH_SHORT);
		// 设置Toast显示位置
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	/**
	 * Pulses the view's alpha between 0.6 and 1.0, 500 ms each way, forever; the returned
	 * Animation lets the caller cancel it, and a null view starts nothing and returns null.
	 */
	public Animation startFlick(View view) {
		if (null == view) {
			return null;
		}

		Animation animation = new AlphaAnimation(0.6f, 1.0f);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
		return animation;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset here so that a recreated activity also skips onCityChanged on its first resume.
		mFirstAppear = true;
		Drawable drawable =getResources().getDrawable(R.drawable.bkcolor); 
	    getWindow().setBackgroundDrawable(drawable); 
	    // The overlay is added through WindowManager before super.onCreate, so showTip works from
	    // any later point, including a subclass's onCreate.
	    initTipUI();
		super.onCreate(savedInstanceState);
	}
	
	public void onResume()
	{
		// When a city change is handled, the refresh-my flag is left set, so RefreshMy runs on a
		// later resume when no city change is pending.
		if(detectCityChanged())
		{
			
		}
		else
		{
			//我的页面要刷新
			if(MyApplication.getInstance().isNeedRefreshMy())
			{
				MyApplication.getInstance().setNeedRefreshMy(false);
				RefreshMy();
			}
		}
		// The shared result text is shown on one resume only, because it is reset to empty right
		// after the tip is shown.
		showShareResult();
		super.onResume();
		
	}
	private void showShareResult() {
		String desc = MyApplication.getInstance().getShareResultDesc();
		if (!desc.equals("")) {
			showTip(desc);
			MyApplication.getInstance().setShareResultDesc("");
		}
	}
	

	public void onPause()
	{
		mFirstAppear = false;
		super.onPause();
		
	}
	
	/**
	 * A fresh Date object is stored with the flag, so every activity's reference comparison in
	 * detectCityChanged sees it as new.
	 */
	protected void markCityChanged()
	{
		MyApplication mainApp=MyApplication.getInstance();
		mainApp.setCityChanged(true);
		mainApp.setLastTimeCityChanged(new Date());
	}
	
	
	/**
	 * Example: a screen first resumes with the local date null and the app date D1, so it stores
	 * D1 but skips the callback because mFirstAppear is true. After a pause, markCityChanged
	 * stores D2; on the next resume D1 != D2, so onCityChanged runs and true is returned. The
	 * app's flag is not cleared here, so each open screen handles the change once.
	 */
	protected boolean detectCityChanged()
	{
		boolean switched=false;
		MyApplication mainApp=MyApplication.getInstance();
		if(mainApp.isCityChanged())
		{
			if(localLastTimeCityChanged!=mainApp.getLastTimeCityChanged())
			{
				localLastTimeCityChanged=mainApp.getLastTimeCityChanged();
				if(!mFirstAppear)
				{
					onCityChanged();
					switched=true;
				}
			}
			
		}
		return switched;
		
	}
	
	protected void onCityChanged()
	{
	}
	
	/**
	 * Each call creates a new client, but the PersistentCookieStore lets cookies persist across
	 * clients.
	 */
	protected AsyncHttpClient initAsyncHttpClient(Context context)
	{
		AsyncHttpClient client=new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		client.setCookieStore(myCookieStore);
		return client;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs in onStart, after a subclass's onCreate has set its layout, so the retry button can
		// be found.
		initBase();
	}

	
	protected void initGesture() {
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		};
		supportGesture = true;
	}	
	
	/**
	 * When the detector reports a handled gesture, the event is rewritten to ACTION_CANCEL before
	 * normal dispatch, so child views drop their touch sequence instead of, for example,
	 * registering a click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (supportGesture) {
			if (gestureDetector.onTouchEvent(ev)) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	
	private OverlayThread overlayThread;
	private Handler mHandlerTip;
	private View overlay;

	/**
	 * The overlay window wraps its content and is neither focusable nor touchable, so input still
	 * reaches the activity underneath; it starts invisible until showTip.
	 */
	private void initTipUI() {
		mHandlerTip = new Handler();
		overlayThread = new OverlayThread();
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		overlay = mLayoutInflater.inflate(R.layout.common_tip, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	
	/**
	 * Not a thread: a Runnable posted on mHandlerTip that runs on the main thread and hides the
	 * tip.
	 */
	private class OverlayThread implements Runnable {
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// A pending hide is removed before the overlay is detached, so it cannot run against a
		// view that is no longer in the window.
		mHandlerTip.removeCallbacks(overlayThread);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}

	/**
	 * The retry button is optional; when present, a click first switches the views to the loading
	 * state and then calls the retry hook.
	 */
	protected void initBase() {
		Button retryButton = (Button) findViewById(R.id.retry);
		if (retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					retrying();
					retry();
				}
			});
		}
	}

	/**
	 * @api override to handle fail trying
	 * */
	protected void retry() {
		// override me
	}

	/**
	 * hide the progressbar.
	 */
	public void hideIndicator() {
		// Assumes the current layout contains fullscreen_loading_indicator; findViewById returns
		// null otherwise and this call throws.
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
	}

	/**
	 * Subclass could override this to show data when loading completed
	 * successfully.
	 * 
	 * @param body
	 */
	protected void showData(String body,Define.LoadType type) {
		// override me
	}

	/**
	 * Needs progressbar, retry and current_action in the layout: it shows the spinner, hides the
	 * button and sets the loading text.
	 */
	private void retrying() {
		View progressbar = findViewById(R.id.progressbar);
		progressbar.setVisibility(View.VISIBLE);
		View button = findViewById(R.id.retry);
		button.setVisibility(View.GONE);
		TextView currentAction = (TextView) findViewById(R.id.current_action);
		currentAction.setText(R.string.loading);
	}

	/**
	 * 
	 * @api show the loading status
	 */
	public void showLoding() {
		// Same view requirements as retrying, but it shows the full-screen indicator instead of
		// the progress bar.
		View button = findViewById(R.id.retry);
		button.setVisibility(View.GONE);
		TextView currentAction = (TextView) findViewById(R.id.current_action);
		currentAction.setText(R.string.loading);
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
	}

	public void showErrorWithRetry() {
		Helper.showErrorWithRetry(this);
	}

	public void showCustomError(String error) {
		Helper.showCustomError(this, error);
	}

	public void showErrorTipDialog(int id) {
		Helper.showErrorTipDialog(this,id);
	}
	

	/**
	 * Stops push, finishes the home activity held by MyApplication and this one, then kills the
	 * process, so no code after this call runs.
	 */
	public void onExit() {
		Helper.stopPush(this);
		MyApplication.getInstance().getHome().finish();
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Tag 1 is the logout confirmation: mExit becomes true, so setLogout ends in onExit. Any other
	 * tag runs preFinished and closes the screen.
	 */
	protected void onPositiveButtonClicked(int tag) {
		if (1 == tag) {
			//注销
			mExit = true;
			setLogout(false);
		} else {
			preFinished();
			finish();
		}
	}

	protected void showTipDialog(Context context,String text)
	{
		// Single-button dialog; OK dismisses it and then calls onButtonOfTipDialogClicked.
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(text);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onButtonOfTipDialogClicked();
					}
				});

		builder.create().show();		
	}
	
	protected void onButtonOfTipDialogClicked()
	{
	}
	/**
	 * The tag is passed to both button hooks, so one subclass can tell several dialogs apart; tag
	 * 1 is already used by the default onPositiveButtonClicked.
	 */
	protected void showAlertDialog(Context context, String text, final int tag) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(text);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FragmentActivityBase.this.onPositiveButtonClicked(tag);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FragmentActivityBase.this.onNegativeButtonClicked(tag);
					}
				});
		builder.create().show();

	}
	/**
	 * The field starts with defaultText and is limited to maxLen; OK passes the typed value with
	 * the tag, and Cancel goes to the same onNegativeButtonClicked hook that showAlertDialog uses.
	 */
	protected void showEditDialog(Context context, String text,String defaultText,int maxLen, final int tag) {
		CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
		builder.setMessage(text);
		builder.setReturnValue(defaultText);
		builder.setMaxLen(maxLen);
		builder.setTitle(R.string.title_alert);
		
		builder.setPositiveButton(R.string.ok,
				new CustomEditDialog.OnTestListening() {
					public void TestListening(DialogInterface dialog,
							int which, String getReturnValue) {
						dialog.dismiss();
						FragmentActivityBase.this.onEditPositiveButtonClicked(tag,getReturnValue);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FragmentActivityBase.this.onNegativeButtonClicked(tag);
					}
				});
		builder.create().show();

	}

	protected void preFinished() {
		//override me
	}

	protected void onEditPositiveButtonClicked(int tag, String value) {
		//override me
	}

	protected void onNegativeButtonClicked(int tag) {
		//override me
	}

	protected void onLogoutDone() {
		//override me
	}
	/**
	 * Plain AlertDialog confirmation built from string resources; the positive button closes the
	 * screen and the negative one only dismisses the dialog.
	 */
	protected void dialog() {
		String msg = getResources().getString(R.string.tip_content);
		String title = getResources().getString(R.string.tip_title);
		String positive = getResources().getString(R.string.tip_yes);
		String negative = getResources().getString(R.string.tip_cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(positive,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

		builder.setNegativeButton(negative,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Return true from an override to consume the back button click and stop finish().
	 */
	protected boolean processBack() {
		return false;
	}

	/**
	 * Handles the back and share views by id; any other id is ignored.
	 */
	public void onClick(View v) {
		if(v.getId()==R.id.back)
		{
			if (processBack()) {
				return;
			}
			finish();			
		}
		else if(v.getId()==R.id.imageShare)
		{
			//分享
			share();
		}

	}

	protected void doShowData(String body) {
		// override me
	}

	/**
	 * On success the body is decoded with the platform default charset, shown through doShowData
	 * and then cached under CKEY. On failure, the cached copy is shown if one exists; otherwise
	 * the retry error is shown.
	 */
	protected void doGetContent(final Activity activity, String url,final int contentContainer, final String CKEY) {
		AsyncHttpClient cacheClient=initAsyncHttpClient(this);
		addLanguageParameter(cacheClient);
		cacheClient.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] body) {
				final String sResult = new String(body);
				findViewById(contentContainer).setVisibility(View.VISIBLE);
				hideIndicator();
				doShowData(sResult);
				// Caching after display means the cache always holds the last response that was
				// shown successfully.
				DbHelper.addCache(activity, CKEY, sResult);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] body, Throwable error) {
				String sCache = DbHelper.getCache(activity, CKEY);
				if (null != sCache) {
					findViewById(contentContainer).setVisibility(View.VISIBLE);
					hideIndicator();
					doShowData(sCache);
				} else {
					showErrorWithRetry();
				}
			}

		});

	}
	public void setCustomTitle(String title)
	{
		TextView tmpTitle=(TextView)findViewById(R.id.title);
		tmpTitle.setText(title);

	}
	public void setCustomTitle(int RessourceCode)
	{
		CharSequence title = getResources().getText(RessourceCode);
		TextView tmpTitle=(TextView)findViewById(R.id.title);
		tmpTitle.setText(title);
	}

	protected void setHtmlLink(TextView textView,String htmlData)
	{
		Helper.setHtmlLink(textView, htmlData);
	}

	/**
	 * Starts login with request code 1; onActivityResult does not check the code before its
	 * Tencent forwarding.
	 */
	protected void needReLogin()
	{
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle b = new Bundle();
		intent.putExtras(b);
		startActivityForResult(intent, 1);
		
	}
	/**
	 * Pull-to-refresh and load-more keep whatever is on screen and only show a network error
	 * dialog; any other load type tries the cache under cacheKey and then falls back to the retry
	 * error.
	 */
	protected void httpRequestfailed(Context context,int maincontenter,String cacheKey,Define.LoadType loadType)
	{
		if(Define.LoadType.PULL_TO_REFRESH==loadType)
		{
			showErrorTipDialog(R.string.error_network_problem); 
		}
		
		else if(Define.LoadType.PULL_TO_LOADMORE==loadType)
		{
			showErrorTipDialog(R.string.error_network_problem); 
		}
		else
		{
			String sCache = DbHelper.getCache(context, cacheKey);
			if (null != sCache) {
				findViewById(maincontenter).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(sCache,loadType);
			} else {
				showErrorWithRetry();
			}
		}
	}
	
	protected boolean citySelected()
	{
		return Helper.citySelected(this);
	}

	protected boolean canSwipeLeftToBack()
	{
		return true;
	}
	
	/**
	 * 利用GestureDetector获取用户滑动操作
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Any exception is swallowed and treated as no swipe; both exits return false, so a
			// fling never triggers the ACTION_CANCEL rewrite in dispatchTouchEvent.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.i("test", "right");
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.i("test", "left");
					if(canSwipeLeftToBack())
					{
						finish();
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
	
	public void addLanguageParameter(AsyncHttpClient client)
	{
		// Every request made with this client sends the app's language setting as Accept-Language.
		client.addHeader("Accept-Language", getLanguageEnv());
	}
	
	protected void goGetPassword()
	{
		// An empty URL from Helper means nothing is opened.
		String sUrl=Helper.getFindPasswordUrl(this);
		if(!sUrl.equals(""))
		{
			Uri uri = Uri.parse(sUrl);
		    Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(it);
		}
	}

	protected void openCommonUrl(String url)
	{
		if(!url.equals(""))
		{
			Uri uri = Uri.parse(url);
		    Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(it);
		}
	}
	protected String getLanguageEnv()
	{
		return Helper.getLanguageEnv();
	}
	
	public String appendCommonUrlPara(String url)
	{
		return Helper.appendCommonUrlPara(url, this);
	}

	
	
	/**
	 * A pending hide is cancelled before the new one is posted, so the newest tip gets its full
	 * delay: a tip at 0 ms and another at 1000 ms with the 1500 ms default hide at 2500 ms, not
	 * 1500 ms.
	 */
	protected void showTip(String body, long delayMillis) {
		TextView tvTip = (TextView) overlay.findViewById(R.id.body);
		tvTip.setText(body);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, delayMillis);
	}

	protected void showTip(String body) {
		TextView tvTip = (TextView) overlay.findViewById(R.id.body);
		tvTip.setText(body);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, 1500);
	}

	protected void showTip(int resourceId) {
		TextView tvTip = (TextView) overlay.findViewById(R.id.body);
		tvTip.setText(resourceId);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, 1500);
	}
	
	/**
	 * Lookup order for all four share values: the m* field, then the SETTINGInfos preference, then
	 * a built-in default.
	 */
	protected String getShareContent()
	{
		String content=mShareContent;
		if ("".equals(content)) {
			content = getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE).getString("shareContent", "\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\u1e69\u05e8\u04b5\ufffd\ufffd\ufffd\u03b7\ufffd\ufffd\ufffdhttp://www.tianyoujiajiao.com");
		}
		return content;
	}
	protected String getDefaultShareLogo() {
		// Built from the server host plus a fixed path, so it changes with whatever getHostIp
		// returns.
		String logo = String.format("%s/data/zero/share.png", getHostIp());
		return logo;
	}
	
	protected String getShareLogo()
	{
		String logo=mShareLogoUrl;
		if ("".equals(logo)) {
			logo = getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE).getString("shareLogo",  getDefaultShareLogo());
		}
		return logo;
	}
	
	protected String getShareTitle()
	{
		String title=mShareTitle;
		if ("".equals(title)) {
			title = getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE).getString("shareTitle", "示例应用");
		}
		return title;
	}
	
	protected String getShareTargetUrl()
	{
		String url=mShareTargetUrl;
		if ("".equals(url)) {
			url = getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE).getString("shareTargetUrl", "http://www.tutor.example");
		}
		return url;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mTencent is set only by shareQQ and is cleared after one forward, so only the first
		// result after a QQ share reaches mQQShareListner.
		if (null != mTencent) {
			Tencent.onActivityResultData(requestCode, resultCode, data,
					mQQShareListner);
			mTencent = null;
		}
	}

	protected boolean isWXAppInstalled() {
		return Helper.isWXAppInstalled(this);
	}
	
	
	private Tencent mTencent = null;
	private BaseUIListener mQQShareListner = null;

	
	public void share() {
		createSharePanel();
	}
	
	/**
	 * The non-null background drawable together with outside-touchable lets taps outside the popup
	 * close it; the interceptor also dismisses on ACTION_OUTSIDE and returns false so the touch is
	 * not consumed.
	 */
	protected PopupWindow createSharePanel() {
		LayoutInflater inflater = LayoutInflater.from(FragmentActivityBase.this);
		View view = inflater.inflate(R.layout.sharepanel, null);
		final PopupWindow pop = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setContentView(view);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(FragmentActivityBase.this.findViewById(R.id.imageShare), 0, 0);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
					return false;
				}
				return false;
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		initShareClick(view);
		return pop;
	}

	/**
	 * Builds 5 entries when WeChat is installed (Moments, WeChat, QQ, Qzone, copy link) and 3
	 * otherwise; each map holds ItemImage (drawable id), ItemId (ShareItem code) and ItemText.
	 */
	private List<Map<String, Object>> getShareData() {
		List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
		// 定义一个HashMap，用来存放每个条目的信息
		Map<String, Object> map;
		if (isWXAppInstalled()) {
			map = new HashMap<String, Object>();
			map.put("ItemImage",
					R.drawable.umeng_socialize_wxcircle);// 图像资源的ID
			CharSequence weChatcircleString = getResources().getText(
					R.string.weChatcircle);
			int iMoments = Define.ShareItem.Moments.getCode();
			map.put("ItemId", iMoments);
			map.put("ItemText", weChatcircleString);
			listData.add(map);

			map = new HashMap<String, Object>();
			map.put("ItemImage",
					R.drawable.umeng_socialize_wechat);
			map.put("ItemId", Define.ShareItem.WeChat.getCode());
			String weChatString = getResources().getString(R.string.wechat);
			map.put("ItemText", weChatString);
			listData.add(map);
		}

		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.umeng_socialize_qq_on);
		map.put("ItemId", Define.ShareItem.QQ.getCode());
		map.put("ItemText", getResources().getString(R.string.qq));
		listData.add(map);

		
		
		map = new HashMap<String, Object>();
		map.put("ItemImage",
				R.drawable.umeng_socialize_qzone_on);
		map.put("ItemId", Define.ShareItem.Qzone.getCode());
		map.put("ItemText", getResources().getString(R.string.qzone));
		listData.add(map);

		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.copylink);
		map.put("ItemId", Define.ShareItem.CopyLink.getCode());
		map.put("ItemText", getResources().getString(R.string.copylink));
		listData.add(map);

		
		return listData;
	}

	protected void initShareClick(View view) {
		ShareAdapter mAdapter = new ShareAdapter(this);
		// mShareData must be filled before the adapter is attached, because getCount reads it
		// right away.
		mShareData = getShareData();
		GridView gview = (GridView) view.findViewById(R.id.GridViewShare);
		setShareClickHandler(gview);
		gview.setAdapter(mAdapter);
	}

	
	/**
	 * Reads the outer activity's mShareData; getItem and getItemId both return the position
	 * itself.
	 */
	protected class ShareAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ShareAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mShareData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row reuses the holder in its tag, so views are inflated only for new
			// rows.
			ShaveViewHolder holder = null;
			// convertView为null的时候初始化convertView。
			if (convertView == null) {
				holder = new ShaveViewHolder();
				convertView = mInflater.inflate(R.layout.shareitem, null);
				holder.itemname = (TextView) convertView
						.findViewById(R.id.ItemText);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.ItemImage);

				convertView.setTag(holder);
			} else {

				holder = (ShaveViewHolder) convertView.getTag();
			}
			holder.itemname.setText((String) mShareData.get(position).get(
					"ItemText"));
			int iDrawableMap= (Integer) mShareData.get(position).get("ItemImage");

			// An image id of 0 leaves the icon unchanged.
			if(iDrawableMap!=0)
			{
				holder.icon.setImageResource(iDrawableMap);
			}
			
			return convertView;
		}
	}
	/**
	 * Caches a row's text and icon views so getView does not search the row on each bind.
	 */
	public final class ShaveViewHolder {
		public TextView itemname;
		public ImageView icon;
	}

	private void setShareClickHandler(GridView gview) {
		gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view,
					int position, long id) {

				// Branches on the stored ItemId, not on position, so hiding the WeChat entries
				// does not shift the meaning of later items.
				int iSelectedItemId = (Integer) mShareData.get(position).get(
						"ItemId");
				if (Define.ShareItem.Moments.getCode()==iSelectedItemId)
				{
					sendWeChatMessage(getShareContent(), true);
				}
				else if(Define.ShareItem.WeChat.getCode()==iSelectedItemId)
				{
					sendWeChatMessage(getShareContent(), false);
				}
				else if(Define.ShareItem.QQ.getCode()==iSelectedItemId)
				{
					shareQQ(false);
				}
				else if(Define.ShareItem.Qzone.getCode()==iSelectedItemId)
				{
					shareQQ(true);
				}
				else if(Define.ShareItem.Weibo.getCode()==iSelectedItemId)
				{
					shareWeibo();
				}
				else if(Define.ShareItem.CopyLink.getCode()==iSelectedItemId)
				{
					copyLink();
				}
			}

			
		});
	}
	
	/**
	 * Copies the whole share content text, not just the target URL, then confirms with a tip.
	 */
	private void copyLink() {

		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClipData = ClipData.newPlainText("text", getShareContent());
		cm.setPrimaryClip(mClipData);
		showTip(getResources().getString(R.string.copiedsuccessfully));
	}

	/**
	 * Created on the main thread, so showTip runs on the UI thread; message codes 0, 1 and 2
	 * choose the success, failure and cancelled tips.
	 */
	private Handler mQQShareHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_COMPLETE: {
				JSONObject response = (JSONObject) msg.obj;
				showTip(getResources().getString(R.string.sharedsuccessfully));
			}
				break;
			case ON_ERROR: {
				UiError error = (UiError) msg.obj;
				showTip(getResources().getString(R.string.failedtoshare));
			}
				break;
			case ON_CANCEL:
				showTip(getResources().getString(R.string.sharecancelled));
			}
		}
	};
	private void shareWeibo()
	{
		
	}
	/**
	 * Keeps the Tencent instance and listener in fields so that onActivityResult can pass the QQ
	 * result back; req_type 1 sends title, summary, link and image URL together.
	 */
	private void shareQQ(boolean bQzone) {
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());
		mQQShareListner = new BaseUIListener(this, mQQShareHandler);
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		if (bQzone) {
			// 分享时自动打开QQ空间
			params.putInt("cflag", 1);
		}
		params.putString("title", getShareTitle());
		params.putString("summary", getShareContent());
		params.putString("targetUrl", getShareTargetUrl());
		params.putString("imageUrl", getShareLogo());
		mTencent.shareToQQ(this, params, mQQShareListner);
	}

	private static final int ON_COMPLETE = 0;
	private static final int ON_ERROR = 1;
	private static final int ON_CANCEL = 2;

	
	
	/**
	 * Timeline posts use the content as the title, while chats use the title. The logo is fetched
	 * synchronously on the calling thread, scaled to 95x95 and PNG-encoded as the thumbnail; if
	 * the fetch fails, the message is sent without one.
	 */
	protected void sendWeChatMessage(String text, boolean isTimelineCb) {
		String url = getShareLogo();
		// 初始化一个WXWebpageObject对象
		WXWebpageObject localWXMediaMessage = new WXWebpageObject();
		localWXMediaMessage.webpageUrl = getShareTargetUrl();

		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(localWXMediaMessage);
		msg.title = (isTimelineCb ? getShareContent() : getShareTitle());
		msg.description = getShareContent();

		if (!url.equalsIgnoreCase("")) {
			Bitmap thumb = getRemoteBitmap(url);

			if (null != thumb) {
				Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 95, 95, true);
				msg.thumbData = bmpToByteArray(thumbBmp, true);
			}
		}

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// isTimelineCb chooses between posting to Moments and sending to a chat.
		req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		IWXAPI api = WXAPIFactory.createWXAPI(this, MyApplication.getInstance().getWeChatOpenAppId());
		api.sendReq(req);
	}

	/**
	 * PNG-encodes the bitmap; with needRecycle true the bitmap is recycled after encoding and must
	 * not be used again.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Appends the current time in milliseconds so each request gets a new id: type "webpage" at
	 * 12345 ms gives "webpage12345", and a null type gives just "12345".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	
	/**
	 * Returns null when the file is missing, and BitmapFactory also returns null when the data
	 * cannot be decoded; the stream is always closed.
	 */
	protected Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				return BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Blocking download; a malformed URL or I/O error is logged and returns null.
	 */
	protected Bitmap getRemoteBitmap(String sUrl)
	{
		Bitmap bitmap = null;
		try {
			URL url=new URL(sUrl);
			InputStream in = url.openStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
		
	}
	
	/**
	 * Copies the whole response through 1 KB buffers and flushes so the returned stream holds
	 * every byte; it returns null on any I/O error.
	 */
	public ByteArrayOutputStream getStreamFromNetwork(String url) {
		ByteArrayOutputStream baos =null;
		BufferedInputStream in = null;
		try {

			in = new BufferedInputStream(new URL(url).openStream(), 1024);
			baos = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(baos, 1024);
			copy(in, out);
			out.flush();

			return baos;
		} catch (IOException e) {
			e.printStackTrace();
			baos = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return baos;
	}
	/**
	 * Reads until read returns -1; neither stream is closed here, so the caller owns both.
	 */
	protected void copy(InputStream in, OutputStream out) throws IOException {

		byte[] b = new byte[1024];

		int read;

		while ((read = in.read(b)) != -1) {

			out.write(b, 0, read);

		}
	}
	
	protected String getFileName()
	{
		return Helper.getFileName();
	}
	
	/**
	 * @param userTypeId
	 *            用户类型ID
	 * @param password
	 *            密码
	 */
	protected void setLogined(String userTypeId,String username, String password) {
		MyApplication mainApp = MyApplication.getInstance();
		mainApp.setLogin(true);
		mainApp.setUsername(username);
		mainApp.setUserTypeId(userTypeId);
		Share.saveStringByKey(getApplicationContext(), "username", username);
		Share.saveStringByKey(getApplicationContext(), "password", TextUtils.isEmpty(password) ? "" : Security.md5(password));
		Share.saveBooleanByKey(getApplicationContext(),
				"logined", true);
		Share.saveStringByKey(getApplicationContext(),
				"usertype", userTypeId);
		mainApp.setPushBound(false);
		markCityChanged();
		mainApp.getHome().startPush();
	}
	/**
	 * Written both to memory and to Share storage, so the code survives a restart.
	 */
	protected void setWeChatBindResult(String weChatCode) {
		MyApplication mainApp = MyApplication.getInstance();
		mainApp.setWeChatCode(weChatCode);
		Share.saveStringByKey(getApplicationContext(), "wechatcode", weChatCode);	
	}
	
	protected void setSessionKey(String sessionKey)
	{
		MyApplication mainApp = MyApplication.getInstance();
		mainApp.setSessionKey(sessionKey);
		Share.saveStringByKey(getApplicationContext(), "sessionkey", sessionKey);
	}
	/**
	 * Starts a WeChat authorization request for user-info scope; its result arrives outside this
	 * class.
	 */
	protected void doBeginBind() {
		IWXAPI api = WXAPIFactory.createWXAPI(this, MyApplication.getInstance()
				.getWeChatOpenAppId(), false);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);

	}
	
	protected void addAuthPara(RequestParams params)
	{
		Helper.addAuthPara(params, this);
	}
	
	protected void showProgress(final String msg) {
		
		// Each call creates a new ProgressView and replaces the reference; cancelling it only
		// logs.
		mPrpgressView = new ProgressView(this,msg);
		mPrpgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			
			@Override
			public void onCancel(ProgressView progressview) {
				Log.i("progress", "cancel");
			
			}
		});
	
		mPrpgressView.show();
	}

	protected void dismissProgress(){
		if (mPrpgressView != null ){
			mPrpgressView.dismiss();
		}
	}
	
	/**
	 * Clears the persisted login flag, password and session key but keeps the username, then stops
	 * push and marks a city change so other screens refresh before the onLogoutDone hook runs.
	 */
	protected void onLogout() {
		MyApplication mainApp = MyApplication.getInstance();
		Share.saveBooleanByKey(getApplicationContext(),
				"logined", false);
		Share.saveStringByKey(getApplicationContext(), "password", "");
		Share.saveStringByKey(getApplicationContext(), "sessionkey", "");
		mainApp.setLogin(false);
		Helper.stopPush(this);
		markCityChanged();
		onLogoutDone();
	}
	
	
	/**
	 * Set to true only by onPositiveButtonClicked with tag 1; setLogout reads it to choose between
	 * onExit and onLogout.
	 */
	private boolean mExit;
	
	/**
	 * 注销退出
	 */
	public void setLogout(final boolean exit) {
		// When logged in, the server logout is called with auth parameters. Any parsed reply with
		// a resultId ends in onExit or onLogout depending on mExit, while a parse error, a missing
		// resultId or a network failure shows an error dialog and keeps the login state. When not
		// logged in, the local step runs at once.
		if (Share.getBooleanByKey(getApplicationContext(),
				"logined")) {
			String url = appendCommonUrlPara(String.format("%s/http/my?command=logout",getHostIp()));
			AsyncHttpClient cacheClient=initAsyncHttpClient(this);
			addLanguageParameter(cacheClient);
			RequestParams params = new RequestParams();
			addAuthPara(params);
			showProgress(getResources().getString(R.string.submitting));
			cacheClient.get(url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] body) {
					String sResult = new String(body);
					dismissProgress();
					try {
						JSONObject json=new JSONObject(sResult);
						if("0".equals(json.getString("resultId")))
						{
							
							if(mExit)
							{
								onExit();
							}
							else
							{
								onLogout();
							}
						}
						else
						{
							if(mExit)
							{
								onExit();
							}
							else
							{
								onLogout();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorTipDialog(R.string.error_network_problem);
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] body, Throwable error) {
					dismissProgress();
					showErrorTipDialog(R.string.error_network_problem);
				}
			});

		} else {
			if(mExit)
			{
				onExit();
			}
			else
			{
				onLogout();
			}
		}

	}
	
	
	/**
	 * @return 网络是否连通
	 */
	public boolean checkNetworkState() {
		// Returns false when there is no active network.
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo != null) {
			flag = networkinfo.isAvailable();
		}
		return flag;
	}
	
	protected String getHostIp()
	{
		return Helper.getHostIp(this);
	}
	
	/**
	 * Stores the value exactly as given; no hashing is done here.
	 */
	protected void savePasswoedOfMd5(String password)
	{
		Share.saveStringByKey(getApplicationContext(), "passwordofmd5",password);
	}
	
	/**
	 * Hook called from onResume when MyApplication's refresh-my flag is set; the flag is cleared
	 * just before the call.
	 */
	protected void RefreshMy()
	{
	}

}
