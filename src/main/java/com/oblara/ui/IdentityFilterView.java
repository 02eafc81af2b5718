/*
 * Shows a single-list filter of positions loaded from the server's position list endpoint.
 * makeView builds the list and adapter, getFilterCondition starts the request, and the reply is
 * parsed into mData, which the adapter reads directly. makeView must run before a reply arrives,
 * because doShowData refreshes the adapter it creates. A tap sends a Message with what 2, carrying
 * the chosen IndentityInfo, to the caller's Handler.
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

public class IdentityFilterView {
	
	private View indentityFilterView;
	private IndentityAdapter indentityAdapter;
	private boolean isDataGetted = false;
	private List<IndentityInfo> mData = new ArrayList<IndentityInfo>();
	private ListView filterList;
	private Handler mHandler;
	private Context mContext;
	
	public IdentityFilterView(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}
	
	public View makeView(int width){
		if(indentityFilterView == null){
			// The view is built once, with a list height of width*3/5 using integer division; for
			// example, a width of 800 gives 480.
			int height = width * 3 / 5;
			getViewFromXml(height);
		}
		return indentityFilterView;
	}
	
	/**
	 * Skips the request once a reply has been accepted. After a failure the flag stays false, so
	 * calling this again retries.
	 */
	public void getFilterCondition(){
		if(isDataGetted)
			return;
		getContent();
	}
	
	private void getViewFromXml(int height){
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		indentityFilterView = inflater.inflate(R.layout.seller_filter_view,
				null);
		filterList = (ListView) indentityFilterView.findViewById(R.id.filter_list);
		filterList.getLayoutParams().height = height;
		indentityAdapter = new IndentityAdapter();
		filterList.setAdapter(indentityAdapter);
		filterList.setOnItemClickListener(itemClickListener);
	}
	
	private void getContent(){
		String url = String.format("%s/http/positionlist",Helper.getHostIp(MyApplication.getInstance()));
		String newUrl = Helper.appendCommonUrlPara(url, mContext);
		doGetContent(newUrl);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			IndentityInfo info = (IndentityInfo) indentityAdapter.getItem(position);
			Message msg = new Message();
			msg.obj = info;
			msg.what = 2;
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
						
				// Only the first successful reply is parsed. If several requests were started
				// before any reply came back, the later replies are dropped, which keeps mData
				// free of repeated rows.
				if(!isDataGetted){
					isDataGetted = true;
					doShowData(result);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failure only shows a toast; nothing is parsed and the flag is not set.
				Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Appends positionId/positionName pairs from the "list" array. A JSONException stops the loop
	 * but keeps the rows already added and still refreshes the list.
	 */
	protected void doShowData(String result){
		try {
			JSONObject object = new JSONObject(result);
			JSONArray array = (JSONArray) object.get("list");
			JSONObject areasobjt;
			for(int i=0;i<array.length();i++){
				areasobjt = (JSONObject) array.opt(i);
				String positionId = areasobjt.getString("positionId");
				String positionName = areasobjt.getString("positionName");
				IndentityInfo info = new IndentityInfo();
				info.itemCode = positionId;
				info.itemDescriptor = positionName;
				mData.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		indentityAdapter.notifyDataSetChanged();
	}
	
	private class IndentityAdapter extends BaseAdapter{
		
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
			
			// The tag holds the position id; clicks take the item from the adapter instead.
			convertView.setTag(mData.get(position).itemCode);
			TextView textView = (TextView) convertView.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);
		
			return convertView;
		}
		
	}
	
	
	/**
	 * Row model: itemCode is the server's positionId and itemDescriptor the shown name.
	 */
	public class IndentityInfo{
		public String itemCode;
		public String itemDescriptor;
	}
}
