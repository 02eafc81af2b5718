/*
 * Shows a paged list of sellers from a server, with a row of filter selectors, a popup of filter
 * panels and a dropdown of recent search conditions. Each filter panel view gets mHandler, whose
 * messages write the choice into sellerFilterStruct, update the selector label and call getContent
 * for page 1. getContent builds the request URL from sellerFilterStruct, saves the condition to
 * the history, and fetches it with AsyncHttpClient. showData turns the JSON "list" into the row
 * maps in mData that MyAdapter draws. Pull down reloads page 1, pull up asks for the next page,
 * and pull-up stays on only while the server's recordCount is more than the rows loaded. When an
 * initial load fails, the last response cached under "SellerList" is shown instead.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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
import com.oblara.common.Define.DestinationLevelId;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Define.SellerOrderBy;
import com.oblara.common.Helper;
import com.oblara.common.JsonSerializationUtil;
import com.oblara.common.SellerFilterStruct;
import com.oblara.db.DbHelper;
import com.oblara.ui.DestinationFilterView;
import com.oblara.ui.DistrictionFilterView;
import com.oblara.ui.GenderFilterView;
import com.oblara.ui.IdentityFilterView;
import com.oblara.ui.ServiceItemFilterView;
import com.oblara.ui.SubjectFilterView;
import com.oblara.ui.UniversityFilterView;
import com.oblara.widget.SelectorText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the filter containers, the nearby label and each history row's delete button;
 * the two scroll callbacks have empty bodies.
 */
public class SellerListActivity extends FragmentActivityBase implements AbsListView.OnScrollListener, View.OnClickListener{
	private String TAG = "SellerListActivity";
	MyAdapter adapter;
	
	/**
	 * One-based page of the last request: set to 1 by initial and refresh loads, raised by
	 * load-more, and lowered again when a load-more fails.
	 */
	private int currPageIndex = 1;
	/**
	 * Child positions in the popupWindow ViewFlipper; they must match the indexes passed to
	 * addView in initSearchSellerUI.
	 */
	private final int INDEX_SUBJECT = 0;
	private final int INDEX_GENDER = 1;
	private final int INDEX_IDENTITY = 2;
	private final int INDEX_DISTRICTION = 3;
	private final int INDEX_UNIVERISITY = 4;
	private final int INDEX_SERVICEITEM = 5;
	private final int INDEX_DESTIONATION = 6;
	/**
	 * Message.what codes that mHandler switches on; every filter panel view is built with
	 * mHandler.
	 */
	public static final int MSG_FILTER_GENDER = 1;
	public static final int MSG_FILTER_INDENTITY = 2;
	public static final int MSG_FILTER_DISTRICTION = 3;
	public static final int MSG_FILTER_SUBJECT = 4;
	public static final int MSG_FILTER_UNIVERISITY = 5;
	public static final int MSG_FILTER_SERVICEITEM = 6;
	public static final int MSG_FILTER_DESTIONATION = 7;
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private TextView nearby;
	
	/**
	 * One map per seller row, with the keys written in showData; MyAdapter reads this field by
	 * position, so swapping in a new list is enough for the adapter to follow it.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * The current search condition. It is built from the intent extras, changed by mHandler,
	 * replaced by a history entry when one is picked, and turned into the request URL by
	 * toUrlString.
	 */
	private SellerFilterStruct sellerFilterStruct;
	/**
	 * Both lists hold the same seven filters in the same order; onClickOneCond compares them by
	 * reference to mark only the tapped one.
	 */
	private List<SelectorText> mListSelector;
	private List<LinearLayout> mListContainer;
	private SelectorText[] mArraySelector;
	/**
	 * Holds one panel per filter and is shown inside filterContainer; only the child picked by
	 * onClickOneCond is visible.
	 */
	private ViewFlipper popupWindow;
	private LinearLayout filterContainer;
	
	private SelectorText subjectSelector;
	private LinearLayout subjectContainer;
	private SubjectFilterView subjectFilterView;
	private SelectorText genderSelector;
	private LinearLayout genderContainer;
	private SelectorText identitySelector;
	private LinearLayout identityContainer;
	private IdentityFilterView identityFilterView;
	private SelectorText locationSelector;
	private LinearLayout locationContainer;
	private DistrictionFilterView districtionFilterView;
	private SelectorText universitySelector;
	private LinearLayout universityContainer;
	private UniversityFilterView universityFilterView;
	private SelectorText serviceItemSelector;
	private LinearLayout servieItemContainer;
	private ServiceItemFilterView serviceItemFilterView;
	private SelectorText destinationSelector;
	private LinearLayout destionationContainer;
	private DestinationFilterView destinationFilterView;
	/**
	 * Set by mHandler and cleared by showData, which then starts a fresh mData list instead of
	 * appending to the old one.
	 */
	private boolean isFilterSeller;
	
	private String mStrLat = "";
	private String mStrLon = "";
	/**
	 * Stays empty unless assigned elsewhere; while empty, showYourLocation shows no toast.
	 */
	private String mYourLocation = "";
	
	/**
	 * Recent conditions, newest first; insertOneSearchCondition keeps at most ten and mirrors the
	 * list into the "RecentCondtionList" cache.
	 */
	private ArrayList<SellerFilterStruct> mRecentSearchConditionlist;
	AdapterPhone mAdapterHistory;

	@Override
	public void retry() {
		// Starts a new initial load, which clears the rows and requests page 1.
		getContent(LoadType.Init);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sellerlist);
		// Names the location broadcast after this activity's TAG.
		mLocationBroadcastName = TAG + "LocateReceiver";
		super.initGesture();

		// Must run before setAdapter because it assigns mActualListView.
		initPullToRefresh();

