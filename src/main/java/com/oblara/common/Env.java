/*
 * Reports whether the device runs API level 23 or lower, which decides where the APK goes and how
 * the installer receives it.
 */
package com.oblara.common;

import android.os.Build;

public class Env {
    /*返回更新安卓版本为7.0以下的更新的*/
    public static boolean isLowVersion() {
        boolean isLowVersion;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            isLowVersion = false;
        } else {
            isLowVersion = true;
        }
        return isLowVersion;
    }

}
