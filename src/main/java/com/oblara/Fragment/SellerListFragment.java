/*
 * Shows a paged, pull-to-refresh list of sellers loaded from a server, and lets the user narrow it
 * with five filter panels (subject, gender, identity, location, university) and a popup history of
 * recent search conditions. One SellerFilterStruct instance holds the current conditions. The
 * filter views post the user's choice to mHandler, which writes it into that struct, relabels the
 * matching selector and reloads from page one. getContent turns the struct into a request URL,
 * records the struct in the recent-conditions cache and starts an asynchronous GET. showData then
 * parses the response "list" into maps in mData, which MyAdapter renders, and uses "recordCount"
 * to decide whether pull-up load-more stays enabled. initView must run before any load, because it
 * creates the adapter, mData and the filter struct that getContent uses.
 */
package com.oblara.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.LocationChangedEvent;
import com.oblara.Activity.R;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.JsonSerializationUtil;
import com.oblara.common.SellerFilterStruct;
import com.oblara.db.DbHelper;
import com.oblara.ui.DistrictionFilterView;
import com.oblara.ui.GenderFilterView;
import com.oblara.ui.IdentityFilterView;
import com.oblara.ui.ScreenUtils;
import com.oblara.ui.SubjectFilterView;
import com.oblara.ui.UniversityFilterView;
import com.oblara.widget.SelectorText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the seller list, the filter bar and the recent-search popup. It also acts as
 * the click listener for the filter containers, the nearby label and the delete buttons in history
 * rows.
 */
public class SellerListFragment extends SellerBaseFragment implements View.OnClickListener {
	private MyAdapter adapter;
	private Context context;
	private Activity activity;
	
	public static final int MSG_FILTER_GENDER = 1;
	public static final int MSG_FILTER_INDENTITY = 2;
	public static final int MSG_FILTER_DISTRICTION = 3;
	public static final int MSG_FILTER_SUBJECT = 4;
	public static final int MSG_FILTER_UNIVERISITY = 5;
	/**
	 * One-based page number copied into the filter struct before each request. Init and pull-down
	 * reset it to 1, pull-up adds one, and a failed pull-up subtracts that one again.
	 */
	private int currPageIndex = 1;
	/**
	 * Set by mHandler whenever a filter changes. showData clears it and, in the same step,
	 * replaces mData with a fresh list before appending the new rows.
	 */
	private boolean isFilterSeller;

	/**
	 * Rows shown by MyAdapter, one map per seller, keyed by the field names read from the response
	 * JSON.
	 */
	private List<Map<String, Object>> mData;

	/**
	 * The field has the same name as its type. In expressions such as SellerFilterStruct.orderBy,
	 * Java resolves the name to this field, so those accesses read and write the current instance.
	 * new SellerFilterStruct() and SellerFilterStruct.class still refer to the type.
	 */
	private SellerFilterStruct SellerFilterStruct;
	/**
	 * Static, so it is shared by every instance of this fragment: each newInstance call overwrites
	 * it.
	 */
	private static int titleType;
	private LinearLayout filterContainer, subjectContainer;
	private LinearLayout identityContainer, genderContainer, locationContainer;
	private LinearLayout universityContainer;
	private TextView nearby;
	/**
	 * Holds one filter view per INDEX_* constant. The child positions come from the order of the
	 * addView calls in initSearchSellerUI.
	 */
	private ViewFlipper popupWindow;
	private SubjectFilterView subjectFilterView;
	private IdentityFilterView identityFilterView;
	private DistrictionFilterView districtionFilterView;
	private UniversityFilterView universityFilterView;
	private SelectorText genderSelector, identitySelector, subjectSelector, locationSelector, universitySelector;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private String TAG = "SellerListActivity";
	private Bundle bundle;
	/**
	 * Saved search conditions, newest first. insertOneSearchCondition keeps the list at ten
	 * entries or fewer, and the list is persisted under the cache key "RecentCondtionList".
	 */
	private ArrayList<SellerFilterStruct> mRecentSearchConditionlist;
	private AdapterPhone mAdapterHistory;
	/**
	 * Child positions inside popupWindow. Each must match the index passed to addView for its
	 * filter view, or a selector would flip to another filter's panel.
	 */
	private final int INDEX_SUBJECT = 0;
	private final int INDEX_GENDER = 1;
	private final int INDEX_IDENTITY = 2;
	private final int INDEX_DISTRICTION = 3;
	private final int INDEX_UNIVERISITY = 4;
	private String mStrLat = "", mStrLon = "", mYourLocation = "";
	/**
	 * Becomes true once the fragment has been visible to the user. initData and onCityChanged load
	 * only when it is set.
	 */
	private boolean mIsInitData = false;
	private SellerListFragmentDelegate mDelegate;

	/**
	 * Callback for the host. It receives the parsed recordCount after every showData call, and
	 * receives 0 when the count could not be read.
	 */
	public interface SellerListFragmentDelegate {
		public void showTotalCount(int count);
	}

	public void onEvent(LocationChangedEvent e) {
	}

	/**
	 * Builds the fragment's arguments from _titleType. 2 passes a subject id and name, 3 a
	 * university id and name, 4 only orderBy Distance, 5 a position id and name with orderBy
	 * RecentSuccessCount, and 6 only a subject id. Any other value gives an empty bundle. onCreate
	 * keeps this bundle and passes it to SellerFilterStruct.init.
	 */
	public static SellerListFragment newInstance(String name, String id, int _titleType) {
		SellerListFragment f = new SellerListFragment();
		titleType = _titleType;

		Bundle args = new Bundle();
		if (titleType == 2) {
			args.putString("subjectId", id);
			args.putString("subjectName", name);
		} else if (titleType == 3) {
			args.putString("universityId", id);
			args.putString("universityName", name);
		} else if (titleType == 4) {
			args.putInt("orderBy", Define.SellerOrderBy.Distance.getCode());
		} else if (titleType == 5) {
			args.putString("positionId", id);
			args.putString("positionName", name);
			args.putInt("orderBy", Define.SellerOrderBy.RecentSuccessCount.getCode());
		} else if (titleType == 6) {
			args.putString("subjectId", id);
		}
		f.setArguments(args);
		return f;
	}

