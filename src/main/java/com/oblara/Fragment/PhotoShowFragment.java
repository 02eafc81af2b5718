/*
 * Loads one photo record by `id` and fills the seller code, publish date and description text
 * views. It stores the record's share fields on the host activity, then downloads the image and
 * shows a downsampled bitmap in a `TouchImageView`. Loading starts only when the activity is
 * created and the page is visible to the user, and it runs at most once per instance. The request
 * goes first to the details endpoint; its `showBody.url` drives a second binary request. The
 * fit-and-center helpers share `matrix`, `bitmap` and `dm`, so a bitmap and display metrics must
 * exist before they run.
 */
package com.oblara.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.R;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.base.BaseFragment;
import com.oblara.widget.TouchImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShowFragment extends BaseFragment {
    private int code;
    /**
     * `id` goes into the details query string. `urlPhoto` is filled from the response's
     * `showBody.url`.
     */
    private String id, urlPhoto;
    /**
     * Set in `onActivityCreated`. Together with `mIsVisibleToUser` it gates `initData`.
     */
    private boolean mActivityCreate;
    /**
     * One-shot guard so that repeated `initData` calls send only one details request.
     */
    private boolean mIsInitData;
    private TextView textViewDescription;
    private TextView textViewPublishedOn;
    private TextView textViewSellerCode;
    /**
     * Path segment of the details endpoint, chosen in `getContent`. It stays empty when the
     * activity intent has no extras.
     */
    protected String backendHandler = "";

    /**
     * Sets the code and id.
     */
    public void setCodeAndId(int code, String id) {
        // `id` is read by `getContent` when the URL is built, so it must be set before both load
        // conditions become true.
        this.code = code;
        this.id = id;
    }

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.showphoto, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // `initData` is also reached when visibility changes, so whichever of the two conditions
        // becomes true last lets the load pass.
        mActivityCreate = true;
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // The views and the network call need both a created activity and a visible page; until
        // then this returns quietly so a later call can retry.
        if (!mActivityCreate || !mIsVisibleToUser) {
            return;
        }

        if (mIsInitData) {
            return;
        }

        // Set before the request starts so a second visibility or activity callback cannot start
        // another one.
        mIsInitData = true;
        textViewSellerCode = (TextView) mRootView.findViewById(R.id.sellercode);
        textViewPublishedOn = (TextView) mRootView.findViewById(R.id.publishedOn);
        textViewDescription = (TextView) mRootView.findViewById(R.id.description);

        getContent();
    }


    private void getContent() {
        Bundle localBundle = getActivity().getIntent().getExtras();
        if (localBundle != null) {
            // An `action` of "u", in any letter case, selects `ushowdetails`; any other value
            // selects `showdetails`.
            backendHandler = localBundle.getString("action").equalsIgnoreCase("u") ? "ushowdetails"
                    : "showdetails";
        }
        // For example, host `h` with handler `showdetails` and id `42` gives
        // `h/http/showdetails?id=42`, followed by the common parameters.
        String url = super.appendCommonUrlPara(String.format("%s/http/%s?id=%s", super.getHostIp(), backendHandler, id));
        String lan = super.getLanguageEnv();
        AsyncHttpClient client = super.initAsyncHttpClient(getContext());
        client.addHeader("Accept-Language", lan);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response can arrive after the fragment has been detached; with no activity,
                // the views and casts below must not be touched.
                if (getActivity() == null) {
                    return;
                }
                String result = new String(responseBody);
                JSONObject jsonOb;
                try {
                    jsonOb = new JSONObject(result);
                    // A `resultId` of "0" marks success. Any other value shows the server's
                    // `resultDesc` as a toast and leaves the loading state as it is.
                    if ("0".equals(jsonOb.getString("resultId"))) {
                        showData(result);
                    } else {
                        showTip(jsonOb.getString("resultDesc"));
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged, so the loading indicator stays up.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors switch the page to the retry state.
                showErrorWithRetry();
            }
        });
    }

    /**
     * Reveals the `photodata` block and removes the full-screen loader. It is called after the
     * image succeeds or fails and when `url` is missing, so the text shows even without a picture.
     */
    private void showBody() {
        LinearLayout massage = (LinearLayout) mRootView.findViewById(R.id.photodata);
        massage.setVisibility(View.VISIBLE);
        hideIndicator();
    }

    private void showData(String result) {
        showBasicInfo(result);
        try {
            JSONObject jsonOb = new JSONObject(result);
            // If `showBody` or its `url` is absent, the catch below still reveals the text fields
            // without starting an image download.
            JSONObject showBody = (JSONObject) jsonOb.get("showBody");
            urlPhoto = showBody.getString("url");
            Log.e("fansiyu", "图片的连接==" + urlPhoto);
            getPhoto();

        } catch (JSONException e) {
            e.printStackTrace();
            showBody();
        }

    }

    TouchImageView mTouchImageView;
    ImageView imgView;

    protected void getPhoto() {
        // Both fields point at the same `R.id.photo` view: `imgView` as a plain `ImageView` for
        // matrix and screen position, `mTouchImageView` for the bitmap and its zoom.
        imgView = (ImageView) mRootView.findViewById(R.id.photo);
        mTouchImageView = (TouchImageView) mRootView.findViewById(R.id.photo);
        GetPhoto();
    }

    Bitmap bitmap;
    /**
     * Current image transform. `savedMatrix` is the restore point when a zoom would pass
     * `MAX_SCALE`.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Gesture state, one of `NONE`, `DRAG` or `ZOOM`; `CheckView` clamps scale only in `ZOOM`.
     */
    int mode = NONE;
    PointF prev = new PointF();
    PointF mid = new PointF();
    float dist = 1f;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    float minScaleR;// 最小缩放比例
    static final float MAX_SCALE = 4f;// 最大缩放比例
    float mPaddingBottom = (float) 10.0;//底部padding
    DisplayMetrics dm;// 获取当前屏幕的密度

    /**
     * Reads the screen size into `dm` first, because `minZoom` and `center` both depend on it. It
     * then fits and centers the bitmap and pushes `matrix` to the view.
     */
    private void zoom() {

        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        minZoom();
        center();
        imgView.setImageMatrix(matrix);
    }

    private boolean mViewIsInit = false;

    protected void GetPhoto() {
        AsyncHttpClient client = super.initAsyncHttpClient(getContext());
        // Local copy taken when the call is made; the request uses this value even if the field
        // changes later.
        String urlPhoto = this.urlPhoto;
        // The binary handler accepts only these content types. Responses of other types go to
        // `onFailure`, which still reveals the text.
        String[] allowedTypes = new String[]{"image/png", "image/jpeg"};
        client.get(urlPhoto, new BinaryHttpResponseHandler(allowedTypes) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Called before the activity check so the text appears even if the fragment was
                // detached meanwhile.
                showBody();
                if (getActivity() != null) {
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    int height = wm.getDefaultDisplay().getHeight();
                    // Target is 80% of the screen. For example, a 1080x1920 display gives a
                    // requested size of 864x1536.
                    bitmap = decodeSampledBitmapFromResource(binaryData, (int) (0.8 * width), (int) (0.8 * height));
                    mTouchImageView.setImageBitmap(bitmap);
                    mTouchImageView.setZoom(1f);
                    imgView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                showBody();
            }

        });

    }

    /**
     * Each ratio is rounded to the nearest integer and the smaller one wins. For a 4000x3000 image
     * and 864x1536: height round(1.95)=2, width round(4.63)=5, result 2. An image no larger than
     * the request in either dimension gets 1. `BitmapFactory` rounds a non-power-of-two sample
     * size down, so 5 would act as 4.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始圖片的高
        final int height = options.outHeight;
        // 原始圖片的寬
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 算出實際高度與請求高度的比例
            final int heightRatio = Math.round((float) height / (float) reqHeight);

            // 算出實際寬度與請求寬度的比例
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // 選擇寬和高中最小的比率做為inSampleSize的值，這樣可以保證最終圖片的寬和高
            // 一定都會大于等于目標的寬和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Two passes over the same bytes. The first only fills `outWidth` and `outHeight` without
     * allocating pixels; the second decodes at the computed sample size. The result is null when
     * the bytes are not a decodable image.
     */
    public Bitmap decodeSampledBitmapFromResource(byte[] binaryData, int reqWidth, int reqHeight) {

        // 第一次解析將inJustDecodeBounds設置為true，來取得圖片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);

        //调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        //使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
    }

    private void CheckView() {
        float p[] = new float[9];
        matrix.getValues(p); //映射数组，该数组包含：MSCALE_X, MSKEW_X, MTRANS_X, MSKEW_Y, MSCALE_Y, MTRANS_Y, MPERSP_0, MPERSP_1, MPERSP_2
        if (mode == ZOOM) {   //限制缩小比例
            // `p[0]` is the X scale. Below the minimum, the matrix is replaced by a pure scale,
            // which drops any translation; the `center()` call below then repositions the image.
            if (p[0] < minScaleR) {
                matrix.setScale(minScaleR, minScaleR);
            }
            if (p[0] > MAX_SCALE) {
                // Past the maximum, the whole transform reverts to the state saved before the
                // gesture, not to exactly `MAX_SCALE`.
                matrix.set(savedMatrix);
            }
        }
        center();//图片居中

    }

    /**
     * 最小缩放比例
     */
    private void minZoom() {
        //获取图片距离底部的高度
        int[] location = new int[2];
        imgView.getLocationOnScreen(location);

        // Space from the view's top on screen to the display bottom, less a 10 px margin.
        float bottomHeight = (float) dm.heightPixels - location[1] - mPaddingBottom;//底部高度

        // Fits the whole image both ways. For a 1080x1920 screen, view top 200 and a 2000x1500
        // bitmap: bottomHeight 1710, ratios 0.54 and 1.14, so `minScaleR` is 0.54.
        minScaleR = Math.min(
                (float) dm.widthPixels / (float) bitmap.getWidth(),
                bottomHeight / (float) bitmap.getHeight());

        // Only shrinks. An image that already fits keeps scale 1, yet `minScaleR` is still stored
        // for `CheckView` clamping.
        if (minScaleR < 1.0) {
            matrix.postScale(minScaleR, minScaleR);
        }
    }

    private void center() {
        center(true, true);
    }

    protected void center(boolean horizontal, boolean verticalmin) {
        Matrix m = new Matrix();
        m.set(matrix);
        // The bitmap bounds are mapped through a copy of `matrix` to get the rectangle as
        // currently displayed.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;

        if (verticalmin) {
            int screenHeight = dm.heightPixels;

            //获取图片距离底部的高度
            int[] location = new int[2];
            imgView.getLocationOnScreen(location);

            float bottomHeight = (float) dm.heightPixels - location[1] - mPaddingBottom;//底部高度

            // A shorter image is centered on the full screen height, not on `bottomHeight`. A
            // taller one is pulled up to remove a top gap, or down so its bottom meets the view's
            // height.
            if (height < bottomHeight) {
                //如果图片高度小于
                deltaY = (screenHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < bottomHeight) {
                deltaY = imgView.getHeight() - rect.bottom;
            }
        }
        if (horizontal) {
            int screenWidth = dm.widthPixels;

            // For example, a 540 px wide image at `left` 0 on a 1080 px screen gets `deltaX` 270.
            // A wider image only has gaps at the left or right closed.
            if (width < screenWidth) {
                //如果图片宽度小于屏幕宽度，则图片居中
                deltaX = (screenWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < screenWidth) {
                deltaX = screenWidth - rect.right;
            }

        }
        // Both corrections are applied as one translation on top of the existing transform.
        matrix.postTranslate(deltaX, deltaY);

    }

    /**
     * 多点触控
     */
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void showBasicInfo(String result) {
        // Share fields are parsed separately first, so a share key missing there does not block
        // the text below.
        setShareInfo(result);
        JSONObject jsonOb;
        final String sellerCode;
        String description, publishedon, publisher;
        try {
            jsonOb = new JSONObject(result);

            JSONObject showBody = (JSONObject) jsonOb.get("showBody");
            // `sellerCode` is read from the top level, while description and date come from
            // `showBody`. Any missing key stops the rest, including the click setup.
            publisher = jsonOb.getString("sellerCode");

            description = showBody.getString("description");
            publishedon = showBody.getString("publishedOn");

            textViewSellerCode.setText(publisher);
            textViewPublishedOn.setText(publishedon);
            textViewDescription.setText(description);

            // Copied into a `final` local so the anonymous click listener can capture it.
            sellerCode = publisher;

            initClick(sellerCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires the host to be a `FragmentActivityBase`. All four keys are read in order, and the
     * first missing one skips the rest.
     */
    protected void setShareInfo(String resultJson) {
        JSONObject jsonOb;
        try {

            jsonOb = new JSONObject(resultJson);
            FragmentActivityBase shareActivity = (FragmentActivityBase) getActivity();
            shareActivity.mShareTitle = jsonOb.getString("shareTitle");
            shareActivity.mShareContent = jsonOb.getString("shareContent");
            shareActivity.mShareLogoUrl = jsonOb.getString("shareLogoUrl");
            shareActivity.mShareTargetUrl = jsonOb.getString("shareTargetUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the seller row opens `SellerDetailsActivity` with the captured code under the
     * `sellerCode` extra.
     */
    protected void initClick(final String sellerCode) {
        LinearLayout lin = (LinearLayout) mRootView.findViewById(R.id.sellercodeline);
        lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SellerDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sellerCode", sellerCode);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

}
