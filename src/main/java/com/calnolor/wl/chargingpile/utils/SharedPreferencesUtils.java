/*
 * Reads and writes a few login and app-state settings, all kept as key-value pairs in one private
 * SharedPreferences file named by FILE_NAME. Each getter opens that file and returns the stored
 * value or a fixed default. Each setter edits one key and writes it with commit(), so the value is
 * on disk when the setter returns. Getters and setters share the key constants, so renaming a key
 * strands values already saved under the old name.
 */
package com.calnolor.wl.chargingpile.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /*
     * 存放配置的文件名
     */
    private static final String FILE_NAME = "parttime";

    /*
     * 是否第一次来过
     */
    private static final String VALUE_NAME_WEL = "guide";

    /*
     * 用户名
     */
    private static final String VALUE_NAME_ID = "userid";

    /*
     * 密码
     */
    private static final String VALUE_NAME_PASS = "passwd";

    /*
     * 自动登录
     */
    private static final String VALUE_NAME_AUTOLOGIN = "autologin";

    /*
     *充电站列表刷新时间
     */
    private static final String VALUE_NAME_STATIONLIST = "StationListUpdateTime";


    /**
     * 得到欢迎页导航页面布尔值
     */
    public static boolean getWelcomeGuideBoolean(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false until putWelcomeGuideBoolean stores a value, so a fresh install reads
        // false.
        return preferences.getBoolean(VALUE_NAME_WEL, false);
    }

    /**
     * 保存欢迎页导航页面布尔值
     */
    public static void putWelcomeGuideBoolean(Context context,
                                              Boolean welcomeGuide) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        editor.putBoolean(VALUE_NAME_WEL, welcomeGuide);
        // commit() writes synchronously on the calling thread; its boolean success result is
        // ignored.
        editor.commit();
    }

    /**
     * 得到用户名
     */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns "" when no user id has been saved.
        return preferences.getString(VALUE_NAME_ID, "");
    }

    /**
     * 保存用户名
     */
    public static void setUserId(Context context,
                                 String userId) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VALUE_NAME_ID, userId);
        editor.commit();
    }

    /**
     * 得到用户密码
     */
    public static String getPass(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns "" when nothing is saved; setPass stores the string exactly as passed.
        return preferences.getString(VALUE_NAME_PASS, "");
    }

    /**
     * 保存用户密码
     */
    public static void setPass(Context context,
                               String pass) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VALUE_NAME_PASS, pass);
        editor.commit();
    }

    /**
     * 获取自动登入
     */
    public static boolean getAutoLogin(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Unlike the welcome flag, this defaults to true, so auto-login is on until
        // setAutoLogin(false) is called.
        return preferences.getBoolean(VALUE_NAME_AUTOLOGIN, true);
    }

    /**
     * 设置自动登入
     */
    public static void setAutoLogin(Context context,
                                    Boolean autoLogin) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null autoLogin also throws NullPointerException on unboxing.
        editor.putBoolean(VALUE_NAME_AUTOLOGIN, autoLogin);
        editor.commit();
    }

    /**
     * 获取充电站列表刷新时间
     */
    public static String getStationListUpdateTime(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to null, not "", so callers can tell when no time was ever saved; the string's
        // format is whatever setStationListUpdateTime was given.
        return preferences.getString(VALUE_NAME_STATIONLIST, null);
    }

    /**
     * 设置充电站列表刷新时间
     */
    public static void setStationListUpdateTime(Context context,
                                                String time) {
        SharedPreferences preferences = context
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Passing null to putString removes the key, so the getter returns null again.
        editor.putString(VALUE_NAME_STATIONLIST, time);
        editor.commit();
    }
}
