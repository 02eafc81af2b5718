/*
 * Shows the details of one order. The order code is read once at creation from a one-time
 * application bundle, a link URI or the intent extras. It is then fetched from the host's
 * orderdetails endpoint. A response whose resultId is "0" fills the labels, reveals the content
 * and button bar, and is cached under the order code; a network failure falls back to that cache.
 * showData also keeps the service numbers and share fields that the click handlers, the
 * call-permission callback and the share getters read later. Booking requires a logged-in user
 * whose usertype has bit 2 set; otherwise a login prompt leads to LoginActivity.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.tencent.tauth.Tencent;
import com.oblara.common.Helper;
import com.oblara.common.Share;
import com.oblara.common.StringUtil;
import com.oblara.db.DbHelper;
import com.oblara.util.PermissionUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends FragmentActivityBase implements View.OnClickListener {
    Tencent mTencent;
    /**
     * Filled by showData and null before the first display. Calls prefer servicePhone and fall
     * back to this, while SMS uses only this.
     */
    private String serviceMobile;
    private String servicePhone;
    /**
     * Tag passed to showAlertDialog for the login prompt and matched in onPositiveButtonClicked,
     * so only that dialog's positive button opens the login screen.
     */
    private int TipTagLogin = 1;
    /**
     * Set once in onCreate. It is used in the request URL, as the cache key, as the screen title
     * and in the extras passed to the appointment and login screens.
     */
    private String mOrderCode = "";

    @Override
    public void retry() {
        // Repeats the same request for the stored order code.
        getContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.orderdetails);

        // Must run before getContent, which builds the request URL from this field.
        mOrderCode = getOrderCode();
        mBody = (RelativeLayout) findViewById(R.id.orderdetailsdata);
        super.initGesture();

        setCustomTitle(R.string.orderdetails);

        getContent();
    }

    private String getOrderCode() {
        return getOrderCodeCommon();
    }

    /**
     * Sources are checked in order: the application bundle, the intent's data URI, then the intent
     * extras. The bundle is cleared after reading, so it is consumed once and a later call falls
     * through to the intent. The URI key is lowercase "ordercode", while the bundle and extras use
     * "orderCode". A URI without that parameter yields null.
     */
    private String getOrderCodeCommon() {
        String result = "";
        MyApplication app = MyApplication.getInstance();

        Bundle bundle = app.getBundle();
        if (null != bundle) {
            result = bundle.getString("orderCode", "");
            app.setBundle(null);
        } else {
            Uri uri = getIntent().getData();
            if (uri != null) {
                result = uri.getQueryParameter("ordercode");
            } else {
                result = getIntent().getExtras().getString("orderCode");
            }
        }

        return result;
    }

    protected void getContent() {
        // Final copy captured by the callbacks, so the cache is written and read under the code
        // the request was made for.
        final String orderCode = mOrderCode;
        String url = String.format("%s/http/orderdetails?ordercode=%s", super.getHostIp(), orderCode);
        url = appendCommonUrlPara(url);

        AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {
                // Decodes the body with the platform default charset.
                String s = new String(arg2);

                hideIndicator();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String resultId = jsonObject.getString("resultId");
                    // Only "0" counts as success. Any other value shows resultDesc as a tip,
                    // without revealing the views or writing the cache.
                    if ("0".equals(resultId)) {
                        showData(s);
                        // Revealed only after showData, so the labels are already filled when they
                        // appear.
                        OrderDetailsActivity.this.findViewById(R.id.orderdetailsdata).setVisibility(View.VISIBLE);
                        OrderDetailsActivity.this.findViewById(R.id.but_tab).setVisibility(View.VISIBLE);

                        // Only successful bodies are cached, so onFailure can redisplay the last
                        // good copy.
                        DbHelper.addCache(OrderDetailsActivity.this, orderCode, s);
                    } else {
                        String resultDesc = jsonObject.getString("resultDesc");
                        showTip(resultDesc);
                    }

                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks resultId or resultDesc; an error
                    // with retry is shown.
                    e.printStackTrace();
                    showLoding();
                    showErrorWithRetry();
                }

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // The cache holds the last successful body for this same order code. With no
                // cache, an error with retry is shown instead.
                String cache = DbHelper.getCache(OrderDetailsActivity.this, orderCode);
                if (cache != null) {
                    OrderDetailsActivity.this.findViewById(R.id.orderdetailsdata).setVisibility(View.VISIBLE);
                    OrderDetailsActivity.this.findViewById(R.id.but_tab).setVisibility(View.VISIBLE);

                    hideIndicator();
                    showData(cache);
                } else {
                    showErrorWithRetry();
                }

            }
        });

    }

    private void showBaiduBannerAd(String sspAppId, String sspAdUnitId) {
    }

    RelativeLayout mBody;

    protected void initViewMap(String BLatLon, String addressForDetails, String contact) {
    }

    private void setLayout() {
    }

    /**
     * Every field is read with getString, which throws when the key is missing. Because all the
     * reads share one try block, a missing key stops the method there and leaves every later label
     * untouched.
     */
    private void showData(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);

            servicePhone = jsonObject.getString("servicePhone");
            servicePhone = Helper.checkStringNull(servicePhone);

            serviceMobile = jsonObject.getString("serviceMobile");
            serviceMobile = Helper.checkStringNull(serviceMobile);

            mShareTitle = jsonObject.getString("shareTitle");
            mShareTitle = Helper.checkStringNull(mShareTitle);

            mShareContent = jsonObject.getString("shareContent");
            mShareContent = Helper.checkStringNull(mShareContent);

            mShareTargetUrl = jsonObject.getString("shareTargetUrl");
            mShareTargetUrl = Helper.checkStringNull(mShareTargetUrl);

            String orderCode = Helper.checkStringNull(mOrderCode);
            Show(R.id.ordercode, orderCode);

            // Replaces the title resource set in onCreate with the order code.
            setCustomTitle(orderCode);

            String topicName = Helper.checkStringNull(jsonObject.getString("topicName"));
            Show(R.id.topicName, topicName);

            String departureDate = Helper.checkStringNull(jsonObject.getString("departureDate"));
            Show(R.id.departureDate, departureDate);

            String dayCount = Helper.checkStringNull(jsonObject.getString("dayCount"));
            Show(R.id.dayCount, dayCount);

            String visitorCount = Helper.checkStringNull(jsonObject.getString("visitorCount"));
            Show(R.id.visitorCount, visitorCount);

            String departurePlace = Helper.checkStringNull(jsonObject.getString("departurePlace"));
            Show(R.id.departurePlace, departurePlace);

            String destination = Helper.checkStringNull(jsonObject.getString("destination"));
            Show(R.id.destination, destination);

            String statusName = Helper.checkStringNull(jsonObject.getString("statusName"));
            Show(R.id.statusName, statusName);

            String contact = Helper.checkStringNull(jsonObject.getString("contact"));
            Show(R.id.contact, contact);

            String addressForDetails = Helper.checkStringNull(jsonObject.getString("addressForDetails"));
            Show(R.id.blockName, addressForDetails);

            String subjectName = Helper.checkStringNull(jsonObject.getString("subjectName"));
            Show(R.id.subjectName, subjectName);

            String subjectImage = Helper.checkStringNull(jsonObject.getString("urlSubject"));
            ImageView subjectlogo = (ImageView) findViewById(R.id.subjectIcon);
            // An empty image URL hides the icon. Otherwise Picasso loads the image into it.
            if (subjectImage.equals("")) {
                subjectlogo.setVisibility(View.GONE);
            } else {
                subjectlogo.setVisibility(View.VISIBLE);
                Picasso.with(OrderDetailsActivity.this).load(subjectImage).into(subjectlogo);
            }

            String grade = Helper.checkStringNull(jsonObject.getString("gradeName"));
            Show(R.id.grade, grade);

            String salary = Helper.checkStringNull(jsonObject.getString("salary"));
            Show(R.id.salary, salary);

            String sex = Helper.checkStringNull(jsonObject.getString("sex"));
            Show(R.id.sex, sex);

            String otherDescription = Helper.checkStringNull(jsonObject.getString("otherDescription"));
            Show(R.id.otherDescription, otherDescription);

            String sellersex = Helper.checkStringNull(jsonObject.getString("sellerSex"));
            Show(R.id.sellersex, sellersex);

            String sellerposition = Helper.checkStringNull(jsonObject.getString("positionNames"));
            Show(R.id.sellerposition, sellerposition);

            String publishdatetime = jsonObject.getString("publishDateTime");
            publishdatetime = Helper.checkStringNull(publishdatetime);
            Show(R.id.publishdatetime, publishdatetime);
            String appointmentcount = jsonObject.getString("appointmentCount");
            appointmentcount = Helper.checkStringNull(appointmentcount);
            Show(R.id.appointmentcount, appointmentcount);
            String viewedCount = jsonObject.getString("viewedCount");
            viewedCount = Helper.checkStringNull(viewedCount);
            Show(R.id.viewedCount, viewedCount);

            String universityName = Helper.checkStringNull(jsonObject.getString("universityName"));
            Show(R.id.universityName, universityName);

            String majorName = Helper.checkStringNull(jsonObject.getString("majorName"));
            Show(R.id.majorName, majorName);

            String schedule = Helper.checkStringNull(jsonObject.getString("schedule"));
            Show(R.id.schedule, schedule);

            String frequency = Helper.checkStringNull(jsonObject.getString("frequency"));
            Show(R.id.frequency, frequency);

            String buyerBase = Helper.checkStringNull(jsonObject.getString("buyerBase"));
            Show(R.id.buyerBase, buyerBase);

            String purpose = Helper.checkStringNull(jsonObject.getString("purpose"));
            Show(R.id.purpose, purpose);

            String otherRequirement = Helper.checkStringNull(jsonObject.getString("otherRequirement"));
            Show(R.id.otherRequirement, otherRequirement);

            // This value does not go through checkStringNull, so a JSON null arrives as the
            // literal text "null" from getString and is tested for here along with empty text.
            String BLatLon = jsonObject.getString("BLatLon");
            boolean b = BLatLon.equals("null") || BLatLon.equals("");
            if (b) {
                ImageView mapView = (ImageView) findViewById(R.id.ordermap);
                // INVISIBLE rather than GONE keeps the map's space in the layout.
                mapView.setVisibility(View.INVISIBLE);

                ImageView imgMap = (ImageView) findViewById(R.id.imageView1);
                imgMap.setVisibility(View.INVISIBLE);
            } else {
                initViewMap(BLatLon, addressForDetails, contact);
            }

            // appAd must be a JSON object. If it is missing, a JSONException ends showData here.
            // The banner call needs the enable flag plus both ids non-empty.
            JSONObject appAd = (JSONObject) jsonObject.get("appAd");
            if (appAd.getBoolean("enable")) {
                String sspAppId = appAd.getString("sspAppId");
                String sspAdUnitId = appAd.getString("sspAdUnitId");
                if (!StringUtil.isEmpty(sspAppId) && !StringUtil.isEmpty(sspAdUnitId)) {
                    showBaiduBannerAd(sspAppId, sspAdUnitId);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The id must belong to a TextView in the current layout, because of the cast.
     */
    protected void Show(int id, String s) {
        TextView label = (TextView) findViewById(id);
        label.setText(s);
    }

    @Override
    public void onClick(View v) {
        // Calls servicePhone first, then serviceMobile, and does nothing when both are empty. SMS
        // opens the composer with serviceMobile or an empty number.
        if (v.getId() == R.id.phone) {
            if (null != servicePhone && servicePhone.length() > 0) {
                Helper.dial(servicePhone);
            } else if (null != serviceMobile && serviceMobile.length() > 0) {
                Helper.dial(serviceMobile);
            }
        } else if (v.getId() == R.id.msg) {
            String phoneNum = "";
            if (null != serviceMobile && serviceMobile.length() > 0) {
                phoneNum = serviceMobile;
            }
            Helper.goSendSms(this, phoneNum, "");
        } else if (v.getId() == R.id.reservation) {
            if (canMakeAppointment()) {
                // Opens only when canMakeAppointment approves. That check shows its own tip or
                // login dialog otherwise.
                Intent intent = new Intent(this, AppointmentOrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("orderCode", mOrderCode);
                bundle.putBoolean("fromHome", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.imageShare) {
            share();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.mOrderDetailsCallPhoneRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (null != servicePhone && servicePhone.length() > 0) {
                    Helper.dial(servicePhone);
                } else if (null != serviceMobile && serviceMobile.length() > 0) {
                    Helper.dial(serviceMobile);
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL_BUTTON);
                    startActivity(callIntent);
                }
            } else {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                    showTip(getString(R.string.refuse_call_permission_tips));
                }else{
                    showTip(getString(R.string.call_permission_tips));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only this request code is forwarded to the base class.
        if (requestCode == 10103) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            String listenB = b.getString("ListenB");
        }
    }

    @Override
    protected void onPositiveButtonClicked(int TipTag) {

        // Acts only for the login prompt. It opens LoginActivity for a result with the order code
        // and request code 1.
        if (TipTagLogin == TipTag) {

            Intent intent = new Intent(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("orderCode", mOrderCode);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Returns true only when the "logined" flag is set and usertype has bit 2. For example, "3"
     * gives 3 & 2 = 2 and passes, while "1" gives 0 and shows the seller-only tip. An empty
     * usertype is treated like being logged out, so the login dialog appears.
     */
    private boolean canMakeAppointment() {
        boolean result = false;

        boolean isLogined = Share.getBooleanByKey(this.getApplicationContext(), "logined");
        if (isLogined) {
            String userType = Share.getStringByKey(this.getApplicationContext(), "usertype");
            if (!"".equals(userType)) {
                if ((Integer.valueOf(userType) & 2) == 2) {
                    // 设置成必须是登录状态且必须是老师才能进行约见操作
                    result = true;
                } else {
                    showTip(getResources().getString(R.string.selleronly));
                }

            } else {
                showAlertDialog(this, getResources().getString(R.string.needlogin), TipTagLogin);
            }
        } else {
            showAlertDialog(this, getResources().getString(R.string.needlogin), TipTagLogin);
        }

        return result;
    }

    @Override
    protected String getShareTitle() {
        // Each share getter returns the value parsed by showData, or a fixed default text when
        // that value is empty.
        return !mShareTitle.equals("") ? mShareTitle : "启明辅导";
    }

    @Override
    protected String getShareContent() {
        return !mShareContent.equals("") ? mShareContent
                : "小伙伴，你好，有一条需求单信息分享给你。网址是http://www.qiming.example";
    }

    @Override
    protected String getShareTargetUrl() {
        return !mShareTargetUrl.equals("") ? mShareTargetUrl : "http://www.qiming.example";
    }

}
