/*
 * Phrases the time since a date in whole minutes, hours or days, rounded down.
 */
package com.oblara.common;

import android.content.Context;

import java.util.Date;

public class DateUtils {

    /**
     * 距现在多久，如 "5分钟前"，用于下拉刷新的上次更新时间
     */
    public static String fromToday(Context context, Date date) {
        // A date in the future gives negative seconds, so it also reads as just now.
        long seconds = (new Date().getTime() - date.getTime()) / 1000;
        if (seconds < 60) {
            return "刚刚";
        } else if (seconds < 3600) {
            return seconds / 60 + "分钟前";
        } else if (seconds < 86400) {
            return seconds / 3600 + "小时前";
        }
        return seconds / 86400 + "天前";
    }
}
