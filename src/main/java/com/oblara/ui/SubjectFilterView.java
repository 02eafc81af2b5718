/*
 * Builds a two-level picker: a primary list of subject categories fetched from the server once,
 * and a secondary list filled with the subjects of whichever category is tapped. Both requests go
 * through doGetContent, whose success callback reads the shared requestType field to decide
 * whether the body is a category list or a subject list. Tapping a subject posts a Message with
 * what 4 to the caller's Handler, carrying the chosen ItemInfo, or the selected category when the
 * no-preference entry is tapped. makeView must run before any response arrives, because the show
 * methods use the adapters and list views it creates.
 */
package com.oblara.ui;

import android.content.Context;
import android.graphics.Color;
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

public class SubjectFilterView implements AdapterView.OnItemClickListener {
	private Context mContext;
	private View subjectView;
	private List<ItemInfo> primaryData = new ArrayList<ItemInfo>();
	private List<ItemInfo> secondaryData = new ArrayList<ItemInfo>();
	
	private Handler mHandler;
	
	private static final int REQUEST_TYPE_CATEGORY = 1;//一级分类
	private static final int REQUEST_TYPE_SUBJECT_LIST = 2;//二级分类
	/**
	 * This is set just before each request is sent and read when a response arrives, so any
	 * response is interpreted by the type of the most recent request.
	 */
	private int requestType = -1;//请求类型(1-一级分类,2-二级分类)
	
	/**
	 * Set only on a successful category response, so after a failure getFilterCondition can retry,
	 * and a second successful response is ignored.
	 */
	private boolean isDataGetted = false;//一级分类是否已获取，避免重复请求
	
	/**
	 * Counts subject requests, so that only the response to the latest one is shown.
	 */
	private int subjectRequestSeq = 0;
	
	private ListView primaryList;//一级分类列表
	private ListView secondaryList;//二级分类列表
	
	private SubjectAdapter primaryAdapter;
	private SubjectAdapter secondaryAdapter;
	
	public SubjectFilterView(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}
	
	/**
	 * Inflates the view only on the first call and reuses it afterwards. Each list gets three
	 * fifths of the given height by integer division, e.g. 1000 gives 600 and 999 gives 599.
	 */
	public View makeView(int filterViewHeight){
		if (subjectView == null) {
			getViewFromXml(filterViewHeight * 3 / 5);
		}
		return subjectView;
	}
	
	public void getFilterCondition(){
		if (isDataGetted)
			return;
		
		getCategory();
	}
	
	private void getViewFromXml(int filterViewHeight){
		LayoutInflater subjectLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subjectView = subjectLayoutInflater.inflate(R.layout.seller_secondary_filter_view, null);
		
		primaryList = (ListView) subjectView.findViewById(R.id.primary_filter_list);
		secondaryList = (ListView) subjectView.findViewById(R.id.secondary_filter_list);
		
		// 设置两个列表的高度
		primaryList.getLayoutParams().height = filterViewHeight;
		secondaryList.getLayoutParams().height = filterViewHeight;
		
		primaryAdapter = new SubjectAdapter(primaryData);
		primaryList.setAdapter(primaryAdapter);
		
		primaryList.setOnItemClickListener(this);
		secondaryList.setOnItemClickListener(this);
	}
	
	private void getCategory() {
		requestType = REQUEST_TYPE_CATEGORY;
		
		String host = Helper.getHostIp(MyApplication.getInstance());
		String urlPrefix = String.format("%s/http/subjectcategory", host);
		String fullUrl = Helper.appendCommonUrlPara(urlPrefix, mContext);
		doGetContent(fullUrl);
	}
	
	private void getSubjectList(ItemInfo categoryItem) {
		requestType = REQUEST_TYPE_SUBJECT_LIST;
		// Incremented before doGetContent captures it, so a response is shown only if no newer
		// subject request was started. For example, tapping category A (seq 1) and then B (seq 2)
		// drops A's late response because 1 differs from 2.
		subjectRequestSeq++;
		
		String categoryId = categoryItem.itemCode;
		
		//复位二级分类列表
		secondaryData.clear();
		
		// The secondary adapter is created by the first subject response, so it may still be null
		// here. Notifying it empties the visible subject list while the new request is pending.
		if (secondaryAdapter != null) {
			secondaryAdapter.notifyDataSetChanged();
		}
		
		String host = Helper.getHostIp(MyApplication.getInstance());
		String urlPrefix = String.format("%s/http/subjectlist?typeid=%s", host, categoryId);
		String fullUrl = Helper.appendCommonUrlPara(urlPrefix, mContext);
		doGetContent(fullUrl);
	}
	
	protected void doGetContent(String fullUrl) {
		// 请求头中携带的语言环境
		String langCode = Helper.getLanguageEnv();
		final int requestSeq = subjectRequestSeq;
		
		// A new client is built for each request; cookies come from the persistent store and the
		// language code is sent as Accept-Language.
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
		            	
		            	if (requestType == REQUEST_TYPE_CATEGORY) {
		            		// 一级分类与二级分类共用该请求的回调，由requestType区分：
		            		// 值为REQUEST_TYPE_CATEGORY时为一级分类，否则为二级分类
		            		
		            		// 一级分类只展示一次，防止重复添加数据
		            		if (!isDataGetted) {
		            			// 把标志位设置为已获取过
		            			isDataGetted = true;
		            			
		            			showCategory(result);
		            		}
		            	} else if (requestSeq == subjectRequestSeq) {
		            		showSubjectList(result);
		            	}
		            	
		            }
		            
