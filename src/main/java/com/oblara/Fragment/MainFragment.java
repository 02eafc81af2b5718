/*
 * Hosts the main tabbed screen: once visible, it requests the home data, stores share and domain
 * settings from the response, and builds a scrolling tab strip over a view pager. The tab list is
 * rebuilt from each response as the home tab, an all-sellers tab, one tab per hot subject and per
 * hot university, and a foreign-language tab. That list goes to a fresh CommonFragmentAdapter
 * together with the raw JSON for the home page. The current city comes from the SETTINGInfos
 * preferences; when none is stored, the city named in the response is saved and added to the
 * recent-city cache. A city change, a retry and startLocation all reload with LoadType.Init.
 */
package com.oblara.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.oblara.Activity.CityListActivity;
import com.oblara.Activity.R;
import com.oblara.Activity.SearchActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements View.OnClickListener {
	private ScrollIndicatorView vpItems;  
	private ViewPager viewPager;
	private IndicatorViewPager indicatorViewPager;
	private List<String> tabTitles;
	private CommonFragmentAdapter commonFragmentAdapter;
	private String TAG = "HomeFragment";
	private ArrayList<HashMap<String, Object>> tabItems;
	private boolean mActivityCreate;
	private boolean mIsInitData;
	/**
	 * True while the stored cityId is the "0" default; getContent sets it, and saveCommonInfo
	 * clears it once it has adopted the city from the response.
	 */
	private boolean mNoCitySelected = false;
	private String mGpsCityName = "";
	private String mAddressString = "";

    @Override
    public View initView() {
        View view = mLayoutInflater.inflate(R.layout.main_new, null);
        return view;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}
	@Override
	public void initData() {
		super.initData();
		
		// Setup runs at most once, and only after the activity exists and the page is visible.
		// With TAG "HomeFragment", the broadcast name becomes "HomeFragmentLocateReceiver".
		if(mActivityCreate && mIsVisibleToUser && !mIsInitData ){
			mIsInitData = true;
			mLocationBroadcastName = TAG + "LocateReceiver";
			vpItems = (ScrollIndicatorView) mRootView.findViewById(R.id.singleTab_scrollIndicatorView);
			viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);
			// Selected tab text is blue at size 15.6 and unselected text gray at 12; the bar under
			// the selected tab is the same blue, 4 thick.
			vpItems.setOnTransitionListener(new OnTransitionTextListener().setColor(0xff2292d1, Color.GRAY)
					.setSize(15.599999f, 12));
			vpItems.setScrollBar(new ColorBar(getActivity(), 0xff2292d1, 4));
			if(citySelected()) {
				getContent(Define.LoadType.Init);
			}else {
				getContent(Define.LoadType.Init);
			}
			showCityName();
			initShareClick();
			initSearchClick();
			initSelcectCity();
		}
	}
	
	public void selectAllSellerTab(){	
		// Index 1 is the all-sellers tab in the order showData builds, with home at 0.
		viewPager.setCurrentItem(1);	
	}
    @Override
    public void onResume() {
			super.onResume();
    }
	@Override
	protected void onCityChanged() {
		// A reload happens only on an initialized, visible page: it refreshes the city label and
		// its listener, shows a progress view that either request callback dismisses, and moves
		// straight to the home tab.
		if(mActivityCreate && mIsVisibleToUser && mIsInitData ) {
			String str = "5";
			Log.e("fansiyu",str);
			Log.v(TAG,"city changed detected");
			initSelcectCity();
			showProgress(getResources().getString(R.string.refresh));
			getContent(Define.LoadType.Init);
			viewPager.setCurrentItem(0);
		} else {
			//Need a better way to handle the case.
			localLastTimeCityChanged = null;
		}
	}
	
	private void initSelcectCity() {
		showCityName();
		TextView currentCityName = (TextView) mRootView.findViewById(R.id.currentCityName);
		currentCityName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goSelectCity();
			}
		});
	}
	
	protected void goSelectCity(){
		Intent intent = new Intent(mActivity, CityListActivity.class);
		startActivity(intent);	
	}
	
    private void showCityName() {
    	// With no stored cityName, the label is empty.
    	SharedPreferences sp=mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE); 
    	TextView currentCityName = (TextView) mRootView.findViewById(R.id.currentCityName);
    	currentCityName.setText(sp.getString("cityName", ""));
    }
    
	protected void initShareClick(){
		TextView imageShare = (TextView) mRootView.findViewById(R.id.imageShare);
		imageShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();			
			}
		});		
	}
	
	protected void initSearchClick(){
		LinearLayout llSearchView = (LinearLayout) mRootView.findViewById(R.id.llSearchView);
				llSearchView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								SearchActivity.class);
						startActivity(intent);
					}
				});
	}
	
	@Override
	public void retry(){
		getContent(Define.LoadType.Init);
	}
	protected void startLocation() {
		getContent(Define.LoadType.Init);
	}	
	
	
	/**
	 * loadType decides only how a failure is reported: refresh and load-more show a dialog, and
	 * Init or any other type shows the retry view.
	 */
	private void getContent(final Define.LoadType loadType)
    {
        String url = String.format("%s/http/home",super.getHostIp()) ;            
        SharedPreferences sp=mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE); 
        String cityId = sp.getString("cityId", "0");
        // Recomputed for every request, so saveCommonInfo knows whether to adopt the city from the
        // response.
        mNoCitySelected = cityId.equals("0");
        url = super.appendCommonUrlPara(url);
        String languageEnv = super.getLanguageEnv();
        AsyncHttpClient client = super.initAsyncHttpClient(getContext());
        client.addHeader("Accept-Language", languageEnv);       

        // Asks for 5 items per show page, 10 popular sellers and all medium types; the GPS city
        // and address go out as the fields currently hold them, empty by default.
        RequestParams params = new RequestParams();
        params.put("GPSCityName", mGpsCityName);
        params.put("GpsAddressString", mAddressString);
        params.put("ShowPageSize", 5);
        params.put("PopularSellerCount", 10);
        params.put("GetAllMediumType", 1);        
        Log.i("ttt", "getContent Main"+url);
        client.get(url, params,new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                    	// The progress view is dismissed and the wrapper shown before parsing. The
                    	// raw response is cached under "Search" by showData only once it parses.
                    	dismissProgress();
                    	mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
                        String jsonS ="";
                        jsonS = new String(responseBody);
                        hideIndicator();
                    	showData(jsonS);

                		// showData catches its own parse errors, so the update time is recorded
                		// even when the response did not parse.
                		setLastUpdateTime();
                    }
                    
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                    Throwable error) {

                    	dismissProgress();
						if(Define.LoadType.PULL_TO_REFRESH==loadType){
							showErrorTipDialog(R.string.error_network_problem);
						}
						else if(Define.LoadType.PULL_TO_LOADMORE==loadType){
							showErrorTipDialog(R.string.error_network_problem);
						}
						else{
							showErrorWithRetry();
						}
                    }
            });
    }

	private void insertOneRecentCity(String cityIdString, String cityNameString){

		String newCityString = "";
		// For city id "12" and name "Springfield" the cached entry is "12,Springfield".
		newCityString += String.format("%s,%s", cityIdString, cityNameString);
		
		DbHelper.addCache(mActivity, "RecentCityList", newCityString);

	}
	/**
	 * Every key is read before any preference is written, so a missing key throws to showData with
	 * no preference changed, although share fields read before that key are already set on the
	 * fragment.
	 */
	private void saveCommonInfo(JSONObject jObject) throws JSONException {
		String cityIdString = jObject.getString("autoRecognizedCity");
		String cityName = jObject.getString("autoRecognizedCityName");
		String registerUrl = jObject.getString("registerUrl");
        String shareContent = jObject.getString("shareContent");
        mShareContent = shareContent;
        String shareLogoUrl = jObject.getString("shareLogoUrl");
        mShareLogoUrl = shareLogoUrl;
        String shareTitle = jObject.getString("shareTitle");
        mShareTitle = shareTitle;
        String sharePageUrl = jObject.getString("shareTargetUrl");
		mShareTargetUrl = sharePageUrl;
		String domain = jObject.getString("domain");
		SharedPreferences sp = mActivity.getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE);
		// Each value is committed as its own synchronous write; the logo URL is stored under
		// shareLogo, not shareLogoUrl.
		sp.edit().putString("registerUrl",registerUrl).commit();
		sp.edit().putString("shareContent",shareContent).commit();
		sp.edit().putString("shareLogo",shareLogoUrl).commit();
		sp.edit().putString("shareTitle",shareTitle).commit();
		sp.edit().putString("shareTargetUrl",sharePageUrl).commit();
		sp.edit().putString("domain",domain).commit();
		
		// The city from the response is taken only when no city was stored; clearing the flag
		// stops it from being taken again until getContent next finds cityId "0".
		if(mNoCitySelected) {
			sp.edit().putString("cityId",cityIdString).commit();
			sp.edit().putString("cityName",cityName).commit();
			insertOneRecentCity(cityIdString, cityName);					
			mNoCitySelected = false;
		}
	}	
	private void showData(String json){
			// Fresh lists for every response, so tabs from an earlier response do not linger.
			tabItems = new ArrayList<HashMap<String, Object>>();
	        tabTitles = new ArrayList<String>();
	        try {	
	                JSONObject jObject = new JSONObject(json);
	                saveCommonInfo(jObject);

			        // Tab order and types: home ("-1", type 1), all sellers ("0", type 6), hot
			        // subjects (type 2), hot universities (type 3), then foreign language (type
			        // 5); CommonFragmentAdapter turns "-1" into the home page and every other code
			        // into a seller list.
			        HashMap<String, Object> tabItemMain = new HashMap<String, Object>();  
			        tabItemMain.put("ItemCode", "-1");
			        tabItemMain.put("ItemText", mActivity.getResources().getString(R.string.tab_main_home));
			        tabItemMain.put("ItemType", 1);  
			        tabItems.add(tabItemMain);
			        tabTitles.add(mActivity.getResources().getString(R.string.tab_main_home));
		        
			        HashMap<String, Object> tabItemAllSeller = new HashMap<String, Object>();  
			        tabItemAllSeller.put("ItemCode", "0");
			        tabItemAllSeller.put("ItemText", mActivity.getResources().getString(R.string.all_seller));
			        tabItemAllSeller.put("ItemType", 6);  
			        tabItems.add(tabItemAllSeller);
			        tabTitles.add(mActivity.getResources().getString(R.string.all_seller));
			        
			        // Both arrays must be present, or the parse error path hides the main wrapper;
			        // with 3 subjects and 2 universities the pager gets 2 + 3 + 2 + 1 = 8 tabs.
			        JSONArray listHotSubject =  (JSONArray)jObject.get("listHotSubject");
			        JSONArray listHotUniversity =  (JSONArray)jObject.get("listHotUniversity");	
			        for (int i = 0; i < listHotSubject.length(); i++) {
			        	JSONObject oneSubject = (JSONObject)listHotSubject.opt(i);
			        	String ItemCode = oneSubject.getString("subjectId");
			        	String ItemText = oneSubject.getString("subjectName");
				        HashMap<String, Object> tabItem1 = new HashMap<String, Object>();  
				        tabItem1.put("ItemCode", ItemCode);
				        tabItem1.put("ItemText", ItemText);
				        tabItem1.put("ItemType", 2);  
			            tabItems.add(tabItem1);
			            tabTitles.add(ItemText);
					}   
			        
			        for (int i = 0; i < listHotUniversity.length(); i++) {
			        	JSONObject onePosition = (JSONObject)listHotUniversity.opt(i);
			        	String ItemCode = onePosition.getString("universityId");
			        	String ItemText = onePosition.getString("universityName");
				        HashMap<String, Object> tabItem1 = new HashMap<String, Object>();  
				        tabItem1.put("ItemCode", ItemCode);
				        tabItem1.put("ItemText", ItemText);
				        tabItem1.put("ItemType", 3);  
				        tabItems.add(tabItem1);
				        tabTitles.add(ItemText);
					}   
			        
			        HashMap<String, Object> tabItem1 = new HashMap<String, Object>();  
			        tabItem1.put("ItemCode", "" + Define.PositionId.ForeignLanguage.getCode());
			        tabItem1.put("ItemText", mActivity.getResources().getString(R.string.foreignseller));
			        tabItem1.put("ItemType", 5);  
			        tabItems.add(tabItem1);
			        tabTitles.add(mActivity.getResources().getString(R.string.foreignseller));
	                
	    		    // A new adapter and IndicatorViewPager are built for every response, on the
	    		    // child fragment manager so that the pages belong to this fragment;
	    		    // setHomeData comes before updateFragmentPage so the JSON is in place before
	    		    // any page is requested.
	    		    commonFragmentAdapter = new CommonFragmentAdapter(getChildFragmentManager());
	    		    commonFragmentAdapter.setHomeData(json);
	    	        indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
	    	        indicatorViewPager.setAdapter(commonFragmentAdapter);
	    	        commonFragmentAdapter.updateFragmentPage(tabItems);
	    	        // The label is refreshed here because saveCommonInfo may just have stored the
	    	        // city from the response.
	    	        showCityName();

	    	        //Cache to DB
	    	        DbHelper.addCache(mActivity, "Search", json);
	                
	        } catch (JSONException e) {     
	                e.printStackTrace();
	                // A malformed response hides the main content and shows the loading and retry
	                // views; retry runs getContent again with LoadType.Init.
	                mRootView.findViewById(R.id.wrapperMain).setVisibility(View.GONE);
	                showLoding();
	                showErrorWithRetry();
	        }
	}


}
