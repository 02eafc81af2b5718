/*
 * Shows the order list as tabbed pages. getContent requests the host's orderlist endpoint and
 * passes the raw body to OrderFragmentAdapter. showData builds one tab per listNavItem entry and
 * puts the record count in the title. Each success is cached under "OrderList". On failure, an
 * initial load falls back to that cache, while refresh and load-more show an error dialog. A city
 * change rereads the "showonlymy" flag, reloads and returns to the first tab. Swiping left to go
 * back works only on the first tab.
 */
package com.oblara.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.oblara.Fragment.OrderFragmentAdapter;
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

public class OrderListActivity extends FragmentActivityBase implements ViewPager.OnPageChangeListener {
	private DrawerLayout drawerLayout;
	private Activity activity;
	private ScrollIndicatorView vpItems;
	private ViewPager viewPager;
	private IndicatorViewPager indicatorViewPager;
	private OrderFragmentAdapter orderFragmentAdapter;
	/**
	 * Rebuilt on every showData call and handed to the adapter as the tab list.
	 */
	private ArrayList<HashMap<String, Object>> tabItems;
	private  String TAG = "HomeFragment";


	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	/**
	 * Sent as "1" or "0". Only initCondition updates it, so loads before a city change send "0".
	 */
	private boolean mShowOnlyMy = false;

	/**
	 * Current style from the last response. It starts at 2, and mDefaultStyle is used when styleId
	 * cannot be read.
	 */
	private int mStyle = 2;
	private int mDefaultStyle = 1;

	/**
	 * Set when a response brings a different style. Nothing in this class resets it.
	 */
	private boolean mStyleChanged = false;
	private boolean mManualCheckOnlyShowMy = true;

	private boolean mCanOnlyShowMy = false;
	private String mSubjectFilledDesc = "";

