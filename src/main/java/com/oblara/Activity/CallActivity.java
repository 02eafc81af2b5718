/*
 * Shows a phone number passed in the "phone" extra and dials it, either when the button is tapped
 * or automatically after mDelaySeconds. AutoDialTask is posted with that delay and sends
 * TIMER_DONE to mHandler, which calls doCall on the main thread unless a tap has already set
 * mCalled. Dialing needs READ_PHONE_STATE. Without it, doCall requests the permission, and
 * onRequestPermissionsResult either dials and finishes or shows a tip that depends on the
 * rationale state. onDestroy clears pending handler work so that no dial fires after the screen is
 * gone.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.oblara.common.Helper;
import com.oblara.util.PermissionUtils;

public class CallActivity extends FragmentActivityBase {
	public static final int TIMER_DONE = 1;
	/**
	 * Runs on the handler's thread after the delay and only posts a message, so the dial decision
	 * stays in handleMessage.
	 */
	class AutoDialTask implements Runnable {
		public void run() {
			mHandler.obtainMessage(TIMER_DONE).sendToTarget(); // 发送消息
		}
	}
	private int mDelaySeconds = 3; // 延迟拨号秒数
	/**
	 * Set by a button tap so that the pending timer message does not start a second dial.
	 */
	private boolean mCalled = false;
	private String mPhone = "";
	
    private Button mCallButton = null;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_DONE:{
				if(!mCalled){
					doCall();
				}
			}
				break;
			}
		}
	};

	public static void main(String[] args) {
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);
		
		super.initGesture();
		initPara();
		initUi();
		initTimer();
		// Must follow initUi, because the title is only set once mCallButton exists.
		setCallButtonTitle();
	}

	@Override
	public void onDestroy() {
		// A null token removes every pending callback and message, including an AutoDialTask that
		// has not yet run.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void initTimer()
	{
		// The delay is in milliseconds: 3 seconds gives 3000.
		mHandler.postDelayed(new AutoDialTask(), mDelaySeconds*1000); // 定时自动拨号
	}
	
	private void setCallButtonTitle()
	{
		if(mCallButton != null){
			// The resource string is a format pattern that receives the delay count, for example
			// 3.
			String title = String.format(getResources().getString(R.string.callwithinseconds),mDelaySeconds);
			mCallButton.setText(title);
		}
	}
	
	private void doCall()
    {
		// When the permission is missing, the activity stays open and the dial is deferred to
		// onRequestPermissionsResult.
		if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			PermissionUtils.requestPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PermissionUtils.mCallActivityRequestCode);
		} else {
			Helper.dial(mPhone);
			finish();
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == PermissionUtils.mCallActivityRequestCode) {
			// An empty grantResults array, as when the request dialog is cancelled, is handled as
			// a denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Helper.dial(mPhone);
				finish();
			}else{
				// After a denial, shouldShowRequestPermissionRationale returns false when the user
				// has chosen not to be asked again. That case gets call_permission_tips, and a
				// plain refusal gets refuse_call_permission_tips.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
					showTip(getString(R.string.call_permission_tips));
				}else{
					showTip(getString(R.string.refuse_call_permission_tips));
				}
			}
		}
	}

	private void initPara()
	{
		Intent i = getIntent();
		// Requires the launching Intent to carry extras; with none, b is null and the next line
		// throws.
		Bundle b = i.getExtras();
		mPhone = b.getString("phone");
	}

	private void initUi()
	{
		initCallButton();
		initPhoneDesc();
	}

	private void initPhoneDesc()
	{
		TextView desc = (TextView)findViewById(R.id.phonedesc);
		desc.setText(mPhone);
	}

    private void initCallButton() {
        mCallButton = (Button) findViewById(R.id.loginbutton);
        mCallButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// mCalled is set before dialing so that the timer's handleMessage skips its own
            	// doCall.
            	mCalled = true;
            	doCall();
            }
        });
    }
}
