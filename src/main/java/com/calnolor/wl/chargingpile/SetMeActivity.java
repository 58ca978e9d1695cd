/*
 * Shows the stored account id and the cached nickname, saves a new nickname, and logs out. A save
 * goes through setName and send. When the server accepts it, handler starts getUserInfo, whose
 * reply refreshes the cached user info in the dataUtils application object and then shows a
 * success toast. Both requests share send, which posts the caller's message code only on appcode
 * "1". Logging out only clears local state and sends no request.
 */
package com.calnolor.wl.chargingpile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;
import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's settings: shows the account, changes the nickname and logs out.
 */
public class SetMeActivity extends AppCompatActivity implements View.OnClickListener {
    EditText edt_name_setme;
    OkHttpClient client;
    dataUtils datas;

    /**
     * what 1 follows a saved nickname and fetches the user info again. what 2 follows that fetch
     * and shows the success toast, so the toast appears only after both requests succeed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(SetMeActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    getUserInfo();
                    break;
                case 2:
                    Toast.makeText(SetMeActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setme);
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        datas = (dataUtils) getApplication();

        ((TextView) findViewById(R.id.tv_account_setme)).setText(SharedPreferencesUtils.getUserId(this));
        edt_name_setme = (EditText) findViewById(R.id.edt_name_setme);
        try {
            // A missing name_ key throws JSONException, which is caught and leaves the field
            // empty.
            edt_name_setme.setText(datas.getUserInfo().getString("name_"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.img_back_setme).setOnClickListener(this);
        findViewById(R.id.btn_save_setme).setOnClickListener(this);
        findViewById(R.id.btn_logout_setme).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back_setme:
                finish();
                break;
            case R.id.btn_save_setme:
                setName(edt_name_setme.getText().toString().trim());
                break;
            case R.id.btn_logout_setme:
                // Clears the juid and cached info held by the application and turns auto-login
                // off, so MainActivity will not log in by itself on its next start. The stored
                // user id is kept.
                datas.setJuid(null);
                datas.setUserInfo(null);
                SharedPreferencesUtils.setAutoLogin(this, false);
                finish();
                break;
        }
    }

    /**
     * The name is sent trimmed; an empty name is not blocked here.
     */
    private void setName(String name) {
        FormBody body = new FormBody.Builder()
                .add("juid", datas.getJuid())
                .add("name_", name)
                .build();
        // Code 1 makes a successful save trigger getUserInfo through handler.
        send(new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_setUserInfo))
                .post(body)
                .build(), 1);
    }

    private void getUserInfo() {
        // The juid goes in the query string, so url_userinfo must already hold a query for the "&"
        // to join it; code 2 marks this fetch in handler.
        send(new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_userinfo)
                        + "&juid=" + datas.getJuid())
                .get()
                .build(), 2);
    }

    /** Sends the request; on success caches "data" as the user info if present and posts what. */
    private void send(Request request, final int what) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("设置连接失败", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("appcode").trim().equals("1")) {
                        // A reply with "data" replaces the cached user info. A reply without it
                        // leaves the cache as it was, and what is still posted.
                        if (json.has("data")) {
                            datas.setUserInfo(json.getJSONObject("data"));
                        }
                        handler.sendEmptyMessage(what);
                    } else {
                        // A non-"1" appcode shows the server's appmsg and does not post what, so a
                        // failed save never triggers the follow-up fetch.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", json.getString("appmsg").trim());
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("errorJson", result);
                }
            }
        });
    }
}
