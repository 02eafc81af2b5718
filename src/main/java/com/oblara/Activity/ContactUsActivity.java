/*
 * Shows contact details fetched by one GET to the contactus endpoint: the JSON object's text
 * fields fill labels, its space-separated phone string becomes a tappable list, and its banks
 * array fills a second list. A successful body is drawn by showData and then cached under the key
 * ContactUs. On failure the cached copy is drawn instead, and the retry view appears only when no
 * copy exists; retry starts the same request again. Both lists use inner BaseAdapters that read
 * the activity fields mPhoneList and mBankData directly, so those fields must be filled before an
 * adapter is attached. Tapping a phone row stores its number in itemValue, which the permission
 * callback dials again once the call permission is granted.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Helper;
import com.oblara.db.DbHelper;
import com.oblara.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity  extends FragmentActivityBase{
	BankAdapter mAdapterBank;
	MyAdapter adapter;
	
	/**
	 * Bank rows, each a map with the keys bankName, account, accountName and branchName;
	 * BankAdapter reads this list directly.
	 */
	private List<Map<String, Object>> mBankData;	
	private ListView listViewBank;
	/**
	 * Phone rows keyed by itemvalue, rebuilt by getPhonesByList on every showData call and read
	 * directly by MyAdapter.
	 */
	private List<Map<String, Object>> mPhoneList;
	/**
	 * Last tapped number, kept so onRequestPermissionsResult can dial it after the user answers
	 * the permission prompt.
	 */
	private String itemValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	 
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, or Android throws once content
	    // has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.contactus);
	    super.initGesture();
	    setCustomTitle(R.string.contactus_info);
	    
	    adapter = new MyAdapter(this);    	 
    	mAdapterBank = new BankAdapter(this);    	
    	listViewBank = (ListView)findViewById(R.id.banklist);
    	// Created before the request starts, because showData appends to it and
    	// BankAdapter.getCount reads it.
    	mBankData = new ArrayList<Map<String, Object>>();     
   	 	
	    getContent();	    
	}
	
	@Override
	public void retry() {
		getContent();
	}
	
	private void getContent()
	{
		String urlstr = appendCommonUrlPara(String.format("%s/http/contactus", getHostIp()));
	    AsyncHttpClient cilent = initAsyncHttpClient(this);
	    addLanguageParameter(cilent);
	    
	    RequestParams params = new RequestParams(); 
	    addAuthPara(params);  
	    cilent.get(urlstr, params, new AsyncHttpResponseHandler() {				
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Decodes the body with the platform default charset.
				String str = new String(responseBody);
				showData(str);
				findViewById(R.id.contactdata).setVisibility(View.VISIBLE);
				hideIndicator();
				// Cached after it is drawn, so a later failed request can show this same data from
				// onFailure.
				DbHelper.addCache(ContactUsActivity.this, "ContactUs", str);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// fall back to the cached response when the request fails
				String json = DbHelper.getCache(ContactUsActivity.this, "ContactUs");
				// A null result means nothing was ever cached, so the only path left is the retry
				// view.
				if(json != null){
					findViewById(R.id.contactdata).setVisibility(View.VISIBLE);
					hideIndicator();
					showData(json);
				}
				else
					showErrorWithRetry();				
			}
	    });
	}
		
	/**
	 * Fills the views from one JSON body. A missing key makes getString throw, which skips the
	 * rest of the try block. The phone list and bank list are still attached after the catch.
	 */
	private void showData(String jsonStr)
	{
		// Starts as an empty string, so if parsing throws before phone is read, the block below
		// builds an empty list rather than hiding it.
		String phone = "";
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String contactname = jsonObj.getString("contactName");
			// org.json returns the text "null" for a JSON null, so such fields leave the layout's
			// own text in place.
			if(!contactname.equals("null"))
				((TextView)findViewById(R.id.contactname)).setText(contactname);
			
			phone = jsonObj.getString("phone");
			String mobile = jsonObj.getString("mobile");
			if(!mobile.equals("null")){
				((TextView)findViewById(R.id.mobile)).setText(mobile);
			}
			String email = jsonObj.getString("email");
			if(!email.equals("null")){
				((TextView)findViewById(R.id.email)).setText(email);
			}
			
			String wechat = jsonObj.getString("weChat");
			if(!wechat.equals("null")){
				((TextView)findViewById(R.id.wechat)).setText(wechat);
		    }
			
			String qq = jsonObj.getString("qq");
			if(!qq.equals("null")){
				((TextView)findViewById(R.id.qq)).setText(qq);
		    }
			String whatsapp = jsonObj.getString("whatsapp");
			
			// WhatsApp is the first field whose whole row is hidden, and it is hidden for an empty
			// value as well as "null".
			if(!whatsapp.equals("null") && !whatsapp.equals("")) {				
				((TextView)findViewById(R.id.whatsapp)).setText(whatsapp);
		    } else {
		    	LinearLayout whatsappWrapperLayout = (LinearLayout)findViewById(R.id.whatsappwrapper);
		    	whatsappWrapperLayout.setVisibility(View.GONE);
		    	
		    }
						
			String facebook = jsonObj.getString("facebook");		
			final String facebookUrl = jsonObj.getString("facebookUrl");			
			
			// The Facebook row needs both a label and a link, each neither empty nor "null";
			// otherwise the wrapper is removed.
			if(!facebook.equals("null") && !facebook.equals("") && !facebookUrl.equals("null") && !facebookUrl.equals(""))
			{
				TextView facebookTextView = (TextView)findViewById(R.id.facebook);
				setHtmlLink(facebookTextView, facebook);
				facebookTextView.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View arg0) {
						// facebookUrl is final so the click listener can capture it.
						openCommonUrl(facebookUrl); 
					}
				});
		    } else {
		    	LinearLayout facebookWrapperLayout = (LinearLayout)findViewById(R.id.facebookwrapper);
		    	facebookWrapperLayout.setVisibility(View.GONE);
		    }
			
			
			JSONArray banks = jsonObj.getJSONArray("banks");
    		for (int j = 0; j < banks.length(); j++) {
    			// Each bank element is read as an object; any of its four keys missing throws and
    			// ends the loop.
    			JSONObject bank = (JSONObject) (banks.opt(j));
    			String bankName = Helper.checkStringNull(bank.getString("bankName"));    			
    			String account = Helper.checkStringNull(bank.getString("account"));
    			String accountName = Helper.checkStringNull(bank.getString("accountName"));
    			String branchName = Helper.checkStringNull(bank.getString("branchName"));
	    		    			
    			final Map<String, Object> map = new HashMap<String, Object>();
            	map.put("bankName", bankName);
            	map.put("account", account);
            	map.put("accountName", accountName);
            	map.put("branchName", branchName);
            	// Rows are appended, never cleared here.
            	mBankData.add(map);            		            	
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(!phone.equals("null")){
	    	ListView categorylist = (ListView)findViewById(R.id.phonelist);    		
			// Assigned before setAdapter because MyAdapter.getCount reads mPhoneList as soon as
			// the list is laid out.
			mPhoneList = getPhonesByList(phone);
			categorylist.setAdapter(new MyAdapter(this));
			Helper.setListViewHeightBasedOnChildren(categorylist);
			
			categorylist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						 int position, long id) {
					// The tapped number is stored in a field, not a local, so the permission
					// callback can reuse it.
					itemValue = (String)mPhoneList.get(position).get("itemvalue");	
					Helper.dial(itemValue);				
				}
			});
		} else {
	    	ListView categorylist = (ListView)findViewById(R.id.phonelist);
			// INVISIBLE keeps the list's space in the layout, unlike the GONE used for the
			// WhatsApp and Facebook rows.
			categorylist.setVisibility(View.INVISIBLE);
		}
				
		// Attached last, after the banks loop has filled mBankData.
		listViewBank.setAdapter(mAdapterBank);
		Helper.setListViewHeightBasedOnChildren(listViewBank);
	}			
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (requestCode == PermissionUtils.mContactUsCallRequestCode) {
			// grantResults may be empty when the permission request is interrupted, which counts
			// here as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Helper.dial(itemValue);			
			}
			else {
				// One of two toasts is shown depending on whether Android would show a rationale
				// for the phone-state permission.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
					Toast.makeText(this, R.string.refuse_call_permission_tips, Toast.LENGTH_SHORT).show();			
				} else {
					Toast.makeText(this, getString(R.string.call_permission_tips), Toast.LENGTH_SHORT).show();															
				}						
			}
		}				
	}
	
	// splits a space separated phone string into list items
	private List<Map<String, Object>> getPhonesByList(String phone)
	{
		// Example: "123  456" splits into "123", "" and "456"; the empty piece is dropped below,
		// leaving two rows.
		String[] itemvalues = phone.split(" ");			
			
		List<Map<String, Object>> mPhoneList = new ArrayList<Map<String, Object>>();			
		for(int i = 0; i < itemvalues.length; i++) {
			// Pieces that are blank after trimming are skipped, so repeated spaces add no empty
			// rows.
			if(!itemvalues[i].trim().equals(""))
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemvalue", itemvalues[i].trim());
				mPhoneList.add(map);
			}
		}			
		return mPhoneList;
	}
	
	public final class ViewHolder {
    	public TextView itemname;
    }
	
	/**
	 * Phone list adapter; getCount reads the activity's mPhoneList, which must be non-null before
	 * the adapter is attached.
	 */
	public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public MyAdapter(Context context){                
             this.mInflater = LayoutInflater.from(context);
        }
 
        @Override
        public int getCount() {         
            return mPhoneList.size();
        }
 
        @Override
        public Object getItem(int arg0) {
            // Returns the position itself; callers read the row from mPhoneList instead.
            return arg0;
        }
 
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
            // A recycled row keeps its holder in the view tag, so the layout is inflated and
            // searched only for new rows.
            if (convertView == null) {                   
                holder=new ViewHolder();  
                convertView = mInflater.inflate(R.layout.phoneitem_contactus, null);
                
                holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
                
                convertView.setTag(holder);
                                           
            }else {               
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.itemname.setText((String)mPhoneList.get(position).get("itemvalue"));

            return convertView;
		}       
    }	
		
	/**
	 * Bank list adapter over mBankData, one banklistitem layout per account.
	 */
	public class BankAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public BankAdapter(Context context){                
             this.mInflater = LayoutInflater.from(context);
        }
 
        @Override
        public int getCount() {         
            return mBankData.size();
        }
 
        @Override
        public Object getItem(int arg0) {
            return arg0;
        }
 
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BankViewHolder holder = null;
            if (convertView == null) {                   
                holder=new BankViewHolder();  
                convertView = mInflater.inflate(R.layout.banklistitem, null);
                
                holder.bankName = (TextView)convertView.findViewById(R.id.bankName);
                holder.account = (TextView)convertView.findViewById(R.id.account);
                holder.accountName = (TextView)convertView.findViewById(R.id.accountName);
                holder.branchName = (TextView)convertView.findViewById(R.id.branchName);
               
                convertView.setTag(holder);
                                           
            }else {               
                holder = (BankViewHolder)convertView.getTag();
            }
            
            // All four text views are set on every call, so a recycled row shows no text left from
            // its previous position.
            holder.bankName.setText((String)mBankData.get(position).get("bankName"));
            holder.account.setText((String)mBankData.get(position).get("account"));	
            holder.accountName.setText((String)mBankData.get(position).get("accountName"));	
            holder.branchName.setText((String)mBankData.get(position).get("branchName"));	            
			
            return convertView;
		}       
    }
	public final class BankViewHolder {
    	public TextView bankName;
    	public TextView account;
    	public TextView accountName;
    	public TextView branchName;    	
    }	
	
	public static void main(String[] args) {

	}

}
