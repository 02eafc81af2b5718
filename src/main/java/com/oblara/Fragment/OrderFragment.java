/*
 * Fetches the order list from the server once the host activity exists and the fragment is
 * visible, then builds a tab strip whose tabs come from the response's navigation items. initView
 * inflates the layout, and onActivityCreated (through initData) and retry both lead to getContent.
 * On success, getContent passes the raw JSON to showData, caches it and records the update time.
 * showData turns the navigation items into tabItems and hands both that list and the whole JSON to
 * OrderFragmentAdapter. The mActivityCreate and mIsInitData flags keep view lookup and the first
 * request until the root view exists, and initData repeats them only when the city changed.
 */
package com.oblara.Fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.oblara.Activity.R;
import com.oblara.base.BaseFragment;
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

public class OrderFragment   extends BaseFragment {
    private String TAG = "HomeFragment";
    private boolean mIsInitData;
    private boolean mActivityCreate;
    private DrawerLayout drawerLayout;
    private List<Map<String, Object>> mData;
    private ScrollIndicatorView vpItems;
    private ViewPager viewPager;
    private OrderFragmentAdapter orderFragmentAdapter;
    private IndicatorViewPager indicatorViewPager;
    private ArrayList<HashMap<String, Object>> tabItems;
    /**
     * Loaded from the "showonlymy" preference in initCondition and sent as showonlymy=1 or 0 on
     * every request.
     */
    private boolean mShowOnlyMy = false;
    private boolean mManualCheckOnlyShowMy = true;
    private boolean mCanOnlyShowMy = false;
    private String mSubjectFilledDesc = "";
    protected static final int REQUEST_CODE_LOGIN_1 = 111;
    /**
     * Set by showData to the number of navigation items; totalCount and newRecordCount come from
     * the response's recordCount and newRecordCount.
     */
    int currItemCount = 0;
    int totalCount = 0;
    int newRecordCount = 0;
    /**
     * One needLogin flag is appended per navigation item, in response order, each time showData
     * runs.
     */
    private ArrayList<Boolean> isLogin = new ArrayList<>();


