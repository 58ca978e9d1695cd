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
    public static boolean getWelcomeGuideBoolean(Context mContext) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return localSharedPreferences.getBoolean(VALUE_NAME_WEL, false);
    }

    /**
     * 保存欢迎页导航页面布尔值
     */
    public static void putWelcomeGuideBoolean(Context mContext,
                                              Boolean paramBoolean) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putBoolean(VALUE_NAME_WEL, paramBoolean);
        localEditor.commit();
    }

    /**
     * 得到用户名
     */
    public static String getUserId(Context mContext) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return localSharedPreferences.getString(VALUE_NAME_ID, "");
    }

    /**
     * 保存用户名
     */
    public static void setUserId(Context mContext,
                                 String paramString) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putString(VALUE_NAME_ID, paramString);
        localEditor.commit();
    }

    /**
     * 得到用户密码
     */
    public static String getPass(Context mContext) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return localSharedPreferences.getString(VALUE_NAME_PASS, "");
    }

    /**
     * 保存用户密码
     */
    public static void setPass(Context mContext,
                               String paramString) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putString(VALUE_NAME_PASS, paramString);
        localEditor.commit();
    }

    /**
     * 获取自动登入
     */
    public static boolean getAutoLogin(Context mContext) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return localSharedPreferences.getBoolean(VALUE_NAME_AUTOLOGIN, true);
    }

    /**
     * 设置自动登入
     */
    public static void setAutoLogin(Context mContext,
                                    Boolean paramBoolean) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putBoolean(VALUE_NAME_AUTOLOGIN, paramBoolean);
        localEditor.commit();
    }

    /**
     * 获取充电站列表刷新时间
     */
    public static String getStationListUpdateTime(Context mContext) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return localSharedPreferences.getString(VALUE_NAME_STATIONLIST, null);
    }

    /**
     * 设置充电站列表刷新时间
     */
    public static void setStationListUpdateTime(Context mContext,
                                                String time) {
        SharedPreferences localSharedPreferences = mContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putString(VALUE_NAME_STATIONLIST, time);
        localEditor.commit();
    }
}
