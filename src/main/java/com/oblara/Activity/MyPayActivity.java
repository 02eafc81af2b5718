/*
 * Shows a paged, pull-to-refresh list of the user's unpaid orders and lets a row be paid through
 * the Alipay SDK. getContent requests one page with command "getunpaid", showData parses the JSON
 * into mData, and MyAdapter renders mData; currPageIndex holds the next page to ask for. A visible
 * pay button calls goPay with the row's threadId to fetch a "getpayorder" string, and doGoPay
 * hands it to PayTask on a worker thread. The result comes back through mAlipayHandler, which on
 * success reloads the list from page one.
 */
package com.oblara.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Helper;
import com.oblara.common.PayResult;
import com.oblara.common.ProgressView;
import com.oblara.common.ProgressView.OnCancelListener;
import com.oblara.common.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPayActivity extends FragmentActivityBase implements View.OnClickListener {
	private MyAdapter adapter;
	/**
	 * One map per unpaid order, keyed threadId, orderCode, subjectName, description, amount and
	 * validAmount, all non-null strings after Helper.checkStringNull; showData fills it and
	 * MyAdapter reads it by position.
	 */
	private List<Map<String, Object>> mData;
	private MyApplication app;

	private ListView mActualListView;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Overwritten from the server's "canPayByAlipayApp" flag ("1" means true) on every list
	 * response; it gates the pay button of every row at once.
	 */
	private boolean mCanPayByAlipayApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_pay);

		initPullToRefresh();
		super.initGesture();

		// adapter and mData must exist before getContent(Init), which clears mData and notifies
		// the adapter straight away.
		app = MyApplication.getInstance();
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();

		getContent(LoadType.Init);
	}



	/**
	 * BOTH adds pull-up, which getContent treats as load-more.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	/**
	 * Leaves only pull-down refresh once every row is loaded, so no request is made for a page
	 * past the end.
	 */
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_REFRESH);
				
				// A refresh starts again from page one, so more pages may exist again and pull-up
				// is turned back on.
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_LOADMORE);
			}
		});

		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
				// The last-updated label is refreshed only when a pull starts, not on every pull
				// event.
				if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							getReadbleLastUpdatedTime());
				}
				if (Mode.PULL_FROM_END == direction) {
					String text = getResources().getString(
							R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(
							text);
				} else if (Mode.PULL_FROM_START == direction) {
					String text = getResources().getString(
							R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(
							text);
				}
			}
		});
	}

	/**
	 * Init and pull-down both request page 1 and load-more requests currPageIndex. Init empties
	 * the list at once, while a pull-down refresh keeps the old rows until showData clears them on
	 * success.
	 */
	private void getContent(final LoadType type) {
		int pager_start = 1;

		if (LoadType.Init == type) {
			mData.clear();
			adapter.notifyDataSetChanged();
			currPageIndex = 1;
		}

		if (LoadType.PULL_TO_REFRESH == type) {
			pager_start = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pager_start = currPageIndex;
		} else {
			pager_start = 1;
		}

		String url = String.format("%s/http/%s", getHostIp(), "my");
		url = appendCommonUrlPara(url);
		AsyncHttpClient client = super.initAsyncHttpClient(this);

		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		params.put("command", "getunpaid");
		params.put("page", pager_start);
		
		// onSuccess makes the list wrapper visible, stops both progress indicators and only then
		// hands the body to showData with the original load type.
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);

				View view = findViewById(R.id.lListViewWrapper);
				view.setVisibility(View.VISIBLE);

				hideIndicator();
				setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();
				showData(response, type);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The failure path passes the load type and the "CacheMyPay" key to the shared
				// handler and still ends the pull animation.
				httpRequestfailed(MyPayActivity.this, R.id.lListViewWrapper,
						"CacheMyPay", type);
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	
	/**
	 * A non-zero resultId stops here before the adapter is touched, so the list keeps its previous
	 * rows. For codes other than SellerStatus.NoReviewed, the stored login flag and password are
	 * cleared first.
	 */
	@Override
	protected void showData(String response, LoadType type) {
		int totalCount = 0;
		int recordCount = 0;
		
		try {
			JSONObject root = new JSONObject(response);
			String resultId = root.getString("resultId");
			String resultDesc = root.getString("resultDesc");
			totalCount = Integer.parseInt(root.getString("totalCount"));
			recordCount = Integer.parseInt(root.getString("recordCount"));
			
			mCanPayByAlipayApp = Helper.checkStringNull(root.getString("canPayByAlipayApp")).equals("1");
			
			if ("0".equals(resultId) == false) {
				if (Define.SellerStatus.NoReviewed.getCode() == Integer.parseInt(resultId)) {
					super.showTipDialog(this, resultDesc);
					
				} else {
					Share.saveBooleanByKey(getApplicationContext(), "logined", false);
					Share.saveStringByKey(getApplicationContext(), "password", "");
					app.setLogin(false);
					
					super.showTipDialog(this, resultDesc);
				}
				return;
			}
			
			// Only a successful pull-down replaces the rows; load-more appends. Trace: Init sets
			// currPageIndex to 1 and requests page 1, and success raises it to 2; the next
			// load-more requests page 2 and leaves it at 3.
			if (type == LoadType.PULL_TO_REFRESH) {
				currPageIndex = 1;
				mData.clear();
			}
			currPageIndex++;

			JSONArray listArray = (JSONArray) root.get("list");
			// The loop runs to the server's recordCount, not listArray.length(). If a
			// JSONException stops it part way, the rows already added stay in mData and are still
			// shown below.
			for (int i = 0; i < recordCount; ++i) {
				
				JSONObject item = (JSONObject) listArray.opt(i);
				
				String threadId = item.getString("threadId");
				String orderCode = item.getString("orderCode");
				String subjectName = item.getString("subjectName");
				
				String description = item.getString("description");
				
				String amount = item.getString("amountNeedPay");
				
				String validAmount = item.getString("validAmount");
				threadId = Helper.checkStringNull(threadId);
				orderCode = Helper.checkStringNull(orderCode);
				subjectName = Helper.checkStringNull(subjectName);
				description = Helper.checkStringNull(description);
				amount = Helper.checkStringNull(amount);
				validAmount = Helper.checkStringNull(validAmount);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("threadId", threadId);
				map.put("orderCode", orderCode);
				map.put("subjectName", subjectName);
				map.put("description", description);
				map.put("amount", amount);
				map.put("validAmount", validAmount);
				mData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		int dataSize = mData.size();
		// Scrolls to the first row of the page just added. With 20 rows held and 10 new, dataSize
		// is 30 and row 20 is selected; after Init dataSize equals recordCount, so row 0 is
		// selected.
		mActualListView.setSelection(dataSize - recordCount);
		
		showTotalCount(totalCount);
		
		// With totalCount 25 and 20 rows loaded, nothing changes; at 25 rows, or when totalCount
		// is 0, pull-up is turned off and the no-more notice shows.
		if (totalCount > 0) {
			if (totalCount <= dataSize) {
				disablePullFromEnd();
				
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			
			showNoMore();
		}
		
		mActualListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
	}
	
	/**
	 * The title reads as the "to be paid" string followed by the server's total, e.g. "(3)", not
	 * the number of rows loaded.
	 */
	private void showTotalCount(int totalNum) {
		String title = String.format("%s(%d)", 
			getResources().getString(R.string.tobepaidtitle),
			totalNum);
		setCustomTitle(title);
	}

	/**
	 * Holds a recycled row's child views so getView avoids repeated findViewById; tBlockName shows
	 * the order description.
	 */
	private class ViewHolder {
		public TextView tOrderCode;
		public TextView tSubjectName;
		public TextView tBlockName; 
		public TextView tAmount;
		public Button buttonGoPay; 
	}

	/**
	 * getItem returns only the position, so callers read row data from mData rather than from the
	 * adapter.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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
	
		/**
		 * Recycled rows reuse the holder stored in the view's tag; new rows are inflated without a
		 * parent.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_pay_item, null);
				holder.tSubjectName = (TextView) convertView.findViewById(R.id.tSubjectName);
				holder.tOrderCode = (TextView) convertView.findViewById(R.id.tOrderCode);
				holder.tBlockName = (TextView) convertView.findViewById(R.id.description);
				holder.tAmount = (TextView) convertView.findViewById(R.id.tAmount);
				
				holder.buttonGoPay = (Button) convertView.findViewById(R.id.gopay);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tOrderCode.setText((String) mData.get(position).get("orderCode"));
			holder.tSubjectName.setText((String) mData.get(position).get("subjectName"));
			holder.tBlockName.setText((String) mData.get(position).get("description"));
			String amount = String.format("%s%s", (String) mData.get(position).get("amount"), getResources().getString(R.string.moneyunit));
			holder.tAmount.setText(amount);
			
			// The button needs both the global flag and the row's validAmount of "1". It carries
			// the row's threadId as its tag, which onClick reads back.
			boolean validAmount = ((String) mData.get(position).get("validAmount")).equals("1");
			
			if (mCanPayByAlipayApp && validAmount) {
				holder.buttonGoPay.setVisibility(View.VISIBLE);
				String threadId = (String) mData.get(position).get("threadId");
				holder.buttonGoPay.setTag(threadId);
				holder.buttonGoPay.setOnClickListener(MyPayActivity.this);
			} else {
				// Hiding it here matters because a recycled view may have shown the button for an
				// earlier row.
				holder.buttonGoPay.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Pay buttons from every row share this listener and are told apart only by the threadId in
	 * their tag.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.gopay:
			String threadId = (String) v.getTag();
			goPay(threadId);
			break;
		}
	}
	
	
	/**
	 * Replaced by each showProgress call; both goPay callbacks dismiss whichever instance is
	 * current.
	 */
	public ProgressView m_pPregressView;
	
	protected void showProgress() {
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(com.oblara.common.ProgressView pd) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}
	
	/**
	 * The progress view stays up from the request until either callback; on success the body goes
	 * to doGoPay, and on failure a long network-error toast is shown.
	 */
	private void goPay(String threadId) {
		String url = String.format("%s/http/my", getHostIp());
		url = appendCommonUrlPara(url);
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams rParams = new RequestParams();

		rParams.put("command", "getpayorder");
		super.addAuthPara(rParams);
		rParams.put("threadId", threadId);

		showProgress();
		client.get(url, rParams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers, byte[] content,
					Throwable error) {
				m_pPregressView.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.error_network_problem, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int code, Header[] headers, byte[] content) {
				m_pPregressView.dismiss();
				String response = new String(content);

				doGoPay(response);
			}

			@Override
			public void onRetry(int retryNo) {

			}

			@Override
			public void onStart() {

			}
		});
	}

	
	/**
	 * The what-code that marks messages carrying the Alipay result string from the pay thread.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage can show dialogs. Status "9000" is shown as success and reloads the list,
	 * "8000" shows a short checking toast, and any other status shows the failure dialog.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler mAlipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();

				if (TextUtils.equals(resultStatus, "9000")) {
					MyApplication.getInstance().setNeedRefreshMy(true);
					String PaidSuccessfully = getResources().getString(R.string.PaidSuccessfully);
					showTipDialog(MyPayActivity.this, PaidSuccessfully);

					onPaidSuccessfully();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(MyPayActivity.this, getResources().getString(R.string.CheckingPaymentResult), Toast.LENGTH_SHORT).show();

					} else {
						
						String FailedToPay = getResources().getString(R.string.FailedToPay);
						
						showTipDialog(MyPayActivity.this, FailedToPay);
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Reloads from page one via Init so the list matches the server's current unpaid orders.
	 */
	private void onPaidSuccessfully() {
		MyApplication.getInstance().setNeedRefreshMy(true);
		getContent(LoadType.Init);
	}
	
	/**
	 * PayTask.pay blocks until the user finishes in the SDK, so it runs on a new thread and its
	 * result reaches the UI only through mAlipayHandler. A missing payOrderString throws
	 * JSONException and ends in the failure dialog.
	 */
	private void doGoPay(String response) {
		try {
			JSONObject root = new JSONObject(response);
			
			String resultId = root.getString("resultId");
			
			if ("0".equals(resultId)) {
				
				hideIndicator();

				final String payOrderString = root.getString("payOrderString");
								
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						
						PayTask alipay = new PayTask(MyPayActivity.this);
						
						String result = alipay.pay(payOrderString);
						
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mAlipayHandler.sendMessage(msg);
					}
				};
		
				Thread payThread = new Thread(payRunnable);
				payThread.start();

			} else {
				
				hideIndicator();
				String resultDesc = root.optString("resultDesc");
				// The server's resultDesc is shown when present; an empty or missing one falls
				// back to the generic failure text.
				showTipDialog(this, TextUtils.isEmpty(resultDesc)
						? getResources().getString(R.string.FailedToPay) : resultDesc);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			showTipDialog(this, getResources().getString(R.string.FailedToPay));
		}
	}

	/**
	 * A retry starts over from page one, clearing any rows already shown.
	 */
	@Override
	protected void retry() {
		getContent(LoadType.Init);
	}
}
