/*
 * Registers a new account in two steps: an SMS code request for the entered phone, then a form
 * post with the phone, the password and that code. onClick validates the input and calls
 * getSmsCode or register. Their OkHttp callbacks run on worker threads and reach the UI only
 * through handler, which also receives the countdown ticks from a Timer started by getSmsCode. The
 * smsSessionId saved from the code response is reused by register. Two text views open the login
 * screen and the user agreement.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    EditText id;
    EditText sms;
    EditText pass;
    Button getcode;
    Button reg;
    TextView userAgree;
    TextView tv_login_register;
    CheckBox ck_allowua_register;

    LinearLayout ll_back_register;

    OkHttpClient client;

    /**
     * Created on the main thread, so handleMessage may touch views. what 0 toasts the bundled
     * message, 1 toasts it and finishes the activity, 2 turns the code button blue and clickable
     * again, and 3 greys the button and shows the seconds left, then decrements time.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(RegisterActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(RegisterActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    RegisterActivity.this.finish();
                    break;
                case 2:
                    getcode.setBackgroundResource(R.drawable.rect_round_blue_button);
                    getcode.setTextColor(Color.WHITE);
                    getcode.setText("获取验证码");
                    getcode.setClickable(true);
                    break;
                case 3:
                    getcode.setBackgroundResource(R.drawable.rect_round_graywhite);
                    getcode.setTextColor(Color.GRAY);
                    getcode.setClickable(false);
                    // The text is set before the decrement, so a full countdown reads 30s down to
                    // 1s.
                    getcode.setText(time+"s");
                    time--;
                    break;
            }
        }
    };
    /**
     * Empty until a code request returns appcode "1". register posts whatever value it holds at
     * that moment.
     */
    String smsSessionId = "";

    private Timer timer;

    /**
     * Shared between the timer thread, which checks it, and handler, which decrements it. The
     * timer task resets it to 30 when it reaches 0.
     */
    int time = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The connect timeout is 500 seconds. The same client serves the code request and the
        // registration.
        client = new OkHttpClient.Builder()
            .connectTimeout(500, TimeUnit.SECONDS)
            .build();

        id = (EditText) findViewById(R.id.edt_id_register);
        pass = (EditText) findViewById(R.id.edt_passwd_register);
        sms = (EditText) findViewById(R.id.edt_sms_register);
        getcode = (Button) findViewById(R.id.btn_sms_register);
        reg = (Button) findViewById(R.id.btn_register);
        userAgree = (TextView) findViewById(R.id.tv_useragreement_register);
        ll_back_register = (LinearLayout) findViewById(R.id.ll_back_register);
        ll_back_register.setOnClickListener(this);
        getcode.setOnClickListener(this);
        reg.setOnClickListener(this);
        userAgree.setOnClickListener(this);
        tv_login_register = (TextView) findViewById(R.id.tv_login_register);
        tv_login_register.setOnClickListener(this);
        ck_allowua_register = (CheckBox) findViewById(R.id.ck_allowua_register);
    }

    /**
     * Accepts 11-digit numbers whose prefix is 13x, 15x except 154, 18x, 17x except 179, 145 or
     * 147, followed by exactly 8 digits. For example 13812345678 passes, while 15412345678 and any
     * 10-digit number fail. Empty input returns false with no toast, and the caller shows the
     * message.
     */
    private boolean checkPhone(String phone){
        if (TextUtils.isEmpty(phone)) {
            return false;
        }else{
            String str = "^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-8])|(147|145))\\d{8}$";
            return phone.matches(str);
        }
    }

    /**
     * Rejects empty input and any password that contains ?, =, ., *, /, |, backslash or double
     * quote, and toasts the reason itself, so onClick stops without a second message. "pass_1" is
     * accepted, "pa*ss" is not.
     */
    private boolean checkPasswd(String passwd)  {
        if (TextUtils.isEmpty(passwd)){
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        String str = "[^?=.*/|\\\\\\x22]+";
        if (passwd.matches(str)){
            return true;
        }else{
            Toast.makeText(this, "密码不能包含?=.*\\/|特殊字符", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * onClick passes "0" as the type here. The button is disabled before the request is sent, so
     * repeated taps cannot stack timers.
     */
    private void getSmsCode(final String type){  //type 0注册 1找回
            getcode.setBackgroundResource(R.drawable.rect_round_graywhite);
            getcode.setClickable(false);
            getcode.setText(time+"s");
            timer = new Timer();
            // Ticks start immediately and repeat every 1000 ms. While time is positive each tick
            // posts 3. The tick that finds 0 resets time to 30, posts 2 and cancels the timer,
            // about 30 seconds after the tap.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (time > 0){
                        handler.sendEmptyMessage(3);
                    }else{
                        time = 30;
                        handler.sendEmptyMessage(2);
                        timer.cancel();
                    }
                }
            },0,1000);

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_smscode)+"&mobile="+ id.getText().toString().trim()+"&type="+type)
                .get()
                .build();

        // The callbacks run on OkHttp's thread, so every outcome becomes a Message and the toast
        // is shown on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取验证码连接失败", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    String msg = jo.getString("appmsg").trim();
                    String code = jo.getString("appcode").trim();
                    if (code.equals("1")){
                        // Saved for register, which sends it with the typed code. A missing key
                        // throws, and the catch reports a data error.
                        smsSessionId = jo.getString("smsSessionId").trim();

                        Message msg_success = new Message();
                        Bundle data_success = new Bundle();
                        data_success.putString("message", "验证码已发送");
                        msg_success.setData(data_success);
                        msg_success.what = 0;
                        handler.sendMessage(msg_success);
                    }else{
                        Message msg_error = new Message();
                        Bundle data_error = new Bundle();
                        data_error.putString("message", msg);
                        msg_error.setData(data_error);
                        msg_error.what = 0;
                        handler.sendMessage(msg_error);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", responseBody);
                    Message msg_error = new Message();
                    Bundle data_error = new Bundle();
                    data_error.putString("message", "服务器数据有误，请稍后再试");
                    msg_error.setData(data_error);
                    msg_error.what = 0;
                    handler.sendMessage(msg_error);
                }
            }
        });
    }

    /**
     * account is the trimmed phone number. The form also carries smsSessionId from the latest
     * successful code request.
     */
    private void register(String account, String passwd, String sms){
        FormBody formBody=new FormBody.Builder()
                .add("account", account)
                .add("password", passwd)
                .add("sms_code", sms)
                .add("smsSessionId", smsSessionId)
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_register))
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("注册连接失败", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                // what 1 finishes the activity after the toast, so a connection failure here
                // closes the registration screen. The code request's failure path uses 0 instead.
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    String msg = jo.getString("appmsg").trim();
                    String code = jo.getString("appcode").trim();
                    if (code.equals("1")){
                        // The result is not kept. But getString throws if uid is missing, so a
                        // success reply without uid ends in the catch, which toasts a data error.
                        jo.getString("uid").trim();

                        Message msg_success = new Message();
                        Bundle data_success = new Bundle();
                        data_success.putString("message", "注册成功");
                        msg_success.setData(data_success);
                        // Message 1 toasts the success text and closes the screen.
                        msg_success.what = 1;
                        handler.sendMessage(msg_success);
                    }else{
                        Message msg_error = new Message();
                        Bundle data_error = new Bundle();
                        data_error.putString("message", msg);
                        msg_error.setData(data_error);
                        // A rejected registration keeps the screen open and shows the server's
                        // appmsg.
                        msg_error.what = 0;
                        handler.sendMessage(msg_error);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", responseBody);
                    Message msg_error = new Message();
                    Bundle data_error = new Bundle();
                    data_error.putString("message", "服务器数据有误，请稍后再试");
                    msg_error.setData(data_error);
                    msg_error.what = 0;
                    handler.sendMessage(msg_error);
                }

            }
        });
    }

    /**
     * Handles the code button, the register button, back, the login link and the agreement link.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_sms_register:
                if (checkPhone(id.getText().toString().trim())){
                    getSmsCode("0");
                }else{
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_register:
                // The agreement checkbox is tested first, then the phone, the password and a
                // non-empty SMS code; each failing check shows one toast and stops. Unlike
                // password recovery, there is no repeat-password field to compare.
                if (ck_allowua_register.isChecked()){
                    if (checkPhone(id.getText().toString().trim())){
                        if (checkPasswd(pass.getText().toString().trim())){
                            if (!sms.getText().toString().trim().equals("")){
                                register(id.getText().toString().trim(), pass.getText().toString().trim(), sms.getText().toString().trim());
                            }else{
                                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // checkPasswd has already toasted, so the switch is left with no
                            // further message.
                            break;
                        }
                    }else{
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this, "需要同意用户使用协议", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_back_register:
                finish();
                break;
            // Starts LoginActivity and does not finish this activity.
            case R.id.tv_login_register:
                Intent i_login = new Intent(this, LoginActivity.class);
                startActivity(i_login);
                break;
            case R.id.tv_useragreement_register:
                // MessageActivity receives the extra type "2"; what that value selects is decided
                // there.
                Intent i_message = new Intent(this,MessageActivity.class);
                i_message.putExtra("type", "2");
                startActivity(i_message);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown timer so that no ticks are posted after destruction. timer is still
        // null if no code was requested.
        if (timer != null) {
            timer.cancel();
        }
    }
}
