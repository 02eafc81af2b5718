/*
 * Home screen that loads one JSON document from the server and fills banners, grids, ticker
 * strips, phone lists and a media list from it. onCreate looks up views, attaches click handlers,
 * then calls dispatch. dispatch either loads at once or first waits for a location fix delivered
 * by broadcast. getContent sends the request. On success showData parses the response into shared
 * list fields, which adapters read and click handlers index by position, and the raw text is
 * cached. On a failed first load the cached text is shown instead. onPause and onResume stop and
 * restart the ticker strips and the appointment flicker animation.
 */
package com.oblara.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Adapter.ServiceItemAdapter;
import com.oblara.Adapter.SubjectCategoryAdapter;
import com.oblara.common.Define;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Helper;
import com.oblara.common.Share;
import com.oblara.db.DbHelper;
import com.oblara.entity.AdInfo;
import com.oblara.ui.ShowAdapter;
import com.oblara.widget.AdBannerView;
import com.oblara.widget.FlingTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivityBase implements
		OnClickListener {
	/**
	 * Used as the log tag and, in onCreate, as the prefix of the location broadcast action name.
	 */
	private String TAG = "MainActivity";

	private GridView gridviewSubjectCategory = null;
	private GridView gridviewHotSubject = null;
	private GridView gridviewServiceItem = null;
	private GridView gridviewHotUniversity = null;
	private GridView gridviewPopularSeller = null;

	/**
	 * Set in getContent from the stored cityId, where a missing key reads as "0". saveCommonInfo
	 * reads it to decide whether to adopt the server's auto-recognized city.
	 */
	private boolean mNoCitySelected = false;

	/**
	 * Both stay empty unless the location receiver fills them. They are sent as GPSCityName and
	 * GpsAddressString on every home request.
	 */
	private String mGpsCityName = "";
	private String mAddressString = "";

	private AdBannerView mAdBannerView = null;
	/**
	 * Rebuilt by initAd from adList, so banner position i maps to element i here. The ad handler
	 * relies on this when it resolves a click.
	 */
	private ArrayList<AdInfo> mAdInfoList = new ArrayList<AdInfo>();

	FlingTextView mFlingTextViewAnnouncement = null;
	FlingTextView mFlingTextViewComment = null;

	private ViewGroup mLayoutAppointment = null;
	private Animation mAlphaAnimation = null;

	/**
	 * Passed to the banner through setClickFlag and matched in the handler. Any other message code
	 * is ignored.
	 */
	private static final int AD_ONCLICK = 68;
	/**
	 * Resolves a banner click: msg.obj is turned into a string and parsed as an index into
	 * mAdInfoList. For example obj "2" opens the third ad's link with ACTION_VIEW.
	 */
	private Handler mAdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AD_ONCLICK:
				AdInfo adInfo = mAdInfoList.get(Integer.parseInt(msg.obj
						.toString()));
				String url = adInfo.getAdvLink();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				break;
			}
		}
	};

	public static void main(String[] args) {
	}

	@Override
	public void retry() {
		// Reloads as Init rather than as a refresh, so a failed request can still fall back on the
		// cached response.
		getContent(LoadType.Init);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Set before dispatch, because the same string is registered by initBroadcast and handed
		// to startLocate, and the two must match.
		mLocationBroadcastName = TAG + "LocateReceiver"; // 当前类名，保证独一无二；

		// Must run before onResume, which starts the flicker animation on the view this looks up.
		initControl();

		disableAutoScrollToBottom();

		// Both phone adapters read mPhoneList, which stays null until a response contains phones.
		// They are attached to lists only after that point.
		mAdapter = new AdapterPhone(this);
		mAdapterBottom = new AdapterPhoneBottom(this);

		initPullToRefresh();

		// These lookups must precede the handler setup below, which attaches item listeners to
		// these grids.
		gridviewSubjectCategory = (GridView) findViewById(R.id.GridViewSubjectCategory);
		gridviewHotSubject = (GridView) findViewById(R.id.GridViewHotSubject);
		gridviewServiceItem = (GridView) findViewById(R.id.GridViewServiceItem);
		gridviewHotUniversity = (GridView) findViewById(R.id.GridViewHotUniversity);
		gridviewPopularSeller = (GridView) findViewById(R.id.GridViewPopularSeller);

		// The item listeners read the list fields by position at click time, so they always see
		// whatever showData assigned last.
		setClickHandler();
		setPopularSellerItemClickHandler();
		setHotSubjectItemClickHandler();
		setServiceItemItemClickHandler();
		setHotUniversityItemClickHandler();

		initShareClick();
		initAppointmentSeller();
		initSearchClick();
		initMoreClick();
		initFavoriteSeller();
		initNearbySeller();

		initForeignSeller();
		initSelcectCity();
		initSellerCountClick();

		initRegisterAsSellerButton();
		// Called last so that every view and listener exists before any response or broadcast can
		// arrive.
		dispatch();
	}

	@Override
	public void onPause() {
		super.onPause();

		// 切出去时停住，切回来时还要重启。
		if (mFlingTextViewAnnouncement != null) {
			mFlingTextViewAnnouncement.stopNotice();
		}
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.stopNotice();
		}
		// The animation is cancelled rather than paused; onResume creates a fresh one through
		// startFlick.
		if (mAlphaAnimation != null) {
			mAlphaAnimation.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mFlingTextViewAnnouncement != null) {
			mFlingTextViewAnnouncement.restartNotice();
		}
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.restartNotice();
		}
		// startFlick's return value is kept so that onPause can cancel this animation.
		if (mLayoutAppointment != null) {
			mAlphaAnimation = startFlick(mLayoutAppointment);
		}
	}

	// 初始化广告栏
	private void initAd() {
		// 初始化控件
		View viewBannerWrapper = (View) findViewById(R.id.banner_wrapper);
		mAdBannerView = (AdBannerView) findViewById(R.id.page_banner_view);

		// Playback is stopped first; init is called again below with the rebuilt list on each
		// load.
		mAdBannerView.stopPlay();

		// 初始化广告栏
		if (adList.size() > 0) {
			viewBannerWrapper.setVisibility(View.VISIBLE);

			// Cleared so that a reload replaces the ad entries instead of appending to them. This
			// keeps banner indexes in step with adList.
			mAdInfoList.clear();
			for (int i = 0; i < adList.size(); i++) {
				String linkUrl = (String) adList.get(i).get("linkUrl");
				String imageUrl = (String) adList.get(i).get("imageUrl");

				AdInfo mAdInfo = new AdInfo();
				mAdInfo.setAdvImg(imageUrl);
				mAdInfo.setAdvLink(linkUrl);
				mAdInfo.setAdvDesc("");

				mAdInfoList.add(mAdInfo);

				mAdBannerView.clearCache(imageUrl);
			}

			// The click flag is set before init, and its value matches AD_ONCLICK in mAdHandler.
			mAdBannerView.setClickFlag(AD_ONCLICK);
			mAdBannerView.init(mAdHandler, mAdInfoList);
		} else {
			// With no ads the wrapper is hidden and the banner is not re-initialized.
			viewBannerWrapper.setVisibility(View.GONE);
		}
	}

	private void dispatch() {
		// If a city is already chosen, content loads at once. Otherwise loading waits for the
		// location broadcast handled by boradcastReceiver.
		if (citySelected()) {
			getContent(LoadType.Init);
		} else {
			// Registration comes before startLocation so that the completion broadcast cannot
			// arrive while no receiver exists.
			initBroadcast();
			startLocation();
		}
	}

	@Override
	protected void onCityChanged() {
		// Reached when the base class detects a city change. The displayed name is refreshed from
		// preferences and the page is reloaded as Init.
		Log.v(TAG, "city changed detected");
		
		initSelcectCity();
		getContent(LoadType.Init);
	}

	/**
	 * Acts only on the action built in onCreate. It reads the fix held by the application object,
	 * stops the location client so that only this first fix is used, and then loads content with
	 * the GPS fields filled.
	 */
	private BroadcastReceiver boradcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 定位完成，按定位结果加载内容
			String action = intent.getAction();
			if (mLocationBroadcastName.equals(action)) {
				BDLocation bdLocation = MyApplication.getInstance().mBDLocation;
				MyApplication.getInstance().mLocationClient.stop();

				mGpsCityName = bdLocation.getCity();
				mAddressString = bdLocation.getAddrStr();

				getContent(LoadType.Init);
			}
		}
	};

	/**
	 * Tracks registration so that onDestroy unregisters only a registered receiver. Unregistering
	 * one that was never registered throws IllegalArgumentException.
	 */
	private boolean mReceiverRegistered = false;

	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(mLocationBroadcastName);
		this.registerReceiver(boradcastReceiver, filter);
		mReceiverRegistered = true;
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only when no city was chosen at the start.
		if (mReceiverRegistered) {
			unregisterReceiver(boradcastReceiver);
		}
		super.onDestroy();
	}

	protected void startLocation() {
		// The broadcast name passed here is the action boradcastReceiver filters on.
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}

	private void initSellerCountClick() {
		// Tapping the seller count opens the seller list without extras.
		View laoyout = (View) findViewById(R.id.linearLayoutSellerCount);
		laoyout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goSellerList();
			}
		});
	}

	private void goSellerList() {
		Intent intent = new Intent(this, SellerListActivity.class);
		startActivity(intent);
	}

	private void showCityName() {
		// "SETTINGInfos" is the same preferences file that saveCommonInfo writes and getContent
		// reads. An absent cityName shows as empty text.
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				MODE_PRIVATE);

		TextView textViewCurrentCity = (TextView) findViewById(R.id.currentCityName);

		String cityName = settings.getString("cityName", "");
		textViewCurrentCity.setText(cityName);
	}

	private void initSelcectCity() {
		// showData also calls showCityName after each load, so a city adopted by saveCommonInfo
		// appears once it is saved.
		showCityName();


		TextView textViewCurrentCity = (TextView) findViewById(R.id.currentCityName);
		// Also run from onCityChanged; setOnClickListener replaces the earlier listener rather
		// than adding a second one.
		textViewCurrentCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goSelectCity();
			}
		});
	}

	protected void goSelectCity() {
		Intent intent = new Intent(this, CityListActivity2.class);
		startActivity(intent);
	}

	protected void initShareClick() {
		TextView textView = (TextView) findViewById(R.id.imageShare);
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// share is inherited; the text, title, logo and link it uses come from the
				// getShare overrides near the end of this class.
				share();
			}
		});
	}

	protected void initSearchClick() {
		// listening to the click event of the text area
		TextView textView = (TextView) findViewById(R.id.search);
		// The label and the fake edit field both open the same search screen.
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goSearch();
			}
		});

		// listening to the click event of the edit text
		TextView editText = (TextView) findViewById(R.id.searchfake);
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goSearch();
			}
		});
	}

	protected void goSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	protected void initMoreClick() {
		TextView textView = (TextView) findViewById(R.id.more);
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goMore();
			}
		});
	}

	protected void goMore() {
		Intent intent = new Intent(this, OtherActivity.class);
		startActivity(intent);
	}

	protected void initAppointmentSeller() {
		// Same view that initControl stores as mLayoutAppointment, so the view that flickers is
		// also the one that opens the appointment screen.
		LinearLayout layout = (LinearLayout) findViewById(R.id.appointmentsellerbutton);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AppointmentSellerActivity.class);
				startActivity(intent);
			}
		});
	}

	protected void initNearbySeller() {
		View layout = (View) findViewById(R.id.nearby);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SellerListActivity.class);
				Bundle bundle = new Bundle();
				// Only the order code is passed, so the list is not filtered, just sorted by
				// distance.
				bundle.putInt("orderBy",
						Define.SellerOrderBy.Distance.getCode());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	protected void initAnnouncement(String json) {
		// Collects the subject of each listAnnouncement entry. On a JSONException the subjects
		// gathered before the failure are kept. For example, if the third entry lacks subject, the
		// first two are still shown.
		List<String> datas = new ArrayList<String>();

		try {
			JSONObject result = new JSONObject(json);
			JSONArray items = (JSONArray) result.get("listAnnouncement");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String subject = item.getString("subject");
				datas.add(subject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.announcement);
		LinearLayout layoutWrapper = (LinearLayout) findViewById(R.id.announcementwrapper);
		// A refresh replaces the previous strip and stops its timer.
		if (mFlingTextViewAnnouncement != null) {
			mFlingTextViewAnnouncement.stopNotice();
			layout.removeView(mFlingTextViewAnnouncement.getView());
		}
		// If nothing was collected the wrapper is hidden; any previous strip has already been
		// stopped and removed above.
		if (datas.size() > 0) {
			layoutWrapper.setVisibility(View.VISIBLE);
			mFlingTextViewAnnouncement = new FlingTextView(this, datas, 4000);
			layout.addView(mFlingTextViewAnnouncement.getView());
			mFlingTextViewAnnouncement.startNotice();
		} else {
			layoutWrapper.setVisibility(View.GONE);
		}
	}

	protected void initComment(String json) {
		// JSONObject.get throws JSONException for a missing key rather than returning null. An
		// absent listComment therefore lands in the catch, leaves datas empty and hides the
		// comment wrapper.
		List<String> datas = new ArrayList<String>();

		try {
			JSONObject result = new JSONObject(json);

			Object oListComment = result.get("listComment");
			if (oListComment != null) {
				JSONArray items = (JSONArray) oListComment;
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.opt(i);

					String content = item.getString("buyerComment");
					datas.add(content);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.comment);
		LinearLayout layoutWrapper = (LinearLayout) findViewById(R.id.commentwrapper);

		// A new load replaces the previous comment strip the same way initAnnouncement does,
		// stopping it before removing its view.
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.stopNotice();
			layout.removeView(mFlingTextViewComment.getView());
		}
		if (datas.size() > 0) {
			layoutWrapper.setVisibility(View.VISIBLE);
			mFlingTextViewComment = new FlingTextView(this, datas, 4000);
			layout.addView(mFlingTextViewComment.getView());
			mFlingTextViewComment.startNotice();
		} else {
			layoutWrapper.setVisibility(View.GONE);
		}
	}

	protected void initShowDynamically(String json) {
	}

	protected void initShowStatically(String json) {
	}

	protected void initShow(String json) {
		// Builds a new mDataShow on every load; onClick later indexes this same list by the
		// position stored in a clicked view's tag.
		ListView listviewPhone = (ListView) findViewById(R.id.list_show);

		ShowAdapter adapter = new ShowAdapter(this);
		mDataShow = new ArrayList<Map<String, Object>>();

		try {
			JSONObject result = new JSONObject(json);

			JSONArray items = (JSONArray) result.get("listShow");
			int currItemCount = items.length();

			for (int i = 0; i < currItemCount; i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String id = item.getString("id");
				id = Helper.checkStringNull(id);

				String description = item.getString("description");
				description = Helper.checkStringNull(description);

				String publishedOn = item.getString("publishedOn");
				publishedOn = Helper.checkStringNull(publishedOn);

				// Stays empty for any medium code other than the three handled below, and then
				// passes through checkStringNull like the other fields.
				String urlThumbnail = "";
				String mediumTypeId = item.getString("mediumTypeId");
				mediumTypeId = Helper.checkStringNull(mediumTypeId);
				// The id must be a decimal integer; parseInt throws NumberFormatException
				// otherwise, and that exception is not covered by the JSONException catch.
				int nMeduimTypeId = Integer.parseInt(mediumTypeId);

				if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) {
					urlThumbnail = item.getString("urlThumbnail");
				} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) {
					urlThumbnail = item.getString("urlThumbnail");

				} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
					urlThumbnail = item.getString("urlThumbnail");
				}
				urlThumbnail = Helper.checkStringNull(urlThumbnail);
				
				String url = item.getString("url");
				url = Helper.checkStringNull(url);

				// show photo, audio, vedio with thumbnail url
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("description", description);
				map.put("publishedOn", publishedOn);
				map.put("mediumTypeId", mediumTypeId);
				map.put("urlThumbnail", urlThumbnail);
				map.put("url", url);
				mDataShow.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The adapter is given the list directly, so it shares the instance that onClick reads.
		adapter.mData = mDataShow;

		listviewPhone.setAdapter(adapter);
		Helper.setListViewHeightBasedOnChildren(listviewPhone);

		adapter.notifyDataSetChanged();
	}

	protected void initForeignSeller() {
		View layout = (View) findViewById(R.id.foreignseller);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SellerListActivity.class);
				Bundle bundle = new Bundle();

				// The code is sent as a string, so for example a code of 5 becomes "5".
				int nPositionId = Define.PositionId.ForeignLanguage.getCode();
				String positionId = "" + nPositionId;
				bundle.putString("positionId", positionId);

				bundle.putString("positionName", getResources().getString(
						R.string.foreignseller));
				// Combines the foreign-language position filter with ordering by recent success
				// count.
				bundle.putInt("orderBy",
						Define.SellerOrderBy.RecentSuccessCount.getCode());

				intent.putExtras(bundle);

				startActivity(intent);
			}
		});
	}

	protected void initFavoriteSeller() {
		View laoyout = (View) findViewById(R.id.favorite);
		laoyout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						FavoriteListActivity.class);
				startActivity(intent);
			}
		});
	}

	protected void initRegisterAsSellerButton() {
		LinearLayout laoyout = (LinearLayout) findViewById(R.id.linearLayoutRegister);
		// Also re-run from showData, so a change in the stored logined flag shows up after the
		// next load.
		boolean logined = Share.getBooleanByKey(getApplicationContext(),
				"logined");

		if (!logined) {
			laoyout.setVisibility(View.VISIBLE);

			Button button = (Button) findViewById(R.id.buttonRegister);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					register();
				}
			});
		} else {
			laoyout.setVisibility(View.GONE);
		}
	}

	protected void register() {
		Intent intent = new Intent(this, RegisterActivity.class);
		// An empty bundle is attached, so RegisterActivity receives no extras from here.
		Bundle bundle = new Bundle();

		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void getContent(final LoadType type) {
		// All five adapters are recreated on every load. showData then hands them the fresh lists,
		// and the show methods set each adapter on its grid.
		hotSubjectAdapter = new HotSubjectAdapter(this);
		servcieItemAdapter = new ServiceItemAdapter(this);
		hotUniversityAdapter = new HotUniversityAdapter(this);
		popularSellerAdapter = new PopularSellerAdapter(this);
		subjectCategoryAdapter = new SubjectCategoryAdapter(this);

		String url = "%s/http/home";
		url = String.format(url, getHostIp());

		// Computed before the request so that saveCommonInfo knows whether to store the server's
		// auto-recognized city. A missing cityId defaults to "0" and therefore counts as no
		// selection.
		mNoCitySelected = getSharedPreferences("SETTINGInfos", MODE_PRIVATE)
				.getString("cityId", "0").equals("0");

		url = appendCommonUrlPara(url);

		String languageCountry = getLanguageEnv();

		AsyncHttpClient client = new AsyncHttpClient();
		// The language string from getLanguageEnv is sent as the Accept-Language header.
		client.addHeader("Accept-Language", languageCountry);
		RequestParams params = new RequestParams();
		params.put("GPSCityName", mGpsCityName);
		params.put("GpsAddressString", mAddressString);
		// Fixed values sent with every home request, together with the two GPS fields.
		params.put("ShowPageSize", 5);
		params.put("GetAllMediumType", 1);

		// The response handler is created on the UI thread, so its callbacks can touch views
		// directly.
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// new String(byte[]) decodes with the platform default charset.
				String text = new String(response);

				findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
				hideIndicator();

				showData(text);

				// 缓存数据.
				DbHelper.addCache(MainActivity.this, "Search", text);

				mPullRefreshScrollView.onRefreshComplete();
				// Only successful loads update this time, so the pull label always reports the
				// last successful load.
				setLastUpdateTime();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Pull-to-refresh and load-more failures show a dialog and keep the current
				// screen. An Init failure falls back to the cache, or to the retry screen when no
				// cache exists.
				if (LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					// 拿缓存.
					String content = DbHelper.getCache(MainActivity.this,
							"Search");
					if (content != null) {
						findViewById(R.id.wrapperMain).setVisibility(
								View.VISIBLE);
						hideIndicator();

						showData(content);
					} else {
						// The retry action is retry above, which repeats the load as Init.
						showErrorWithRetry();
					}
				}

				// Ends the pull spinner for every load type; for an Init load this is called even
				// though no pull is in progress.
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
	}

	private List<Map<String, Object>> getPhonesByList(String customer,
			JSONArray items) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int j = 0; j < items.length(); j++) {
			String phone = (String) items.opt(j);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemvalue", phone);
			map.put("customer", customer);
			list.add(map);
		}
		return list;
	}

	private void insertOneRecentCity(String id, String name) {
		String key = "RecentCityList";
		String lastResult = "";

		// Writes "id,name", for example "12,Paris". lastResult starts empty, so the stored value
		// holds only this one city.
		String oneCityTemplate = "%s,%s"; //%id,%name
		String newCity = String.format(oneCityTemplate, id, name);
		lastResult += newCity;

		DbHelper.addCache(this, key, lastResult);
	}

	private void saveCommonInfo(JSONObject result) throws JSONException {
		// Every key read here is required: getString throws JSONException if one is missing, and
		// that aborts the rest of showData's parsing. Each preference is committed in its own
		// edit.
		String autoRecognizedCityId = result.getString("autoRecognizedCity");
		String autoRecognizedCityName = result
				.getString("autoRecognizedCityName");
		String autoRecognizedRegisterUrl = result.getString("registerUrl");

		// 分享信息
		String shareContent = result.getString("shareContent");
		mShareContent = shareContent;
		String shareLogo = result.getString("shareLogoUrl");
		mShareLogoUrl = shareLogo;
		String shareTitle = result.getString("shareTitle");
		mShareTitle = shareTitle;
		String shareTargetUrl = result.getString("shareTargetUrl");
		mShareTargetUrl = shareTargetUrl;

		String domain = result.getString("domain");
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				MODE_PRIVATE);
		
		settings.edit().putString("registerUrl", autoRecognizedRegisterUrl)
				.commit();

		settings.edit().putString("shareContent", shareContent).commit();
		settings.edit().putString("shareLogo", shareLogo).commit();
		settings.edit().putString("shareTitle", shareTitle).commit();
		settings.edit().putString("shareTargetUrl", shareTargetUrl).commit();
		settings.edit().putString("domain", domain).commit();
		
		// The server's city is adopted only when no city was stored at request time. The flag is
		// cleared here, and getContent recomputes it from the now-saved cityId on the next
		// request.
		if (mNoCitySelected) {
			settings.edit().putString("cityId", autoRecognizedCityId).commit();
			settings.edit().putString("cityName", autoRecognizedCityName).commit();
			insertOneRecentCity(autoRecognizedCityId, autoRecognizedCityName);

			mNoCitySelected = false;
		}
	}

	private void showData(String json) {
		// Fresh lists are assigned before parsing. If parsing throws partway, the lists filled so
		// far are still displayed after the catch and the remaining ones stay empty.
		subjectCategoryList = new ArrayList<HashMap<String, Object>>();
		serviceItemList = new ArrayList<HashMap<String, Object>>();
		hotSubjectList = new ArrayList<HashMap<String, Object>>();
		hotUniversityList = new ArrayList<HashMap<String, Object>>();

		adList = new ArrayList<HashMap<String, Object>>();
		popularSellerList = new ArrayList<HashMap<String, Object>>();

		try {
			JSONObject result = new JSONObject(json);
			saveCommonInfo(result);

			String sellerCount = result.getString("sellerCount");
			String customer = result.getString("customer");
			sellerCount = Helper.checkStringNull(sellerCount);
			TextView textViewSellerCount = (TextView) findViewById(R.id.sellercount);
			String countDesc;
			// "0" shows nothing; any other count is shown with a plus, for example "120" becomes
			// "120+".
			if (sellerCount.equals("0")) {
				countDesc = "";
			} else{
			countDesc = sellerCount + "+";
			}
			textViewSellerCount.setText(countDesc);
			
			JSONArray items = (JSONArray) result.get("phones");
			int phoneCount = items.length();
			// With no phones, mPhoneList and the phone listeners keep their values from earlier
			// loads, which on the first load means null and none.
			if (phoneCount > 0) {
				mPhoneList = getPhonesByList(customer, items);
				showPhoneAtBottom();

				TextView textViewPhone = (TextView) findViewById(R.id.customerphone);
				
				// One number dials with ACTION_DIAL, which opens the dialer without placing a
				// call. Several numbers open a popup list instead.
				if (1 == phoneCount) {
					final String phone = Helper.checkStringNull((String) items.opt(0));
					textViewPhone.setText(getResources().getString(
							R.string.customerphone));

					// An empty number leaves the label without a click listener.
					if (!phone.equals("")) {
						// 单个号码直接拨号
						textViewPhone.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntentDial = new Intent(
										Intent.ACTION_DIAL, Uri.parse("tel:"
												+ phone));
								startActivity(myIntentDial);
							}
						});
					}
				} else {
					textViewPhone.setText(R.string.customerphone);

					// 多个号码弹窗显示电话。
					textViewPhone.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Works as a toggle: a showing popup is dismissed, otherwise a new
							// popup is built and shown; createWindow both builds and shows it.
							if (popWindow != null) {
								boolean isShowing = popWindow.isShowing();
								if (isShowing) {
									popWindow.dismiss();
								} else {
									popWindow = createWindow();
								}
							} else {
								popWindow = createWindow();
							}
						}
					});
				} // else
			} // end if

			// Each list key below is required; a missing key throws, and the lists after it stay
			// empty.
			items = (JSONArray) result.get("listSubjectCategory");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String subjectcategoryId = item.getString("typeId");
				String subjectcategoryName = item.getString("typeName");

				String urlIcon = item.getString("urlIcon");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", subjectcategoryId);
				map.put("ItemText", subjectcategoryName);
				map.put("urlIcon", urlIcon);

				subjectCategoryList.add(map);
			}

			items = (JSONArray) result.get("listServiceItem");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String subjectId = item.getString("id");
				String subjectName = item.getString("name");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", subjectId);
				map.put("ItemText", subjectName);
				// Every service item, hot subject and hot university entry gets the same fixed
				// drawable.
				map.put("ItemImage", R.drawable.searchseller);

				serviceItemList.add(map);
			}

			items = (JSONArray) result.get("listHotSubject");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String subjectId = item.getString("subjectId");
				String subjectName = item.getString("subjectName");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", subjectId);
				map.put("ItemText", subjectName);
				map.put("ItemImage", R.drawable.searchseller);

				hotSubjectList.add(map);
			}

			items = (JSONArray) result.get("listHotUniversity");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String universityId = item.getString("universityId");
				String universityName = item.getString("universityName");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", universityId);
				map.put("ItemText", universityName);
				map.put("ItemImage", R.drawable.searchseller);

				hotUniversityList.add(map);
			}

			items = (JSONArray) result.get("listAd");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String linkUrl = item.getString("linkUrl");
				String imageUrl = item.getString("imageUrl");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("linkUrl", linkUrl);
				map.put("imageUrl", imageUrl);

				adList.add(map);
			}

			items = (JSONArray) result.get("listPopularSeller");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String publicTitle = item.getString("publicTitle");
				String shortTitle = item.getString("shortTitle");
				String urlThumbnail = item.getString("urlThumbnail");
				String sellerCode = item.getString("sellerCode");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("publicTitle", publicTitle);
				map.put("shortTitle", shortTitle);
				map.put("urlThumbnail", urlThumbnail);
				map.put("sellerCode", sellerCode);

				popularSellerList.add(map);
			}
			
			//show register
			initRegisterAsSellerButton();
			
			// These three methods parse the full JSON text again, each reading its own key.
			initAnnouncement(json);
			// 留言
			initComment(json);

			initShow(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		showSubjectCategory();
		showServiceItem();
		// The service-item grid is populated but its module is then hidden.
		findViewById(R.id.moduleservcieitem).setVisibility(View.GONE);
		showHotSubject();
		showHotUniversity();
		showPopularSeller();

		// 初始化广告栏
		initAd();
		// Runs after saveCommonInfo, so an auto-recognized city saved by this load appears
		// immediately.
		showCityName();
	}

	private int getSubjectCategoryIcon(String typeId) {
		// Builds a drawable name from the type id, for example "3" gives "subject_category_3",
		// which getImage then resolves.
		String res = "subject_category_%s";
		res = String.format(res, typeId);

		return getImage(res);
	}

	// Looks up a drawable id by field name, falling back to the app icon.
	public int getImage(String pic) {
		// This default is returned for a null or blank name and for any reflection failure.
		int i = R.drawable.icon;
		if (null == pic || pic.trim().equals("")) {
		} else {
			Class<R.drawable> draw = R.drawable.class;
			try {
				// R.drawable fields are static, so the argument passed to getInt is ignored and
				// the field's resource id is returned.
				Field field = draw.getDeclaredField(pic);
				i = field.getInt(pic);
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}

		return i;
	}

	private void showSubjectCategory() {
		// These two adapters receive their list through a field, while the hot subject and hot
		// university adapters read the outer list fields directly.
		subjectCategoryAdapter.subjectCategoryList = subjectCategoryList;
		gridviewSubjectCategory.setAdapter(subjectCategoryAdapter);
	}

	private void showServiceItem() {
		servcieItemAdapter.serviceItemList = serviceItemList;
		gridviewServiceItem.setAdapter(servcieItemAdapter);
	}

	private void showHotSubject() {
		gridviewHotSubject.setAdapter(hotSubjectAdapter);
	}

	private void showPopularSeller() {
		popularSellerAdapter.popularSellerList = popularSellerList;
		gridviewPopularSeller.setAdapter(popularSellerAdapter);
	}

	private void showHotUniversity() {
		gridviewHotUniversity.setAdapter(hotUniversityAdapter);
	}

	private void setClickHandler() {
		gridviewSubjectCategory
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes subjectCategoryList, which is the list the adapter
						// was given, so the clicked cell and the data match.
						String itemCode = (String) subjectCategoryList.get(
								position).get("ItemCode");
						String itemText = (String) subjectCategoryList.get(
								position).get("ItemText");

						Intent intent = new Intent(MainActivity.this,
								SubjectListActivity.class);

						Bundle bundle = new Bundle();
						bundle.putString("typeId", itemCode);
						bundle.putString("typeText", itemText);
						// Tells SubjectListActivity that it was opened from this screen; the value
						// 1 is passed as a fixed code.
						bundle.putInt("fromActivity", 1);

						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

	}

	private void setPopularSellerItemClickHandler() {
		gridviewPopularSeller.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the seller code is passed, and SellerDetailsActivity is given nothing else.
				String sellerCode = (String) popularSellerList.get(position)
						.get("sellerCode");

				Intent intent = new Intent(MainActivity.this,
						SellerDetailsActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", sellerCode);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	private void setServiceItemItemClickHandler() {
		gridviewServiceItem.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String itemCode = (String) serviceItemList.get(position).get(
						"ItemCode");
				String itemText = (String) serviceItemList.get(position).get(
						"ItemText");

				Intent intent = new Intent(MainActivity.this,
						SellerListActivity.class);

				Bundle bundle = new Bundle();
				// Opens the seller list filtered by the clicked service item's id and name.
				bundle.putString("serviceItemId", itemCode);
				bundle.putString("serviceItemName", itemText);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void setHotSubjectItemClickHandler() {
		gridviewHotSubject.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String itemCode = (String) hotSubjectList.get(position).get(
						"ItemCode");
				String itemText = (String) hotSubjectList.get(position).get(
						"ItemText");

				Intent intent = new Intent(MainActivity.this,
						SellerListActivity.class);

				Bundle bundle = new Bundle();
				// Opens the seller list filtered by subject, using the same list-by-position
				// lookup as the other grids.
				bundle.putString("subjectId", itemCode);
				bundle.putString("subjectName", itemText);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void setHotUniversityItemClickHandler() {
		gridviewHotUniversity.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String itemCode = (String) hotUniversityList.get(position)
						.get("ItemCode");
				String itemText = (String) hotUniversityList.get(position).get(
						"ItemText");

				Intent intent = new Intent(MainActivity.this,
						SellerListActivity.class);

				Bundle bundle = new Bundle();
				// Opens the seller list filtered by university.
				bundle.putString("universityId", itemCode);
				bundle.putString("universityName", itemText);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onSearchRequested() {
		return true;
	}

	public final class ViewHolder {
		public TextView itemname;
	}

	/**
	 * Holds the text view of a recycled phone row; both phone adapters use it.
	 */
	public final class CustomerPhoneViewHolder {
		public TextView itemname;
	}

	public final class ViewHolderHotSubject {
		public TextView itemname;
	}

	public final class ViewHolderHotUniversity {
		public TextView itemname;
	}

	/**
	 * Rows for the multi-phone popup, each formatted as customer then phone, for example "Desk
	 * 123".
	 */
	public class AdapterPhone extends BaseAdapter {
		private LayoutInflater mInflater;

		public AdapterPhone(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads mPhoneList when the list asks for its count, so rebinding after a load shows
			// the latest phones.
			int n = mPhoneList.size();
			return n;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int parentId = parent.getId();
			Log.i(TAG, "parentId:" + String.valueOf(parentId));

			CustomerPhoneViewHolder holder;

			if (convertView == null) {
				holder = new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem, null);

				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);

				convertView.setTag(holder);
			} else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}

			String phone = (String) mPhoneList.get(position).get("itemvalue");
			String customer = (String) mPhoneList.get(position).get("customer");

			String desc = "%s %s";
			desc = String.format(desc, customer, phone);
			holder.itemname.setText(desc);
			return convertView;
		}
	}

	/**
	 * Rows for the phone list at the bottom of the page. The customer name is placed in the format
	 * string and the phone fills %s, for example "Desk" and "123" give "Desk 123".
	 */
	public class AdapterPhoneBottom extends BaseAdapter {
		private LayoutInflater mInflater;

		public AdapterPhoneBottom(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int n = mPhoneList.size();
			return n;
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
			int parentId = parent.getId();
			Log.i(TAG, "parentId:" + String.valueOf(parentId));

			CustomerPhoneViewHolder holder;

			if (convertView == null) {
				holder = new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem_bottom, null);

				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);

				convertView.setTag(holder);
			} else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}

			String customer = (String) mPhoneList.get(position).get("customer");
			String phone = (String) mPhoneList.get(position).get("itemvalue");
			String phoneDesc = customer;
			phoneDesc += " %s";
			phoneDesc = String.format(phoneDesc, phone);
			
			holder.itemname.setText(phoneDesc);
			return convertView;
		}
	}

	/**
	 * Shared by both phone adapters and by the dial handlers, which index it by row position.
	 */
	private List<Map<String, Object>> mPhoneList;
	private List<Map<String, Object>> mDataShow;
	/**
	 * The most recently created popup, kept so the next tap can dismiss it.
	 */
	private PopupWindow popWindow;

	AdapterPhone mAdapter;
	AdapterPhoneBottom mAdapterBottom;

	private void showPhoneAtBottom() {
		// Re-binding the adapter on each load makes the list read the current mPhoneList.
		ListView listviewPhone = (ListView) findViewById(R.id.list_bottomphone);

		listviewPhone.setAdapter(mAdapterBottom);
		Helper.setListViewHeightBasedOnChildren(listviewPhone);

		listviewPhone.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String itemValue = (String) mPhoneList.get(position).get(
						"itemvalue");
				// ACTION_CALL places the call directly rather than opening the dialer, and it
				// needs the CALL_PHONE permission.
				Intent myIntentDial = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + itemValue));
				startActivity(myIntentDial);
			}
		});

	}

	public PopupWindow createWindow() {
		// Builds the popup, shows it at once under the customer phone label, and returns it for
		// the caller to keep.
		View view = LayoutInflater.from(this).inflate(
				R.layout.customerphonelist, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		pop.setContentView(view);
		// A background drawable is what lets a PopupWindow react to outside touches on older
		// Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.showAsDropDown(findViewById(R.id.customerphone), 0, 0);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dismisses on a touch outside; returning false lets the touch continue to be
				// processed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}
				return false;
			}
		});

		// 点击listview 时，消失
		// listviewPhone自定义数据显示
		ListView listviewPhone = (ListView) view
				.findViewById(R.id.customerphonelist);

		listviewPhone.setAdapter(mAdapter);

		// listview item被点击时
		listviewPhone.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The guard skips dialing if the popup has already been dismissed.
				if (pop.isShowing()) {
					String itemValue = (String) mPhoneList.get(position).get(
							"itemvalue");

					Intent myIntentDial = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + itemValue));
					startActivity(myIntentDial);

					pop.dismiss();
				}
			}
		});

		// listview 按键被触发
		listviewPhone.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 按下菜单键
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pop.isShowing()) {
						pop.dismiss();
					}
				}
				return false;
			}
		});

		// Button取消选择
		Button button = (Button) view.findViewById(R.id.cancelphonelist);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		return pop;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// Back with no key repeat shows the exit confirmation, passing tag 1 to the base
			// dialog. super.onKeyDown is not called for any key.
			int tag = 1;
			showAlertDialog(MainActivity.this, (String) getResources()
					.getText(R.string.confirmexit), tag);
			
			return false;
		}
		return false;
	}

	/**
	 * MENU_EXIT is Menu.FIRST and MENU_MORE is one above it, so the two item ids are distinct.
	 */
	protected static final int MENU_MORE = Menu.FIRST + 1;
	protected static final int MENU_EXIT = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem settings = menu.add(Menu.NONE, MENU_MORE, 0, R.string.tab_main_more);

		MenuItem exitItem = menu.add(Menu.NONE, MENU_EXIT, 0, R.string.exit);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit goes through the base dialog; More opens the same screen as the more label; true is
		// returned for every item.
		super.onOptionsItemSelected(item);

		int menuId = item.getItemId();
		switch (menuId) {
		case MENU_EXIT:
			super.dialog();
			break;
			
		case MENU_MORE:
			Intent intent = new Intent(this, OtherActivity.class);
			startActivity(intent);
			break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// This activity listens for views with id photo whose tag must be an Integer row position
		// into mDataShow. For example, tag 2 opens the third show item.
		if (v.getId() == R.id.photo) {
			int position = (Integer) v.getTag();
			String id = (String) mDataShow.get(position).get("id");

			String mediumTypeId = (String) mDataShow.get(position).get("mediumTypeId");
			int nMeduimTypeId = Integer.parseInt(mediumTypeId);

			openShow(id, nMeduimTypeId);
		}

	}
	
	/**
	 * Picks the viewer from the medium code, passing the item id and an empty action string.
	 */
	private void openShow(String id, int nMeduimTypeId) {
		Intent intent = null;
		if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) {
			intent = new Intent(this, ShowPhotoActivity.class);
		} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) {
			intent = new Intent(this, ShowAudioActivity.class);
		} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
			intent = new Intent(this, ShowVideoActivity.class);
		}

		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("action", "");

		intent.putExtras(bundle);
		startActivity(intent);
	}

	// We need share content, share logo, share title, share link.
	@Override
	protected String getShareLogo() {
		// The logo URL saved by saveCommonInfo is used when it is non-empty; otherwise the base
		// default logo is used.
		String ret = !mShareLogoUrl.equals("") ? mShareLogoUrl : super
				.getDefaultShareLogo();

		return ret;
	}

	@Override
	protected String getShareTitle() {
		// The server-provided title is used when non-empty; otherwise a fixed literal is used.
		String ret = !mShareTitle.equals("") ? mShareTitle : "分享";

		return ret;
	}

	@Override
	protected String getShareContent() {
		String ret = !mShareContent.equals("") ? mShareContent
				: "小伙伴，你好，有一条需求单信息分享给你。网址是http://www.tutorhub.example";

		return ret;
	}

	@Override
	protected String getShareTargetUrl() {
		// The server's link is used when non-empty; otherwise a fixed link is used.
		String ret = !mShareTargetUrl.equals("") ? mShareTargetUrl : "http://www.tutorhub.example";

		return ret;
	}

	/**
	 * Reads hotSubjectList directly at call time, so it needs no list handed to it.
	 */
	public class HotSubjectAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public HotSubjectAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// hotSubjectList is null until the first showData call; this adapter is only set on
			// its grid from showData.
			int n = hotSubjectList.size();
			return n;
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
			ViewHolderHotSubject holder;

			if (convertView == null) {
				holder = new ViewHolderHotSubject();
				convertView = mInflater.inflate(R.layout.hotsubjectitem, null);

				holder.itemname = (TextView) convertView
						.findViewById(R.id.HotSubjectItemText);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderHotSubject) convertView.getTag();
			}

			holder.itemname.setText((String) hotSubjectList.get(position).get(
					"ItemText"));

			return convertView;
		}
	}

	/**
	 * Same pattern as HotSubjectAdapter, but it reads hotUniversityList.
	 */
	public class HotUniversityAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public HotUniversityAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int n = hotUniversityList.size();
			return n;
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
			ViewHolderHotUniversity holder;

			if (convertView == null) {
				holder = new ViewHolderHotUniversity();
				convertView = mInflater.inflate(R.layout.hotuniversityitem,
						null);

				holder.itemname = (TextView) convertView
						.findViewById(R.id.HotUniversityItemText);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderHotUniversity) convertView.getTag();
			}

			holder.itemname
					.setText((String) hotUniversityList.get(position).get(
							"ItemText"));

			return convertView;
		}
	}

	HotSubjectAdapter hotSubjectAdapter;
	HotUniversityAdapter hotUniversityAdapter;
	SubjectCategoryAdapter subjectCategoryAdapter;
	ServiceItemAdapter servcieItemAdapter;
	PopularSellerAdapter popularSellerAdapter;

	/**
	 * Assigned fresh on each showData call. The grids' item listeners index these lists by
	 * position.
	 */
	ArrayList<HashMap<String, Object>> subjectCategoryList;
	ArrayList<HashMap<String, Object>> serviceItemList;
	ArrayList<HashMap<String, Object>> hotSubjectList;
	ArrayList<HashMap<String, Object>> hotUniversityList;
	ArrayList<HashMap<String, Object>> adList;
	ArrayList<HashMap<String, Object>> popularSellerList;

	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	/**
	 * Declared here, but no code in this class assigns it.
	 */
	Date mLastRefreshDate;

	private void initPullToRefresh() {
		// A pull triggers a PULL_TO_REFRESH load. While the user pulls, the label shows the time
		// from getReadbleLastUpdatedTime.
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				getResources().getString(R.string.getting));
		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						getContent(LoadType.PULL_TO_REFRESH);
					}
				});
		mPullRefreshScrollView.setOnPullEventListener(new OnPullEventListener<ScrollView>(){

			@Override
			public void onPullEvent(final PullToRefreshBase<ScrollView> refreshView, State state, Mode direction) {
				if (state == State.PULL_TO_REFRESH) {
                    mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
                }
			}

		});

		// Keeps the inner scroll view that the pull-to-refresh wrapper manages.
		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}

	private void disableAutoScrollToBottom() {
		// This local variable shadows the mScrollView field. The container takes focus ahead of
		// its children and requests focus again on each touch; returning false leaves the touch
		// handled normally.
		PullToRefreshScrollView mScrollView = ((PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview));
		mScrollView
				.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		mScrollView.setFocusable(true);
		mScrollView.setFocusableInTouchMode(true);
		mScrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});
	}

	private void initControl() {
		// Stores the appointment view so onResume can start its flicker animation.
		mLayoutAppointment = (ViewGroup) findViewById(R.id.appointmentsellerbutton);
	}

}
