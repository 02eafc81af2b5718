/*
 * Base Activity that other screens extend, supplying shared loading and error views, dialogs,
 * toasts, a floating tip overlay, swipe-to-close handling and network fetches with a cache
 * fallback. Subclasses fill in empty hooks such as retry, doShowData, showData, onCityChanged and
 * preFinished, which this class calls from its button, dialog and HTTP callbacks. A city-change
 * flag is shared through MyApplication: markCityChanged sets it and detectCityChanged reads it on
 * every resume. The overlay is added to the window in onCreate and must stay attached until
 * onDestroy removes it.
 */
package com.oblara.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.common.DateUtils;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Helper;
import com.oblara.db.DbHelper;

import java.util.Date;

import org.apache.http.Header;

public class ActivityBase extends Activity{
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener; 
	/**
	 * Swipe limits compared against MotionEvent coordinates (pixels) and fling velocity as passed
	 * to onFling; for example, a drag from x=100 to x=300 covers 200, past the 120 minimum, and
	 * counts only if vertical drift stays within 250 and horizontal speed exceeds 200.
	 */
	public static final int SWIPE_MIN_DISTANCE = 120;        
	public static final int SWIPE_MAX_OFF_PATH = 250;        
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public ProgressDialog loadingDialog;
	protected String COMMON_TAG = "mycommon";
	/**
	 * The handler and runnable below schedule hiding of the overlay tip window; both are created
	 * in initTipUI.
	 */
	private  Handler mHandlerTip;
	private View overlay;
	private OverlayThread overlayThread;
	 
	/**
	 * Set to true only by initGesture; while false, dispatchTouchEvent skips the detector, which
	 * is null until initGesture runs.
	 */
	public  boolean supportGesture = false;
	protected String mLocationBroadcastName="";
	protected int currPageIndex = 1;  
	/**
	 * Stays null until setLastUpdateTime is first called, which makes getReadbleLastUpdatedTime
	 * return an empty string.
	 */
	private Date mLastRefreshDate = null;
	
	protected Date localLastTimeCityChanged = null;
	/**
	 * True from onCreate until the first onPause, so onCityChanged is held back while the screen
	 * is on its first appearance.
	 */
	protected boolean mFirstAppear = true;

	protected void setLastUpdateTime() {
		mLastRefreshDate = new Date();
	}
	
	protected Date getLastUpdateTime(){
		return mLastRefreshDate;
	}
	
	/**
	 * Builds a relative-time phrase from DateUtils, then a space resource and the "have updated"
	 * resource, so the result reads as the age of the last refresh followed by that word.
	 */
	protected String getReadbleLastUpdatedTime(){
		String ret = "";
		if (mLastRefreshDate != null){
			ret = DateUtils.fromToday(this, mLastRefreshDate);
			String space = getResources().getString(R.string.space);
			String tip = getResources().getString(R.string.haveupdated);
			ret = ret + space + tip;
		}
		return ret;
	}

