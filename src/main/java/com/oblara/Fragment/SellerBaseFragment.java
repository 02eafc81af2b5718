/*
 * Abstract fragment base: `onCreateView` inflates `getResourceId()`, then calls the subclass hooks
 * `initView` and `initData` in that order. It supplies helpers for loading, retry and error states
 * that look up fixed view ids in the layout. Its dialogs pass a request number back to overridable
 * callbacks, and it offers toasts and thin `Helper` wrappers for URL parameters, auth and
 * language. City changes are tracked by comparing a per-fragment `Date` with `MyApplication`'s on
 * every `onResume`. An optional fling detector can finish the activity on a rightward swipe.
 */
package com.oblara.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.oblara.Activity.CustomDialog;
import com.oblara.Activity.CustomEditDialog;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.LoginActivity;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.db.DbHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public abstract class SellerBaseFragment extends Fragment {

    /**
     * True until the first `onPause`. Before that, `detectCityChanged` records a change without
     * calling `onCityChanged`.
     */
    protected boolean mFirstAppear = true;
    protected Context mContext;
    protected int currPageIndex = 1;
    protected View mRootView;
    /**
     * Set in `onAttach`, which runs before `onCreate`, and set again there from `getActivity()`.
     */
    private Activity activity;
    private View.OnTouchListener gestureListener;
    protected String mLocationBroadcastName = "";
    protected String mShareTitle = "";
    protected String mShareContent = "";
    protected String mShareLogoUrl = "";
    protected String mShareTargetUrl = "";
    protected ProgressView mPrpgressView;
    /**
     * Null until `setLastUpdateTime` is first called.
     */
    private Date mLastRefreshDate = null;   // 每次刷新/加载 更新时间
    private GestureDetector gestureDetector;
    protected boolean mIsInit = false;
    protected boolean mExit = false;
    /**
     * Set to true by `initGesture`.
     */
    public boolean supportGesture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mFirstAppear = true;
        initTipUI();
        // True between `onCreate` and `onDestroy`.
        isValid = true;
    }

    @Override
    public void onResume() {
        // Runs before `super.onResume()`, so a subclass's `onCityChanged` runs before the base
        // resume logic.
        detectCityChanged();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isValid = false;
    }

    /**
     * Compared by reference with the application's `Date`, so each new `Date` from
     * `markCityChanged` counts as a new change for this fragment.
     */
    protected Date localLastTimeCityChanged = null;

    // -------------- public methods
    public void setCustomTitle(String title) {
        // The layout must contain a `TextView` with the support library's `title` id.
        TextView textViewTitle = (TextView) mRootView.findViewById(android.support.v4.R.id.title);
        textViewTitle.setText(title);
    }

    /**
     * Refresh and load-more failures keep the current list and only show a dialog. Any other load
     * type falls back to the cached JSON under `cacheKet`, shown through `showData` with the same
     * `loadType`. With no cache it shows the retry state.
     */
    protected void httpRequestfailed(Context context, int containerId, String cacheKet, final Define.LoadType loadType) {
        if (Define.LoadType.PULL_TO_REFRESH==loadType){
            showErrorTipDialog(R.string.error_network_problem);
        }else if(Define.LoadType.PULL_TO_LOADMORE==loadType){
            showErrorTipDialog(R.string.error_network_problem);
        }else{
            String resultCache = DbHelper.getCache(context, cacheKet);
            if (resultCache!=null){
                mRootView.findViewById(containerId).setVisibility(View.VISIBLE);
                hideIndicator();
                showData(resultCache, loadType);
            } else {
                showErrorWithRetry();
            }
        }
    }

    protected void showProgress(String msg) {
        // Each call creates a new `ProgressView` and replaces the field reference; cancelling only
        // logs.
        mPrpgressView = new ProgressView(activity, msg);
        mPrpgressView.setOnCancelListener(new ProgressView.OnCancelListener() {

            public void onCancel(ProgressView dialog) {
                Log.i("progress", "cancel");
            }
        });
        mPrpgressView.show();
    }

    /**
     * `reqNo` is passed unchanged to the button callbacks so subclasses can tell which prompt was
     * answered.
     */
    protected void showAlertDialog(Context context, String msg, final int reqNo) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onPositiveButtonClicked(reqNo);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onNegativeButtonClicked(reqNo);
            }
        });

        builder.create().show();
    }

    protected void showTipDialog(Context context, String msg) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onButtonOfTipDialogClicked();
            }
        });

        builder.create().show();
    }

    protected void onButtonOfTipDialogClicked() {

    }

    /**
     * `reqNo` 1 marks `mExit` and calls `setLogout(false)` on the host, which must be a
     * `FragmentActivityBase`. Any other value runs `preFinished` and then closes the activity.
     */
    protected void onPositiveButtonClicked(int reqNo) {
        if (1 == reqNo) {
            mExit = true;
            FragmentActivityBase baseActivity = (FragmentActivityBase) activity;
            baseActivity.setLogout(false);
        } else {
            preFinished();
            activity.finish();
        }
    }

    protected void onNegativeButtonClicked(int reqNo) {

    }

    protected void preFinished() {

    }

    /**
     * Prefills the dialog with `text` and limits input to `maxlen`. The positive button forwards
     * the edited text with `reqNo`.
     */
    protected void showEditDialog(Context context, String msg, String text, int maxlen, final int reqNo) {
        CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
        builder.setMessage(msg);
        builder.setReturnValue(text);
        builder.setMaxLen(maxlen);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok, new CustomEditDialog.OnTestListening() {
            public void TestListening(DialogInterface dialog, int which, String text) {
                dialog.dismiss();
                onEditPositiveButtonClicked(reqNo, text);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onNegativeButtonClicked(reqNo);
            }
        });

        builder.create().show();
    }

    protected void onEditPositiveButtonClicked(int reqNo, String text) {

    }

    /**
     * A fresh `Date` marks the change, so every fragment holding an older reference reacts once on
     * its next resume.
     */
    protected void markCityChanged() {
        MyApplication myApplication = MyApplication.getInstance();
        myApplication.setCityChanged(true);
        myApplication.setLastTimeCityChanged(new Date());
    }

    /**
     * For example, after `markCityChanged`, a fragment holding an older `Date` stores the new one,
     * calls `onCityChanged` and returns true, unless it has not yet paused once. A later resume
     * sees the same reference and returns false. The global flag is not cleared here.
     */
    protected boolean detectCityChanged() {
        boolean cityChanged = false;
        MyApplication myapp = MyApplication.getInstance();
        if (myapp.isCityChanged() && localLastTimeCityChanged != myapp.getLastTimeCityChanged()) {
            localLastTimeCityChanged = myapp.getLastTimeCityChanged();
            if (!mFirstAppear) {
                cityChanged = true;
                onCityChanged();
            }
        }
        return cityChanged;
    }

    protected boolean citySelected() {
        return Helper.citySelected(activity);
    }

    protected void onCityChanged() {

    }

    protected Date getLastUpdateTime() {
        return mLastRefreshDate;
    }

    protected void RefreshMy() {

    }

    /**
     * 供子类继承以处理数据。
     *
     * @param resultJson: HTTP接口返回的Json格式字符串
     */
    protected void doShowData(String resultJson) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

    }

    @Override
    public void onPause() {
        // Marks that the fragment has appeared, which enables city-change callbacks on later
        // resumes.
        mFirstAppear = false;
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated against `container` without attaching. `initView` runs before `initData`, so
        // views found in the first are ready for the second.
        mRootView = inflater.inflate(getResourceId(), container, false);
        mContext = inflater.getContext();
        initView();
        initData();

        return mRootView;
    }

    private void initTipUI() {
    }

    protected abstract void initView();

    protected abstract void initData();

    protected void onBackPressed() {
        // Null before attach, in which case nothing happens.
        Activity activity = this.activity;
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    protected abstract int getResourceId();

    /**
     * Default lets a rightward fling finish the activity; subclasses return false to keep the
     * screen open.
     */
    protected boolean canSwipeLeftToBack() {
        return true;
    }

    protected void putInt(String key, Integer value) {
        // Writes only when an arguments bundle exists and `value` is non-null, which avoids
        // unboxing null.
        if (getArguments() != null && value != null)
            getArguments().putInt(key, value);
    }

    protected String getFileName() {
        return Helper.getFileName();
    }

    /**
     * `url` is a file path. Returns null when the file is missing, and `decodeStream` gives null
     * for undecodable data. The stream is closed in `finally` on every path.
     */
    protected Bitmap getLoacalBitmap(String url) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(url);
            return BitmapFactory.decodeStream(fis);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // -------------- public empty methods

    public void onLogoutDone() {

    }

    public void onClick(View v) {

    }


    public void hideIndicator() {
        // The layout must contain `fullscreen_loading_indicator`.
        View progress = mRootView.findViewById(R.id.fullscreen_loading_indicator);
        progress.setVisibility(View.GONE);
    }

    public void showLoding() {
        // Hides retry, sets the status text to loading and shows the full-screen indicator again,
        // undoing `showErrorWithRetry`.
        View retry = mRootView.findViewById(R.id.retry);
        retry.setVisibility(View.GONE);
        TextView textViewRetry =  ((TextView) mRootView.findViewById(R.id.current_action));
        textViewRetry.setText(R.string.loading);
        View progress = mRootView.findViewById(R.id.fullscreen_loading_indicator);
        progress.setVisibility(View.VISIBLE);
    }

    public void showErrorTipDialog(int resourceId) {
        Helper.showErrorTipDialog(activity, resourceId);
    }

    public void showErrorWithRetry() {
        // Hides only `progressbar`, not the whole indicator, then shows retry with the
        // network-error text.
        View progress = mRootView.findViewById(R.id.progressbar);
        progress.setVisibility(View.GONE);
        View retry = mRootView.findViewById(R.id.retry);
        retry.setVisibility(View.VISIBLE);
        ((TextView) mRootView.findViewById(R.id.current_action)).setText(R.string.error_network_problem);
    }

    public void showCustomError(String resultDesc) {
        // Same as `showErrorWithRetry`, but shows the server's message instead of the fixed
        // network-error string.
        mRootView.findViewById(R.id.progressbar).setVisibility(View.GONE);

        View retry = mRootView.findViewById(R.id.retry);
        retry.setVisibility(View.VISIBLE);
        ((TextView) mRootView.findViewById(R.id.current_action)).setText(resultDesc);

    }
    public void showNoMore() {
        // The string comes from the application context, while the toast is shown against the
        // cached activity.
        String nomoreItem = MyApplication.mContext.getResources().getString(R.string.nomore);
        Toast toast = Toast.makeText(activity, nomoreItem, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    public void setLastUpdateTime() {
        mLastRefreshDate = new Date();
    }

    protected void retry() {
    }

    public String getReadbleLastUpdatedTime() {
        return "";
    }

    protected void showData(String result, Define.LoadType loadType) {
    }

    protected boolean isValid;

    public String appendCommonUrlPara(String fullUrl) {
        return Helper.appendCommonUrlPara(fullUrl, MyApplication.mContext);
    }

    protected void addAuthPara(RequestParams params) {
        Helper.addAuthPara(params, activity);
    }

    public void addLanguageParameter(AsyncHttpClient client) {
        // The header is added to the given client, so it applies to that client's later requests.
        String lan = getLanguageEnv();
        client.addHeader("Accept-Language", lan);
    }

    protected String getLanguageEnv() {
        return Helper.getLanguageEnv();
    }

    protected void showTip(String msg, long duration) {
        // `duration` does not change the toast length; it is always `LENGTH_SHORT`.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    protected void showTip(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    protected void showTip(int resourceId) {
        Toast.makeText(getActivity(), getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    protected void needReLogin() {
        // Starts login with request code 1 and an empty extras bundle; the result returns to this
        // fragment's `onActivityResult`.
        Intent intent = new Intent(activity, LoginActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    protected void initGesture() {

        // Builds a detector around `MyGestureDetector` and a touch listener that forwards each
        // event to it, consuming the event only when the detector handles it.
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        supportGesture = true;
    }

    protected void share() {
        // Casts the host to `FragmentActivityBase` and delegates to its `share()`.
        FragmentActivityBase baseFrageActivity = (FragmentActivityBase)activity;
        baseFrageActivity.share();
    }

    protected String getShareTitle() {
        return "";
    }

    protected String getShareLogo() {
        return "";
    }

    protected String getShareTargetUrl() {
        return "";
    }

    protected int getTerminateImage(String sex) {
        // "1" selects the male placeholder and any other value the female one; `sex` must be
        // non-null.
        return sex.equals("1") ? R.drawable.defaultpicture_male : R.drawable.defaultpicture_female;
    }



    /**
     * Pixel thresholds for a horizontal fling: at least 120 px of travel, at most 250 px of
     * vertical drift, and a horizontal speed above 200 px per second.
     */
    public static final int SWIPE_MIN_DISTANCE = 120;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // For example, a fling from (100,500) to (400,520) at `velocityX` 1000 passes the
                // drift check. Its rightward travel of 300 takes the second branch below.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // right to left swipe  , 方向反了
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    Log.i("test", "right");

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    Log.i("test", "left");
                    if ( canSwipeLeftToBack() ) {
                        // Finishes only when the subclass allows it through `canSwipeLeftToBack`.
                        activity.finish();
                    }


                }

            } catch (Exception e) {
            }
            // Any exception in the checks is swallowed, and the fling is always reported as not
            // consumed.
            return false;
        }


    }



}
