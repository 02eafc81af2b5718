/*
 * Stores and reads single String, int and boolean values in the private SharedPreferences file
 * com.oblara, reopening the file on every call and keeping the last handle in a static field.
 */
package com.oblara.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存储
 */
public class Share {
    private static SharedPreferences mShareConfig;

    //保存String
    public static void saveStringByKey(Context mContext, String key, String value) {
        // An empty key skips the write silently, and a null key throws NullPointerException here;
        // commit writes synchronously on the calling thread and its result is ignored.
        if (key.length() > 0) {
            mShareConfig = mContext.getSharedPreferences("com.oblara", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                SharedPreferences.Editor editor = mShareConfig.edit();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    //保存int
    public static void saveIntByKey(Context mContext, String key, int value) {
        // Same empty-key guard and synchronous commit as the String saver.
        if (key.length() > 0) {
            mShareConfig = mContext.getSharedPreferences("com.oblara", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                SharedPreferences.Editor editor = mShareConfig.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        }
    }

    //保存Boolean
    public static void saveBooleanByKey(Context mContext, String key, boolean value) {
        if (key.length() > 0) {
            mShareConfig = mContext.getSharedPreferences("com.oblara", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                SharedPreferences.Editor editor = mShareConfig.edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        }
    }

    //获取String
    public static String getStringByKey(Context mContext, String key) {
        // Two kinds of miss: an absent entry yields an empty string, while an empty key yields
        // null.
        if (key.length() > 0) {
            mShareConfig = mContext.getSharedPreferences("com.oblara", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                return mShareConfig.getString(key, "");
            }
        }
        return null;
    }

    //获取int
    public static int getIntByKey(Context mContext, String key) {
        // -1 comes back both for an empty key and for a missing entry, so a stored -1 cannot be
        // told apart from absence.
        if (key.length() > 0) {
            mShareConfig = mContext.getSharedPreferences("com.oblara", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                return mShareConfig.getInt(key, -1);
            }
        }
        return -1;
    }

    //获取Boolean
    public static boolean getBooleanByKey(Context mContext, String key) {
        if (key.length() > 0) {
            mShareConfig = mContext.getSharedPreferences("com.oblara", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                // An absent entry reads as false, the same result as an empty key.
                return mShareConfig.getBoolean(key, false);
            }
        }
        return false;
    }
}
