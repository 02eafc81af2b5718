/*
 * Shows a splash screen with the app version, then one second later checks a stored "agreement"
 * flag. If the flag is not set, a full-screen popup offers the service and privacy agreements
 * along with OK and cancel buttons; if it is set, the screen proceeds straight on. Proceeding
 * (doNext) jumps to HomeActivity at once when the application object reports it is running.
 * Otherwise it sets the running flag and waits 1.5 seconds, after which SPLASH_DONE reaches
 * mHandler, which opens the home screen and finishes the splash. Both delayed steps, the popup
 * (message 0) and the navigation, are handled by mHandler on the main thread.
 */
package com.oblara.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblara.common.Define;
import com.oblara.common.FileUtil;
import com.oblara.common.Helper;
import com.oblara.common.Share;

public class SplashActivity extends FragmentActivityBase {
	
	/**
	 * Application singleton whose running state decides whether doNext navigates at once or after
	 * the 1.5-second wait.
	 */
	public MyApplication app;
    /**
     * Message code that makes mHandler open the home screen and finish; the agreement step uses
     * the plain code 0 instead.
     */
    public static final int SPLASH_DONE = 1;
    private int mPermissionRequestCode = 100;

    /**
     * Built during construction on the main thread, so both its messages are handled on the main
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 comes from showPopWindow one second after creation; SPLASH_DONE comes from
            // splashhandler 1.5 seconds after doNext schedules it.
            switch (msg.what) {
            case 0:
                createAgreementWindow();
            	break;
            case SPLASH_DONE:
            	Log.v(COMMON_TAG,"handleMessage before jumpToHome");
                jumpToHome();
                Log.v(COMMON_TAG,"handleMessage after jumpToHome");
                // Finishing after the start removes the splash from the back stack, so pressing
                // back from the home screen does not return here.
                finish();
                Log.v(COMMON_TAG,"handleMessage SplashActivity.this.finish();");
                break;
            default:
                break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	FileUtil.deleteFile("oblara");
    	app=MyApplication.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        // The version text is filled before the agreement step is scheduled, so the splash is
        // visible for a second before any popup.
        showContent();
        showPopWindow();
    }
    
    private void showPopWindow() {
        // Deferred through mHandler rather than called directly; onDestroy removes this pending
        // message if the splash closes first.
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }
    
    private void doNext(){
    	 // Already running: navigate with no wait. Otherwise the flag is set before scheduling, so
    	 // a later doNext in the same process skips the 1.5-second delay.
    	 if(app.isRunning()){//已在运行则直接进入首页
    		Log.v(COMMON_TAG,"before jumpToHome");
            jumpToHome();
            Log.v(COMMON_TAG,"after jumpToHome");
            finish();
            Log.v(COMMON_TAG,"after jumpToHome and after finish this");
         }else{  
        	 app.running=true;  
             // The posted runnable only forwards SPLASH_DONE to mHandler, so the actual navigation
             // happens in handleMessage.
             new Handler().postDelayed(new splashhandler(), 1500);
         }  
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // A splash left within its first second must not show the agreement popup afterwards.
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    private void jumpToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }
    
    /**
     * 打印启动Intent中的scheme及uri信息
     */
    protected void parseUri(){
		// Only prints the values to standard output; nothing is stored or returned. For a URI
		// ending in "?d=7", id prints as "7".
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		Uri uri = intent.getData();
		
		System.out.println("scheme:"+scheme);
		if (uri != null) {
			String host = uri.getHost();
			String dataString = intent.getDataString();
			String id = uri.getQueryParameter("d");
			String path = uri.getPath();
			String path1 = uri.getEncodedPath();
			String queryString = uri.getQuery();
			System.out.println("host:"+host);
			System.out.println("dataString:"+dataString);
			System.out.println("id:"+id);
			System.out.println("path:"+path);
			System.out.println("path1:"+path1);
			System.out.println("queryString:"+queryString);
		}
    }
	
