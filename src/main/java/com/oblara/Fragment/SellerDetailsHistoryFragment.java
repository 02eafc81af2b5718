/*
 * Lists buyer comments parsed from a JSON string passed in the fragment's arguments under the key
 * response. Each onResume finds the pull-to-refresh list in the host activity, creates a fresh
 * adapter and an empty mData, and then calls showData. showData appends one map per entry of the
 * listComment array and notifies the adapter. It also scrolls to the first new row and decides
 * whether pulling from the end is enabled.
 */
package com.oblara.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblara.Activity.R;
import com.oblara.common.Define;
import com.oblara.common.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerDetailsHistoryFragment extends Fragment {

	private String TAG = "ThreeFragment";
	private boolean mFromPush = false;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private List<Map<String, Object>> mData;
	private int currPageIndex = 1;
	MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.sellerdetailshistory, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the list is rebuilt from the arguments each time rather than
		// gaining duplicates. The lookup goes through the activity, which works because the
		// fragment's view is attached to the activity by the time onResume runs.
		initPullToRefresh();
		
		adapter = new MyAdapter(getActivity());
		// The adapter is created before this list exists but reads the field on every call, so it
		// sees the new list.
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		
		Bundle data = getArguments();
		if (data != null)
		{
			// Without arguments or a response string, the list stays empty.
			String string = data.getString("response");
			if (string != null)
			{
				showData(string, Define.LoadType.Init);
			}
		}
		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void enablePullFromEnd()
	{
	}

	private void disablePullFromEnd()
	{
	}
	
	private void initPullToRefresh()
	{
		mPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.lListViewHistory);
		mActualListView = mPullRefreshListView.getRefreshableView();
	}

	/**
	 * A missing listComment key, or a missing field in an item, throws JSONException and stops
	 * parsing. Rows added before the failure stay, later ones are dropped, and the adapter is
	 * still notified. A listComment value that is not an array adds nothing.
	 */
	protected void showData(String string, Define.LoadType type) {    	
		int totalCount = 0;
		int currItemCount = 0;
		int newRecordCount = 0;
		try {
			JSONObject result = new JSONObject(string);
			Object PersonalComment = result.get("listComment");
				if (PersonalComment instanceof JSONArray) {
					JSONArray items = (JSONArray) result.get("listComment");

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = (JSONObject) items.opt(i);	
						@SuppressWarnings("unused")
						String id = item.getString("id");
						id = Helper.checkStringNull(id);
						
						String subjectName = item.getString("subjectName");
						subjectName = Helper.checkStringNull(subjectName);
						
						String blockName = item.getString("blockName");
						blockName = Helper.checkStringNull(blockName);
						
						String comment = item.getString("buyerComment");
						comment = Helper.checkStringNull(comment);
						
						String matchTime = item.getString("createdOn");
						matchTime = Helper.checkStringNull(matchTime);
						
						Map<String, Object> map = new HashMap<String, Object>();  
						map.put("subjectName", subjectName); 
			      		map.put("blockName", blockName); 
			      		map.put("comment", comment);
			      		map.put("matchTime", matchTime);
			      		
			      		mData.add(map);
			      		currItemCount++;
					}
				}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ListView listView = mActualListView;
		adapter.notifyDataSetChanged();	
		int loadedCount = mData.size();
		// Selects the first row added by this call. With 10 rows already loaded and 5 new ones,
		// mData holds 15 and the selection is 15 - 5 = 10. On the Init load from onResume, mData
		// started empty, so row 0 is selected.
		listView.setSelection(loadedCount - currItemCount);

		showTotalCount(totalCount, newRecordCount, currItemCount, type);
		
		// Pulling from the end stays enabled only while the reported total exceeds the number of
		// loaded rows. A zero total disables it.
		if (totalCount > 0) {
			if (totalCount > loadedCount) {
				enablePullFromEnd();
			} else {
				disablePullFromEnd();
			}
		} else {
			disablePullFromEnd();
		}
	}
	
	private void showTotalCount(int totalCount, int newRecordCount, int currItemCount, Define.LoadType type) 
    {
    	// The searched-count text is skipped for pull-to-refresh loads and when the total is zero.
    	if (totalCount > 0 && Define.LoadType.PULL_TO_REFRESH != type) {
			String format = getResources().getString(R.string.orderordersearched);
			String.format(format, totalCount);
		}

		String format = getResources().getString(R.string.serviceshow);
		String.format(format, totalCount);
    }

	
	public final class ViewHolder {
		public TextView subjectName;
		public TextView blockName;
		public TextView matchTime;
	    public TextView comment;
	}
	
	public class MyAdapter extends BaseAdapter {
		Context mContext;
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mData.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up only when a row is first inflated. All four texts are
			// reset on every bind, so a recycled row keeps no stale values.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.sellerdeailshistorylistitem, null);

				holder.subjectName = (TextView) convertView.findViewById(R.id.subjectNameOfHistory);
				holder.blockName = (TextView) convertView.findViewById(R.id.blockName);
				holder.matchTime = (TextView) convertView.findViewById(R.id.matchTime);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.subjectName.setText((String) ((Map) mData.get(position)).get("subjectName"));
			holder.blockName.setText((String) ((Map) mData.get(position)).get("blockName"));
			holder.matchTime.setText((String) ((Map) mData.get(position)).get("matchTime"));
			holder.comment.setText((String) ((Map) mData.get(position)).get("comment"));
			return convertView;
		}
	}
}
