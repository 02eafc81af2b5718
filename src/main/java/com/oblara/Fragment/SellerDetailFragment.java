/*
 * Shows the buyer comments for one seller in a pull-to-refresh list. The first initData call that
 * finds the activity created and the fragment visible binds an adapter and calls getContent, which
 * sends the sellerdetails request with command 2. A response whose resultId is "0" goes to
 * showData, which turns each comment into a map row for the adapter, and is then cached under the
 * seller id. If the network request fails, the cached response for that id is shown instead, or a
 * retry prompt appears whose retry() calls getContent again.
 */
package com.oblara.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Activity.R;
import com.oblara.Adapter.SellerDetailAdapter;
import com.oblara.base.BaseFragment;
import com.oblara.common.Helper;
import com.oblara.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerDetailFragment extends BaseFragment {

    private String TAG = "SellerDetailFragment";
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    private SellerDetailAdapter sellerDetailAdapter;
    /**
     * Rows for the adapter, each holding the keys subjectName, blockName, comment and matchTime;
     * showData only appends to this list.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

    /**
     * Set in onActivityCreated and checked with the inherited mIsVisibleToUser, so setup waits
     * until the root view exists and the page is visible.
     */
    private boolean mActivityCreate;
    /**
     * Latches after the first setup, so later initData calls do not build a second adapter or send
     * another request.
     */
    private boolean mIsInitData;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.sellerdetailshistory,null);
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
        if (mActivityCreate && mIsVisibleToUser && !mIsInitData){
            mIsInitData = true;
            // Must run before setAdapter, because it assigns mActualListView.
            initPullToRefresh();
            sellerDetailAdapter = new SellerDetailAdapter(getActivity());
            mActualListView.setAdapter(sellerDetailAdapter);
            getContent();
        }
    }


    @Override
    protected void retry() {
        // Only re-requests; the adapter from initData is reused, so retry assumes initData has
        // already run.
        super.retry();
        getContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListViewHistory);
        mActualListView = mPullRefreshListView.getRefreshableView();
    }

    /**
     * Reads "listComment" as a string first: org.json renders a JSON null as "null", and in that
     * case the array cast is skipped. A missing key or a bad element throws JSONException, which
     * ends parsing early.
     */
    protected void showData(String jsonString){
        try {
            JSONObject all = new JSONObject(jsonString);

            String listSize =  all.getString("listComment");
            if(listSize!=null && listSize.equals("null") == false){

                JSONArray arry =  (JSONArray) all.get("listComment");
                int nsize = arry.length();
                for(int i=0;i< nsize;++i){
                    JSONObject objects = (JSONObject) arry.opt(i);
                    Helper.checkStringNull(objects.getString("id"));
                    String subjectName = Helper.checkStringNull(objects.getString("subjectName"));
                    String blockName = Helper.checkStringNull(objects.getString("blockName"));
                    String buyerComment = Helper.checkStringNull(objects.getString("buyerComment"));
                    String matchTime = Helper.checkStringNull(objects.getString("createdOn"));

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("subjectName",subjectName );
                    map.put("blockName", blockName);
                    map.put("comment", buyerComment);
                    map.put("matchTime", matchTime);
                    // Rows are appended, so each call adds to whatever mData already holds.
                    mData.add(map);
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch as well, so rows parsed before a JSONException are still handed to
        // the adapter.
        sellerDetailAdapter.updateDatas(mData);
    }

    protected void getContent() {
        Log.v("GGGG", "111111111");
        // Without an arguments bundle no request is made.
        Bundle bundle = getArguments();
        if (bundle != null) {
            final String sellerId = bundle.getString("sellerId");

            // With host H and sellerId 42 the base URL is H/http/sellerdetails?sellerCode=42,
            // before the common parameters are appended.
            String url = super.appendCommonUrlPara(String.format("%s/http/sellerdetails?sellerCode=%s",super.getHostIp(),sellerId));

            AsyncHttpClient client = super.initAsyncHttpClient(getContext());
            super.addLanguageParameter(client);
            RequestParams params = new RequestParams();
            super.addAuthPara(params);
            params.put("GetAllMediumType", 1);
            // Same endpoint that SellerDetailsMainFragment calls with command 1.
            params.put("command", 2);

            client.get(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    // The callback can arrive after the fragment has detached; without an activity
                    // there is no context for the views or the cache.
                    if (getActivity() == null) {
                        return;
                    }

                    mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.VISIBLE);
                    hideIndicator();

                    String responseStr = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(responseStr);
                        String resultId = jo.getString("resultId");
                        // Only resultId "0" is displayed and cached, and caching happens after
                        // showData, so only responses that passed this check are stored.
                        if("0".equals(resultId)) {
                            showData(responseStr);
                            DbHelper.addCache(getActivity(),sellerId,responseStr);
                        } else {
                            String resultDesc = jo.getString("resultDesc");
                            showTip(resultDesc);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON hides the list and offers a retry instead of
                        // showing partial data.
                        mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.GONE);
                        showLoding();
                        showErrorWithRetry();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    if (getActivity() == null) {
                        return;
                    }
                    // On any failure status, the last successful response stored under this
                    // sellerId is parsed as if it were fresh.
                    String cache = DbHelper.getCache(getActivity(), sellerId);
                    if (cache != null){
                        mRootView.findViewById(R.id.ll_lListViewHistory).setVisibility(View.VISIBLE);
                        hideIndicator();
                        showData(cache);
                    }else{
                       showErrorWithRetry();
                    }

                }
            });
        }
    }


}
