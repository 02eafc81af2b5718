/*
 * Loads one seller's list of shows (photo, audio and video items) from the backend and shows them
 * in a pull-to-refresh list, falling back to a locally cached response when the request fails.
 * onActivityCreated and initData gate a single call to getContent, which reads the "sellerId"
 * argument and issues the GET request. A successful response goes to showData, which rebuilds
 * mData and tutorShowBeans in the same order. MyAdapter renders rows from mData, and onClick uses
 * a row's position to open TutorShowActivity with the whole bean list.
 */
package com.oblara.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.PhotoActivity;
import com.oblara.Activity.R;
import com.oblara.Activity.TutorShowActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.TutorShowBean;
import com.oblara.db.DbHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerDetailsShowFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Set once in onActivityCreated; initData needs this, the visibility flag and a false
     * mIsInitData before it loads.
     */
    private boolean mActivityCreate;
    /**
     * Makes initData load only once; retry calls getContent directly and is not limited by this
     * flag.
     */
    private boolean mIsInitData;
    /**
     * One map per show, holding the parsed fields under keys such as "id", "mediumTypeId" and
     * "thumbPath"; MyAdapter reads it by row position.
     */
    private List<Map<String, Object>> mData;
    /**
     * Kept parallel to mData, so a row position names the same show in both lists and can be
     * passed to TutorShowActivity as the current item.
     */
    private List<TutorShowBean> tutorShowBeans;

    @Override
    public View initView()
    {
        View root = mLayoutInflater.inflate(R.layout.sellerdetailsshow, null);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The flag is raised before initData so that its gate can pass now that the activity
        // exists.
        mActivityCreate = true;
        initData();
    }

    @Override
    public void initData()
    {
        super.initData();
        // For example, if the fragment is visible but the activity is not yet created, nothing
        // loads until onActivityCreated calls this method again.
        if(mActivityCreate && mIsVisibleToUser && !mIsInitData)
        {
            mIsInitData = true;
            getContent();
        }
    }

    @Override
    protected void retry()
    {
        super.retry();
        getContent();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Looks up the view by id on each call; a missing id gives a null view and a
     * NullPointerException on setText.
     */
    protected void Show(int id, String nickName)
    {
        TextView tvChatMode = (TextView)mRootView.findViewById(id);
        tvChatMode.setText(nickName);
    }

    /**
     * With a null string nothing is parsed, and the list or the no-data view is chosen from
     * whatever mData already holds.
     */
    private void showData(String s)
    {
        Log.v("GGGG", "22222222222");
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.lListView);
        ListView lv = pullToRefreshListView.getRefreshableView();
        LinearLayout llNoDataView = (LinearLayout)mRootView.findViewById(R.id.llNoDataView);
        if (s != null)
        {
            // A new adapter and new lists replace the old ones on each call, so reloading replaces
            // rows instead of appending them; the adapter is attached while the list is still
            // empty and notified once parsing ends.
            MyAdapter myAdapter = new MyAdapter(getActivity());
            mData = new ArrayList<Map<String, Object>>();
            tutorShowBeans = new ArrayList<TutorShowBean>();
            lv.setAdapter(myAdapter);
            try
            {
                JSONObject jso = new JSONObject(s);
                // A JSON null is read as the text "null", which the next check treats as no list.
                String listBody = jso.getString("listShow");

                String id;
                String mediumTypeId;
                String description;
                String publishedOn;
                JSONArray jsa1;
                String thumbPath;
                String url;
                String urlThumbnailWithoutPlay;
                if (listBody != null && !listBody.equals("null"))
                {
                    jsa1 = (JSONArray) jso.get("listShow");
                    if(jsa1 != null && jsa1.length() > 0)
                    {
                        int iLoop1 = jsa1.length();
                        for (int iCounter1 = 0; iCounter1 < iLoop1; iCounter1++)
                        {
                            JSONObject jo1 = (JSONObject) jsa1.opt(iCounter1);
                            // Each getString throws if its key is missing; this ends the loop, but
                            // rows added before that point remain.
                            id = Helper.checkStringNull(jo1.getString("id"));
                            mediumTypeId =Helper.checkStringNull(jo1.getString("mediumTypeId"));
                            description =Helper.checkStringNull(jo1.getString("description"));
                            publishedOn =Helper.checkStringNull(jo1.getString("publishedOn"));
                            thumbPath =Helper.checkStringNull(jo1.getString("urlThumbnail"));
                            url = jo1.getString("url");
                            url = Helper.checkStringNull(url);
                            urlThumbnailWithoutPlay = jo1.getString("urlThumbnailWithoutPlay");
                            urlThumbnailWithoutPlay = Helper.checkStringNull(urlThumbnailWithoutPlay);

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            map.put("mediumTypeId", mediumTypeId);
                            map.put("description", description);
                            map.put("publishedOn", publishedOn);
                            map.put("thumbPath", thumbPath);
                            map.put("url", url);
                            map.put("urlThumbnailWithoutPlay", urlThumbnailWithoutPlay);

                            // The bean is added just before the map, so both lists keep the same
                            // index for each show.
                            tutorShowBeans.add(new TutorShowBean(id, Integer.parseInt(mediumTypeId)));

                            mData.add(map);
                        }
                    }
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // This runs even after a parse error, so the rows parsed before the error are still
            // displayed.
            myAdapter.notifyDataSetChanged();
        }

        // For example, an empty "listShow" array leaves mData with size 0, so the no-data view is
        // shown and the list is hidden.
        if (mData != null && mData.size() != 0)
        {
            llNoDataView.setVisibility(View.GONE);
            pullToRefreshListView.setVisibility(View.VISIBLE);
        }
        else
        {
            llNoDataView.setVisibility(View.VISIBLE);
            pullToRefreshListView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens PhotoActivity with the image address in the "url" extra.
     */
    private void openPhoto(String imgUrl)
    {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        Bundle data = new Bundle();
        data.putString("url", imgUrl);
        intent.putExtras(data);
        startActivity(intent);
    }

    @Override
    public void onClick(View v)
    {
        // Only thumbnail clicks are handled; getView stores the row position in each thumbnail's
        // tag.
        if(v.getId() == R.id.photo)
        {
            Integer position = (Integer) v.getTag();

            Intent intent = new Intent(getActivity(), TutorShowActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "");
            // The cast holds because showData always creates this list as an ArrayList.
            bundle.putSerializable("tutorShowBeans", (Serializable) tutorShowBeans);
            intent.putExtras(bundle);
            // The tapped row's position is also its index in tutorShowBeans.
            intent.putExtra("currentItem", position);
            startActivity(intent);
        }
    }

    /**
     * Holds one row's child views so that a recycled row skips the findViewById lookups.
     */
    public final class ViewHolder
    {
        public TextView description;
        public TextView publishedOn;
        public TextView status;
        public ImageView photo;
        public Button buttonGoPay;
    }

    public class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        Context mContext;

        public MyAdapter(Context context)
        {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            // mData is assigned in showData before this adapter can be attached, so it is not null
            // here.
            return mData.size();
        }

        public Object getItem(int position)
        {
            // Returns the position itself rather than the row's data.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // A null convertView means no recycled row is available, so the layout is inflated and
            // its holder is stored in the view's tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.sellerdeailstutorshowlistitem,null);
                holder.description = (TextView)convertView.findViewById(R.id.description);
                holder.publishedOn = (TextView)convertView.findViewById(R.id.publishedOn);
                holder.status = (TextView)convertView.findViewById(R.id.status);
                holder.photo = (ImageView)convertView.findViewById(R.id.photo);
                holder.buttonGoPay = (Button)convertView.findViewById(R.id.gopay);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            final String tutorShowId = (String) mData.get(position).get("id");

            holder.description.setText((String) mData.get(position).get("description"));
            holder.publishedOn.setText((String) mData.get(position).get("publishedOn"));
            final String url = (String) mData.get(position).get("url");

            // Every thumbnail shares the fragment as its listener, and onClick tells rows apart by
            // their tag.
            holder.photo.setOnClickListener(SellerDetailsShowFragment.this);

            Map map = (Map)mData.get(position);
            int mediumTypeId = Integer.parseInt(Helper.checkStringNull((String) map.get("mediumTypeId")));
            String thumbPathImage = "";
            // The tag is set on every bind because a recycled view may now show a different
            // position.
            holder.photo.setTag(position);
            // Photo and Audio rows use "thumbPath", and Vidoe rows use "urlThumbnailWithoutPlay".
            // Any other type code leaves the path as "", which the next line turns into null.
            if(Define.MeduimType.Photo.getCode() == mediumTypeId)
            {
                thumbPathImage = (String) map.get("thumbPath");
            }
            else if(Define.MeduimType.Audio.getCode() == mediumTypeId)
            {
                thumbPathImage = (String) map.get("thumbPath");
            }
            else if(Define.MeduimType.Vidoe.getCode() == mediumTypeId)
            {
                thumbPathImage = (String) map.get("urlThumbnailWithoutPlay");
            }

            // A blank path is passed to Picasso as null, because Picasso throws on an empty path
            // string but accepts null.
            Picasso.with(mContext).load(thumbPathImage == null || thumbPathImage.trim().length() == 0 ? null : thumbPathImage).into(holder.photo);

            return convertView;
        }

    }

    protected void getContent()
    {
        // Without arguments no request is made, so nothing further is shown by this method.
        Bundle extras = getArguments();
        if (extras != null)
        {
            final String sellerCode = extras.getString("sellerId");
            // The seller code goes in the query, and BaseFragment adds the host and its common
            // parameters.
            String url = super.appendCommonUrlPara(String.format("%s/http/sellerdetails?sellerCode=%s", super.getHostIp(), sellerCode));

            AsyncHttpClient client = super.initAsyncHttpClient(getContext());
            super.addLanguageParameter(client);
            RequestParams params = new RequestParams();
            super.addAuthPara(params);
            params.put("GetAllMediumType", 1);
            params.put("command", 4);
            client.get(url, params, new AsyncHttpResponseHandler()
            {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
                {
                    // The response may arrive after the fragment has left its activity, so the
                    // views are not touched then.
                    if (getActivity() == null)
                    {
                        return;
                    }
                    mRootView.findViewById(R.id.ll_seller_details_show).setVisibility(View.VISIBLE);
                    hideIndicator();
                    String contentData = new String(bytes);

                    try
                    {
                        JSONObject jo = new JSONObject(contentData);
                        String id = jo.getString("resultId");

                        // Only resultId "0" counts as success; just that raw body is cached under
                        // the seller code, so the onFailure fallback receives data in the same
                        // shape.
                        if ("0".equals(id))
                        {
                            showData(contentData);
                            DbHelper.addCache(getActivity(), sellerCode, contentData);
                        }
                        else
                        {
                            // Any other result id shows the server's "resultDesc" as a tip and
                            // leaves the current list unchanged.
                            String description = jo.getString("resultDesc");
                            showTip(description);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        // An unparsable body hides the content area and offers a retry.
                        mRootView.findViewById(R.id.ll_seller_details_show).setVisibility(View.GONE);
                        showLoding();
                        showErrorWithRetry();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
                {
                    if (getActivity() == null)
                    {
                        return;
                    }
                    // Fall back to the cached response when the request fails
                    String strCacheData = DbHelper.getCache(getActivity(), sellerCode);
                    // With no cached body for this seller, only the error-with-retry state is
                    // shown.
                    if (strCacheData != null)
                    {
                        mRootView.findViewById(R.id.ll_seller_details_show).setVisibility(View.VISIBLE);
                        hideIndicator();
                        showData(strCacheData);
                    }
                    else
                    {
                        showErrorWithRetry();
                    }
                }
            });
        }
    }

}
