/*
 * Shows the user's pushed messages in a pull-to-refresh list, fetched one page per server request.
 * getContent sends the request and, on success, advances the page counter, caches the raw reply
 * and hands it to showData. showData parses the rows into mData, updates the title count and
 * decides whether pulling from the end may load more. MyAdapter draws mData through recycled row
 * views. Opening the screen clears the app-wide unread-message flag, and retry repeats the first
 * load.
 */
package com.oblara.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.Share;
import com.oblara.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends FragmentActivityBase implements
		View.OnClickListener {

	/**
	 * Rows drawn by MyAdapter, one map per message keyed threadId, title, body, businessTypeId,
	 * businessTypeName and pushedOn; a refresh empties it and every other successful load appends
	 * to it.
	 */
	private List<Map<String, Object>> mData;
	private MyAdapter adapter;
	private MyApplication app;
	private ListView mActualListView;
	private PullToRefreshListView mPullRefreshListView;
	private String username;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.messagelist);
		initPullToRefresh();
		super.initGesture();

		app = MyApplication.getInstance();

		// The adapter reads mData only when the list asks it for rows, and it is first attached in
		// showData, so creating it before mData is assigned does not touch the null field.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();

		// The shared unread flag is cleared as soon as the list opens, before any message has
		// arrived.
		setUnreadMessage();
		
		getContent(Define.LoadType.Init);
	}

	private void setUnreadMessage() {
		MyApplication.getInstance().setHasUnreadMessage(false);
	}
	
	/**
	 * The title becomes the PushMessage string followed by the total in brackets, so a total of 12
	 * gives that string then "(12)".
	 */
	private void showTotalCount(int totalCount) {
		String txt = String.format("%s(%d)", getResources().getString(R.string.PushMessage), totalCount);
		setCustomTitle(txt);
	}
	
	/**
	 * BOTH allows pull-down to refresh and pull-up to load the next page; PULL_FROM_START leaves
	 * only the refresh gesture, which showData selects once every record is loaded.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	}
	
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}	
	
	// Pulldown to refresh
	private void initPullToRefresh() {
		// This id names the pull-to-refresh wrapper; the plain ListView inside it, taken at the
		// end of this method, is what receives the adapter.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up is switched back on right after the request is sent, before its
						// answer; showData turns it off again if the fresh page already reaches
						// totalCount.
						getContent(Define.LoadType.PULL_TO_REFRESH);

						// if already load more just now, we should enable it
						// when pulldown
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getContent(Define.LoadType.PULL_TO_LOADMORE);
					}
				});

		// On pull events, refresh the last updated time and the pull label.
		mPullRefreshListView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
						// The last-updated text is set each time a pull enters the PULL_TO_REFRESH
						// state.
						if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
							mPullRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadbleLastUpdatedTime());
						}

						// One view serves both refresh from the top and load-more from the bottom,
						// so the pull label is chosen from the direction of the current gesture.
						if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
							String pullLabel = getResources().getString(
									R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(pullLabel);
						} else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
							String pullLabel = getResources().getString(
									R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(pullLabel);
						}

					}
				});

		// set actual listview
		mActualListView = mPullRefreshListView.getRefreshableView();
	}
	
	@Override
	protected void retry() {
		getContent(Define.LoadType.Init);
	}	
	
	/**
	 * Chooses the page to request. A refresh asks for page 1 and resets currPageIndex once it
	 * succeeds, and load-more uses its current value. Any other type, including Init from retry,
	 * asks for page 1 without changing currPageIndex.
	 */
	private void getContent(final Define.LoadType type) {
		int index = 1;
		if (Define.LoadType.PULL_TO_REFRESH == type) {
			index = 1;
		}
		else if (Define.LoadType.PULL_TO_LOADMORE == type) {
			// currPageIndex already points past the pages loaded so far, because every successful
			// reply increments it; right after a refresh it is 2.
			index = currPageIndex;
		}
		else {
			index = 1;
		}
		String url = super.appendCommonUrlPara(String.format("%s/http/my",
				super.getHostIp()));
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", "messagelist");
		super.addAuthPara(params);
		params.put("page", index);
		
		client.get(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json = new String(responseBody);
						// The wrapper becomes visible on any successful reply, including one whose
						// resultId then sends the user back to login.
						findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);

						hideIndicator();
						// Worked case: a refresh sets the counter to 1 and the increment below
						// makes it 2, so the next load-more asks for page 2. Init does not reset
						// the counter but still increments it.
						if (type == Define.LoadType.PULL_TO_REFRESH) {
							currPageIndex = 1;
							mData.clear();
						}
						currPageIndex++;
						
						setLastUpdateTime();
						
						// The pull indicator is stopped before parsing, so it ends even when
						// showData closes the screen.
						mPullRefreshListView.onRefreshComplete();

						// The raw reply is cached under the same key that the failure path passes
						// to httpRequestfailed.
						DbHelper.addCache(MessageListActivity.this, "CacheAppointmentListToSeller", json);
						
						showData(json, type);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The wrapper id, cache key and load type go to the shared failure
						// handler, and the pull indicator is still stopped afterwards.
						httpRequestfailed(MessageListActivity.this, R.id.lListViewWrapper,
								"CacheAppointmentListToSeller", type);
						
						mPullRefreshListView.onRefreshComplete();
					}
				});
	}

	@Override
	protected void showData(String json, Define.LoadType type) {
		// If parsing throws before totalCount is read, both counts stay 0, and the code below then
		// treats the list as complete and disables load-more.
		int totalCount = 0;
		int recordCount = 0;
		try {
			JSONObject obj = new JSONObject(json);
			String resultId = obj.getString("resultId");
			// Any resultId other than "0" signs the user out: the stored login flag and password
			// are cleared, the app-wide login flag drops, and the screen closes without touching
			// the list.
			if (!"0".equals(resultId)) {
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);
				
				needReLogin();
				this.finish();
				return;
			}			
			JSONArray jsonArray = (JSONArray) obj.get("list");
			totalCount = Integer.parseInt(obj.getString("totalCount"));
			recordCount = Integer.parseInt(obj.getString("recordCount"));
			// Rows are appended, never replaced; only the refresh branch in onSuccess empties
			// mData first.
			if (recordCount > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = (JSONObject) jsonArray.opt(i);
					String threadId = Helper.checkStringNull(jo.getString("threadId"));
					String title = Helper.checkStringNull(jo.getString("title"));
					String body = Helper.checkStringNull(jo.getString("body"));
					String businessTypeId = Helper.checkStringNull(jo.getString("businessTypeId"));
					String businessTypeName = Helper.checkStringNull(jo.getString("businessTypeName"));
					String pushedOn = Helper.checkStringNull(jo.getString("pushedOn"));
					
					Map map = new HashMap<String, Object>();
					map.put("threadId", threadId);
					map.put("title", title);
					map.put("body", body);
					map.put("businessTypeId", businessTypeId);
					map.put("businessTypeName", businessTypeName);
					map.put("pushedOn", pushedOn);
					mData.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		int dataCount = mData.size();
		// Scrolls to the first row of the page just added. With 20 rows already shown and a page
		// of 10, dataCount is 30 and the selection is 20; after a refresh it is 0.
		mActualListView.setSelection(dataCount - recordCount);
		
		showTotalCount(totalCount);
		
		// Pull-up is turned off once the loaded rows reach totalCount, or when the server reports
		// no records. With totalCount 25, 20 loaded rows keep it on and 25 turn it off.
		if (totalCount > 0) {
			if (totalCount <= dataCount) {
				disablePullFromEnd();
				showNoMore();
			}
		}
		else {
			disablePullFromEnd();
			showNoMore();
		}
	}

	/**
	 * Binds each mData map to a messagelist_item row, reusing recycled views through a ViewHolder
	 * kept in the view's tag.
	 */
	private class MyAdapter extends BaseAdapter {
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
			// Returns the position itself, not the row map, so code that needs the message fields
			// must read mData.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A row is inflated only when the list has no recycled view to offer. Recycled rows
			// already carry their holder, so each view looks up its children only once.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.messagelist_item,
						null);
				holder.tTitle = (TextView) convertView.findViewById(R.id.tTitle);
				holder.tBody = (TextView) convertView
						.findViewById(R.id.tBody);
				holder.tBusinessTypeName = (TextView) convertView
						.findViewById(R.id.tBusinessTypeName);
				holder.tPushedOn = (TextView) convertView.findViewById(R.id.tPushedOn);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.tTitle.setText((String) (mData.get(position).get("title")));

			holder.tBody.setText((String) (mData.get(position).get("body")));
			holder.tPushedOn.setText((String) (mData.get(position).get("pushedOn")));
			holder.tBusinessTypeName.setText((String) (mData.get(position).get("businessTypeName")));
			
			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tBusinessTypeName;
		public TextView tBody;
		public TextView tPushedOn;
		public TextView tTitle;
	}

	/**
	 * Maps a terminal code to its icon. Any code other than "2", "4" or "5", such as "3", falls
	 * back to the PC icon, and terminate must be non-null because equals is called on it.
	 */
	protected int getTerminateImage(String terminate) {
		int imageId = R.drawable.terminate_pc;
		if (terminate.equals("1")) {	// PC
			imageId = R.drawable.terminate_pc;
		}
		else if (terminate.equals("2")) {	// Mobile
			imageId = R.drawable.terminate_mobile;
		}
		else if (terminate.equals("4")) {	// APP Android
			imageId = R.drawable.terminate_app_android;
		}
		else if (terminate.equals("5")) {	// APP IOS
			imageId = R.drawable.terminate_app_ios;
		}
		
		return imageId;
	}
}