    @Override
    public View initView() {
        mData = new ArrayList<>();
        // Reads the preference before any request, so the first URL already carries the stored
        // showonlymy value.
        initCondition();
        View view = mLayoutInflater.inflate(R.layout.fragment_order_list, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before initData, whose guard blocks the request and the mRootView lookups
        // until the activity exists.
        mActivityCreate = true;
        initData();
    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {
        super.initData();

        boolean isCityChanged = super.ifCityChanged();

        //activity未创建时不触发查询
        if (mActivityCreate && mIsVisibleToUser && (!mIsInitData || isCityChanged)) {
            mIsInitData = true;
            mLocationBroadcastName = TAG + "LocateReceiver";

            vpItems = (ScrollIndicatorView) mRootView.findViewById(R.id
                    .singleTab_scrollIndicatorView);
            viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);


            // Selected tab text is blue at size 15.6, unselected text grey at 12, with colour and
            // size blended while paging.
            vpItems.setOnTransitionListener(new OnTransitionTextListener()
                    .setColor(0xFF2292D1, 0xFF888888)
                    //颜色渐变
                    .setSize(15.599999F, 12));  //文字变大
            //设置滚动Bar
            vpItems.setScrollBar(new ColorBar(getActivity(), 0xFF2292D1, 4));

            getContent(Define.LoadType.Init);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * 初始化查询条件
     */
    private void initCondition() {
        mShowOnlyMy = Share.getBooleanByKey(getActivity(), "showonlymy");
    }

    @Override
    public void retry() {
        // Retries as Init, so rows are cleared and page 1 is requested again.
        getContent(Define.LoadType.Init);
    }


    private void getContent(final Define.LoadType type) {

        if (Define.LoadType.Init == type) {
            // Only a full load discards earlier rows; refresh and load-more keep them.
            mData.clear();
        }

        String minOrderId;
        minOrderId = Helper.getMinOrderId(getActivity());

        //上拉加载更多时
        if (Define.LoadType.PULL_TO_LOADMORE == type) {
            //minId置空
            minOrderId = "0";

        }

        // Init and refresh reset both the local page and the field to 1; load-more reuses the
        // field's value unchanged.
        int currPageIndex = 1;//当前页码
        if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
            currPageIndex = 1;
            this.currPageIndex = 1;
        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
            currPageIndex = this.currPageIndex;
        }


        // Example: Init with the preference off yields orderby=3, page=1, the Helper minId and
        // showonlymy=0.
        String path = String.format("%s/http/orderlist?orderby=%d&page=%d&minId=%s&showonlymy=%s", super.getHostIp(), 3, currPageIndex, minOrderId, mShowOnlyMy ? "1" : "0");
        path = super.appendCommonUrlPara(path);
        AsyncHttpClient client = super.initAsyncHttpClient(getContext());
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        client.get(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Both wrappers are revealed only after a successful response and stay as they
                // were on failure.
                mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);   //加载成功之后显示
                mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);   //加载成功之后显示

                final String json = new String(bytes);
                hideIndicator();
                // The body is cached under "OrderList" even when parsing fails, because showData
                // handles JSONException itself.
                showData(json);
                //缓存首页的数据
                DbHelper.addCache(mActivity, "OrderList", json);
                setLastUpdateTime();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Refresh and load-more failures show a plain dialog; Init, which retry also uses,
                // shows the error with a retry option.
                if (Define.LoadType.PULL_TO_REFRESH == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else {
                    //当加载失败时，显示带"重试"的错误提示
                    showErrorWithRetry();
                }
            }

        });
    }

    private void showData(String json) {

        // Replaced on every call, so tabs always mirror the latest response.
        tabItems = new ArrayList<HashMap<String, Object>>();
        try {

            JSONObject jsonObject = new JSONObject(json);
            // get throws JSONException when a key is missing, so a response without
            // sellerDataStatus or listNavItem stops here before any adapter is built.
            JSONObject sellerDataStatus = (JSONObject) jsonObject.get("sellerDataStatus");
            JSONArray listNavItem = (JSONArray) jsonObject.get("listNavItem");
            for (int i = 0; i < listNavItem.length(); i++) {
                JSONObject navItem = (JSONObject) listNavItem.opt(i);
                String name = navItem.getString("name");
                String query = navItem.getString("query");
                boolean needLogin = navItem.getBoolean("needLogin");
                HashMap<String, Object> temphash = new HashMap<>();
                temphash.put("name", name);
                temphash.put("query", query);
                temphash.put("needLogin",needLogin);
                tabItems.add(temphash);
                isLogin.add(needLogin);
            }


            // Home data must be set before the adapter is attached, so the first page receives the
            // JSON when it is created.
            orderFragmentAdapter = new OrderFragmentAdapter(getChildFragmentManager());
            orderFragmentAdapter.setHomeData(json);

            indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
            indicatorViewPager.setAdapter(orderFragmentAdapter);
            // Passing the tabs after setAdapter triggers notifyDataSetChanged, which builds the
            // tab views and pages.
            orderFragmentAdapter.updateFragmentPage(tabItems);

            // Both counts arrive as strings; a non-numeric value raises NumberFormatException,
            // which passes through the JSONException catch below.
            totalCount = Integer.parseInt(jsonObject.getString("recordCount"));
            newRecordCount = Integer.parseInt(jsonObject.getString("newRecordCount"));
            // Shows the first tab without animation.
            indicatorViewPager.setCurrentItem(0, false);
            currItemCount = listNavItem.length();

        } catch (JSONException e) {
            // Parse errors are only printed; views keep whatever state they had.
            e.printStackTrace();
        }

    }

    @Override
    protected void onCityChanged() {

    }


}
