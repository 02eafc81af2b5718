/*
 * Builds a two-column filter panel: the left list holds regions fetched from the server's district
 * list, and tapping a region fetches that region's blocks into the right list. makeView must run
 * before any reply is parsed, because the parse methods use the adapter and list views it creates.
 * Both requests go through doGetContent. Its callback routes each reply by the shared requestType
 * field, and a sequence counter drops replies for regions that are no longer current. Each choice
 * is reported by sending a Message with what 3 to the caller's Handler, with a DistrictionInfo in
 * obj.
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

public class DistrictionFilterView {
	
	/**
	 * Flag values put on the outgoing Message: BLOCK_SETTED goes in arg2 when a specific block was
	 * chosen, and BLOCK_NOT_SETTED goes in arg1 when only a region is reported.
	 */
	public final static int BLOCK_SETTED = 0x10; // 商圈已设置
	public final static int BLOCK_NOT_SETTED = 0x11; // 大区没有设置
	
	/**
	 * Becomes true once the first category reply is accepted. After that, getFilterCondition skips
	 * the request and later category replies are ignored, unless a caller resets the flag through
	 * setDataGetted.
	 */
	private boolean isDataGetted = false;
	private final static int REQUEST_TYPE_CATEGORY = 0x1; // 获取商圈类型
	private final static int REQUEST_TYPE_DISTRCTION_LIST = 0x2; 
	private View districtionView;
	private ListView primaryList;
	private ListView secondaryList;
	private List<DistrictionInfo> primaryData = new ArrayList<DistrictionInfo>(); // 区域 list
	private List<DistrictionInfo> secondaryData = new ArrayList<DistrictionInfo>(); // 商圈 list
	private DistrictionAdapter primaryAdapter;
	private DistrictionAdapter secondaryAdapter;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Type of the most recent request. The reply callback reads this field when the reply arrives,
	 * not when the request was sent, so it always reflects whichever request was started last.
	 */
	private int requestType = -1;
	/**
	 * Counts block requests. Only the reply to the latest one fills the right list.
	 */
	private int blockRequestSeq = 0;
	
	public DistrictionFilterView(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}
	
	public boolean isDataGetted(){
		return isDataGetted;
	}
	
	public void setDataGetted(boolean getted){
		isDataGetted = getted;
	}
	
	/**
	 * Inflates the panel on the first call only; later calls return the same view and ignore
	 * width. Each list gets height width*3/5 with integer division, so a width of 1080 gives 648
	 * px and 1081 also gives 648.
	 */
	public View makeView(int width){
		if(districtionView == null){
			int height = width * 3 / 5;
			getViewFromXml(height);
		}
		return districtionView;
	}
	
	/**
	 * Starts the region request only while no category reply has been accepted.
	 */
	public void getFilterCondition(){
		if(isDataGetted)
			return;
		getCategory();
	}
	
	private void getViewFromXml(int height){
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		districtionView = inflater.inflate(R.layout.seller_secondary_filter_view,
				null);
		primaryList = (ListView) districtionView.findViewById(R.id.primary_filter_list);
		secondaryList = (ListView) districtionView.findViewById(R.id.secondary_filter_list);
		primaryList.getLayoutParams().height = height;
		secondaryList.getLayoutParams().height = height;
		// Only the primary adapter is created here; the secondary one is created in
		// showDistrictionList when the first block reply arrives. Both lists share one click
		// listener, which tells them apart by view id.
		primaryAdapter = new DistrictionAdapter(primaryData);
		primaryList.setAdapter(primaryAdapter);		
		primaryList.setOnItemClickListener(itemClickListener);
		secondaryList.setOnItemClickListener(itemClickListener);
	}
	
	
	/**
	 * 获取商圈类型
	 */
	private void getCategory(){
		requestType = REQUEST_TYPE_CATEGORY;
	    String url = String.format("%s/http/districtlist", Helper.getHostIp(MyApplication.getInstance()));
		String newUrl = Helper.appendCommonUrlPara(url, mContext);
		doGetContent(newUrl);
	}
	
	/**
	 * 获取商圈列表
	 */
	private void getDistrictionList(DistrictionInfo primaryInfo){
		requestType = REQUEST_TYPE_DISTRCTION_LIST;
		// Bumping the counter before sending lets doGetContent capture this value, so a reply for
		// an earlier region is discarded.
		blockRequestSeq++;
		String code = primaryInfo.itemCode;
		String url = String.format("%s/http/blocklist?districtid=%s", 
				Helper.getHostIp(MyApplication.getInstance()), code);
		String newUrl = Helper.appendCommonUrlPara(url, mContext);
		// Old blocks are cleared at once, so the right list shows empty while the request runs
		// instead of showing the previous region's blocks.
		secondaryData.clear();
		if(secondaryAdapter != null){
			secondaryAdapter.notifyDataSetChanged();
		}
		doGetContent(newUrl);
	}
	
	/**
	 * 列表点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long arg3) {
			DistrictionInfo districtionInfo;
			int parentId = parent.getId();
			String noPrefer = mContext.getResources().getString(R.string.nopreference);
			if(parentId == R.id.primary_filter_list){ //第一个list被点击				
				districtionInfo = (DistrictionInfo) primaryAdapter.getItem(position);
				String code = districtionInfo.itemCode;
				// A region with code "-1" is reported straight away, without loading blocks or
				// changing the highlighted row.
				if(code.equals("-1")){
					Message msg = new Message();
					msg.obj = districtionInfo;
					msg.what = 3;
					msg.arg1 = BLOCK_NOT_SETTED; // 大区没有设置
					mHandler.sendMessage(msg);
				} else{
					primaryAdapter.setSelectedPosition(position);
					getDistrictionList(districtionInfo);
				}
			} else if(parentId == R.id.secondary_filter_list){ //第二个list被点击
				districtionInfo = (DistrictionInfo) secondaryAdapter.getItem(position);
				Message msg = new Message();		
				// Choosing the row whose label equals the localized no-preference string reports
				// the region highlighted in the left list instead of the block, flagged as not
				// set.
				if(districtionInfo.itemDescriptor.equals(noPrefer)){ //此处选择了不限，传递大区信息
					districtionInfo = primaryAdapter.getSelectedData();
					msg.arg1 = BLOCK_NOT_SETTED; // 大区没有设置
				} else{
					msg.arg2 = BLOCK_SETTED; // 商圈已设置
				}						
				msg.obj = districtionInfo;  				
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
		
	};
	
	/**
	 * Shared by both lists. It keeps the list it is given rather than a copy, so changes to
	 * primaryData or secondaryData appear after notifyDataSetChanged. Only an adapter marked by
	 * becomeParentAdapter draws the checked and normal backgrounds; any other adapter draws its
	 * rows transparent.
	 */
	private class DistrictionAdapter extends BaseAdapter{
		private int selectedPosition = -1;
		private List<DistrictionInfo> mData; 
		private boolean isParentAdapter = false;
		public DistrictionAdapter(List<DistrictionInfo> data){
			mData = data;
		}
		
		public void becomeParentAdapter(){
			isParentAdapter = true;
		}
		
		public DistrictionInfo getSelectedData(){
			return (DistrictionInfo) mData.get(selectedPosition);
		}
		
		public void setSelectedPosition(int position){
			selectedPosition = position;
			notifyDataSetChanged();
		}
		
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
			
			if(selectedPosition == position && isParentAdapter){
				convertView.setBackgroundResource(R.drawable.parent_list_item_check);
			} else{
				if(isParentAdapter)
					convertView.setBackgroundResource(R.drawable.parent_list_item_normal);
				else
					convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// The tag holds the item code; the click listener reads items from the adapter rather
			// than from this tag.
			convertView.setTag(mData.get(position).itemCode);
			TextView textView = (TextView) convertView.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);
			
			return convertView;
		}
		
	}
	
	protected void doGetContent(String url) {
		String language = Helper.getLanguageEnv();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(mContext));
		client.addHeader("Accept-Language", language);
		// The counter is captured when the request is sent and compared with the current value on
		// reply. For example, tapping region A (seq 1) and then B (seq 2) drops A's late reply
		// because 1 != 2. Category replies ignore this check.
		final int seq = blockRequestSeq;
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String result = new String(responseBody);
				if(requestType == REQUEST_TYPE_CATEGORY){ // 获取类别列表
					if(!isDataGetted){
						isDataGetted = true;
						// The left list is cleared before parsing, so fetching again after
						// setDataGetted(false) does not duplicate regions.
						primaryData.clear();
						showCategory(result);
					}
				} else{ // 商圈列表
					if(seq == blockRequestSeq){
						showDistrictionList(result);
					}
				}
						
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed request only shows a toast. isDataGetted stays unchanged, so after a
				// failed category request a later getFilterCondition call retries it.
				Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 解析类别数据，并显示
	 */
	private void showCategory(String result){
		// Expects an object whose "list" array holds districtId/districtName pairs. A
		// JSONException ends parsing early, but rows added before it are kept and the adapter is
		// still refreshed.
		try {
			JSONObject object = new JSONObject(result);
			JSONArray array = (JSONArray) object.get("list");
			JSONObject districtionobjt;
			for(int i=0;i<array.length();i++){
				districtionobjt = (JSONObject) array.opt(i);
				String id = districtionobjt.getString("districtId");
				String name = districtionobjt.getString("districtName");
				DistrictionInfo info = new DistrictionInfo();
				info.itemCode = id;
				info.itemDescriptor = name;
				primaryData.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		primaryAdapter.notifyDataSetChanged();
		// Marks the left list as the one that draws selection backgrounds.
		primaryAdapter.becomeParentAdapter();
	}
	
	/**
	 * 解析商圈数据，并显示
	 */
	private void showDistrictionList(String result){
		// Reads id/name pairs from "list" into secondaryData, which getDistrictionList has already
		// emptied; on a JSONException the rows parsed so far are still shown.
		try {
			JSONObject object = new JSONObject(result);
			JSONArray array = (JSONArray) object.get("list");
			JSONObject positionobjt;
			for(int i=0;i<array.length();i++){
				positionobjt = (JSONObject) array.opt(i);
				String id = positionobjt.getString("id");
				String name = positionobjt.getString("name");
				DistrictionInfo info = new DistrictionInfo();
				info.itemCode = id;
				info.itemDescriptor = name;
				secondaryData.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The right list's adapter is created on the first block reply and reused afterwards; it
		// is never marked as parent.
		if(secondaryAdapter == null){
			secondaryAdapter = new DistrictionAdapter(secondaryData);
			secondaryList.setAdapter(secondaryAdapter);
		}
		secondaryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Row model for both lists: itemCode is the server id and itemDescriptor the displayed name.
	 */
	public class DistrictionInfo{
		public String itemCode;
		public String itemDescriptor;
	}
}
