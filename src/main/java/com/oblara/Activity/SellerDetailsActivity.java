/*
 * Builds one seller's detail screen. It has three pages in a ViewPager under a tab bar with a
 * sliding underline, and a header whose title fades and small image appears as the first page
 * scrolls. It also offers actions to call, text, book, favorite, share and open media. The seller
 * code comes from the launching intent and goes into every page's arguments before the adapter is
 * set. setData or showData fill in the header, phone numbers, seller id and favorite state, and
 * onClick and the favorite requests then read those fields. An accelerometer listener is
 * registered in onResume and removed in onStop, and a strong shake vibrates the phone and posts
 * SENSOR_SHAKE to the handler.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Fragment.SellerDetailFragment;
import com.oblara.Fragment.SellerDetailsMainFragment;
import com.oblara.Fragment.SellerDetailsShowFragment;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.db.DbHelper;
import com.oblara.ui.MyScrollView;
import com.oblara.util.PermissionUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerDetailsActivity extends FragmentActivityBase implements View.OnClickListener, MyScrollView.onScrollChangedListener {
    /**
     * What-code of the message posted to the handler when a shake is detected; handleMessage
     * switches on this value.
     */
    private static final int SENSOR_SHAKE = 10;
    /* 控制舞台切换 */
    ViewPager mViewPager;
    /**
     * Page 0; its msvDetail scroll view supplies the height that onScrollChanged needs before it
     * will change the header.
     */
    SellerDetailsMainFragment oneFragment;
    SellerDetailFragment twoFragment;
    SellerDetailsShowFragment threeFragment;
    /**
     * Backing list of the pager adapter; the index in this list is the page index, so buttons 0, 1
     * and 2 map to these three fragments in the order added.
     */
    List<BaseFragment> fragmentList;
    /* tab */
    Button buttonOne;
    Button buttonTwo;
    Button buttonThree;
    /**
     * Underline bar, one third of the screen wide, which imageMove slides under the selected tab.
     */
    ImageView imageviewOvertab;
    /**
     * Screen width in pixels, set in initFragment; imageMove and changeTabStyle divide it by 3 to
     * get one tab slot, e.g. 1080 gives 360.
     */
    int screenWidth;
    /**
     * Index of the selected page, updated in onPageSelected; canSwipeLeftToBack allows swipe-back
     * only while it is 0, and imageMove uses it as the animation start.
     */
    int currenttab = 0;

    TextView mTextViewFavoriteControl;

    /**
     * Seller code read once in initFragment; the reservation button and showData use this copy
     * rather than re-reading the intent.
     */
    String mSellerCode = "";
    /**
     * Decides in onClick whether a tap on the favorite control cancels or adds; set by setData,
     * showData and by successful server replies.
     */
    boolean mFavoriteExists = false;
    /**
     * Sent as the sellerId parameter of both favorite requests; stays 0 until setData or showData
     * supplies it.
     */
    Integer mSellerId = 0;
    /**
     * Preferred over serviceMobile when dialing; both may be null or empty, which sends the call
     * to the dialer with no number.
     */
    private String servicePhone;
    private String serviceMobile;
    public ImageView ivSmallHead;
    public com.oblara.common.ProgressView m_pPregressView;// 进度条
    /**
     * Only stored and returned by its accessors in this class.
     */
    private String mResponse = "";

    public String getmResponse() {
        return mResponse;
    }

    public void setmResponse(String mResponse) {
        this.mResponse = mResponse;
    }

    /**
     * While this is null, onResume and onStop skip registering and removing the shake listener.
     */
    private SensorManager sensorManager;
    private Vibrator vibrator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before the findViewById calls below, and initSmallHead must
        // run before any scroll callback because onScrollChanged reads rlTitle and tvTitle.
        super.onCreate(savedInstanceState);

        // 舞台没有标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.sellerdetails);
        this.setCustomTitle(R.string.sellerdetails);


        mTextViewFavoriteControl = (TextView) this.findViewById(R.id.favorite);

        initGesture();

        // 头部view,初始化
        initSmallHead();

        initFragment();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onStop keeps shake detection active only while the
        // screen is in the foreground.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Compares each axis reading, which includes gravity, against 15 m/s². A phone lying flat
     * reads about 9.8 on z and does not trigger, while a jolt giving x = 16 does. On a trigger it
     * vibrates 200 ms, posts SENSOR_SHAKE and calls onStop, which removes this listener so one
     * shake fires once until the next onResume.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正
            Log.i("TAG", "x轴方向的重力加速度" + x + ";y轴方向的重力加速度" + y + ";z轴方向的重力加速度" + z);
            // 任一方向的加速度超过该值即视为摇晃手机
            int medumValue = 15;
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
                vibrator.vibrate(200);
                Message msg = new Message();
                msg.what = SENSOR_SHAKE;
                handler.sendMessage(msg);

                onStop();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Created on the main thread with the default looper, so shake messages are handled on the UI
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:
            }
        }
    };

    /**
     * Looks up the header views that onScrollChanged changes; it runs from onCreate before any
     * scroll can be reported.
     */
    private void initSmallHead() {
        // 小图片
        ivSmallHead = (ImageView) findViewById(R.id.iv_small_head);
        // 标题
        tvTitle = (TextView) findViewById(R.id.title);
        // 标题layout
        rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
    }

    private RelativeLayout rlTitle;// 标题的layout
    private TextView tvTitle;
    /**
     * Set to four title heights on every scroll; the small head image fades in between one and
     * four title heights of scroll.
     */
    private int imageScrollHeight; // 滚动图片的高度
    /**
     * Refreshed only while page 0 is showing; on other pages the last measured value is kept.
     */
    private int scrollHeight; // scrollView 的高度
    private int mHeight; // 标题的高度

    /**
     * Maps the scroll offset l to header styling. With a title height of 100 the range ends at
     * 400. At l = 50 the title alpha is 255 × (1 − 0.5) = 127 and the image is hidden. At l = 250
     * the title is transparent and the image alpha is 255 × 150 / 300 = 127. From 400 on, the
     * image is fully opaque.
     */
    @Override
    /* monitor scrollview scroll height */
    public void onScrollChanged(int l) {
        Log.e("andy", "滑动--------------------" + l);

        // When the small head has no drawable, both image branches below are skipped and the title
        // keeps its last colour.
        Drawable smallIcon = null;
        if (ivSmallHead != null) {
            smallIcon = ivSmallHead.getDrawable();
        }

        mHeight = rlTitle.getHeight();// 获取标题的高度
        imageScrollHeight = mHeight * 4;// 滚动图片的高度等于标题高度的4倍

        if (mViewPager.getCurrentItem() == 0)
            if (oneFragment != null && oneFragment.msvDetail != null)
                scrollHeight = oneFragment.msvDetail.getHeight();// 滚动scrollView的高度

        // A title or scroll view that has not been laid out yet reports height 0, and stopping
        // here also avoids dividing by mHeight = 0 below.
        if (mHeight == 0 || scrollHeight == 0) {
            return;
        }

        if (l <= 0) {
            tvTitle.setTextColor(Color.argb(255, 0, 0, 0));
            ivSmallHead.setVisibility(View.GONE);
        } else if (l > 0 && l <= mHeight) {//标题随滑动逐渐淡出
            float scale = 1.0f - (float) l / mHeight;
            float alpha = (255 * scale);
            tvTitle.setTextColor(Color.argb((int) alpha, 0, 0, 0));
            ivSmallHead.setVisibility(View.GONE);
        } else if (l > mHeight && l <= imageScrollHeight) {//开始出现图片的时机
            if (smallIcon != null) {
                tvTitle.setTextColor(Color.argb(0, 0, 0, 0));
                ivSmallHead.setVisibility(View.VISIBLE);
                float scale = (float) (l - mHeight) / (float) (imageScrollHeight - mHeight);
                float alpha = (255 * scale);
                ivSmallHead.getDrawable().setAlpha((int) alpha);
            }

        } else {
            if (smallIcon != null) {
                tvTitle.setTextColor(Color.argb(0, 0, 0, 0));
                ivSmallHead.setVisibility(View.VISIBLE);
                ivSmallHead.getDrawable().setAlpha(255);
            }
        }
        // Re-places the underline at the selected tab after every scroll step.
        imageMove(mViewPager.getCurrentItem());//这句话实现了tabView 随着scrollView滑动而滑动

    }

    // 除第一个Fragment以外无法左滑退回
    @Override
    protected boolean canSwipeLeftToBack() {
        return currenttab == 0;
    }

    /**
     * Wires the tab buttons and creates the three pages. The same arguments bundle goes to every
     * page before the adapter is attached, so each page has the seller code when it is first
     * added.
     */
    private void initFragment() {

        buttonOne = (Button) findViewById(R.id.btn_one);
        buttonTwo = (Button) findViewById(R.id.btn_two);
        buttonThree = (Button) findViewById(R.id.btn_three);

        buttonOne.setOnClickListener(this);
        buttonTwo.setOnClickListener(this);
        buttonThree.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        fragmentList = new ArrayList<BaseFragment>();
        oneFragment = new SellerDetailsMainFragment();
        twoFragment = new SellerDetailFragment();
        threeFragment = new SellerDetailsShowFragment();

        fragmentList.add(oneFragment);
        fragmentList.add(twoFragment);
        fragmentList.add(threeFragment);

        // Keeps the code for later use; getSellerCode is called again inside setFragmentData to
        // fill the bundle.
        mSellerCode = getSellerCode();
        setFragmentData(getSellerCode());// 设置fragment传递数据

        /*
         * 改变tab中的imageviewOvertab的宽度: 本显示屏的宽度 / tab的标签所占的个数
         */
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;// 获取屏幕宽度
        buttonTwo.measure(0, 0);
        imageviewOvertab = (ImageView) findViewById(R.id.imgv_overtab);
        // 显示一个底部色块(overtab),宽度为屏幕的三分之一
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                screenWidth / 3,
                3);

        // 让色块位于tab栏的下方
        params.addRule(RelativeLayout.BELOW, R.id.ll_tabs);
        imageviewOvertab.setLayoutParams(params);

        /*
         * 使ViewPager中的内容((ArrayLit<Fragment>,fragmentList))适配到Viewpager
         * FragmentStatePagerAdapter为抽象类(改为实例之后变为MyFrageStatePagerAdapter)
         */
        mViewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
        // 为ViewPager添加滑动监听器,使Viewpager的切换实现imgv_overtab的滚动
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // currenttab is updated before imageMove runs, so the start and end offsets match
                // and the zero-length animation simply puts the bar at the new slot.
                currenttab = position;

                imageMove(mViewPager.getCurrentItem());
                changeTabStyle(mViewPager.getCurrentItem());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Shows or hides the seller data block and the bottom tab bar together.
     */
    private void showBody(Boolean f) {
        findViewById(R.id.sellerdetailsdata).setVisibility(f ? View.VISIBLE : View.GONE);
        findViewById(R.id.but_tab).setVisibility(f ? View.VISIBLE : View.GONE);
    }

    // 从链接打开时取查询参数 sellercode，否则取 extras 中的 sellerCode
    public String getSellerCode() {
        // When launched from a link, the value comes from the "sellercode" query parameter and is
        // null if that parameter is absent. Otherwise the intent must carry extras with
        // "sellerCode".
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            return uri.getQueryParameter("sellercode");
        } else {
            Bundle bundle = this.getIntent().getExtras();
            return bundle.getString("sellerCode");
        }
    }

    private void setFragmentData(String json) {
        // One bundle with key "sellerId", holding the seller code, is shared by all three
        // fragments.
        Bundle bundle = new Bundle();

        bundle.putString("sellerId", getSellerCode());// 传递卖家的编码
        for (int i = 0; i < fragmentList.size(); i++) {
            fragmentList.get(i).setArguments(bundle);
        }
    }

    // bind data
    private void showData(String json) {


        // Parses the header JSON. Each key is read with getString, so a missing key throws
        // JSONException, stops the method at that point and leaves the remaining fields unchanged.
        // sellerId must be an integer JSON number for the cast, which the JSONException catch does
        // not cover.
        setFragmentData(json);

        try {
            JSONObject jb = new JSONObject(json);
            mShareTitle = Helper.checkStringNull(jb.getString("shareTitle"));
            mShareContent = Helper.checkStringNull(jb.getString("shareContent"));
            mShareLogoUrl = Helper.checkStringNull(jb.getString("shareLogoUrl"));
            mShareTargetUrl = Helper.checkStringNull(jb.getString("shareTargetUrl"));
            servicePhone = jb.getString("servicePhone");
            servicePhone = Helper.checkStringNull(servicePhone);
            serviceMobile = jb.getString("serviceMobile");
            serviceMobile = Helper.checkStringNull(serviceMobile);
            mSellerId = (Integer) jb.get("sellerId");
            String sellerCode = Helper.checkStringNull(mSellerCode);
            Show(R.id.sellercode, sellerCode);

            String pt = Helper.checkStringNull(jb.getString("contact"));
            Show(R.id.publictitle, pt);

            String fastBlockName = Helper.checkStringNull(jb.getString("fastBlockName"));
            Show(R.id.fastBlockName, fastBlockName);

            String favoriteExists = jb.getString("favoriteExists");
            favoriteExists = Helper.checkStringNull(favoriteExists);
            // Only the exact string "1" counts as already favorited; any other value shows the
            // add-favorite text.
            if (favoriteExists.equals("1")) {
                mFavoriteExists = true;
                updateFavoriteText(getResources().getString(R.string.alreadyfavorite));
            } else {
                mFavoriteExists = false;
                updateFavoriteText(getResources().getString(R.string.tab_main_favorite));
            }
            // 闪烁预约
            View view = findViewById(R.id.reservation);
            startFlick(view);

            DbHelper dbhelper = new DbHelper(this);
            // Records the visit keyed by seller code, labelled with block name, contact and code
            // joined with no separator.
            dbhelper.addHistory(sellerCode, String.format("%s%s%s", fastBlockName, pt, sellerCode));

            // Title reads code followed by the contact in parentheses, e.g. code A12 and contact
            // Li give "A12(Li)".
            this.setCustomTitle(String.format("%s(%s)", sellerCode, pt));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置头部显示的数据及收藏状态
     *
     * @param contact
     * @param fastBlockName
     * @param servicePhone
     * @param serviceMobile
     */
    public void setData(String contact, String fastBlockName, String servicePhone, String serviceMobile, int sellerId, boolean favoriteExist) {
        // This shows the body and the tab bar, then stores the phones, id and favorite state that
        // onClick relies on.
        showBody(true);
        // Reads the code again from the intent, so it shows the same value that initFragment
        // stored in mSellerCode.
        Show(R.id.sellercode, Helper.checkStringNull(getSellerCode()));
        Show(R.id.publictitle, contact);
        Show(R.id.fastBlockName, fastBlockName);

        View view = findViewById(R.id.reservation);
        startFlick(view);

        this.servicePhone = servicePhone;
        this.serviceMobile = serviceMobile;
        mSellerId = sellerId;
        mFavoriteExists = favoriteExist;

        if (mFavoriteExists)
            mTextViewFavoriteControl.setText(getResources().getString(R.string.alreadyfavorite));
        else
            mTextViewFavoriteControl.setText(getResources().getString(R.string.tab_main_favorite));
    }


    protected Drawable GePhotot(String cover) {

        try {
            String urlpath = cover;
            Drawable drawable = null;
            if (URLUtil.isHttpUrl(urlpath)) {
                URL url = new URL(urlpath);
                /* 打开连接 */
                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();
                /* 设定取得的是输入流 */
                con.setDoInput(true);
                /* 连接 */
                con.connect();
                /* get input stream 取得数据 */
                InputStream is = con.getInputStream();
                drawable = Drawable.createFromStream(is, "src");
                /* close inputStream */
                is.close();
            } else {
                drawable = Drawable.createFromPath("");
            }
            return drawable;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The id must refer to a TextView in the current layout; the cast is unchecked until runtime.
     */
    protected void Show(int id, String msg) {
        TextView textMsg = (TextView) findViewById(id);
        textMsg.setText(msg);
    }

    protected void initViewMap(String strCode, String strTitle, String strMapId) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.phone) {
            // 有服务电话则直接拨打,没有的情况下才拨服务手机
            if (servicePhone != null && servicePhone.length() > 0) {
                Helper.dial(servicePhone);
            } else if (serviceMobile != null && serviceMobile.length() > 0) {
                Helper.dial(serviceMobile);
            } else // 打开系统拨号程序
            {
                // Opens the system dialer without a number.
                Intent intent = new Intent("android.intent.action.CALL_BUTTON");
                startActivity(intent);
            }

        }

        else if (view.getId() == R.id.msg) {
            // 有服务手机则发送短信给服务手机,否则号码留空
            String number = "";
            // SMS goes only to the mobile number; with none, the composer opens with an empty
            // recipient and body.
            if (serviceMobile != null && serviceMobile.length() > 0) {
                number = serviceMobile;
            }
            Helper.goSendSms(this, number, "");
        }

        /**
         * 跳转至预约界面
         */
        else if (view.getId() == R.id.reservation) {
            // Opens the booking screen for this seller, marked as not launched from the home
            // screen.
            String sellerCode = mSellerCode;
            Intent intent = new Intent(SellerDetailsActivity.this,
                    AppointmentSellerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("sellerCode", sellerCode);
            bundle.putBoolean("fromHome", false);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        else if (view.getId() == R.id.favorite) {
            // Sends the opposite of the current state; the flag changes only after the server
            // replies with resultId "0".
            if (mFavoriteExists)
                cancelFavorite();
            else favorite();
        } else if (view.getId() == R.id.back) {
            this.finish();
        } else if (view.getId() == R.id.imageShare) {
            this.share();
        } else if (view.getId() == R.id.btn_one) {//第一个tab
            changeView(0);
        } else if (view.getId() == R.id.btn_two) {//第二个tab
            changeView(1);
        } else if (view.getId() == R.id.btn_three) {
            changeView(2);
        } else if (view.getId() == R.id.photo) {
            // The view must carry a String id under tag_first and an Integer media type under
            // tag_second, which openShow maps to a viewer.
            String id = (String) view.getTag(R.id.tag_first);
            int type = (Integer) view.getTag(R.id.tag_second);
            openShow(id, type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 拨打电话权限的请求码
        if (requestCode == PermissionUtils.mSellerDetailCallPhoneRequestCode) {
            // API 23才有
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (servicePhone != null && servicePhone.length() > 0) {
                    Helper.dial(servicePhone);
                } else if (serviceMobile != null && serviceMobile.length() > 0) {
                    Helper.dial(serviceMobile);
                } else // 打开系统拨号程序
                {
                    Intent intent = new Intent("android.intent.action.CALL_BUTTON");
                    startActivity(intent);
                }
            } else {
                // Picks between two tip texts depending on whether the system would still show a
                // rationale for this permission.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                    showTip(getString(R.string.call_permission_tips));
                } else {
                    //到app Infomation界面打开权限
                    showTip(getString(R.string.refuse_call_permission_tips));
                }
            }
        }
    }

    /**
     * Chooses the viewer activity from the media type code and passes the id with an empty action.
     * The type must be one of the three listed codes for an intent to exist.
     */
    private void openShow(String id, int type) {
        Intent intent = null;
        //图片
        if (Define.MeduimType.Photo.getCode() == type) {
            intent = new Intent(this, ShowPhotoActivity.class);
        } else if (Define.MeduimType.Audio.getCode() == type) {
            intent = new Intent(this, ShowAudioActivity.class);
        } else if (Define.MeduimType.Vidoe.getCode() == type) {
            intent = new Intent(this, ShowVideoActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("action", "");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void updateFavoriteText(String text) {
        mTextViewFavoriteControl.setText(text);
    }

    /**
     * Creates a new ProgressView on each call and keeps it in m_pPregressView, which both request
     * handlers dismiss; cancelling only logs.
     */
    protected void showProgress() {
        m_pPregressView = new ProgressView(this, R.string.submitting);
        m_pPregressView
                .setOnCancelListener(new ProgressView.OnCancelListener() {
                    @Override
                    public void onCancel(ProgressView dialog) {
                        Log.i("progress", "cancel");
                    }
                });
        m_pPregressView.show();
    }

    /**
     * Sends a GET to the host's /http/Favorite with command=cancel, the auth parameters and
     * sellerId. resultId "0" clears the flag, resets the text and shows resultDesc as a tip. Any
     * other resultId only toasts resultDesc, and a transport failure shows a dialog.
     */
    private void cancelFavorite() {
        String uriString = String.format("%s/http/Favorite", getHostIp());
        uriString = appendCommonUrlPara(uriString);
        AsyncHttpClient client = this.initAsyncHttpClient(this);
        this.addLanguageParameter(client);
        final RequestParams params = new RequestParams();
        params.put("command", "cancel");
        this.addAuthPara(params);
        params.put("sellerId", mSellerId);
        showProgress();
        client.get(uriString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int flag, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                m_pPregressView.dismiss();
                String error1 = getResources().getString(
                        R.string.cancelfavoritefailure);
                showTipDialog(SellerDetailsActivity.this, error1);
            }

            @Override
            public void onSuccess(int responsebody, Header[] headers,
                                  byte[] responseBod) {
                // Decodes the body with the platform default charset before JSON parsing;
                // malformed JSON is only logged, after the progress view has been dismissed.
                String msg = new String(responseBod);

                m_pPregressView.dismiss();

                try {
                    JSONObject jb = new JSONObject(msg);
                    String resultId = jb.getString("resultId");
                    String resultDesc = jb.getString("resultDesc");
                    if ("0".equals(resultId)) {
                        mFavoriteExists = false;
                        updateFavoriteText(getResources().getString(
                                R.string.tab_main_favorite));
                        showTip(resultDesc);
                    } else {
                        Toast toast = Toast.makeText(
                                SellerDetailsActivity.this.getApplication(),
                                resultDesc, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * Mirror of cancelFavorite with command=do; on resultId "0" it sets the flag and shows the
     * already-favorited text.
     */
    private void favorite() {
        String uriString = String.format("%s/http/Favorite", getHostIp());
        uriString = appendCommonUrlPara(uriString);

        AsyncHttpClient client = this.initAsyncHttpClient(this);
        this.addLanguageParameter(client);
        final RequestParams params = new RequestParams();
        params.put("command", "do");
        this.addAuthPara(params);
        params.put("sellerId", mSellerId);
        showProgress();
        client.get(uriString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int flag, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                m_pPregressView.dismiss();
                String error1 = getResources().getString(
                        R.string.favoritefailure);
                showTipDialog(SellerDetailsActivity.this, error1);
            }

            @Override
            public void onSuccess(int responsebody, Header[] headers,
                                  byte[] responseBod) {
                String msg = new String(responseBod);

                m_pPregressView.dismiss();

                try {
                    JSONObject jb = new JSONObject(msg);
                    String resultId = jb.getString("resultId");
                    String resultDesc = jb.getString("resultDesc");
                    if ("0".equals(resultId)) {
                        mFavoriteExists = true;
                        updateFavoriteText(getResources().getString(
                                R.string.alreadyfavorite));
                        showTip(resultDesc);
                    } else {
                        Toast toast = Toast.makeText(
                                SellerDetailsActivity.this.getApplication(),
                                resultDesc, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    @Override
    protected String getShareLogo() {
        // An empty logo URL falls back to the fixed path pattern shown here.
        return mShareLogoUrl.equals("") ? "%s/data/zero/share.png" : mShareLogoUrl;
    }

    @Override
    protected String getShareTitle() {
        return mShareTitle.equals("") ? "名师在线": mShareTitle;
    }

    @Override
    public String getShareContent() {
        // Built-in fallback text used when the server sent no share content.
        String shareContent = "\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\u1e69\u05e8\u04b5\ufffd\ufffd\ufffd\u03b7\ufffd\ufffd\ufffdhttp://www.tianyoujiajiao.com";
        return mShareContent.equals("") ? shareContent : mShareContent;
    }

    @Override
    protected String getShareTargetUrl() {
        return mShareTargetUrl.equals("") ? "http://www.tutor-app.example" : mShareTargetUrl;
    }

    /**
     * 将图片移动到当前列表标签下
     *
     * @param currentIndex 当前滚动到第几页
     */
    private void imageMove(int currentIndex) {
        /**
         * 这里是将当前滚动到的标签的第几个，乘以一个标签在整个屏幕下所占的位置
         *
         * fromXDelta:动画起始时 View 的 X 坐标
         * toXDelta:动画结束时的 X 坐标
         * fromYDelta:动画起始时 View 的Y 坐标
         * toYDelta:动画结束时的Y 坐标
         */
        TranslateAnimation translateAnimation = new TranslateAnimation(currenttab * (screenWidth / 3), currentIndex * (screenWidth / 3), 0, 0);

        // Keeps the bar at the end offset after the animation; without it the view would jump back
        // to x = 0.
        translateAnimation.setFillAfter(true);  // true:图片动画停止在结束位置
        translateAnimation.setDuration(0);      // 持续时间设为0，使得图片切换更敏捷

        imageviewOvertab.startAnimation(translateAnimation);
    }

    /**
     * Scrolls smoothly to the page; onPageSelected then updates currenttab, the underline and the
     * tab colours.
     */
    private void changeView(int desTab) {
        mViewPager.setCurrentItem(desTab, true);
    }

    /**
     * 修改大标签的字体颜色 ,设置哪个tab的字体颜色
     *
     * @param currentItemIndex 将要被激活的tab索引
     */
    private void changeTabStyle(int currentItemIndex) {
        List<Button> tabs = new ArrayList<Button>();

        tabs.add(buttonOne);
        tabs.add(buttonTwo);
        tabs.add(buttonThree);

        /*遍历所有的tab,令所有tab都显示为黑色字体*/
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTextColor(getResources().getColor(R.color.black));
        }

        /*将当前的所属的tab设置为某种颜色*/
        for (int i = 0; i < tabs.size(); i++) {
            Button btn = tabs.get(i);

            if (btn.getLeft() >= (screenWidth / 3 * currentItemIndex)) {
                btn.setTextColor(getResources().getColor(R.color.highlightcolor));
                break;
            }
        }
    }

    @Override
    public void retry() {

    }
    /**
     * 内部类:实现FragmentStatePagerAdapter重写需要适配的方法
     */
    class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept so instantiateItem and destroyItem can run their own show and hide transactions.
         */
        private FragmentManager mFm;

        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
            mFm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance, so each page keeps the arguments set in initFragment.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Shows the fragment again in case destroyItem hid it earlier.
            BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
            mFm.beginTransaction().show(fragment).commit();
            return fragment;

        }

        // 只隐藏而不销毁Fragment
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Hides the fragment instead of calling super, so it stays attached and keeps its
            // views and state; the instance comes from fragmentList, not from the passed object.
            BaseFragment fragment = fragmentList.get(position);
            mFm.beginTransaction().hide(fragment).commit();
        }
    }

}
