package com.calnolor.wl.chargingpile.utils;

import android.app.Application;

import org.json.JSONObject;

/**
 * The application: holds the session (juid, null when logged out) and the cached user info, and
 * hands its context to the utils that need one.
 */
public class dataUtils extends Application {
    private String juid;
    private JSONObject userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        SqliteUtils.init(this);
        AssertsFileUtils.init(this);
    }

    public String getJuid() {
        return juid;
    }

    public void setJuid(String juid) {
        this.juid = juid;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }
}