		nearby = (TextView)this.findViewById(R.id.nearby);
		nearby.setOnClickListener(this);
		
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		
		mRecentSearchConditionlist = new ArrayList<SellerFilterStruct>();
		
		// The selectors must exist before initSellerFilterStruct writes labels into them. The
		// history must be loaded before the first getContent, because getContent rewrites the
		// whole history cache from the in-memory list.
		initSearchSellerUI();
		initRecentCondtions();
		initSellerFilterStruct();
		// Both sort orders start with the same initial load.
		if (SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
			getContent(LoadType.Init);
		} else {
			getContent(LoadType.Init);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCityChanged(){
		// A city change drops every filter and reloads page 1.
		Log.v(TAG, "city changed detected");
		resetSellerFilterView();
		getContent(LoadType.Init);
	}
	
	/**
	 * Puts every selector back to its default label and unselected state, hides the filter popup,
	 * clears the highlight on the containers and resets all fields of sellerFilterStruct.
	 */
	private void resetSellerFilterView(){
		subjectSelector.setText(R.string.subject);
		genderSelector.setText(R.string.sex);
		identitySelector.setText(R.string.identity);
		serviceItemSelector.setText(R.string.serviceItem);
		universitySelector.setText(R.string.university);
		locationSelector.setText(R.string.distriction);
		destinationSelector.setText(R.string.beGoodAtDestination);
		
		genderSelector.setChoosed(false);
		subjectSelector.setChoosed(false);
		identitySelector.setChoosed(false);
		serviceItemSelector.setChoosed(false);
		locationSelector.setChoosed(false);
		destinationSelector.setChoosed(false);
		universitySelector.setChoosed(false);
		
		filterContainer.setVisibility(View.GONE);
		identityContainer.setBackgroundResource(R.drawable.filter_normal); 
		subjectContainer.setBackgroundResource(R.drawable.filter_normal);
		genderContainer.setBackgroundResource(R.drawable.filter_normal);
		locationContainer.setBackgroundResource(R.drawable.filter_normal);
		destionationContainer.setBackgroundResource(R.drawable.filter_normal);
		universityContainer.setBackgroundResource(R.drawable.filter_normal);

		sellerFilterStruct.resetAll();
	}
	
	private void enablePullFromEnd(){
		// BOTH lets a pull from the bottom trigger onPullUpToRefresh (load-more).
		mPullRefreshListView.setMode(Mode.BOTH);
	}
	
	private void disablePullFromEnd(){
		// Leaves only pull-down refresh, so no more pages can be requested.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	
	private void initPullToRefresh(){
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		// Turns pull-up on right after a refresh request; showData turns it off again if the
		// response shows every row is already loaded.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>(){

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
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>(){

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
				// Refreshes the "last updated" label as soon as the user starts pulling, before
				// any release.
				if (State.PULL_TO_REFRESH == state) {
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
				}
				
				// The pull label text depends on which end of the list is being pulled.
				if (Mode.PULL_FROM_END == direction){
					String label = SellerListActivity.this.getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				} else if (Mode.PULL_FROM_START == direction){
					String label = SellerListActivity.this.getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				}
			}
			
		});
	}
	
	private void initSearchSellerUI() {
		// The screen height is passed to each panel's makeView.
		int height = getWindowManager().getDefaultDisplay().getHeight();
		mListSelector = new ArrayList<SelectorText>();
		subjectSelector = (SelectorText)findViewById(R.id.test_subject_selector);
		mListSelector.add(subjectSelector);
		identitySelector = (SelectorText)findViewById(R.id.test_identity_selector);
		mListSelector.add(identitySelector);
		serviceItemSelector = (SelectorText)findViewById(R.id.test_serviceitem_selector);
		mListSelector.add(serviceItemSelector);
		universitySelector = (SelectorText)findViewById(R.id.test_university_selector);
		mListSelector.add(universitySelector);
		locationSelector = (SelectorText)findViewById(R.id.test_location_selector);
		mListSelector.add(locationSelector);
		destinationSelector = (SelectorText)findViewById(R.id.test_destionation_selector);
		mListSelector.add(destinationSelector);
		genderSelector = (SelectorText)findViewById(R.id.test_gender_selector);
		mListSelector.add(genderSelector);
		
		popupWindow = (ViewFlipper)this.findViewById(R.id.filter_popup_window);
		filterContainer = (LinearLayout)findViewById(R.id.filter_container);
		
		mListContainer = new ArrayList<LinearLayout>();
		subjectContainer = (LinearLayout)findViewById(R.id.test_subject_containter);
		mListContainer.add(subjectContainer);
		identityContainer = (LinearLayout)findViewById(R.id.test_identity_containter);
		mListContainer.add(identityContainer);
		servieItemContainer = (LinearLayout)findViewById(R.id.test_serviceitem_containter);
		mListContainer.add(servieItemContainer);
		universityContainer = (LinearLayout)findViewById(R.id.test_university_containter);
		mListContainer.add(universityContainer);
		locationContainer = (LinearLayout)findViewById(R.id.test_location_containter);
		mListContainer.add(locationContainer);
		destionationContainer = (LinearLayout)findViewById(R.id.test_destionation_containter);
		mListContainer.add(destionationContainer);
		genderContainer = (LinearLayout)findViewById(R.id.test_gender_containter);
		mListContainer.add(genderContainer);
		
		// Every container sends its clicks to onClick, which tells them apart by view id.
		for (int i = 0; i < mListContainer.size(); i++) {
			mListContainer.get(i).setOnClickListener(this);
		}
		
		// The service item and destination filters are hidden
		servieItemContainer.setVisibility(View.GONE);
		destionationContainer.setVisibility(View.GONE);
		
		// Panels are added at fixed indexes 0 to 6 in the INDEX_ order (subject, gender, identity,
		// district, university, service item, destination), not in the order of the selector
		// lists.
		subjectFilterView = new SubjectFilterView(this, mHandler);
		View vSubject = subjectFilterView.makeView(height);
		popupWindow.addView(vSubject, 0);
		
		GenderFilterView genderFilterView = new GenderFilterView(this, mHandler);
		View vGender = genderFilterView.makeView(height);
		popupWindow.addView(vGender, 1);
		
		identityFilterView = new IdentityFilterView(this, mHandler);
		View vIdentity = identityFilterView.makeView(height);
		popupWindow.addView(vIdentity, 2);
		
		districtionFilterView = new DistrictionFilterView(this, mHandler);
		View vLocation = districtionFilterView.makeView(height);
		popupWindow.addView(vLocation, 3);

		universityFilterView = new UniversityFilterView(this, mHandler);
		View vUniversity = universityFilterView.makeView(height);
		popupWindow.addView(vUniversity, 4);
		
		serviceItemFilterView = new ServiceItemFilterView(this, mHandler);
		View vServiceItem = serviceItemFilterView.makeView(height);
		popupWindow.addView(vServiceItem, 5);
		
		destinationFilterView = new DestinationFilterView(this, mHandler);
		View vDestination = destinationFilterView.makeView(height);
		popupWindow.addView(vDestination, 6);
		
		// The subject panel is selected until a container is tapped.
		popupWindow.setDisplayedChild(0);
	}

