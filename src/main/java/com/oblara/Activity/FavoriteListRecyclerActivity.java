/*
 * Shows the user's favorite sellers in a two-column staggered grid, with pull-down to refresh and
 * pull-up to load more, and lets a favorite be opened or removed through a long-press context
 * menu. getContent sends one page request, and its success handler passes the JSON reply to
 * showData. showData appends the rows to mData, binds them to the adapter and decides whether
 * pull-up stays enabled. The page counter currPageIndex is shared by the request and response
 * paths. After a favorite is cancelled, the list reloads from page 1.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Adapter.FavoriteListAdapter;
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

/**
 * 收藏列表
 *
 */
public class FavoriteListRecyclerActivity extends FragmentActivityBase {
	/**
	 * Position of the most recently long-pressed item. The adapter's long-click callback sets it,
	 * and onContextItemSelected reads it to pick the favorite that the menu acts on.
	 */
	protected int longClickPosition = 0;
	private String tag = "FavoriteListActivity";
	/**
	 * Rows of the grid, one map per favorite, keyed threadId, sellerId, sellerCode, sellerName,
	 * createdOn and urlThumbnail. It is emptied on the initial load and on pull-down, and added to
	 * on load-more.
	 */
	private List<Map<String, Object>> mData;
	FavoriteListAdapter mAdapter;
	private PullToRefreshRecyclerView mPullRefreshListView;	
	public ProgressView m_pPregressView;
	@Override
	public void retry() {
		// A retry always starts again from the first page.
		getContent(LoadType.Init);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favoritelistrecycler);
		initPullToRefresh();
		// 初始化本窗口滑屏事件变量
		super.initGesture();
		// mData must exist before getContent runs, because the Init path clears it.
		mData = new ArrayList<Map<String, Object>>();
		getContent(LoadType.Init);
	}
	private void enablePullFromEnd() {
		// BOTH adds pull-up at the bottom, to load the next page, on top of pull-down to refresh.
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		// Only pull-down is left; this is used once every favorite has been loaded.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshRecyclerView) findViewById(R.id.lListView);
		
		mAdapter = new FavoriteListAdapter(this);
		mPullRefreshListView.getRefreshableView().setItemAnimator(
				new DefaultItemAnimator());
		
		//设置适配器
		mPullRefreshListView.setAdapter(mAdapter);
		// Two vertical columns whose items can differ in height.
		mPullRefreshListView
				.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
		
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<RecyclerView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<RecyclerView> refreshView) {
						getContent(LoadType.PULL_TO_REFRESH);
						// A refresh starts paging over, so pull-up is turned back on even if an
						// earlier pass had reached the end and switched it off.
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<RecyclerView> refreshView) {
						getContent(LoadType.PULL_TO_LOADMORE);
					}
				});
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<RecyclerView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<RecyclerView> refreshView,
					State state, Mode direction) {
				// The last-updated label is set each time a pull begins, so it shows the time of
				// the previous successful load.
				if(state==State.PULL_TO_REFRESH){
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				// The prompt text is swapped by direction, so pulling up and pulling down show
				// different labels.
				if(Mode.PULL_FROM_END == direction){
					String pulluptorefresh = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pulluptorefresh);
				}else if(Mode.PULL_FROM_START == direction){
					String pulldowntorefresh = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pulldowntorefresh);
				}
				
			}
		});
	}
	/**
	 * Init and pull-down ask for page 1, empty the list at once and reset currPageIndex, while
	 * load-more asks for the page held in currPageIndex. The counter only moves on success, so a
	 * failed load-more asks for the same page next time. Example: Init requests page 1 and leaves
	 * the counter at 2; a later load-more requests page 2 and leaves it at 3.
	 */
	private void getContent(final LoadType type) {

		int page = 1;
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			mData.clear();
			mAdapter.notifyDataSetChanged();
			currPageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			page = currPageIndex;
		}
		String url = String.format("%s/http/my", getHostIp());
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "getfavoritelist");
		addAuthPara(params);
		params.put("page", String.valueOf(page));

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				{
					String responseContent = new String(responseBody);// 服务器实际返回的内容
					findViewById(R.id.lListViewWrapper)
							.setVisibility(View.VISIBLE);
					hideIndicator();
					currPageIndex++;
					// Pull-down clears the list again when its response arrives, so the refreshed
					// page replaces whatever the list held at that moment.
					if (type == LoadType.PULL_TO_REFRESH) {
						mData.clear();
					}
					setLastUpdateTime();
					// Stops the pull animation before the new data is bound.
					mPullRefreshListView.onRefreshComplete();
					showData(responseContent, type);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				httpRequestfailed(FavoriteListRecyclerActivity.this,
						R.id.lListViewWrapper, "FavoriteList", type);
				// Called on failure too, so a failed pull does not leave the loading indicator
				// running.
				mPullRefreshListView.onRefreshComplete();
			}

		});

	}

	/**
	 * 分析并显示内容
	 * 
	 * @param content
	 */
	@Override
	protected void showData(String content, LoadType type) {
		// The loop runs recordCount times, as the server reports it. Parsing stops at the first
		// JSON error, and items already added stay in mData and are still bound below.
		Log.v(tag, content);
		int recordCount = 0;
		int totalCount = 0;

		try {
			JSONObject jsonobj = new JSONObject(content);
			JSONArray items = (JSONArray) jsonobj.get("list");

			// totalCount is the size of the whole list across all pages and drives the title and
			// the end-of-list check. recordCount is the number of items on this page.
			totalCount = Integer.parseInt(jsonobj.getString("totalCount"));
			recordCount = Integer.parseInt(jsonobj.getString("recordCount"));
			for (int i = 0; i < recordCount; i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String threadId = item.getString("threadId");
				threadId = Helper.checkStringNull(threadId);
				// sellerId is stored as a boxed Integer, which onContextItemSelected casts back.
				int sellerId = item.getInt("sellerId");
				
				String sellerCode = item.getString("sellerCode");
				sellerCode = Helper.checkStringNull(sellerCode);

				String sellerName = item.getString("sellerName");
				sellerName = Helper.checkStringNull(sellerName);

				String urlThumbnail = item.getString("urlThumbnail");
				urlThumbnail = Helper.checkStringNull(urlThumbnail);

				String createdOn = item.getString("createdOn");
				createdOn = Helper.checkStringNull(createdOn);

				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("threadId", threadId);				
				map.put("sellerId", sellerId);
				map.put("sellerCode", sellerCode);
				map.put("sellerName", sellerName);
				map.put("createdOn", createdOn);
				map.put("urlThumbnail", urlThumbnail);

				mData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		///set流式布局数据
		mAdapter.setData(mData);
		mAdapter.notifyDataSetChanged();
		// With an empty page no listeners are attached.
		if(recordCount>0){
			// The click listener is replaced on every non-empty page. A tap opens the seller's
			// detail screen for that row's sellerCode.
			mAdapter.setOnItemClickLitener(new FavoriteListAdapter.OnItemClickLitener()
			{
			    @Override
			    public void onItemClick(View view, int position)
			    {
			    	String sellerCode = (String)mData.get(position).get("sellerCode");
                    Intent intent = new Intent(FavoriteListRecyclerActivity.this,
							SellerDetailsActivity.class);
					intent.putExtra("sellerCode", sellerCode);
					startActivity(intent);
			    }

			    @Override
			    public void onItemLongClick(View view, int position)
			    {
			    	longClickPosition = position;
			    }
			});
			// Menu item id 1 opens the seller and id 2 cancels the favorite; onContextItemSelected
			// switches on these same ids.
			mPullRefreshListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(R.string.operation);

					menu.add(0, 1, 0, R.string.view);
					menu.add(0, 2, 1, R.string.cancelfavorite);

				}

			});
		}
		
		// count is the number of rows loaded so far across pages. Example: with totalCount 25 and
		// 10 items per page, pull-up stays on at 10 and 20 rows and is switched off with the
		// no-more notice once 25 are loaded. A totalCount of 0 switches it off at once.
		int count = mData.size();
		showTotalCount(totalCount);
		if (totalCount > 0) {
			if (totalCount <= count) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both menu actions work on the item last long-pressed.
		String sellerCode = (String)mData.get(longClickPosition).get("sellerCode");
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(FavoriteListRecyclerActivity.this,SellerDetailsActivity.class);
					intent.putExtra("sellerCode", sellerCode);
			startActivity(intent);
			// Viewing consumes the event; cancelling starts the request and then falls through to
			// the superclass.
			return true;
			
		case 2:
			int sellerId = (Integer)mData.get(longClickPosition).get("sellerId");
			cancelFavorite(sellerId);
			
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void showTotalCount(int count) {
		// Builds the title from the favorite-list label followed by the total in brackets, for
		// example "label(25)".
		String title = String.format(
				"%s(%d)",
				getResources().getString(R.string.favoritelist),
				count);

		this.setCustomTitle(title);
	}
	
	protected void showProgress() {
		// A new dialog is made on each call and kept in m_pPregressView so the response handlers
		// can dismiss it.
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {

			public void onCancel(ProgressView progressView) {
				Log.i("progress","cancel");
			}
				
		});
		m_pPregressView.show();
		}
	/**
	 * Sends a cancel request for one seller while a progress dialog is shown. If resultId is "0",
	 * the list reloads from page 1 and the server's message appears in a tip dialog; any other
	 * resultId shows the message as a toast.
	 */
	private void cancelFavorite(int sellerId) {
		String url = String.format("%s/http/Favorite", getHostIp());
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "cancel");
		addAuthPara(params);
		params.put("SellerId", sellerId);
		showProgress();
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				m_pPregressView.dismiss();
				final String favoritefailure = getResources().getString(R.string.cancelfavoritefailure);
				showTipDialog(FavoriteListRecyclerActivity.this, favoritefailure);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String content = new String(responseBody);
				// 服务器实际返回的内容
				m_pPregressView.dismiss();
				try {
					JSONObject jsonobj = new JSONObject(content);
					String resultId = jsonobj.getString("resultId");

					String resultDesc = jsonobj.getString("resultDesc");

					if ("0".equals(resultId)){
						getContent(LoadType.Init);
						showTipDialog(FavoriteListRecyclerActivity.this, resultDesc);
					}else{
						Toast.makeText(getApplication(), resultDesc,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	public static void main(String[] args) {
	}
}
