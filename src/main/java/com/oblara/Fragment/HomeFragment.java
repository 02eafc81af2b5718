/*
 * Builds and drives the app's home screen. After the activity exists and the fragment is visible,
 * it inflates the main layout, wires every button and grid, and then either renders a JSON payload
 * handed in through refreshData or fetches one from the server's home endpoint. showData parses
 * that payload into per-section lists and saves shared settings. It then fills the grids, banner,
 * tickers, phone lists and QR image, falling back to a local cache when an initial load fails.
 * Field lists such as hotSubjectList and mPhoneList are shared with the inner adapters, which read
 * them directly, so each showData call replaces what every section displays.
 */
package com.oblara.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tencent.open.utils.Global;
import com.oblara.Activity.ActionSheet;
import com.oblara.Activity.AppointmentSellerActivity;
import com.oblara.Activity.CityListActivity;
import com.oblara.Activity.FavoriteListRecyclerActivity;
import com.oblara.Activity.JjxAdapter;
import com.oblara.Activity.OrderListActivity;
import com.oblara.Activity.PopularSellerAdapter;
import com.oblara.Activity.R;
import com.oblara.Activity.RegisterActivity;
import com.oblara.Activity.SearchActivity;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.Activity.SellerListActivity;
import com.oblara.Activity.ShowAudioActivity;
import com.oblara.Activity.ShowPhotoActivity;
import com.oblara.Activity.ShowVideoActivity;
import com.oblara.Activity.SubjectListActivity;
import com.oblara.Activity.TutorShowActivity;
import com.oblara.Activity.WebWrapperActivity;
import com.oblara.Adapter.ServiceItemAdapter;
import com.oblara.Adapter.SubjectCategoryAdapter;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.Share;
import com.oblara.common.TutorShowBean;
import com.oblara.common.xUtilsImageLoader;
import com.oblara.db.DbHelper;
import com.oblara.entity.AdInfo;
import com.oblara.ui.ShowAdapter;
import com.oblara.util.PermissionUtils;
import com.oblara.widget.AdBannerView;
import com.oblara.widget.FlingTextView;
import com.oblara.widget.HorizontalListView;
import com.oblara.widget.MyLiLinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the action sheet listener so the long-press menu on the QR image can report the
 * chosen button back to this fragment.
 */
public class HomeFragment extends BaseFragment implements ActionSheet.ActionSheetListener {
    
	JjxAdapter jjxAdapter;
	private ImageView ewmIv;
	protected static final int MENU_MORE = 2;
	/**
	 * Message code the banner view sends to mAdHandler on a tap; the message object carries the
	 * tapped banner's index.
	 */
	private static final int AD_ONCLICK =68;
	AdapterPhone mAdapter;
	AdapterPhoneBottom mAdapterBottom;
	/**
	 * Empty tag, used both for log output and as the prefix of the location broadcast name built
	 * in initData.
	 */
	private String TAG="";
	private GridView gridviewSubjectCategory = null;
	private GridView gridviewHotSubject = null;
	private GridView gridviewServiceItem = null;
	private GridView gridviewHotUniversity = null;
	private GridView gridviewPopularSeller = null;
	private GridView GridViewjjx;
	
	SubjectCategoryAdapter subjectCategoryAdapter;
	ArrayList<HashMap<String, Object>> subjectCategoryList;
	
	ServiceItemAdapter servcieItemAdapter;
	ArrayList<HashMap<String, Object>> serviceItemList;
	
	HotSubjectAdapter hotSubjectAdapter;
	ArrayList<HashMap<String, Object>> hotSubjectList;
	
	HotUniversityAdapter hotUniversityAdapter;
	ArrayList<HashMap<String, Object>> hotUniversityList;
	
	ArrayList<HashMap<String, Object>> adList;
	
	PopularSellerAdapter popularSellerAdapter;
	ArrayList<HashMap<String,Object>> popularSellerList;
	
	ArrayList<HashMap<String,Object>> jjxList;
	ScrollView mScrollView;
	PullToRefreshScrollView mPullRefreshScrollView;
	Date mLastRefreshDate;
	/**
	 * True while the stored city id is "0". saveCommonInfo reads it to decide whether the server's
	 * auto-recognised city should be written into settings.
	 */
	private boolean mNoCitySelected = false;
	/**
	 * Sent to the server as GPS request parameters in getContent; the code here never changes them
	 * from their empty starting values.
	 */
	private String mGpsCityName = "";
	private String mAddressString = "";
	private AdBannerView mAdBannerView = null;
	
	private LinearLayout ll_popular_seller;
	private HorizontalListView hlv_popular_seller;
	
	/**
	 * Banner entries rebuilt by initAd. mAdHandler indexes this list with the position reported by
	 * the banner, so both must come from the same adList.
	 */
	private ArrayList<AdInfo> mAdInfoList = new ArrayList<AdInfo>();
	/**
	 * Captured once in onActivityCreated; showPopularSeller derives each popular-seller cell width
	 * from it.
	 */
	private int screenWidth;
	FlingTextView mFlingTextViewAnnouncement = null;
	FlingTextView mFlingTextViewComment = null;
	/**
	 * Appointment button layout; onResume starts a flicker animation on it and onPause cancels
	 * that animation.
	 */
	private ViewGroup mLayoutAppointment = null;
	private Animation mAlphaAnimation = null;
	/**
	 * Number and intent action picked by the phone click handlers just before toCall runs, and
	 * reused by the permission callback.
	 */
	private String mCallPhoneNumber = "";
	private String mCallPhoneAction = "";
	private PopupWindow popWindow;
	private List<Map<String, Object>> mPhoneList;
	private List<TutorShowBean> tutorShowBeans;
	
	protected static final int MENU_EXIT = 1;
	/**
	 * Set in onActivityCreated; together with mIsVisibleToUser and mIsInitData it gates the
	 * one-time setup in initData.
	 */
	private boolean mActivityCreate;
	private boolean mIsInitData;
	/**
	 * Pre-fetched home JSON given through refreshData; when present and a city is chosen, dispatch
	 * renders it instead of going to the network.
	 */
	private String mInitData;
	private List<Map<String, Object>> mDataShow;
	private TextView tab_main_more;
	private String mUrlCustomerWeChatQrcode;
	private String mUrlThumbnailCustomerWeChatQrcode;
    private String mUrlCustomerWeChatQrcodeExt;
	