	/**
	 * Works as a toggle. Tapping the filter that is already open unchooses it and hides the popup.
	 * Tapping another filter flips to its panel and marks it as the only chosen selector and the
	 * only checked container. For example, with subject open, tapping gender shows child 1,
	 * unchooses subject and highlights only the gender container.
	 */
	private void onClickOneCond(SelectorText selector, LinearLayout container, int displayId) {
		if (selector.isChoosed()) {
			selector.setChoosed(false);
			container.setBackgroundResource(R.drawable.filter_normal);
			filterContainer.setVisibility(View.GONE);
		} else {
			popupWindow.setDisplayedChild(displayId);
			for (int i = 0; i < mListSelector.size(); i++) {
				if (selector == mListSelector.get(i)) {
					mListSelector.get(i).setChoosed(true);
				} else {
					mListSelector.get(i).setChoosed(false);
				}
			}
			filterContainer.setVisibility(View.VISIBLE);
			for (int i = 0; i < mListContainer.size(); i++) {
				if (container == mListContainer.get(i)) {
					mListContainer.get(i).setBackgroundResource(R.drawable.filter_checked);
				} else {
					mListContainer.get(i).setBackgroundResource(R.drawable.filter_normal);
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			SellerListActivity.this.finish();
			break;
		case R.id.test_gender_containter:
			onClickOneCond(genderSelector, genderContainer, INDEX_GENDER);
			break;
		case R.id.test_identity_containter:
			onClickOneCond(identitySelector, identityContainer, INDEX_IDENTITY);
			identityFilterView.getFilterCondition();
			break;
		case R.id.test_subject_containter:
			onClickOneCond(subjectSelector, subjectContainer, INDEX_SUBJECT);
			subjectFilterView.getFilterCondition();
			break;
		case R.id.test_serviceitem_containter:
			onClickOneCond(serviceItemSelector, servieItemContainer, INDEX_SERVICEITEM);
			serviceItemFilterView.getFilterCondition();
			break;
		case R.id.test_location_containter:
			onClickOneCond(locationSelector, locationContainer, INDEX_DISTRICTION);
			districtionFilterView.getFilterCondition();
			break;
		case R.id.test_university_containter:
			onClickOneCond(universitySelector, universityContainer, INDEX_UNIVERISITY);
			universityFilterView.getFilterCondition();
			break;
		case R.id.test_destionation_containter:
			onClickOneCond(destinationSelector, destionationContainer, INDEX_DESTIONATION);
			destinationFilterView.getFilterCondition();
			break;
		case R.id.nearby:
			createSearchConditionHistoryWindow();//出菜单
			break;
		// imageShare is the delete button of a history row; AdapterPhone.getView stores the row
		// position in its tag.
		case R.id.imageShare:
			deleteOneSearchCondition((Integer) v.getTag());
			updateHistoryWindow();
			break;
		}
	}
	
	/**
	 * Every filter message starts a new filtered search on page 1. It stores the chosen code and
	 * name in sellerFilterStruct, writes the name on the selector and clears the container
	 * highlight. It then shows the loading indicator, requests page 1 and hides the filter popup.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String itemDescriptor = null;
			int itemCode = 0;
			isFilterSeller = true;
			currPageIndex = 1;
			String noPreference = getResources().getString(R.string.nopreference);
			switch(msg.what) {
			case MSG_FILTER_GENDER:
				GenderFilterView.GenderInfo genderInfo = (GenderFilterView.GenderInfo)msg.obj;
				sellerFilterStruct.setSex(genderInfo.genderCode);
				itemDescriptor = genderInfo.genderDescriptor;
				sellerFilterStruct.setSexName(itemDescriptor);
				// For "no preference" the code is kept but the stored name is cleared, so the
				// selector and history restore show the default label. Example: choosing no
				// preference for gender sets the label to the sex string and the sex name to "".
				if (itemDescriptor.equals(noPreference)) {
					itemDescriptor = getString(R.string.sex);
					sellerFilterStruct .setSexName("");
				}
				genderSelector.setSelectText(itemDescriptor);
				genderContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			case MSG_FILTER_INDENTITY:
				IdentityFilterView.IndentityInfo indentityInfo = (IdentityFilterView.IndentityInfo)msg.obj;
				sellerFilterStruct.setPositionId(indentityInfo.itemCode);
				itemDescriptor = indentityInfo.itemDescriptor;
				sellerFilterStruct.setPositionName(itemDescriptor);
				if (itemDescriptor.equals(noPreference)) {
					itemDescriptor = getString(R.string.identity);
					sellerFilterStruct .setPositionName("");
				}
				identitySelector.setSelectText(itemDescriptor);
				identityContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			case MSG_FILTER_SERVICEITEM:
				ServiceItemFilterView.ServiceItemInfo serviceItemInfo = (ServiceItemFilterView.ServiceItemInfo)msg.obj;
				sellerFilterStruct.setServiceItemId(serviceItemInfo.itemCode);
				itemDescriptor = serviceItemInfo.itemDescriptor;
				sellerFilterStruct.setServiceItemName(itemDescriptor);
				if (itemDescriptor.equals(noPreference)) {
					itemDescriptor = getString(R.string.serviceItem);
					sellerFilterStruct .setServiceItemName(itemDescriptor);
				}
				serviceItemSelector.setSelectText(itemDescriptor);
				servieItemContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
				
			case MSG_FILTER_SUBJECT:
				SubjectFilterView.ItemInfo subjectInfo = (SubjectFilterView.ItemInfo)msg.obj;
				sellerFilterStruct.setSubjectid(subjectInfo.itemCode);
				itemDescriptor = subjectInfo.itemDescriptor;
				sellerFilterStruct.setSubjectName(itemDescriptor);
				if (itemDescriptor.equals(noPreference)) {
					itemDescriptor = getString(R.string.subject);
					sellerFilterStruct .setSubjectName("");
				}
				subjectSelector.setSelectText(itemDescriptor);
				subjectContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			case MSG_FILTER_UNIVERISITY:
				UniversityFilterView.UniversityInfo universityInfo = (UniversityFilterView.UniversityInfo)msg.obj;
				sellerFilterStruct.setUniversityId(universityInfo.itemCode);
				itemDescriptor = universityInfo.itemDescriptor;
				sellerFilterStruct.setUniversityName(itemDescriptor);
				if (itemDescriptor.equals(noPreference)) {
					itemDescriptor = getString(R.string.university);
					sellerFilterStruct .setUniversityName("");
				}
				universitySelector.setSelectText(itemDescriptor);
				universityContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			case MSG_FILTER_DESTIONATION:
				DestinationFilterView.DestinationInfo destionationInfo = (DestinationFilterView.DestinationInfo)msg.obj;
				int levelId = destionationInfo.levelId;
				itemDescriptor = destionationInfo.itemDescriptor;
				itemCode = destionationInfo.itemCode;
				sellerFilterStruct.setDestinationLevelId(levelId);
				sellerFilterStruct.setDestinationId(itemCode);
				// levelId decides whether the choice fills the country, province or city slot. A
				// code of 0 at one of those levels makes the choice not legitimate: the selector
				// falls back to its default label and the container highlight is left as it was.
				// The destination id and level are stored before this check.
				boolean isLegitimate = true;
				if (DestinationLevelId.Country.getCode() == levelId) {
					if (itemCode != 0) {
						sellerFilterStruct.setServiceCountryId(itemCode);
						sellerFilterStruct.setServiceCountryName(itemDescriptor);
					} else {
						isLegitimate = false;
					}
				} else if (DestinationLevelId.Province.getCode() == levelId) {
					if (itemCode != 0) {
						sellerFilterStruct.setServiceProvinceId(itemCode);
						sellerFilterStruct.setServiceProvinceName(itemDescriptor);
					} else {
						isLegitimate = false;
					}
				} else if (DestinationLevelId.City.getCode() == levelId) {
					if (itemCode != 0) {
						sellerFilterStruct.setServiceCityId(itemCode);
						sellerFilterStruct.setServiceCityName(itemDescriptor);
					} else {
						isLegitimate = false;
					}
				}
				if (isLegitimate) {
					destinationSelector.setSelectText(itemDescriptor);
					destionationContainer.setBackgroundResource(R.drawable.filter_normal);
				} else {
					destinationSelector.setSelectText(getString(R.string.beGoodAtDestination));
				}
				break;
			case MSG_FILTER_DISTRICTION:
				DistrictionFilterView.DistrictionInfo districtionInfo = (DistrictionFilterView.DistrictionInfo)msg.obj;
				sellerFilterStruct.setDistrictId(districtionInfo.itemCode);
				itemDescriptor = districtionInfo.itemDescriptor;
				String districtCode = districtionInfo.itemCode;
				// The district code "-1" means nearby: results are sorted by distance and both the
				// district and block ids are set to "0" with empty names.
				if (districtCode.equals("-1")) {
					itemDescriptor = getString(R.string.nearby);
					sellerFilterStruct.orderBy = SellerOrderBy.Distance.getCode();
					sellerFilterStruct.isBlockSetted = false;
					sellerFilterStruct.setDistrictId("0");
					sellerFilterStruct.setDistrictName("");
					sellerFilterStruct.setBlockId("0");
					sellerFilterStruct.setBlockName("");
				} else {
					// Any other district code sorts by recent success count; the code "0" shows
					// the default district label.
					sellerFilterStruct.orderBy = SellerOrderBy.RecentSuccessCount.getCode();
					if (districtCode.equals("0")) {
						itemDescriptor = getString(R.string.distriction);
					}
					// When arg1 is 17, the district id set above is kept and the block is cleared.
					// Otherwise the chosen code and name are stored as the block, and the district is
					// cleared.
					if(msg.arg1 == 17){
						sellerFilterStruct.isBlockSetted = false;
						// With code "0", itemDescriptor already holds the default label, so an
						// empty name is stored instead of that label.
						sellerFilterStruct.setDistrictName(districtCode.equals("0") ? "" : itemDescriptor);
						sellerFilterStruct.setBlockId("0");
						sellerFilterStruct.setBlockName("");
					}
					else{
						sellerFilterStruct.isBlockSetted = true;
						sellerFilterStruct.setDistrictId("0");
						sellerFilterStruct.setDistrictName("");
						sellerFilterStruct.setBlockId(districtCode);
						sellerFilterStruct.setBlockName(itemDescriptor);
					}
				}
				locationSelector.setSelectText(itemDescriptor);
				locationContainer.setBackgroundResource(R.drawable.filter_normal);
				break;
			}
			// The request is sent before the popup is hidden; the response arrives later through
			// the async handler.
			showLoding();
			if (SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
				getContent(LoadType.Init);
			} else {
				getContent(LoadType.Init);
			}
			filterContainer.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Rewrites every selector label from a condition picked from history, using the default label
	 * when a name is null or empty. Location prefers the district name over the block name.
	 * Destination prefers country, then province, then city. Sorting by distance overrides the
	 * location label with the nearby text.
	 */
	private void initSellerFilterStructByHisotry() {
		String itemDescriptor = sellerFilterStruct.getSubjectName();
		if (itemDescriptor == null || itemDescriptor.equals("")) {
			subjectSelector.setSelectText(getString(R.string.subject));
		} else {
			subjectSelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getSexName();
		if (itemDescriptor == null || itemDescriptor.equals("")) {
			genderSelector.setSelectText(getString(R.string.sex));
		} else {
			genderSelector.setSelectText(itemDescriptor);
		}
		String districtName = sellerFilterStruct.getDistrictName();
		String blockName = sellerFilterStruct.getBlockName();
		if (districtName == null || districtName.equals("")) {
			if (blockName == null || blockName.equals("")) {
				locationSelector.setSelectText(getString(R.string.distriction));
			} else {
				locationSelector.setSelectText(blockName);
			}
		} else {
			locationSelector.setSelectText(districtName);
		}
		
		String serviceCountryName = sellerFilterStruct.getServiceCountryName();
		String serviceProvinceName = sellerFilterStruct.getServiceProvinceName();
		String serviceCityName = sellerFilterStruct.getServiceCityName();
		if (serviceCountryName == null || serviceCountryName.equals("")) {
			if (serviceProvinceName == null || serviceProvinceName.equals("")) {
				if (serviceCityName == null || serviceCityName.equals("")){
					destinationSelector.setSelectText(getString(R.string.beGoodAtDestination));
				}else{
					destinationSelector.setSelectText(serviceCityName);
				}
			} else {
				destinationSelector.setSelectText(serviceProvinceName);
			}
		} else {
			destinationSelector.setSelectText(serviceCountryName);
		}
		
		itemDescriptor = sellerFilterStruct.getServiceItemName();
		if (itemDescriptor == null || itemDescriptor.equals("")) {
			serviceItemSelector.setSelectText(getString(R.string.serviceItem));
		} else {
			serviceItemSelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getPositionName();
		if (itemDescriptor == null || itemDescriptor.equals("")) {
			identitySelector.setSelectText(getString(R.string.identity));
		} else {
			identitySelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getUniversityName();
		if (itemDescriptor == null || itemDescriptor.equals("")) {
			universitySelector.setSelectText(getString(R.string.universityName));
		} else {
			universitySelector.setSelectText(itemDescriptor);
		}
		if (sellerFilterStruct.orderBy == SellerOrderBy.Distance.getCode()) {
			String str = getResources().getString(R.string.nearby);
			locationSelector.setSelectText(str);
		}
	}
	
	/**
	 * Builds the condition from the intent extras only on the first call. Then only non-empty
	 * names replace the selector labels, so empty ones keep the layout's default text.
	 */
	private void initSellerFilterStruct() {
		if (sellerFilterStruct == null){	
			sellerFilterStruct = new SellerFilterStruct();
			sellerFilterStruct.init(this, getIntent().getExtras());
		}

		String itemDescriptor = sellerFilterStruct.getSubjectName();
		if (itemDescriptor != null && !itemDescriptor.equals("")) {
			subjectSelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getPositionName();
		if (itemDescriptor != null && !itemDescriptor.equals("")) {
			identitySelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getUniversityName();
		if (itemDescriptor != null && !itemDescriptor.equals("")) {
			universitySelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getDestinationName();
		if (itemDescriptor != null && !itemDescriptor.equals("")) {
			destinationSelector.setSelectText(itemDescriptor);
		}
		itemDescriptor = sellerFilterStruct.getDistrictName();
		if (itemDescriptor != null && !itemDescriptor.equals("")) {
			locationSelector.setSelectText(itemDescriptor);
		} else {
			itemDescriptor = sellerFilterStruct.getBlockName();
			if (itemDescriptor != null && !itemDescriptor.equals("")) {
				locationSelector.setSelectText(itemDescriptor);
			}
		}
		if (sellerFilterStruct.orderBy == SellerOrderBy.Distance.getCode()) {
			String str = getResources().getString(R.string.nearby);
			locationSelector.setSelectText(str);
		}
		
		// getContent calls resetCityId again before every request.
		sellerFilterStruct.resetCityId(SellerListActivity.this);
	}

	/**
	 * Removes the history entry at the row position and rewrites the whole cache string. Each
	 * entry is prefixed with the separator, so the stored string starts with it; an empty list
	 * caches "".
	 */
	private void deleteOneSearchCondition(int index) {
		mRecentSearchConditionlist.remove(index);
		String history = "";
		for(int i = 0; i < mRecentSearchConditionlist.size(); i++) {
			SellerFilterStruct buySfs = mRecentSearchConditionlist.get(i);
			String historyBuy = JsonSerializationUtil.toJSON(buySfs);
			history += "____&&&____" + historyBuy;
		}
		DbHelper.addCache(this, "RecentCondtionList", history);
	}
	/**
	 * Records the condition used for a request as the newest history entry. Conditions with an
	 * empty title are not recorded.
	 */
	private void insertOneSearchCondition(SellerFilterStruct struct) {
		String history = "";
		if (struct.getTitle().equals("")) {
			return;
		}
		SellerFilterStruct sfs = new SellerFilterStruct();
		// The history gets the object parsed back from this JSON, not the live struct reference,
		// which mHandler keeps changing. If the parse throws, the empty struct created above is
		// stored.
		String historySell = JsonSerializationUtil.toJSON(struct);
		try {
			sfs = JsonSerializationUtil.parseObject(historySell, SellerFilterStruct.class);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Drops entries whose JSON matches the new one exactly; i-- re-checks the index that
		// shifted down after a removal. Example: [A, B, C] with B inserted becomes [B, A, C].
		for(int i = 0; i < mRecentSearchConditionlist.size(); i++) {
			SellerFilterStruct buySfs = mRecentSearchConditionlist.get(i);
			String historyBuy = JsonSerializationUtil.toJSON(buySfs);
			if(historyBuy.equals(historySell)) {
				mRecentSearchConditionlist.remove(i);
				i--;
			}
		}
		mRecentSearchConditionlist.add(0, sfs);
		// Trims the oldest entries so at most ten remain.
		while (mRecentSearchConditionlist.size() > 10) {
			mRecentSearchConditionlist.remove(mRecentSearchConditionlist.size() - 1);
		}
		int count = 0;
		// count and i move together, so at most ten entries are written, newest first.
		for(int i = 0; count < mRecentSearchConditionlist.size() && i < 10; count++, i++) {
			SellerFilterStruct buySfs = mRecentSearchConditionlist.get(count);
			historySell = JsonSerializationUtil.toJSON(buySfs);
			Log.v(TAG, historySell);
			history += "____&&&____" + historySell;
		}
		Log.d(TAG, "write" + history);
		DbHelper.addCache(this, "RecentCondtionList", history);
	}
	private void initRecentCondtions() {
		// A null result means nothing has been cached yet.
		String history = DbHelper.getCache(this, "RecentCondtionList");
		Log.d(TAG, "read:" + history);
		if (history == null || history == "") {
			return;
		}
		// The first split piece is empty because of the leading separator. Pieces whose parse
		// throws JSONException or returns null are skipped.
		String[] splitList = history.split("____&&&____");
		SellerFilterStruct sfs;
		for(int i = 0; i < splitList.length; i++) {
			String historyBuy = splitList[i];
			sfs = null;
			try {
				sfs = JsonSerializationUtil.parseObject(historyBuy, SellerFilterStruct.class);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (sfs != null) {
				mRecentSearchConditionlist.add(sfs);
			}
		}
	}
	/**
	 * Sends one page request for the current condition. type picks the page and whether old rows
	 * are cleared.
	 */
	private void getContent( final LoadType type){		
		// An initial load empties the list right away so rows from the old condition are not shown
		// while loading.
		if (LoadType.Init == type) {
			mData.clear();
			adapter.notifyDataSetChanged();
		}
		// Example: with page 2 loaded, a pull-up requests page 3 and a pull-down requests page 1.
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			currPageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			currPageIndex++;
		}
		sellerFilterStruct.currPageIndex = currPageIndex;
		sellerFilterStruct.resetCityId(this);
		// Every request, load-more included, moves the current condition to the front of the
		// history.
		insertOneSearchCondition(sellerFilterStruct);
		String apiUrl = sellerFilterStruct.toUrlString();
		apiUrl = super.appendCommonUrlPara(apiUrl);
		Log.i("devlog", "url:"+apiUrl);
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams applyCode = new RequestParams();
		// Adds the auth parameters from the base class to the query parameters.
		super.addAuthPara(applyCode);
		client.get(apiUrl, applyCode,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
				String data  = new String(responseBody);
				// Ends the pull animation whichever load type started the request.
				mPullRefreshListView.onRefreshComplete();
				Log.i("devlog", "data is "+data);
				findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// A pull-down refresh keeps the old rows visible until its response arrives; they
				// are only dropped here.
				if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
					mData.clear();
				}
				showData(data, type);
				setLastUpdateTime();
				// Caches the raw body so a later failed initial load can show it.
				DbHelper.addCache(SellerListActivity.this, "SellerList", data);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error){
				// A failed refresh keeps the rows already shown and only reports the error.
				if (LoadType.PULL_TO_REFRESH == type){
					showErrorTipDialog(R.string.error_network_problem);
				} else if (LoadType.PULL_TO_LOADMORE == type){
					// Steps the page back so the next pull-up asks for the same page again.
					currPageIndex--;
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					// A failed initial load shows the last cached response, or the retry screen
					// when nothing was cached.
					String data = DbHelper.getCache(SellerListActivity.this, "SellerList");
					if (data != null) {
						findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
						hideIndicator();
						showData(data, type);
					} else {
						showErrorWithRetry();
					}
				}
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	@Override
	protected void showData(String data, LoadType type){
		JSONObject json = null;
		int count = 0;
		try {
			json = new JSONObject(data);
			JSONArray list = (JSONArray) json.get("list");
			count = list.length();
			// After a filter change, a new list replaces the old one instead of being appended to.
			if (isFilterSeller) {
				isFilterSeller = false;
				mData = new ArrayList<Map<String, Object>>();
			}
			for (int i = 0; i < count; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject nextPerson = (JSONObject) list.opt(i);
				// getString throws JSONException when a key is missing. That ends the loop, and
				// the rows added so far are kept.
				String sellerCode = Helper.checkStringNull(nextPerson.getString("sellerCode"));
				String successCount = Helper.checkStringNull(nextPerson.getString("successCount"));
				String recentSuccessCount = Helper.checkStringNull(nextPerson.getString("recentSuccessCount"));
				String sexName = Helper.checkStringNull(nextPerson.getString("sexName"));
				String sexId = Helper.checkStringNull(nextPerson.getString("sexId"));
				String universityName = Helper.checkStringNull(nextPerson.getString("universityName"));
				String subjectName = Helper.checkStringNull(nextPerson.getString("subjectName"));
				String publicTitle = Helper.checkStringNull(nextPerson.getString("publicTitle"));
				String blockName = Helper.checkStringNull(nextPerson.getString("blockName"));
				String distance = Helper.checkStringNull(nextPerson.getString("distance"));
				String salary = Helper.checkStringNull(nextPerson.getString("salary"));
				String positionName = Helper.checkStringNull(nextPerson.getString("positionName"));
				String addressForList = Helper.checkStringNull(nextPerson.getString("addressForList"));
				
				// An empty thumbnail URL makes MyAdapter show the default photo for the seller's
				// sex.
				String urlThumbnail = "";
				boolean hasPhoto = nextPerson.getBoolean("hasPhoto");
				if (hasPhoto) {
					urlThumbnail = nextPerson.getString("urlThumbnail");
				}
				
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
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ListView actualListView = mActualListView;
		adapter.notifyDataSetChanged();
		int currentCount = mData.size();
		// Scrolls to the first new row. Example: 20 rows plus 10 new gives 30, so position 20 is
		// selected; an initial load selects 0.
		actualListView.setSelection(currentCount - count);
		
		// Total number of matching sellers; it stays 0 when the field is missing or not a number.
		int recordCount = 0;
		try {
			// json stays null when the response could not be parsed
			if (json != null) {
				recordCount = Integer.parseInt(json.getString("recordCount"));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The location toast is shown only on an initial load sorted by distance.
		if (LoadType.Init == type && SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
			Log.e("GGGG","8888888888888");
			showYourLocation();
		}
		
		showTotalCount(recordCount);
		// Example: with recordCount 25 and 20 rows loaded, pull-up stays on; once 25 are loaded it
		// is turned off and "no more" is shown.
		if (recordCount > 0){
			Log.i("devlog", "total count is "+recordCount+",loaded count is "+currentCount);
			if (recordCount > currentCount){
				enablePullFromEnd();
			} else {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}
		
		// The click listener is set again on each showData and opens the seller's detail screen
		// with its sellerCode.
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					                int position, long id) {
				// position is shifted by one by the pull-to-refresh header
				String sellerCode = (String)mData.get(position-1).get("sellerCode");
				
				Intent intent = new Intent( SellerListActivity.this, SellerDetailsActivity.class);
				intent.putExtra("sellerCode", sellerCode);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Puts the total seller count into the custom title through the sellercountformat format
	 * string.
	 */
	private void showTotalCount(int totalCount){
		String format = getResources().getString(R.string.sellercountformat);
		String text = String.format(format, totalCount);
		setCustomTitle(text);
	}
	
	/**
	 * Shows a centered short toast naming the user's location, but only when mYourLocation is not
	 * empty.
	 */
	private void showYourLocation(){
		if (!mYourLocation.equals("")) {
			String format = getResources().getString(R.string.youarein);
			String text = String.format(format, mYourLocation);
			Toast toast = Toast.makeText(
	                getApplicationContext(),
	                text,
	                Toast.LENGTH_SHORT);
	        
	        toast.setGravity(Gravity.CENTER, 0, 0);	
	        toast.show();
	        
		}
	}
	
	/**
	 * Draws one seller row per map in mData. Rows are recycled through the ViewHolder stored as
	 * the view tag, and getItem returns only the position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		
		public MyAdapter(Context context) {
			this.mContext=context;
			this.mInflater = LayoutInflater.from( context );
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
			// Row views are looked up once per inflated view; reused views get their holder back
			// from the tag.
			if (convertView == null) {
				holder = new ViewHolder();  
				convertView = mInflater.inflate(R.layout.sellerlistitem, null);   
				holder.photo = (ImageView)convertView.findViewById(R.id.photo);

				holder.publicTitle = (TextView)convertView.findViewById(R.id.publictitle);
				holder.sellerCode = (TextView)convertView.findViewById(R.id.sellercode);
				holder.recentService = (TextView)convertView.findViewById(R.id.recentservice);
				holder.successCount = (TextView)convertView.findViewById(R.id.successcount);
				holder.count = (TextView)convertView.findViewById(R.id.count);
				
				holder.sexName = (TextView)convertView.findViewById(R.id.sexname);
				holder.universityName = (TextView)convertView.findViewById(R.id.universityname);
				holder.subjectName = (TextView)convertView.findViewById(R.id.subjectname);
				holder.blockName = (TextView)convertView.findViewById(R.id.blockname);
				holder.salary = (TextView)convertView.findViewById(R.id.salary);
				holder.positionName = (TextView)convertView.findViewById(R.id.positionname);
				
				convertView.setTag(holder);   
			} else {   
				holder = (ViewHolder)convertView.getTag();   
			}
			
			String sexId = (String)mData.get(position).get("sexId");
			String thumbUrl=(String)mData.get(position).get("urlThumbnail");
			// Picasso loads the thumbnail when a URL is present; otherwise a default photo is
			// picked from sexId.
			if (!thumbUrl.equals("")) {
				Picasso.with(mContext).load(thumbUrl).into((ImageView)holder.photo);
			} else {
				int resource = Helper.getDefaultPhoto(sexId);
				holder.photo.setImageResource(resource);
			}
			holder.publicTitle.setText((String)mData.get(position).get("publicTitle"));
			holder.sellerCode.setText((String)mData.get(position).get("sellerCode"));
			String recentSuccessCount = (String)mData.get(position).get("recentSuccessCount");
			// An empty recent count shows the "no recent service" text and hides the count views;
			// otherwise the count is shown.
			if(recentSuccessCount.equals("")){
				holder.recentService.setVisibility(View.VISIBLE);
				holder.successCount.setVisibility(View.GONE);
				holder.count.setVisibility(View.GONE);
				holder.recentService.setText(R.string.recent_no_service);
			}else{
				holder.recentService.setVisibility(View.VISIBLE);
				holder.successCount.setVisibility(View.VISIBLE);
				holder.count.setVisibility(View.VISIBLE);
				holder.recentService.setText(R.string.recentservice);
				String temp=String.format("%s", recentSuccessCount);
				holder.successCount.setText(temp);
			}
			holder.sexName.setText((String)mData.get(position).get("sexName"));
			// Only the sexId values "1" and "2" set a text color.
			if( sexId.equals("1") ) {
				holder.sexName.setTextColor(getResources().getColor(R.color.list_item_male));
			} else if( sexId.equals("2") ) {
				holder.sexName.setTextColor(getResources().getColor(R.color.list_item_female));
			}
			holder.universityName.setText((String)mData.get(position).get("universityName"));
			holder.subjectName.setText((String)mData.get(position).get("subjectName"));
			String addressForList=(String)mData.get(position).get("addressForList");
			String distance=(String)mData.get(position).get("distance");
			holder.blockName.setText(getLocation(addressForList, distance));
			holder.salary.setText((String)mData.get(position).get("salary"));
			holder.positionName.setText((String)mData.get(position).get("positionName"));
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int scrWidth = dm.widthPixels;
			
			// Caps the salary width at the screen width minus 200dp. Example: a 1080px-wide screen
			// at density 3 gives 1080 − 600 = 480px.
			holder.salary.setMaxWidth(scrWidth - getPixels(TypedValue.COMPLEX_UNIT_DIP, 200));
			holder.code=(String)mData.get(position).get("publicTitle");
			return convertView;
		}
		
		/**
		 * Shows the distance when the list is sorted by distance and the address text otherwise.
		 */
		private String getLocation(String addressForList, String distance) {
			if (SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
				return distance;
			} else {
				return addressForList;
			}
		}
		
	}
	
	/**
	 * Caches the views of one inflated seller row; MyAdapter stores it as the row's tag.
	 */
	public final class ViewHolder {    
		public ImageView photo;
		public TextView publicTitle;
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
		public String code;
		public Button viewBtn;     
		public String urlThumbnail;
	}
	
	/**
	 * Converts a size in the given unit to whole pixels using the system display metrics, dropping
	 * the fraction. Example: 200dip at density 2 gives 400.
	 */
	public int getPixels(int unit, float size){
		return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
	}
	
	/**
	 * Gives false when the intent has no extras or no "fromHome" key, since Bundle.getBoolean
	 * defaults to false.
	 */
	private Boolean ifFromHome(){
		Boolean fromHome = false;
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromHome = extras.getBoolean("fromHome");
        }
    	return fromHome;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	} 
	
	/**
	 * Lists the titles of the recent search conditions for the history popup, one row per entry in
	 * mRecentSearchConditionlist.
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
				convertView = mInflater.inflate(R.layout.searchcondition_history_seller_item, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				holder.delete = (TextView) convertView.findViewById(R.id.imageShare);
				convertView.setTag(holder);
			} else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			
			holder.itemname.setText(mRecentSearchConditionlist.get(position).getTitle());
			// The position in the tag tells onClick which history entry the delete button removes.
			holder.delete.setTag(position);
			holder.delete.setOnClickListener(SellerListActivity.this);
			return convertView;
		}
	}

	public final class CustomerPhoneViewHolder {
		public TextView itemname;
		public TextView delete;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK &&  event.getRepeatCount() == 0){
			Boolean fromHome = ifFromHome();
			if(true == fromHome){
				showAlertDialog(this, (String) getResources().getText(R.string.confirmexit), 1);
				return false;
			}
			else{
				return super.onKeyDown(keyCode, event);
			}
		}
		else{
			return false;
		}
	}
	
	
	/**
	 * mAdapterHistory is created only in createSearchConditionHistoryWindow. The delete buttons
	 * that call this method exist only inside that window.
	 */
	public void updateHistoryWindow() {
		mAdapterHistory.notifyDataSetChanged();
	}
	
	/**
	 * Builds a new history dropdown under the nearby label on every call, with a fresh
	 * AdapterPhone that replaces mAdapterHistory.
	 */
	public PopupWindow createSearchConditionHistoryWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.searchcondition_history_seller, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setContentView(view);
		pop.setFocusable(true);// 这个很重要
		pop.setTouchable(true);
		// A background drawable together with outside-touchable lets taps outside the popup close
		// it.
		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(this.findViewById(R.id.nearby), 0, 0);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
					return false;
				}
				return false;
			}
		});
		ListView phoneList = (ListView) view.findViewById(R.id.historylist);
		mAdapterHistory = new AdapterPhone(this);
		phoneList.setAdapter(mAdapterHistory);
		phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The picked entry becomes the current condition. Its labels are restored and page
				// 1 is reloaded, and getContent moves that condition to the front of the history.
				if (pop.isShowing()) {
					sellerFilterStruct = mRecentSearchConditionlist.get(position);
					initSellerFilterStructByHisotry();
					filterContainer.setVisibility(View.GONE);
					getContent(LoadType.Init);
					pop.dismiss();
				}
			}
		});
		phoneList.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (pop.isShowing()) {
							pop.dismiss();// 这里写明模拟menu的PopupMenu里面就一个关闭键,所以只需要处理menu键
						}
					}
				}
				return false;
			}
		});
		Button cacelBtn = (Button) view.findViewById(R.id.cancel);
		// The cancel button only closes the popup and leaves the condition unchanged.
		cacelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		return pop;
	}
}
