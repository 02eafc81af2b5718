/*
 * Shows a single list of local universities fetched from the server. A tap sends the caller's
 * Handler a Message with what 5 and the tapped UniversityInfo. makeView inflates and sizes the
 * list and creates its adapter, and getFilterCondition starts the request unless the data is
 * already loaded. makeView must come first, because the response handler notifies the adapter.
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

public class UniversityFilterView{
	private Context mContext;
	private View universityFilterView;
	private List<UniversityInfo> mData = new ArrayList<UniversityInfo>();
	/**
	 * Reads universityAdapter, which is assigned later in getViewFromXml; clicks can only arrive
	 * after that assignment, since the listener is attached there.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UniversityInfo universityItem = (UniversityInfo) universityAdapter.getItem(position);
			Message msg = new Message();
			msg.obj = universityItem;
			msg.what = 5;
			mHandler.sendMessage(msg);
			
		}
			
	};

	private UniversityAdapter universityAdapter;
	/**
	 * Set only on a successful response. Two getFilterCondition calls made before the first reply
	 * both send requests, and the later success is ignored.
	 */
	private boolean isDataGetted = false;//数据是否已获取，避免重复请求
	private Handler mHandler;
	private ListView filterList;
	
	public UniversityFilterView(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}
	
	public boolean isDataGetted() {
		return isDataGetted;
	}

	/**
	 * Setting false lets the next getFilterCondition fetch again; the success handler then clears
	 * mData before adding, so the list is replaced, not appended to.
	 */
	public void setDataGetted(boolean result) {
		isDataGetted = result;
	}
	
	/**
	 * Only the first call inflates. The list height is three fifths of the argument by integer
	 * division, e.g. 800 gives 480.
	 */
	public View makeView(int filterViewHeight){
		if (universityFilterView == null) {
			getViewFromXml(filterViewHeight * 3 / 5);
		}
		return universityFilterView;
	}
	
	public void getFilterCondition(){
		if (isDataGetted)
			return;
		
		getContent();
	}
	
	private void getViewFromXml(int filterViewHeight){
		LayoutInflater filterLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		universityFilterView = filterLayoutInflater.inflate(R.layout.seller_filter_view, null);
		filterList = (ListView) universityFilterView.findViewById(R.id.filter_list);
		
		// 设置列表高度
		filterList.getLayoutParams().height = filterViewHeight;
		
		universityAdapter = new UniversityAdapter();
		filterList.setAdapter(universityAdapter);
		filterList.setOnItemClickListener(itemClickListener);
	}

	private void getContent() {
		String host = Helper.getHostIp(MyApplication.getInstance());
		String urlPrefix = String.format("%s/http/localuniversitylist", host);
		String fullUrl = Helper.appendCommonUrlPara(urlPrefix, mContext);
		doGetContent(fullUrl);
	}
	
	protected void doGetContent(String fullUrl) {
		// 请求头中携带的语言环境
		String langCode = Helper.getLanguageEnv();
		
		// Each request gets its own client, with cookies from the persistent store and the
		// language code sent as Accept-Language.
		AsyncHttpClient httpClient = new AsyncHttpClient();
        //设置Cookie  
		PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);  
		httpClient.setCookieStore(myCookieStore);  
        //调用Get方法  
		httpClient.addHeader("Accept-Language", langCode);
		httpClient.get(fullUrl, new AsyncHttpResponseHandler() {
		            @Override
		            //返回请求成功
		            public void onSuccess(int statusCode, Header[] headers, byte[] ret) {
		            	String result = new String(ret);
		            	
		            	// 数据只展示一次，防止重复添加
		            	if (!isDataGetted) {
		            		// 把标志位设置为已获取过
		            		setDataGetted(true);
		              
			            	mData.clear();
			            	
			            	// 展示数据
			            	doShowData(result);
		            	}
		            }
		            
		            @Override
		            //返回请求失败
		            public void onFailure(int statusCode, Header[] headers, byte[] ret, Throwable error) {
		            	// A failure leaves isDataGetted false, so a later getFilterCondition
		            	// retries.
		            	Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
		            }
		        });
	}
	
	protected void doShowData(String result) {
		String res = result;
		try {
			JSONObject jObject = new JSONObject(res);
			
			// Expects a list array of objects with localUniversityId and localUniversityName
			// strings. On a JSONException the rows parsed so far remain and the adapter is still
			// notified.
			JSONArray jArray = (JSONArray) jObject.get("list");
			int lengthArray = jArray.length();
			for (int i = 0; i < lengthArray; i++) {
				JSONObject tmpObject = (JSONObject) jArray.opt(i);
				String localUniversityId = tmpObject.getString("localUniversityId");
				String localUniversityName = tmpObject.getString("localUniversityName");
				
				UniversityInfo item = new UniversityInfo();
				item.itemCode = localUniversityId;
				item.itemDescriptor = localUniversityName;
				
				mData.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		universityAdapter.notifyDataSetChanged();
	}
	
	private class UniversityAdapter extends BaseAdapter{

		/**
		 * Reads the outer mData directly, so clearing and refilling that list is all the adapter
		 * needs before a notify.
		 */
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				LayoutInflater filterLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = filterLayoutInflater.inflate(R.layout.filter_item, null);
			}
			
			// The tag is reset to the current item's code because rows are recycled.
			convertView.setTag(mData.get(position).itemCode);
			TextView userNum = (TextView)convertView.findViewById(R.id.filter_item_txt);
			userNum.setText(mData.get(position).itemDescriptor);
			
			return convertView;
		}
	}
	
	public class UniversityInfo{
		public String itemCode;
		public String itemDescriptor;
	}

}
