/*
 * Loads a paged order list from the server and shows it in a pull-to-refresh list, with a login
 * panel for tabs that need a logged-in user. A parent first passes the request settings through
 * refreshData. initData then runs its body once, after both onActivityCreated and
 * setUserVisibleHint(true) have happened. It either shows preloaded JSON or calls getContent. On
 * success, getContent builds the UI, updates the page counter and caches the response. showData
 * then parses it into mData, which MyAdapter renders, sets pull-up loading from the server's
 * record count, and puts the count into the activity or parent OrderFragment title.
 */
package com.oblara.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.LoginActivity;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.OrderDetailsActivity;
import com.oblara.Activity.R;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define.LoadType;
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

public class OrderFragmentItem extends BaseFragment {
	/**
	 * Rows in display order, each a map of string fields keyed by their JSON names; MyAdapter
	 * reads this list directly, so every change here is followed by notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private Bundle bundle;
	MyAdapter adapter;
	/**
	 * Preloaded JSON response; when non-empty, initData shows it instead of making a request.
	 */
	private String mInitData;
	/**
	 * Set the first time initData passes its guard, so the body never runs twice; onActivityResult
	 * and onCityChanged only refetch once it is set.
	 */
	private boolean mIsInitData;
	private boolean mActivityCreate;
	/**
	 * When nonzero, getContent adds the key/value pair from mQuery as a request parameter.
	 */
	private int mPosition;
	private String mName;
	/**
	 * Must hold "key=value" whenever mPosition is nonzero, because getContent reads the first two
	 * parts of a split on "=".
	 */
	private String mQuery;
	private boolean mNeedLogin;

	private boolean mFromPush = false;
	private boolean mShowOnlyMy = false; // 只看自己的订单，还是所有订单
	private int mDefaultStyle = 1;
	private boolean mStyleChanged = false;
	/**
	 * Becomes true after the first initUi, which is what stops the adapter being created again.
	 */
	private boolean mUiInited = false;
	/**
	 * Server record count from the last parsed response; -1 means nothing has been parsed yet, so
	 * setUserVisibleHint leaves the title alone.
	 */
	private int totalCount=-1;

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.fragment_order_item, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}

	/**
	 * Only stores the values and never starts a load, so it must be called before initData runs
	 * for them to take effect.
	 */
	public void refreshData(String initData, int position, String name,
			String mQuery, boolean mNeedLogin) {
		this.mInitData = initData;
		this.mPosition = position;
		this.mName = name;
		this.mQuery = mQuery;
		this.mNeedLogin = mNeedLogin;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mIsVisibleToUser = true;
			initData();
			// The title is shared with the activity or parent, so a tab becoming visible again
			// puts back its own count from its last response.
			if(totalCount!=-1){
		    	String title=String.format(getResources().getString(R.string.ordercount),totalCount);
		    	// Without a parent fragment the activity's title is used; otherwise the parent is
		    	// assumed to be an OrderFragment.
		    	if(getParentFragment()==null)
		    	mActivity.setCustomTitle(title);
		    	else
		    	((OrderFragment)getParentFragment()).setCustomTitle(title);
			}
		} else {
			mIsVisibleToUser = false;
		}
	}

	@Override
	public void initData() {
		super.initData();
		// All three conditions are needed: views and activity exist, the tab is on screen, and the
		// body has not run yet.
		if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;
	     	initCondition();
			bundle = getArguments();
		    boolean logined=Share.getBooleanByKey(mActivity, "logined");	
		   
			// Opens LoginActivity with request code 111; onActivityResult loads the list when that
			// returns RESULT_OK.
			mRootView.findViewById(R.id.login).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					Bundle b = new Bundle();
					b.putInt("menuId", 0);
					intent.putExtras(b);
					startActivityForResult(intent, 111);
				} 
				
			});		
			
			// A tab that needs login shows the login panel and a zero count instead of requesting
			// anything.
			if(mNeedLogin && !logined){
				mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
				mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.VISIBLE);
     			String title=String.format(getResources().getString(R.string.ordercount),0);
		    	if(getParentFragment()==null)
		    	mActivity.setCustomTitle(title);
		    	else
		    	((OrderFragment)getParentFragment()).setCustomTitle(title);
			}else{
				mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
				mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.GONE);
			// Mirrors getContent's success path for preloaded data; initUi must come first because
			// it assigns mPullRefreshListView on its first call.
			if (mInitData != null && !TextUtils.isEmpty(mInitData)) {
				initUi();
				mPullRefreshListView.onRefreshComplete();
				mRootView.findViewById(R.id.lListViewWrapper).setVisibility(
						View.VISIBLE);
				hideIndicator();
				currPageIndex++;
				setLastUpdateTime();
				DbHelper.addCache(mActivity, "OrderList", mInitData);
				showData(mInitData, LoadType.Init);
			} else {
				getContent(LoadType.Init);
			}
			}
		}
	}
	@Override
	protected void onCityChanged() {
		if(mIsFragmentFront){
			initCondition();		
    	if(mIsInitData)
    	  getContent(LoadType.Init);
        }else
        localLastTimeCityChanged=null;
	}

	@Override
	public void retry() {
		getContent(LoadType.Init);
	}

