/*
 * Shows one seller's profile page inside SellerDetailsActivity, which the code casts the host to.
 * The first initData call that finds the activity created and the fragment visible hooks the
 * scroll view to the host and calls getContent, which requests sellerdetails with command 1. A
 * response whose resultId is "0" goes to showData and is then cached under the seller id. A failed
 * request falls back to that cache, and a parse error or an empty cache shows a retry prompt whose
 * retry() calls getContent again. showData fills the text fields, the photo and the map
 * placeholders, stores the share fields on mActivity, passes contact and favourite data to the
 * host, records a history entry and sets the title.
 */
package com.oblara.Fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.PhotoActivity;
import com.oblara.Activity.R;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.Activity.WebWrapperActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Helper;
import com.oblara.db.DbHelper;
import com.oblara.ui.MyScrollView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerDetailsMainFragment extends BaseFragment {
    private boolean mActivityCreate;
    private boolean mIsInitData;
    /**
     * Public scroll view, assigned in initData; scroll changes are reported to the host activity.
     */
    public MyScrollView msvDetail;

    /**
     * Set by showData and passed to the host activity through setData, together with
     * serviceMobile.
     */
    private String servicePhone;
    private String serviceMobile;

    /**
     * True only when the response's favoriteExists field reads "1".
     */
    boolean mFavoriteExists = false;
    @Override
    public View initView() {
       return mLayoutInflater.inflate(R.layout.sellerdetailsmain,null);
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
            msvDetail = (MyScrollView) mRootView.findViewById(R.id.msv_detail);
            // The host must be a SellerDetailsActivity; any other host makes this cast throw
            // ClassCastException.
            msvDetail.addOnScrollChangedListener((SellerDetailsActivity) getActivity());
            getContent();
        }
    }

    @Override
    protected void retry() {
        super.retry();
        getContent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets the text of the view with the given id, which must be a TextView in the inflated
     * layout; it does nothing once the fragment has no activity.
     */
    protected void Show(int id,String sIn)
    {
        if( getActivity() == null )	{
            return ;
        }
        ((TextView ) mRootView.findViewById(id)).setText(sIn);
    }

    /**
     * Called from showData only when canViewContactInfo is true, so the click handler exists only
     * while the contact row is visible.
     */
    private void initControls(final String sellerCode) {
        ((TextView ) mRootView.findViewById(R.id.viewcontactinfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewContactInfo(sellerCode);
            }
        });
    }

    private void viewContactInfo(String sellerCode) {
        // Opens WebWrapperActivity with the seller's contact-info URL, built by Helper and passed
        // in the "mUrl" extra.
        Intent it = new Intent( getActivity(), WebWrapperActivity.class);
        it .putExtra("mUrl", Helper.getViewSellerContactInfoUrl(getActivity(),sellerCode));
        startActivity(it);
    }
    /**
     * Called by showData only when BLatLon is neither "null" nor empty, with the coordinate
     * string, block name and contact.
     */
    protected void initViewMap(String alatlon, String ablockname, String asellername) {

    }
    /**
     * For URLs that URLUtil.isHttpUrl accepts (the http scheme only), downloads the stream and
     * decodes it into a Drawable. The stream is closed before the connection is disconnected, even
     * on error. Any exception returns null. Because this does network I/O, it must not be called
     * on the main thread.
     */
    protected Drawable GetPhoto(String url) {
        try {
            Drawable d = null;
            if (URLUtil.isHttpUrl(url)) {
                URL imgUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                try {
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    try {
                        d = Drawable.createFromStream(is, "src");
                    } finally {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } else {
                d = Drawable.createFromPath("");
            }

            return d;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * A null string is ignored. Each field is read with getString, so a missing key throws
     * JSONException, which stops the remaining fields while those already shown stay on screen.
     */
    public void showData(String jsonString){
        if(jsonString!=null){
        try {
            JSONObject all = new JSONObject(jsonString);
            String shareTitle = Helper.checkStringNull(all.getString("shareTitle"));
            // The share fields are kept on mActivity so the host can use them outside this
            // fragment.
            mActivity.mShareTitle = shareTitle;

            String shareContent = Helper.checkStringNull(all.getString("shareContent"));
            mActivity.mShareContent = shareContent;
            String shareLogoUrl = Helper.checkStringNull(all.getString("shareLogoUrl"));
            mActivity.mShareLogoUrl = shareLogoUrl;
            String shareTargetUrl = Helper.checkStringNull(all.getString("shareTargetUrl"));
            mActivity.mShareTargetUrl = shareTargetUrl;
            servicePhone = all.getString("servicePhone");
            servicePhone = Helper.checkStringNull(servicePhone);
            serviceMobile = all.getString("serviceMobile");
            serviceMobile = Helper.checkStringNull(serviceMobile);
            String sellerCode = all.getString("sellerCode");
            sellerCode = Helper.checkStringNull(sellerCode);
            Show(R.id.sellercode,sellerCode);
            // sellerId must be a JSON integer; any other type makes this cast throw
            // ClassCastException, which the JSONException catch does not handle.
            Integer sellerId = (Integer) all.get("sellerId");
            // degreelevel is reused as a scratch holder for each displayed field in turn.
            String degreelevel = all.getString("successCount");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.successcount, degreelevel);
            degreelevel =  all.getString("positionName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.positionname, degreelevel);

            String contact = all.getString("contact");
            contact = Helper.checkStringNull(contact);
            Show(R.id.publictitle, contact);
            String blockName = all.getString("blockName");
            blockName = Helper.checkStringNull(blockName);
            Show(R.id.fastBlockName, blockName);
            degreelevel = all.getString("subjectName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.subjectName,degreelevel);
            degreelevel = all.getString("salary");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.salary,degreelevel);
            degreelevel = all.getString("selfEvaluation");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.selfevaluation,degreelevel);
            degreelevel = all.getString("serviceAge");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.teachingAge,degreelevel);
            degreelevel = all.getString("serviceStyleName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.teachingStyle,degreelevel);
            degreelevel = all.getString("goodAtLanguageName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.teachingLanguages,degreelevel);
            degreelevel = all.getString("tagNames");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.tagNames,degreelevel);
            degreelevel = all.getString("sex");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.sex,degreelevel);
            degreelevel = all.getString("lastLoginDate");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.lastlogindate,degreelevel);
            degreelevel = all.getString("viewedCount");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.viewedCount,degreelevel);
            degreelevel = all.getString("birthYear");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.birthyear,degreelevel);
            degreelevel = all.getString("universityName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.universityName,degreelevel);
            degreelevel = all.getString("recordName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.recordName,degreelevel);
            degreelevel = all.getString("major");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.speciality,degreelevel);
            degreelevel = all.getString("birthPlace");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.birthPlace,degreelevel);
            degreelevel = all.getString("seniorSchoolName");
            degreelevel = Helper.checkStringNull(degreelevel);
            Show(R.id.seniorSchoolName,degreelevel);

            String BLatLon = all.getString("BLatLon");
            // A JSON null, which getString renders as "null", or an empty string hides the map
            // image and its arrow; INVISIBLE keeps the space they take up.
            if(BLatLon.equals("null") == true || BLatLon.equals("") == true) {
                ImageView imgmap = (ImageView) mRootView.findViewById(R.id.map);
                imgmap.setVisibility( View.INVISIBLE);
                View layoutImg = mRootView.findViewById(R.id.linearLayoutrightarrow);
                layoutImg.setVisibility(View.INVISIBLE);
            }	else {
                initViewMap(BLatLon, blockName,contact);
            }
            String ThumbnailUrl = all.getString("urlThumbnail");
            // Read before the thumbnail check, so "url" must be present even when there is no
            // thumbnail, or a JSONException ends showData here.
            final String urlLargePhotoFinal = all.getString("url");
            if(!ThumbnailUrl.equals("")){
                ImageView img = (ImageView) mRootView.findViewById(R.id.photo);

                // The same thumbnail is loaded into the page photo and into the host activity's
                // ivSmallHead.
                Picasso.with(getActivity())
                        .load(ThumbnailUrl)
                        .into(img);
                Picasso.with(getActivity())
                        .load(ThumbnailUrl)
                        .into(((SellerDetailsActivity)getActivity()).ivSmallHead);

                // Tapping the photo opens PhotoActivity with the large-photo URL in the "url"
                // extra.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent it = new Intent(getActivity(), PhotoActivity.class);
                        Bundle bd = new Bundle();
                        bd.putString("url", urlLargePhotoFinal);
                        it.putExtras(bd);
                        startActivity(it);
                    }
                });
            }	else
            {
                ImageView img = (ImageView) mRootView.findViewById(R.id.photo);
                // With no thumbnail URL the photo is removed from the layout, and no click handler
                // is set.
                img.setVisibility(View.GONE);
            }

            //favoriteExists为1表示收藏存在

            degreelevel = Helper.checkStringNull(all.getString("favoriteExists"));
            mFavoriteExists = degreelevel.equals("1");

            ((SellerDetailsActivity) getActivity()).setData(contact, blockName, servicePhone, serviceMobile, sellerId, mFavoriteExists);

            // getBoolean needs the key and accepts a boolean or the strings "true" and "false";
            // the contact row and its handler appear only when the value is true.
            boolean canViewContactInfo = all.getBoolean("canViewContactInfo");
            mRootView.findViewById(R.id.layoutviewcontactinfo).setVisibility(canViewContactInfo ? View.VISIBLE : View.GONE);
            if(canViewContactInfo)
                initControls(sellerCode);

            DbHelper dbHelper = new DbHelper(getActivity());
            // The history entry is keyed by sellerCode; block "A", contact "B" and code "C" give
            // the text "ABC".
            dbHelper.addHistory(sellerCode,String.format("%s%s%s",blockName,contact,sellerCode));
            // With code "C" and contact "B" the title becomes "C(B)".
            String title = String.format("%s(%s)", sellerCode, contact);
            ((FragmentActivityBase) getActivity()).setCustomTitle(title);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    }

    /**
     * Mirrors SellerDetailFragment.getContent but sends command 1 and toggles msv_detail instead
     * of the list.
     */
    protected void getContent() {
        Log.v("GGGG", "3333333333");
        Bundle bundle = getArguments();
        if (bundle != null) {
            final String sellerId = bundle.getString("sellerId");

            String url = super.appendCommonUrlPara(String.format("%s/http/sellerdetails?sellerCode=%s",super.getHostIp(), sellerId));

            AsyncHttpClient client = super.initAsyncHttpClient(getContext());
            super.addLanguageParameter(client);
            RequestParams params = new RequestParams();
            super.addAuthPara(params);
            params.put("GetAllMediumType", 1);
            params.put("command", 1);

            client.get(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    if (getActivity() == null) {
                        return;
                    }

                    // The scroll view is shown before parsing and hidden again if the body is not
                    // JSON.
                    mRootView.findViewById(R.id.msv_detail).setVisibility(View.VISIBLE);
                    hideIndicator();

                    String responseStr = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(responseStr);
                        String resultId = jo.getString("resultId");
                        if("0".equals(resultId)) {
                            showData(responseStr);
                            // Cached under the same sellerId key that SellerDetailFragment uses
                            // for its response.
                            DbHelper.addCache(getActivity(), sellerId, responseStr);
                        } else {
                            String resultDesc = jo.getString("resultDesc");
                            showTip(resultDesc);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mRootView.findViewById(R.id.msv_detail).setVisibility(View.GONE);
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
                    // On any failure status, the last cached response for this sellerId is
                    // rendered through showData.
                    String cache = DbHelper.getCache(getActivity(), sellerId);
                    if (cache != null){
                        mRootView.findViewById(R.id.msv_detail).setVisibility(View.VISIBLE);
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
