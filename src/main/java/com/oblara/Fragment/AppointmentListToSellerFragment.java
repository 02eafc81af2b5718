/*
 * Shows a paged list of appointments for sellers, filtered by a status id, in a pull-to-refresh
 * list. Loading is lazy: initData does its one-time setup and first request only after the
 * activity exists and the fragment is visible. getContent sends a GET with command, page and
 * StatusId, and onSuccess caches the raw reply and passes it to showData. showData parses the
 * reply into maps in mData, rebinds the adapter and turns pull-up loading off once every record is
 * held. The adapter binds each map to a row and wires buttons to the make-order page, seller
 * details and dialling, with the number to dial kept in mCallPhoneNumber.
 */
package com.oblara.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.oblara.Activity.Security;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.Activity.WebWrapperActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Helper;
import com.oblara.common.Share;
import com.oblara.db.DbHelper;
import com.oblara.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentListToSellerFragment extends BaseFragment {
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    private MyAdapter adapter;
    private MyApplication app;
    /**
     * One map per row, keyed threadId, sellerCode, sellerName, createdOn, mobile, phone, contact,
     * message, terminateType and terminateTypeId; the adapter reads it directly, and it is null
     * until initData runs.
     */
    private List<Map<String, Object>> mData;
    /**
     * Set once so later visibility changes only refresh the title instead of building the list and
     * loading again.
     */
    private boolean mIsInitData;
    private boolean mActivityCreated;
    private String username;
    private String password;
    /**
     * Sent as the StatusId request parameter, so it must be set before the first load.
     */
    private int mStatusId;
    /**
     * Server totalCount from the latest good reply; used in the title and to decide whether more
     * pages remain.
     */
    private int mTotalCount;

    @Override
    public View initView() {
        View view = mLayoutInflater.inflate(R.layout.appointment_list_to_seller_fragment_view, null);
        return view;
    }

    /**
     * Call before the fragment first becomes visible, because the first request reads this value.
     */
    public void setStatusId(int StatusId) {
        mStatusId = StatusId;
    }

    /**
     * This hint can arrive before or after onActivityCreated; initData checks both flags, so the
     * first load happens in whichever callback comes second.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mIsVisibleToUser = true;
            if (mIsInitData) {
                showTotalCount();
            } else {
                initData();
            }
        } else {
            mIsVisibleToUser = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreated = true;
        initData();
    }

    /**
     * Order matters: initPullToRefresh needs mRootView, and the adapter and mData must exist
     * before getContent, because its callback writes to them.
     */
    @Override
    public void initData() {
        super.initData();
        if (mActivityCreated && mIsVisibleToUser) {
            if (!mIsInitData) {
                mIsInitData = true;
                initPullToRefresh();
                super.initGesture();
                app = MyApplication.getInstance();
                adapter = new MyAdapter(mActivity);
                mData = new ArrayList<>();
                getContent(LoadType.Init);
            }
        }
    }

    /**
     * Mode.BOTH turns pull-up load-more back on after showData may have limited the list to
     * pull-down only.
     */
    private void enablePullFromEnd() {
        mPullRefreshListView.setMode(Mode.BOTH);
    }

    private void disablePullFromEnd() {
        mPullRefreshListView.setMode(Mode.PULL_FROM_START);

    }

    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);
        // 查询control
        mActualListView = mPullRefreshListView.getRefreshableView();
        // Pull-down reloads page 1 and re-enables pull-up; pull-up asks for currPageIndex, the
        // next page not yet loaded.
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getContent(LoadType.PULL_TO_REFRESH);
                enablePullFromEnd();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getContent(LoadType.PULL_TO_LOADMORE);
            }
        });
        // Update the loading labels while pulling
        mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode mode) {
                // The last-update label is refreshed only while the list is in the pull-to-refresh
                // state.
                if (state == State.PULL_TO_REFRESH) {
                    // 设置最后更新时间
                    String label = getReadbleLastUpdatedTime();
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                }
                if (Mode.PULL_FROM_END == mode) {
                    String label = getResources().getString(R.string.pulluptorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
                } else if (Mode.PULL_FROM_START == mode) {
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
     * Picks the page number: 1 for refresh and initial load, currPageIndex for load-more.
     */
    private void getContent(final LoadType type) {
        int pageIndex;
        if (LoadType.PULL_TO_REFRESH == type) {
            pageIndex = 1;
        } else if (LoadType.PULL_TO_LOADMORE == type) {
            pageIndex = currPageIndex;
        } else // Init
        {
            pageIndex = 1;
        }
        // Stored credentials are read again on each request, so a new login takes effect on the
        // next load.
        username = Share.getStringByKey(mActivity, "username");
        String tmp = Share.getStringByKey(mActivity, "password");
        password = Security.md5(tmp);
        String mUrl = String.format("%s/http/my", getHostIp());
        mUrl = appendCommonUrlPara(mUrl);
        AsyncHttpClient client = initAsyncHttpClient(getContext());
        addLanguageParameter(client);
        RequestParams params = new RequestParams();
        // Authentication parameters come from the base class; the command, page and status filter
        // are added after them.
        addAuthPara(params);
        params.put("command", "appointmentlisttoseller");
        params.put("page", String.valueOf(pageIndex));
        params.put("StatusId", String.valueOf(mStatusId));
        client.get(mUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Passes the same cache key that onSuccess writes, plus the load type, so the
                // failure handling can tell which kind of load failed.
                httpRequestfailed(mActivity, R.id.lListViewWrapper, "CacheAppointmentListToSeller", type);
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String html = new String(responseBody);
                View v = mRootView.findViewById(R.id.lListViewWrapper);
                v.setVisibility(View.VISIBLE);
                hideIndicator();
                // A refresh clears mData and resets the counter before showData appends, so rows
                // are not duplicated. After the increment the next load-more asks for page 2.
                if (type == LoadType.PULL_TO_REFRESH) {
                    currPageIndex = 1;
                    mData.clear();
                }
                // Each reply advances the page counter by one, e.g. after page 2 arrives, the next
                // pull-up requests page 3.
                currPageIndex++;
                setLastUpdateTime();
                mPullRefreshListView.onRefreshComplete();
                // The raw reply is cached before parsing, so it is stored even when resultId
                // reports a failure.
                DbHelper.addCache(mActivity, "CacheAppointmentListToSeller", html);
                showData(html, type);
            }
        });

    }

    /**
     * Appends one page of rows to mData, then rebinds the list and updates the load-more mode and
     * the title.
     */
    @Override
    protected void showData(String html, LoadType type) {
        int recordCount = 0;
        // startSize marks where this call's rows begin, so a parse error can remove only them.
        int startSize = mData.size();
        try {
            JSONObject obj = new JSONObject(html);
            String resultId = obj.getString("resultId");
            // Any resultId other than "0" is treated as a lost login. Saved login state and
            // password are cleared, and the method returns before the adapter or title is touched.
            if (!("0".equals(resultId))) {
                Share.saveBooleanByKey(mActivity, "logined", false);
                Share.saveStringByKey(mActivity, "password", "");
                app.setLogin(false);
                needReLogin();
                return;
            }
            JSONArray array = (JSONArray) obj.get("list");
            mTotalCount = Integer.parseInt(obj.getString("totalCount"));
            recordCount = Integer.parseInt(obj.getString("recordCount"));

            // recordCount only gates the loop; the loop itself runs over every element of the list
            // array.
            if (recordCount > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.opt(i);
                    // Every field is read with getString, so one missing key throws JSONException
                    // and drops the whole page.
                    String threadId = Helper.checkStringNull(object.getString("threadId"));
                    String contact = Helper.checkStringNull(object.getString("contact"));
                    String mobile = Helper.checkStringNull(object.getString("mobile"));
                    String phone = Helper.checkStringNull(object.getString("phone"));
                    String sellerName = Helper.checkStringNull(object.getString("sellerName"));
                    String sellerCode = Helper.checkStringNull(object.getString("sellerCode"));
                    String message = Helper.checkStringNull(object.getString("message"));
                    String terminateTypeName = Helper.checkStringNull(object.getString("terminateTypeName"));
                    String terminateTypeId = Helper.checkStringNull(object.getString("terminateTypeId"));
                    String createdOn = Helper.checkStringNull(object.getString("createdOn"));

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("threadId", threadId);
                    map.put("sellerCode", sellerCode);
                    map.put("sellerName", sellerName);
                    map.put("createdOn", createdOn);
                    map.put("mobile", mobile);
                    map.put("phone", phone);
                    map.put("contact", contact);

                    map.put("message", message);
                    map.put("terminateType", terminateTypeName);
                    map.put("terminateTypeId", terminateTypeId);
                    mData.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rolls back to the state before this call. The load-more counter steps back so a
            // later pull-up asks for the same page again.
            mData.subList(startSize, mData.size()).clear();
            recordCount = 0;
            if (type == LoadType.PULL_TO_LOADMORE) {
                currPageIndex--;
            }
            showErrorTipDialog(R.string.error_network_problem);
        }
        // The adapter is set again on every call, not only the first.
        mActualListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        int count = mData.size();
        // Scrolls to count minus recordCount, e.g. 20 old rows plus 10 new gives 20, so the view
        // lands where the new page begins.
        mActualListView.setSelection(count - recordCount);
        // Load-more stops once the rows held reach totalCount, e.g. 20 + 5 against a total of 25.
        // A total of 0 or less also stops it.
        if (mTotalCount > 0) {
            if (mTotalCount <= count) {
                disablePullFromEnd();
                showNoMore();
            }
        } else {
            disablePullFromEnd();
            showNoMore();
        }
        showTotalCount();
        mActualListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one from the list position to map it onto mData, then dials that row's
                // phone number.
                mCallPhoneNumber = (String) mData.get(position - 1).get("phone");
                toCall();
            }
        });
    }

    /**
     * Sets the activity title to the fragment title followed by the total in brackets, e.g.
     * "Title(25)".
     */
    private void showTotalCount() {
        String title = this.getResources().getString(R.string.appointmentsellerlist);
        title = String.format("%s(%d)", mFragmentTitle, mTotalCount);
        mActivity.setCustomTitle(title);
    }

    /**
     * Maps terminate type ids "1", "2", "4" and "5" to icons; any other id, including "3", gets
     * the PC icon.
     */
    @Override
    protected int getTerminateImage(String terminateTypeId) {
        int imageId = R.drawable.terminate_pc;
        if (terminateTypeId.equals("1"))
        {
            imageId = R.drawable.terminate_pc;
        } else if (terminateTypeId.equals("2"))
        {
            imageId = R.drawable.terminate_mobile;
        } else if (terminateTypeId.equals("4"))
        {
            imageId = R.drawable.terminate_app_android;
        } else if (terminateTypeId.equals("5"))
        {
            imageId = R.drawable.terminate_app_ios;
        }
        return imageId;
    }

    /**
     * Reads mData from the fragment, so it shows whatever the list holds at the last
     * notifyDataSetChanged. getItem returns the position rather than the row map.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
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

        /**
         * Inflates and looks up child views only for a new row; recycled rows reuse the ViewHolder
         * stored in the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.appointmentlisttoseller_item, null);
                holder.tContact = (TextView) convertView.findViewById(R.id.contact);
                holder.tMobile = (TextView) convertView.findViewById(R.id.tMobile);
                holder.tPhone = (TextView) convertView.findViewById(R.id.tPhone);
                holder.tSeller = (TextView) convertView.findViewById(R.id.tSeller);
                holder.tMessage = (TextView) convertView.findViewById(R.id.tMessage);
                holder.tTerminateTypeId = (ImageView) convertView.findViewById(R.id.tTerminateTypeImage);
                holder.tTerminateType = (TextView) convertView.findViewById(R.id.tTerminateType);
                holder.tCreatedOn = (TextView) convertView.findViewById(R.id.tCreatedOn);
                holder.buttonViewSeller = (Button) convertView.findViewById(R.id.viewseller);
                holder.buttonMakeOrder = (Button) convertView.findViewById(R.id.makeorder);
                holder.layoutMobile = (LinearLayout) convertView.findViewById(R.id.linearlayoutmobile);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // threadId is parsed to an int here and captured for the make-order click; a
            // non-numeric id throws while binding.
            final int nThreadId = Integer.valueOf((String) mData.get(position).get("threadId"));
            String contact = (String) mData.get(position).get("contact");
            holder.tContact.setText(contact);

            final String mobile = (String) mData.get(position).get("mobile");
            holder.tMobile.setText(mobile);

            final String phone = (String) mData.get(position).get("phone");
            holder.tPhone.setText(phone);

            String sellerName = (String) mData.get(position).get("sellerName");
            final String theSellerCode = (String) mData.get(position).get("sellerCode");
            String sellerText = String.format("%s(%s)", sellerName, theSellerCode);
            // An empty seller code blanks the seller text, and further down it hides the
            // view-seller button.
            if (theSellerCode.equals("")) {
                sellerText = "";
            }
            holder.tSeller.setText(sellerText);

            String message = (String) mData.get(position).get("message");
            holder.tMessage.setText(message);

            String createdOn = (String) mData.get(position).get("createdOn");
            holder.tCreatedOn.setText(createdOn);

            String terminateType = (String) mData.get(position).get("terminateType");
            holder.tTerminateType.setText(terminateType);


            String terminateTypeId = (String) mData.get(position).get("terminateTypeId");
            int imageId = getTerminateImage(terminateTypeId);
            holder.tTerminateTypeId.setImageResource(imageId);

            // The mobile line is hidden when it matches the phone number, ignoring case, so the
            // same number is not shown twice.
            if (mobile.equalsIgnoreCase(phone)) {
                holder.layoutMobile.setVisibility(View.GONE);
            } else {
                holder.layoutMobile.setVisibility(View.VISIBLE);
            }

            // Listeners are set on every bind because recycled views still carry the previous
            // row's handlers.
            holder.buttonMakeOrder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                    // Opens the make-order page for this row's thread id in the in-app web
                    // wrapper.
                    String mUrl = Helper.getMakeOrderUrl(mActivity, nThreadId);
                    intent.putExtra("mUrl", mUrl);
                    startActivity(intent);
                }
            });
            // Both the seller text and the view-seller button open the seller details page for the
            // same code.
            if (!theSellerCode.equals("")) {
                holder.buttonViewSeller.setVisibility(View.VISIBLE);
                holder.tSeller.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, SellerDetailsActivity.class);
                        i.putExtra("sellerCode", theSellerCode);
                        startActivity(i);
                    }
                });
                holder.buttonViewSeller.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, SellerDetailsActivity.class);
                        i.putExtra("sellerCode", theSellerCode);
                        startActivity(i);
                    }
                });
            } else {
                holder.buttonViewSeller.setVisibility(View.GONE);
            }
            // An empty number clears the listener so a recycled row cannot dial the previous row's
            // number.
            if (!mobile.equals("")) {
                holder.tMobile.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallPhoneNumber = mobile;
                        toCall();
                    }
                });
            } else {
                holder.tMobile.setOnClickListener(null);
            }
            if (!phone.equals("")) {
                holder.tPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallPhoneNumber = phone;
                        toCall();

                    }
                });
            } else {
                holder.tPhone.setOnClickListener(null);
            }
            return convertView;
        }
    }

    /**
     * Holds the row's child views so getView finds them once per inflated row.
     */
    private class ViewHolder {
        public TextView tContact;
        public TextView tMobile;
        public TextView tPhone;
        public TextView tSeller;
        public TextView tMessage;
        public ImageView tTerminateTypeId;
        public TextView tTerminateType;
        public TextView tCreatedOn;
        public Button buttonViewSeller;
        public Button buttonMakeOrder;
        public LinearLayout layoutMobile;
    }

    /**
     * Shared by the row click handlers and the permission callback. The number chosen before a
     * permission prompt is still there when the prompt returns.
     */
    private String mCallPhoneNumber;

    /**
     * On a grant this dials the stored number. On a denial, the toast depends on whether the
     * system would still show a rationale for the phone-state permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.mAppointmentSellerListCallPhoneRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toCall();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(mActivity, getString(R.string.call_permission_tips), Toast.LENGTH_SHORT).show();
                return;
            } else {
                Toast.makeText(mActivity, R.string.refuse_call_permission_tips, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hands the last chosen number to Helper.dial; callers must set mCallPhoneNumber first.
     */
    private void toCall() {
        Helper.dial(this.mCallPhoneNumber);
    }

}