    /**
     * Runs on the looper of the thread that creates the fragment. It handles banner taps and the
     * "saved" notice that the QR download thread posts, so UI work for both stays off the download
     * thread.
     */
    private Handler mAdHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AD_ONCLICK: {
				// msg.obj holds the banner index as text, for example "2" selects the third
				// AdInfo, whose link opens in an external viewer.
				String linkUrl = mAdInfoList.get(
						Integer.parseInt(msg.obj.toString())).getAdvLink();

				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse(linkUrl));
				startActivity(it);
				break;
			}
			// Posted by saveBitmap with the saved file path; the toast and media-scan broadcast
			// must happen here because Toast needs a thread with a looper.
			case 85:{//返回保存相册路径
				String imageSavedSuccessfully = getResources().getString(R.string.savedtoalbumsuccessfully);
				Toast.makeText(mActivity, imageSavedSuccessfully, Toast.LENGTH_LONG).show();
				// The media-scanner broadcast makes the newly written image show up in gallery
				// apps without waiting for a full rescan.
				Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				String path = (String)msg.obj;
				intent.setData(Uri.fromFile(new File(path)));
				mActivity.sendBroadcast(intent);
				break;
			}
			
			}
		}

	};

	
	
	@Override
	public View initView() {
		// Inflated with no parent, so the base class receives a detached root view that it stores
		// as mRootView.
		View view = mLayoutInflater.inflate(R.layout.main, null);
		return view;
	}
	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	mActivityCreate = true;
    	// Display width in pixels via the deprecated Display.getWidth; later used to size
    	// popular-seller cells.
    	screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
		// The adapters are created before initData so the grid setup and showData calls can attach
		// them; dispatch and getContent later replace some of them.
		hotSubjectAdapter = new HotSubjectAdapter(mActivity);
		servcieItemAdapter = new ServiceItemAdapter(mActivity);
		hotUniversityAdapter = new HotUniversityAdapter(mActivity);
		popularSellerAdapter = new PopularSellerAdapter(mActivity);
    	// initData may also be called again by the base class; its own flags decide whether any
    	// work happens.
    	initData();
    }
	
	@Override
	public void initData() {
		super.initData();
		// Setup runs only once, and only after the activity exists and the fragment is visible.
		// Every other call, whether too early or a repeat, returns right away.
		if (mActivityCreate && (mIsVisibleToUser) && (! mIsInitData)) {
			mIsInitData = true;
		}else{
			return;
		}
	       initBase();
		    mLocationBroadcastName = TAG + "LocateReceiver";
		    
			initControl();
		    // Must run after the root view exists; it makes the scroll view take focus before its
		    // children.
		    disableAutoScrollToBottom();
			// The two phone adapters read mPhoneList, so they must not be asked for a count until
			// showData has filled that list.
			mAdapter = new AdapterPhone(mActivity);
			mAdapterBottom = new AdapterPhoneBottom(mActivity);
			
			// Sets mPullRefreshScrollView, which dispatch and getContent call onRefreshComplete
			// on, so this has to come before dispatch.
			initPullToRefresh();
			
			gridviewSubjectCategory=(GridView) mRootView.findViewById(R.id.GridViewSubjectCategory);
			gridviewHotSubject=(GridView) mRootView.findViewById(R.id.GridViewHotSubject);
			gridviewServiceItem=(GridView) mRootView.findViewById(R.id.GridViewServiceItem);
			gridviewHotUniversity=(GridView) mRootView.findViewById(R.id.GridViewHotUniversity);
			gridviewPopularSeller=(GridView) mRootView.findViewById(R.id.GridViewPopularSeller);
			GridViewjjx=(GridView) mRootView.findViewById(R.id.GridViewjjx);
			hlv_popular_seller=(HorizontalListView) mRootView.findViewById(R.id.hlv_popular_seller);
			ll_popular_seller = (LinearLayout) mRootView.findViewById(R.id.ll_popular_seller);
			ewmIv=(ImageView) mRootView.findViewById(R.id.ewmIv);
			tab_main_more=(TextView) mRootView.findViewById(R.id.tab_main_more);
			
			// 长按二维码
			ewmIv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					getPhoto();
					// Returning false leaves the long press unconsumed, so other long-press
					// handling on the image can still run.
					return false;
				}
			});
			
			// The grid lookups above must come before these, since each handler is attached to a
			// grid field found there.
			setClickHandler();
			setPopularSellerItemClickHandler();
			setHotSubjectItemClickHandler();
			setServiceItemItemClickHandler();
			setHotUniversityItemClickHandler();
			initShareClick();
			initAppointmentSeller();
			initSearchClick();
			initFavoriteSeller();
			initNearbySeller();
			initForeignSeller();
			initSelcectCity();
			// initXueyuanCountClick opens the order list, while the seller count tile (next line)
			// switches tabs in the parent fragment.
			initXueyuanCountClick();
			initSellerCountClick();
			initRegisterAsSellerButton();
			// Last step, because it may render data at once and needs every view and listener
			// wired above.
			dispatch();
			
	}
	/**
	 * Only stores the payload; it takes effect only if set before initData's one-time dispatch
	 * runs.
	 */
	public void refreshData(String data){
		 mInitData=data;
	}

	private void dispatch() {
		// The network path is taken when citySelected() from the base class is false or no payload
		// was handed in. Otherwise the given payload is rendered exactly as a network success
		// would be, including caching it.
		if(!citySelected()||TextUtils.isEmpty(mInitData)){
			 startLocation();
		 }else{
			 hotSubjectAdapter = new HotSubjectAdapter(mActivity);
			 hotUniversityAdapter = new HotUniversityAdapter(mActivity);
			 subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);
			 SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
			 String cityId = settings.getString("cityId", "0");
			 // Marks whether settings still hold the "0" default city, so saveCommonInfo can
			 // replace it with the server-recognised city.
			 mNoCitySelected = cityId.equals("0");
			 
			 View wrapperMain = mRootView.findViewById(R.id.wrapperMain);
			 wrapperMain.setVisibility(View.VISIBLE);
			 hideIndicator();
			 showData(mInitData);
			 //添加缓存
			 DbHelper.addCache(mActivity, "Search", mInitData);

			 mPullRefreshScrollView.onRefreshComplete();
			 setLastUpdateTime();
		 }
	}
	
	@Override
	public void retry() {//加载失败
		getContent(Define.LoadType.Init);
	}
	private void initPullToRefresh() {
		mPullRefreshScrollView = (PullToRefreshScrollView)mRootView.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.getting));
	    mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

	        @Override
	        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
	            getContent(Define.LoadType.PULL_TO_REFRESH);
	        }
	    });
	    
	    mPullRefreshScrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {

	        @Override
	        public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
	        	// Updates the "last updated" text only when the pull reaches the PULL_TO_REFRESH
	        	// state, so the shown time is current while the user pulls.
	        	if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
	        	    mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadbleLastUpdatedTime());
	        	} 
	        }
	    });

	    // mScrollView is the inner ScrollView the pull-to-refresh wrapper manages.
	    mScrollView = mPullRefreshScrollView.getRefreshableView();
	}
	
	private void disableAutoScrollToBottom() {
		PullToRefreshScrollView scrollView = (PullToRefreshScrollView)mRootView.findViewById(R.id.pull_refresh_scrollview);
		// With FOCUS_BEFORE_DESCENDANTS and the container focusable, the scroll view claims focus
		// first. That keeps a grid or list inside from taking focus and scrolling the page to
		// itself after data loads.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);  
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	// A touch moves focus back to the scroll view; returning false lets the touch
		    	// still scroll normally.
		    	v.requestFocusFromTouch();
		        return false;
		    }
		});
	}
	
	private void initControl() {
		mLayoutAppointment = (ViewGroup)mRootView.findViewById(R.id.appointmentsellerbutton);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Tickers and the flicker animation run on timers, so they are paused with the fragment
		// and resumed in onResume.
		if (mFlingTextViewAnnouncement != null) {
			mFlingTextViewAnnouncement.stopNotice();
		}
		
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.stopNotice();
		}
		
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
		
		if (mLayoutAppointment != null) {
			// Helper.startFlick returns the running animation, which is kept so onPause can cancel
			// it.
			mAlphaAnimation = Helper.startFlick(mLayoutAppointment);
		}
	}
	
	private void initAd() {
		// Rebuilds the banner from adList each time showData runs. Playback is stopped first, and
		// the wrapper is hidden when there are no ads.
		View bannerwrapper = mRootView.findViewById(R.id.banner_wrapper);
		mAdBannerView = (AdBannerView) mRootView.findViewById(R.id.page_banner_view);
		mAdBannerView.stopPlay();
		if (adList.size() > 0){
			bannerwrapper.setVisibility(View.VISIBLE);
		}else{
			bannerwrapper.setVisibility(View.GONE);
			return;
		}
		
		//重新显示新的广告
		mAdInfoList.clear();
		for (int i = 0; i < adList.size(); i++) {
			String linkUrl = (String) adList.get(i).get("linkUrl");
			String imageUrl = (String) adList.get(i).get("imageUrl");
			
			AdInfo info = new AdInfo();
			info.setAdvImg(imageUrl);
			info.setAdvLink(linkUrl);
			info.setAdvDesc("");
			mAdInfoList.add(info);
			
			// Drops any cached copy of this image URL so a replaced picture at the same address is
			// fetched again.
			mAdBannerView.clearCache(imageUrl); //清除该图片的缓存
		}
		mAdBannerView.setClickFlag(AD_ONCLICK);
		// init receives the handler and the rebuilt list; taps come back as AD_ONCLICK messages
		// with the index of the entry.
		mAdBannerView.init(mAdHandler, mAdInfoList);

		
	}
	
	
	/**
	 * Despite the name, this starts the home content request, with the initial-load failure
	 * behaviour.
	 */
	protected void startLocation() {
		getContent(Define.LoadType.Init);
	}
	
	
    
    private void initSellerCountClick() {
    	RelativeLayout layoutSellerCount = (RelativeLayout) mRootView.findViewById(R.id.linearLayoutSellerCount);
    	layoutSellerCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Assumes the parent fragment is a MainFragment; the tap switches it to the
				// all-sellers tab instead of opening an activity.
				MainFragment mainFragment = (MainFragment) getParentFragment();
				mainFragment.selectAllSellerTab();
			}
		});
    }

	private void initXueyuanCountClick() {
		RelativeLayout layout = (RelativeLayout)mRootView.findViewById(R.id.xueyuan);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goXueyuanList();
			}
		});
	}
	
	
	private void goSellerList() {
		Intent i = new Intent(mActivity, SellerListActivity.class);
    	startActivity(i);
	}
	
	private void goXueyuanList() {
		Bundle bundle = new Bundle();
		// Passes fromHome as false to the order list screen.
		bundle.putBoolean("fromHome", false);
		Intent i = new Intent(mActivity, OrderListActivity.class);
		i.putExtras(bundle);
    	startActivity(i);
    }
	
	/**
	 * Shows the city name saved in settings, or an empty label when none is stored.
	 */
	private void showCityName() {
		SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		TextView textViewCurrentCityName = (TextView) mRootView.findViewById(R.id.currentCityName);
		textViewCurrentCityName.setText(settings.getString("cityName", ""));
	}
    
	private void initSelcectCity() {
		showCityName();
	    Global.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
	    TextView textViewCurrentCityName = (TextView) mRootView.findViewById(R.id.currentCityName);
	    textViewCurrentCityName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goSelectCity();
			}
		});
	}
	
	protected void goSelectCity() {
		Intent i = new Intent(mActivity, CityListActivity.class);
    	startActivity(i);
	}
	
	protected void initShareClick() {
    	TextView imageShare = (TextView) mRootView.findViewById(R.id.imageShare);
    	imageShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				share();
			}
		});
	}
    
    protected void initSearchClick() {
    	TextView searchIcon = (TextView) mRootView.findViewById(R.id.search);
    	searchIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goSearch();
			}
		});
    	
    	TextView searchFakeIcon = (TextView) mRootView.findViewById(R.id.searchfake);
    	searchFakeIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goSearch();
			}
		});
    }

	protected void goSearch() {
		Intent i = new Intent(mActivity, SearchActivity.class);
    	startActivity(i);
	}
	
	protected void initAppointmentSeller() {
    	LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.appointmentsellerbutton);
    	layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, AppointmentSellerActivity.class);
		    	startActivity(i);
			}
		});
	}

	protected void initNearbySeller() {
		TextView layout = (TextView)mRootView.findViewById(R.id.nearby);
    	layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, SellerListActivity.class);
				Bundle bundle = new Bundle();
				// Opens the seller list sorted by distance, using the code from
				// Define.SellerOrderBy.
				bundle.putInt("orderBy", Define.SellerOrderBy.Distance.getCode());
				i.putExtras(bundle);
		    	startActivity(i);
			}
		});
	}
	/**
	 * Reads each item's "subject" from listAnnouncement into a scrolling ticker that changes every
	 * 4000 ms.
	 */
	protected void initAnnouncement(String resStr) {
			List<String> announcementList = new ArrayList<String>();
			try {
	    		JSONObject json = new JSONObject(resStr);
	    		JSONArray jArr = (JSONArray) json.get("listAnnouncement");
	    		for (int i = 0; i < jArr.length(); i++) {
	    			JSONObject jsonObj = (JSONObject) jArr.opt(i);
	    			announcementList.add(jsonObj.getString("subject"));
	    		}
	       } catch ( JSONException e) {
	    	    e.printStackTrace();
	       }
			
			LinearLayout layoutAnnouncement = (LinearLayout)mRootView.findViewById(R.id.announcement);
			LinearLayout layoutAnnouncementWrapper = (LinearLayout)mRootView.findViewById(R.id.announcementwrapper);
			// Any parse error leaves the list empty, and the whole announcement area is then
			// hidden. A refresh replaces the previous strip and stops its timer.
			if (mFlingTextViewAnnouncement != null) {
				mFlingTextViewAnnouncement.stopNotice();
				layoutAnnouncement.removeView(mFlingTextViewAnnouncement.getView());
			}
			if (announcementList.size() > 0) {
				layoutAnnouncementWrapper.setVisibility(View.VISIBLE);
				mFlingTextViewAnnouncement = new FlingTextView(mActivity, announcementList, 4000);
				layoutAnnouncement.addView(mFlingTextViewAnnouncement.getView());
				mFlingTextViewAnnouncement.startNotice();
			} else {
				layoutAnnouncementWrapper.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Same ticker pattern as initAnnouncement, built from each "buyerComment" in listComment. Any
	 * previous ticker is stopped and removed first, and the area is hidden when no comments parse.
	 */
	protected void initComment(String resStr) {
		List<String> commentList = new ArrayList<String>();
		try {
    		JSONObject json = new JSONObject(resStr);
    		JSONArray jArr = (JSONArray) json.get("listComment");
    		if (jArr != null) {
	    		for (int i = 0; i < jArr.length(); i++) {
	    			JSONObject jsonObj = (JSONObject) jArr.opt(i);
	    			commentList.add(jsonObj.getString("buyerComment"));
	    		}
    		}
       } catch ( JSONException e) {
    	    e.printStackTrace();
       }
		
		
		LinearLayout layoutComment = (LinearLayout)mRootView.findViewById(R.id.comment);
		
		LinearLayout layoutCommentWrapper = (LinearLayout)mRootView.findViewById(R.id.commentwrapper);
		
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.stopNotice();
			layoutComment.removeView(mFlingTextViewComment.getView());
		}
		if (commentList.size() > 0) {
			layoutCommentWrapper.setVisibility(View.VISIBLE);
			
			mFlingTextViewComment = new FlingTextView(mActivity, commentList, 4000);
			layoutComment.addView(mFlingTextViewComment.getView());
			mFlingTextViewComment.startNotice();
		} else {
			layoutCommentWrapper.setVisibility(View.GONE);
		}
	}
	/**
	 * Parses listShow into two parallel lists: mDataShow for the grid cells, and tutorShowBeans
	 * (id plus media type) for the viewer. Both keep the same order, so a grid position also
	 * indexes the bean list.
	 */
	protected void initShow(String resStr) {
		 ShowAdapter mAdapter = new ShowAdapter(mActivity);  
		    mDataShow = new ArrayList<Map<String, Object>>();  
		    tutorShowBeans=new ArrayList<TutorShowBean>();
		    try {
	    		JSONObject json = new JSONObject(resStr);
	    		JSONArray jArr = (JSONArray) json.get("listShow");
	    		for (int i = 0; i < jArr.length(); i++) {
	    			JSONObject jsonObj = (JSONObject) jArr.opt(i);
	    			String id = Helper.checkStringNull(jsonObj.getString("id"));
	    			String description = Helper.checkStringNull(jsonObj.getString("description"));
	    			String publishedOn = Helper.checkStringNull(jsonObj.getString("publishedOn"));
	    			String mediumTypeId = Helper.checkStringNull(jsonObj.getString("mediumTypeId"));
	    			
	    			// mediumTypeId must be numeric text; otherwise parseInt throws
	    			// NumberFormatException, which the JSONException catch below does not handle.
	    			int currentMeduimType = Integer.parseInt(mediumTypeId);
	    			String urlThumbnail = "";
	    			String url = "";
	    			// A thumbnail is read only for photo, audio and video types; any other type
	    			// keeps an empty urlThumbnail.
	    			if (Define.MeduimType.Photo.getCode() == currentMeduimType) {
						urlThumbnail = Helper.checkStringNull(jsonObj.getString("urlThumbnail"));
					} else if (Define.MeduimType.Audio.getCode() == currentMeduimType) {
						urlThumbnail = Helper.checkStringNull(jsonObj.getString("urlThumbnail"));
					} else  if (Define.MeduimType.Vidoe.getCode() == currentMeduimType) {
						urlThumbnail = Helper.checkStringNull(jsonObj.getString("urlThumbnail"));
					}
	    			
	    			url = Helper.checkStringNull(jsonObj.getString("url"));
	    			Map<String, Object> oneRecord = new HashMap<String, Object>();
	    			oneRecord.put("id", id);
	    			oneRecord.put("description", description);
	    			oneRecord.put("publishedOn", publishedOn);
	    			oneRecord.put("mediumTypeId", mediumTypeId);
	    			oneRecord.put("urlThumbnail", urlThumbnail);
	    			oneRecord.put("url", url);
	    			
	    			tutorShowBeans.add(new TutorShowBean(id, Integer.parseInt(mediumTypeId)));
	    			mDataShow.add(oneRecord);
	    		}
			}catch(JSONException e) {
	    	    e.printStackTrace();
			}
		
		mAdapter.mData=mDataShow;
		mAdapter.notifyDataSetChanged();
		// getContent makes a new JjxAdapter before each fetch; a new one is created here only when
		// none exists yet.
		if(jjxAdapter==null){
			 jjxAdapter = new JjxAdapter(mActivity);
		}
		GridViewjjx.setAdapter(jjxAdapter);
		jjxAdapter.jjxList=mDataShow;
		jjxAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetChanged();
		//设置事件监听
		GridViewjjx.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i  =new Intent(mActivity,TutorShowActivity.class);
				Bundle bundle = new Bundle();
				// The whole bean list is sent along with the tapped position, so the viewer can
				// page through every show starting at that item.
				bundle.putSerializable("tutorShowBeans", (Serializable) tutorShowBeans);
				bundle.putString("action", "");
				i.putExtras(bundle);
				i.putExtra("currentItem",position);
				startActivity(i);
			}
		});
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.photo) {
			// Views with the photo id must carry an Integer tag holding their index into
			// tutorShowBeans.
			int index = (Integer)v.getTag();
			Intent i = new Intent(mActivity, TutorShowActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("tutorShowBeans", (Serializable) tutorShowBeans);
			bundle.putString("action", "");
			i.putExtras(bundle);
			i.putExtra("currentItem",index);
			startActivity(i);
		} 
		
	}
	protected void initShowStatically(String resStr) {
	}
	
	
	protected void initForeignSeller() {
		TextView layout = (TextView)mRootView.findViewById(R.id.foreignseller);
		
    	layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, SellerListActivity.class);
				Bundle bundle = new Bundle();
				// Opens the seller list filtered to the foreign-language position and sorted by
				// recent success count, passing the position id as text.
				bundle.putString("positionId", Define.PositionId.ForeignLanguage.getCode() + "");
				bundle.putString("positionName", getResources().getString(R.string.foreignseller));
				bundle.putInt("orderBy", Define.SellerOrderBy.RecentSuccessCount.getCode());
				i.putExtras(bundle);
		    	startActivity(i);
			}
		});
	}
	
	protected void initFavoriteSeller() {
	    TextView layout = (TextView)mRootView.findViewById(R.id.favorite);
    	layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, FavoriteListRecyclerActivity.class);
		    	startActivity(i);
			}
		});
	}
	
	protected void initRegisterAsSellerButton() {
		LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.linearLayoutRegister);
		
		//已登录时不显示注册按钮
		boolean isLogin = Share.getBooleanByKey(mActivity, "logined");
		
		if (! isLogin) {
			layout.setVisibility(View.VISIBLE);
			
			final TextView register = (TextView)mRootView.findViewById(R.id.buttonRegister);
	    	register.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					register();
				}
			});
		} else {
			layout.setVisibility(View.GONE);
			
		}
	}
	
	private void register() {
		  //网页版注册页面
	       Intent  i=new Intent(mActivity,WebWrapperActivity.class);
	       // Registration opens in the in-app web wrapper at the URL from Helper.getRegisterUrl,
	       // not in the native RegisterActivity used by register0.
	       String url=Helper.getRegisterUrl(mActivity);
	       i.putExtra("mUrl", url);
	       i.putExtra("openInnerBrowser", true);
	       startActivity(i);
	}
	
	protected void register0() {
		Intent i = new Intent(mActivity, RegisterActivity.class);
		
		Bundle bundle = new Bundle();
    	i.putExtras(bundle);
    	startActivity(i);
	}

	
	/**
	 * Fetches the home payload for one load type. Success renders it, caches it and ends the
	 * refresh. Failure shows an error for pull actions; on initial load it falls back to the
	 * "Search" cache, or to the retry view when nothing is cached.
	 */
	private void getContent(final Define.LoadType type) {
		 // Fresh adapters before each fetch. showData attaches the new subject category adapter,
		 // and initShow attaches the new show adapter.
		 jjxAdapter = new JjxAdapter(mActivity);
		 subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);
		String url ="%s/http/home";
		 url = String.format(url, super.getHostIp());
		 	
		 //获取选定的城市
		 SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		 String cityId = settings.getString("cityId", "0");
		 // Recomputed on every fetch, so a city chosen since the last load stops saveCommonInfo
		 // from overwriting it.
		 mNoCitySelected = cityId.equals("0");

		 url = super.appendCommonUrlPara(url);
		 
		 String language = super.getLanguageEnv();
		 
		 AsyncHttpClient client = super.initAsyncHttpClient(this.getContext());
		 client.addHeader("Accept-Language", language);  
		 RequestParams params = new RequestParams();
		 params.put("GPSCityName", mGpsCityName);
		 params.put("GpsAddressString", mAddressString);
		 // Requests a show list of page size 5 and all media types.
		 params.put("ShowPageSize", 5);
		 params.put("GetAllMediumType", 1);
		 client.get(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decoded with the platform default charset.
				String resStr = new String(responseBody);
				View wrapperMain = mRootView.findViewById(R.id.wrapperMain);
				 wrapperMain.setVisibility(View.VISIBLE);
				 hideIndicator();
				 showData(resStr);
				 //添加缓存
				 DbHelper.addCache(mActivity, "Search", resStr);
				 mPullRefreshScrollView.onRefreshComplete();
				 setLastUpdateTime();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					if(type == Define.LoadType.PULL_TO_REFRESH){//下拉刷新
						   showErrorTipDialog(R.string.error_network_problem);
									
					}else if(type == Define.LoadType.PULL_TO_LOADMORE){//加载更多
						showErrorTipDialog(R.string.error_network_problem);
					}else{//缓存
						String resStr = DbHelper.getCache(mActivity, "Search");
						if(resStr!=null){
							View wrapperMain = mRootView.findViewById(R.id.wrapperMain);
							 wrapperMain.setVisibility(View.VISIBLE);
							 hideIndicator();
							 showData(resStr);
						}else{
							showErrorWithRetry();
						}
					}
				 // Runs on every failure path, so the pull-to-refresh spinner always stops.
				 mPullRefreshScrollView.onRefreshComplete();
			}
		});
	}
	 
	 /**
	  * Caches only the single latest city as "id,name", for example "5,CityName", replacing any
	  * earlier entry under the same key.
	  */
	 private  void insertOneRecentCity(String cityId, String cityName) {
	        String key = "RecentCityList";
	        String value = "";
	     
	        value += String.format("%s,%s", cityId, cityName);
	        DbHelper.addCache(mActivity, key, value);
	  }
	 
	/**
	 * Throws JSONException if any required key is missing; showData then skips the rest of the
	 * parse. The share fields are stored both in inherited fields and in settings.
	 */
	private void saveCommonInfo(JSONObject json) throws JSONException {
		//1.默认城市(根据定位）
		String cityId = json.getString("autoRecognizedCity");
		String cityName = json.getString("autoRecognizedCityName");
		
		//2.注册地址
		String registerUrl = json.getString("registerUrl");
		
		mShareContent = json.getString("shareContent");
		mShareLogoUrl = json.getString("shareLogoUrl");
		mShareTitle = json.getString("shareTitle");
		mShareTargetUrl = json.getString("shareTargetUrl");
		
		//3.域名
		String domain = json.getString("domain");
		
	    SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
	    // Each setting is written with its own commit, which writes to disk synchronously.
	    settings.edit().putString("registerUrl", registerUrl).commit();
	    settings.edit().putString("shareContent", mShareContent).commit();
	    settings.edit().putString("shareLogo", mShareLogoUrl).commit();
	    settings.edit().putString("shareTitle", mShareTitle).commit();
	    settings.edit().putString("shareTargetUrl", mShareTargetUrl).commit();
	    settings.edit().putString("domain", domain).commit();
		
		// The server-recognised city is saved only when no city was chosen, so a user's own choice
		// is never replaced.
		if (mNoCitySelected) {	
		    settings.edit().putString("cityId", cityId).commit();

		    settings.edit().putString("cityName", cityName).commit();
		    
		 	// 保存访问过的城市
		 	insertOneRecentCity(cityId, cityName);
		 	
		    mNoCitySelected = false;
		}
	}
	
	/**
	 * Builds every section from one home JSON payload. A parse error stops the try block partway,
	 * but the show calls after the catch still run with whatever lists were filled by then.
	 */
	private void showData(String resStr) {
		subjectCategoryList = new ArrayList<HashMap<String,Object>>();
		serviceItemList     = new ArrayList<HashMap<String, Object>>();
		hotSubjectList      = new ArrayList<HashMap<String, Object>>();
		hotUniversityList   = new ArrayList<HashMap<String, Object>>();
		adList              = new ArrayList<HashMap<String, Object>>();
		popularSellerList   = new ArrayList<HashMap<String, Object>>();
		
		try {
			JSONObject json = new JSONObject(resStr);
		    saveCommonInfo(json);

		    String sellerCount = json.getString("sellerCount");
		    String customerPhone = json.getString("customer");
		    sellerCount = Helper.checkStringNull(sellerCount);
		    TextView tvSellerCount = (TextView)mRootView.findViewById(R.id.sellercount);
		    // A count of "0" shows nothing; any other value gets a plus sign, for example "120"
		    // becomes "120+".
		    sellerCount = sellerCount.equals("0") ? "" : sellerCount + "+";
		    tvSellerCount.setText(sellerCount);
			TextView customerphone = (TextView)mRootView.findViewById(R.id.customerphone);
		    JSONArray phones = (JSONArray) json.get("phones");
		    int phonesCount = phones.length();
		    if (phonesCount > 0) {
		    	// Every phone row gets the same customer label; this list feeds both the bottom
		    	// list and the popup list.
		    	mPhoneList = getPhonesByList(customerPhone, phones);         
		    	showPhoneAtBottom();
		    	
	        	// With one number, a tap dials it directly. With several, a tap toggles a popup
	        	// list built by createWindow.
	        	if (1 == phonesCount) {
	        		final String customerphoneNum = Helper.checkStringNull((String) phones.opt(0));
	            	customerphone.setText(getResources().getString(R.string.customerphone));
	            	// An empty single number leaves the label without any click handler.
	            	if (! customerphoneNum.equals("")) 
	            	{
	            		mCallPhoneNumber = customerphoneNum;
	            		customerphone.setOnClickListener(new View.OnClickListener() {
	        				
	        				@Override
	        				public void onClick(View arg0) {
	        					mCallPhoneAction = "android.intent.action.DIAL";
	        					toCall();
	        				}
	        			});
	            	}
	        	} else {
	        		customerphone.setText(R.string.customerphone);
	        		customerphone.setOnClickListener(new View.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(View arg0) {
	    					// Tapping while the popup shows dismisses it; otherwise a new popup is
	    					// created and shown each time.
	    					if (popWindow != null) {
	    						if (popWindow.isShowing()) {
	    							popWindow.dismiss();
	    						} else {
	    							popWindow = createWindow();
	    						}
	    					} else {
	    						popWindow = createWindow();
	    					}
	    				}
	    			});
	            }
			}
		    JSONArray subjectCategories = (JSONArray)json.get("listSubjectCategory");
	    	for(int i = 0; i < subjectCategories.length(); i++) {
	    		JSONObject jsonObj = (JSONObject) subjectCategories.opt(i);
	    		String typeId = jsonObj.getString("typeId");
	    		String typeName = jsonObj.getString("typeName");
	    		 String urlIcon = jsonObj.getString("urlIcon");

		    	HashMap<String, Object> subjectCategory = new HashMap<String, Object>();
		    	subjectCategory.put("ItemCode", typeId);
		    	subjectCategory.put("ItemText", typeName);
		    	subjectCategory.put("urlIcon", urlIcon);   //图标为网址
	    		
	    		subjectCategoryList.add(subjectCategory);
	    	}
		    
			JSONArray serviceItems = (JSONArray)json.get("listServiceItem");
	    	for(int i = 0; i < serviceItems.length(); i++) {
	    		JSONObject jsonObj = (JSONObject) serviceItems.opt(i);
	    		String id = jsonObj.getString("id");
	    		String name = jsonObj.getString("name");
	    		
		    	HashMap<String, Object> serviceItem = new HashMap<String, Object>();
		    	serviceItem.put("ItemCode", id);
		    	serviceItem.put("ItemText", name);
		    	// Every service item, hot subject and hot university row gets the same placeholder
		    	// drawable.
		    	serviceItem.put("ItemImage", R.drawable.searchseller);
		    	serviceItemList.add(serviceItem);
	    	}
		    
			JSONArray hotSubjects = (JSONArray)json.get("listHotSubject");
	    	for(int i = 0; i < hotSubjects.length(); i++) {
	    		JSONObject jsonObj = (JSONObject) hotSubjects.opt(i);
	    		String subjectId = jsonObj.getString("subjectId");
	    		String subjectName = jsonObj.getString("subjectName");
	    		
		    	HashMap<String, Object> hotSubject = new HashMap<String, Object>();
		    	hotSubject.put("ItemCode", subjectId);
		    	hotSubject.put("ItemText", subjectName);
		    	hotSubject.put("ItemImage", R.drawable.searchseller);
		    	hotSubjectList.add(hotSubject);
	    	}
		    
			JSONArray hotUniversities = (JSONArray)json.get("listHotUniversity");
	    	for(int i = 0; i < hotUniversities.length(); i++) {
	    		JSONObject jsonObj = (JSONObject) hotUniversities.opt(i);
	    		String universityId = jsonObj.getString("universityId");
	    		String universityName = jsonObj.getString("universityName");
	    		
		    	HashMap<String, Object> hotUniversity = new HashMap<String, Object>();
		    	hotUniversity.put("ItemCode", universityId);
		    	hotUniversity.put("ItemText", universityName);
		    	hotUniversity.put("ItemImage", R.drawable.searchseller);
		    	hotUniversityList.add(hotUniversity);
	    	}
		    
			JSONArray ads = (JSONArray)json.get("listAd");
	    	for(int i = 0; i < ads.length(); i++) {
	    		JSONObject jsonObj = (JSONObject) ads.opt(i);
	    		String linkUrl = jsonObj.getString("linkUrl");
	    		String imageUrl = jsonObj.getString("imageUrl");
	    		
		    	HashMap<String, Object> ad = new HashMap<String, Object>();
		    	ad.put("linkUrl", linkUrl);
		    	ad.put("imageUrl", imageUrl);
		    	adList.add(ad);
	    	}
	    	
	    	JSONArray popularSellers = (JSONArray)json.get("listPopularSeller");
	    	for (int i = 0; i < popularSellers.length(); i++) {
	    		JSONObject jsonObj = (JSONObject)popularSellers.opt(i);
	    		String publicTitle = jsonObj.getString("publicTitle");
	    		String shortTitle = jsonObj.getString("shortTitle");
	    		String urlThumbnail = jsonObj.getString("urlThumbnail");
	    		String sellerCode = jsonObj.getString("sellerCode");
	    		
	    		HashMap<String , Object> popularSeller = new HashMap<String, Object>();
	    		popularSeller.put("publicTitle", publicTitle);
	    		popularSeller.put("shortTitle", shortTitle);
	    		popularSeller.put("urlThumbnail", urlThumbnail);
	    		popularSeller.put("sellerCode", sellerCode);
	    		popularSellerList.add(popularSeller);
	    	}
	    	// 点击更多，在浏览器中打开展示页面
			final String getShowUrl=json.getString("showUrl");
			tab_main_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Uri uri = Uri.parse(getShowUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}); 
	    	
	    	// 二维码信息
	    	mUrlThumbnailCustomerWeChatQrcode = json.getString("urlThumbnailCustomerWeChatQrcode");
	    	mUrlCustomerWeChatQrcode = json.getString("urlCustomerWeChatQrcode");
	    	mUrlCustomerWeChatQrcodeExt = json.getString("urlCustomerWeChatQrcodeExt");
			// The grid loads only the thumbnail; saveBitmap downloads the full-size QR URL stored
			// on the next-to-last line above.
			new xUtilsImageLoader(mActivity).display(ewmIv, mUrlThumbnailCustomerWeChatQrcode);	
	    	 initRegisterAsSellerButton(); 
	    	 initAnnouncement(resStr);
	    	initComment(resStr);
	    	initShow(resStr);
		}catch ( JSONException e) {
		    e.printStackTrace();
		}

		showSubjectCategory();
		showServiceItem();
		// The service item grid is filled but its module is always hidden afterwards.
		mRootView.findViewById(R.id.moduleservcieitem).setVisibility(View.GONE);
		showHotSubject();
		showHotUniversity();
		showPopularSeller();
		initAd();
		showCityName();
	}
	
	/**
	 * Maps a type id to a drawable named subject_category_<id>, falling back to the default icon.
	 */
	private int getSubjectCategoryIcon(String typeId) {
		int resId = 0;
		String imageName = String.format("subject_category_%s", typeId);
		resId = getImage(imageName);
		return resId;
	}
	
	/**
	 * Looks up a drawable by field name in R.drawable through reflection. For example
	 * "subject_category_3" returns that field's id if it exists, and a blank or unknown name
	 * returns R.drawable.icon.
	 */
	public int getImage(String imageName) {
		 if (imageName == null || (imageName.trim().equals(""))) {
			 return R.drawable.icon;
		 }
		  int resId = 0;
		  try {
			  Field field = R.drawable.class.getDeclaredField(imageName);
			  // The fields are static, so the argument to getInt is ignored.
			  resId=field.getInt(imageName);
			} catch (SecurityException e) {
				resId = R.drawable.icon;
			} catch (NoSuchFieldException e) {
				resId = R.drawable.icon;
			} catch (IllegalArgumentException e) {
				resId = R.drawable.icon;
			} catch (IllegalAccessException e) {
				resId = R.drawable.icon;
			}
		  
		  return resId;
		 }
	
	 private void showSubjectCategory() {


		// The adapter holds a reference to the new list, so setAdapter shows this load's
		// categories.
		subjectCategoryAdapter.subjectCategoryList = subjectCategoryList;
		gridviewSubjectCategory.setAdapter(subjectCategoryAdapter);
	}
	
	private void showServiceItem() {
		// Hot subject and hot university adapters read the fragment fields directly, so only a
		// setAdapter is needed for them; service items are assigned explicitly.
		servcieItemAdapter.serviceItemList = serviceItemList;
		gridviewServiceItem.setAdapter(servcieItemAdapter);
	}
	
	private void showHotSubject() {
		gridviewHotSubject.setAdapter(hotSubjectAdapter);
	}
	
	private void showHotUniversity() {
		gridviewHotUniversity.setAdapter(hotUniversityAdapter);
	}
	
	private void setClickHandler() {
		gridviewSubjectCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Looks up the list live at tap time, so a tap always uses the data from the
				// latest showData.
				String typeId = (String) subjectCategoryList.get(position).get("ItemCode");
				String typeText = (String) subjectCategoryList.get(position).get("ItemText");
				
				Intent i = new Intent(mActivity, SubjectListActivity.class);

		    	Bundle bundle = new Bundle();
		    	bundle.putString("typeId", typeId);
		    	bundle.putString("typeText", typeText);
		    	// Tells the subject list which screen opened it, here with the value 1.
		    	bundle.putInt("fromActivity", 1);
		    	i.putExtras(bundle);
		    	
		    	startActivity(i);
			}
		});
		
	}
	private void setServiceItemItemClickHandler() {
		gridviewServiceItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String id0 = (String) serviceItemList.get(position).get("ItemCode");
				String name = (String) serviceItemList.get(position).get("ItemText");
				
				Intent i = new Intent(mActivity, SellerListActivity.class);

		    	Bundle bundle = new Bundle();
		    	bundle.putString("serviceItemId", id0);
		    	bundle.putString("serviceItemName", name);
		    	i.putExtras(bundle);
		    	
		    	startActivity(i);
		    	
			}
		});
	}
	private void setHotSubjectItemClickHandler() {
		gridviewHotSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String subjectId = (String) hotSubjectList.get(position).get("ItemCode");
				String subjectName = (String) hotSubjectList.get(position).get("ItemText");
				
				Intent i = new Intent(mActivity, SellerListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("subjectId", subjectId);
				bundle.putString("subjectName", subjectName);
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		
	}
	private void setHotUniversityItemClickHandler() {
		gridviewHotUniversity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String universityId = (String) hotUniversityList.get(position).get("ItemCode");
				String universityName = (String) hotUniversityList.get(position).get("ItemText");
				
				Intent i = new Intent(mActivity, SellerListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("universityId", universityId);
				bundle.putString("universityName", universityName);
				i.putExtras(bundle);
				startActivity(i);
			}
		});

	}
	

	
	public class HotSubjectAdapter extends BaseAdapter{   
		private LayoutInflater mInflater; 
	     
		public HotSubjectAdapter(Context context){   
	        this.mInflater = LayoutInflater.from(context);   
	    }   
	    @Override  
	    public int getCount() {   
	        // Reads the outer hotSubjectList on every call, so it reflects whatever list showData
	        // last assigned.
	        return hotSubjectList.size();   
	    }   
	  
	    @Override  
	    public Object getItem(int arg0) {   
	        return arg0;   
	    }   
	  
	    @Override  
	    public long getItemId(int arg0) {   
	        return arg0;   
	    }   
	  
	    @Override  
	    public View getView(int position, View convertView, ViewGroup parent) {   
	        ViewHolderHotSubject holderHotSubject;
	        // Rows are recycled: a new row is inflated only when no convertView is offered, and a
	        // reused row gets its holder back from the tag.
	        if(convertView == null){   
	        	holderHotSubject = new ViewHolderHotSubject();   
	            convertView = mInflater.inflate(R.layout.hotsubjectitem, null); 
	            holderHotSubject.itemname = (TextView)convertView.findViewById(R.id.HotSubjectItemText);   
	   
	            convertView.setTag(holderHotSubject);   
	        }else{   
	        	holderHotSubject = (ViewHolderHotSubject)convertView.getTag();   
	        }   
	   
	     
	        holderHotSubject.itemname.setText((String)hotSubjectList.get(position).get("ItemText"));
	         
	        return convertView;   
	    }   
	}
	
	public class HotUniversityAdapter extends BaseAdapter{   
		private LayoutInflater mInflater;
		/**
		 * Five icons used in turn for university rows.
		 */
		public int[] mImageViewArray = new int[]{
				R.drawable.hot_university1_icon,
				R.drawable.hot_university2_icon,
				R.drawable.hot_university3_icon,
				R.drawable.hot_university4_icon,
				R.drawable.hot_university5_icon
				};
	     
		public HotUniversityAdapter(Context context){   
	        this.mInflater = LayoutInflater.from(context);   
	    }   
	    @Override  
	    public int getCount() {   
	        return hotUniversityList.size();   
	    }   
	  
	    @Override  
	    public Object getItem(int arg0) {   
	        return arg0;   
	    }   
	  
	    @Override  
	    public long getItemId(int arg0) {   
	        return arg0;   
	    }   
	  
	    @Override  
	    public View getView(int position, View convertView, ViewGroup parent) {   
	    	ViewHolderHotUniversity holderHotUniversity;
	        if(convertView == null){   
	        	holderHotUniversity = new ViewHolderHotUniversity();   
	            convertView = mInflater.inflate(R.layout.hotuniversityitem, null); 
	            holderHotUniversity.itemname = (TextView)convertView.findViewById(R.id.HotUniversityItemText);   
	            holderHotUniversity.HotSubjectItemImage= (ImageView)convertView.findViewById(R.id.HotSubjectItemImage);   
	   
	            convertView.setTag(holderHotUniversity);   
	        }else{   
	        	holderHotUniversity= (ViewHolderHotUniversity)convertView.getTag();   
	        }   
	   
	       
	        holderHotUniversity.itemname.setText((String)hotUniversityList.get(position).get("ItemText"));
			// Cycles through the five icons, for example position 7 gives 7 % 5 = 2, the third
			// icon.
			int myPosition=(position%5);
	        holderHotUniversity.HotSubjectItemImage.setImageResource(mImageViewArray[myPosition]);
	         
	        return convertView;   
	    }   
	}  
	
	private void showPhoneAtBottom() {
		ListView listView = (ListView) mRootView.findViewById(R.id.list_bottomphone);
        listView.setAdapter(mAdapterBottom);
        // Fixes the list's height to fit all rows, since a ListView inside the scroll view would
        // not measure its full height by itself.
        Helper.setListViewHeightBasedOnChildren(listView);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// A tap on the bottom list uses the CALL action, unlike the single-number label,
				// which uses DIAL.
				mCallPhoneNumber = (String) mPhoneList.get(pos).get("itemvalue");
				mCallPhoneAction = "android.intent.action.CALL";
				toCall();
			}
		});
	} 
	/**
	 * Builds a new popup each call, anchored below the customer phone label. Row taps, the cancel
	 * button, outside touches and the menu key all dismiss it.
	 */
	public PopupWindow createWindow() {
        final LayoutInflater popInflater = LayoutInflater.from(mActivity);
        final View popView = popInflater.inflate(R.layout.customerphonelist, null);
           
        final PopupWindow pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setContentView(popView);
        // A background drawable is set so the outside-touch and back-key dismissal of PopupWindow
        // work on older platform versions.
        pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setTouchable(true);
        pop.showAsDropDown(mRootView.findViewById(R.id.customerphone), 0, 0);
        pop.setAnimationStyle(R.style.pop_anim);
        
        pop.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Closes the popup on touches outside it; returning false leaves normal touch
				// handling in place.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
		            pop.dismiss();
		        }
		        return false;
			}
		});
        
        ListView phoneList = (ListView) popView.findViewById(R.id.customerphonelist);
        phoneList.setAdapter(mAdapter);
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            public void onItemClick (final AdapterView<?> adapter, final View view, final int position, final long id) {
                // Only acts while the popup is showing: it closes the popup first, then dials the
                // chosen row.
                if(pop.isShowing()) {
                    pop.dismiss();
                    mCallPhoneNumber = (String) mPhoneList.get(position).get("itemvalue");
					mCallPhoneAction = "android.intent.action.CALL";
					toCall();
                }
            }
        });
        
        phoneList.setOnKeyListener(new View.OnKeyListener() {  
            public boolean onKey(final View view, final int keycode, final KeyEvent event) {
                if (keycode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (pop.isShowing()) {
                        pop.dismiss();
                    }
                }
                return false;
            }
        });
        
        Button cancelButton=(Button)popView.findViewById(R.id.cancelphonelist);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
				
			}
		});

        return pop;
	}
	
	 private void openShow(String id, int mediumTypeId) {
	       Intent i;
	       // Picks the viewer activity from the media type code, for example the Photo code opens
	       // ShowPhotoActivity.
	       if (Define.MeduimType.Photo.getCode() == mediumTypeId) {
	    	   i = new Intent(mActivity, ShowPhotoActivity.class);
	       } else if (Define.MeduimType.Audio.getCode() == mediumTypeId) {
	    	   i = new Intent(mActivity, ShowAudioActivity.class);
	       } else if (Define.MeduimType.Vidoe.getCode() == mediumTypeId) {
	    	   i = new Intent(mActivity, ShowVideoActivity.class);
	       } else {
	    	   i = null;
	       }
	       
	       Bundle bundle = new Bundle();
	       bundle.putString("id", id);
	       bundle.putString("action", "");

	       i.putExtras(bundle);

		   startActivity(i);
	   }
	 
		/**
		 * Each share getter returns the server value from saveCommonInfo, or a built-in default
		 * when that value is empty.
		 */
		protected String getShareLogo() {
			return !mShareLogoUrl.equals("") ? mShareLogoUrl : getDefaultShareLogo();
		}
		
		protected String getShareTitle() {
			return !mShareTitle.equals("") ? mShareTitle : "明远学堂";
		}
		
		protected String getShareContent() {
			return !mShareContent.equals("") ? mShareContent :  "小伙伴，你好，有一条需求单信息分享给你。网址是http://www.mingyuan.example";
		}
		
		protected String getShareTargetUrl() {
			return !mShareTargetUrl.equals("") ? mShareTargetUrl :  "http://www.mingyuan.example";
		}

		/**
		 * Returning true claims the search request without starting the system search UI.
		 */
		public boolean onSearchRequested() {
		    return true;
		}
	
	protected void initShowDynamically(String resStr) {
	}
	
	 /**
	  * Opens the save-to-album sheet from the QR long press.
	  */
	 protected void getPhoto() {
			showActionSheet();
			// 设置该页面主题
			mActivity.setTheme(R.style.ActionSheetStyleiOS7);
		}

		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

		}

		/**
		 * The sheet has a single extra button, so any position means "save". Without storage
		 * permission it requests it and stops; onRequestPermissionsResult resumes the save once it
		 * is granted.
		 */
		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int position) {
			// 保存相册
			
			  if (!PermissionUtils.hasSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		            //申请存储空间权限
					PermissionUtils.requestPermissionByFragment(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                    PermissionUtils.mSaveEwmRequestCode);
					return;
		        }  
			
			  saveBitmap();

		}
		/**
		 * 显示动作表单
		 */
		protected void showActionSheet() {
			String saveImageString = getResources().getString(
					R.string.save_to_album);
			String cancelString = getResources().getString(R.string.cancel);
			ActionSheet.createBuilder(mActivity, getFragmentManager())
					.setCancelButtonTitle(cancelString)
					.setOtherButtonTitles(saveImageString)
					.setCancelableOnTouchOutside(true).setListener(this)
					.show();
		}
		 /**
		  * Downloads the full QR image on a background thread, since network I/O is not allowed on
		  * the main thread. The result is reported to mAdHandler as message 85.
		  */
		 private void saveBitmap(){//保存图片到相册
		    	
		        
		        new Thread(){
		            @Override
		            public void run() {
		                try {
		                    String path=mUrlCustomerWeChatQrcode;
		                    URL url = new URL(path);
		                    //下载图片
		                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		                    // A 6-second connect timeout (6 * 1000 ms); read time is not limited
		                    // here.
		                    httpURLConnection.setConnectTimeout(6*1000);
		                    int code = httpURLConnection.getResponseCode();
		                    if (code==HttpURLConnection.HTTP_OK){
		                        InputStream inputStream =  httpURLConnection.getInputStream();
		                        //保存到相册
		                        File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard目录
		                        File path0 = new File(sdCardDir+"/mingyuan");
		                        if (!path0.exists()) {
		                        	path0.mkdirs();
								}
		                        // The file name is a fixed prefix plus the extension from
		                        // urlCustomerWeChatQrcodeExt, so each save overwrites the previous
		                        // file.
		                        File file = new File(path0 ,"mingyuan"+mUrlCustomerWeChatQrcodeExt);
		                        readAsFile(inputStream, file);
		                        //更新相册
		                        Message msg =Message.obtain();
		                        msg.what =85;
		                        msg.obj =file.toString();
		                        mAdHandler.sendMessage(msg);
		                    } else {
		                        // A non-200 status is turned into an exception, which the catch
		                        // below only logs, so no "saved" message is sent.
		                        throw new RuntimeException("请求url失败");
		                    }
		                }catch (Exception e){
		                    e.printStackTrace();
		                }
		            }
		        }.start();
		    }
		    /**
		     * Copies the stream to the file in 1024-byte chunks until read returns -1, then closes
		     * both streams.
		     */
		    public static void readAsFile(InputStream inputStream ,File file)throws Exception{
		        FileOutputStream outputStream = new FileOutputStream(file);
		        byte[] buffer = new byte[1024];
		        int length =0;
		        while ((length=inputStream.read(buffer) )!= -1){
		            outputStream.write(buffer,0,length);
		        }
		        outputStream.close();
		        inputStream.close();
		    }
	 
	private void showPopularSeller() {
		// Removes the previous cells first, so repeated loads do not stack sellers.
		ll_popular_seller.removeAllViews();
		for (int i = 0; i < popularSellerList.size(); i++) {
			View view = View.inflate(mActivity, R.layout.popularselleritem, null);
			ImageView iv = (ImageView) view.findViewById(R.id.ItemImage);
			TextView tv = (TextView) view.findViewById(R.id.ItemText);
			MyLiLinearLayout itemMLLL = (MyLiLinearLayout) view.findViewById(R.id.mll_popular_seller_item);
			// Sizes each cell to about 1.1 times a fifth of the screen, for example a width of
			// 1080 gives (1080 + 108) / 5 = 237 pixels.
			int itemWidth = (screenWidth + screenWidth/10)/5; 
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			itemMLLL.setLayoutParams(lp);
			String shortTitle = (String) popularSellerList.get(i).get("shortTitle");
			String urlThumbnail = (String) popularSellerList.get(i).get("urlThumbnail");
			// An empty thumbnail URL shows a local default picture instead of asking Picasso to
			// load it.
			if (urlThumbnail.equals("")) {
				iv.setImageResource(R.drawable.defaultpicture_male);
			}else {
				Picasso.with(mActivity).load(urlThumbnail).into(iv);
			}
			tv.setText(shortTitle);
			
			// The custom layout reports this index on click, and the listener uses it to look up
			// the seller code.
			itemMLLL.setIndex(i);
			ll_popular_seller.addView(view);
			
			itemMLLL.setOnHorizontalScrollViewItemClickListener(new MyLiLinearLayout.OnHorizontalScrollViewItemClickListener() {
				@Override
				public void onHorizontalScrollViewItemClick(int index) {
					String sellerCode = (String) popularSellerList.get(index).get("sellerCode");
					Intent intent = new Intent(mActivity, SellerDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("sellerCode", sellerCode);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Handles taps on the horizontal list view; the cells built in showPopularSeller go into a
	 * separate layout with their own listeners.
	 */
	private void setPopularSellerItemClickHandler() {
		hlv_popular_seller.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String sellerCode = (String) popularSellerList.get(position).get("sellerCode");
				Intent intent = new Intent(mActivity, SellerDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", sellerCode);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}
	// 内部类
	 public final class ViewHolder {   
	        public TextView itemname;
	    }
	// 内部类
	 public final class CustomerPhoneViewHolder {   
	        public TextView itemname;
	        private View phoneLine;
	        private TextView nameTv;
	    }
	 public final class ViewHolderHotUniversity{   
	        public TextView itemname;
	    	public ImageView  HotSubjectItemImage;   
	    }
	 public final class ViewHolderHotSubject{   
	        public TextView itemname;   
	    }  
	 // 自定绑定数据的匹配器 
	public class AdapterPhone extends BaseAdapter{
		private LayoutInflater mInflater;
		// 构造方法
		public AdapterPhone(Context context) {
			this.mInflater = LayoutInflater.from(context);   
		}
		@Override
		public int getCount() {
			// Reads mPhoneList directly; this adapter is only attached to the popup, after
			// showData has filled that list.
			return mPhoneList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int parentId = parent.getId();
			Log.i(TAG, "parentId:" + String.valueOf(parentId));
			CustomerPhoneViewHolder holder;
			if(convertView == null ) {   
				    holder = new CustomerPhoneViewHolder();   
		            convertView = mInflater.inflate(R.layout.phoneitem, null); 
					holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
					holder.nameTv = (TextView)convertView.findViewById(R.id.nameTv);
					holder.phoneLine = (View)convertView.findViewById(R.id.phoneLine);
		           convertView.setTag(holder);
		       }else{   
		        	holder = (CustomerPhoneViewHolder)convertView.getTag();   
		       }   
			final String number = (String) mPhoneList.get(position).get("itemvalue");
			String customerName = (String) mPhoneList.get(position).get("customer");
			holder.nameTv.setText(customerName);
		    holder.itemname.setText(number);
			return convertView;
		}
		
	}
	// 最后一项不显示分隔线
	public class AdapterPhoneBottom extends BaseAdapter {
		private LayoutInflater mInflater;

		// 构造方法
		public AdapterPhoneBottom(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPhoneList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int parentId = parent.getId();
			Log.i(TAG, "parentId:" + String.valueOf(parentId));
			CustomerPhoneViewHolder holder;
			if (convertView == null) {
				holder = new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem_bottom, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				holder.phoneLine = (View) convertView.findViewById(R.id.phoneLine);
				
				convertView.setTag(holder);
			} else {
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			String customerName = (String) mPhoneList.get(position).get("customer");
			final String number = (String) mPhoneList.get(position).get("itemvalue");
			holder.nameTv.setText(customerName);
			holder.itemname.setText(number);
			// Set both ways because rows are recycled; a reused last-row view would otherwise keep
			// its hidden divider.
			if (position == getCount() - 1) {
				holder.phoneLine.setVisibility(View.GONE);
			}else {
				holder.phoneLine.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

	}
	/**
	 * Turns each phone string into a row map holding "itemvalue" and a shared "customer" name.
	 */
	private List<Map<String, Object>> getPhonesByList(String customerName, JSONArray jArr) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		  
		for (int i = 0; i < jArr.length(); i++) {
			String onePhone = (String) jArr.opt(i);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("itemvalue",  onePhone);
			row.put("customer",  customerName);
			data.add(row);
		}
		
		return data;
	}
	
	 @Override
	  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        // Each request code resumes the action that asked for the permission, or shows a toast
	        // if it was refused.
	        if (requestCode == PermissionUtils.mHomeCallPhoneRequestCode) {
	            // 打电话权限结果
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	toCall();
	            } else {
	                // 拒绝了权限
	                boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, android.Manifest.permission.READ_PHONE_STATE);
	                // When no rationale should be shown (for example "don't ask again" was
	                // chosen), a different tip is shown than for a plain refusal.
	                if (!showRequestPermission) {
	                	Toast.makeText(mActivity, getString(R.string.call_permission_tips), Toast.LENGTH_SHORT).show();
	                } else {
	                	Toast.makeText(mActivity, R.string.refuse_call_permission_tips, Toast.LENGTH_SHORT).show();
					}
	            }
	        } else if (requestCode == PermissionUtils.mSaveEwmRequestCode) {
	            //文件存储空间
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                 saveBitmap();
	            } else {
	                // 拒绝了权限
	                boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
	                if (!showRequestPermission) {
	                	Toast.makeText(mActivity, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
	                } else {
	                	Toast.makeText(mActivity, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
					}
	            }
	        }
	    }
	
	  private void toCall(){//打电话
		  // Dials the number chosen by the most recent phone click.
		  Helper.dial(mCallPhoneNumber);
	    }
	   
	    @Override
		protected void onCityChanged() {
	    }
	
}
