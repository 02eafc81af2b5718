/*
 * Shows the signed-in user's paged list of try-teaching orders in a pull-to-refresh list, loaded
 * from the "gettrylist" command of the server's /http/my endpoint. getContent fetches a page and
 * showData parses the JSON into mData, the list of row maps that MyAdapter reads directly. Row
 * buttons carry their order code or row position as view tags; onClick keeps the choice in a field
 * and opens a confirm dialog, and onPositiveButtonClicked then either dials the row's mobile
 * number or calls doTeaching. After the server accepts that order status change, isSuccess empties
 * the list and loads the first page again.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.oblara.common.Define;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Define.SellerStatus;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeachingActivity extends FragmentActivityBase implements OnClickListener {

	private PullToRefreshListView mPullRefreshListView;

	private ListView mActualListView;
	private MyAdapter adapter;
	/**
	 * Row data shared by the adapter, the click handlers and the dial code; each map holds the
	 * seven string fields copied in showData.
	 */
	private List<Map<String, Object>> mData;

	private String username;
	private String password;

	/**
	 * Set when a row's ok button is tapped and read when that dialog is confirmed, since the
	 * dialog callback only receives a tag.
	 */
	private String mSelectedOrdercode;
	private MyApplication app;

	public ProgressView m_pPregressView;
	/**
	 * Dialog tags passed to showAlertDialog and returned to onPositiveButtonClicked to tell the
	 * two confirm dialogs apart.
	 */
	private final int AlertTryTeachingSucccess = 0;
	private final int AlertCall = 1;
	/**
	 * Index into mData of the row whose call button was tapped, used both for dialing and after
	 * the phone permission result.
	 */
	private int mSelectedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_try);

		initPullToRefresh();
		super.initGesture();

		app = MyApplication.getInstance();
		adapter = new MyAdapter(this);
		// mData must exist before the adapter is attached, because getCount reads mData.size() as
		// soon as the list asks for rows.
		mData = new ArrayList<Map<String, Object>>();

		mActualListView.setAdapter(adapter);
		getContent(LoadType.Init);
		// The full-screen indicator stays visible until a successful response calls hideIndicator.
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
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

		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_REFRESH);

				// A refresh starts paging over, so pulling from the end is turned back on in case
				// showData turned it off after the last page.
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_LOADMORE);
			}

		});

		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {

				// The last-updated label is set only while the pull is in its pull-to-refresh
				// state.
				if (state == State.PULL_TO_REFRESH) {
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}

				if (Mode.PULL_FROM_END == direction) {
					String label = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);

				} else if (Mode.PULL_FROM_START == direction) {
					String label = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				}
			}
		});
	}

	@Override
	protected void retry() {
		getContent(LoadType.Init);
	}

	/**
	 * Init and PULL_TO_REFRESH both request page 1; only PULL_TO_LOADMORE asks for currPageIndex,
	 * the page after the last one loaded.
	 */
	private void getContent(final LoadType type) {
		int pageIndex = 1;
		if (LoadType.PULL_TO_REFRESH == type) {
			pageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}

		String url = String.format("%s/http/my", getHostIp());
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "gettrylist");

		addAuthPara(params);

		params.put("page", pageIndex);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The failure path passes the load type and a cache key to the shared handler, and
				// still ends the refresh animation so the list does not stay stuck in its loading
				// state.
				httpRequestfailed(MyTeachingActivity.this, R.id.lListViewWrapper, "CacheMyTry", type);
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				String responseStr = new String(responseBody);
				
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();

				// Incremented on every successful load, so the next load-more asks for the
				// following page. A refresh or reload sets it to 1 first, so it is 2 afterwards.
				if (type != LoadType.PULL_TO_LOADMORE) {
					currPageIndex = 1;
				}
				currPageIndex++;

				// Only a pull-to-refresh empties the list before new rows are added; Init and
				// load-more append to what mData already holds.
				if (type == LoadType.PULL_TO_REFRESH) {
					mData.clear();
				}

				setLastUpdateTime();

				mPullRefreshListView.onRefreshComplete();

				// Parsing runs after onRefreshComplete, so showData's change of pull mode happens
				// once the refresh has finished.
				showData(responseStr, type);
			}
		});
	}

	@Override
	protected void showData(String json, LoadType type) {

		// Both counts stay 0 if the JSON fails to parse, which leads to the no-more state below.
		int totalCount = 0;
		int listCount = 0;

		try {
			JSONObject jObject = new JSONObject(json);

			String resultId = jObject.getString("resultId");
			String resultDesc = jObject.getString("resultDesc");
			totalCount = Integer.parseInt(jObject.getString("totalCount"));
			listCount = Integer.parseInt(jObject.getString("recordCount"));

			if ("0".equals(resultId)) {
				JSONArray lJsonArray = (JSONArray) jObject.get("list");
				JSONObject itemJSONObject;

				// The loop runs to recordCount from the response, not to the length of the list
				// array.
				for (int i = 0; i < listCount; i++) {

					itemJSONObject = (JSONObject) lJsonArray.opt(i);
					String threadId = Helper.checkStringNull(itemJSONObject.getString("threadId"));
					String orderCode = Helper.checkStringNull(itemJSONObject.getString("orderCode"));
					String contact = Helper.checkStringNull(itemJSONObject.getString("contact"));
					String subjectName = Helper.checkStringNull(itemJSONObject.getString("subjectName"));
					String blockName = Helper.checkStringNull(itemJSONObject.getString("blockName"));
					String phone =Helper.checkStringNull(itemJSONObject.getString("phone"));
					String mobile = Helper.checkStringNull(itemJSONObject.getString("mobile"));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("threadId", threadId);
					map.put("orderCode", orderCode);
					map.put("contact", contact);
					map.put("subjectName", subjectName);
					map.put("blockName", blockName);
					map.put("phone", phone);
					map.put("mobile", mobile);
					mData.add(map);
				}
			} else {
				
				// On a non-zero resultId the error text is shown and the method returns before the
				// list or title is updated. The saved login is cleared unless the code equals
				// SellerStatus.NoReviewed.
				showTipDialog(this, resultDesc);

				if (SellerStatus.NoReviewed.getCode() != Integer.parseInt(resultId)) {
					Share.saveBooleanByKey(getApplicationContext(), "logined", false);
					Share.saveStringByKey(getApplicationContext(), "password", "");
					app.setLogin(false);
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Scrolls to the first row of this batch: with 20 rows already shown and 10 more received,
		// count is 30 and row 20 is selected; after a refresh it is row 0.
		int count = mData.size();
		mActualListView.setSelection(count - listCount);

		showTotalCount(totalCount);

		// Pull from the end is turned off once every record is loaded, e.g. totalCount 25 and 25
		// rows held; a total of 0 turns it off as well.
		if (totalCount > 0) {
			// 師範該判斷是否load的筆數已超過server的筆數，如果是則disable pull from end
			if (totalCount <= count) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}
	}

	private void showTotalCount(int total) {
		setCustomTitle(String.format("%s(%d)", getResources().getString(R.string.tryteachinglist), total));
	}

	/**
	 * Counts and binds rows straight from the activity's mData field, so replacing that list
	 * changes what the adapter shows.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row layout only when no recycled view is given; otherwise it reuses the
			// ViewHolder stored in the view's tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_try_item, null);
				holder.tSubjectName = (TextView) convertView.findViewById(R.id.tSubjectName);
				holder.tOrderCode = (TextView) convertView.findViewById(R.id.tOrderCode);
				holder.tBlockName = (TextView) convertView.findViewById(R.id.tBlockName);
				holder.ok = (Button) convertView.findViewById(R.id.ok);
				holder.call = (Button)convertView.findViewById(R.id.call);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The call button is hidden for rows whose mobile is an empty string and shown again
			// otherwise, which matters because recycled views keep their old visibility.
			if(((String) mData.get(position).get("mobile")).equalsIgnoreCase("")){
				holder.call.setVisibility(View.GONE);
			} else {
				holder.call.setVisibility(View.VISIBLE);
			}
			
			// The activity is the one listener for every row, so each button carries its row data
			// in its tag: the call button the position, the ok button the order code.
			holder.call.setTag(position);
			holder.call.setOnClickListener(MyTeachingActivity.this);

			String strOredercode = String.format("%s(%s)", mData.get(position).get("contact"), mData.get(position).get("orderCode"));
			holder.tOrderCode.setText(strOredercode);
			holder.tSubjectName.setText((String) mData.get(position).get("subjectName"));
			holder.tBlockName.setText((String) mData.get(position).get("blockName"));
			String orderCode = (String) mData.get(position).get("orderCode");
			holder.ok.setTag(orderCode);
			holder.ok.setOnClickListener(MyTeachingActivity.this);

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tSubjectName;
		public TextView tOrderCode;
		public TextView tBlockName;
		public Button ok;
		public Button call;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.ok:
			String ordercode = (String) view.getTag();
			mSelectedOrdercode = ordercode;
			showAlertDialog(this, (String) getResources().getText(R.string.confirm_try_teaching_success), AlertTryTeachingSucccess);

		
			break;
		case R.id.call:
			// The tag is a boxed Integer set in getView, so this cast matches how it was stored.
			int position = (Integer)view.getTag();
			mSelectedPosition =position;
			showAlertDialog(this, (String) getResources().getText(R.string.confirm_call), AlertCall);
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onPositiveButtonClicked(int tag) {
		switch (tag) {
		case AlertTryTeachingSucccess:
			doTeaching(mSelectedOrdercode);
			break;
		case AlertCall:
			// Dials the mobile number of the row stored when the call button was tapped.
			Helper.dial((String)mData.get(mSelectedPosition).get("mobile"));
			break;
		default:
			break;
		}
	}
	 @Override
	 public void onRequestPermissionsResult(int requestCode,
	 String[] permissions, int[] grantResults) {
	 super.onRequestPermissionsResult(requestCode, permissions,
	 grantResults);
	 switch (requestCode) {
	  case PermissionUtils.myTeachingCallPhoneRequestCode:
	  if (grantResults.length == 0) {
		  break;
	  }
	  // If the permission is granted, the number is dialed right away. If it is denied, the tip
	  // shown depends on whether shouldShowRequestPermissionRationale returns false or true.
	  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		  Helper.dial((String)mData.get(mSelectedPosition).get("mobile")); 
	  }else{
		  if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_PHONE_STATE )) {
			  showTip(getString(R.string.call_permission_tips));
		  }else{
			  showTip(getString(R.string.refuse_call_permission_tips));
		  }
	  }
	   
	 break;
	 }
	 }
	/**
	 * A new ProgressView is created for each call and kept in m_pPregressView so the callbacks of
	 * doTeaching can dismiss it.
	 */
	protected void showProgress() {
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {

			@Override
			public void onCancel(ProgressView view) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}

	public void doTeaching(final String ordercode) {
		String url = String.format("%s/http/my", getHostIp());
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);

		RequestParams params = new RequestParams();
		// Sends the selected order code with orderstatusid "11"; the command name is used exactly
		// as the server expects it.
		params.put("command", "moidfyorderstatus");

		addAuthPara(params);

		params.put("ordercode", ordercode);
		params.put("orderstatusid", "11");
		showProgress();
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Both callbacks dismiss the progress view first; only the success path goes on to
				// check the result.
				m_pPregressView.dismiss();
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseStr = new String(responseBody);
				m_pPregressView.dismiss();
				isSuccess(responseStr);
			}
		});
	}

	public void isSuccess(String json) {
		try {
			JSONObject jObject = new JSONObject(json);

			String resultId = jObject.getString("resultId");
			String resultDesc = jObject.getString("resultDesc");

			if ("0".equals(resultId)) {

				MyApplication.getInstance().setNeedRefreshMy(true);

				Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
				// Assigning a new empty list empties the screen, because the adapter reads mData
				// each time; the Init load then fills it again from page 1.
				mData = new ArrayList<Map<String, Object>>();
				adapter.notifyDataSetChanged();

				getContent(LoadType.Init);

				// The count is kept as a string, so it is parsed, lowered by one and stored back,
				// e.g. "3" becomes "2".
				int num = Integer.valueOf(app.getTryTeachingCount()) - 1;
				app.setTryTeachingCount("" + num);
			} else {
				// Any non-zero resultId clears the stored login and password, asks for a new login
				// and closes this screen.
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);
				needReLogin();
				this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
