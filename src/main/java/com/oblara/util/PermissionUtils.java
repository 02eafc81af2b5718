/*
 * Static helpers for Android runtime permissions: hasSelfPermission checks one permission, and the
 * two request methods ask for several at once from an Activity or a support Fragment. The int
 * passed as what is the request code. It comes back with the result, so the caller can match each
 * answer to its request. The constants below are distinct codes from 1 to 23 for that purpose.
 */
package com.oblara.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * Each request code is unique, so one onRequestPermissionsResult handler can switch on the
     * code to tell which screen and action a result belongs to.
     */
    public static final int mSwitchVoiceRequestCode = 1;
    public static final int mVoiceStorgeRequestCode = 2;
    public static final int mCallActivityRequestCode = 3;
    public static final int mContactUsCallRequestCode = 4;
    public static final int mHomeDownLoadApkRequestCode = 5;
    public static final int mDownloadSellersRequestCode = 6;
    public static final int mDownloadOrdersRequestCode = 7;
    public static final int mDownLoadMarketingRequestCode = 8;
    public static final int mChangePhotoStorgeRequestCode = 9;
    public static final int mChangePhotoCarameRequestCode = 10;
    public static final int mHomeCallPhoneRequestCode = 11;
    public static final int mAppointmentSellerListCallPhoneRequestCode = 12;
    public static final int mSellerDetailCallPhoneRequestCode = 13;
    public static final int mOrderDetailsCallPhoneRequestCode = 14;
    public static final int myTeachingCallPhoneRequestCode = 15;
    public static final int myShowListStorgeRequestCode = 16;
    public static final int myShowListCarcmeRequestCode = 17;
    public static final int mHomeLocationRequestCode = 18;
    public static final int mSellerListLocationRequestCode = 19;
    public static final int myLocationRequestCode = 20;
    public static final int mSaveEwmRequestCode = 21;
    public static final int mAppointmentSellerReadPhoneStateRequestCode = 22;
    public static final int moreDownLoadNewVersion = 23;



    /**
     * 判断是否有某项权限
     *
     * @param context
     * @return
     */
    public static boolean hasSelfPermission(Context context, String permissionStr) {
        // ContextCompat returns PERMISSION_GRANTED or PERMISSION_DENIED, so any permission not
        // granted, including one never requested, yields false.
        int permission = ContextCompat.checkSelfPermission(context, permissionStr); //权限
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     *
     * @param activity
     * @param permissionStrs
     * @param what
     */
    public static void requestPermission(Activity activity, String[] permissionStrs, int what) {
        ActivityCompat.requestPermissions(activity, permissionStrs, what);  //回调结果在onRequestPermissionsResult(int, String[], int[])中。
    }

    /**
     * 请求权限
     * @param fragment fragment
     * @param permissionStrs str
     * @param what what
     */
    public static void requestPermissionByFragment(Fragment fragment, String[] permissionStrs ,int what){
        // Calling the fragment's own requestPermissions sends the result to that fragment's
        // onRequestPermissionsResult rather than only to its host activity.
        fragment.requestPermissions(permissionStrs,what);
    }
}
