/*
 * Runs the login screen, which signs a user in three ways: by username and password, by an SMS
 * code, or by an authorization code that the app object holds after doBeginBind. Each way sends an
 * asynchronous GET to the host from getHostIp, with the common URL parameters added. The JSON
 * reply is parsed, and the session key and login state are stored through base-class setters. The
 * activity then finishes, returning a result to the caller unless it was opened from
 * "HomeActivity". Typing a phone number triggers a lookup that can show the verification-code
 * button, and requesting a code sets mMaybeLoginBySms, which the next isLogin call sends.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.CommonUtils;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.entity.LoginAccountByJsonOnLogin;
import com.oblara.entity.SmsVerficationCodeResult;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivityBase {
	private EditText userNameText, passwordText;    	//用户名文本,密码文本
    
    private MyApplication app;
    /**
     * Caller tag taken from the "from" extra. "HomeActivity" makes a successful login finish
     * without a result and makes Back ask before exiting; any other value, including the empty
     * default, returns RESULT_OK with menuId.
     */
    private String from = "";
    
    protected static final int TAG_REGISTER = 1;              //确认手机号码对话框
    protected static final int TAG_EXIT = 2;                  //确认退出对话框
    /**
     * REQUEST_CODE_REGISTER has the same value as TAG_EXIT, but the two are only compared in
     * separate switches (request codes in onActivityResult, dialog tags in
     * onPositiveButtonClicked), so they never meet.
     */
    protected static final int REQUEST_CODE_REGISTER = 2;     //确认手机号码回调代码
    /**
     * Empty until parserLoginByWeChatResult stores a key; isLogin sends it as the sessionKey
     * parameter.
     */
    private String mSessionKey = "";
    private Button loginButton,loginButtonByWechat;
    /**
     * Set when the password button is pressed and cleared when onBindReturn starts a code login;
     * while true, a successful isLogin reply first blanks the stored "sessionkey".
     */
    private boolean mloginByUserName = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        app = MyApplication.getInstance();
        hideIndicator();
        
        //接收其它页面传递过来的标识符
        if(getIntent().getStringExtra("from") != null)
            from = getIntent().getStringExtra("from");
        
        userNameText = (EditText)findViewById(R.id.username);
        userNameText.setText(Share.getStringByKey(getApplicationContext(), "username") + "");
       
        passwordText = (EditText)findViewById(R.id.password);
        loginButton = (Button)findViewById(R.id.loginbutton);
        loginButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// The agreement checkbox is checked before the fields, so nothing is validated or
            	// sent until it is ticked.
            	if(!checkAgreement()) 
            		return;
                String username = userNameText.getText().toString();
                String password = passwordText.getText().toString();
                // If either field is empty, the keyboard is opened on the username field and no
                // request is made.
                if (username.length() == 0 || password.length() == 0) {
                	CommonUtils.showSoftInput(userNameText);
                    return;
                }
                CommonUtils.hideSoftInput(LoginActivity.this);
                mloginByUserName = true;
                
                isLogin(username,password);
            }
        });
        
        mButtonGetVerificationCode = (Button)findViewById(R.id.buttonGetVerificationCode);
        mButtonGetVerificationCode.setOnClickListener(new OnClickListener(){   
			public void onClick(View v) {
				getVerificationCode();
			}
        });

        initControls();
        // Runs once at start, so a phone number restored into the username field already triggers
        // the lookup; detectInput repeats this check on every later edit.
        showGettingVerificationCodeButton();
        detectInput();		
	}
    
    private void beginBind(){
		super.doBeginBind();		
	}
    
    /**
     * Runs on each resume after the first. The progress dialog is dismissed even when there is no
     * code. The stored code is blanked before it is used, so a later resume cannot send the same
     * code again.
     */
    private void onBindReturn() {
		super.dismissProgress();			
		MyApplication application = MyApplication.getInstance();
		String code = application.getWeChatCode();
		if (code.equalsIgnoreCase(""))
			return;
		application.setWeChatCode("");		
		mloginByUserName = false;
		loginByWeChat(code);
	}
    
    private void loginByWeChat(String code) {
		// The request is GET <host>/http/my with the LoginByWeChat command code and the code.
		String serviceUrl = String.format("%s/http/my", super.getHostIp());
        String strUrl = super.appendCommonUrlPara(serviceUrl);
        
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", Define.Command.LoginByWeChat.getCode());
		params.put("code", code);
		client.get(strUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				parserLoginByWeChatResult(result);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A network failure only shows a toast; the session key and login state are left
				// unchanged.
				Toast.makeText(LoginActivity.this.getApplicationContext(),
							   R.string.error_network_problem,
							   Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {

			}
		});
	}
    
    private void parserLoginByWeChatResult(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			
			String resultId = jo.getString("resultId");
			// Any resultId other than "0" shows resultDesc as a tip and stops here.
			if (!resultId.equalsIgnoreCase("0")) {
				super.showTip(jo.getString("resultDesc"));
				return;
			}
			
			boolean hasInnerAccount = Helper.getBoolean(jo.getString("hasInnerAccount"));
			// With no inner account, resultDesc is shown in a dialog tagged TAG_REGISTER; its
			// positive button leads to register() via onPositiveButtonClicked.
			if (!hasInnerAccount) {
				this.showAlertDialog(this, jo.getString("resultDesc"), TAG_REGISTER);
				return;
			}
			
			// The key goes both into mSessionKey, for later isLogin calls, and into the base
			// class. setLogined gets empty name and password because none were typed.
			mSessionKey = jo.getString("sessionKey");
			super.setSessionKey(mSessionKey); 
			String userTypeId = jo.getString("userTypeId");
			
			super.setLogined(userTypeId, "", "");
			
			onLogined();
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
    
    private void initControls() {
    	TextView textViewRegister = (TextView)findViewById(R.id.register);
    	super.setHtmlLink(textViewRegister, getResources().getString(R.string.registeraccount));
    	textViewRegister.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			register();
    		}
        });
    	
    	TextView textViewGetPassword = (TextView)findViewById(R.id.getpassword);
    	super.setHtmlLink(textViewGetPassword, getResources().getString(R.string.getpassword));
    	textViewGetPassword.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			goGetPassword();
    		}
        });
    	
    	boolean isWXAppInstalled = super.isWXAppInstalled();
		loginButtonByWechat = (Button)findViewById(R.id.loginbywechat);
		// When the app check fails, the button is hidden and gets no listener.
		if (isWXAppInstalled) {
			loginButtonByWechat.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	if(!checkAgreement()) return;
	            	
	            	// The progress shown here is dismissed in onBindReturn when the activity
	            	// resumes.
	            	showProgress(getResources().getString(R.string.pleasewait));
	            	   
	            	beginBind();
	            }
	        });
			String str = String.format("%s%s", getResources().getString(R.string.wechat), getResources().getString(R.string.loginbutton));		
			loginButtonByWechat.setText(str);			
		} else {
			loginButtonByWechat.setVisibility(View.GONE);
		}

    	TextView textViewServiceAgreement = (TextView)findViewById(R.id.serviceagreement);
    	super.setHtmlLink(textViewServiceAgreement, getResources().getString(R.string.serviceagreement));
    	textViewServiceAgreement.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) { 
    			viewServiceAgreement();
    		}
        });
    	
    	TextView textViewPrivacyAgreement = (TextView)findViewById(R.id.privacyagreement);
    	super.setHtmlLink(textViewPrivacyAgreement, getResources().getString(R.string.privacyagreement));
    	textViewPrivacyAgreement.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) { 
    			viewPrivacyAgreement();
    		}
        });
    }
    
    /**
     * Reads the checkbox on every call; when it is unchecked, shows a tip and returns false.
     */
    private boolean checkAgreement() {
    	CheckBox checkBoxAgree = (CheckBox)findViewById(R.id.checkboxAgree);
    	boolean boolValue = checkBoxAgree.isChecked();
    	if (!boolValue) 
    		this.showTip(getResources().getString(R.string.checkreadandagreeagreement));
    	return boolValue;    	
    }
    
    private void viewServiceAgreement() {
    	Intent intent = new Intent(this, WebWrapperActivity.class);
    	String mUrl = Helper.getServiceAgreement(this);
		intent.putExtra("mUrl", mUrl);
		intent.putExtra("openInnerBrowser", true);
		intent.putExtra("title", getResources().getString(R.string.serviceagreement));
		startActivity(intent);
    }
    
    private void viewPrivacyAgreement() {
    	Intent intent = new Intent(this, WebWrapperActivity.class);
    	String mUrl = Helper.getPrivacyAgreement(this);
		intent.putExtra("mUrl", mUrl);
		intent.putExtra("openInnerBrowser", true);
		intent.putExtra("title", getResources().getString(R.string.privacyagreement));
		startActivity(intent);
    }
    
    private void register() {
		Intent	intent = new Intent(this, WebWrapperActivity.class);
		String mUrl = Helper.getRegisterUrl(this);
		intent.putExtra("mUrl", mUrl);
		intent.putExtra("openInnerBrowser", true);
		startActivity(intent);
		// Finishing here means the user does not come back to this login screen after the web
		// registration page.
		finish();
		return;
	}
    
    private void register0() {
        Intent i = new Intent(this, RegisterActivity.class);
        Bundle bundle = new Bundle();
        i.putExtras(bundle);
        // A RESULT_OK from RegisterActivity finishes this screen in onActivityResult.
        startActivityForResult(i, REQUEST_CODE_REGISTER);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_REGISTER:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
            	// Request codes other than registration are passed to the base class.
            	super.onActivityResult(requestCode, resultCode, data);
            	break;
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	hideIndicator();
    	// mFirstAppear comes from the base class; skipping the first display means onBindReturn
    	// runs only when the activity comes back to the front.
    	if (mFirstAppear)
    		return;
    	
    	onBindReturn();    	
    }
    
    @Override
	protected void retry() {
		// Resends the login with whatever the fields hold at that moment.
		isLogin(userNameText.getText().toString(),passwordText.getText().toString());
	}
	public ProgressView 		m_pPregressView;//进度框
    /**
     * 设置并显示提示框
     * */
    protected void showProgress(){
		 // A new ProgressView replaces the field on every call. Cancelling only logs, so the
		 // request keeps running and its callbacks still dismiss the view.
		 m_pPregressView = new ProgressView(this, R.string.logining);
		 m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener(){
			public void onCancel(ProgressView view) 
			{
				Log.i("progress","cancel");
			}
		});
		 m_pPregressView.show();
		
	}
    /**
     * 访问网络，验证用户名和密码
     * @param userName
     * @param password
     */
	public void isLogin(final String userName ,final String password ) {
		String serviceUrl = String.format("%s/http/login", super.getHostIp());
        String strUrl = super.appendCommonUrlPara(serviceUrl);
               
        // An empty password is sent as "" instead of a hash. Only when both fields are empty is
        // loginBySessionKey true. Example: "" and "" give password "" and true; "alice" and "pw"
        // give the md5 text and false.
        String md5pwd = TextUtils.isEmpty(password) ? "" : Security.md5(password);
        boolean loginBySessionKey = TextUtils.isEmpty(password) && (TextUtils.isEmpty(userName)); 
              
       
        AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        params.put("command","login");
        params.put("username", userName);
        params.put("password", md5pwd);
        params.put("sessionKey", mSessionKey);
        // Becomes true only after a verification-code request has returned HTTP success.
        params.put("MaybeLoginBySms", mMaybeLoginBySms);
        params.put("Md5Transfered", true);
        params.put("loginBySessionKey", loginBySessionKey);
        params.put("AssignAuthInfo", false);       
        showProgress();      
        
		client.get(strUrl,params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				// A password-button login blanks the stored "sessionkey" before the reply is
				// parsed.
				if(mloginByUserName) {
					Share.saveStringByKey(getApplicationContext(), "sessionkey", "");
				}
				m_pPregressView.dismiss();
				isSuccess(result,userName,password);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A network failure clears the stored password and marks the user as not logged
				// in.
				m_pPregressView.dismiss();				
				showErrorTipDialog(R.string.error_network_problem);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
			}
		});
		
	}
	/**
	 * 处理登录结果
	 * @param result
	 * @param userName
	 * @param password
	 */
	public void isSuccess(String result,String userName,String password){
		try {
			
			JSONObject info=new JSONObject(result);
			// All five keys are read before resultId is checked, so a reply missing any of them
			// ends in the JSONException catch and shows no message.
			String returncode=info.getString("resultId");
			String resultDesc = info.getString("resultDesc");
			String userCityName = info.getString("userCityName");
			String sessionKey = info.getString("sessionKey");
			String userTypeId = info.getString("userTypeId");
			if("0".equals(returncode)){
				Toast.makeText(getApplication(), this.getResources().getString(R.string.loginedsuccessfully), Toast.LENGTH_SHORT).show();
				Share.saveStringByKey(getApplicationContext(), "usercity", userCityName);
				super.setSessionKey(sessionKey);  
				super.setLogined(userTypeId, userName, password);
				
				// Uses the same finish-or-return-result rule as onLogined.
				if (!"HomeActivity".equals(from)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					if (this.getIntent().getExtras() != null) {
						// getInt yields 0 when the extras lack "menuId".
						bundle.putInt("menuId", this.getIntent().getExtras().getInt("menuId"));
						intent.putExtras(bundle);
					}
					this.setResult(RESULT_OK, intent);
					finish();
				} else {
					finish();
				}
			}else{
				Toast.makeText(getApplication(), resultDesc,Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {

			e.printStackTrace();

		}

	}
	
	private void onLogined() {
		// Used only by the code-login path. A caller other than "HomeActivity" receives RESULT_OK,
		// plus menuId when the starting intent had extras.
		if("HomeActivity".equals(from)) {	
			finish();
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			if (this.getIntent().getExtras() != null) {
				bundle.putInt("menuId", this.getIntent().getExtras().getInt("menuId"));
				intent.putExtras(bundle);
			}
			this.setResult(RESULT_OK, intent);
						
			finish();
		}
	}
	
	/**
	 * 点击返回键的时候，有提示框
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first Back press (repeat count 0) is handled here. When opened from
	    // HomeActivity, it shows the TAG_EXIT confirmation and consumes the key; otherwise the
	    // base class handles it.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	if("HomeActivity".equals(from)) {	
	            this.showAlertDialog(this,(String) getResources().getText(R.string.confirmexit), TAG_EXIT);
	    	} else {
	    		return super.onKeyDown(keyCode, event);
	    	}
	    	return true;
	    }else {
	        return super.onKeyDown(keyCode, event);
	    }
	}

	private void startPush() {
		app.getHome().startPush();
	}
	
	protected void onPositiveButtonClicked(int tag) {
		// Tags other than TAG_REGISTER and TAG_EXIT are ignored.
		switch(tag) {
	    case TAG_REGISTER:
	    	register();
	    	break;
	    case TAG_EXIT:
	    	onExit();
	    	break;
		}
	}
	
	/**
	 * Once set, it stays true for the rest of this activity.
	 */
	protected boolean mMaybeLoginBySms = false;
	/**
	 * A format template received from the lookup reply, into which getVerificationCode inserts the
	 * host; it is blank when the account is not a user mobile.
	 */
	protected String mUrlVerficationCode = "";
	Button mButtonGetVerificationCode;
	
    private void detectInput() {
    	// Only onTextChanged acts, so every edit re-runs the phone-number check and may send a
    	// lookup.
    	userNameText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showGettingVerificationCodeButton();//不一定初始，也要设置	
			}
			public void afterTextChanged(Editable s) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		});
    }
    
    private void showGettingVerificationCodeButton() {
    	String account = userNameText.getText().toString();
    	// A text that is not a phone number hides the button without any request.
    	if (Helper.isPhoneNumber(account)) {    		
    		this.loginAccountChanged(account);
    	} else {
    		mButtonGetVerificationCode.setVisibility(View.GONE);
    	}
    }
    
	private void loginAccountChanged(String account) {
		String serviceUrl = String.format("%s/ajax/usermobileonlogin", super.getHostIp());
        String strUrl = super.appendCommonUrlPara(serviceUrl);
        
        String languageEnv = super.getLanguageEnv();
        AsyncHttpClient client = super.initAsyncHttpClient(this);
        client.addHeader("Accept-Language", languageEnv); 
        
        RequestParams params = new RequestParams();
        params.put("q", account);
        client.get(strUrl,params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String str = new String(responseBody);
				Gson gson = new Gson();
				LoginAccountByJsonOnLogin resultObj = gson.fromJson(str, LoginAccountByJsonOnLogin.class);
				// The button appears only when resultId is "0" and beUserMobile is true; any other
				// reply hides it and blanks the template URL.
				boolean maybeLoginBySms = resultObj.resultId.equals("0") ? resultObj.beUserMobile : false;
				if (maybeLoginBySms) {
					mButtonGetVerificationCode.setVisibility(View.VISIBLE);
					mUrlVerficationCode = resultObj.urlV;
				} else {
					mButtonGetVerificationCode.setVisibility(View.GONE);
					mUrlVerficationCode = "";
				}
			}
			
			// A failed lookup leaves the button and template as they were before.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {	
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
			}
		});
	}
	
    private void getVerificationCode() {
    	// The template is used as the format string with the host as its only argument, so
    	// "%s/..." becomes the host followed by the rest.
    	String serviceUrl = String.format(mUrlVerficationCode, super.getHostIp());
        String url = super.appendCommonUrlPara(serviceUrl);
        
        String languageEnv = super.getLanguageEnv();
        AsyncHttpClient client = super.initAsyncHttpClient(this);
        client.addHeader("Accept-Language", languageEnv); 
        
        // The number is read at click time, so it can differ from the number the last lookup
        // checked.
        String mobile = userNameText.getText().toString();
        RequestParams params = new RequestParams();
        params.put("countryCode", "86");
        params.put("mobile", mobile);
        params.put("smsVerificationCodeType", 7);//7 登录
        client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The flag is set on any HTTP success, whatever resultId the reply holds; the
				// server's resultDesc is then shown as a tip.
				mMaybeLoginBySms = true;
				
				Gson gson = new Gson();
				String result = new String(responseBody);
				SmsVerficationCodeResult resultObj = gson.fromJson(result, SmsVerficationCodeResult.class);
				String resultDesc = resultObj.resultDesc;
				showTip(resultDesc);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {	
				showTip(getResources().getString(R.string.error_network_problem));
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
			}
		});
	}
}
