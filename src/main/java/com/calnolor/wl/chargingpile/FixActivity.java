/*
 * Sends a fault report for a charging pile to the server and tells the user how it went. The
 * submit button passes the trimmed pile id and description to addFix. addFix posts them as a form
 * and adds the login juid from the application object when one is held. OkHttp's callbacks run off
 * the main thread, so each outcome becomes a Message for handler, which shows a toast and, on
 * success, closes the screen.
 */
package com.calnolor.wl.chargingpile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reports a faulty pile: its id and a description go to the server.
 */
public class FixActivity extends AppCompatActivity {
    EditText edt_cpid_fix, edt_content_fix;
    OkHttpClient client;
    dataUtils datas;

    /**
     * what 0 carries toast text in the "message" bundle entry. what 1 means the server accepted
     * the report, so the screen shows a thank-you toast and finishes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(FixActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(FixActivity.this, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fix);
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        // The application object must be a dataUtils; it holds the login session that addFix
        // reads.
        datas = (dataUtils) getApplication();
        edt_cpid_fix = (EditText) findViewById(R.id.edt_cpid_fix);
        edt_content_fix = (EditText) findViewById(R.id.edt_content_fix);
        findViewById(R.id.img_back_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_sub_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are sent as typed after trimming; empty values are not blocked here
                // and go to the server as empty strings.
                addFix(edt_cpid_fix.getText().toString().trim(), edt_content_fix.getText().toString().trim());
            }
        });
    }

    private void addFix(String cp_id, String content) {
        FormBody.Builder body = new FormBody.Builder().add("cp_id", cp_id).add("content", content);
        // Without a login the report is still posted, just without a juid field.
        if (datas.getJuid() != null) {
            body.add("juid", datas.getJuid());
        }
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_addFix))
                .post(body.build())
                .build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, which is why
        // results go through handler instead of touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every network failure shows the same network-status message, whatever the
                // exception was.
                Log.e("故障上报连接失败", e.toString());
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
                    // The server signals success with appcode "1"; any other code shows its appmsg
                    // text and keeps the screen open so the user can retry.
                    if (json.getString("appcode").trim().equals("1")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", json.getString("appmsg").trim());
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // A reply that is not JSON or lacks appcode or appmsg is only logged with its
                    // raw text; the user sees no toast.
                    e.printStackTrace();
                    Log.e("errorJson", result);
                }
            }
        });
    }
}
