/*
 * Loads the details of a single show and displays its seller code, publish date and description,
 * while also copying the share title, content, logo and target link onto the hosting
 * FragmentActivityBase. The request needs the id set through setCodeAndId, and the hosting
 * activity's "action" extra chooses which backend handler answers it. Loading runs once, after the
 * activity is created; setUserVisibleHint does nothing, so visibility plays no part. Tapping the
 * seller-code row opens SellerDetailsActivity for that seller.
 */
package com.oblara.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.R;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.base.BaseFragment;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoShowFragment extends BaseFragment
{
    private String mUrl;
    /**
     * Comes from setCodeAndId and is inserted into the request address.
     */
    private String id;
    private int code;
    private boolean mActivityCreate;
    private boolean mIsInitData;

    /**
     * Must be called before onActivityCreated starts loading; otherwise the id is formatted as the
     * text "null".
     */
    public void setCodeAndId(int code, String id)
    {
        this.code = code;
        this.id = id;
    }

    @Override
    public View initView()
    {
        View root = mLayoutInflater.inflate(R.layout.showvideo, null);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }

    @Override
    public void initData()
    {
        super.initData();
        // The show is loaded once, when the activity exists.
        if (mActivityCreate && !mIsInitData)
        {
            mIsInitData = true;
            getContent();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
    }

    /**
     * Stays "" when the activity has no extras, which gives an address ending in "/http/?id="
     * followed by the id.
     */
    protected String backendHandler = "";

    private void getContent()
    {
        String languageEn;
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras != null)
        {
            String action = extras.getString("action");
            // "u" in either case selects "ushowdetails"; any other value selects "showdetails".
            if(action.equalsIgnoreCase("u"))
            {
                backendHandler = "ushowdetails";
            }
            else
            {
                backendHandler = "showdetails";
            }
        }
        // For example, with host H, handler "showdetails" and id 42, this gives
        // "H/http/showdetails?id=42" before the common parameters are added.
        String url = String.format(String.format("%s/http/%s?id=%s", super.getHostIp(), backendHandler, id), super.getHostIp(), id);
        url = super.appendCommonUrlPara(url);
        languageEn = super.getLanguageEnv();
        AsyncHttpClient client = super.initAsyncHttpClient(getContext());
        // The language comes from BaseFragment and is sent as the Accept-Language header.
        client.addHeader("Accept-Language", languageEn);
        client.get(url, new AsyncHttpResponseHandler()
        {

            @Override
            public void onStart()
            {

            }

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String response = responseBody.toString();
                // The body is decoded with the platform default charset and passed on without
                // checking a result code.
                response = new String(responseBody);

                showData(response);
                hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // There is no cached fallback here, so any failed request leads to the retry
                // state.
                showErrorWithRetry();
            }

            @Override
            public void onRetry(int retryNo)
            {
            }
        });
    }

    private void showData(String otherData)
    {
        // The body is made visible before parsing, so it stays visible even when parsing fails.
        mRootView.findViewById(R.id.body).setVisibility(View.VISIBLE);
        showBasicInfo(otherData);
    }

    /**
     * Fields are assigned in order, so a missing key stops at that point and keeps only the fields
     * set before it.
     */
    protected void setShareInfo(String otherData)
    {
        try
        {
            JSONObject jso = new JSONObject(otherData);
            FragmentActivityBase baseActivity = (FragmentActivityBase) getActivity();
            if (baseActivity == null)
            {
                return;
            }
            baseActivity.mShareTitle = jso.getString("shareTitle");
            baseActivity.mShareContent = jso.getString("shareContent");
            baseActivity.mShareLogoUrl = jso.getString("shareLogoUrl");
            baseActivity.mShareTargetUrl = jso.getString("shareTargetUrl");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void showBasicInfo(String otherData)
    {
        // Share info is parsed separately, so a failure there does not stop the details below from
        // being shown.
        setShareInfo(otherData);
        try
        {
            JSONObject jso = new JSONObject(otherData);
            // The description and date are read from the nested "showBody" object, while the
            // seller code is read from the top level.
            JSONObject jsoShowBody = (JSONObject)jso.get("showBody");
            String sellerCode = jso.getString("sellerCode");
            String description = jsoShowBody.getString("description");
            String publishedOn = jsoShowBody.getString("publishedOn");

            TextView sellercode = (TextView)mRootView.findViewById(R.id.sellercode);
            sellercode.setText(sellerCode);

            TextView publishOn = (TextView)mRootView.findViewById(R.id.publishedOn);
            publishOn.setText(publishedOn);

            TextView tvDescription = (TextView)mRootView.findViewById(R.id.description);
            tvDescription.setText(description);

            // The click handler is attached only when every field above was parsed.
            initClick(sellerCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    protected void initClick(final String sellerCode)
    {
        LinearLayout sellerCodeLine = (LinearLayout) mRootView.findViewById(R.id.sellercodeline);
        sellerCodeLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), SellerDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The seller code is passed as the "sellerCode" extra of the new activity.
                bundle.putString("sellerCode", sellerCode);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