	/**
	 * Receives the choices made in the filter views. msg.what selects the filter and msg.obj
	 * carries that view's info object. Each case stores the code and name in the struct and
	 * relabels the selector. When the descriptor equals the localized "no preference" text, the
	 * selector shows the filter's default label and the stored name becomes "". After the switch,
	 * the list reloads from page one and the filter panel closes.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isFilterSeller = true;
			currPageIndex = 1;
			// Localized "no preference" text. Each case compares the chosen descriptor against it.
			String tempStr2 = activity.getResources().getString(R.string.nopreference);
			switch (msg.what) {
			case MSG_FILTER_GENDER:
				GenderFilterView.GenderInfo genderInfo = (GenderFilterView.GenderInfo) msg.obj;
				SellerFilterStruct.setSex(genderInfo.genderCode);
				String tempStr = genderInfo.genderDescriptor;
				SellerFilterStruct.setSexName(tempStr);
				// Example: choosing "no preference" stores that text as the sex name, then
				// overwrites it with "" and shows the plain sex label instead.
				if (tempStr.equals(tempStr2)) {
					tempStr = getString(R.string.sex);
					tempStr2 = "";
					SellerFilterStruct.setSexName(tempStr2);
				}
				genderSelector.setSelectText(tempStr);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			case MSG_FILTER_INDENTITY:
				identityContainer.setBackgroundResource(R.drawable.filter_normal);
				IdentityFilterView.IndentityInfo d_gender = (IdentityFilterView.IndentityInfo) msg.obj;
				SellerFilterStruct.setPositionId(d_gender.itemCode);

				String tempStr3 = tempStr2;
				String tempStr4 = d_gender.itemDescriptor;
				SellerFilterStruct.setPositionName(tempStr4);
				// Same no-preference rule as for gender: the default identity label is shown and
				// an empty position name is stored.
				if (tempStr4.equals(tempStr3)) {
					tempStr4 = getString(R.string.identity);
					SellerFilterStruct.setPositionName("");
				}

				identitySelector.setSelectText(tempStr4);
				break;

			case MSG_FILTER_DISTRICTION:
				DistrictionFilterView.DistrictionInfo district = (DistrictionFilterView.DistrictionInfo) msg.obj;
				SellerFilterStruct.setDistrictId(district.itemCode);
				String temp = district.itemDescriptor;
				String districtionId = district.itemCode;
				// itemCode also identifies a block.
				String bizCode0 = district.itemCode;
				// A code of "-1" means nearby. The list is ordered by distance, and both the
				// district and the block are cleared to id "0" with an empty name.
				if (bizCode0.equals("-1")) {
					temp = getString(R.string.nearby);
					SellerFilterStruct.orderBy = Define.SellerOrderBy.Distance.getCode();
					SellerFilterStruct.isBlockSetted = false;
					SellerFilterStruct.setDistrictId("0");
					SellerFilterStruct.setDistrictName("");
					SellerFilterStruct.setBlockId("0");
					SellerFilterStruct.setBlockName("");
				} else {
					// Set SellerOrderBy into SellerOrderBy.RecentSuccessCount
					// if locationfilter has changed.
					SellerFilterStruct.orderBy = Define.SellerOrderBy.RecentSuccessCount.getCode();

					// An itemCode of "0" shows the default district label.
					if (districtionId.equals("0")) {
						temp = getString(R.string.distriction);
					} else {
						temp = district.itemDescriptor;
					}

					// arg1 17 means a district was chosen, otherwise a block.
					if (msg.arg1 == 17) {
						SellerFilterStruct.isBlockSetted = false;
						// A district id of "0" keeps the district name empty, even though the
						// selector shows the default district label.
						SellerFilterStruct.setDistrictName(districtionId.equals("0") ? "" : temp);
						SellerFilterStruct.setBlockId("0");
						SellerFilterStruct.setBlockName("");
					} else {
						// Choosing a block clears the district fields, so only one of district and
						// block is set at a time.
						SellerFilterStruct.isBlockSetted = true;
						SellerFilterStruct.setDistrictId("0");
						SellerFilterStruct.setDistrictName("");
						SellerFilterStruct.setBlockId(districtionId);
						SellerFilterStruct.setBlockName(temp);
					}
				}

				locationSelector.setSelectText(temp);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);
				break;

			case MSG_FILTER_SUBJECT:
				SubjectFilterView.ItemInfo d_subject = (SubjectFilterView.ItemInfo) msg.obj;
				SellerFilterStruct.setSubjectid(d_subject.itemCode);

				String tempStr5 = tempStr2;
				String tempStr6 = d_subject.itemDescriptor;
				SellerFilterStruct.setSubjectName(tempStr6);
				// Same no-preference rule for the subject: the default label is shown and an empty
				// subject name is stored.
				if (tempStr6.equals(tempStr5)) {
					tempStr6 = getString(R.string.subject);
					SellerFilterStruct.setSubjectName("");
				}
				subjectSelector.setSelectText(tempStr6);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				break;

			case MSG_FILTER_UNIVERISITY:
				UniversityFilterView.UniversityInfo d_uni = (UniversityFilterView.UniversityInfo) msg.obj;
				SellerFilterStruct.setUniversityId(d_uni.itemCode);
				String tempStr7 = tempStr2;
				String tempStr8 = d_uni.itemDescriptor;
				SellerFilterStruct.setUniversityName(tempStr8);
				// Same no-preference rule for the university: the default label is shown and an
				// empty university name is stored.
				if (tempStr8.equals(tempStr7)) {
					tempStr8 = getString(R.string.university);
					SellerFilterStruct.setUniversityName("");
				}
				universitySelector.setSelectText(tempStr8);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			}

			// Shows the loading indicator and reloads. Init resets the page to 1 and clears the
			// visible rows before the request is sent.
			showLoding();
			if (Define.SellerOrderBy.Distance.getCode() == SellerFilterStruct.orderBy) {
				getContent(Define.LoadType.Init);
			} else {
				getContent(Define.LoadType.Init);
			}

			filterContainer.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept as a field because the handler, the adapters and the popup code all use it for
		// resources and inflation.
		activity = getActivity();
		context = activity;

		// Kept until initView, where initSellerFilterStruct passes it to SellerFilterStruct.init
		// the first time the struct is created.
		bundle = getArguments();
	}

	@Override
	public void retry() {
		getContent(Define.LoadType.Init);
	}

	public void setSellerListFragmentDelegate(SellerListFragmentDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void initView() {
		// The receiver name is built from TAG.
		mLocationBroadcastName = TAG + "LocateReceiver";
		super.initGesture();
		initPullToRefresh();
		nearby = (TextView) mRootView.findViewById(R.id.nearby);
		nearby.setOnClickListener(this);
		// The adapter, mData and the history list are created before the struct is built and any
		// load can run. initRecentCondtions fills the history from the cache before
		// initSellerFilterStruct sets the selector labels.
		adapter = new MyAdapter(activity);
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		mRecentSearchConditionlist = new ArrayList<SellerFilterStruct>();
		initSearchSellerUI();

		initRecentCondtions();
		initSellerFilterStruct();
		((RelativeLayout) mRootView.findViewById(R.id.reTopTitleView)).setVisibility(View.GONE);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// If the struct does not exist yet (initView has not run), only the flag is set, and
		// initData then performs the first load. Otherwise the list reloads each time the fragment
		// becomes visible.
		if (isVisibleToUser) {
			if (SellerFilterStruct == null) {
				mIsInitData = true;
			} else {
				mIsInitData = true;
				getContent(Define.LoadType.Init);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initData() {
		// This argument shows the title bar and forces a load even if the fragment has not yet
		// been made visible.
		boolean isFromHome = getArguments().getBoolean("is_from_seller_list_activity", false);
		if (isFromHome) {
			((RelativeLayout) mRootView.findViewById(R.id.reTopTitleView)).setVisibility(View.VISIBLE);
		}
		if (mIsInitData || isFromHome) {
			if (Define.SellerOrderBy.Distance.getCode() == SellerFilterStruct.orderBy) {
				getContent(Define.LoadType.Init);
			} else {
				getContent(Define.LoadType.Init);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onCityChanged() {
		Log.v(TAG, "city changed detected");
		// Ignored until the fragment has been shown. It then clears every filter and reloads for
		// the new city.
		if (mIsInitData) {
			resetSellerFilterView();
			getContent(Define.LoadType.Init);
		}
	}

	/**
	 * Returns the filter bar to its defaults: the five default labels, no selector chosen, the
	 * panel hidden, every container drawn normal, and all conditions cleared through resetAll.
	 */
	private void resetSellerFilterView() {
		subjectSelector.setText(R.string.subject);
		genderSelector.setText(R.string.sex);
		identitySelector.setText(R.string.identity);
		universitySelector.setText(R.string.university);
		locationSelector.setText(R.string.distriction);

		genderSelector.setChoosed(false);
		subjectSelector.setChoosed(false);
		identitySelector.setChoosed(false);
		locationSelector.setChoosed(false);
		universitySelector.setChoosed(false);

		filterContainer.setVisibility(View.GONE);
		identityContainer.setBackgroundResource(R.drawable.filter_normal);
		subjectContainer.setBackgroundResource(R.drawable.filter_normal);
		genderContainer.setBackgroundResource(R.drawable.filter_normal);
		locationContainer.setBackgroundResource(R.drawable.filter_normal);
		universityContainer.setBackgroundResource(R.drawable.filter_normal);

		SellerFilterStruct.resetAll();
	}