private void initCondition() {
		mShowOnlyMy = Share.getBooleanByKey(mActivity, "showonlymy");
						
   }

@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Loads only if initData already ran, because before that the later initData pass does
		 // the loading itself.
		 if(requestCode == 111 && resultCode == Activity.RESULT_OK){						// 处理跳转至登录页的情况
			 if(mIsInitData){
				mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.GONE);
		    	getContent(LoadType.Init);
			 }
	
		}

		
	}
	/**
	 * Consumes the application-wide bundle by setting it to null, so only the first caller after a
	 * push sees the flag.
	 */
	private boolean fromPush() {
		MyApplication app = MyApplication.getInstance();
		Bundle bu = app.getBundle();
		if (bu != null) {
			app.setBundle(null);
			boolean fromPush = bu.getBoolean("fromPush");
			if (true == fromPush)
				return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		// After the first appearance, returning from a push starts a visible refresh;
		// onRefreshComplete first ends any refresh still running.
		mFromPush = fromPush();
		if (false == mFirstAppear && true == mFromPush) {
			mFromPush = false;
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.setRefreshing(true);
		}
		super.onResume();
	}

	/**
	 * 底部TabBar上的tab再一次被点击的时候，以可见的刷新动作拉取新数据
	 */
	public void clickSelfTab() {
		mPullRefreshListView.onRefreshComplete();
		mPullRefreshListView.setRefreshing(true);
	}

	private void getContent(final LoadType type) {
		if (LoadType.Init == type) {
			// Init empties the list at once, so old rows vanish before the response arrives.
			mData.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		// Refresh and init send the stored order id as minId, while load-more always sends "0".
		String minOrderId = Helper.getMinOrderId(getActivity());
		if (LoadType.PULL_TO_LOADMORE == type)
			minOrderId = "0";
		int nPageIndexTemp = 1;
		// Refresh and init restart at page 1. Load-more uses currPageIndex, which each success
		// sets to 1 first on refresh and init and then increments: after init it is 2, so the
		// first load-more requests page 2.
		if (LoadType.PULL_TO_REFRESH == type
				|| LoadType.Init == type) {
			nPageIndexTemp = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			nPageIndexTemp = currPageIndex;
		}
		final int pageIndex=nPageIndexTemp;
		String url =OrderFragmentItem.super.appendCommonUrlPara( String.format(
				"%s/http/orderlist?orderby=%d&page=%d&minId=%s",
				Helper.getHostIp(getActivity()), 3 ,
				 pageIndex,minOrderId));
		 AsyncHttpClient client = super.initAsyncHttpClient(getContext());
			super.addLanguageParameter(client);
	    	
			RequestParams params = new RequestParams();
			super.addAuthPara(params);
		// Tab filter: for mQuery "status=2" this adds parameter status with value 2.
		if(mPosition!=0){
			String queries[]=mQuery.split("=");
			params.put(queries[0],queries[1]);
		 }
		client.get(url, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
			    // Clears the red-dot flag on every successful response, whatever the load type.
			    MyApplication.getInstance().setShowRedDot(false);
				// Decodes the body with the platform default charset.
				String result = new String(responseBody);
				setStyle(result);
				// initUi must run before any use of mPullRefreshListView, which is null until its
				// first call.
				initUi();
				mPullRefreshListView.onRefreshComplete();
				mRootView.findViewById(R.id.lListViewWrapper).setVisibility(
							View.VISIBLE);
				hideIndicator();
				if (LoadType.PULL_TO_REFRESH == type
						|| LoadType.Init == type) {
					currPageIndex = 1;
					// Init cleared the list before the request; a refresh clears it here, so new
					// rows replace the old ones rather than being appended.
					mData.clear();
				}
				currPageIndex++;
				setLastUpdateTime();
				DbHelper.addCache(mActivity, "OrderList", result);
				// showData uses getResources and getActivity, which need the fragment to be
				// attached.
				if (isAdded())
					showData(result, type);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				  // initUi makes sure the list view exists so onRefreshComplete below can stop the
				  // spinner; an init failure shows the retry screen, and a pull shows a dialog.
				  initUi();
				if (LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					showErrorWithRetry();
				}
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	@Override
	protected void showData(String result, LoadType type) {
		int newrecordcount = 0;
		int count = 0;
		try {
			// Any missing key throws JSONException, which ends parsing; rows added before that
			// stay in mData, and the steps after the catch still run.
			JSONObject object = new JSONObject(result);
			// appAd is read before the list, so a response without it adds no rows at all.
			JSONObject appAd = (JSONObject) object.get("appAd");
			boolean enable = appAd.getBoolean("enable");
			String sspdId = appAd.getString("sspAppId");
			String sspAdId = appAd.getString("sspAdUnitId");
			JSONObject datastatus = (JSONObject) object.get("sellerDataStatus");
			JSONArray list = (JSONArray) object.get("list");
			// maxId is stored through SaveMinOrderId, which only keeps it if it is larger than the
			// value already stored.
			SaveMinOrderId(object.getString("maxId"));
			// recordCount is the server-wide total used for paging and the title; newRecordCount
			// feeds the refresh banner.
			totalCount=Integer.parseInt(object.getString("recordCount"));
			newrecordcount=Integer.parseInt(object.getString("newRecordCount"));
			int i = 0;
			// Each entry is flattened into a map of strings under the same keys MyAdapter reads
			// back.
			for (i = 0; i < list.length(); i++) {
				JSONObject jobject = (JSONObject) list.opt(i);
				String orderCode = Helper.checkStringNull(jobject.getString("orderCode"));
				String topicName = Helper.checkStringNull(jobject.getString("topicName"));
				String subjectName = Helper.checkStringNull(jobject.getString("subjectName"));
				String urlSubject=  Helper.checkStringNull(jobject.getString("urlSubject"));
				String blockName = Helper.checkStringNull(jobject.getString("blockName"));
				String addressForList = Helper.checkStringNull(jobject.getString("addressForList"));
				String dayHourCount = Helper.checkStringNull(jobject.getString("salary"));
				String status = Helper.checkStringNull(jobject.getString("statusName"));
				String publishDate = Helper.checkStringNull(jobject.getString("publishDate"));
				String bNewOrder = Helper.checkStringNull(jobject.getString("beNewOrder"));
				String viewedCount = Helper.checkStringNull(jobject.getString("viewedCount"));
				String appointmentCount = Helper.checkStringNull(jobject.getString("appointmentCount"));
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("orderCode", orderCode);
				item.put("topicName", topicName);
				item.put("subjectName", subjectName);
				item.put("urlSubject", urlSubject);
				item.put("blockName", blockName);
				item.put("addressForList", addressForList);
				item.put("salary", dayHourCount);
				item.put("statusName",status );
				item.put("publishDate",publishDate);
				item.put("bNewOrder", bNewOrder);
				item.put("viewedCount", viewedCount);
				item.put("appointmentCount", appointmentCount);

				mData.add(item);
				count++;
			}
					
		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter.notifyDataSetChanged();
		// This local shadows the field and counts loaded rows, while this.totalCount is the server
		// total.
		int totalCount = mData.size();
		// Scrolls to the first newly added row: 30 rows after appending 10 gives position 20, and
		// an init with 10 rows gives 0.
		mActualListView.setSelection(totalCount - count);
		showTotalCount(this.totalCount,newrecordcount,count,type);
		
		// More rows are available while the server total exceeds the loaded rows; for example,
		// total 45 with 30 loaded keeps pull-up enabled.
		if (this.totalCount > 0 ) {
		if(this.totalCount > totalCount)	
			enablePullFromEnd();
		else{
			disablePullFromEnd();
			// currPageIndex is 2 after init and above 2 only after a load-more, so "no more"
			// appears only when paging ran out, not on a short first page.
			if(currPageIndex>2){
				((FragmentActivityBase) getActivity()).showNoMore();
			}
		}
		}
		else{
			disablePullFromEnd();
			if(currPageIndex>2){
				((FragmentActivityBase) getActivity()).showNoMore();
			}
		}
		// The listener is set again on each call; position minus one skips the header row the
		// pull-to-refresh list puts ahead of mData's first item.
		mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
			    View view, int position, long id) {	
				String order_code = (String)mData.get(position-1).get("orderCode");
				Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
				intent.putExtra("orderCode", order_code);
				startActivity(intent);
			}
		});
	}
  /**
   * Only a refresh with a positive total shows the sliding banner, either with the new count or
   * with the wait message; every call sets the count title, including zero.
   */
  private void showTotalCount(int totalCount,int newrecordcount,int count,LoadType type){
	  if (totalCount > 0 ) {
		 if (LoadType.PULL_TO_REFRESH == type){
		 	String showText=newrecordcount >0? 
			String.format(getResources().getString(R.string.newordercount),newrecordcount,totalCount):
			getResources().getString(R.string.noneworderpleasewait);	
			 
		 	showNewOrderAnim(showText);
		 }else{
			String title=String.format(getResources().getString(R.string.orderordersearched),totalCount);
		 }
	  }
			String title=String.format(getResources().getString(R.string.ordercount),totalCount);
	    	if(getParentFragment()==null)
	    	mActivity.setCustomTitle(title);
	    	else
	    	((OrderFragment)getParentFragment()).setCustomTitle(title);
  }
	/**
	 * Slides the banner down from 100 pixels above its place over one second, then the posted task
	 * starts the slide back up.
	 */
	private void showNewOrderAnim(String title) {
		final LinearLayout linearLayout = (LinearLayout) mRootView
				.findViewById(R.id.showNewOrderCount);

		((TextView) mRootView.findViewById(R.id.newordercount)).setText(title);
		linearLayout.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f,
				-100f, 0);
		translateAnimation.setDuration(1000); // 设置动画持续时间
		translateAnimation.setRepeatCount(0); // 设置重复次数
		translateAnimation.setRepeatMode(Animation.REVERSE);
		// With fill-after off, the view goes back to its laid-out position when the animation
		// ends.
		translateAnimation.setFillAfter(false);

		linearLayout.startAnimation(translateAnimation);
		// A Handler created here uses the thread this runs on, which for the response callback is
		// the one the request was started from.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new HideNewOrderCountTask(), 1000);
	}

	private void revertAni() {
		final LinearLayout linearLayout = (LinearLayout) mRootView
				.findViewById(R.id.showNewOrderCount);

		linearLayout.setVisibility(View.VISIBLE);
		// Moves up by the banner's own height; if it has not been laid out, the height is 0 and it
		// does not move.
		int to = linearLayout.getHeight() * -1;
		TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f,
				0f, to);
		translateAnimation.setDuration(1800); // 设置动画持续时间
		translateAnimation.setRepeatCount(0); // 设置重复次数
		translateAnimation.setRepeatMode(Animation.REVERSE);
		// Fill-after keeps the banner drawn at its end point, out of view, while its visibility
		// stays VISIBLE.
		translateAnimation.setFillAfter(true);

		linearLayout.startAnimation(translateAnimation);
	}

	/**
	 * Keeps the larger of the stored and the new id under "minOrderId" in "SETTINGInfos": with 120
	 * stored, 150 is saved and 90 is ignored. Both values must parse as int.
	 */
	private void SaveMinOrderId(String minId) {
		SharedPreferences mySharedPreferences = mActivity
				.getSharedPreferences("SETTINGInfos", Activity.MODE_PRIVATE);
		String minOrderId = mySharedPreferences.getString("minOrderId", "0");
		int valMinOrderId = Integer.parseInt(minOrderId);
		int valMinId = Integer.parseInt(minId);
		if (valMinId > valMinOrderId)
			mySharedPreferences.edit().putString("minOrderId", minId).commit();
	}
	
	private void initUi() {
		if (false == mUiInited) {
			adapter = new MyAdapter(mActivity);// 得到一个MyAdapter对象
		}
		// List bindings are set up on the first call or after a style change; later calls leave
		// the existing adapter in place.
		if (false == mUiInited || true == mStyleChanged) {
			initPullToRefresh();
			mActualListView.setAdapter(adapter);// 为ListView绑定适配器
		}
		mUiInited = true;
	}
	private void enablePullFromEnd() {
		// BOTH allows pull-down refresh and pull-up load-more; PULL_FROM_START below allows
		// refresh only.
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) mRootView
				.findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		// A pull down reloads page 1 and turns pull-up back on; showData turns it off again if
		// every row is already loaded.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getContent(LoadType.PULL_TO_REFRESH);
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
				// Updates the last-updated label as a pull begins and picks the pull text to match
				// the direction.
				if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
					mPullRefreshListView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				if (Mode.PULL_FROM_END == direction) {
					String strLabel = getResources().getString(
							R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(
							strLabel);
				} else if (Mode.PULL_FROM_START == direction) {
					String strLabel = getResources().getString(
							R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(
							strLabel);
				}
			}
		});
	}

	private int geItemView() {
		 return R.layout.orderlistitem_blackboard;
	}
	private int getMainView() {
		 return R.layout.orderlist_blackboard;
	}
	private void setStyle(String showRes) {
	}

	
	/**
	 * Renders mData rows into the blackboard item layout, recycling views through ViewHolder.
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
			// Returns the position itself, not the row map; callers read mData directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;  
            // New views look up their children once and store them in a tag; recycled views reuse
            // that tag.
            if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(geItemView(), null);// 获得ListView中的Item
				holder.orderCode = (TextView) convertView
						.findViewById(R.id.ordercode);// 获得Item中的视图，准备开始工作
				holder.subjectName = (TextView) convertView
						.findViewById(R.id.subjectname);// 获得Item中的视图，准备开始工作
				holder.blockName = (TextView) convertView
						.findViewById(R.id.fastblockname);
				holder.salary = (TextView) convertView
						.findViewById(R.id.salary);
				
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				holder.publishDate = (TextView) convertView
						.findViewById(R.id.publishdate);
				holder.imageNewOrder = (ImageView) convertView
						.findViewById(R.id.imageNewOrder);
				holder.imageAddress = (ImageView) convertView
						.findViewById(R.id.imageAddress);
				holder.viewedCount=(TextView)convertView.findViewById(R.id.viewedCount);
				holder.appointmentCount=(TextView)convertView.findViewById(R.id.appointmentCount);
				holder.subjectIcon=(ImageView)convertView.findViewById(R.id.subjectIcon);
				convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();  
            }
            String url= (String) mData.get(position).get("urlSubject");
            // An empty or absent URL hides the icon, so a recycled row does not keep the previous
            // row's image visible.
            if(url!=null&&!url.equals(""))
            {
            	holder.subjectIcon.setVisibility(View.VISIBLE);
            	Picasso.with(holder.subjectIcon.getContext())
            	  .load(url)
            	  .into(holder.subjectIcon);
            }else{
            	holder.subjectIcon.setVisibility(View.GONE);
            }
			holder.subjectName
					.setText((String) mData.get(position).get("subjectName"));
			holder.blockName
					.setText((String) mData.get(position).get("addressForList"));
			holder.orderCode.setText((String) mData.get(position).get(
					"orderCode"));
			holder.salary.setText((String) mData.get(position).get("salary"));
			holder.status.setText((String) mData.get(position).get("statusName"));
			holder.publishDate.setText((String) mData.get(position).get("publishDate"));
			// Only "1" shows the new-order mark; every other value hides it.
			String bNewOrder = (String) mData.get(position).get("bNewOrder");
			if (bNewOrder.equals("1"))
				holder.imageNewOrder.setVisibility(View.VISIBLE);
			else
				holder.imageNewOrder.setVisibility(View.GONE);
			holder.viewedCount.setText((String) mData.get(position).get("viewedCount"));
			holder.appointmentCount.setText((String) mData.get(position).get("appointmentCount"));
			
			return convertView;

		}

	}

	/**
	 * Holds one row's child views so getView skips repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView orderCode;
		public TextView subjectName;
		public TextView blockName;
		public TextView salary;
		public TextView status;
		public TextView publishDate;
		public TextView viewedCount;
		public TextView appointmentCount;
		public ImageView imageNewOrder;
		public ImageView imageAddress;
		public ImageView subjectIcon;
	}

	/**
	 * Run by the Handler a second after the banner appears, to slide it back out.
	 */
	class HideNewOrderCountTask implements Runnable {
		public void run() {
			revertAni();
		}
	}

}
