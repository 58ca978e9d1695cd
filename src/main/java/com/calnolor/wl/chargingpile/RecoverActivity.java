/*
 * Resets an account password over HTTP in two steps: the user requests an SMS code for a phone
 * number, then submits the phone, the new password and that code. onClick validates the fields and
 * starts either getSmsCode or recover. Both send asynchronous OkHttp requests whose callbacks run
 * off the main thread and report back only by posting messages to handler. getSmsCode also starts
 * a Timer that drives a countdown on the code button through the same handler. The smsSessionId
 * from a successful code request is shared state that the later reset request sends, so it stays
 * empty unless a code request has succeeded.
 */
package com.calnolor.wl.chargingpile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class RecoverActivity extends AppCompatActivity implements View.OnClickListener {

    EditText id;
    EditText sms;
    EditText pass;
    EditText repass;
    Button getcode;
    Button recover;
    TextView userAgree;

    LinearLayout ll_back_recover;

    OkHttpClient client;

    /**
     * Created with the activity on the main thread, so every UI change from the network callbacks
     * and the timer goes through here. what 0 shows the bundled "message" text, 1 toasts success
     * and closes the screen, 2 restores the code button, and 3 shows the remaining seconds and
     * then decrements time.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(RecoverActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(RecoverActivity.this, "重置成功", Toast.LENGTH_SHORT).show();
                    RecoverActivity.this.finish();
                    break;
                case 2:
                    getcode.setBackgroundResource(R.drawable.rect_round_greenwhite_button);
                    getcode.setText("获取验证码");
                    getcode.setClickable(true);
                    break;
                case 3:
                    getcode.setBackgroundResource(R.drawable.rect_round_graywhite);
                    getcode.setClickable(false);
                    // The text is set before the decrement. Starting from 30 the button reads 30s,
                    // 29s and so on down to 1s, after which time is 0 and the timer task sends 2
                    // instead.
                    getcode.setText(time+"s");
                    time--;
                    break;
            }
        }
    };
    /**
     * Filled only by a successful SMS-code response. Until then recover posts an empty string for
     * smsSessionId.
     */
    String smsSessionId = "";

    private Timer timer;

    /**
     * Countdown seconds: the timer thread reads it and the handler decrements it. The timer task
     * resets it to 30 when the countdown ends.
     */
    int time = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);

        // One client serves both the code request and the reset request. Its connect timeout is
        // 500 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();

        id = (EditText) findViewById(R.id.edt_id_recover);
        pass = (EditText) findViewById(R.id.edt_passwd_recover);
        repass = (EditText) findViewById(R.id.edt_repasswd_recover);
        sms = (EditText) findViewById(R.id.edt_sms_recover);
        getcode = (Button) findViewById(R.id.btn_sms_recover);
        recover = (Button) findViewById(R.id.btn_recover);
        ll_back_recover = (LinearLayout) findViewById(R.id.ll_back_recover);
        ll_back_recover.setOnClickListener(this);
        getcode.setOnClickListener(this);
        recover.setOnClickListener(this);
    }

    /**
     * Accepts 13, 15, 18 or 17 followed by one allowed character, or 145/147, then exactly 8
     * digits. With 15 the next character can be any digit except 4, and with 17 it must be 0-8.
     * Empty or null input returns false without a toast, so the caller shows the message.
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
     * Returns true only for a non-empty password made entirely of characters other than ? = . * /
     * |, backslash and double quote, because matches must cover the whole string. For example
     * "abc123" passes, while "a.b" fails and shows the special-character toast. Unlike checkPhone
     * it shows its own toast on failure, so onClick adds none.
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
     * The button is greyed and made unclickable at once, so a second tap cannot start another
     * timer while the countdown runs.
     */
    private void getSmsCode(final String type){  //type 0注册 1找回
        getcode.setBackgroundResource(R.drawable.rect_round_graywhite);
        getcode.setClickable(false);
        getcode.setText(time+"s");
        timer = new Timer();
        // With a delay of 0 and a period of 1000 ms, the first tick fires at once and then one
        // fires each second. After about 30 ticks time reaches 0; that tick resets time to 30,
        // posts 2 to re-enable the button and cancels this timer.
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

        // The phone is read again from the field with the same trim that onClick checked. onClick
        // passes "1" as the type here.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_smscode)+"&mobile="+ id.getText().toString().trim()+"&type="+type)
                .get()
                .build();

        // Both callbacks run on an OkHttp worker thread, which is why they only post Messages to
        // handler and never touch views.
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
                    // getString throws if a key is missing. The catch then logs and toasts a data
                    // error.
                    String msg = jo.getString("appmsg").trim();
                    String code = jo.getString("appcode").trim();
                    // Only appcode "1" counts as success. Any other value toasts the server's
                    // appmsg text.
                    if (code.equals("1")){
                        // Kept so that recover can post it with the reset form.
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
     * Posts the reset form. passwd goes into both new_pwd and confirm_pwd because onClick has
     * already checked that it equals the repeat field.
     */
    private void recover(String id, String passwd, String sms){
        FormBody formBody=new FormBody.Builder()
                .add("mobile", id)
                .add("new_pwd", passwd)
                .add("confirm_pwd", passwd)
                .add("sms_code", sms)
                .add("smsSessionId", smsSessionId)
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_recover))
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("找回密码连接失败", e.toString());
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
                    // Success posts message 1, which toasts and finishes the activity. Failure
                    // keeps the screen open and shows the server's message.
                    if (code.equals("1")){
                        handler.sendEmptyMessage(1);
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
     * Routes the three clickable views. Only the code button and the reset button run validation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_sms_recover:
                if (checkPhone(id.getText().toString().trim())){
                    getSmsCode("1");
                }else{
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
                break;
            // The checks run in the order phone, password, SMS code, matching passwords, and the
            // first failure stops with its own toast. For example, a valid phone with an empty
            // password shows only the empty-password toast.
            case R.id.btn_recover:
                if (checkPhone(id.getText().toString().trim())){
                    if (checkPasswd(pass.getText().toString().trim())){
                        if (!sms.getText().toString().trim().equals("")){
                            if (pass.getText().toString().trim().equals(repass.getText().toString().trim())){
                                recover(id.getText().toString().trim(), pass.getText().toString().trim(), sms.getText().toString().trim());
                            }else{
                                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // checkPasswd has already toasted, so this leaves the switch without
                        // another message.
                        break;
                    }
                }else{
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_back_recover:
                finish();
                break;
        }
    }

    /**
     * Cancelling stops the timer thread from posting countdown messages after the activity is
     * gone. timer is still null if no code was ever requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
}
