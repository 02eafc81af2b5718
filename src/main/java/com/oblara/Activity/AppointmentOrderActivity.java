/*
 * Lets a buyer send a message for a booking to the server, and keeps the unsent text as a draft.
 * onCreate wires the submit button and restores the draft from the "SETTINGInfos" preferences
 * under mDraftKey. onPause, and each request that Submit sends, write the current text back to
 * that draft. Submit posts the code from the launching intent, the message, login parameters and a
 * terminal type to the endpoint named by mCall. The result appears in a tip dialog. The dialog's
 * button closes the activity only after a successful submit, which mSubmtResult tracks. Subclasses
 * change the call, the extra key and the draft key through the protected fields.
 */
package com.oblara.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 买家预约（给商家发消息）
 *
 */
public class AppointmentOrderActivity extends FragmentActivityBase {
	public ProgressView m_pPregressView;
	/**
	 * This flag is set to true when a response arrives and reset to false when the server reports
	 * an error or the request fails. onButtonOfTipDialogClicked reads it to decide whether to
	 * finish.
	 */
	private boolean mSubmtResult = false;
	/** Booking call, extra holding the code, and draft key; AppointmentSellerActivity changes them. */
	protected String mCall = "MakeAnAppointmentWithOrder", mCodeExtra = "orderCode", mDraftKey = "APPOINTMENT_ORDER_MESSAGE";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appointmentorder);
		setCustomTitle(R.string.appointmentorder);
		
		Init();
		LoadHistoryData();
	} 
	
	@Override 
	public void onPause() {	
		// The draft is saved before the activity leaves the screen, so text typed but not sent is
		// restored next time.
		saveInfo();
		super.onPause();
	}
	protected void Init(){
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Submit();
			}
		});
	}

	protected void LoadHistoryData() {
		// This is the same file and key that saveInfo writes.
		SharedPreferences settings = getSharedPreferences(  
				"SETTINGInfos", MODE_PRIVATE);                                      	
		// The empty default leaves the message box blank the first time the screen opens.
		String historyMessage = settings.getString(mDraftKey, "");
		setYourMessage(historyMessage);
	}
	private void setYourMessage(String str_message) {
		EditText et_message = (EditText)findViewById(R.id.message);
		et_message.setText(str_message);
	}
	
	/**
	 * With no extras this returns "". With extras but no mCodeExtra key, getString returns null.
	 */
	private String getOrderCode(){
		Bundle bun = this.getIntent().getExtras();
		if(bun!=null)
			return bun.getString(mCodeExtra);
		else 
			return "";
	}
	/**
	 * With no extras this returns true. With extras but no "fromHome" key, getBoolean returns
	 * false.
	 */
	private Boolean ifFromHome(){
		Bundle bun = this.getIntent().getExtras();
		if(bun!=null)
			return bun.getBoolean("fromHome");
		else 
			return true;
	}
	
	private String getYourMessage(){
		EditText et_message = (EditText)findViewById(R.id.message);
		String message = et_message.getText().toString();
		return message;
	}
	
	protected void showProgress() {
		m_pPregressView = new ProgressView(this,R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}

	protected void Submit() {
		// For example, with mCall left at its default, the URL is the host followed by
		// "/http/MakeAnAppointmentWithOrder", plus the common parameters.
		String url = super.appendCommonUrlPara(String.format("%s/http/%s", super.getHostIp(), mCall));
		
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		String phoneNo = Share.getStringByKey(getApplicationContext(), "username");
		// When no user name is stored, Submit returns without sending anything, showing anything
		// or saving the draft.
		if("".equals(phoneNo))
		{
			return;
		}
		
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("code", getOrderCode());
		params.put("message", getYourMessage());
		// The terminal type is always sent as the string "4".
		params.put("TerminateType", String.valueOf(4));
		
		// The progress view appears before the request goes out. Every response path that ends in
		// a dialog dismisses it first.
		showProgress();
        client.post(url, params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	mSubmtResult = true;
				m_pPregressView.dismiss();
				String res = new String(response);
				try {
					JSONObject jsonObj = new JSONObject(res);
					String resultId = jsonObj.getString("resultId");
					String resultDesc = jsonObj.getString("resultDesc");

					// A resultId of "0" means the booking succeeded. Any other value shows the
					// server's description and keeps the activity open.
					if("0".equals(resultId))
					{
						confirmSuccess(resultDesc);				
					}
					else 
					{
						mSubmtResult = false;
						m_pPregressView.dismiss();
						showTipDialog(AppointmentOrderActivity.this, resultDesc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	    
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers,
		                    byte[] errorResponse, Throwable e) {
		    	mSubmtResult = false;
		    	m_pPregressView.dismiss();
		    	showTipDialog(AppointmentOrderActivity.this, getString(R.string.error_network_problem));
		    }
		});	
		// The draft is saved as soon as the request is queued, before any response, so the typed
		// text survives even if the request fails.
		saveInfo();
	}
		
	private void saveInfo(){
		String strMessage=getYourMessage();
		
		SharedPreferences settings = getSharedPreferences(  
				"SETTINGInfos", MODE_PRIVATE);                                      	
		settings.edit().putString(mDraftKey, strMessage).commit();
	}
	
	@Override
	protected void onButtonOfTipDialogClicked() {
		// After a failure, closing the dialog leaves the user on this screen so they can edit the
		// message and send it again.
		if(mSubmtResult == true)
		{
			finish();
		}
	}
	protected void confirmSuccess(String conf){
		showTipDialog(this, conf);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
 	   	// Only the first back-key event of a press is handled here. When the screen was opened
 	   	// from home, a dialog is shown instead of the default back handling.
 	   	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()== 0) {
 	   		
            if(true == ifFromHome()){
            	dialog();
            	return false;
            }
            else{
            	return super.onKeyDown(keyCode, event);
            }
            
         }else{
               return super.onKeyDown(keyCode, event);
         }
     }
}
