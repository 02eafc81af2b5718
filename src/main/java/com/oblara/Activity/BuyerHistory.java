/*
 * Shows the signed-in buyer's order list as an expandable list, one group per order with its trace
 * records as children, fetched page by page from the server's "myorderlist" command. getContent
 * sends the request, and its success handler clears or keeps the lists before showData parses the
 * JSON into mGroupData and mChildData and refreshes the adapter. Pull-down refresh and first load
 * restart at page 1, and pull-up load-more appends the next page; pull-from-end is switched off
 * once every order is loaded. A child's comment button opens an edit dialog whose confirmed text
 * modifyComment posts back through the "setbuyeropinion" command.
 */
package com.oblara.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyerHistory extends FragmentActivityBase implements View.OnClickListener {
    private PullToRefreshExpandableListView mPullRefreshListView;
    private MyExpandableAdapter mExpandableAdapter;
    /**
     * One map per order, in server order, read by position as the adapter's groups.
     */
    private List<Map<String, Object>> mGroupData;
    /**
     * Trace records of all loaded orders in one flat list; the adapter links each to its group by
     * matching orderCode.
     */
    private List<Map<String, Object>> mChildData;
    private ExpandableListView mActualListView;
    private String username;
    private String password;
    private MyApplication app;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.buyerhistory); 
        super.initGesture();
        app = MyApplication.getInstance();
        mGroupData = new ArrayList<Map<String, Object>>();
        mChildData = new ArrayList<Map<String, Object>>();
        
        // Must run before setAdapter, because it assigns mActualListView.
        initPullToRefresh();
        mExpandableAdapter = new MyExpandableAdapter(this);
        mActualListView.setAdapter(mExpandableAdapter);
        
        // First load asks for page 1; success then shows the wrapper view and the list.
        getContent(Define.LoadType.Init);
    }
    
    /**
     * BOTH lets the user pull from the top to refresh and from the bottom to load more.
     */
    private void enablePullFromEnd() {
    	mPullRefreshListView.setMode(Mode.BOTH);
    }
    
    private void disablePullFromEnd() {
    	mPullRefreshListView.setMode(Mode.PULL_FROM_START);
    }
    
    private void initPullToRefresh() {
    	mPullRefreshListView = (PullToRefreshExpandableListView)findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();
        
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {
    		@Override
    		public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
    			getContent(Define.LoadType.PULL_TO_REFRESH);
    			// Turns load-more back on after a refresh, because showData may have switched it
    			// off when the previous data reached the total.
    			enablePullFromEnd();
    		}
    		@Override
    		public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
    			getContent(Define.LoadType.PULL_TO_LOADMORE);
    		}
        });
        
        mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ExpandableListView>() {
    		@Override
    		public void onPullEvent(PullToRefreshBase<ExpandableListView> refreshView,
    				State state, Mode direction) {
    			// The last-updated label is only set while the pull is still short of releasing.
    			if (state == State.PULL_TO_REFRESH) {
    				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
    			}
    			
    			if (Mode.PULL_FROM_END == direction) {
    				String labelPullUpToRefresh = BuyerHistory.this.getResources().getString(R.string.pulluptorefresh);
    				mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(labelPullUpToRefresh);
    			} else if (Mode.PULL_FROM_START == direction) {
    				String labelPullDownToRefresh = BuyerHistory.this.getResources().getString(R.string.pulldowntorefresh);
    				mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(labelPullDownToRefresh);
    			}
    		}
        });
    }
    
    @Override
    protected void retry() {
        // Retrying starts again from page 1 and replaces the lists instead of appending.
        getContent(Define.LoadType.Init);
    }
    
    private void getContent(final Define.LoadType type) {
    	// PULL_TO_REFRESH, Init and retry reset currPageIndex to 1. Load-more reuses
    	// currPageIndex. Every successful response then increments it.
    	int page = currPageIndex;
        if (Define.LoadType.PULL_TO_REFRESH == type) {
        	page = currPageIndex = 1;
        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
        	page = currPageIndex;
        } else {
        	// Init and any other type fall here, just like a refresh.
        	page = currPageIndex = 1;
        }
        
        String path = String.format("%s/http/my", super.getHostIp());
        path = super.appendCommonUrlPara(path);
        AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        // Common auth parameters come first, then the command and the page number.
        super.addAuthPara(params);
        params.put("command", "myorderlist");
        params.put("page", page);
        
		client.get(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Decoded with the platform default charset.
				String html = new String(responseBody);
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				BuyerHistory.this.hideIndicator();
				// Bumped before parsing, so the page counts as consumed even if showData then
				// fails or sends the user to log in again.
				currPageIndex++;
				
				// Refresh, Init and retry replace the lists. Load-more appends, because showData
				// always adds to mGroupData and mChildData.
				if (type != Define.LoadType.PULL_TO_LOADMORE) {
	                mGroupData.clear();
	                mChildData.clear();
	            }
				
				// The spinner is stopped before parsing, so a slow parse no longer shows as
				// refreshing.
				BuyerHistory.this.setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();
				showData(html, type);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed refresh keeps the old rows and only shows a tip; first load and
				// load-more show the retry view. currPageIndex is left alone, so the next
				// load-more asks for the same page again.
				if (Define.LoadType.PULL_TO_REFRESH == type) {
					BuyerHistory.this.showErrorTipDialog(R.string.error_network_problem);
				} else {
					BuyerHistory.this.showErrorWithRetry();
				}
				mPullRefreshListView.onRefreshComplete();
			}
			
		});
    }
    
    @Override
    protected void showData(String html, Define.LoadType type) {
    	int totalCount = 0;
        try {
        	JSONObject resultJsonObj = new JSONObject(html);
        	// Any resultId other than "0" is treated as a lost session: the stored login flag and
        	// password are cleared, the user is sent to log in, and this screen closes without
        	// touching the lists.
        	if (!"0".equals(resultJsonObj.getString("resultId"))) {
        		Share.saveBooleanByKey(getApplicationContext(), "logined", false);
        		Share.saveStringByKey(getApplicationContext(), "password", "");
        		app.setLogin(false);
        		needReLogin();
        		finish();
        		return;
        	}
        	JSONArray ordersArray = (JSONArray)resultJsonObj.get("listOrder");
        	totalCount = Integer.parseInt(resultJsonObj.getString("totalCount"));
        	// The loop count comes from recordCount, not from the array's length.
        	int recordCount = Integer.parseInt(resultJsonObj.getString("recordCount"));
            for (int i = 0; i < recordCount; i++) {
            	JSONObject orderItem = (JSONObject)ordersArray.opt(i);
                String threadId = Helper.checkStringNull(orderItem.getString("threadId"));
                String orderCode = Helper.checkStringNull(orderItem.getString("orderCode"));
                String statusName = Helper.checkStringNull(orderItem.getString("statusName"));
                String subjectName = Helper.checkStringNull(orderItem.getString("subjectName"));
                String createdOn = Helper.checkStringNull(orderItem.getString("createdOn"));
                
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("threadId", threadId);
                item.put("orderCode", orderCode);
                item.put("subjectName", subjectName);
                item.put("statusName", statusName);
                item.put("createdOn", createdOn);
                // Appended, so on load-more the new orders follow the ones already shown.
                mGroupData.add(item);
            }
            
            // Traces are kept for every order in the response, whatever its page, and are all
            // appended to one list.
            JSONArray tracesArray = (JSONArray)resultJsonObj.get("listTrace");
            int tracesCount = tracesArray.length();
            for (int i = 0; i < tracesCount; i++) {
            	JSONObject traceItem = (JSONObject)tracesArray.opt(i);
            	String threadId = Helper.checkStringNull(traceItem.getString("threadId"));
            	String orderCode = Helper.checkStringNull(traceItem.getString("orderCode"));
                String statusName = Helper.checkStringNull(traceItem.getString("statusName"));
                String sellerName = Helper.checkStringNull(traceItem.getString("sellerName"));
                String sellerCode = Helper.checkStringNull(traceItem.getString("sellerCode"));
                String createdOn = Helper.checkStringNull(traceItem.getString("createdOn"));
                String comment = Helper.checkStringNull(traceItem.getString("comment"));
                // Both stay strings; onClick parses commentMaxLen as an int, and getChildView
                // compares canSetComment with "1".
                String commentMaxLen = Helper.checkStringNull(traceItem.getString("commentMaxLen"));
                String canSetComment = Helper.checkStringNull(traceItem.getString("canSetComment"));
                
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("threadId", threadId);
                item.put("orderCode", orderCode);
                item.put("sellerCode", sellerCode);
                item.put("sellerName", sellerName);
                item.put("statusName", statusName);
                item.put("createdOn", createdOn);
                item.put("comment", comment);
                item.put("commentMaxLen", commentMaxLen);
                item.put("canSetComment", canSetComment);
            	mChildData.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rows parsed before the error stay in the lists and are still shown.
            mExpandableAdapter.notifyDataSetChanged();
            showErrorTipDialog(R.string.error_network_problem);
            return;
        }
        
        mExpandableAdapter.notifyDataSetChanged();
        int loadedCount = mGroupData.size();
        showTotalCount(totalCount);
        // With a total of 25, loading 10 rows keeps load-more on, and loading 25 turns it off; a
        // total of 0 turns it off at once.
        if (totalCount <= 0 || totalCount <= loadedCount) {
            disablePullFromEnd();
            showNoMore();
        }
        // Every group is expanded again, including those from earlier pages.
        expandGroup();
    }
    
    private void expandGroup() {
    	for (int i = 0; i < mExpandableAdapter.getGroupCount(); i++) {
    		mActualListView.expandGroup(i);
    	}
    }
    
    private void showTotalCount(int totalCount) {
    	// For a total of 25 the title reads as the order-list label followed by "(25)".
    	setCustomTitle(String.format("%s(%d)", getResources().getString(R.string.myorderlist), totalCount));
    }
    
    @Override
    public void onClick(View v) {
    	int viewId = v.getId();
        switch (viewId) {
	        case R.id.commentbutton:
	        	// The tag is the trace's threadId string, set in getChildView; it is parsed to an
	        	// int for the dialog and kept as a string for the lookup.
	        	String threadIDTag = (String)v.getTag();
	        	int threadID = Integer.parseInt(threadIDTag);
	        	Map<String, Object> commentMaterialItem = (Map<String, Object>)getChild(threadIDTag);
	        	String content = (String)commentMaterialItem.get("comment");
	        	String maxLengthStr = (String)commentMaterialItem.get("commentMaxLen");
	        	int maxLength = Integer.parseInt(maxLengthStr);
	        	// The comment is prefilled, and the dialog length is capped at commentMaxLen; on
	        	// confirm the thread id comes back through onEditPositiveButtonClicked.
	        	showEditDialog(BuyerHistory.this, (String)getResources().getText(R.string.comment), content, maxLength, threadID);
	        	break;
	        default:
	        	super.onClick(v);
	        	break;
        }
    }
    @Override
    protected void onEditPositiveButtonClicked(int clickedID, String text) {
    	modifyComment(clickedID, text);
    }
    
    private void modifyComment(int threadID, String text) {
    	String actionStr = "setbuyeropinion";
    	// The command goes in the query string, while the thread id and the text go in the POST
    	// body.
    	String path = String.format("%s/http/my?command=%s", super.getHostIp(), actionStr);
    	path = super.appendCommonUrlPara(path);
    	AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        params.put("Threadid", String.valueOf(threadID));
        params.put("BuyerComment", text);
        
		client.post(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {}

			@Override
			public void onRetry(int retryNo) {}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String html = new String(responseBody);
				try {
					JSONObject resultJsonObj = new JSONObject(html);
					// The list is not reloaded, so the row keeps showing the old comment until the
					// next refresh.
					if ("0".equals(resultJsonObj.getString("resultId"))) {
						showTip(resultJsonObj.getString("resultDesc"));
					} else {
						String messqge = resultJsonObj.getString("resultDesc");
						// Server errors are shown as a short toast at the top of the screen, using
						// the server's own message.
						Toast toast = Toast.makeText(getApplicationContext(), messqge, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				BuyerHistory.this.showErrorTipDialog(R.string.error_network_problem);
			}
			
		});
    }
    
    /**
     * Linear search that returns the first trace whose threadId equals the given one, ignoring
     * case, or null when none matches.
     */
    private Object getChild(String threadID) {
    	Object childItem = null;
    	for (int i = 0; i < mChildData.size(); i++) {
    		String tmpID = (String)mChildData.get(i).get("threadId");
    		if (tmpID.equalsIgnoreCase(threadID)) {
    			childItem = mChildData.get(i);
    			break;
    		}
    	}
    	return childItem;
    }
    
    /**
     * Reads the activity's two lists directly: groups by position, and children found by scanning
     * mChildData for the group's orderCode.
     */
    private class MyExpandableAdapter extends BaseExpandableListAdapter {
    	private LayoutInflater mInflater;
    	
    	public MyExpandableAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}

		@Override
		public boolean hasStableIds() {
			// Every id is 0, so ids cannot tell rows apart.
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, Object> item = (Map<String, Object>)getChild(groupPosition, childPosition);
			// A new view is inflated on every call, and convertView is never reused.
			View itemView = mInflater.inflate(R.layout.buyerhistory_item_child, null);
			TextView tSellerName = (TextView)itemView.findViewById(R.id.tSellerName);
			TextView tSellerCode = (TextView)itemView.findViewById(R.id.tSellerCode);
			TextView tStatusName = (TextView)itemView.findViewById(R.id.tStatusName);
			TextView tCreatedOn = (TextView)itemView.findViewById(R.id.tCreatedOn);
			Button commentbutton = (Button)itemView.findViewById(R.id.commentbutton);
			TextView comment = (TextView)itemView.findViewById(R.id.comment);
			tSellerName.setText((String)item.get("sellerName"));
			tSellerCode.setText((String)item.get("sellerCode"));
			tStatusName.setText((String)item.get("statusName"));
			tCreatedOn.setText((String)item.get("createdOn"));
			comment.setText((String)item.get("comment"));
			String canEdit = (String)item.get("canSetComment");
			// Only traces with canSetComment "1" get a working button, whose click goes to the
			// activity's onClick; all others hide it.
			if (canEdit.equals("1")) {
				commentbutton.setTag(item.get("threadId"));
				commentbutton.setOnClickListener(BuyerHistory.this);
			} else {
				commentbutton.setVisibility(View.GONE);
			}
			return itemView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int result = 0;
			String fStr = (String)mGroupData.get(groupPosition).get("orderCode");
            for (int i = 0; i < mChildData.size(); i++) {
            	String str = (String)mChildData.get(i).get("orderCode");
            	if (str.equalsIgnoreCase(fStr))
            		result++;
            }
            return result;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroupData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View itemView = mInflater.inflate(R.layout.buyerhistory_item, null);
            TextView tSubjectName = (TextView)itemView.findViewById(R.id.tSubjectName);
            TextView tOrderCode = (TextView)itemView.findViewById(R.id.tOrderCode);
            TextView tStatusName = (TextView)itemView.findViewById(R.id.tStatusName);
            TextView tCreatedOn = (TextView)itemView.findViewById(R.id.tCreatedOn);
            tOrderCode.setText((String)mGroupData.get(groupPosition).get("orderCode"));
            tSubjectName.setText((String)mGroupData.get(groupPosition).get("subjectName"));
            tStatusName.setText((String)mGroupData.get(groupPosition).get("statusName"));
            tCreatedOn.setText((String)mGroupData.get(groupPosition).get("createdOn"));
			return itemView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			int result = 0;
			String fStr = (String)mGroupData.get(groupPosition).get("orderCode");
            for (int i = 0; i < mChildData.size(); i++) {
            	String str = (String)mChildData.get(i).get("orderCode");
            	if (str.equalsIgnoreCase(fStr)) {
	            	if (result == childPosition) {
	            		return mChildData.get(i);
	            	} else {
	            		result++;
	            	}
            	}
            }
            // Reached only when childPosition is not below the count that getChildrenCount gives.
            return null;
		}
	
    }
    
}
