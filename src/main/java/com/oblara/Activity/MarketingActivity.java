/*
 * Downloads pages of records from the server and writes them into the device's contacts, adding a
 * raw contact or updating one found by phone number. Each button runs its checks, saves the page
 * settings and sends an asynchronous GET; on success a new worker thread parses the JSON and
 * handles the records one by one, pausing between them and posting status text to mHandler, which
 * shows it with a timestamp. The mInProgress flag blocks new requests and back navigation until
 * the worker or the failure callback clears it, and preFinished interrupts the worker. Page size,
 * page index and the duplicate-check switch persist in SharedPreferences.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.CommonUtils;
import com.oblara.common.ContactUtil;
import com.oblara.common.Define;
import com.oblara.util.PermissionUtils;
import com.oblara.widget.SwitchView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingActivity extends FragmentActivityBase {

	
	/**
	 * Codes stored in ContactInfo.target that decide which extra fields AddContact and
	 * updateContact write: 1 also writes QQ, WeChat and photo data, 2 also writes QQ and WeChat,
	 * and 3 writes only the name and numbers.
	 */
	private   int ToSeller= 1;	
	private   int ToOrder= 2;	
	private   int ToMarkeing= 3;		
	
	public    final static  boolean  RELEASE= true;
	public  static  final  String   SECURITYKEY= "securitykey";
	public    final static  int     SMSCONTENT_MINLEN=  20 ;  
	public    static  final  String   PARTERNID= "parternid";	
	public    static  final  String   SMSCOUNT= "smscount";  		  
	public    static  final  String   DOWNLOADCOUNT= "downloadcount"; 
	public    static  final  String   DOWNLOADPAGEINDEX= "downloadpageindex"; 
	public    static  final  int      MESSAGE_DOWNLOAD=  9;
	public    static  final  String   SMS_CONTENT= "sms_content";

	public    static  final  int      MESSAGE_SENTONE=  1;
	public    static  final  int      MESSAGE_SENT_FINISHED=  2;
	public    static  final  int      MESSAGE_SENT_NONE=  3;
	public    static  final  int      MESSAGE_ERROR_VALIDATION=  4;	
	public    static  final  int      MESSAGE_MARK=  5;		
	public    static  final  int      MESSAGE_EXCEPTION=  6;		
	public    static  final  int      MESSAGE_SENT_CUSTOM_NONE=  7;
	public    static  final  int      MESSAGE_LOG=  8;
	public    static  final  int       SMS_INTERVAL= 30000;
	/**
	 * Pause in milliseconds between two records in the processing loops; the same Thread.sleep is
	 * where an interrupt from preFinished surfaces as InterruptedException.
	 */
	public    static  final  int       CONTACT_OP_INTERVAL= 100;

	/**
	 * When false, AddContact and updateContact skip the photo hash and thumbnail for seller
	 * records.
	 */
	private   boolean                  mEnablePhoto=true;
	private   String                   CustomPhotoMd5= "PhotoMd5";
	

	private   String   TAG= "MarketingActivity";
	
	/**
	 * Partner id and key are filled by LoadSecuritySetting; checkSecurity blocks the seller and
	 * order downloads while either is empty.
	 */
	private    String                      mParterId="";
	private    String                      mSecurityKey="";
	private    int                         mSmsCount= 10;
	/**
	 * Defaults shown in the page size and page index fields when nothing has been saved yet;
	 * SaveDownloadCount and the Get methods overwrite them with the field values.
	 */
	private    int                         mDownloadCount= 100;
	private    int                         mDownloadPageIndex= 1;
	private    String                      mSmsContent= "";
	/**
	 * True from the moment a download starts until its worker thread ends or the request fails. It
	 * is read by checkPrevoiusOpeation, processBack, onKeyDown and preFinished, and written from
	 * both the UI thread and worker threads.
	 */
	private    boolean                     mInProgress=false;
	public     static   final             int SMS_FETCH_COUNT= 50;  
	
	/**
	 * Worker started by the most recent successful response; each onSuccess replaces it, so
	 * preFinished can only interrupt the latest one.
	 */
	private     Thread                      mThread;
	public     static  final  String       SETTING_INFOS = "SETTINGInfos";
    public    static  final  String       CHECKREPEATED= "checkrepeated";
	/**
	 * In-memory state of the duplicate-check switch; it reaches SharedPreferences only when
	 * SaveDownloadCount runs.
	 */
	private  boolean                       mCheckRepeated= false;
	
	/**
	 * Built on the activity's thread when the activity is constructed, so messages that worker
	 * threads post here are handled on that thread, where the status view may be changed. Only
	 * MESSAGE_DOWNLOAD is acted on, and its obj must be the status text; every other what value is
	 * dropped.
	 */
	private  Handler       mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			    String       Body;
			    if (msg.what==MESSAGE_DOWNLOAD )
			    {
			    	Body = (String) (msg.obj);
			    	ShowDownloadStatus(Body);
			    	Log.v(TAG,Body );	    	
			    }
			}
	  };
	  

 	  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, and LoadSettings needs the
        // inflated layout because it fills the page fields and the switch; Init then wires the
        // buttons.
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.marketing);                  
        setCustomTitle(R.string.marktingfeature);            
        LoadSettings();
        Init();    
        CommonUtils.hideSoftInput(this);

    }

	@Override
	public void onResume() {
		// Reloading here picks up a partner id or key changed in SecurityActivity once the user
		// returns to this screen.
		LoadSecuritySetting();		
		super.onResume();
	}
	
    private void processRole() {
		// Integer.valueOf throws NumberFormatException when the user type id is not a decimal
		// number.
		int   role= Integer.valueOf(MyApplication.getInstance().getUserTypeId());
		View  rootView= findViewById(R.id.LinearLayoutAdmin);
		if (rootView != null) {
			//Administrator role
			if((role & 4)>0 || (role & 0x100)>0){
				rootView.setVisibility(View.VISIBLE);
			}else{
				rootView.setVisibility(View.GONE);				
			}				
        }	    	
    }
    
    /**
     * Keeps the soft keyboard hidden when the window first gets focus, even though the page fields
     * are editable.
     */
    private void setFocus(){
		//默认隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);    	
    }
    
	protected void Init( ) {

		processRole();
	    
		// The checks run in this order: a busy operation, then page fields, then security keys,
		// then permissions. mInProgress is set only after all of them pass. It is cleared by the
		// worker thread, by onFailure, or when starting the request fails.
		Button buttonSellerClick = (Button) this.findViewById(R.id.downloadseller);
		buttonSellerClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkPrevoiusOpeation()) {
					return;
				}
				if (!checkPara()) {
					return;
				}
				if (!checkSecurity()) {
					return;
				}
				// If either contacts permission is missing, both are requested.
				// onRequestPermissionsResult then resumes the download chosen by the request code,
				// and it does not repeat the checks above because they already passed.
				if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS) || !PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.READ_CONTACTS)) {
					PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, PermissionUtils.mDownloadSellersRequestCode);
					return;
				}
				CommonUtils.hideSoftInput(MarketingActivity.this);
				mInProgress = true;
				// Saves the entered page values before the request, so they are restored next time
				// even if the request then fails.
				SaveDownloadCount();
				try {
					DownloadSellersOnClick();
				} catch (Exception e) {
					e.printStackTrace();
					mInProgress = false;
				}

			}
		});

		Button buttonOrderClick = (Button) this.findViewById(R.id.downloadorder);
		buttonOrderClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkPrevoiusOpeation()) {
					return;
				}
				if (!checkPara()) {
					return;
				}
				if (!checkSecurity()) {
					return;
				}
				if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS) || !PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.READ_CONTACTS)) {
					PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, PermissionUtils.mDownloadOrdersRequestCode);
					return;
				}
				CommonUtils.hideSoftInput(MarketingActivity.this);
				mInProgress = true;
				SaveDownloadCount();
				try {
					DownloadOrdersOnClick();
				} catch (Exception e) {
					e.printStackTrace();
					mInProgress = false;
				}
			}
		});

		Button btnCheckMarketingClick = (Button) this.findViewById(R.id.downloadmarketing);
		btnCheckMarketingClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkPrevoiusOpeation()) {
					return;
				}
				// No checkSecurity call here: the request built in DownloadMarktingParent does not
				// use the partner id or key.
				if (!checkPara()) {
					return;
				}
				if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS) || !PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.READ_CONTACTS)) {
					PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, PermissionUtils.mDownLoadMarketingRequestCode);
					return;
				}
				CommonUtils.hideSoftInput(MarketingActivity.this);
				SaveDownloadCount();
				mInProgress = true;

				// downLoadMarketing catches every exception itself and clears mInProgress, so no
				// try block is needed here.
				downLoadMarketing();

			}
		});

		setFocus();

	}
	@Override
	public void onClick(View v) {
		// Only the security icon is handled here; every other click goes to the base class.
		if (v.getId() == R.id.imageSecurity) {
			settingSecurity();
		} else {
			super.onClick(v);
		}
	}
	
	protected  void  settingSecurity(){
		Intent intent = new Intent(MarketingActivity.this, SecurityActivity.class);
		startActivity(intent);

	}
	
    protected boolean  checkSecurity( ) {
		// Both values must be non-empty; a missing id and a missing key give the same tip.
		if ("".equals(mParterId)){
			super.showTip(R.string.pleasesettingsecurity);
			return false;		
		}else if ("".equals(mSecurityKey)){
			super.showTip(R.string.pleasesettingsecurity);
			return false;		
		}else{
			return true;
		}
	 }	
	
    protected boolean  checkPrevoiusOpeation(  ) {
    	// Returns true only when no download is running; otherwise it shows a wait tip and the
    	// caller stops.
    	boolean result = !this.mInProgress;
    	if (!result) {
    		super.showTip(R.string.waitforpreviousoperation);
    	}
		return result;
	} 
	 
	 
	private   int  getPageIndex(){
		// Any text that does not parse after trimming, including an empty field, yields 0, which
		// checkPara rejects. For example, " 3 " gives 3 and "abc" gives 0.
		int   result=0;
		EditText      edtPageIndex = (EditText) this.findViewById(R.id.downloadpageindex);
		String pageIndexString = edtPageIndex.getText().toString();
		try {
			result = Integer.parseInt(pageIndexString.trim());
			return result; 
		} catch (Exception e) {
			return result;
		}
	}
	 
	/**
	 * Parses the page size field the same way as getPageIndex: text that does not parse gives 0.
	 */
	private   int  getPageSize(){
		int   result=0;
		EditText      edtCount = (EditText) this.findViewById(R.id.downloadcount);
		String  sPagaSize= edtCount.getText().toString();
		try {
			result = Integer.parseInt(sPagaSize.trim());
			return result; 
		} catch (Exception e) {
			return result;
		}
	}
	
	
    private void  initCheckRepeated( ) {
    	
    	// Restores the switch from the saved flag, which defaults to false; later toggles change
    	// only mCheckRepeated until SaveDownloadCount stores it.
    	SharedPreferences pref =  getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
		mCheckRepeated = pref.getBoolean(CHECKREPEATED, false);	  
		
	    SwitchView switchViewCheck= (SwitchView) findViewById(R.id.switchviewCheck);  
	    switchViewCheck.setSwitchStatus(mCheckRepeated);
	    switchViewCheck.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
			
			@Override
			public void onSwitchChanged(boolean open) {
				mCheckRepeated= open;
			}
		});
	} 	
	
    /**
     * When true, ProccessMarketingItem looks for an existing contact by number before adding one.
     */
    private   boolean  checkRepeated(){
		return  mCheckRepeated;
    }
	 
    protected boolean  checkPara(  ) {
    	    	
    	 int   pageSize=  getPageSize();
    	 int   pageIndex= getPageIndex();
    	 // The page size is tested first, so when both fields are 0 only the page-size tip
    	 // appears.
    	 if (pageSize <=0){
    		super.showTip(R.string.inputpagesize);
    		return false;
    	 }else if (pageIndex <=0){
     		super.showTip(R.string.inputpageindex);    		 
    		return false;
    	 }else{
    		return true;
    	}
    }
	 
    /**
     * Stores page size and page index as strings, matching how LoadSettings reads them back with
     * Integer.parseInt, and stores the switch flag; each value is committed separately. The values
     * come from getPageSize and getPageIndex, so text that does not parse is saved as 0.
     */
    protected void SaveDownloadCount( ) {
		SharedPreferences settings = getSharedPreferences(SETTING_INFOS,
				MODE_PRIVATE);
		
		int pagesize= getPageSize();
		String value=String.valueOf(pagesize);
		settings.edit().putString(DOWNLOADCOUNT, value).commit();	
		mDownloadCount=    pagesize;
		
		int page=getPageIndex();
		String valuePage=String.valueOf(page);
		settings.edit().putString(DOWNLOADPAGEINDEX, valuePage).commit();
		mDownloadPageIndex=    page;
		
		boolean checkRepeated=   checkRepeated();
		settings.edit().putBoolean(CHECKREPEATED, checkRepeated).commit();
		
	}   
    
	/**
	 * Re-reads the page size field on every call and refreshes mDownloadCount, so a request uses
	 * the text shown when it is built.
	 */
	protected  int  GetDownloadCount( ) {
		int   pagesize= getPageSize();
		mDownloadCount=  pagesize;
		return mDownloadCount;
	}   
	
	/**
	 * Re-reads the page index field in the same way and refreshes mDownloadPageIndex.
	 */
	protected  int  GetDownloadPageIndex( ) {
		int   pageIndex= getPageIndex();
		mDownloadPageIndex=  pageIndex;
		return mDownloadPageIndex;
	}	

	
 	protected void LoadSecuritySetting( ) {
		SharedPreferences settings = getSharedPreferences(SETTING_INFOS,
			MODE_PRIVATE);
		
		// The PARTNER_ID and SECURITY_CODE keys default to empty strings, which checkSecurity
		// treats as not configured.
		mParterId=settings.getString("PARTNER_ID", "");
		mSecurityKey = settings.getString("SECURITY_CODE", "");	
 	}
 	
    protected void LoadSettings( ) {
		SharedPreferences settings = getSharedPreferences(SETTING_INFOS,
				MODE_PRIVATE);
		   
		LoadSecuritySetting();
	
		// When a count was saved earlier, it is parsed into mDownloadCount and shown; otherwise
		// the field shows the current default.
		String  sCount= settings.getString(DOWNLOADCOUNT, "");
		EditText   editTextPagesize = (EditText) this.findViewById(R.id.downloadcount);
		if ("" != sCount) {
			mDownloadCount = Integer.parseInt(sCount);
			editTextPagesize.setText(sCount);
		} else { 
			editTextPagesize.setText(String.valueOf(mDownloadCount));
		}
		
		// The page index is restored in the same way; its default is mDownloadPageIndex.
		String  sPageIndex= settings.getString(DOWNLOADPAGEINDEX, "");
		EditText   editTextPageIndex = (EditText) this.findViewById(R.id.downloadpageindex);
		if ("" != sPageIndex) {
			mDownloadPageIndex = Integer.parseInt(sPageIndex);
			editTextPageIndex.setText(sPageIndex);
		} else { 
			editTextPageIndex.setText(String.valueOf(mDownloadPageIndex));
		}		
		// Must run after the layout is set, since it looks up the switch view.
		initCheckRepeated();

	}
 	    
	  /**
	   * Saves the page settings, then starts the marketing request, turning any exception into
	   * status text posted to mHandler.
	   */
	  Runnable  runnableDownLoadMarketing= new  Runnable()  {                //使用Runnable 接口
	        @Override
	        public void run() {
				SaveDownloadCount();
			    try {
			    	DownloadMarktingParent();
				} catch (ClientProtocolException e) {
					mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
				} catch (JSONException e) {
					mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
					e.printStackTrace();
				} catch (InterruptedException e) {
					mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
					e.printStackTrace();
				}catch (IllegalArgumentException e) {
					mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
				}catch(Exception  e){
					mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			    }	
	        }
	    };
	    
	    
	 	/**
	 	 * Runnable that processes one seller response on a worker thread; setResponse must be
	 	 * called before the thread starts. mInProgress is cleared when ProcessSellers returns or
	 	 * throws a JSON or interrupt exception, which frees the buttons and the back key.
	 	 */
	 	public   class  MyProcessSellerThread  implements  Runnable{
	 		byte[]    response;
	 		
	 		public  void  setResponse(byte[]   response){
				this.response = response;	 			
	 		}
	 		
			@Override
			public void run() {
			    try {
			    	 ProcessSellers(response);
				} catch (JSONException e) {
					mInProgress=false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					mInProgress=false;
					e.printStackTrace();
				}			    	
				mInProgress=false;
			}
	 	}
	 	
	 	/**
	 	 * Same pattern as MyProcessSellerThread, feeding the order response to ProcessOrders.
	 	 */
	 	public   class  MyProcessOrderThread  implements  Runnable{
	 		byte[]          response;
	 		
	 		public  void  setResponse(byte[]   response){
				this.response = response;	 			
	 		}	 		
	 		
			@Override
			public void run() {				
			    try {
			    	ProcessOrders(response);
				} catch (JSONException e) {
					mInProgress=false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					mInProgress=false;
					e.printStackTrace();
				}			    	
				mInProgress=false;
			}
	    };
	    
	    
	 	/**
	 	 * Same pattern for the marketing response, feeding it to ProcessMarketing.
	 	 */
	 	public   class  MyProcessMarkeintThread  implements  Runnable{
	 		private   String   name;
	 		byte[]    response;	
	 		
	 		
	 		public  void  setName(String    name){
	 			this.name= name;
	 		}	 	
	 		
	 		public  void  setResponse(byte[]   response){
				this.response = response;	 			
	 		}
	 		

			@Override
			public void run() {
			    try {
			    	ProcessMarketing(response);
				} catch (JSONException  e) {
					mInProgress=false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					mInProgress=false;
					e.printStackTrace();
				}			    	
				mInProgress=false;
			}
	 	}
	    
	    
	 	
	    /**
	     * Replaces the status line with the message prefixed by the local time, for example
	     * 14:05:09 followed by the text. It changes a view, so code on worker threads reaches it
	     * through mHandler.
	     */
	    protected void   ShowDownloadStatus(String Body ) {
		    TextView  downloadstaus=(TextView)findViewById(R.id.download_status);	    
		    SimpleDateFormat formatter; 
		    formatter = new SimpleDateFormat ("HH:mm:ss");
		    java.util.Date date = new java.util.Date(System.currentTimeMillis());
		    String  timestampString= formatter.format(date);
		    downloadstaus.setText(timestampString+" "+Body);
	    } 
	    
	    
	    protected void DownloadSellersOnClick() throws ClientProtocolException, IOException, JSONException, InterruptedException, IllegalArgumentException  {
	    	
	    	// Status goes through mHandler even here on the UI thread, so it is shown once the
	    	// current click handling returns.
	    	mHandler.obtainMessage(MESSAGE_DOWNLOAD, "开始下载老师信息").sendToTarget();
	    	
	    	// The URL carries the key after Security.md5, not the stored key; page size and index
	    	// are read fresh from the fields.
	    	String  securitykey= Security.md5(mSecurityKey );
	    	String url=String.format("%s/http/my?command=%d&partnerid=%s&securitykey=%s&pageSize=%d&page=%d", super.getHostIp(), Define.Command.DownloadSellerInfo.getCode(),
	    			    	  this.mParterId, securitykey , GetDownloadCount( ),  GetDownloadPageIndex( ));

			// Create AsyncHttpClient instance
			AsyncHttpClient httpClient = super.initAsyncHttpClient(this);
			super.addLanguageParameter(httpClient);

			RequestParams params = new RequestParams();
			super.addAuthPara(params);
	    	
			// The callback only hands the bytes to a new worker thread: ProcessSellers sleeps
			// between records and writes contacts, and that must not block the thread running this
			// callback.
			httpClient.get(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					MyProcessSellerThread   myProcessSellers= new MyProcessSellerThread();
					myProcessSellers.setResponse(response);
					mThread =new Thread(myProcessSellers);
					mThread.start();
				}

				// On a network or HTTP error, the status is shown directly and mInProgress is
				// cleared so the user can retry; no worker thread is started.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					String message = getResources().getString(R.string.error_network_problem);
					ShowDownloadStatus(message);
					mInProgress = false;
				}

				public void onStart() {
					// called before request is started
				}

			});
		
	    }	    
	
	
	    /**
	     * Sends the same request as DownloadSellersOnClick but with the order command;
	     * ProcessOrders handles the response on a worker thread.
	     */
	    protected void DownloadOrdersOnClick() throws ClientProtocolException, IOException, JSONException, InterruptedException, IllegalArgumentException  {
	    	
	    	mHandler.obtainMessage(MESSAGE_DOWNLOAD, "开始下载客户信息").sendToTarget();
    	
			AsyncHttpClient httpClient = super.initAsyncHttpClient(this);
			super.addLanguageParameter(httpClient);

			String securitykey = Security.md5(mSecurityKey);
			String url = String.format(
					"%s/http/my?command=%d&partnerid=%s&securitykey=%s&pageSize=%d&page=%d",
					super.getHostIp(), Define.Command.DownloadOrderInfo.getCode(), mParterId,
					securitykey, GetDownloadCount(), GetDownloadPageIndex());

			RequestParams params = new RequestParams();
			super.addAuthPara(params);

			httpClient.get(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					MyProcessOrderThread   myProcessOrders= new MyProcessOrderThread();
					myProcessOrders.setResponse(response);
					mThread =new Thread(myProcessOrders);
					mThread.start();

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					String message = getResources().getString(R.string.error_network_problem);
					ShowDownloadStatus(message);
					mInProgress = false;
				}

				public void onStart() {
					// called before request is started
				}

			}); 
	
	    }  
	    
	    
	    /**
	     * Holds one record as it will be written to a contact. Every field starts as an empty
	     * string so that AddContact and updateContact can call equals without null checks; target
	     * takes ToSeller, ToOrder or ToMarkeing.
	     */
	    public class  ContactInfo{
	    	String         sellerCode= "";
	    	String         orderCode= "";
	    	String         name="";
	    	String         mobile="";
	    	String         phone="";
	    	String         location="";	    	
	    	String         qq="";
	    	String         weChat="";
	    	String         thumbnailDownloadPath="";	    	
	    	String         photoMd5="";
	    	/**
	    	 * 目前的图片地址MD5
	    	 */
	    	String   exsitPhotoMd5="";
	    	
	    	/**
	    	 * Stays at ToSeller's value of 1 unless the caller sets it.
	    	 */
	    	int            target= 1;
	    }
	    
	    

	    
	 	/**
	 	 * Runs on a worker thread. A resultId of 0 means success: list holds this page's records,
	 	 * and recordCount and totalCount feed the progress text. A missing key makes getString
	 	 * throw JSONException, which ends the whole run; any other resultId shows resultDesc
	 	 * instead.
	 	 */
	 	private void  ProcessSellers(byte[]    ResponseBody)   throws JSONException, InterruptedException{
			int          recordCount,totalCount, count;
			String       Body;
			Body = new String(ResponseBody);
			JSONObject jsonObject = new JSONObject(Body);
			int  resultId =  jsonObject.getInt("resultId");
			if (resultId==0){
			   JSONArray        data_array = (JSONArray)jsonObject.get("list");  
			   count = data_array.length();
			   recordCount= jsonObject.getInt("recordCount");
			   totalCount= jsonObject.getInt("totalCount");
			   
			   String  content= String.format("[%d]项信息被获取到。",  count);
			   mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
			   for (int i=0; i< data_array.length(); i ++)  {
				   JSONObject  obj = (JSONObject)data_array.opt(i);  			   
				   String   sellerCode= obj.getString("sellerCode");
				   String   mobile= obj.getString("mobile");
				   String   phone= obj.getString("phone");
				   String   name= obj.getString("name");
				   String   location=  obj.getString("location");
				   
				   String   QQ=  obj.getString("qq");
				   String   weChat= obj.getString("weChat");		
				   String   thumbnailDownloadPath= obj.getString("urlThumbnail");
				   String   photoMd5= obj.getString("md5");
				   
				   
				   // getString turns a JSON null into the text null, so the isNull test is what
				   // maps such values to an empty string; name and location are used as they come.
				   if ( mobile== null || obj.isNull("mobile")){
					   mobile="";
				   }
				   if ( phone== null || obj.isNull("phone")){
					   phone="";
				   }
				   if ( QQ== null || obj.isNull("qq")){
					   QQ="";
				   }   
				   if ( weChat== null || obj.isNull("weChat")){
					   weChat="";
				   }
				   if ( sellerCode== null || obj.isNull("sellerCode")){
					   sellerCode="";
				   }
				   if ( thumbnailDownloadPath== null || obj.isNull("urlThumbnail")){
					   thumbnailDownloadPath="";
				   }				   
				   if ( photoMd5== null || obj.isNull("md5")){
					   photoMd5="";
				   }	

				   
				   // Looks for an existing raw contact by mobile number first, then by work phone;
				   // an empty id means none matched.
				   String   id= findContactIdByNumber(mobile, phone);
				   ContactInfo        contactInfo= new ContactInfo();
				   contactInfo.target= ToSeller;
				   contactInfo.sellerCode= sellerCode;
				   // With no mobile number, the work phone also becomes the contact's mobile
				   // entry.
				   if (mobile.equals("")==false){
					  contactInfo.mobile= mobile;
				   }else{
					  contactInfo.mobile= phone;
				   }
				   // The seller code is appended to the name: name Li and code S001 give LiS001.
				   contactInfo.name=  name+ sellerCode;
				   contactInfo.phone= phone;

				   contactInfo.location= location;
				   contactInfo.qq= QQ;
				   contactInfo.weChat= weChat;	
				   contactInfo.thumbnailDownloadPath= thumbnailDownloadPath;
				   contactInfo.photoMd5= photoMd5;
				   
				   if ( id.equals("") ){
					   AddContact(contactInfo);
					   content= String.format("[%d/%d/%d老师]%s,%s已被添加到手机联系人中" , i+1, count,totalCount,  name, contactInfo.mobile);
				   }else{
					 // For an existing contact, the stored photo hash is read first so that
					 // updateContact can compare it with the new hash before touching the photo.
					 String   hash= getContactFieldValueOfCustomIm(id);					  
					 contactInfo.exsitPhotoMd5=  hash;
					 updateContact(id, contactInfo);
					 content= String.format("[%d/%d/%d老师]%s,%s已更新" , i+1, count, recordCount, name, contactInfo.mobile);
				   }
				   
				   
				   mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
				   Log.v(TAG, content);	
				   // Pauses for CONTACT_OP_INTERVAL between records but not after index
				   // recordCount - 1: with a recordCount of 3 it sleeps after i = 0 and i = 1. An
				   // interrupt from preFinished throws out of the sleep and stops the loop.
				   if (i!= recordCount -1){
					   Thread.sleep(CONTACT_OP_INTERVAL);
				   }
				   
			   }

			content= String.format("完毕,[%d]项老师已更新或增加。",  count);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
			}else{
				 // On failure, the server's resultDesc is shown as the status.
				 CharSequence  head = (CharSequence) jsonObject.get("resultDesc");           
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, head.toString()).sendToTarget();
			}			
	    }
	 	
	    
	 	/**
	 	 * Same flow as ProcessSellers for order records, without photo data and without the
	 	 * fallback from mobile to phone.
	 	 */
	 	private void  ProcessOrders(byte[]    ResponseBody)   throws JSONException, InterruptedException{
			int           recordCount, totalCount;
			String       Body;
			Body = new String(ResponseBody);
			JSONObject jsonObject = new JSONObject(Body);
			int  resultId =  jsonObject.getInt("resultId");
			if (resultId==0){
				recordCount = jsonObject.getInt("recordCount");
				totalCount= jsonObject.getInt("totalCount");
				JSONArray   list = (JSONArray)jsonObject.get("list");

				
				for (int i=0; i< list.length(); i ++)  {
					JSONObject  obj = (JSONObject)list.opt(i);
					String  mobile =   obj.getString("mobile");
					String  phone  =   obj.getString("phone");
					String  name =     obj.getString("name");
					String  location=  obj.getString("location");
					String  subjectName=obj.getString("subjectName");
					String  QQ=  obj.getString("qq");
					String  wechat= obj.getString("weChat");
					if (mobile==null || obj.isNull("mobile"))
						mobile="";
					if (phone==null || obj.isNull("phone"))
						phone="";
					if (QQ==null || obj.isNull("qq"))
						QQ="";
					if (wechat==null || obj.isNull("weChat"))
						wechat="";
					String  id= findContactIdByNumber(mobile, phone);
					
					ContactInfo   info= new ContactInfo();
					info.target=ToOrder;
					// The display name joins name, subject and location with underscores: Wang,
					// Math and East give Wang_Math_East.
					info.name= name+"_"+subjectName+"_"+location;
					info.mobile= mobile;
					info.phone=  phone;
					info.location= location;
					info.qq=       QQ;
					info.weChat= wechat;
					
					String   content;
					if (id.equals("")){
						  AddContact(info);
						 content= String.format("[%d/%d/%d客户]%s,%s已添加手机联系人中" , i+1, recordCount,totalCount,name, mobile);
					}else{
							  updateContact(id, info);
					    content= String.format("[%d/%d/%d客户]%s,%s已更新" , i+1, recordCount,totalCount,name, mobile);
					}
					 mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
					 // Same pause rule as in ProcessSellers.
					 if (i!= recordCount -1){
						   Thread.sleep(CONTACT_OP_INTERVAL);
					}
						
				}
				
				 String content= String.format("完毕,[%d]项客户已更新或增加。",  recordCount);
				 mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
			}else{
				 CharSequence  head = (CharSequence) jsonObject.get("resultDesc");           
				 mHandler.obtainMessage(MESSAGE_DOWNLOAD, head.toString()).sendToTarget();
			}			
	    }	    
	   
	    
	   /**
	    * Unlike the other two downloads, this one sends the command, the page size (as count) and
	    * the page through RequestParams, on a URL built by appendCommonUrlPara, and does not use
	    * the partner id or key. ProcessMarketing handles the response on a new worker thread.
	    */
	   protected  void DownloadMarktingParent() throws ClientProtocolException, IOException, JSONException, InterruptedException, IllegalArgumentException {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD,"开始下载营销(家长)信息").sendToTarget();
			int   pageSize= GetDownloadCount( );
			int   pageIndex=GetDownloadPageIndex( );
			
			AsyncHttpClient httpClient = super.initAsyncHttpClient(this);
			super.addLanguageParameter(httpClient);
			String  url= super.getHostIp();
			url=String.format("%s/http/my", url);
			url=super.appendCommonUrlPara(url);
			RequestParams  params= new RequestParams();
			params.put("command",	"getmarktingparentinfolist");			
			super.addAuthPara(params);
			params.put("count",	pageSize);
			params.put("page",	pageIndex);
			

			httpClient.get(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					MyProcessMarkeintThread   myProcessMarketint= new MyProcessMarkeintThread();
					myProcessMarketint.setResponse(response);
					mThread =new Thread(myProcessMarketint);
					mThread.start();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					String message = getResources().getString(R.string.error_network_problem);
					ShowDownloadStatus(message);
					mInProgress = false;
				}

				public void onStart() {
					// called before request is started
				}

			});
		
		    }	    	   
	   
	   
	    
	    /**
	     * Each record can carry two numbers, mobileOne and mobileTwo, each with a WeChat name.
	     * Every non-empty number gets its own contact operation and status line, so one record may
	     * produce 0, 1 or 2 contacts. Progress uses recordCount as the total.
	     */
	    private  void  ProcessMarketing(byte[]    ResponseBody)   throws JSONException, InterruptedException{
			String       Body;
			Body = new String(ResponseBody);
			JSONObject jsonObject = new JSONObject(Body);
			int  resultId =  jsonObject.getInt("resultId");
			if (resultId==0){
			   int  count = jsonObject.getInt("recordCount");
			   JSONArray        dataArray = (JSONArray)jsonObject.get("list");  			   
			   for (int i=0; i< dataArray.length(); i ++)  {
				   JSONObject  obj = (JSONObject)dataArray.opt(i);   
				   String  name=       obj.getString("name");
				   String  phoneOne=    obj.getString("mobileOne");
				   String  weChatOne=   obj.getString("weChatNameOne");
				   
				   String  phoneTwo=   obj.getString("mobileTwo");
				   String  weChatTwo=   obj.getString("weChatNameTwo");	

				   if ( phoneOne== null || obj.isNull("mobileOne")){
					   phoneOne="";
				   }
				   
				   int     result= 0;
				   
				   if  ( phoneOne.equals("") == false ){
					   result= ProccessMarketingItem(phoneOne, weChatOne);
					   notifyMarketingLog( result, name, phoneOne, i, count);
				   }
				   
				   if ( phoneTwo== null || obj.isNull("mobileTwo")){
					   phoneTwo="";
				   }
				   
				   if  ( phoneTwo.equals("") == false ){
					   result= ProccessMarketingItem(phoneTwo, weChatTwo);
					   notifyMarketingLog( result, name, phoneTwo, i, count);
				   }
				         
						 // Sleeps once per record rather than once per number, and skips the sleep
						 // after index count - 1.
						 if (i!= count -1){
							   Thread.sleep(CONTACT_OP_INTERVAL);
						 }
				   
			   }
			   
			    String content= String.format("完毕,[%d]项营销数据已更新或增加。",  count);
			    mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
				
			}else{
				 CharSequence  head = (CharSequence) jsonObject.get("resultDesc");           
				 mHandler.obtainMessage(MESSAGE_DOWNLOAD, head.toString()).sendToTarget();
			}			
	    }	    
	    
	    
	    /**
	     * A result of 1 from ProccessMarketingItem is reported as added; any other value is
	     * reported as updated. i is zero-based, so the first line shows 1.
	     */
	    private void  notifyMarketingLog(int result, String name, String phone,int  i, int  totalCount){
			   String   content="";
			   
	           if (1==result){
				   content= String.format("[%d/%d营销]%s,%s已添加。" , i+1, totalCount, name, phone);
	           }else{
				   content= String.format("[%d/%d营销]%s,%s已更新。" , i+1, totalCount, name, phone);	        	   
	           }
	           
	           mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
	    }
	    
	    
	    /**
	     * Builds a contact named after the WeChat name, with only a mobile number. The duplicate
	     * search runs only when the switch is on; with it off, id stays empty and every number is
	     * added as a new contact, even if one already exists. Returns 1 when the contact is added
	     * and 2 when it is updated.
	     */
	    private  int   ProccessMarketingItem( String phone, String wechatName){
			   String  id= "";
			   ContactInfo        contactInfo= new ContactInfo();
			   contactInfo.target= ToMarkeing;
			   contactInfo.name= wechatName;
			   contactInfo.mobile=  phone;
			   contactInfo.phone="";
			   
			   if (checkRepeated()==true){
						id= findContactIdByNumber(phone, "");  
			   }			   							   
	           if (id.equals("")){
					   AddContact(contactInfo);
				       return  1;
	           }else{
					  updateContact(id, contactInfo);
				      return 2;
	           }    
	           
	    }
	    
	    
	    /**
	     * Scans every contact and runs one phone query per contact until a stored number equals
	     * mobile or phone exactly. Returns that contact id, or an empty string when nothing
	     * matches, so the cost grows with the number of contacts. It returns a contact id, not the
	     * raw contact id that findContactIdByNumber gives.
	     */
	    public  String     GetContactId2(String mobile, String phone) {
	  	      String  id="";
	     	  ContentResolver resolver = this.getBaseContext().getContentResolver();
		      Cursor cursor = resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);
		      while (cursor.moveToNext()) {
		             String contactId = cursor.getString(cursor.getColumnIndex("_id"));
		             String userName = cursor.getString(cursor.getColumnIndex("display_name"));
		             boolean  found=false;
		             Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id" + " = " + contactId, null, null); 
		                 while (phones.moveToNext()) { 
		                    String strPhoneNumber = phones.getString(phones.getColumnIndex("data1"));
		                    // Empty stored numbers are skipped, so an empty mobile or phone
		                    // argument cannot match them.
		                    if ("".equals(strPhoneNumber ) == false ){
		                        if (strPhoneNumber.equals(mobile) || strPhoneNumber.equals(phone)){
		                        	 id= contactId;
		                        	 found=true;
		                        	 break;
		                        }
		                    }
		                 } 
		             phones.close();
		             if (true==found)
		          	    break;  
		             
		      }  
		      cursor.close();  
	    	  return id;
	    }
	    
	    
		/**
		 * Returns a raw contact id, which is what updateContact and getContactFieldValueOfCustomIm
		 * expect. Matching compares exact text: mobile only against mobile-type rows and phone
		 * only against work-type rows, and phone is tried only when mobile found nothing. With
		 * several matches, the lowest raw contact id wins because of the sort order. Two empty
		 * inputs give an empty string.
		 */
		public String findContactIdByNumber(String  mobile, String  phone){	
			String   id= "";
			boolean  found=false;
			Cursor  cursor;
			
			if (mobile.equals("") == false ){				
				String where = CommonDataKinds.Phone.MIMETYPE + " = ? AND " + CommonDataKinds.Phone.TYPE + " = ? AND " +  CommonDataKinds.Phone.NUMBER + " = ?";	
				 
			    String[] params = new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE)
			    		                           , mobile };	 
			    cursor = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, 
			    		new String[] { CommonDataKinds.Phone.RAW_CONTACT_ID, CommonDataKinds.Phone.NUMBER }, 
			    		where, 
	                    params, 
	                    CommonDataKinds.Phone.RAW_CONTACT_ID); 
			    if (cursor != null && cursor.moveToFirst()) {	
					  id= cursor.getString(0);
					  Log.v("contactid",id);
					  found=true;
				}
			    cursor.close();
			}	
			  
			if (false== found){
				  if (phone.equals("") == false ){
					String where = CommonDataKinds.Phone.MIMETYPE + " = ? AND " + CommonDataKinds.Phone.TYPE + " = ? AND " +  CommonDataKinds.Phone.NUMBER + " = ?";	
					 
				    String[] params = new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_WORK)
				    		                           , phone };	 
				    cursor = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, 
				    		new String[] { CommonDataKinds.Phone.RAW_CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME,
				    		CommonDataKinds.Phone.NUMBER }, 
		                    where, 
		                    params, 
		                    CommonDataKinds.Phone.RAW_CONTACT_ID); 				    
				    if (cursor != null && cursor.moveToFirst()) {	
						  id= cursor.getString(0);
						  Log.v("contactid",id);
					}				    
				    cursor.close();
				  }	
			 }    
		   return id;
		}	    	    
	    
		
		/**
		 * Inserting an empty RawContacts row yields the new raw contact id, and ContactUtil then
		 * adds one data row per non-empty field. Empty fields are skipped here, whereas
		 * updateContact passes every field to ContactUtil even when it is empty.
		 */
		public   void  AddContact( ContactInfo  info ) {
			ContentValues values = new ContentValues();
			Uri rawContactUri = getBaseContext().getContentResolver().insert(RawContacts.CONTENT_URI, values);
			long rawContactId = ContentUris.parseId(rawContactUri);
			
			String   rawId= String.valueOf(rawContactId);
			
			 String  name= info.name;
       	     if (name.equals("")==false)
    		    ContactUtil.insertGivenName(this, rawId, name);
      
			
			 String  mobile= info.mobile;
       	     if (mobile.equals("")==false)
    		    ContactUtil.insertMobile(this, rawId, mobile);
       	     
       	     
			 String phone=  info.phone;
       	     if (phone.equals("")==false)				
    			ContactUtil.insertPhone(this, rawId, phone);
       	     
       	     
       	     
       	   // QQ and WeChat are written only for seller and order records.
       	   if  (ToSeller  == info.target || ToOrder== info.target ){
				 String wechat= info.weChat;
				 
	       	     if (wechat.equals("")==false)				
	    			ContactUtil.insertWeChat(this, rawId, wechat);
	       	     
	       	     
				 String  qq= info.qq;
	       	     if (qq.equals("")==false)				
	    			ContactUtil.insertQq(this, rawId, qq);       	   
       	   }
		  	  
			
          // The photo hash and thumbnail are written only for sellers, and only while mEnablePhoto
          // is set.
          if (mEnablePhoto){
       	     if (ToSeller  == info.target){	   

       	    	String  photoMd5= info.photoMd5;
       	        if (photoMd5.equals("")==false)				
       				ContactUtil.insertMyIm(this, rawId, photoMd5);       	
       				
       				
           	    String  photoPath= info.thumbnailDownloadPath;   
           	    if  (photoPath.equals("")==false)			
          		   ContactUtil.insertPhoto(this, rawId, photoPath);
       				
       	     }
          }		
          
	   }
		
		
		/**
		 * Reads back the custom IM row for this raw contact whose label and custom protocol are
		 * both MyIm. Phone.NUMBER and the IM data share the data1 column, so result holds that
		 * row's value; with several rows the last one wins, and no row gives an empty string.
		 */
		private String getContactFieldValueOfCustomIm(String rawId) {
	        String CONTENT_ITEM_TYPE_CUSTOM_IM = "vnd.android.cursor.item/im";
	        String CUSTOM_IM_LABEL = "MyIm";
			final String selectionClause = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
					ContactsContract.Data.MIMETYPE + " = ? AND " +
					ContactsContract.CommonDataKinds.Im.TYPE + " = ? AND " +
					ContactsContract.CommonDataKinds.Im.LABEL + " = ? AND " +
					ContactsContract.CommonDataKinds.Im.PROTOCOL + " = ? AND " +
					ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + " = ?";
			final String[] selectionArgs = {
					rawId,
					CONTENT_ITEM_TYPE_CUSTOM_IM,
					String.valueOf(ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM),
					CUSTOM_IM_LABEL,
					String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM),
					CUSTOM_IM_LABEL};
			Cursor cursor=getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,selectionClause, selectionArgs, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
			String  result="";
			if (cursor != null) {
				while (cursor.moveToNext()) {
		            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
		            result = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		            Log.v("DISPLAY NAME", name);
				}
			}
			cursor.close();
			return result;
		}
		
		
		private String getContactFieldValue(String rawId) {

			final String selectionClause = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
					ContactsContract.Data.MIMETYPE + " = ? AND " +
					ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " +
					ContactsContract.CommonDataKinds.Phone.LABEL + " = ?";
			final String[] selectionArgs = {
					rawId,
					Phone.CONTENT_ITEM_TYPE,
					String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM),
			        CustomPhotoMd5};
			
			Cursor cursor=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selectionClause, selectionArgs, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);

			String  result="";
			while (cursor.moveToNext()) {
	            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
	            result = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
	            Log.v("DISPLAY NAME", name);
			}
			return result;
		}			    
		
		
	   /**
	    * Rows that already exist are changed through update operations collected in ops and
	    * applied in one batch at the end, while missing rows are inserted at once through
	    * ContactUtil. Every field is passed, even when empty.
	    */
	   private void updateContact(String rawId, ContactInfo  info) {
		  ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		    
		 String  name= info.name;
	       	if (ContactUtil.exsitGivenName(this, rawId)==true  ){
	       		  ContactUtil.updateGivenName(rawId, name, ops);
	       	}else{
	       		ContactUtil.insertGivenName(this, rawId, name);
	       	}
	       	
	       	String  mobile=  info.mobile;
	       	if (ContactUtil.exsitMobile(this, rawId)==true  ){
	       		   ContactUtil.updateMobile(rawId, mobile, ops);
	       	}else{
	    		   ContactUtil.insertMobile(this, rawId, mobile);
			}
	       	
			String  phone= info.phone;
	       	if (ContactUtil.exsitPhone(this, rawId)==true  ){
	       		   ContactUtil.updatePhone(rawId, phone, ops);
	       	}else{
	    		   ContactUtil.insertPhone(this, rawId, phone);
	       	}   
	       	
	  	  // As in AddContact, QQ and WeChat are written only for seller and order records.
	  	  if  (ToSeller  == info.target || ToOrder== info.target ){
	       		String  qq= info.qq; 
		       	if (ContactUtil.exsitQq(this, rawId)==true  ){
		       		   ContactUtil.updateQq(rawId, qq, ops);
		       	}else{
		    		   ContactUtil.insertQq(this, rawId, qq);
		       	}   
	       		
	       		String  wechat= info.weChat;
		       	if (ContactUtil.exsitWeChat(this, rawId)==true  ){
		       		   ContactUtil.updateWeChat(rawId, wechat, ops);
		       	}else{
		    		   ContactUtil.insertWeChat(this, rawId, wechat);
		       	}   
	  	   }
	  	  

       if (mEnablePhoto){
	  	  if  (ToSeller  == info.target  ){
	       		String  photoMd5= info.photoMd5;
		       	if (ContactUtil.exsitMyIm(this, rawId)==true  ){
		       		   ContactUtil.updateMyIm(rawId, photoMd5, ops);
		       	}else{
		    		   ContactUtil.insertMyIm(this, rawId, photoMd5);
		       	}   
		       	
		       	String  photoMd5Local= info.photoMd5;
		       	// Photo work needs both the new hash and the thumbnail path, and a contact without
		       	// a photo gets one inserted. The hash comparison ignores case, so ABC1 and abc1
		       	// count as equal.
		       	if (photoMd5Local.equals("")==false && info.thumbnailDownloadPath.equals("")==false){
		       		String  photoPath= info.thumbnailDownloadPath;
		       		if (ContactUtil.exsitPhoto( this,  rawId)){
		       			// 头像MD5有变化时才替换头像
		       			if (photoMd5Local.equalsIgnoreCase(info.exsitPhotoMd5)==false){
		       				ContactUtil.updatePhoto(this, rawId, photoPath, ops);
		       			}
		       		}else{
		       			ContactUtil.insertPhoto(this, rawId, photoPath);
		       		}
		       	}
	  	    }
          }
	       	
	       	
	       	// A failed batch is reported as a status line naming the contact; the inserts already
	       	// made above stay in place.
	       	try {
	       		getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			}
	       	catch (Exception e) {
				String  content= String.format("\ufffd\ufffd\ufffd\ufffd%s %s\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3", info.name, info.mobile);
			    mHandler.obtainMessage(MESSAGE_DOWNLOAD, content).sendToTarget();
			}
		
	    }
	   
	   
	   
	/**
	 * PhoneLookup matches normalised numbers, so unlike findContactIdByNumber a different formatting of
	 * the same number can still match.
	 */
	public boolean contactExists( String number ) {

		Context  context= this.getBaseContext();
        // Uri.encode stops characters such as + or # in the number from breaking the lookup path.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            // Any row at all means at least one contact matches.
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }	    
	   
  
	@Override
	protected boolean processBack(){
		// While a download runs, back shows a notice and the screen stays open; returning true
		// marks the back event as handled either way.
		if (this.mInProgress){
	 	    String   content= (String) getResources().getText(R.string.operationnotend);	
    		showAlertDialog(this , content, 0);
		}else{
			this.finish();
		}
		return true;
	}
	

	@Override
	protected void preFinished(  ){
		if (this.mInProgress){		
			// Interrupting makes the worker's next Thread.sleep throw InterruptedException, which
			// ends the record loop.
			this.mThread.interrupt();
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode , KeyEvent event) {
    	// Only the first back press is intercepted, in line with processBack; any other key, or a
    	// repeated back, returns false without reaching the base class.
    	if(keyCode == KeyEvent.KEYCODE_BACK
    			&& event.getRepeatCount() == 0)
    	{
    	    if (this.mInProgress){
		 	    String   content= (String) getResources().getText(R.string.operationnotend);	
	    		showAlertDialog(this , content, 0);
    		}else{
    			return super.onKeyDown(keyCode, event);
    		}
    	}
    	return false;
    }

	@Override
	public void onRequestPermissionsResult(int requstCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requstCode, permissions, grantResults);
		// Proceeds when the first grant result is granted. The page and security checks passed
		// before the permission request, so the download starts at once, with the same bookkeeping
		// as the click handlers.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			CommonUtils.hideSoftInput(MarketingActivity.this);
			mInProgress = true;
			SaveDownloadCount();
			switch (requstCode) {
				case PermissionUtils.mDownloadSellersRequestCode:
					try {
						DownloadSellersOnClick();
					} catch (Exception e) {
						e.printStackTrace();
						mInProgress = false;
					}
					break;
				case PermissionUtils.mDownloadOrdersRequestCode:
					try {
						DownloadOrdersOnClick();
					} catch (Exception e) {
						e.printStackTrace();
						mInProgress = false;
					}
					break;
				case PermissionUtils.mDownLoadMarketingRequestCode:
					downLoadMarketing();
					break;

			}
		} else {
			// shouldShowRequestPermissionRationale returns false when the user has chosen not to
			// be asked again, so that case gets a different tip than a plain refusal.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
				Toast.makeText(MarketingActivity.this, getString(R.string.contact_permission_tips), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MarketingActivity.this, getString(R.string.refuse_contact_permission_tips), Toast.LENGTH_SHORT).show();
			}
		}
	}

    protected boolean  CheckInput(  ) {
		return true;
	}	
		

	/**
	 * Runs on the UI thread from the click handler or the permission callback. The request is
	 * asynchronous, so exceptions here come only from building or sending it; each one is posted
	 * as status text and clears mInProgress so the buttons work again.
	 */
	private  void   downLoadMarketing(){
		try {
	    	DownloadMarktingParent();
		} catch (ClientProtocolException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			e.printStackTrace();
			mInProgress = false;
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			mInProgress = false;
		} catch (JSONException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			e.printStackTrace();
			mInProgress = false;
		} catch (InterruptedException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			e.printStackTrace();
			mInProgress = false;
		}catch (IllegalArgumentException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			mInProgress = false;
		}catch(Exception  e){
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			mInProgress = false;
	    }			

	}
	
    protected void ShowTotalProgress(String  totalProgress) {  	
     }
    
    
    
    protected void ShowSentSmsContent(String Body) {
    }	
    
}