		            @Override
		            //返回请求失败
		            public void onFailure(int statusCode, Header[] headers, byte[] ret, Throwable error) {
		            	// A failure only shows a toast and changes no flag, so the same request
		            	// can be made again.
		            	Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
		            }
		        });
	}
	
	private void showCategory(String result) {
		String res = result;
		try {
			JSONObject jObject = new JSONObject(res);
			
			// Expects an object whose list array holds typeId and typeName strings. A
			// JSONException stops the loop, but items parsed before it stay in primaryData and are
			// still displayed.
			JSONArray jArray = (JSONArray) jObject.get("list");
			int lengthArray = jArray.length();
			for (int i = 0; i < lengthArray; i++) {
				JSONObject tmpObject = (JSONObject) jArray.opt(i);
				String typeId = tmpObject.getString("typeId");
				String typeName = tmpObject.getString("typeName");
				
				ItemInfo item = new ItemInfo();
				item.itemCode = typeId;
				item.itemDescriptor = typeName;
				
				primaryData.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		primaryAdapter.notifyDataSetChanged();
		// Marks the primary adapter so its rows get the normal and checked backgrounds.
		primaryAdapter.becomeParentAdapter();
	}
	
	private void showSubjectList(String result) {
		String res = result;
		try {
			JSONObject jObject = new JSONObject(res);
			
			JSONArray jArray = (JSONArray) jObject.get("list");
			int lengthArray = jArray.length();
			for (int i = 0; i < lengthArray; i++) {
				JSONObject tmpObject = (JSONObject) jArray.opt(i);
				String subjectId = tmpObject.getString("subjectId");
				String subjectName = tmpObject.getString("subjectName");
				
				ItemInfo item = new ItemInfo();
				item.itemCode = subjectId;
				item.itemDescriptor = subjectName;
				
				secondaryData.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// secondaryData is cleared and refilled rather than replaced, so the one adapter created
		// here serves every later subject list.
		if (secondaryAdapter == null) {
			secondaryAdapter = new SubjectAdapter(secondaryData);
			secondaryList.setAdapter(secondaryAdapter);
		}
		secondaryAdapter.notifyDataSetChanged();
	}
	
	private class SubjectAdapter extends BaseAdapter{
		private List<ItemInfo> mData;
		/**
		 * -1 means no row is selected; getSelectedData must only be called after
		 * setSelectedPosition, or the list lookup fails.
		 */
		private int selectedPosition = -1;
		private boolean isParentAdapter = false;
		
		public SubjectAdapter(List<ItemInfo> subjectList){
			mData = subjectList;
		}
		
		public void becomeParentAdapter() {
			isParentAdapter = true;
		}
		
		public void setSelectedPosition(int position){
			this.selectedPosition = position;
			this.notifyDataSetChanged();
		}
		
		public ItemInfo getSelectedData(){
			return this.mData.get(this.selectedPosition);
		}
		
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				LayoutInflater filterLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = filterLayoutInflater.inflate(R.layout.filter_item, null);
			}
			
			if (selectedPosition == position && isParentAdapter) {
				// 一级分类即父适配器，所以要加上(isParentAdapter)判断，否则可能与二级分类的适配器发生冲突!
				//设置一级分类选中时的背景色
				convertView.setBackgroundResource(R.drawable.parent_list_item_check);
			} else if (isParentAdapter){
				// 显然，同上!
				//设置一级分类每一项背景
				convertView.setBackgroundResource(R.drawable.parent_list_item_normal);
			} else {
				// Secondary rows keep a transparent background whatever is selected.
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// The tag is reset to this item's code, replacing the code a recycled row held.
			convertView.setTag(mData.get(position).itemCode);
			TextView userNum = (TextView)convertView.findViewById(R.id.filter_item_txt);
			userNum.setText(mData.get(position).itemDescriptor);
			
			return convertView;
		}
	}
	
	public class ItemInfo{
		public String itemCode;
		public String itemDescriptor;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Message msg;
		// Both lists share this listener, so the branch is chosen by the id of the list view that
		// was tapped.
		switch (parent.getId()) {
        case R.id.primary_filter_list:
        	ItemInfo categoryItem = (ItemInfo) primaryAdapter.getItem(position);
        	
        	// 更新一级分类列表中被选中的背景色
        	primaryAdapter.setSelectedPosition(position);
        	
        	// 继续获取二级分类
        	getSubjectList(categoryItem);
            break;
        case R.id.secondary_filter_list:
        	ItemInfo subjectItem = (ItemInfo)secondaryAdapter.getItem(position);
        	msg = new Message();
        	String clearMsg = mContext.getResources().getString(R.string.nopreference);
            
        	// The no-preference entry is recognised by its display text matching the localized
        	// nopreference string. The category read back is valid because subjects are only
        	// listed after a category tap has set its selection.
        	if (subjectItem.itemDescriptor.equals(clearMsg)){
        		// 即选中的类型是：无(科目)偏好，则将一级科目的类型进行保存
        		msg.obj = primaryAdapter.getSelectedData();
        	} else {
        		// 选中的是具体的二级分类科目
        		msg.obj = subjectItem;
        	}
			// The receiver tells this result apart by what 4; the university filter sends 5.
			msg.what = 4;
			mHandler.sendMessage(msg);
            break;
        }
	}
}
