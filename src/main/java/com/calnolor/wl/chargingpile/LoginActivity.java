/*
 * Runs the sign-in screen, which checks the phone number and password, logs in over HTTP and then
 * fetches the user's profile before closing. Saved credentials are restored into the fields when
 * the screen opens. If the intent asks for auto login, a login starts straight away. The OkHttp
 * callbacks run off the main thread and report only through `handler` messages: 1 for login
 * success, 0 for any error, and 2 once the profile is stored. On success the session id is saved
 * to the application object and the remember-me choices go to SharedPreferencesUtils.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;
import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout ll_back_login;
    EditText id, passwd;
    TextView register, recover;
    CheckBox rememberMe;
    Button login;
    OkHttpClient client;
    dataUtils datas;
    boolean b = false;
    /**
     * Created on the activity's thread, so the network callbacks post their results here rather
     * than touching views directly. The message code picks the step: 1 saves the credentials and
     * chains the profile request, 0 shows the error text, and 2 closes the screen.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    SharedPreferencesUtils.setUserId(LoginActivity.this, msg.getData().getString("id"));
                    // When remember-me is off, an empty password is stored, so getMessages leaves
                    // the password field blank next time.
                    SharedPreferencesUtils.setPass(LoginActivity.this, rememberMe.isChecked() ? msg.getData().getString("pass") : "");
                    SharedPreferencesUtils.setAutoLogin(LoginActivity.this, rememberMe.isChecked());
                    // The session id is stored on the application object first, then used for the
                    // profile request in the next line.
                    datas.setJuid(msg.getData().getString("juid"));
                    getUserInfo(msg.getData().getString("juid"));
                    break;
                case 0:
                    Toast.makeText(LoginActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    // login() disabled the button before the request, so every error path,
                    // including a failed profile request, has to enable it again here.
                    login.setClickable(true);
                    break;
                case 2:
                    // Only reached after getUserInfo has stored the profile, so the screen never
                    // closes with a session id but no user info.
                    LoginActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        datas = (dataUtils)getApplication();
        // Both requests share this client, whose connect timeout is 500 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();
        ll_back_login = findViewById(R.id.ll_back_login);
        ll_back_login.setOnClickListener(this);

        id = findViewById(R.id.edt_id_login);
        passwd = findViewById(R.id.edt_passwd_login);
        register = findViewById(R.id.tv_register_login);
        recover = findViewById(R.id.tv_recover_login);
        rememberMe = findViewById(R.id.ck_autoLogin_login);
        login = findViewById(R.id.btn_login);
        login.setOnClickListener(this);
        recover.setOnClickListener(this);
        register.setOnClickListener(this);

        // Ticking the box saves the auto-login flag immediately, whatever the login result; a
        // successful login writes the same flag again in handler case 1.
        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtils.setAutoLogin(LoginActivity.this, isChecked);
            }
        });

        // The saved values are filled in first because login() reads the text fields. An intent
        // without the "auto" extra defaults to false and waits for a tap.
        getMessages();
        if (getIntent().getBooleanExtra("auto", false)) {
            login();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ll_back_login:
                finish();
                break;
            case R.id.tv_recover_login:
                Intent recover = new Intent(LoginActivity.this, RecoverActivity.class);
                startActivity(recover);
                break;
            case R.id.tv_register_login:
                Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(register);
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }

    /**
     * The checks run in order (phone number, empty password, forbidden characters) and the first
     * failure shows a toast and stops; only input that passes all three is sent.
     */
    private void login(){
        String account = id.getText().toString().trim();
        String password = passwd.getText().toString().trim();

        // The number must be exactly 11 digits with an allowed prefix. For example, 13812345678
        // passes, while 15412345678 fails because after 15 only 0-3 or 5-9 are allowed, and
        // 14612345678 fails because after 14 only 5 or 7 are allowed.
        if(TextUtils.isEmpty(account) || !account.matches("^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-8])|(14[57]))\\d{8}$"))
            Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        else {
            if(TextUtils.isEmpty(password))
                Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            else {
                // The password must be one or more characters, none of them ? = . * / | backslash
                // or double quote; for example "abc123" passes and "a.b" fails.
                if(!password.matches("[^?=.*/|\\\\\\x22]+"))
                    Toast.makeText(LoginActivity.this, "密码不能包含?=.*\\/|特殊字符", Toast.LENGTH_SHORT).show();
                else {
                    // Blocks repeat taps while the request is in flight; handler case 0 enables
                    // the button again.
                    login.setClickable(false);
                    loginHttp(account, password);
                }
            }
        }
    }

    private void loginHttp(final String id, final String pass){
        // Account and password go as query parameters escaped with Uri.encode, so a space becomes
        // %20 and & becomes %26 and cannot split the query.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_login)+"&account="+Uri.encode(id)+"&password="+Uri.encode(pass))
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("登录连接失败", e.toString());
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("message", "登录连接失败，请确认网络状态");
                message.setData(data);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string so the catch block can still log it after
                // parsing fails.
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    String message = json.getString("appmsg").trim();
                    String appcode = json.getString("appcode").trim();
                    // An appcode of "1" means success and carries uid and juid; any other code
                    // sends the server's appmsg to the user.
                    if(appcode.equals("1")){
                        String uid = json.getString("uid").trim();
                        String juid = json.getString("juid").trim();

                        Message message1 = new Message();
                        Bundle data = new Bundle();
                        data.putString("id", id);
                        data.putString("pass", pass);
                        data.putString("uid", uid);
                        data.putString("juid", juid);
                        message1.setData(data);
                        message1.what = 1;
                        handler.sendMessage(message1);
                    }else {
                        Message message1 = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", message);
                        message1.setData(data);
                        message1.what = 0;
                        handler.sendMessage(message1);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", body);
                    Message message1 = new Message();
                    Bundle data = new Bundle();
                    data.putString("message", "服务器数据有误，请稍后再试");
                    message1.setData(data);
                    message1.what = 0;
                    handler.sendMessage(message1);
                }
            }
        });
    }

    /**
     * Second step of login: asks for the profile by session id and stores its "data" object in the
     * application, then sends code 2 to close the screen; errors use code 0 as in loginHttp.
     */
    void getUserInfo(String juid){
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_userinfo)+"&juid="+juid)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取用户信息失败", e.toString());
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("message", "获取用户信息失败，请确认网络状态");
                message.setData(data);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    String message = json.getString("appmsg").trim();
                    String appcode = json.getString("appcode").trim();
                    if(appcode.equals("1")){
                        JSONObject data = json.getJSONObject("data");
                        // Stored before the close message is sent, so the user info is set by the
                        // time the activity finishes.
                        datas.setUserInfo(data);
                        handler.sendEmptyMessage(2);
                    }else {
                        Message message1 = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", message);
                        message1.setData(data);
                        message1.what = 0;
                        handler.sendMessage(message1);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", body);
                    Message message1 = new Message();
                    Bundle data = new Bundle();
                    data.putString("message", "服务器数据有误，请稍后再试");
                    message1.setData(data);
                    message1.what = 0;
                    handler.sendMessage(message1);
                }
            }
        });
    }

    private void getMessages(){
        // Fills the fields from saved preferences; a password saved while remember-me was off
        // comes back empty.
        id.setText(SharedPreferencesUtils.getUserId(this));
        passwd.setText(SharedPreferencesUtils.getPass(this));
        rememberMe.setChecked(SharedPreferencesUtils.getAutoLogin(this));
    }
}