	protected void showNoMore(){
		String tip = getResources().getString(R.string.nomore);
		Toast toast = Toast.makeText(getApplicationContext(), tip,Toast.LENGTH_SHORT);  
		toast.setGravity(Gravity.BOTTOM, 0,0);  
		toast.show(); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initTipUI runs before super.onCreate so the overlay and its handler exist before any
		// subclass code that calls showTip.
		this.mFirstAppear = true;
		this.initTipUI();
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public void onResume(){
		// Runs on every resume, including the first, so the local change stamp is synced as soon
		// as the screen appears.
		detectCityChanged();
		super.onResume();
		
	}
	
	@Override 
	public void onPause(){
		// After the first pause, later resumes can fire onCityChanged.
		this.mFirstAppear = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		// Pending hide callbacks are cancelled before the overlay is removed from the window
		// manager, so the runnable cannot run against a view that has been detached.
		mHandlerTip.removeCallbacks(overlayThread);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.removeView(overlay);
		super.onDestroy();
	}

	
	/**
	 * Records the change app-wide with a fresh Date; every activity compares that stamp against
	 * its own copy in detectCityChanged.
	 */
	protected void markCityChanged(){
		MyApplication app = MyApplication.getInstance();
		app.setCityChanged(true);
		app.setLastTimeCityChanged(new Date());
	}
	
	protected void onCityChanged(){
		
	}
	
	protected void detectCityChanged(){
		MyApplication app = MyApplication.getInstance();
		// The stamps are compared by reference, so each new Date from markCityChanged is seen once
		// per activity, after which the local copy equals the app's.
		if (app.isCityChanged() && (this.localLastTimeCityChanged != app.getLastTimeCityChanged())){
			this.localLastTimeCityChanged = app.getLastTimeCityChanged();
			// On the first appearance the stamp is taken without a callback, because freshly
			// created screens already load with the current city.
			if (this.mFirstAppear == false){
				onCityChanged();
			}
		}
	}
	
	@Override 
	public void onStart(){
		super.onStart();
		initBase();
	}

	protected void initGesture(){
		// Calling this turns gesture handling on for the whole window, because dispatchTouchEvent
		// then runs each touch through this detector.
		gestureDetector = new GestureDetector(new MyGestureDetector()); 
		gestureListener = new View.OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent event) { 
				return gestureDetector.onTouchEvent(event); 
			} 
		}; 
		