	/**
	 * BOTH allows pull-up, which triggers PULL_TO_LOADMORE. showData turns it on while more
	 * records remain on the server.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	}

	/**
	 * Allows only pull-down refresh. showData switches to this once every record is loaded or none
	 * exist.
	 */
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);

		mActualListView = (ListView) mPullRefreshListView.getRefreshableView();
		// Pull-down reloads page one and turns pull-up back on. showData may turn it off again
		// after counting the rows.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_REFRESH);
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_LOADMORE);
			}
		});
		// Refreshes the loading header while the user drags: the last-updated time when the
		// pull-to-refresh state is reached, and a label chosen by drag direction.
		mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				String pullLabel = null;
				if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
					pullLabel = activity.getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pullLabel);
				} else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
					pullLabel = activity.getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(pullLabel);
				}
			}
		});
	}

	/**
	 * Binds the five selectors and their containers, then builds one filter view per filter into
	 * the flipper. Each view gets mHandler, so a choice made in it arrives at the handler above.
	 * The screen height is passed to makeView to size each panel.
	 */
	private void initSearchSellerUI() {
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		subjectSelector = (SelectorText) mRootView.findViewById(R.id.test_subject_selector);
		identitySelector = (SelectorText) mRootView.findViewById(R.id.test_identity_selector);
		universitySelector = (SelectorText) mRootView.findViewById(R.id.test_university_selector);
		locationSelector = (SelectorText) mRootView.findViewById(R.id.test_location_selector);
		genderSelector = (SelectorText) mRootView.findViewById(R.id.test_gender_selector);
		popupWindow = (ViewFlipper) mRootView.findViewById(R.id.filter_popup_window);
		filterContainer = (LinearLayout) mRootView.findViewById(R.id.filter_container);
		subjectContainer = (LinearLayout) mRootView.findViewById(R.id.test_subject_containter);
		identityContainer = (LinearLayout) mRootView.findViewById(R.id.test_identity_containter);
		universityContainer = (LinearLayout) mRootView.findViewById(R.id.test_university_containter);
		locationContainer = (LinearLayout) mRootView.findViewById(R.id.test_location_containter);
		genderContainer = (LinearLayout) mRootView.findViewById(R.id.test_gender_containter);

		subjectContainer.setOnClickListener(this);
		locationContainer.setOnClickListener(this);
		identityContainer.setOnClickListener(this);
		universityContainer.setOnClickListener(this);
		genderContainer.setOnClickListener(this);

		View ll;
		subjectFilterView = new SubjectFilterView(activity, mHandler);
		ll = subjectFilterView.makeView(screenHeight);
		popupWindow.addView(ll, INDEX_SUBJECT);

		GenderFilterView genderFilterView = new GenderFilterView(activity, mHandler);
		ll = genderFilterView.makeView(screenHeight);
		popupWindow.addView(ll, INDEX_GENDER);

		identityFilterView = new IdentityFilterView(activity, mHandler);
		ll = identityFilterView.makeView(screenHeight);
		popupWindow.addView(ll, INDEX_IDENTITY);

		districtionFilterView = new DistrictionFilterView(activity, mHandler);
		ll = districtionFilterView.makeView(screenHeight);
		popupWindow.addView(ll, INDEX_DISTRICTION);

		universityFilterView = new UniversityFilterView(activity, mHandler);
		ll = universityFilterView.makeView(screenHeight);
		popupWindow.addView(ll, INDEX_UNIVERISITY);

		// default display is set as Subject filter
		popupWindow.setDisplayedChild(INDEX_SUBJECT);
	}

	/**
	 * Each filter container works as a toggle. When its selector is not chosen, the flipper shows
	 * that filter's view, only that selector is marked chosen and drawn checked, the panel opens,
	 * and the view is asked for its conditions. Clicking the same container again unmarks it and
	 * hides the panel.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.test_university_containter: {
			if (!universitySelector.isChoosed()) {
				popupWindow.setDisplayedChild(INDEX_UNIVERISITY);
				genderSelector.setChoosed(false);
				subjectSelector.setChoosed(false);
				identitySelector.setChoosed(false);
				locationSelector.setChoosed(false);

				universitySelector.setChoosed(true);
				filterContainer.setVisibility(View.VISIBLE);
				universityFilterView.getFilterCondition();

				// Set all other filter selector as unselected status.
				universityContainer.setBackgroundResource(R.drawable.filter_checked);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);
				identityContainer.setBackgroundResource(R.drawable.filter_normal);
			} else {
				universitySelector.setChoosed(false);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);
				filterContainer.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.test_subject_containter: {
			if (!subjectSelector.isChoosed()) {
				popupWindow.setDisplayedChild(INDEX_SUBJECT);

				identitySelector.setChoosed(false);
				identityContainer.setBackgroundResource(R.drawable.filter_normal);

				universitySelector.setChoosed(false);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);

				subjectSelector.setChoosed(true);
				subjectContainer.setBackgroundResource(R.drawable.filter_checked);

				genderSelector.setChoosed(false);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);

				locationSelector.setChoosed(false);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);

				filterContainer.setVisibility(View.VISIBLE);

				subjectFilterView.getFilterCondition();
			} else {
				subjectSelector.setChoosed(false);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				filterContainer.setVisibility(View.GONE);
			}
			break;
		}

		case R.id.test_location_containter: {
			if (!locationSelector.isChoosed()) {
				popupWindow.setDisplayedChild(INDEX_DISTRICTION);
				genderSelector.setChoosed(false);
				subjectSelector.setChoosed(false);
				identitySelector.setChoosed(false);
				locationSelector.setChoosed(true);
				universitySelector.setChoosed(false);
				filterContainer.setVisibility(View.VISIBLE);
				districtionFilterView.getFilterCondition();

				// Set all other filter selector as unselected status.
				identityContainer.setBackgroundResource(R.drawable.filter_normal);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);
				locationContainer.setBackgroundResource(R.drawable.filter_checked);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);
			} else {
				locationSelector.setChoosed(false);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);
				filterContainer.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.test_identity_containter: {
			if (!identitySelector.isChoosed()) {
				popupWindow.setDisplayedChild(INDEX_IDENTITY);
				genderSelector.setChoosed(false);
				subjectSelector.setChoosed(false);
				identitySelector.setChoosed(true);
				locationSelector.setChoosed(false);
				universitySelector.setChoosed(false);
				filterContainer.setVisibility(View.VISIBLE);
				identityFilterView.getFilterCondition();

				// Set all other filter selector as unselected status.
				identityContainer.setBackgroundResource(R.drawable.filter_checked);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);
			} else {
				identitySelector.setChoosed(false);
				identityContainer.setBackgroundResource(R.drawable.filter_normal);
				filterContainer.setVisibility(View.GONE);
			}
			break;
		}

		case R.id.test_gender_containter: {
			// Unlike the other filters, the gender view is not asked for its conditions when it
			// opens.
			if (!genderSelector.isChoosed()) {
				popupWindow.setDisplayedChild(INDEX_GENDER);
				genderSelector.setChoosed(true);
				subjectSelector.setChoosed(false);
				identitySelector.setChoosed(false);
				locationSelector.setChoosed(false);
				universitySelector.setChoosed(false);
				filterContainer.setVisibility(View.VISIBLE);
				// Set all other filter selector as unselected status.
				identityContainer.setBackgroundResource(R.drawable.filter_normal);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				genderContainer.setBackgroundResource(R.drawable.filter_checked);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);
			} else {
				genderSelector.setChoosed(false);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);
				filterContainer.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.back:
			activity.finish();
			break;
		case R.id.imageShare:
			// The tag is the Integer row position set in AdapterPhone.getView. The row is removed
			// from the list and the cache, then the open popup's list is refreshed.
			int pos = (Integer) v.getTag();
			deleteOneSearchCondition(pos);
			updateHistoryWindow();
			break;
		case R.id.nearby:
			// Opens a new history popup below the nearby label.
			createSearchConditionHistoryWindow();

		default:
			break;
		}
	}

	/**
	 * Relabels all five selectors from a struct restored from history. An empty name falls back to
	 * the filter's default label, and the location selector prefers the district name over the
	 * block name. Distance ordering replaces the location label with the nearby text.
	 */
	private void initSellerFilterStructByHisotry() {
		String subjectName = SellerFilterStruct.getSubjectName();
		if (subjectName != null && !subjectName.equals("")) {
			subjectSelector.setSelectText(subjectName);
		} else {
			subjectSelector.setSelectText(getString(R.string.subject));
		}
		String sexName = SellerFilterStruct.getSexName();
		if (sexName != null && !sexName.equals("")) {
			genderSelector.setSelectText(sexName);
		} else {
			genderSelector.setSelectText(getString(R.string.sex));
		}
		String districtName = SellerFilterStruct.getDistrictName();
		String blockName = SellerFilterStruct.getBlockName();
		if (districtName != null && !districtName.equals("")) {
			locationSelector.setSelectText(districtName);
		} else if (blockName != null && !blockName.equals("")) {
			locationSelector.setSelectText(blockName);
		} else {
			locationSelector.setSelectText(getString(R.string.distriction));
		}
		String positoinName = SellerFilterStruct.getPositionName();
		if (positoinName != null && !positoinName.equals("")) {
			identitySelector.setSelectText(positoinName);
		} else {
			identitySelector.setSelectText(getString(R.string.identity));
		}
		String universityName = SellerFilterStruct.getUniversityName();
		if (universityName != null && !universityName.equals("")) {
			universitySelector.setSelectText(universityName);
		} else {
			universitySelector.setSelectText(getString(R.string.universityName));
		}

		if (SellerFilterStruct.orderBy == Define.SellerOrderBy.Distance.getCode()) {
			locationSelector.setSelectText(activity.getResources().getString(R.string.nearby));
		}
	}

	/**
	 * Creates the struct only once, from the fragment arguments. Afterwards, only non-empty names
	 * replace the selector labels, so labels for empty names stay as the layout set them. The
	 * struct's city id is refreshed at the end.
	 */
	private void initSellerFilterStruct() {

		if (SellerFilterStruct == null) {
			SellerFilterStruct = new SellerFilterStruct();
			Log.e("Andy", "bundle===" + bundle);
			SellerFilterStruct.init(activity, bundle);
		}
		String subjectName = SellerFilterStruct.getSubjectName();
		if (subjectName != null && !subjectName.equals("")) {
			subjectSelector.setSelectText(subjectName);
		}
		String positoinName = SellerFilterStruct.getPositionName();
		if (positoinName != null && !positoinName.equals("")) {
			identitySelector.setSelectText(positoinName);
		}
		String universityName = SellerFilterStruct.getUniversityName();
		if (universityName != null && !universityName.equals("")) {
			universitySelector.setSelectText(universityName);
		}
		String districtName = SellerFilterStruct.getDistrictName();
		if (districtName != null && !districtName.equals("")) {
			locationSelector.setSelectText(districtName);
		} else {
			String blockName = SellerFilterStruct.getBlockName();
			if (blockName != null && !blockName.equals("")) {
				locationSelector.setSelectText(blockName);
			}
		}

		if (SellerFilterStruct.orderBy == Define.SellerOrderBy.Distance.getCode()) {
			locationSelector.setSelectText(activity.getResources().getString(R.string.nearby));
		}
		SellerFilterStruct.resetCityId(activity);
	}

	/**
	 * Removes the entry at pos and rewrites the whole cache string. Every entry is prefixed by the
	 * separator, so the stored text starts with it, and an empty list stores "".
	 */
	private void deleteOneSearchCondition(int pos) {
		mRecentSearchConditionlist.remove(pos);
		String temp = "";
		for (int i = 0; i < mRecentSearchConditionlist.size(); i++) {
			temp += "____&&&____" + JsonSerializationUtil.toJSON(mRecentSearchConditionlist.get(i));
		}
		DbHelper.addCache(activity, "RecentCondtionList", temp);
	}

	/**
	 * Adds fc to the front of the history. A struct with an empty title is not recorded. A JSON
	 * round trip makes a separate copy, so later changes to the live struct do not alter the saved
	 * entry. Entries whose JSON text equals fc's are removed first, which means any difference in
	 * a serialized field gives a new entry.
	 */
	private void insertOneSearchCondition(SellerFilterStruct fc) {
		String strTest = fc.getTitle();
		if (strTest.equals("")) {

			return;
		}
		SellerFilterStruct testFilterStruct = new SellerFilterStruct();
		String jsonStr = JsonSerializationUtil.toJSON(fc);
		try {
			// If parsing fails, testFilterStruct stays the empty struct created above, and that
			// empty struct is still inserted.
			testFilterStruct = JsonSerializationUtil.parseObject(jsonStr, SellerFilterStruct.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String temp = "";
		String temp2 = "";
		// i is decremented after each removal, so the element that moves into slot i is also
		// checked.
		for (int i = 0; i < mRecentSearchConditionlist.size(); i++) {
			if (JsonSerializationUtil.toJSON(mRecentSearchConditionlist.get(i)).equals(jsonStr)) {
				mRecentSearchConditionlist.remove(i);
				i--;
			}
		}

		mRecentSearchConditionlist.add(0, testFilterStruct);
		// Caps the list at ten entries. Example: ten entries plus one new entry make eleven, and
		// the oldest, now at index 10, is dropped.
		while (mRecentSearchConditionlist.size() > 10) {
			mRecentSearchConditionlist.remove(mRecentSearchConditionlist.size() - 1);
		}

		// i and j always advance together, so at most ten entries are joined, each preceded by the
		// separator.
		for (int i = 0, j = 0; j < mRecentSearchConditionlist.size() && i < 10; i++, j++) {
			temp2 = JsonSerializationUtil.toJSON(mRecentSearchConditionlist.get(j));
			Log.v(TAG, temp2);
			temp += "____&&&____" + temp2;
		}
		Log.d(TAG, "write" + temp);
		DbHelper.addCache(activity, "RecentCondtionList", temp);
	}

	/**
	 * Rebuilds the history from the cache. A missing or empty string leaves the list empty. The
	 * separator contains no regex metacharacters, so split matches it literally. The leading
	 * separator makes the first piece empty, and that piece goes to parseObject like the others.
	 * Pieces that fail to parse or yield null are skipped.
	 */
	private void initRecentCondtions() {
		String strRawList = DbHelper.getCache(activity, "RecentCondtionList");
		Log.d(TAG, "read:" + strRawList);
		if (strRawList == null || "".equals(strRawList)) {
			return;
		}
		String[] rawConditionList = strRawList.split("____&&&____");
		for (int i = 0; i < rawConditionList.length; i++) {
			String jsonStr = rawConditionList[i];

			SellerFilterStruct fc = null;
			try {
				fc = JsonSerializationUtil.parseObject(jsonStr, SellerFilterStruct.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (fc != null) {
				mRecentSearchConditionlist.add(fc);
			}
		}
	}

	/**
	 * Loads one page for the current struct. Init clears the visible rows at once. The page index
	 * is chosen by load type, and the struct receives the page and the current city id before its
	 * URL is built. Every load, load-more included, records the struct in the history. The request
	 * carries the common URL parameters, a persistent cookie store, the language setting and the
	 * auth parameters.
	 */
	private void getContent(final Define.LoadType type) {
		if (mData == null) {
			mData = new ArrayList<Map<String, Object>>();
		}
		if (Define.LoadType.Init == type) {
			mData.clear();
			adapter.notifyDataSetChanged();
		}

		if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
			// Example: Init sets page 1, and two pull-ups then request pages 2 and 3. If the
			// page-3 request fails, onFailure lowers the index back to 2.
			currPageIndex = 1;
		} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
			++currPageIndex;
		}
		SellerFilterStruct.currPageIndex = currPageIndex;

		// Update current cityId before sending url
		SellerFilterStruct.resetCityId(activity);

		insertOneSearchCondition(SellerFilterStruct);

		String url = SellerFilterStruct.toUrlString();
		Log.i("Andy", "url111===" + url);

		url = super.appendCommonUrlPara(url);

		Log.i("Andy", "url222===" + url);

		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
		client.setCookieStore(myCookieStore);

		super.addLanguageParameter(client);
		Log.i("ttt", url);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decodes the body with the platform default charset.
				String json = new String(responseBody);
				mPullRefreshListView.onRefreshComplete();
				Log.i("Andy", "data===" + json);
				mRootView.findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// A pull-down keeps the old rows on screen until this response arrives, then
				// replaces them. Load-more keeps them and appends.
				if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
					mData.clear();
				}

				showData(json, type);
				setLastUpdateTime();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failed pull-down shows a dialog. A failed load-more also rolls the page index
				// back so the same page is requested next time. A failed Init load shows the retry
				// view, whose retry() reloads page one.
				if (Define.LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);

				} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
					--currPageIndex;
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					showErrorWithRetry();
				}

				mPullRefreshListView.onRefreshComplete();
			}

		});
	}

	@Override
	protected void showData(String json, Define.LoadType type) {
		int length = 0;
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(json);

			JSONArray jsonArray = (JSONArray) jsonObj.get("list");

			// Replacing mData rather than clearing it still works, because the adapter reads the
			// field on each call.
			if (isFilterSeller) {
				isFilterSeller = false;
				mData = new ArrayList<Map<String, Object>>();
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = (JSONObject) jsonArray.opt(i);

				// Each text field goes through Helper.checkStringNull before it is stored, and
				// MyAdapter relies on these values being Strings.
				String sellerCode = jo.getString("sellerCode");
				sellerCode = Helper.checkStringNull(sellerCode);
				String successCount = jo.getString("successCount");
				successCount = Helper.checkStringNull(successCount);
				String recentSuccessCount = jo.getString("recentSuccessCount");
				recentSuccessCount = Helper.checkStringNull(recentSuccessCount);
				String sexName = jo.getString("sexName");
				sexName = Helper.checkStringNull(sexName);
				String sexId = jo.getString("sexId");
				sexId = Helper.checkStringNull(sexId);
				String universityName = jo.getString("universityName");
				universityName = Helper.checkStringNull(universityName);
				String subjectName = jo.getString("subjectName");
				subjectName = Helper.checkStringNull(subjectName);
				String publicTitle = jo.getString("publicTitle");
				publicTitle = Helper.checkStringNull(publicTitle);
				String blockName = jo.getString("blockName");
				blockName = Helper.checkStringNull(blockName);
				String distance = jo.getString("distance");
				distance = Helper.checkStringNull(distance);
				String salary = jo.getString("salary");
				salary = Helper.checkStringNull(salary);
				String positionName = jo.getString("positionName");
				positionName = Helper.checkStringNull(positionName);
				String addressForList = jo.getString("addressForList");
				addressForList = Helper.checkStringNull(addressForList);
				boolean hasPhoto = jo.getBoolean("hasPhoto");
				String urlThumbnail = jo.getString("urlThumbnail");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("sellerCode", sellerCode);
				map.put("successCount", successCount);
				map.put("recentSuccessCount", recentSuccessCount);

				map.put("sexId", sexId);
				map.put("sexName", sexName);
				map.put("universityName", universityName);
				map.put("subjectName", subjectName);
				map.put("publicTitle", publicTitle);
				map.put("blockName", blockName);
				map.put("distance", distance);
				map.put("salary", salary);
				map.put("positionName", positionName);
				map.put("addressForList", addressForList);
				map.put("hasPhoto", hasPhoto);
				map.put("urlThumbnail", urlThumbnail);
				mData.add(map);
				length++;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		int countInListView = mData.size();
		// Scrolls to the first row added by this response. Example: 20 rows were present and 10
		// were appended, so 30 minus 10 selects index 20.
		mActualListView.setSelection(countInListView - length);
		int totalCount = 0;
		try {
			// The response may not have been valid JSON.
			if (jsonObj != null) {
				String totalCountStr = jsonObj.getString("recordCount");
				// recordCount arrives as a string. A missing key or a non-numeric value leaves
				// totalCount at 0.
				totalCount = Integer.parseInt(totalCountStr);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The location toast appears only on a fresh load in distance order.
		if (Define.LoadType.Init == type && Define.SellerOrderBy.Distance.getCode() == SellerFilterStruct.orderBy) {
			showYourLocation();
		}
		showTotalCount(totalCount);
		if (mDelegate != null) {
			mDelegate.showTotalCount(totalCount);
		}
		// Pull-up stays on while the server reports more records than are loaded. Example: total
		// 45 with 40 loaded keeps it on, and 45 of 45 turns it off and shows the no-more notice.
		// That notice is shown only while the fragment is added to an activity.
		if (totalCount > 0) {
			Log.i("chenfei", "total count is " + totalCount + ",loaded count is " + countInListView);
			if (totalCount > countInListView) {
				enablePullFromEnd();

			} else {
				disablePullFromEnd();
				if(isAdded()){
					showNoMore();
				}
			}
		} else {
			disablePullFromEnd();
			if(isAdded()){
				showNoMore();
			}
		}

		// The listener is set again on every response. The position is reduced by one because the
		// refreshable list counts a leading header row before the first seller.
		mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String mSellerCode = (String) mData.get(position -1).get("sellerCode");
				Intent intent = new Intent(activity, SellerDetailsActivity.class);
				intent.putExtra("sellerCode", mSellerCode);
				startActivity(intent);
			}
		});

	}

	/**
	 * Fills the count into the localized format string and sets the result as the title.
	 */
	private void showTotalCount(int totalCount) {
		String strTotalCount = activity.getResources().getString(R.string.tutorsellercount);
		strTotalCount = String.format(strTotalCount, totalCount);
		setCustomTitle(strTotalCount);
	}

	private void showYourLocation() {
		// Nothing is shown while the location text is empty.
		if (!mYourLocation.equals("")) {
			String strYourLocation = activity.getResources().getString(R.string.youarein);
			strYourLocation = String.format(strYourLocation, mYourLocation);
			ScreenUtils.showDefaultToast(strYourLocation);
			
		}
	}

	/**
	 * Converts a size in the given TypedValue unit to pixels using the system display metrics,
	 * truncating the result. Example: 200 dp at density 2.0 gives 400.
	 */
	public int getPixels(int unit, float size) {
		return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * Renders mData rows into the seller list item layout. getItem and getItemId both return the
	 * position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public MyAdapter(Context context) {
			this.mContext = context;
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
			// Inflates the item only when no recycled view is offered, and caches its child views
			// in a ViewHolder kept in the view's tag.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.sellerlistitem, null);
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.publicTitle = (TextView) convertView.findViewById(R.id.publictitle);
				holder.sellerCode = (TextView) convertView.findViewById(R.id.sellercode);
				holder.recentService = (TextView) convertView.findViewById(R.id.recentservice);
				holder.successCount = (TextView) convertView.findViewById(R.id.successcount);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.sexName = (TextView) convertView.findViewById(R.id.sexname);
				holder.universityName = (TextView) convertView.findViewById(R.id.universityname);
				holder.subjectName = (TextView) convertView.findViewById(R.id.subjectname);
				holder.blockName = (TextView) convertView.findViewById(R.id.blockname);
				holder.salary = (TextView) convertView.findViewById(R.id.salary);
				holder.positionName = (TextView) convertView.findViewById(R.id.positionname);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String sexId = (String) mData.get(position).get("sexId");
			String urlThumbnail = (String) mData.get(position).get("urlThumbnail");
			// An empty thumbnail URL shows a default photo chosen from sexId. Otherwise Picasso
			// loads the URL into the photo view.
			if (!urlThumbnail.equals("")) {
				Picasso.with(mContext).load(urlThumbnail).into(holder.photo);

			} else {
				int defaultPhoto = Helper.getDefaultPhoto(sexId);
				holder.photo.setImageResource(defaultPhoto);
			}

			holder.publicTitle.setText((String) mData.get(position).get("publicTitle"));
			holder.sellerCode.setText((String) mData.get(position).get("sellerCode"));

			String recentSuccessCoutStr = (String) mData.get(position).get("recentSuccessCount");
			// An empty recent count shows the "no recent service" text and hides both count views.
			// Any other value shows the count with its label.
			if (recentSuccessCoutStr.equals("")) {
				holder.recentService.setVisibility(View.VISIBLE);
				holder.successCount.setVisibility(View.GONE);
				holder.count.setVisibility(View.GONE);

				holder.recentService.setText(R.string.recent_no_service);

			} else {
				holder.recentService.setVisibility(View.VISIBLE);
				holder.successCount.setVisibility(View.VISIBLE);
				holder.count.setVisibility(View.VISIBLE);

				holder.recentService.setText(R.string.recentservice);

				recentSuccessCoutStr = String.format("%s", recentSuccessCoutStr);
				holder.successCount.setText(recentSuccessCoutStr);
			}
			holder.sexName.setText((String) mData.get(position).get("sexName"));
			// Only sex ids "1" and "2" set a text color.
			if (sexId.equals("1")) {
				holder.sexName.setTextColor(getResources().getColor(R.color.list_item_male));
			} else if (sexId.equals("2")) {
				holder.sexName.setTextColor(getResources().getColor(R.color.list_item_female));
			}
			holder.universityName.setText((String) mData.get(position).get("universityName"));

			holder.subjectName.setText((String) mData.get(position).get("subjectName"));

			String addressForList = (String) mData.get(position).get("addressForList");
			String distance = (String) mData.get(position).get("distance");
			holder.blockName.setText(getLocation(addressForList, distance));
			holder.salary.setText((String) mData.get(position).get("salary"));
			holder.positionName.setText((String) mData.get(position).get("positionName"));

			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

			int screenWidth = dm.widthPixels;
			// Limits the salary width to the screen width minus 200 dp. Example: 1080 px wide at
			// density 3 gives 1080 − 600 = 480 px.
			holder.salary.setMaxWidth(screenWidth - getPixels(TypedValue.COMPLEX_UNIT_DIP, 200));
			holder.code = (String) mData.get(position).get("publicTitle");

			return convertView;
		}

		/**
		 * Distance ordering shows the seller's distance. Any other order shows the list address.
		 */
		private String getLocation(String addressForList, String distance) {
			// Show distance in nearbyfilter, otherwise show address directly
			if (Define.SellerOrderBy.Distance.getCode() == SellerFilterStruct.orderBy) {
				return distance;
			} else {
				return addressForList;
			}

		}

		private void asyncloadImage(ImageView imageView, String url) {
			AsyncImageTask task = new AsyncImageTask(url, imageView);
			task.execute(url);
		}

		/**
		 * Downloads an image on a background thread into a file and returns its file Uri. The
		 * result is then decoded through MediaStore on the main thread and set on the image view.
		 * A null Uri or a failed decode leaves the view unchanged.
		 */
		private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

			private ImageView iv_header;

			public AsyncImageTask(String url, ImageView iv_header) {

				this.iv_header = iv_header;
			}

			@Override
			protected Uri doInBackground(String... params) {

				Uri result = null;
				try {
					result = getImageURI(params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Uri result) {

				super.onPostExecute(result);

				if (iv_header != null && result != null) {

					Bitmap bitmap = null;
					try {
						bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), result);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (bitmap != null) {
						iv_header.setImageBitmap(bitmap);
					}
				}
			}

			protected Uri getImageURI(String path) throws Exception {

				// The name keeps its leading slash. File(parent, child) still resolves it inside
				// the cache directory.
				String name = path.substring(path.lastIndexOf("/"));
				File cache = new File(Environment.getExternalStorageDirectory(), "cache");

				if (!cache.exists()) {
					cache.mkdirs();
				}

				File file = new File(cache, name);

				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Uses a five-second connect timeout. Any status other than 200 returns null and
				// writes no file.
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					return Uri.fromFile(file);
				}

				return null;
			}
		}

	}

	/**
	 * Child views of one seller list row, cached in the row's tag by MyAdapter.getView.
	 */
	public final class ViewHolder {
		public TextView publicTitle;
		public ImageView photo;
		public TextView sellerCode;
		public TextView recentService;
		public TextView successCount;
		public TextView count;
		public TextView sexName;
		public TextView universityName;
		public TextView subjectName;
		public TextView blockName;
		public TextView salary;
		public TextView positionName;
		public Button viewBtn;
		public String code;
		public String urlThumbnail;
	}

	public SellerFilterStruct getSellerFilterStruct() {
		return SellerFilterStruct;
	}

	/**
	 * Stores the given object itself. When a history entry is passed in, later filter changes also
	 * change that element of the history list.
	 */
	public void setSellerFilterStruct(SellerFilterStruct sellerFilterStruct) {
		SellerFilterStruct = sellerFilterStruct;
	}

	/**
	 * Renders the titles of the recent search conditions. Each row's delete view (id imageShare)
	 * is tagged with its position and reports clicks to the fragment's onClick.
	 */
	public class AdapterPhone extends BaseAdapter {
		private LayoutInflater mInflater;

		public AdapterPhone(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRecentSearchConditionlist.size();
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
			CustomerPhoneViewHolder holder = null;

			if (convertView == null) {
				holder = new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_searchcondition_history_seller_item, null);

				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				holder.delete = (TextView) convertView.findViewById(R.id.imageShare);
				convertView.setTag(holder);
			} else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			holder.itemname.setText(mRecentSearchConditionlist.get(position).getTitle());
			holder.delete.setTag(Integer.valueOf(position));
			holder.delete.setOnClickListener(SellerListFragment.this);

			return convertView;
		}
	}

	public final class CustomerPhoneViewHolder {
		public TextView itemname;
		public TextView delete;
	}

	/**
	 * mAdapterHistory is created in createSearchConditionHistoryWindow. The delete clicks that
	 * lead here come from rows of that popup.
	 */
	public void updateHistoryWindow() {
		mAdapterHistory.notifyDataSetChanged();
	}

	/**
	 * Builds and shows a new popup of recent conditions below the nearby label. A background
	 * drawable is set so that outside touches can dismiss it. Tapping a row makes that entry the
	 * live struct, relabels the selectors, hides the filter panel, reloads from page one and
	 * closes the popup. The menu key and the cancel button also close it.
	 */
	public PopupWindow createSearchConditionHistoryWindow() {
		final View view = LayoutInflater.from(activity).inflate(R.layout.fragment_searchcondition_history_seller, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		pop.setContentView(view);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAsDropDown(mRootView.findViewById(R.id.nearby), 0, 0);
		pop.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch continue through normal dispatch after the
				// dismiss.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}
				return false;
			}
		});
		ListView lvList = (ListView) view.findViewById(R.id.historylist);

		mAdapterHistory = new AdapterPhone(activity);

		lvList.setAdapter(mAdapterHistory);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Reacts only while the popup is still showing.
				if (pop.isShowing()) {
					SellerFilterStruct sfs = mRecentSearchConditionlist.get(position);

					setSellerFilterStruct(sfs);
					initSellerFilterStructByHisotry();

					filterContainer.setVisibility(View.GONE);

					getContent(Define.LoadType.Init);
					pop.dismiss();
				}
			}
		});

		lvList.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pop.isShowing()) {

						pop.dismiss();
					}
				}
				return false;
			}
		});

		Button btnRegister = (Button) view.findViewById(R.id.cancel);

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		return pop;
	}

	@Override
	protected int getResourceId() {
		return R.layout.fragment_sellerlist;
	}

}
