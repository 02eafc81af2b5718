/*
 * Provides an abstract support-library fragment base: subclasses supply their layout from initView
 * and override empty hooks such as initData, doShowData, showData, retry, onCityChanged and
 * RefreshMy. On creation it binds to the hosting FragmentActivityBase and adds a hidden tip
 * overlay to the window, which onDestroy removes; onCreateView then wires the shared retry button
 * of the loading placeholder. Network helpers fetch text with a cookie-persisting AsyncHttpClient,
 * fall back to a DbHelper cache on failure and switch the placeholder between loading, content and
 * retry. It also builds a share popup for WeChat, QQ, Qzone and link copying, and keeps login,
 * logout and city-change state in MyApplication and Share preferences.
 */
package com.oblara.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.tencent.open.utils.Global;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.oblara.Activity.BaseUIListener;
import com.oblara.Activity.CustomDialog;
import com.oblara.Activity.CustomEditDialog;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.LoginActivity;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.oblara.Activity.Security;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.db.DbHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
	
/**
 * Values of Message.what that mQQShareHandler turns into the shared, failed and cancelled tips.
 */
private static final int ON_COMPLETE = 0;
    
    private static final int ON_ERROR = 1;
    
    private static final int ON_CANCEL = 2;

    /**
     * Fling thresholds used by MyGestureDetector: a horizontal fling counts only if it travels
     * more than 120 along x, drifts no more than 250 along y and has a horizontal speed above 200.
     */
    public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	public ProgressDialog loadingDialog;
	
	protected String mFragmentTitle;
	
	protected FragmentActivityBase mActivity;
	protected LayoutInflater mLayoutInflater;
	protected View mRootView;
	/**
	 * Share overrides; each share getter below treats an empty value as unset and falls back to
	 * the SETTINGInfos preferences.
	 */
	protected String mShareTitle = "";
	protected String mShareContent = "";  
	protected String mShareLogoUrl = "";
	protected String mShareTargetUrl = "";
	
	protected boolean mIsInit = false;	
	protected String COMMON_TAG = "mycommon";
	
	protected int currPageIndex = 1;  
	protected String mLocationBroadcastName = "";  
	
	/**
	 * Null until setLastUpdateTime is first called.
	 */
	private Date mLastRefreshDate = null;
	
	public boolean mIsFragmentFront;
	/**
	 * Kept in step with setUserVisibleHint.
	 */
	public boolean mIsVisibleToUser;
	
	
	
	
	
	public void setLastUpdateTime() {
		mLastRefreshDate = new Date();
	}

	protected Date getLastUpdateTime() {
		return mLastRefreshDate;
	}
	
	/**
	 * Only the exact string "1" selects the male default picture; any other value gives the female
	 * one, and a null sex throws NullPointerException.
	 */
	protected int getTerminateImage(String sex) {
		return (sex.equals("1") ? R.drawable.defaultpicture_male:R.drawable.defaultpicture_female);
	}
	
	/**
	 * Builds the detector and the touch listener and sets supportGesture; the listener returns
	 * whatever the detector's onTouchEvent reports, so it consumes only events the detector
	 * claims.
	 */
	protected void initGesture() {
		gestureDetector = new GestureDetector(new MyGestureDetector());  
        gestureListener = new View.OnTouchListener() {

            @Override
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
	 * Shows the no-more-data string as a short toast near the bottom of the screen.
	 */
	protected void showNoMore() {
    	String msg = getResources().getString(R.string.nomore);
		Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
	
	/**
	 * Recognises horizontal flings. Example: a fling from x=50 to x=200 with 30 of vertical drift
	 * and velocityX 400 passes the left-to-right test (150 > 120, 400 > 200) and finishes the
	 * activity when canSwipeLeftToBack allows it; a vertical drift of 300 is rejected before
	 * either direction is checked.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener  
    {  
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
                float velocityY) { 
            // Exceptions thrown while reading the events are swallowed, and the fling is then
            // reported as unhandled.
            try {  
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;  
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
                    Log.i("test", "right");
                }  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	Log.i("test", "left"); 
                	if (canSwipeLeftToBack()) {
                		getActivity().finish();
                	}
                	
                }  
            } catch (Exception e) {  
            }  
            // Every path returns false, so the fling stays unconsumed for other listeners.
            return false;  
        }  
    }
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a FragmentActivityBase; any other host throws
        // ClassCastException here.
        mActivity = (FragmentActivityBase)getActivity();
        mLayoutInflater = LayoutInflater.from(mActivity);
		// Until the first onPause, detectCityChanged records changes without calling
		// onCityChanged.
		mFirstAppear = true;
		// initTipUI inflates with mActivity, so it must stay after that assignment; the overlay
		// added here is removed again in onDestroy.
		initTipUI();
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView runs on every view creation, and initBase then searches the returned root, so
		// initView must return a non-null view.
		mRootView = initView();
		initBase();
		return mRootView;
	}

	public abstract View initView();
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each notification that the page became visible calls initData again, so subclasses that
		// load data there must tolerate repeated calls.
		if (isVisibleToUser) {
			mIsVisibleToUser = true;
			initData();
		} else {
			mIsVisibleToUser = false;
		}
	}
	
	/**
	 * Default hook does nothing.
	 */
	public void initData() {
		return;
	}
	
	public String getmFragmentTitle() {
		return mFragmentTitle;
	}

	public void setmFragmentTitle(String mFragmentTitle) {
		this.mFragmentTitle = mFragmentTitle;
	}

	/**
	 * Runs the city check first; only when no city change was handled does it consume the
	 * application's need-refresh flag and call RefreshMy, so a city change skips RefreshMy on this
	 * call and leaves the flag set. The pending share tip is shown in both cases.
	 */
	public void onResumeAndUserVisibleHint() {
		if(!detectCityChanged()) {
			if (MyApplication.getInstance().isNeedRefreshMy()) {
				// The flag is cleared before RefreshMy, so one request yields one refresh and a
				// refresh that sets it again is kept for the next call.
				MyApplication.getInstance().setNeedRefreshMy(false);     
			   RefreshMy();
			}
		}
		showShareResult();
	}
	
	/**
	 * Shows and then clears the share result text held in MyApplication; an empty string means
	 * nothing is pending, while a null value makes equals throw.
	 */
	private void showShareResult() {
		String desc = MyApplication.getInstance().getShareResultDesc();
		if (!desc.equals("")) {
		   showTip(desc);
		   MyApplication.getInstance().setShareResultDesc("");
		}
	}

	/**
	 * True from onCreate until the first onPause.
	 */
	protected boolean mFirstAppear = true;
	
	@Override
	public void onPause() {
		// Cleared on every pause, so city changes seen from the next resume onward reach
		// onCityChanged.
		mFirstAppear = false;
		super.onPause();           
	}
	
	@Override
	public void onResume() {
		// Checked on every resume, so a city change marked while this fragment was paused reaches
		// onCityChanged here, followed by any pending share tip.
		detectCityChanged();
		showShareResult();
		super.onResume();
	}
	
	/**
	 * Flags a city change globally and stamps it with a new Date; fragments compare that Date by
	 * reference, so each call counts as a distinct change even within the same millisecond.
	 */
	protected void markCityChanged() {
		MyApplication application = MyApplication.getInstance(); 
		application.setCityChanged(true);
		application.setLastTimeCityChanged(new Date());
	}
	
	/**
	 * Second detector with its own stamp in localLastTimeCityChangedNotOnResume, so polling here
	 * does not disturb detectCityChanged; it returns true once per new stamp whatever the value of
	 * mFirstAppear.
	 */
	protected boolean ifCityChanged() {
		MyApplication application = MyApplication.getInstance();
		if(application.isCityChanged()) {
			Date lastTimeCityChanged = application.getLastTimeCityChanged();    
			// Compares references: markCityChanged stores a fresh Date each time, so a different
			// object means a change not yet seen here.
			if (localLastTimeCityChangedNotOnResume != lastTimeCityChanged) {
				localLastTimeCityChangedNotOnResume = lastTimeCityChanged;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Last change stamps seen by detectCityChanged and ifCityChanged; null until each first
	 * observes a change.
	 */
	public Date localLastTimeCityChanged = null;
	public Date localLastTimeCityChangedNotOnResume = null;
	
	/**
	 * Returns true only when a new change stamp is seen after the first pause, and calls
	 * onCityChanged first. The stamp is recorded even while mFirstAppear is true, so a change
	 * marked before this fragment first appeared is absorbed silently rather than delivered later.
	 */
	protected boolean detectCityChanged() {
		MyApplication application = MyApplication.getInstance();
		if(application.isCityChanged()) {
			Date lastTimeCityChanged = application.getLastTimeCityChanged();    
			if (localLastTimeCityChanged != lastTimeCityChanged) {
				localLastTimeCityChanged = lastTimeCityChanged;
				
				if(!mFirstAppear) {
					onCityChanged();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Default hook does nothing.
	 */
	protected void onCityChanged() {
		
	}
	
	/**
	 * Layouts without a retry button are accepted; when the button exists, a click first puts the
	 * placeholder back into its loading state and then calls retry, which subclasses override to
	 * repeat their request.
	 */
	protected void initBase() {		
		Button retryBtn = (Button) mRootView.findViewById(R.id.retry);
		if(retryBtn != null) {
		    retryBtn.setOnClickListener(new View.OnClickListener() {   

			    @Override
			    public void onClick(View v) {
				    retrying();
				    retry();
			    }
		    });
		}
	}
	
	/**
	 * Default hook does nothing.
	 */
	protected void retry() {
		
	}
	
	/**
	 * Requires the layout to contain the shared loading indicator, otherwise findViewById returns
	 * null and this throws.
	 */
	public void hideIndicator() {
		mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
	}
	
	/**
	 * Loading state reached from the retry button: spinner visible, retry hidden, loading text.
	 */
	private void retrying() {
		mRootView.findViewById(R.id.progressbar)
				.setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.retry).setVisibility(View.GONE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.loading);
	}
	
	/**
	 * Unlike retrying, it leaves the progress bar's visibility as it is and makes the whole
	 * indicator visible again.
	 */
	public void showLoding() {
		mRootView.findViewById(R.id.retry).setVisibility(View.GONE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.loading);
		mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Error state of the same placeholder: spinner hidden, retry button shown and the
	 * network-problem text; the indicator itself stays visible.
	 */
	public void showErrorWithRetry() {
		mRootView.findViewById(R.id.progressbar)
				.setVisibility(View.GONE);
		mRootView.findViewById(R.id.retry)
				.setVisibility(View.VISIBLE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.error_network_problem);
	}
	
	public void showCustomError(String message) {
		Helper.showCustomError(mActivity, message);
	}
	
	public void showErrorTipDialog(int contentId) {
		Helper.showErrorTipDialog(mActivity, contentId);
	}
	
	/**
	 * Single-button dialog whose OK dismisses it and then calls onButtonOfTipDialogClicked, which
	 * subclasses override.
	 */
	protected void showTipDialog(Context context, String message) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok, 
				new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onButtonOfTipDialogClicked();
			}
		});
		builder.create().show();
	}
	
	protected void onButtonOfTipDialogClicked() {
		
	}
	
	/**
	 * Two-button dialog; the same action code goes to onPositiveButtonClicked and
	 * onNegativeButtonClicked, so one override can tell several dialogs apart.
	 */
	protected void showAlertDialog(Context context, String message, final int positiveActionCode) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok, 
				new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onPositiveButtonClicked(positiveActionCode);
			}
		});
		builder.setNegativeButton(R.string.cancel, 
				new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onNegativeButtonClicked(positiveActionCode);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Code 1 sets mExit and starts setLogout; because setLogout's callbacks read mExit, the app
	 * then exits instead of only logging out. Any other code calls preFinished.
	 */
	protected void onPositiveButtonClicked(int positiveActionCode) {
		if(1 == positiveActionCode) {
			mExit = true;
			setLogout(false);//case of request logout  
		}else {
		    preFinished();
		}
	}
	
	protected void onNegativeButtonClicked(int positiveActionCode) {
		
	}
	
protected void preFinished() {
		
	}
	
	/**
	 * Edit dialog variant: defaultValue and maxLen go to the builder's setReturnValue and
	 * setMaxLen, OK forwards the entered text with the action code to onEditPositiveButtonClicked,
	 * and cancel reuses onNegativeButtonClicked, so negative overrides see codes from both dialog
	 * kinds.
	 */
	protected void showEditDialog(Context context, String message, String defaultValue, int maxLen, final int positiveActionCode) {
		CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
		builder.setMessage(message);
		builder.setReturnValue(defaultValue);
		builder.setMaxLen(maxLen);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok, 
				new CustomEditDialog.OnTestListening() {
					
					@Override
					public void TestListening(DialogInterface dialog, int set, String value) {
						dialog.dismiss();
						onEditPositiveButtonClicked(positiveActionCode, value);
					}
				});
		builder.setNegativeButton(R.string.cancel, 
				new android.content.DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onNegativeButtonClicked(positiveActionCode);
				}
		});
		builder.create().show();
	}
	
	protected void onEditPositiveButtonClicked(int positiveActionCode, String value) {

	}
	
	/**
	 * On success the body is decoded with the platform default charset, contentContainer is shown,
	 * the indicator hidden and the text passed to doShowData, then cached under cacheKey. On
	 * failure a cached copy, if any, is shown the same way; with no cache the retry prompt
	 * appears. Both callbacks use mRootView, so the view must still exist when the response
	 * arrives.
	 */
	protected void doGetContent(final Activity activity, String url, final int contentContainer, String cacheKey) {
		
		final String key = cacheKey;
		AsyncHttpClient client = initAsyncHttpClient(getContext());
		mActivity.addLanguageParameter(client);
		client.get(url,
		    new AsyncHttpResponseHandler() {

		    @Override
            public void onSuccess(int statusCode, Header[] headers,  
                    byte[] responseBody) {
        		String response = new String(responseBody);    //received response
        		mRootView.findViewById(contentContainer).setVisibility(View.VISIBLE);
        		hideIndicator();
		        doShowData(response);	
		        // The cache is written after doShowData, so an exception thrown while showing the
		        // data leaves the previous cache entry in place.
		        DbHelper.addCache(activity, key, response);
            }
            
            @Override
			public void onFailure(int statusCode, Header[] headers,  
			        byte[] responseBody, Throwable error) {
            	// A null result means nothing was ever cached under this key.
            	String jsonString = DbHelper.getCache(activity, key);
            	if(jsonString != null) {
            		mRootView.findViewById(contentContainer).setVisibility(View.VISIBLE);    
            		hideIndicator();
			        doShowData(jsonString);
            	}else {
            	    showErrorWithRetry();
            	}
			}
		});
	}
	
	/**
	 * Default hook does nothing; subclasses parse and display the response text here.
	 */
	protected void doShowData(String response) {
		
	}
	
	public void setCustomTitle(String title) {
		// Looks the title up by the support library's title id, so the layout must declare a
		// TextView with that id.
		TextView titleTextView = (TextView)(mRootView.findViewById(android.support.v4.R.id.title));
		titleTextView.setText(title);
	}
	
	
	public void setCustomTitle(int titleId) {
		CharSequence title = getResources().getText(titleId);
		TextView titleTextView = (TextView)(mRootView.findViewById(android.support.v4.R.id.title));
		titleTextView.setText(title);				
	}
	
	
	/**
	 * Not an override; clicks must be routed here by subclasses or layouts, and only the share
	 * image opens the share panel.
	 */
	public void onClick(View v) {  
    	if (v.getId() == R.id.imageShare) { 
    		share();
    	}
    }
	
	protected void setHtmlLink(TextView contenTxt, String contentString) {
		Helper.setHtmlLink(contenTxt, contentString);
	}
	
	/**
	 * Refresh and load-more failures only show an error dialog and keep the current content. Other
	 * load types try the cache under jsonUrlKey: when it exists, the view whose id is passed as
	 * cacheKey is shown and showData runs, otherwise the retry prompt appears.
	 */
	protected void httpRequestfailed(Context context, int cacheKey, String jsonUrlKey, Define.LoadType loadtype) {
		
		if(Define.LoadType.PULL_TO_REFRESH == loadtype) {
			showErrorTipDialog(R.string.error_network_problem);
		    return;
		}else if(Define.LoadType.PULL_TO_LOADMORE == loadtype) {
			showErrorTipDialog(R.string.error_network_problem);
			return;
		}
		
		String jsonString = DbHelper.getCache(context, jsonUrlKey);
		if(jsonString != null) {
        	mRootView.findViewById(cacheKey).setVisibility(View.VISIBLE);    
        	hideIndicator();
            showData(jsonString, loadtype);
        }else {
            showErrorWithRetry();
        }
	}
	
	protected void showData(String jsonString, Define.LoadType refreshSource) {
		
	}
	/**
	 * Sends the value from getLanguageEnv as the Accept-Language header.
	 */
	public void addLanguageParameter(AsyncHttpClient client){
    	client.addHeader("Accept-Language", getLanguageEnv());
    }
	
	/**
	 * Helper builds the URL twice, once for the log line and once for the returned value.
	 */
	public String appendCommonUrlPara(String url){   
		Log.e("devlog",  Helper.appendCommonUrlPara(url, mActivity));
        return Helper.appendCommonUrlPara(url, mActivity);
    }
	/**
	 * Common Tip
	 */
	private View overlay;
	private Handler mHandlerTip;
	private OverlayThread overlayThread;
	/**
	 * Adds a window-level overlay that takes neither focus nor touches, so the tip floats above
	 * the fragment without blocking input; it starts invisible and the showTip methods toggle it.
	 */
	private void initTipUI() { 
		mHandlerTip = new Handler();   
		overlayThread = new OverlayThread();
		overlay = LayoutInflater.from(mActivity).inflate(R.layout.common_tip, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_APPLICATION,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
		PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}
	
	@Override
	public void onDestroy() {
		// The pending hide is cancelled first so it cannot run against an overlay already removed
		// from the window.
		mHandlerTip.removeCallbacks(overlayThread);
		WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(overlay);
		super.onDestroy();
	}
	
	/**
	 * Despite its name this is a Runnable posted on mHandlerTip, so it runs on the looper of the
	 * thread that created that handler in onCreate.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Each call replaces the text and cancels any pending hide before posting a new one, so tips
	 * restart the timer: a 1500 ms tip at 0 ms followed by another at 1000 ms hides at 2500 ms.
	 */
	protected void showTip(String msg, long durationMilliseconds) {
		 TextView text = (TextView) overlay.findViewById(R.id.body);
		 text.setText(msg);
		 overlay.setVisibility(View.VISIBLE);
		 mHandlerTip.removeCallbacks(overlayThread);
		 mHandlerTip.postDelayed(overlayThread, durationMilliseconds);
	}
	
	
	/**
	 * Same as the timed variant with a fixed 1500 ms duration.
	 */
	protected void showTip(String msg) {
		 TextView text = (TextView) overlay.findViewById(R.id.body);
		 text.setText(msg);
		 overlay.setVisibility(View.VISIBLE);
		 mHandlerTip.removeCallbacks(overlayThread);
		 mHandlerTip.postDelayed(overlayThread, 1500);
	}
	
	/**
	 * Resource-id variant, also hidden after 1500 ms.
	 */
	protected void showTip(int resourceID) {
		 TextView text = (TextView) overlay.findViewById(R.id.body);
		 text.setText(resourceID);
		 overlay.setVisibility(View.VISIBLE);
		 mHandlerTip.removeCallbacks(overlayThread);
		 mHandlerTip.postDelayed(overlayThread, 1500);
	}
	
	/**
	 * Share Functions
	 */
	protected String getShareContent() {
		// An explicit mShareContent wins; otherwise the shareContent preference is read, with a
		// built-in default when it is absent. Unlike the other share getters, it reads preferences
		// through the activity rather than Global.
		String shareContent = mShareContent;  
		if("".equals(shareContent)) {
			SharedPreferences preferences = mActivity.getSharedPreferences("SETTINGInfos",     
					Context.MODE_PRIVATE);
			shareContent = preferences.getString("shareContent",
					"\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\u1e69\u05e8\u04b5\ufffd\ufffd\ufffd\u03b7\ufffd\ufffd\ufffdhttp://www.tianyoujiajiao.com");
		}
		return shareContent;
	}
	
	protected String getDefaultShareLogo() {
		// Built from the configured host: a host string H yields H followed by
		// /data/zero/share.png.
		return String.format("%s/data/zero/share.png", getHostIp());  
	}
	
	protected String getShareLogo() {
		String shareLogo = mShareLogoUrl;
		if("".equals(shareLogo)) {
			SharedPreferences preferences = Global.getSharedPreferences("SETTINGInfos",     
					Context.MODE_PRIVATE);
			// The default logo URL is used only when no shareLogo preference is stored.
			shareLogo = preferences.getString("shareLogo", getDefaultShareLogo());
		}
		return shareLogo;
	}
	
	protected String getShareTitle() {
		String shareTitle = mShareTitle;
		if("".equals(shareTitle)) {
			SharedPreferences preferences = Global.getSharedPreferences("SETTINGInfos",     
					Context.MODE_PRIVATE);
			shareTitle = preferences.getString("shareTitle", "示例应用");
		}
		return shareTitle;
	}
	
	protected String getShareTargetUrl() {
		String shareTargetUrl = mShareTargetUrl;
		if("".equals(shareTargetUrl)) {
			SharedPreferences preferences = Global.getSharedPreferences("SETTINGInfos",     
					Context.MODE_PRIVATE);
			shareTargetUrl = preferences.getString("shareTargetUrl", "http://www.tutorapp.example");
		}
		return shareTargetUrl;
	}
	
	
	/**
	 * Set by shareQQ and cleared after one activity result is forwarded, so only a result that
	 * follows a QQ share reaches the SDK.
	 */
	private Tencent mTencent = null; 
	private BaseUIListener mQQShareListner = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mTencent != null)
		{
			// Hands the result to the SDK, which reports through mQQShareListner to
			// mQQShareHandler.
			Tencent.onActivityResultData(requestCode, resultCode, data,
					mQQShareListner);
			mTencent = null; 
		}
	}
	
	
	protected boolean isWXAppInstalled() {
		return Helper.isWXAppInstalled(mActivity);
	}
	
	protected void share() {		
		createSharePanel();
	}
	
	/**
	 * Builds a full-width popup anchored below the imageShare view, which the root layout must
	 * contain. A background drawable plus outside-touchable lets taps outside dismiss it, and the
	 * interceptor also dismisses on ACTION_OUTSIDE; the popup is returned so callers can keep or
	 * dismiss it.
	 */
	protected PopupWindow createSharePanel() {
		final View view = LayoutInflater.from(mActivity).inflate(R.layout.sharepanel, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setContentView(view);

		pop.setFocusable(true);
		pop.setTouchable(true);

		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(mRootView.findViewById(R.id.imageShare), 0, 0);
		pop.setAnimationStyle(R.style.pop_anim);

		pop.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}
				// Returning false leaves normal touch handling to the popup.
				return false;
			}
		});

		// The panel layout's cancel button only dismisses the popup.
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();

			}
		});
		initShareClick(view);
		
		return pop;
	}
	
	/**
	 * List order sets grid positions: with WeChat installed there are five items, Moments, WeChat,
	 * QQ, Qzone and copy link; without it only the last three. Each map holds an image resource
	 * id, a ShareItem code and a label, read by ShareAdapter and the click handler.
	 */
	private List<Map<String, Object>> getShareData() {
        //生成Map列表数据结构。
        List<Map<String, Object>> listMap = 
        	new ArrayList<Map<String, Object>>();
        	
        // add wx & wx circle
        if(isWXAppInstalled()) {
        Map<String, Object> mapMoments = new HashMap<String, Object>();
        mapMoments.put("ItemImage", R.drawable.umeng_socialize_wxcircle);
        CharSequence text = getResources().getText(R.string.weChatcircle);
        mapMoments.put("ItemId", Define.ShareItem.Moments.getCode());
        mapMoments.put("ItemText", text);
        listMap.add(mapMoments);
        
        Map<String, Object> mapWeChat = new HashMap<String, Object>();
        // 提供一个图片的ID和文字
        mapWeChat.put("ItemImage", R.drawable.umeng_socialize_wechat);//添加图像资源的ID
        mapWeChat.put("ItemId", Define.ShareItem.WeChat.getCode());
        mapWeChat.put("ItemText", getResources().getString(R.string.wechat));

        // add to list
        listMap.add(mapWeChat);
        }
        
        Map<String, Object> mapQQ = new HashMap<String, Object>();
        mapQQ.put("ItemImage", R.drawable.umeng_socialize_qq_on);//添加图像资源的ID
        mapQQ.put("ItemId", Define.ShareItem.QQ.getCode());
        mapQQ.put("ItemText", getResources().getString(R.string.qq));
        // add to list
        listMap.add(mapQQ);
        
        Map<String, Object> mapQzone = new HashMap<String, Object>();
        mapQzone.put("ItemImage", R.drawable.umeng_socialize_qzone_on);//添加图像资源的ID
        mapQzone.put("ItemId", Define.ShareItem.Qzone.getCode());
        mapQzone.put("ItemText", getResources().getString(R.string.qzone));
        // add to list
        listMap.add(mapQzone);
        
        
        Map<String, Object> mapCopy = new HashMap<String, Object>();
        mapCopy.put("ItemImage", R.drawable.copylink);//添加图像资源的ID
        mapCopy.put("ItemId", Define.ShareItem.CopyLink.getCode());
        mapCopy.put("ItemText", getResources().getString(R.string.copylink));
        // add to list
        listMap.add(mapCopy);
        
        return listMap;
	}
	
    private List<Map<String, Object>> mShareData;
  
  protected void initShareClick(View view) {
         //生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
         ShareAdapter listItemAdapter = new ShareAdapter(mActivity);
         // Assigned after the adapter is built but before setAdapter, which is when the adapter
         // first reads it; the adapter and click handler share this list, so a position means the
         // same entry in both.
         mShareData = getShareData();
         //添加并且显示
         	
         GridView grid = (GridView) view.findViewById(R.id.GridViewShare);
         setShareClickHandler(grid);
         grid.setAdapter(listItemAdapter);
         
     }

     
    /**
     * Maps a tapped position to its ShareItem code and dispatches; Moments and WeChat differ only
     * in the scene flag, QQ and Qzone only in toZone. The Weibo branch calls an empty method, and
     * getShareData adds no Weibo item.
     */
    private void setShareClickHandler(GridView grid) {
    	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  		  @Override
  		  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  			
  			  int itemId = (Integer)mShareData.get(position).get("ItemId"); 
  			  if (Define.ShareItem.Moments.getCode() == itemId) {
  		          sendWeChatMessage(getShareContent(), true);
  			  } else if (Define.ShareItem.WeChat.getCode() == itemId) {
  				sendWeChatMessage(getShareContent(), false); 
  			  } else if (Define.ShareItem.QQ.getCode() == itemId) {
  				shareQQ(false);
  			  } else if (Define.ShareItem.Qzone.getCode() == itemId) {
  				shareQQ(true);
  			  } else if (Define.ShareItem.Weibo.getCode() == itemId) {
  				shareWeibo();
  			  } else if (Define.ShareItem.CopyLink.getCode() == itemId) {
  			    copyLink();
  			  }
  		  }
  		});
    }
    
    /**
     * Copies the share content text, not the target URL, to the clipboard; NewApi is suppressed
     * because android.content.ClipboardManager and ClipData need API 11.
     */
    @SuppressLint("NewApi")
	private void copyLink() {
    	ClipboardManager clipboard = (ClipboardManager) 
    			mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    	ClipData clip = ClipData.newPlainText("text", getShareContent());
    	clipboard.setPrimaryClip(clip);
    	showTip(getResources().getString(R.string.copiedsuccessfully));
    }
    
    
    
    /**
     * Creates a new Tencent instance per share and keeps it with its listener so onActivityResult
     * can forward the SDK result. The title, summary, target URL and image come from the share
     * getters, and toZone only adds cflag 1, which is the whole difference between the QQ and
     * Qzone items.
     */
    private void shareQQ(boolean toZone) {
    	mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
    	mQQShareListner = new BaseUIListener(mActivity, mQQShareHandler); 
    	Bundle params = new Bundle();
		params.putInt( "req_type", 1 );
		if(toZone) {
		   params.putInt( "cflag", 1);
		}
		params.putString( "title", getShareTitle());
		params.putString( "summary",  getShareContent());
		params.putString( "targetUrl", getShareTargetUrl());
		params.putString( "imageUrl", getShareLogo());
		mTencent.shareToQQ(mActivity, params, mQQShareListner);
    }
    
	/**
	 * Created with the fragment, so messages are handled on that thread's looper; codes other than
	 * the three constants are ignored.
	 */
	private Handler mQQShareHandler = new Handler() {
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_COMPLETE: {
                	JSONObject response = (JSONObject) msg.obj;
                	String desc = getResources().getString(R.string.sharedsuccessfully);
                	showTip(desc);
                    break;
                }
                case ON_ERROR: {
                	UiError error = (UiError) msg.obj;
                	String desc = getResources().getString(R.string.failedtoshare);
                	showTip(desc);
                    break;
                }
                case ON_CANCEL: {
                	String desc = getResources().getString(R.string.sharecancelled);
                	showTip(desc);
                    break;
                }
            }
           
        }
    };
    
    private void shareWeibo() {
    	
    }
    
    /**
     * Builds a webpage message pointing at the share target URL; Moments uses the content as the
     * title and chats use the share title, with the content as description in both. When a logo
     * URL is set and downloads, a 95x95 PNG thumbnail is attached; a failed download sends without
     * one. A new IWXAPI is created per send with the app id from MyApplication.
     */
    protected void sendWeChatMessage(String descContent, boolean isMoment) {
    	String url = getShareLogo();
    	WXWebpageObject medio = new WXWebpageObject(); 
    	medio.webpageUrl = getShareTargetUrl();
    	WXMediaMessage msg = new WXMediaMessage(medio);
    	msg.title = isMoment ? getShareContent() : getShareTitle();
    	msg.description = getShareContent();
    	if(!url.equalsIgnoreCase("")) {
           Bitmap bmp = getRemoteBitmap(url);
           if(bmp != null) {
        	  Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 95, 95, true);
        	  // Passing true recycles the scaled copy after encoding; the downloaded bmp itself is
        	  // not recycled here.
        	  msg.thumbData = bmpToByteArray(thumbBmp, true);
           }
        }
    	
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = isMoment ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		String wxAppId = MyApplication.getInstance().getWeChatOpenAppId();
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, wxAppId);
		api.sendReq(req);
    }
    
    /**
     * PNG is lossless, so the quality of 100 has no effect. With needRecycle the bitmap is
     * recycled after compressing and must not be used by the caller afterwards.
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
     * Transaction id is type followed by the current millisecond count, for example webpage123456;
     * a null type yields the count alone.
     */
    private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
    
    /**
     * Grid adapter over mShareData; getItem returns the position itself, and getView reuses
     * recycled cells through ShaveViewHolder so each cell is inflated once.
     */
    protected class ShareAdapter extends BaseAdapter { 
	       private LayoutInflater mInflater;
	       //写一个构造方法接口，接口参数就是上下文对象
	       public ShareAdapter(Context context) {
	              super();
	              mInflater = LayoutInflater.from(context);
	       }
	           //设置适配数据的条数、本例中是动态数组的大小
	           public int getCount() {
	              return mShareData.size();
	       }
	           //返回一个对象，本例中是每个数据项的位置
	           public Object getItem(int position) { 
	              return position; 
	       }
	           //返回一个ItemId，一般和数组的索引是一致的
	           public long getItemId(int position) {
	              return position;
	       }
	       //返回一个View对象，描述的是ListView的一个子项的数据，也就是关键核心所在
	       public View getView(int position, View convertView, ViewGroup parent) {
	              ShaveViewHolder holder = null;
	              //如果缓存convertView为空，则需要创建View
	              if(convertView == null)
	              {
	                     holder = new ShaveViewHolder();
	                     convertView = mInflater.inflate(R.layout.shareitem, null);
	                     //根据自定义的Item布局加载布局
	                     holder.itemname = (TextView)convertView.findViewById(R.id.ItemText);
	                     holder.icon = (ImageView)convertView.findViewById(R.id.ItemImage);
	                     convertView.setTag(holder);//将holder与convertView绑定
	              }else
	              {
	                     holder = (ShaveViewHolder)convertView.getTag();
	              }
	              holder.itemname.setText((String)mShareData.get(position).get("ItemText"));  
	              int resId = (Integer)mShareData.get(position).get("ItemImage"); 
	              // An image id of 0 leaves the icon unset.
	              if(resId != 0) {    
	            	     holder.icon.setImageResource(resId);
	              }
	              return convertView;
	       }
	}
       //定义一个内部类
       public final class ShaveViewHolder
       {
           /**
            * Views cached per cell by getView through setTag and getTag.
            */
           public ImageView icon;
           public TextView itemname;
    }
       
    /**
     * Starts LoginActivity with request code 1 and an empty extras bundle; its result arrives in
     * onActivityResult.
     */
    protected void needReLogin() {
		Intent loginIntent = new Intent(mActivity, LoginActivity.class);
		Bundle extras = new Bundle();
		loginIntent.putExtras(extras);
		startActivityForResult(loginIntent, 1);
	}
    
    protected boolean citySelected() {
		return Helper.citySelected(mActivity);
	}
    
    protected void goGetPassword() {
        // Opens the host's getpassword page through ACTION_VIEW.
        String url = String.format("%s/getpassword", getHostIp());   
        Uri uri = Uri.parse(url);  
        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
        startActivity(it); 
    }
    
    protected void openCommonUrl(String url) {
        // An empty url is ignored; a null url makes equals throw.
        if(!url.equals("")) {
           Uri uri = Uri.parse(url);  
           Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(it);
        }
        
    }
    
    protected String getLanguageEnv(){
    	return Helper.getLanguageEnv();
    }
    
    /**
     * Creates the myPic directory under external storage if missing and returns a PNG path named
     * from the current time in the yyyy-MM-dd_HH-mm-ss pattern; names resolve to whole seconds, so
     * two calls within one second return the same path.
     */
    protected String getFileName() {
		String saveDir = Environment.getExternalStorageDirectory() + "/myPic";
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdir(); 
		}   
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");  
		return saveDir + "/" + format.format(date) + ".PNG";
	}
    
    /**
     * The url argument is opened as a local file path; a missing file yields null, and so does
     * data that BitmapFactory cannot decode.
     */
    protected Bitmap getLoacalBitmap(String url) {
		try {
			 FileInputStream fis = new FileInputStream(url);
			 try {
				 return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片        
			 } finally {
				 try {
					 fis.close();
				 } catch (IOException e) {
				 }
			 }
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * Opens the URL stream on the calling thread and decodes it; malformed URLs and IO errors are
     * logged and yield null, as does undecodable data. The finally block closes the stream even
     * after a successful decode.
     */
    protected Bitmap getRemoteBitmap(String url) {
		try {
			URL picUrl; 
			picUrl = new URL(url); 
			InputStream in = picUrl.openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return null;
	}
    
    /**
     * Reads the whole response into memory through 1024-byte buffers and returns null on any
     * IOException. The buffered output is flushed but not closed, which is enough here because
     * closing a ByteArrayOutputStream has no effect.
     */
    public ByteArrayOutputStream getStreamFromNetwork(String urlStr) {
		ByteArrayOutputStream dataStream = null;
		BufferedInputStream in = null;
		try {
			//从网络上获取图片
			URL url = new URL(urlStr);
			in = new BufferedInputStream(url.openStream(), 1024);
			dataStream = new ByteArrayOutputStream();  
			BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
			copy(in, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			dataStream = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return dataStream;
	}
    
    
    /**
     * Copies until read returns -1, in chunks of at most 1024 bytes; 2500 bytes read in full
     * chunks go out as 1024, 1024 and 452. Neither stream is flushed or closed here.
     */
    protected void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[1024];
		int read;
		while ((read = in.read(b)) != -1) {
			 out.write(b, 0, read);
		}
	}
    
    protected boolean processBack() {
		return false;
	}
    /**
     * Set only by onPositiveButtonClicked for action code 1 and read by every path of setLogout to
     * choose exit over onLogout; it is never reset in this class.
     */
    private boolean mExit = false;
    
    /**
     * Allows the left-to-right fling to finish the activity unless a subclass returns false.
     */
    protected boolean canSwipeLeftToBack() {
    	return true;
    }
    
    /**
     * Set to true by initGesture.
     */
    public boolean supportGesture = false;
    
    /**
     * Records the login in memory and in Share preferences: username, an MD5 of the password
     * (empty when none is given), the logged-in flag and the user type. Push binding is reset, a
     * city change is marked so fragments see a new change stamp, and push is started through the
     * home object.
     */
    protected void setLogined(String userTypeId, String userName, String password) {
    	MyApplication application = MyApplication.getInstance();
		application.setLogin(true);  
		application.setUsername(userName);
		application.setUserTypeId(userTypeId);
		 
		Share.saveStringByKey(mActivity, "username", userName);
		Share.saveStringByKey(mActivity, "password", TextUtils.isEmpty(password) ? "" : Security.md5(password));
		Share.saveBooleanByKey(mActivity, "logined", true);
		Share.saveStringByKey(mActivity, "usertype", userTypeId);
		application.setPushBound(false);
		markCityChanged();
		application.getHome().startPush();
    }
    
    /**
     * Keeps the code both in memory and in preferences.
     */
    protected void setWeChatBindResult(String weChatCode) {
		MyApplication.getInstance().setWeChatCode(weChatCode);
		Share.saveStringByKey(mActivity, "wechatcode", weChatCode);
	}
	
	/**
	 * Same pattern as the WeChat code: memory plus preferences.
	 */
	protected void setSessionKey(String key) {
		MyApplication.getInstance().setSessionKey(key);
		Share.saveStringByKey(mActivity, "sessionkey", key);
	}
	
	/**
	 * Sends a WeChat authorization request for the snsapi_userinfo scope; no result is handled in
	 * this class.
	 */
	protected void doBeginBind() {
		String appId = MyApplication.getInstance().getWeChatOpenAppId();
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, appId, false);
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";  
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}
	
	protected void addAuthPara( RequestParams params) {
		Helper.addAuthPara(params, mActivity);
	}
	
	protected ProgressView mPrpgressView;
	
	/**
	 * Each call creates a new ProgressView and stores it, and cancelling only logs;
	 * dismissProgress closes whichever view was created last.
	 */
	protected void showProgress(String message) {
		mPrpgressView = new ProgressView(mActivity, message);
		mPrpgressView
				.setOnCancelListener(new ProgressView.OnCancelListener() {
					@Override
					public void onCancel(ProgressView p) {
						Log.i("progress", "cancel");
					}
				});
		mPrpgressView.show();
	}

	protected void dismissProgress() {
		if(mPrpgressView != null) {
		    mPrpgressView.dismiss();
		}
	}
	
	/**
	 * Clears the logged-in flag, stored password and session key, stops push and marks a city
	 * change, then calls onLogoutDone; the stored username and user type stay.
	 */
	protected void onLogout() {
		MyApplication application = MyApplication.getInstance();
		Share.saveBooleanByKey(mActivity, "logined", false);
		Share.saveStringByKey(mActivity, "password", ""); 
		Share.saveStringByKey(mActivity, "sessionkey", "");
		
		application.setLogin(false);   
		Helper.stopPush(mActivity);
		markCityChanged();
		onLogoutDone();
	}
	
	protected void onLogoutDone() {
		
	}
	
	/**
	 * When preferences say logged in, asks the server to log out with auth parameters under a
	 * progress view; a response with any resultId, zero or not, then exits when mExit is set and
	 * otherwise runs onLogout. Unparseable JSON or a network failure shows the network error and
	 * leaves local login state unchanged. When not logged in, it goes straight to exit or
	 * onLogout.
	 */
	protected void setLogout(boolean exitAfterLogoutDone) {
		if(Share.getBooleanByKey(mActivity, "logined")) {
			String url = String.format("%s/http/my?command=logout",
					getHostIp());
		
			// Common parameters come from the activity's own appendCommonUrlPara, not this
			// fragment's logging variant.
			url = mActivity.appendCommonUrlPara(url);
			
			AsyncHttpClient client = initAsyncHttpClient(getContext());
			mActivity.addLanguageParameter(client);
			RequestParams params = new RequestParams();
			addAuthPara(params);
			showProgress(getResources().getString(R.string.submitting));	   
			client.get(url,
			    params,
			    new AsyncHttpResponseHandler() {

			    @Override
	            public void onSuccess(int statusCode, Header[] headers,  
	                    byte[] responseBody) {
	        		String response = new String(responseBody); //received response
	        		dismissProgress();
	        		try {
						JSONObject jsonObject = new JSONObject(response);
						String resultId = jsonObject.getString("resultId");
						if ("0".equals(resultId)) {
							if(mExit) {
								mActivity.onExit();
							}else {
							   onLogout();
							}
						}else {
							if(mExit) {
								mActivity.onExit();
							}else {
							   onLogout();
						    }
						} 
					} catch (JSONException e1) {
						e1.printStackTrace();
						showErrorTipDialog(R.string.error_network_problem);
					}
	        		
		        	
	            }
	            
	            @Override
				public void onFailure(int statusCode, Header[] headers,  
				        byte[] responseBody, Throwable error) {
		        	dismissProgress();
		        	showErrorTipDialog(R.string.error_network_problem);
				}
			});
		}else {
			if(mExit) {
				mActivity.onExit();
			}else {
			   onLogout();
		    }
		}
	}
	
	/**
	 * Resolved through getActivity, so it needs the fragment to be attached.
	 */
	protected String getHostIp() {
		return Helper.getHostIp(getActivity());
	}
	
	/**
	 * Each new client gets a PersistentCookieStore on the given context, so cookies set through
	 * one client are sent by clients created later.
	 */
	protected AsyncHttpClient initAsyncHttpClient(Context context) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Use custom cookie store which stores cookie to
		// Shared preferences
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		client.setCookieStore(myCookieStore);
		
		return client;
	}
	
	
	/**
	 * Returns an empty string unless a subclass overrides it.
	 */
	public String getReadbleLastUpdatedTime() {
		return "";
	}
	
	/**
	 * Called from onResumeAndUserVisibleHint when MyApplication asks for a refresh and no city
	 * change was handled.
	 */
	protected void RefreshMy() {
		// For subclass
	}
}