		this.supportGesture = true;
	}
	
	class MyGestureDetector extends SimpleOnGestureListener { 
		/*finishes the activity on a left-to-right swipe.*/
		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
			// Any exception from the motion events is swallowed and the method falls through to
			// return false.
			try { 
				// A vertical drift larger than SWIPE_MAX_OFF_PATH means the gesture is not a
				// horizontal swipe, so nothing happens.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) 
					return false; 
		// right to left swipe 
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
					Log.i("test","right");
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.i("test","left");		
					finish();
				} 
			} catch (Exception e) { 
				// nothing 
			} 
			return false;
		} 
	}     

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.supportGesture){
			// The event is still dispatched, but rewriting its action to ACTION_CANCEL makes child
			// views abort whatever touch they were tracking.
			if (gestureDetector.onTouchEvent(ev)) { //gesture consumed by MyGestureDetector, cancel the event for the views
				ev.setAction(MotionEvent.ACTION_CANCEL);  
			}  
		}
		return super.dispatchTouchEvent(ev);
	}


	/**
	 * Android requires requestWindowFeature to run before the content view is set, so call this
	 * early in onCreate.
	 */
	protected void fullScreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	}
	
	protected void cancelScreen(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Called from onStart, so the subclass layout must already be set; layouts without a retry
	 * button simply get no listener.
	 */
	protected void initBase(){
		Button b = (Button)findViewById(R.id.retry);
		if (b!= null){
			b.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	// The loading state is shown first, then the subclass hook retry is called to
	            	// start the real request.
	            	retrying();
	                retry();
	            }
	        });
		}
	}
	
	/**
	 * Each call builds a new dialog and overwrites the field, so stopLoading dismisses only the
	 * most recent one.
	 */
	public void loading(Activity act) {
		loadingDialog = new ProgressDialog(act);
		loadingDialog.setTitle(R.string.getting_data);
		String tip_wait = getResources().getString(R.string.pleasewait);
		loadingDialog.setMessage(tip_wait);
        loadingDialog.show();
	}

	public void stopLoading(){
		if (loadingDialog != null){
			loadingDialog.dismiss();
		}
	}

	public void hideIndicator(){
		final View indicator = findViewById(R.id.fullscreen_loading_indicator);
		indicator.setVisibility(View.GONE);
	}
	
	/**
	 * Assumes the layout has progressbar, retry and current_action views, which findViewById would
	 * otherwise return as null.
	 */
	private void retrying(){
		View loadingStatusImage = findViewById(R.id.progressbar);
		View retryButton = findViewById(R.id.retry);
		loadingStatusImage.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		
		/*loding...*/
		TextView action = (TextView) findViewById(R.id.current_action);
		action.setText(R.string.loading);
	}
	
	/**
	 * Unlike retrying, this also makes the full-screen indicator visible, for use before the first
	 * load.
	 */
	public void showLoding(){
		final View retryButton = findViewById(R.id.retry);
		retryButton.setVisibility(View.GONE);
		
		final TextView action = (TextView) findViewById(R.id.current_action);
		action.setText(R.string.loading);
		
		final View indicator = findViewById(R.id.fullscreen_loading_indicator);
		indicator.setVisibility(View.VISIBLE);
		
	}
	
	public void showErrorWithRetry(){
		//show network error and retry button
		Helper.showErrorWithRetry(this);
	}

	public void showCustomError(String error){
		//show the given error and retry button
		Helper.showCustomError(this, error);
	}
	
	public void showActionStatus(String desc){
		TextView actionStatus = (TextView) findViewById(R.id.current_action);
		actionStatus.setText(desc);
	}
	
	public void showError(String tip){
		//show the tip as a centered toast
		Toast toast = Toast.makeText(getApplicationContext(), tip,Toast.LENGTH_SHORT);  
		toast.setGravity(Gravity.CENTER, 0,0);  
		toast.show(); 
	}

	public void showErrorTipDialog(int tip){
		Helper.showErrorTipDialog(this, tip);
	}
	
	protected void retry(){

	}
	
	
	/**
	 * Reads the stored cityId, whose default is "0"; any other stored value, including an empty
	 * string, counts as a selected city.
	 */
	protected Boolean citySelectecd(){
		Boolean bRet = false;
		String city = this.getSharedPreferences("SETTINGInfos",   
				MODE_PRIVATE).getString("cityId", "0"); 
		if (city.equals("0")){
			bRet = false;
		}else{
			bRet = true;
		}
		
		return bRet;
	}
	
	//overload it to do something for finishing one activity.
	protected void onPositiveButtonClicked(int tag){
		// Tag 1 closes this screen and the home screen, stops push through Helper, and then kills
		// the process; every other tag runs the preFinished hook before finish.
		if (1 == tag){//exit the whole app.
			finish();
			MyApplication app = MyApplication.getInstance();
			app.getHome().finish();
			Helper.stopPush(this);
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			this.preFinished();
			finish();
		}
	}
	
	protected void preFinished(){
		
	}
	
	protected void onNegativeButtonClicked(int tag){
		
	}
	protected void onButtonOfTipDialogClicked(){
		
	}
	
	/**
	 * The OK button dismisses the dialog and then calls the onButtonOfTipDialogClicked hook.
	 */
	protected void showTipDialog(Context context, String message){
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onButtonOfTipDialogClicked();
					}
		});

		builder.create().show();
	}
	
	/**
	 * The tag is passed back unchanged to onPositiveButtonClicked or onNegativeButtonClicked, so
	 * one activity can tell its dialogs apart; tag 1 means exit the app.
	 */
	protected void showAlertDialog(Context context, String message, final int tag){
		 CustomDialog.Builder builder = new CustomDialog.Builder(context);
		 builder.setMessage(message);
		 builder.setTitle(R.string.title_alert);
		 builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();
		                        onPositiveButtonClicked(tag);
		                    }
		 });
		 builder.setNegativeButton(R.string.cancel,
		                new android.content.DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();
		                        onNegativeButtonClicked(tag);
		                    }
		 });

		 builder.create().show();
	}

	/**
	 * Confirm-to-close dialog built with the stock AlertDialog; Yes finishes this screen and
	 * Cancel just dismisses.
	 */
	protected void dialog() {           
	    String tip_content = getResources().getString(R.string.tip_content);
	    String tip_title = getResources().getString(R.string.tip_title);
	    String tip_yes = getResources().getString(R.string.tip_yes);
	    String tip_cancel = getResources().getString(R.string.tip_cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);       
	    builder.setMessage(tip_content);       
	    builder.setTitle(tip_title);     
	    builder.setPositiveButton(tip_yes,
	    		new android.content.DialogInterface.OnClickListener() {                                 
	    	public void onClick(DialogInterface dialog, int which) {     
	    		dialog.dismiss();                                   
	    		finish();                                       
	    	 }                                   
	    	});           
	    builder.setNegativeButton(tip_cancel,
	    		new android.content.DialogInterface.OnClickListener() {                                 
	            public void onClick(DialogInterface dialog, int which) {                                      
	            	dialog.dismiss();                               
	            }                           
	    });           
	    builder.create().show();       
	}
	
	protected void doShowData(String json){
		
	}
	
	/**
	 * Fetches url with an Accept-Language header; a success shows contentContainer, hides the
	 * indicator, hands the body to doShowData and caches it under key; a failure shows the cached
	 * body for key if there is one, else the retry error.
	 */
	protected void  doGetContent(final Activity activity, String url, final int contentContainer, final String key){
		AsyncHttpClient client = new AsyncHttpClient();
		addLanguageParameter(client);
		client.get(url, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        	// Bytes are decoded with the platform default charset.
        	String json = new String(response);
            
            findViewById(contentContainer).setVisibility(View.VISIBLE);
            hideIndicator();
            
			doShowData(json);
			
			//save 
			DbHelper.addCache(activity, key, json);
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e){
        	// Cached data is shown through the same container and doShowData path as a live
        	// response.
        	String content = DbHelper.getCache(activity, key);
        	if (content != null){
        		findViewById(contentContainer).setVisibility(View.VISIBLE);
                hideIndicator();
        		doShowData(content);
        	}else{
        		showErrorWithRetry();
        	}
        }
        
		});	
	}
	
	protected void setCustomTitle(String title){
		TextView tv = (TextView) findViewById(R.id.title);	
		tv.setText(title);
	}

	
	protected void setCustomTitle(int resId){
		 CharSequence title = getResources().getText(resId);
		 TextView tv = (TextView) findViewById(R.id.title);	
		 tv.setText(title);
	}

	
	/**
	 * Subclasses return true when they have handled back themselves, which stops onClick from
	 * calling finish.
	 */
	protected boolean processBack(){
		return false;
	}
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.back:
			if (this.processBack() == false)
				finish();
		    break;
		}
	}
	
	protected void setHtmlLink(TextView text, String data){
		Helper.setHtmlLink(text, data);
	}

	protected void showData(String json, LoadType type){
		
	}

	/**
	 * Pull-to-refresh and load-more failures only show an error dialog; any other load type tries
	 * the cache for key and, failing that, shows the retry error.
	 */
	protected void httpRequestfailed(Context context, int wrapperId, String key, LoadType type) {

		if (LoadType.PULL_TO_REFRESH == type){
			showErrorTipDialog(R.string.error_network_problem);
		}else if (LoadType.PULL_TO_LOADMORE == type){
			showErrorTipDialog(R.string.error_network_problem);
		}else{
			String content = DbHelper.getCache(context, key);
	    	if (content != null){
	    		
	    		findViewById(wrapperId).setVisibility(View.VISIBLE);
	            hideIndicator();
	            
	    		showData(content, type);
	    	}else{
	    		showErrorWithRetry();
	    	}
		}
	}
	
	/**
	 * The header value comes from Helper.getLanguageEnv through getLanguageEnv, which subclasses
	 * may override.
	 */
	protected void addLanguageParameter(AsyncHttpClient client) {	
		String languageCountry = getLanguageEnv();
	
		client.addHeader("Accept-Language",  languageCountry);
	
	}
	
	protected String getLanguageEnv() {
		return Helper.getLanguageEnv();
	}

	protected String appendCommonUrlPara(String url){
		return Helper.appendCommonUrlPara(url, this);
	}
	
	private class OverlayThread implements Runnable {
		/*timer,then hide tip window.*/
		public void run() {
			 overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * The tip view is added straight to the window manager rather than to the activity layout, so
	 * it floats above the content.
	 */
	private void initTipUI() {
		mHandlerTip = new Handler();
		overlayThread = new OverlayThread();
	    overlay = LayoutInflater.from(this).inflate(R.layout.common_tip, null);
	       
	    // Starts invisible; showTip makes it visible and OverlayThread sets it to GONE.
	    overlay.setVisibility(View.INVISIBLE);  
	       
	    // Not focusable and not touchable, so the tip never takes input away from the screen
	    // beneath it.
	    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,  
	            LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,  
	            LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,  
	            PixelFormat.TRANSLUCENT);  
	      
	     WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);  
	     windowManager.addView(overlay, lp);

	}
	
	protected void showTip(String tip) {
		 TextView textView = (TextView) overlay.findViewById(R.id.body);  
	     textView.setText(tip);  
	     overlay.setVisibility(View.VISIBLE);  
	  
	     // The previous hide is cancelled before a new one is posted, so each tip stays 1500 ms
	     // from its own call; a tip at 0 ms followed by another at 1000 ms hides at 2500 ms.
	     mHandlerTip.removeCallbacks(overlayThread);  
	     mHandlerTip.postDelayed(overlayThread, 1500);  
	}
	
	
	protected void showTip(int resId) {
		 TextView textView = (TextView) overlay.findViewById(R.id.body);  
	     textView.setText(resId);  
	     overlay.setVisibility(View.VISIBLE);  
	  
	     mHandlerTip.removeCallbacks(overlayThread);  
	     mHandlerTip.postDelayed(overlayThread, 1500);  
	}
	
	protected String getShareContent(){
		String ret = this.getSharedPreferences("SETTINGInfos",   
				MODE_PRIVATE).getString("shareContent", "示例旅游网提供专业导游服务，http://www.tutor-app.example"); 
		
		return ret;
	}

	/**
	 * The default value is a format pattern with a %s slot and is returned unformatted.
	 */
	protected String getShareLogo(){
		String ret = this.getSharedPreferences("SETTINGInfos",   
				MODE_PRIVATE).getString("shareLogo", "http://%s/data/zero/share.png"); 
		
		return ret;
	}

	protected String getShareTitle(){
		String ret = this.getSharedPreferences("SETTINGInfos",   
				MODE_PRIVATE).getString("shareTitle", "分享"); 
		
		return ret;
	}
	
	protected String getShareTargetUrl(){
		String ret = this.getSharedPreferences("SETTINGInfos",   
				MODE_PRIVATE).getString("shareTargetUrl", "http://www.tutor-app.example"); 
		
		return ret;
	}

	protected void initUM(){
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
	}
	
	/**
	 * Opens LoginActivity with request code 1; onActivityResult is empty here, so a subclass must
	 * override it to act on the login result.
	 */
	protected void needReLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	protected int getTerminateImage(String sexId) {
		return Helper.getDefaultPhoto(sexId);
	}

	protected boolean citySelected() {
		return Helper.citySelected(this);
	}
	
	protected void goRegister(){
		String  registerUrl = this.getSharedPreferences("SETTINGInfos",   
			MODE_PRIVATE).getString("registerUrl", ""); 
		
		// A stored registerUrl is used as it is; when it is empty the URL is built from the host
		// returned by Helper.getHostIp.
		if (!registerUrl.equals("")){
			Uri uri = Uri.parse(registerUrl);
			startActivity(new Intent(Intent.ACTION_VIEW,uri));
		}else{
			registerUrl = "%s/register";
			Uri uri = Uri.parse(String.format(registerUrl, Helper.getHostIp(this)));
			startActivity(new Intent(Intent.ACTION_VIEW,uri));
		}	
	}
	
	protected void goGetPassword(){
		String  getPasswordUrl = "%s/getpassword";
		// The formatted string always contains the path suffix, so it is never empty and the
		// browser intent is started.
		getPasswordUrl = String.format(getPasswordUrl, Helper.getHostIp(this));
		if (!getPasswordUrl.equals("")){
			Uri uri = Uri.parse(getPasswordUrl);
			startActivity(new Intent(Intent.ACTION_VIEW,uri));
		}
	}

}
