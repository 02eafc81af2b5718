/*
 * Shows a single-list filter of service items loaded from the server's service item list endpoint.
 * makeView creates the list and adapter, getFilterCondition sends the request, and the first
 * successful reply is parsed into mData, which the adapter reads directly. makeView must come
 * first, because doShowData refreshes its adapter. A tap sends a Message with what 6, carrying the
 * chosen ServiceItemInfo, to the caller's Handler.
 */
package com.oblara.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.oblara.common.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceItemFilterView {
	
	private View filterView;
	private MyAdapter adpter;
	private boolean isDataGetted = false;
	private List<ServiceItemInfo> mData = new ArrayList<ServiceItemInfo>();
	private ListView filterList;
	private Handler mHandler;
	private Context mContext;
	
	public ServiceItemFilterView(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}
	
	public View makeView(int width){
		if(filterView == null){
			// The view is built once, with a list height of width*3/5 using integer division; for
			// example, a width of 1080 gives 648.
			int height = width * 3 / 5;
			getViewFromXml(height);
		}
		return filterView;
	}
	
	/**
	 * Does nothing once a reply has been accepted. A failed request leaves the flag false, so
	 * calling again retries.
	 */
	public void getFilterCondition(){
		if(isDataGetted)
			return;
		getContent();
	}
	
	private void getViewFromXml(int height){
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filterView = inflater.inflate(R.layout.seller_filter_view,
				null);
		filterList = (ListView) filterView.findViewById(R.id.filter_list);
		filterList.getLayoutParams().height = height;
		adpter = new MyAdapter();
		filterList.setAdapter(adpter);
		filterList.setOnItemClickListener(itemClickListener);
	}
	
	private void getContent(){
		String url = String.format("%s/http/ServiceItemList",Helper.getHostIp(MyApplication.getInstance()));
		String newUrl = Helper.appendCommonUrlPara(url, mContext);
		doGetContent(newUrl);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			ServiceItemInfo info = (ServiceItemInfo) adpter.getItem(position);
			Message msg = new Message();
			msg.obj = info;
			msg.what = 6;
			mHandler.sendMessage(msg);
		}
		
	}; 
	
	protected void doGetContent(String url) {
		String language = Helper.getLanguageEnv();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		client.addHeader("Accept-Language", language);
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String result = new String(responseBody);
				// The flag is set before parsing, so later replies are ignored even if this one
				// fails to parse; if several requests were in flight, only one reply fills the
				// list.
				if(!isDataGetted){
					isDataGetted = true;	
					doShowData(result);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Appends id/name pairs from the "list" array. A JSONException stops the loop but keeps the
	 * rows already added and still refreshes the list.
	 */
	protected void doShowData(String result){
		try {
			JSONObject object = new JSONObject(result);
			JSONArray array = (JSONArray) object.get("list");
			JSONObject areasobjt;
			for(int i=0;i<array.length();i++){
				areasobjt = (JSONObject) array.opt(i);
				// getInt throws JSONException when id can't be read as a number, which ends the
				// loop at that row.
				int code = areasobjt.getInt("id");
				String name = areasobjt.getString("name");
				ServiceItemInfo info = new ServiceItemInfo();
				info.itemCode = code;
				info.itemDescriptor = name;
				mData.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adpter.notifyDataSetChanged();
	}
	
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflate;
			if(convertView == null){
				inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflate.inflate(R.layout.filter_item, null);
			}
			
			// setTag boxes the int code as an Integer; clicks read the item from the adapter
			// rather than this tag.
			convertView.setTag(mData.get(position).itemCode);
			TextView textView = (TextView) convertView.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);
		
			return convertView;
		}
	}
	
	
	/**
	 * Row model, where itemCode is the numeric server id and itemDescriptor the displayed name.
	 */
	public class ServiceItemInfo{
		public int itemCode;
		public String itemDescriptor;
	}
}
