/*
 * Shows the user's current balance and starts a recharge payment. Each time the screen resumes it
 * posts the init subcommand to the recharge endpoint. The reply fills the balance and form tip,
 * stores the money unit and reveals the form body. Submit posts the add subcommand with the typed
 * amount. A result id of "0" opens PaymentActivity with the amount plus unit, the returned record
 * id and the recharge pay type; any other reply is shown as a toast.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.entity.BalanceInfo;

import org.apache.http.Header;
import org.json.JSONObject;

public class PrepaidActivity extends FragmentActivityBase {
	/**
	 * Unit text taken from the init reply and appended to the entered amount in the payment
	 * description.
	 */
	private String moneyUnit;
	
	private TextView myBalance;
	private TextView tip;
	/**
	 * Form body made visible only after the init reply has been parsed.
	 */
	private LinearLayout mBody;
	
	private Button submit;
	private EditText amount;
	/**
	 * Last submitted amount text, kept in a field so the add-reply callback can build the payment
	 * description from it.
	 */
	private String rechargeAmount;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.prepaid);
    	super.setCustomTitle(R.string.prepaid);
        
        myBalance = (TextView)this.findViewById(R.id.mybalance);
        tip = (TextView) this.findViewById(R.id.tipofform);
        mBody = (LinearLayout) this.findViewById(R.id.body);
        submit = (Button) this.findViewById(R.id.submit);
        amount = (EditText) this.findViewById(R.id.amount);
        submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submint();
			}});
	}
	
	/**
	 * The balance is fetched on every resume, so coming back from the payment screen loads it
	 * again.
	 */
	public void onResume() {
		initRechargeInfo();
		super.onResume();
	}
	
	/**
	 * Empty input sends nothing; any other text is sent exactly as typed, with no numeric check
	 * here.
	 */
	private void submint(){
		rechargeAmount = amount.getText().toString();
		if(rechargeAmount.isEmpty()){
			return;
		}
		submitRechargeInfo(rechargeAmount);
	}
	
	private void initRechargeInfo(){
    	// Init and submit post to the same endpoint; only the subcommand parameter tells the
    	// server which action to take.
    	String url = String.format("%s/http/recharge", getHostIp());
    	url = super.appendCommonUrlPara(url);
		
		AsyncHttpClient client =  super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
    	super.addAuthPara(params);
		params.put("subcommand", Define.SubCommand.Init.getCode());
	    client.post(url, params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	// new String(byte[]) decodes the body with the platform default charset.
	        	String retString = new String(responseBody);
	            try {
	            	Gson gson = new Gson();
					// Gson fills BalanceInfo fields by matching JSON names. If parsing throws, the
					// catch leaves the indicator showing and the body hidden.
					BalanceInfo myBalanceInfo = gson.fromJson(retString, BalanceInfo.class);
					myBalance.setText(myBalanceInfo.balanceDesc);
					
					tip.setText(myBalanceInfo.tipOfForm);
					moneyUnit = myBalanceInfo.moneyUnit;
					// The indicator is hidden and the body shown only after every field has been
					// set.
					hideIndicator();
					mBody.setVisibility(View.VISIBLE);
	            } catch (Exception e) {
	            }
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        }
	    });
	}
	
	public void submitRechargeInfo(String amount){
		String url = String.format("%s/http/recharge", getHostIp());
    	url = super.appendCommonUrlPara(url);
		
		AsyncHttpClient client =  super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
    	super.addAuthPara(params);
		params.put("subcommand", Define.SubCommand.Add.getCode());
		// This amount is the method parameter, which shadows the EditText field of the same name.
		params.put("amount", amount);
	    client.post(url, params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	String retString = new String(responseBody);
	            try {
	                JSONObject jsonObject = new JSONObject(retString);
	            	String resultId = jsonObject.getString("resultId");
	            	String resultDesc = jsonObject.getString("resultDesc");
	            	// "0" marks success, and only then is the numeric "id" read; otherwise
	            	// resultDesc holds the message shown to the user.
	            	if("0".equals(resultId)){
	            		int payRecordId = jsonObject.getInt("id");
						Intent intent = new Intent(PrepaidActivity.this, com.oblara.Activity.PaymentActivity.class);
						Bundle bundle = new Bundle();
						// For example, rechargeAmount "50" with moneyUnit "X" gives the
						// description "50X".
						bundle.putString("salaryDesc", rechargeAmount + moneyUnit);
						// The server's payment record id travels as taskId, so the payment screen
						// refers to this recharge record.
						bundle.putInt("taskId", payRecordId);
						bundle.putInt("payTypeId", Define.EnumPayBusinessType.Recharge.getCode());
						intent.putExtras(bundle);
						startActivity(intent);
	            	} else {
	            		Toast.makeText(PrepaidActivity.this.getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
	            	}
	            } catch (Exception e) {
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        }
	    });
	}
}
