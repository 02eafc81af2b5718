/*
 * Shows the user's favorite sellers in a pull-to-refresh list that is filled page by page from the
 * server. onCreate wires up the list and calls getContent, whose success callback passes the JSON
 * to showData. showData appends rows to mData, which the adapter renders and the click, long-click
 * and context-menu handlers index into. Pulling down reloads from page one, pulling up loads the
 * page held in currPageIndex, and pulling from the end is switched off once every record is
 * loaded. Cancelling a favorite from the context menu sends a cancel command and, on success,
 * reloads the whole list.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListActivity extends FragmentActivityBase {

	protected static final int MENU_VIEW = 1;
	protected static final int MENU_CANCEL_FAVORITE = 2;
	protected static final int MENU_DELETE = 3;
	/**
	 * Index into mData, not into the list view, of the row last long-pressed. It is already
	 * shifted past the header so that onContextItemSelected can use it directly.
	 */
	protected int longClickPosition = 0;
	public ProgressView m_pPregressView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;

	MyAdapter adapter;
	/**
	 * One map per row, keyed threadId, sellerId (an Integer), sellerCode, sellerName and
	 * createdOn.
	 */
	private List<Map<String, Object>> mData;

	private String tag = "FavoriteListActivity";

	@Override
	public void retry() {
		// A retry always restarts from page one.
		getContent(LoadType.Init);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favoritelist);
		initPullToRefresh();

		super.initGesture();

		// The adapter can be built before mData exists because getCount reads mData only when
		// asked. mData must exist before getContent, which clears it.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent(LoadType.Init);
	}

	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A refresh turns pulling from the end back on, since showData may have
						// turned it off after the last page.
						getContent(LoadType.PULL_TO_REFRESH);
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getContent(LoadType.PULL_TO_LOADMORE);
					}
				});
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
                // While the user is pulling, the header shows when the list was last updated.
                if(state == State.PULL_TO_REFRESH){
                	mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
                }
                	// The pull label follows the direction, so pulling up and pulling down show
                	// different prompts.
                	if (Mode.PULL_FROM_END == direction) {
                		String label = FavoriteListActivity.this.getResources().getString(R.string.pulluptorefresh);
                		mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                	}
                	else if (Mode.PULL_FROM_START == direction) {
                		String label = FavoriteListActivity.this.getResources().getString(R.string.pulldowntorefresh);
                		mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                	}
            }
        });
	}

	/**
	 * Init and PULL_TO_REFRESH empty the list and reset the inherited currPageIndex to 1, while
	 * PULL_TO_LOADMORE asks for currPageIndex. Each success then increments it. For example, after
	 * Init succeeds currPageIndex is 2, so a pull-up requests page 2 and leaves it at 3.
	 */
	private void getContent(final LoadType type) {
		int currentPage = 1;
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			mData.clear();
			adapter.notifyDataSetChanged();
			currentPage = currPageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			currentPage = currPageIndex;
		}

		String url = String.format("%s/http/my", super.getHostIp());
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "getfavoritelist");
        super.addAuthPara(params);
		params.put("page", String.valueOf(currentPage));

		// The request is asynchronous, so the callbacks run after getContent has returned.
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] response) {
				String strContent = new String(response);
				findViewById(R.id.lListViewWrapper).setVisibility(
						View.VISIBLE);
				hideIndicator();
				currPageIndex++;
				// Clearing again on a refresh response means the reply replaces whatever rows were
				// in mData when it arrived.
				if (type == LoadType.PULL_TO_REFRESH) {
					mData.clear();
				}
				setLastUpdateTime();
				// The spinner is stopped before parsing, so it stops even if the JSON is bad.
				mPullRefreshListView.onRefreshComplete();
				showData(strContent, type);	
			}

			// On failure the load type is passed on together with the wrapper view, and the
			// spinner is still stopped.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				(FavoriteListActivity.this).httpRequestfailed(FavoriteListActivity.this,
											R.id.lListViewWrapper, "FavoriteList", type);
				mPullRefreshListView.onRefreshComplete();
			}

		});

	}

	@Override
	protected void showData(String strContent, LoadType type) {
		Log.v(tag, strContent);
		int nRecordCount = 0;
		int nTotalCount = 0;
		try {
			JSONObject jsonObj = new JSONObject(strContent);
			JSONArray jsonArrayList = (JSONArray) jsonObj.get("list");
			nTotalCount = Integer.parseInt(jsonObj.getString("totalCount"));
			nRecordCount = Integer.parseInt(jsonObj.getString("recordCount"));
			for (int i = 0; i < nRecordCount; i++) {
				JSONObject jsonObjList = (JSONObject) jsonArrayList.opt(i);
				String strthreadId = Helper.checkStringNull(jsonObjList
						.getString("threadId"));
				int nsellerId = jsonObjList.getInt("sellerId");
				String strSellerCode = Helper.checkStringNull(jsonObjList
						.getString("sellerCode"));
				String strsellerName = Helper.checkStringNull(jsonObjList
						.getString("sellerName"));
				String strcreatedOn = Helper.checkStringNull(jsonObjList
						.getString("createdOn"));

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("threadId", strthreadId);
				item.put("sellerId", nsellerId);
				item.put("sellerCode", strSellerCode);
				item.put("sellerName", strsellerName);
				item.put("createdOn", strcreatedOn);
				mData.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is set again on every page, and notify runs only when new rows arrived.
		mActualListView.setAdapter(adapter);
		if (nRecordCount > 0)
			adapter.notifyDataSetChanged();

		int nCount = mData.size();
		// Scrolls to where the new page begins. For example, with 30 rows after adding 10, the
		// position is 30 - 10 = 20.
		mActualListView.setSelection(nCount - nRecordCount);
		showTotalCount(nTotalCount);

		// Loading more is disabled once the loaded rows reach the total, or when the total is zero
		// or absent. For example, a total of 25 with 30 rows disables it, while 25 with 20 rows
		// keeps both directions.
		if (nTotalCount > 0) {
			if (nTotalCount <= nCount) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}
		// List positions are shifted by one for the pull-to-refresh header
		mActualListView
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Opens the seller details for the tapped row, passing its sellerCode.
					String sellerCode = (String)mData.get(position-1).get("sellerCode");
					Intent intent = new Intent(FavoriteListActivity.this, SellerDetailsActivity.class);
					intent.putExtra("sellerCode", sellerCode);
					startActivity(intent);
				}
			});

		// These listeners are registered again after each page, and each registration replaces the
		// one before.
		mActualListView
			.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(R.string.operation);
					menu.add(0, MENU_VIEW, 0, R.string.view);
					menu.add(0, MENU_CANCEL_FAVORITE, 1, R.string.cancelfavorite);
				}
			});
		mActualListView
			.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
					// longClickPosition is set here but read only later, when the user picks an
					// item. Returning true consumes the long press.
					mActualListView.showContextMenu();
					longClickPosition = position-1;
					return true;
				}
	     	});
	}

	/**
	 * sellerCode is read before the switch, so longClickPosition must point at an existing row
	 * whichever item was picked. View returns true at once, while cancel goes on to the superclass
	 * call.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int nSellerId = 0;
		String sellerCode = (String)mData.get(longClickPosition).get("sellerCode");

		switch (item.getItemId()) {
		case MENU_VIEW:
			Intent intent = new Intent(FavoriteListActivity.this,SellerDetailsActivity.class);
			intent.putExtra("sellerCode", sellerCode);
			startActivity(intent);
			return true;
		case MENU_CANCEL_FAVORITE:
			// The cast works because showData stored sellerId as a boxed int.
			nSellerId = (Integer)mData.get(longClickPosition).get("sellerId");
			cancelFavorite(nSellerId);
			break;
		case MENU_DELETE:
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the title to the list name followed by the total, e.g. "name(25)".
	 */
	private void showTotalCount(int nCount) {
		Resources res = getResources();
		String strTitle = String.format("%s(%d)", res.getString(R.string.favoritelist), nCount);
		setCustomTitle(strTitle);
	}

	/**
	 * Renders mData by position. getItem and getItemId both return the position itself, not the
	 * row map.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A layout is inflated only when there is no recycled view, and its text views are
			// cached in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.favoritelistitem, null);
				holder.sellerCode = (TextView) convertView.findViewById(R.id.sellercode);
				holder.sellerName = (TextView) convertView.findViewById(R.id.sellername);
				holder.createdOn = (TextView) convertView.findViewById(R.id.createdon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.sellerCode.setText((String) mData.get(position).get("sellerCode"));
			holder.sellerName.setText((String) mData.get(position).get("sellerName"));
			holder.createdOn.setText((String) mData.get(position).get("createdOn"));

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView sellerCode;
		public TextView sellerName;
		public TextView createdOn;
	}

	protected void showProgress(){
		// Each call builds a new ProgressView and keeps it in m_pPregressView so the request
		// callbacks can dismiss it. Cancelling it only logs.
		m_pPregressView = new ProgressView(this,R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			
			@Override
			public void onCancel(ProgressView progress) {
				Log.i("progress","cancel");
			}
		});
		m_pPregressView.show();
	}

	/**
	 * Sends the cancel command with the seller's id. A resultId of "0" counts as success.
	 */
	private void cancelFavorite(int sellerId) {
		String url = String.format("%s/http/Favorite", super.getHostIp());
		url = appendCommonUrlPara(url);
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "cancel");
        super.addAuthPara(params);
		params.put("SellerId", sellerId);
		showProgress();
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] response) {
				String strContent = new String(response);
				// The progress view is dismissed before parsing, so it closes even when the reply
				// isn't valid JSON.
				m_pPregressView.dismiss();
				try {
					JSONObject jsonObj = new JSONObject(strContent);
					String strResultId = jsonObj.getString("resultId");
					String strResultDesc = jsonObj.getString("resultDesc");
					if ("0".equals(strResultId)){
						// On success the whole list is reloaded from page one and the server's
						// description is shown in a dialog. Any other resultId shows the
						// description as a toast.
						getContent(LoadType.Init);
						showTipDialog(FavoriteListActivity.this,strResultDesc);
					}else{
						Toast.makeText(getApplication(), strResultDesc, Toast.LENGTH_SHORT).show();
					}

					
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// On a network failure a fixed failure message is shown instead of the server's
				// text.
				m_pPregressView.dismiss();
				String strTip = getResources().getString(R.string.cancelfavoritefailure);
				showTipDialog(FavoriteListActivity.this,strTip);
			}
		});		
	}

	public static void main(String[] args) {

	}

}