	//显示当前版本内容
	protected void showContent() {
		String verfix = Define.getVerName(this);
		TextView versionView = (TextView) findViewById(R.id.version);
		versionView.setText(verfix);
	}
	
	/**
	 * OK dismisses the dialog and closes the splash; Cancel dismisses it and opens the system's
	 * app-details settings screen, leaving the splash open.
	 */
	public void showInstructionBeforeUse(String content) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(content);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}
		);
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 打开应用详情设置
						Uri uri = Uri.parse("package:" + Helper.getPackName(SplashActivity.this));
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
						startActivity(intent);
					}
				});

		builder.create().show();
	}
	
	public void createAgreementWindow(){
		// After OK has stored true under "agreement", the popup is skipped and doNext runs at
		// once.
		boolean agreement =Share.getBooleanByKey(getApplicationContext(), "agreement");
		if(!agreement){
			View popView = LayoutInflater.from(this).inflate(
					R.layout.agreement_popup, null);
			final PopupWindow pop = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			pop.setContentView(popView);
			pop.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
			pop.setOutsideTouchable(true);
			// The popup is not focusable but accepts outside touches, so a touch outside arrives
			// as ACTION_OUTSIDE and closes it without saving the flag or calling doNext.
			pop.setFocusable(false);
			pop.setTouchable(true);
			pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			pop.setAnimationStyle(R.style.pop_anim);
			pop.setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						pop.dismiss();
					}
					// Returning false lets every touch continue to the popup's own views, so its
					// buttons still work.
					return false;
				}
			});
			TextView mServiceAgreement=(TextView) popView.findViewById(R.id.serviceagreement);
			super.setHtmlLink(mServiceAgreement,getResources().getString(R.string.serviceagreement));
			mServiceAgreement.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewServiceAgreement();
				}
			});
			
			TextView mPrivacyAgreement= (TextView) popView.findViewById(R.id.privacyagreement);
			super.setHtmlLink(mPrivacyAgreement,getResources().getString(R.string.privacyagreement));
			mPrivacyAgreement.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPrivacyAgreement();
				}
			});
			
			Button mBtnOK=(Button) popView.findViewById(R.id.ok);
			mBtnOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is saved first so acceptance persists; doNext may finish the
					// activity immediately, and the popup is dismissed last.
					Share.saveBooleanByKey(getApplicationContext(), "agreement", true);
	                parseUri();
					doNext();
					pop.dismiss();
				}
			});
			
			TextView mBtnCancel=(TextView) popView.findViewById(R.id.cancel);
			mBtnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pop.dismiss();
					// Ends the whole process without saving the flag, so the next launch shows the
					// popup again.
					android.os.Process.killProcess(android.os.Process.myPid()); 
				}
			});
		}else{
			doNext();
		}
	}
	
	private void viewServiceAgreement(){
		// Opens the agreement page in WebWrapperActivity with its URL, the inner-browser flag and
		// a title; the popup stays underneath for the return.
		Intent intent = new Intent(this, WebWrapperActivity.class);
		intent.putExtra("mUrl",Helper.getServiceAgreement(this));
		intent.putExtra("openInnerBrowser", true);
		intent.putExtra("title", getResources().getString(R.string.serviceagreement));
		startActivity(intent);
	}
	
	private void viewPrivacyAgreement(){
		Intent intent = new Intent(this, WebWrapperActivity.class);
		intent.putExtra("mUrl",Helper.getPrivacyAgreement(this));
		intent.putExtra("openInnerBrowser", true);
		intent.putExtra("title", getResources().getString(R.string.privacyagreement));
		startActivity(intent);
	}
    
    /**
     * Runnable posted by doNext; it only forwards SPLASH_DONE so that all navigation stays in
     * mHandler.
     */
    class splashhandler implements Runnable {
        public void run() {
        	mHandler.obtainMessage(SPLASH_DONE).sendToTarget();
        }
    }

}
