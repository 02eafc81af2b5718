/*
 * Lets the user pick a district: the list comes from the districtlist endpoint, is parsed into
 * mData rows holding an itemcode and an itemvalue, and is drawn through MyAdapter. The districtId
 * stored in the SETTINGInfos preferences is loaded before the request and decides which row is
 * highlighted. A failed request falls back to the body cached under DistrictList. A tap saves the
 * chosen id and name back to the same preferences and closes the activity.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListActivity extends FragmentActivityBase{
	MyAdapter adapter;
	private List<Map<String, Object>> mData;
	/**
	 * Id saved by an earlier pick, or "0" when none is stored; getView compares it as a string
	 * with each row's itemcode.
	 */
	private String m_Selected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	 
	    super.onCreate(savedInstanceState);	
	    setContentView(R.layout.districtlist);
	    setTitle(R.string.selectdistrict);	    	   
	    loadSetting();
	    
	    adapter = new MyAdapter(this); 
	    // Created before the request, since showData appends to it and MyAdapter.getCount reads
	    // it.
	    mData = new ArrayList<Map<String, Object>>(); 	    
	    getContent();	    
	}
	
	@Override
	public void retry() {
		getContent();
	}
	
	private void loadSetting()
	{		
		SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);	        
		m_Selected =  settings.getString("districtId", "0");	
	}
	
	private void getContent()
	{
		String urlstr = appendCommonUrlPara(String.format("%s/http/districtlist", getHostIp()));
	    AsyncHttpClient cilent = initAsyncHttpClient(this);
	    addLanguageParameter(cilent);
	    cilent.get(urlstr, new RequestParams(), new AsyncHttpResponseHandler() {				
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Decodes the body with the platform default charset.
				String str = new String(responseBody);				
				findViewById(R.id.districtlist).setVisibility(View.VISIBLE);
				hideIndicator();
				// The cache is written after display, and only when the body parsed, so a later
				// failed request can show this list.
				if (showData(str))
					DbHelper.addCache(DistrictListActivity.this, "DistrictList", str);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {				
				// fall back to the cached response when the request fails
				String json = DbHelper.getCache(DistrictListActivity.this, "DistrictList");
				// A null result means nothing was ever cached, so the retry view is shown instead.
				if(json != null){
					findViewById(R.id.districtlist).setVisibility(View.VISIBLE);
					hideIndicator();
					showData(json);
				}
				else
					showErrorWithRetry();
			}
	    });
	}
		
	/**
	 * Returns false when the body did not parse; the retry view is then shown.
	 */
	private boolean showData(String str)
	{
		try
		{						
		   JSONObject jsonObj = new JSONObject(str);
		   JSONArray jarr = (JSONArray)jsonObj.get("list");
		   for (int i = 0; i < jarr.length(); i++) {
			   JSONObject obj = (JSONObject) (jarr.opt(i));
			   // Every element needs both districtId and districtName; a missing key throws
			   // JSONException and lands in the catch below.
			   String districtId= obj.getString("districtId");
			   String districtName = obj.getString("districtName");					
			   
			   Map<String, Object> map = new HashMap<String, Object>();
               map.put("itemcode", districtId);
               map.put("itemvalue", districtName);
               mData.add(map);
   		    } 		      					
		} catch (JSONException e) {
			e.printStackTrace();
			// Rows appended before the failing element are dropped and the adapter is told to
			// redraw, so no partial list remains.
			mData.clear();
			adapter.notifyDataSetChanged();
			showLoding();
			showErrorWithRetry();
			return false;
		}
		ListView categorylist = (ListView)findViewById(R.id.districtlist);
		// The adapter is attached only after the whole body has parsed.
		categorylist.setAdapter(adapter);
		
		categorylist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					 int position, long id) {
				// The row is looked up by the clicked position; itemcode is the district id and
				// itemvalue its display name.
				String itemCode = (String)mData.get(position).get("itemcode");	
				String itemValue = (String)mData.get(position).get("itemvalue");	
				SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
				// Each key is written through its own editor and a synchronous commit; districtId
				// is the key loadSetting reads on the next visit.
				settings.edit().putString("districtId",itemCode).commit();
				settings.edit().putString("districtName",itemValue).commit();
				
				// Closing right after saving returns the user to the previous screen with the new
				// choice stored.
				finish();				
			}
		});
		return true;
	}
		
	public final class ViewHolder {
    	public TextView itemname;
    }
	
	public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public MyAdapter(Context context){                
             this.mInflater = LayoutInflater.from(context);
        }
 
        @Override
        public int getCount() {         
            return mData.size();
        }
 
        @Override
        public Object getItem(int arg0) {
            // Returns the position itself; rows are read from mData instead.
            return arg0;
        }
 
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Logs the position, the stored id and the row's code on each call.
			Log.d("district", String.valueOf(position));
			ViewHolder holder = null;
            // A recycled row keeps its holder in the view tag, so only new rows are inflated.
            if (convertView == null) {                   
                holder=new ViewHolder();  
                convertView = mInflater.inflate(R.layout.districtitem, null);
                
                holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
                convertView.setTag(holder);                                           
            }else {               
                holder = (ViewHolder)convertView.getTag();
            }
           
            holder.itemname.setText((String)mData.get(position).get("itemvalue"));              
                                  
            String itemCode = (String)mData.get(position).get("itemcode");
            Log.d("district_m_Selected", m_Selected);
            Log.d("district_itemCode", itemCode);
            // highlight the currently selected district
            if (m_Selected.equals(itemCode))
            {
            	Log.d("district", "setBackgroundColor");
            	// A background is set on both branches because a recycled row may still carry the
            	// highlight from its previous position.
            	convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
            }
            else
            	convertView.setBackgroundColor(Color.WHITE);

            return convertView;
		}       
    }	

	public static void main(String[] args) {

	}

}