	protected static final int REQUEST_CODE_LOGIN_1 = 111;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_order_list);
		super.initGesture();
		activity = this;
		// Gives "HomeFragmentLocateReceiver".
		mLocationBroadcastName =  TAG + "LocateReceiver";

		vpItems = (ScrollIndicatorView) findViewById(R.id.singleTab_scrollIndicatorView);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.addOnPageChangeListener(this);
		// The selected tab is drawn in the blue colour at size 15.6, other tabs in gray at size
		// 12.
		vpItems.setOnTransitionListener(new OnTransitionTextListener().setColor(0xff2292d1, Color.GRAY).setSize(15.599999f, 12));
		vpItems.setScrollBar(new ColorBar(this, 0xff2292d1, 4));
		indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
		initDatas();
	}


	private void initDatas() {
		// Must be set before getContent, because the callbacks use it for the cache.
		context = this;
		orderFragmentAdapter = new OrderFragmentAdapter(getSupportFragmentManager());
		indicatorViewPager.setAdapter(orderFragmentAdapter);
		getContent(LoadType.Init);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * initCondition rereads "showonlymy" before the new request is built, so the request carries
	 * the stored flag.
	 */
	@Override
	protected void onCityChanged() {
		Log.v(TAG, "city changed detected");
		initCondition();
		getContent(LoadType.Init);
		viewPager.setCurrentItem(0);
	}

	private void initCondition() {
		mShowOnlyMy = Share.getBooleanByKey(this, "showonlymy");
	}

	@Override
	protected boolean canSwipeLeftToBack() {
		// The left-swipe back gesture is allowed only on the first tab.
		return mCurrentItem == 0;
	}

	@Override
	public void retry() {
		getContent(LoadType.Init);
	}

	/**
	 * Init clears mData and resets currPageIndex. Refresh also requests SINGLE_PAGE, load-more
	 * requests currPageIndex, and Init requests page 1. Load-more sends minId "0" instead of the
	 * stored minimum. For example, an initial load with minimum "57" builds
	 * "<host>/http/orderlist?orderby=3&page=1&minId=57&showonlymy=0".
	 */
	private void getContent(final LoadType type) {
		if (LoadType.Init == type) {
			mData.clear();
		}

		String minOrderId = Helper.getMinOrderId(this);
		if (LoadType.PULL_TO_LOADMORE == type) {
			minOrderId = "0";
		}

		int pageIndex = 1;
		if (LoadType.PULL_TO_REFRESH == type) {
			pageIndex = SINGLE_PAGE;
			currPageIndex = SINGLE_PAGE;
		} else if (LoadType.Init == type) {
			currPageIndex = SINGLE_PAGE;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		Bundle extras = getIntent().getExtras();
		String sid = "";
		String did = "";
		if (extras != null) {
			sid = extras.getString("subjectId");
			did = extras.getString("districtId");
		}

		String url = String.format("%s/http/orderlist?orderby=%d&page=%d&minId=%s&showonlymy=%s", super.getHostIp(),
				3, pageIndex, minOrderId, mShowOnlyMy ? "1" : "0");
				
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		// Authentication values travel as request parameters, separate from the query string.
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
				
				String s = new String(arg2);
				// The adapter receives the raw body before showData rebuilds the tabs from it.
				orderFragmentAdapter.setHomeData(s);

				hideIndicator();
				showData(s);
				setStyle(s);

				// Overwrites the previous cached body after every success.
				DbHelper.addCache(context, fileName, s);
				setLastUpdateTime();
			}

			@Override
			public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {

				if (LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (LoadType.PULL_TO_LOADMORE == type) {

					showErrorTipDialog(R.string.error_network_problem);
				} else {
					// Only initial loads fall back to the cache. With no cache, an error with
					// retry is shown.
					String cache = DbHelper.getCache(context, fileName);
					if (cache != null) {
						findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
						findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
						
						hideIndicator();
						showData(cache);
					} else {
						showErrorWithRetry();
					}
				}
			}
		});
	}

	/**
	 * When styleId is missing, the value falls back to mDefaultStyle (1). Since mStyle starts at
	 * 2, that fallback also counts as a change.
	 */
	private void setStyle(String s) {
		int styleId = mDefaultStyle;

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(s);

			styleId = jsonObject.getInt("styleId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mStyle != styleId) {
			mStyleChanged = true;
		}
		mStyle = styleId;
	}

	private void showData(String s) {
		tabItems = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject jsonObject = new JSONObject(s);

			// sellerDataStatus must be a JSON object. If it is missing, the JSONException skips
			// the tab list and the counts.
			JSONObject sellerDataStatus = (JSONObject) jsonObject.get("sellerDataStatus");

			JSONArray array = (JSONArray) jsonObject.get("listNavItem");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = (JSONObject) array.opt(i);
				String name = obj.getString("name");
				String query = obj.getString("query");
				boolean needLogin = obj.getBoolean("needLogin");
				HashMap<String, Object> tabItem = new HashMap<String, Object>();
				tabItem.put("name", name);
				tabItem.put("query", query);
				tabItem.put("needLogin", needLogin);
				tabItems.add(tabItem);
				isLogin.add(needLogin);
			}
			orderFragmentAdapter.updateFragmentPage(tabItems);

			totalCount = Integer.parseInt(jsonObject.getString("recordCount"));
			newRecordCount = Integer.parseInt(jsonObject.getString("newRecordCount"));
			// This is the number of tabs, not of orders.
			currItemCount = array.length();

			showTotalCount(totalCount, newRecordCount, currItemCount, LoadType.Init);

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * The title always shows the total, even when it is 0. The new-order banner animates only for
	 * PULL_TO_REFRESH with a positive total.
	 */
	private void showTotalCount(int total, int newCount, int currItemCount, LoadType type) {
		if (total > 0) {
			String text = "";
			if (LoadType.PULL_TO_REFRESH == type) {
				if (newCount > 0) {
					text = String.format(getResources().getString(R.string.newordercount), newCount, total);
				} else {
					text = getResources().getString(R.string.noneworderpleasewait);
				}
				showNewOrderAnim(text);
			} else {
				text = String.format(getResources().getString(R.string.ordersearched), total);
			}

		}
		super.setCustomTitle(String.format(getResources().getString(R.string.ordercount), total));
	}

	private void showNewOrderAnim(String text) {
		final LinearLayout ll = (LinearLayout) findViewById(R.id.showNewOrderCount);
		TextView tv = (TextView) findViewById(R.id.newordercount);
		tv.setText(text);
		ll.setVisibility(View.VISIBLE);

		// Slides the banner down from 100 pixels above into place over one second, once. It does
		// not stay in the translated position.
		TranslateAnimation trans = new TranslateAnimation(0, 0, 0 - 100, 0);

		trans.setDuration(1000);
		trans.setRepeatCount(0);
		trans.setRepeatMode(Animation.REVERSE);
		trans.setFillAfter(false);
		ll.startAnimation(trans);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	private int mCurrentItem = 0;

	@Override
	public void onPageSelected(int position) {
		// Tracked for canSwipeLeftToBack.
		mCurrentItem = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Cache key shared by the success write and the failure read.
	 */
	private  String fileName = "OrderList";

	int currItemCount = 0;

	int totalCount = 0;

	int newRecordCount = 0;

	/**
	 * Gets one needLogin entry appended per tab on each showData call.
	 */
	private ArrayList<Boolean> isLogin = new ArrayList<Boolean>();//判断是否需要登录

	private int SINGLE_PAGE = 1;

	private Context context;

}
