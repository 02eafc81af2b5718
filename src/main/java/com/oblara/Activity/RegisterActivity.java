/*
 * Registers a new account from a username, an email, a password and a user type picked on a
 * two-option segment control. The register button checks the fields in order and then posts a
 * register command. A success reply stores the login, clears the session key and, unless the
 * caller tag is "HomeActivity", either finishes or shows the server message in a dialog. In that
 * second case, a handler message sent three seconds later opens WebWrapperActivity on the returned
 * jump URL and closes this screen. A network failure clears the saved password and the logged-in
 * flag.
 */
package com.oblara.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.CommonUtils;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.widget.SegmentControl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivityBase{
	
	private Button registerButton;
	private EditText userNameText;
	private EditText emailText;
	private EditText passwordText;
	private SegmentControl mSegment;
	public ProgressView m_pPregressView;
	/**
	 * -1 means no segment has been chosen yet; the button refuses to submit while it stays -1.
	 */
	private int mSegmentIndex = -1;
	private MyApplication app;
	/**
	 * Caller tag read from the "from" extra; the value "HomeActivity" skips all navigation after a
	 * successful registration.
	 */
	private String from= "";
	private ProgressDialog mSellerContinueProgressDialog = null;
	/**
	 * Jump URL from the success reply, set before the delayed message is sent; the handler acts
	 * only when it is non-empty.
	 */
	private String mUrlJump = "";
	private static final int MessageContinueToReister = 1;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * delayed message is handled on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MessageContinueToReister:
				if(!"".equals(mUrlJump)){
					if(mSellerContinueProgressDialog!=null) {
						mSellerContinueProgressDialog.dismiss();
					}
					Intent intent = new Intent(RegisterActivity.this, WebWrapperActivity.class);
					intent.putExtra("mUrl", mUrlJump);
					startActivity(intent);
					// Finishing here keeps the Back button from returning to the filled-in form
					// once the web page opens.
					finish();
				}
				break;
			}
		}
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);
        app = MyApplication.getInstance();
        hideIndicator();
        if(getIntent().getStringExtra("from")!= null)
        	this.from= getIntent().getStringExtra("from");
        
        userNameText = (EditText)findViewById(R.id.username);
        emailText = (EditText)findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);
        registerButton = (Button)findViewById(R.id.registerbutton);
        registerButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				String username = userNameText.getText().toString();
				String email= emailText.getText().toString();
				String password = passwordText.getText().toString();
				
				// The checks run in the order username, password, email, type, and only the first
				// missing item's tip is shown; only the username field gets the keyboard.
				if(username.length() == 0){
					showTip(R.string.inputusername);
					CommonUtils.showSoftInput(userNameText);
        			return;
        		}
        		if(password.length() == 0){
        			showTip(R.string.inputpassword);
        			return;
        		}
        		if(email.length() == 0){
        			showTip(R.string.inputemail);
        			return;
        		}
        		if(-1 == mSegmentIndex){
        			showTip(R.string.selectusertype);
        			return;
        		}
        		CommonUtils.hideSoftInput(RegisterActivity.this);
        		isLogin(username, email, password);
			}
        });
        
        initControls();
    }
    
    private void initControls(){
		mSegment = (SegmentControl)findViewById(R.id.segment_control);
		String[] segmentTexts = {getResources().getString(R.string.tobeseller),getResources().getString(R.string.askforseller)};
		mSegment.setText(segmentTexts);
		mSegment.setDirection(SegmentControl.Direction.HORIZON);// 水平
		// Starts with nothing selected, matching the initial mSegmentIndex of -1.
		mSegment.setSelectedIndex(-1);
		mSegment.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
			@Override
			public void onSegmentControlClick(int index) {
				mSegmentIndex = index;
			}
		});
		
	}
    
	@Override
	public void onResume(){
		super.onResume();
		hideIndicator();
	}
	
    @Override
	protected void retry() {
    	// A retry resends whatever the inputs and the segment hold now, not the values from the
    	// first attempt.
    	isLogin(userNameText.getText().toString(), emailText.getText().toString(), passwordText.getText().toString());
	}

	protected void showProgress(){
    	// Each call replaces the field with a new ProgressView, and the request callbacks dismiss
    	// the one held at that moment.
    	m_pPregressView=new ProgressView(this, R.string.registering);
    	m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener(){

			@Override
			public void onCancel(ProgressView dialog) {
				// Cancel only logs; the request keeps running and its callback still dismisses the
				// view.
				Log.i("progress","cancel");
				
			}});
    	m_pPregressView.show();
    }
	
    public void isLogin(String username, String useremail, String password)  {
    	
    	String url = String.format("%s/http/register", super.getHostIp());
    	url = super.appendCommonUrlPara(url);
		AsyncHttpClient client =  super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command","register");
		params.put("username",username);
		params.put("email", useremail);
		params.put("password", password);
		// The same password is sent for both fields.
		params.put("password2", password);
		// For example, segment index 0 is sent as "2" and index 1 as "1".
		params.put("usertypeId", String.valueOf(getUserType(mSegmentIndex)));
		
		// The progress view is shown before the post so that both callbacks have a view to
		// dismiss.
		this.showProgress();
	    client.post(url, params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	m_pPregressView.dismiss();
	        	showErrorTipDialog(R.string.error_network_problem);
	        	Share.saveStringByKey(RegisterActivity.this.getApplicationContext(), "password", "");
	        	Share.saveBooleanByKey(RegisterActivity.this.getApplicationContext(), "logined", false);
	        }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	String retString = new String(responseBody);
	        	// The progress view is dismissed before parsing, so an error dialog from isSuccess
	        	// is not left behind it.
	        	m_pPregressView.dismiss();
	        	isSuccess(retString, username, password);
	        }
	    });
	}
    
    public void isSuccess(String response, String userName, String passWord) {
        try {
			JSONObject jsonObject = new JSONObject(response);
			String resultId = jsonObject.getString("resultId");
        	String resultDesc = jsonObject.getString("resultDesc");
        	if("0".equals(resultId)){
        		// userTypeId, jumpUrl and needContinueToRegister are read only on success; a
        		// missing key throws JSONException, which ends in the network error dialog.
        		String userTypeId = jsonObject.getString("userTypeId");
        		Toast.makeText(RegisterActivity.this.getApplication(), getResources().getString(R.string.loginedsuccessfully), Toast.LENGTH_SHORT).show();
        		
        		super.setLogined(userTypeId, userName, passWord);
        		 // The session key is emptied after setLogined has stored the new login.
        		 Share.saveStringByKey(getApplicationContext(), "sessionkey", "");
        		
        		if(!"HomeActivity".equals(from)){
            		String jumpUrl = jsonObject.getString("jumpUrl");
            		boolean needContinueToRegister = jsonObject.getBoolean("needContinueToRegister");
            		Intent intent = new Intent();
            		Bundle bundle = new Bundle();
            		// This needs the starting intent to carry extras; a missing menuId is read as
            		// 0.
            		bundle.putInt("menuId", getIntent().getExtras().getInt("menuId"));
            		bundle.putString("urlJump", jumpUrl);
            		bundle.putString("sellerRegisterTip", resultDesc);
            		bundle.putBoolean("needContinueToRegister", needContinueToRegister);
            		intent.putExtras(bundle);
            		// When the server asks to continue, the screen stays open behind the dialog;
            		// otherwise it closes at once.
            		if(needContinueToRegister){
            			mUrlJump = jumpUrl;
            			showContinueToRegister(resultDesc);
            		} else {
                		finish();
            		}
            	}
        	} else {
        		Toast.makeText(RegisterActivity.this.getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
        	}
		} catch (JSONException e) {
			e.printStackTrace();
			showErrorTipDialog(R.string.error_network_problem);
		}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
       
	}
	
	private void startPush(){
		app.getHome().startPush();
	}
	
	private void showContinueToRegister(String message) {
        mSellerContinueProgressDialog = new ProgressDialog(this);
        mSellerContinueProgressDialog.setMessage(message);
        mSellerContinueProgressDialog.show();
        // After 3000 ms the handler opens the jump URL and finishes.
        mHandler.sendEmptyMessageDelayed(MessageContinueToReister, 3000);
	}
	
	// Maps the selected segment to the user type id sent to the server
	private int getUserType(int segmentIndex){
		// Any index outside 0 to 2, including the unselected -1, maps to 4.
		int userTypeId = 4;
		switch (segmentIndex) {
			case 0:
				userTypeId = 2;
				break;
				
			case 1:
				userTypeId = 1;
				break;
				
			case 2:
				userTypeId = 8;
				break;
			default:
				userTypeId = 4;
				break;
		}
		return userTypeId;
	}
    }
