/*
 * Shows the signed-in user's wallet balance and runs a recharge flow. The user picks a preset or
 * custom amount and Alipay or WeChat, the order is posted to the server, and the server's pay data
 * is handed to that payment SDK. Every network call runs on an OkHttp worker thread and reports
 * back only through the handler, whose message codes drive toasts, the tip text, launching either
 * SDK and refreshing the balance. The juid and cached user info live on the application object,
 * read as dataUtils. A null juid means nobody is signed in and sends most actions to
 * LoginActivity.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks and radio-button checks; onClick and onCheckedChanged each switch on the
 * view id, so a new control needs both a listener set in onCreate and a case here.
 */
public class WalletActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The process-wide Application instance, cast in onCreate; it holds the juid and the user-info
     * JSON whose gold_coins field is the balance shown on screen.
     */
    dataUtils data;
    ImageView img_back_wallet;//左上角返回
    TextView tv_coin_wallet;//余额
    Button btn_refund_wallet,//退款按钮
            btn_recharge_wallet//充值按钮
            ;
    TextView tv_total_wallet;//余额收支明细
    /**
     * Built once in onCreate with a 500-second connect timeout and shared by setTip, recharge and
     * getUserInfo, so it must be assigned before any of them is called.
     */
    OkHttpClient client;

    /**
     * Set only by taps on the two pay rows and read by recharge, which sends it to the server as
     * pay_source.
     */
    int payType = 0;// 支付方式：0支付宝，1微信

    //充值页面====================================
    TextView tv_tip_recharge;//注意事项
    LinearLayout ll_edt_recharge;//自定义金额布局
    EditText edt_money_recharge;//自定义金额
    RadioButton rbtn_10_recharge,//10元
            rbtn_30_recharge,//30元
            rbtn_100_recharge,//100元
            rbtn_200_recharge,//200元
            rbtn_500_recharge,//500元
            rbtn_edit_recharge;//自定义
    RadioGroup rg_m1_recharge,//单选按钮组1
            rg_m2_recharge;//单选按钮组2
    LinearLayout ll_alipay_recharge,//支付宝
            ll_weipay_recharge;//微信
    ImageView img_alisign_recharge,//支付宝确认图标
            img_weisign_recharge;//微信确认图标
    Button btn_sub_recharge;//提交按钮
    ImageView img_back_recharge;//左上角返回

    /**
     * Callbacks from OkHttp and the Alipay thread run off the UI thread and touch views only by
     * posting here. Code 0 toasts the bundled text, 1 sets the tip, 2 and 3 start Alipay or WeChat
     * with the bundled pay data, 4 redraws the balance from the cache and 21 follows an Alipay
     * result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(WalletActivity.this,
                            msg.getData().getString("message"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1://获取充值提示语成功
                    tv_tip_recharge.setText(msg.getData().getString("message"));
                    break;
                case 2://调用支付宝
                    payByAlipay(msg.getData().getString("message"));
                    break;
                case 3://调用微信
                    try {
                        // The WeChat pay data crosses the bundle as JSON text and is parsed back
                        // here; if it does not parse, the error is only printed and no payment
                        // starts.
                        payByWeipay(new JSONObject(msg.getData().getString("message")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4://获取用户信息成功，刷新UI
                    try {
                        // By the time code 4 arrives, getUserInfo has already stored the fresh
                        // data object, so this reads the server's latest gold_coins; a missing key
                        // is only printed and the old text stays.
                        tv_coin_wallet.setText(data.getUserInfo().getString("gold_coins"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 21://支付宝支付结束，刷新用户信息
                    // The balance is fetched again whatever the outcome, so the server's figure
                    // is what gets shown.
                    getUserInfo(data.getJuid());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        // The client has to exist before setTip() below, which enqueues its request on it.
        client = new OkHttpClient.Builder()
                .connectTimeout(500L, TimeUnit.SECONDS)
                .build();
        data = (dataUtils) getApplication();

        img_back_wallet = findViewById(R.id.img_back_wallet);
        img_back_wallet.setOnClickListener(this);
        tv_coin_wallet = findViewById(R.id.tv_coin_wallet);
        btn_recharge_wallet = findViewById(R.id.btn_recharge_wallet);
        btn_recharge_wallet.setOnClickListener(this);
        btn_refund_wallet = findViewById(R.id.btn_refund_wallet);
        btn_refund_wallet.setOnClickListener(this);
        tv_total_wallet = findViewById(R.id.tv_total_wallet);
        tv_total_wallet.setOnClickListener(this);

        //充值页面=========================================
        tv_tip_recharge = findViewById(R.id.tv_tip_recharge);
        // The tip view is looked up first so it is assigned before code 1 can set its text.
        setTip();
        rg_m1_recharge = findViewById(R.id.rg_m1_recharge);
        rg_m2_recharge = findViewById(R.id.rg_m2_recharge);
        rbtn_10_recharge = findViewById(R.id.rbtn_10_recharge);
        rbtn_30_recharge = findViewById(R.id.rbtn_30_recharge);
        rbtn_100_recharge = findViewById(R.id.rbtn_100_recharge);
        rbtn_200_recharge = findViewById(R.id.rbtn_200_recharge);
        rbtn_500_recharge = findViewById(R.id.rbtn_500_recharge);
        rbtn_edit_recharge = findViewById(R.id.rbtn_edit_recharge);
        // All six amount buttons share onCheckedChanged, which keeps the two radio groups from
        // both holding a checked button and shows the custom field only for the custom choice.
        rbtn_10_recharge.setOnCheckedChangeListener(this);
        rbtn_30_recharge.setOnCheckedChangeListener(this);
        rbtn_100_recharge.setOnCheckedChangeListener(this);
        rbtn_200_recharge.setOnCheckedChangeListener(this);
        rbtn_500_recharge.setOnCheckedChangeListener(this);
        rbtn_edit_recharge.setOnCheckedChangeListener(this);
        ll_edt_recharge = findViewById(R.id.ll_edt_recharge);
        edt_money_recharge = findViewById(R.id.edt_money_recharge);
        // Only onTextChanged does work: it trims the custom amount as it is typed, keeping at most
        // one digit after the first decimal point.
        edt_money_recharge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String s = charSequence.toString();
                //控制小数点后的位数
                if (s.contains(".")) {
                    int index = s.indexOf(".");
                    // A point typed as the sixth character drops the point and everything after
                    // it. For example, "12345." becomes "12345", so at most five digits can come
                    // before a decimal point.
                    if (index + 1 == 6) {
                        String finalStr = s.substring(0, index);
                        // setText fires this watcher again, but the shortened text meets neither
                        // trimming branch, so the recursion stops after one extra call.
                        edt_money_recharge.setText(finalStr);
                        edt_money_recharge.setSelection(finalStr.length());
                    } else {
                        // More than one digit after the point is cut back to one. For example,
                        // "12.34" has the point at index 2, 4 < 5, so it becomes "12.3"; "12.3"
                        // passes unchanged because 4 < 4 is false.
                        if (index + 2 < s.length()) {
                            String finalStr = s.substring(0, index + 2);
                            edt_money_recharge.setText(finalStr);
                            edt_money_recharge.setSelection(finalStr.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ll_alipay_recharge = findViewById(R.id.ll_alipay_recharge);
        ll_alipay_recharge.setOnClickListener(this);
        ll_weipay_recharge = findViewById(R.id.ll_weipay_recharge);
        ll_weipay_recharge.setOnClickListener(this);
        img_alisign_recharge = findViewById(R.id.img_alisign_recharge);
        img_weisign_recharge = findViewById(R.id.img_weisign_recharge);
        btn_sub_recharge = findViewById(R.id.btn_sub_recharge);
        btn_sub_recharge.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so the cached balance appears at once and is then replaced
        // when onResume's request answers through code 4.
        if (data.getJuid() != null) {
            try {
                tv_coin_wallet.setText(data.getUserInfo().getString("gold_coins"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            tv_coin_wallet.setText("——");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back, e.g. after the recharge or refund screens, so the
        // balance follows the server. A null juid keeps the dash that onStart() shows.
        if (data.getJuid() != null) {
            getUserInfo(data.getJuid());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back_wallet:
                finish();
                break;
            case R.id.tv_total_wallet:
                // The history, recharge and refund entries share one rule: with a juid the screen
                // opens, without one the login screen opens instead.
                if (data.getJuid() != null) {
                    startActivity(new Intent(WalletActivity.this, WallettotalActivity.class));
                } else {
                    startActivity(new Intent(WalletActivity.this, LoginActivity.class));
                }
                break;
            case R.id.btn_recharge_wallet:
                if (data.getJuid() != null) {
                    startActivity(new Intent(WalletActivity.this, RechargeActivity.class));
                } else {
                    startActivity(new Intent(WalletActivity.this, LoginActivity.class));
                }
                break;
            case R.id.btn_refund_wallet:
                if (data.getJuid() != null) {
                    startActivity(new Intent(WalletActivity.this, RefundActivity.class));
                } else {
                    startActivity(new Intent(WalletActivity.this, LoginActivity.class));
                }
                break;
            /*=============充值==============*/
            case R.id.img_back_recharge:
                finish();
                break;
            case R.id.ll_alipay_recharge:
                // The two pay rows behave as one choice: tapping one marks its icon selected,
                // resets the other and sets payType to match.
                img_alisign_recharge.setImageResource(R.drawable.ic_rb_select);
                img_weisign_recharge.setImageResource(R.drawable.ic_rb_normal);
                payType = 0;
                break;
            case R.id.ll_weipay_recharge:
                img_alisign_recharge.setImageResource(R.drawable.ic_rb_normal);
                img_weisign_recharge.setImageResource(R.drawable.ic_rb_select);
                payType = 1;
                break;
            case R.id.btn_sub_recharge:
                // A null juid opens the login screen. getCheckedPrise() gives -1 when no amount is
                // chosen or the custom field is empty or not a number.
                if (data.getJuid() == null) {
                    startActivity(new Intent(WalletActivity.this, LoginActivity.class));
                } else if (getCheckedPrise() > 0) {
                    // getCheckedPrise() runs a second time here and re-reads the same views, so
                    // the amount sent is whatever is checked or typed at the moment of the tap.
                    recharge(getCheckedPrise());
                } else {
                    Toast.makeText(WalletActivity.this, "请选择或输入金额", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    // 获取充值注意事项
    void setTip() {
        // Fetches the recharge notes with a GET on url_base plus url_rechargetip. A network
        // failure, an appcode other than "1", or an unreadable reply each become a code-0 toast; a
        // success becomes code 1.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)
                        + getResources().getString(R.string.url_rechargetip))
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("RechargeActivity", "获取提示失败");
                Log.e("SplashActivity", e.toString());
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                msg.setData(bundle);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once. A JSON error below is logged with the body and
                // URL, and toasted as a data error.
                String jsonStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String appCode = jsonObject.getString("appcode").trim();
                    String appMsg = jsonObject.getString("appmsg").trim();
                    // The server signals success with appcode "1"; any other code has its appmsg
                    // shown to the user as a toast.
                    if (appCode.equals("1")) {
                        //数据获取成功
                        String data = jsonObject.getString("data").trim();
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", data);
                        msg.setData(bundle);
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appMsg);
                        msg.setData(bundle);
                        msg.what = 0;
                        handler.sendMessage(msg);
                        Log.e("url", request.url().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", jsonStr);
                    Log.e("errorUrl", request.url().toString());
                    Message message_fail = new Message();
                    Bundle bundle_fail = new Bundle();
                    bundle_fail.putString("message", "服务器数据有误，请稍后再试");
                    message_fail.setData(bundle_fail);
                    message_fail.what = 0;
                    handler.sendMessage(message_fail);
                }

            }
        });
    }

    // 会员充值
    void recharge(float amt) {
        if (amt > 0) {
            // The reply is parsed for the pay method it was sent with, even if the user switches
            // meanwhile.
            final int payType = this.payType;
            // The amount is sent as String.valueOf(float): a preset 10 goes as "10.0" and a custom
            // 12.3 as "12.3".
            RequestBody requestBody = new FormBody.Builder()
                    .add("juid", data.getJuid())
                    .add("pay_amt", String.valueOf(amt))
                    .add("pay_source", String.valueOf(payType))
                    .build();
            Request request = new Request.Builder()
                    .url(getResources().getString(R.string.url_base)
                            + getResources().getString(R.string.url_payrecharge))
                    .post(requestBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("RechargeActivity", "会员充值失败");
                    Log.e("SplashActivity", e.toString());
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "请确认网络状态");
                    msg.setData(bundle);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonStr = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String appCode = jsonObject.getString("appcode").trim();
                        String appMsg = jsonObject.getString("appmsg").trim();
                        if (appCode.equals("1")) {
                            //数据获取成功
                            if (payType == 0) {
                                //支付宝充值
                                String payData = jsonObject.getJSONObject("pay_data").getString("sign");
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("message", payData);
                                msg.setData(bundle);
                                msg.what = 2;
                                handler.sendMessage(msg);
                            } else if (payType == 1) {
                                //微信支付
                                String payData = jsonObject.getString("pay_data");
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("message", payData);
                                msg.setData(bundle);
                                msg.what = 3;
                                handler.sendMessage(msg);
                            }
                        } else {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", appMsg);
                            msg.setData(bundle);
                            msg.what = 0;
                            handler.sendMessage(msg);
                            Log.e("url", request.url().toString());

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("error", e.toString());
                        Log.e("errorJson", jsonStr);
                        Log.e("errorUrl", request.url().toString());
                        Message message_fail = new Message();
                        Bundle bundle_fail = new Bundle();
                        bundle_fail.putString("message", "服务器数据有误，请稍后再试");
                        message_fail.setData(bundle_fail);
                        message_fail.what = 0;
                        handler.sendMessage(message_fail);
                    }
                }
            });
        } else {
            // Amounts of zero or less send no request and show the errorpay_recharge text instead.
            Toast.makeText(WalletActivity.this,
                    getResources().getString(R.string.errorpay_recharge), Toast.LENGTH_LONG).show();
        }
    }

    //调用支付宝
    void payByAlipay(final String orderInfo) {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(WalletActivity.this);
                // payV2 blocks until the Alipay flow ends; its result map rides in msg.obj, and
                // handler code 21 then reloads the balance from the server.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 21;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //调用微信
    void payByWeipay(JSONObject payData) {
        // The API object is created with a null app id, and registerApp on the next line supplies
        // the id before any request is sent.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
        // 将该app注册到微信
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        PayReq request = new PayReq();
        try {
            // Each PayReq field is copied from the same-named key in the server's pay_data; the
            // signed values must reach WeChat unchanged for the payment to be accepted.
            request.appId = payData.getString("appid");
            request.partnerId = payData.getString("partnerid");
            request.prepayId= payData.getString("prepayid");
            request.packageValue = payData.getString("package");
            request.nonceStr = payData.getString("noncestr");
            request.timeStamp = payData.getString("timestamp");
            request.sign= payData.getString("sign");
            // sendReq is reached only if all seven keys were read; a missing key throws, and the
            // exception is only printed.
            msgApi.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取用户信息
    void getUserInfo(String juid) {
        // juid is appended after "&", so it becomes one more query parameter after whatever
        // url_userinfo already holds.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)
                        + getResources().getString(R.string.url_userinfo)
                        + "&juid=" + juid)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取用户信息失败", e.toString());
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "获取用户信息失败，请确认网络状态");
                msg.setData(bundle);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String appMsg = jsonObject.getString("appmsg").trim();
                    String appCode = jsonObject.getString("appcode").trim();
                    if (appCode.equals("1")) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // The fresh data object replaces the cached user info on this worker
                        // thread; code 4 then reads the balance from it on the UI thread.
                        data.setUserInfo(jsonData);
                        handler.sendEmptyMessage(4);
                    } else {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appMsg);
                        msg.setData(bundle);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", jsonStr);
                    Message message_fail = new Message();
                    Bundle bundle_fail = new Bundle();
                    bundle_fail.putString("message", "服务器数据有误，请稍后再试");
                    message_fail.setData(bundle_fail);
                    message_fail.what = 0;
                    handler.sendMessage(message_fail);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // clearCheck on the other group unchecks its button and fires this listener again with
        // checked false; this guard ignores those calls, so the clearing does not cascade.
        if (checked) {
            switch (compoundButton.getId()) {
                case R.id.rbtn_10_recharge:
                    // Choosing 10, 30 or 100 clears rg_m2_recharge, and choosing 200, 500 or
                    // custom clears rg_m1_recharge, so one choice stays checked across both
                    // groups.
                    rg_m2_recharge.clearCheck();
                    ll_edt_recharge.setVisibility(View.GONE);
                    break;
                case R.id.rbtn_30_recharge:
                    rg_m2_recharge.clearCheck();
                    ll_edt_recharge.setVisibility(View.GONE);
                    break;
                case R.id.rbtn_100_recharge:
                    rg_m2_recharge.clearCheck();
                    ll_edt_recharge.setVisibility(View.GONE);
                    break;
                case R.id.rbtn_200_recharge:
                    rg_m1_recharge.clearCheck();
                    ll_edt_recharge.setVisibility(View.GONE);
                    break;
                case R.id.rbtn_500_recharge:
                    rg_m1_recharge.clearCheck();
                    ll_edt_recharge.setVisibility(View.GONE);

                    break;
                case R.id.rbtn_edit_recharge:
                    rg_m1_recharge.clearCheck();
                    ll_edt_recharge.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    //获取所选单选按钮的金额
    float getCheckedPrise() {
        // The buttons are tested in a fixed order and the first checked one wins, so a preset
        // always takes precedence over the custom field, whose text is read only when its own
        // button is checked.
        if (rbtn_10_recharge.isChecked()) {
            return 10;
        } else if (rbtn_30_recharge.isChecked()) {
            return 30;
        } else if (rbtn_100_recharge.isChecked()) {
            return 100;
        } else if (rbtn_200_recharge.isChecked()) {
            return 200;
        } else if (rbtn_500_recharge.isChecked()) {
            return 500;
        } else {
            if (rbtn_edit_recharge.isChecked()) {
                // An empty, blank or non-numeric custom field (such as a lone ".") falls through
                // to -1.
                if (!edt_money_recharge.getText().toString().trim().equals("")) {
                    try {
                        return Float.parseFloat(edt_money_recharge.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // -1 means no valid amount; callers treat any result of zero or less as nothing chosen.
        return -1;
    }
}
