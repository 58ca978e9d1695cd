/*
 * Lets the user pay a finished charging order by Alipay, WeChat Pay or wallet, with an optional
 * voucher, and confirms the payment with the server. onCreate reads the order JSON from the intent
 * extra message and fills the amount, order id and electricity views. Tapping a method row sets
 * payType, and the submit button calls toPay. toPay posts the payment and then, by payType, passes
 * the server's pay data to payByAlipay or payByWeipay through the handler, or goes straight to
 * checkOrder for the wallet. checkOrder reads the order status, and on status 2 getUserInfo
 * refreshes the stored user data before the activity finishes.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Order JSON from the launching intent; kept so a voucher result can recompute the payable
     * amount from the original real_amt.
     */
    JSONObject jo;

    TextView tv_money_pay;
    TextView tv_coid_pay;
    TextView tv_elec_pay;
    TextView tv_voucher_pay;
    TextView tv_realPay_pay;

    LinearLayout ll_voucher_pay;
    LinearLayout ll_alipay_pay;
    LinearLayout ll_weipay_pay;
    LinearLayout ll_walletpay_pay;

    /**
     * Amount sent as pay_amt; it starts as real_amt and is overwritten with the shown payable
     * amount once a voucher is returned.
     */
    String money;
    String coid;
    private double voucher_amt;
    /**
     * Stays 0 until a voucher is returned, and 0 is what toPay sends when none was chosen.
     */
    private long voucher_id;


    ImageView img_alisign_pay;
    ImageView img_weisign_pay;
    ImageView img_wallet_pay;

    Button btn_sub_pay;

    dataUtils datas;

    /**
     * Codes: 0 toasts the message extra, 1 finishes, 2 starts Alipay with the sign string, 3
     * starts WeChat Pay with the pay_data JSON, 4 and PAY_CHECK_ORDER query the order status, 5
     * reports success and refreshes user info, 6 reports an unfinished payment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(
                            PayActivity.this,
                            msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    finish();
                    break;
                case 2:  //支付宝支付
                    payByAlipay(msg.getData().getString("message"));
                    break;
                case 3:  //微信支付
                    try {
                        payByWeipay(new JSONObject(msg.getData().getString("message")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    checkOrder();
                    break;
                case 5:
                    Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_LONG).show();
                    getUserInfo(datas.getJuid());
                    break;
                case 6:
                    Toast.makeText(PayActivity.this, "支付未完成", Toast.LENGTH_LONG).show();
                    break;
                // msg.obj carries the Alipay result map but is not read here; the outcome comes
                // from the server's order status instead.
                case PAY_CHECK_ORDER:
                    checkOrder();
                    break;
            }
        }
    };

    private static final int PAY_CHECK_ORDER = 21;


    /**
     * Selected payment source sent as pay_source; it starts at 2, the wallet.
     */
    int payType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // Connect timeout of 500 seconds; this one client is shared by toPay, checkOrder and
        // getUserInfo.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();
        datas = (dataUtils) getApplication();

        Intent intent = getIntent();
        try {
            // A JSONException here skips initView, which leaves every view and click listener
            // unset.
            jo = new JSONObject(intent.getStringExtra("message"));
            initView(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initView(JSONObject datajson) {

        try {
            tv_money_pay = (TextView)findViewById(R.id.tv_money_pay);

            // real_amt, co_id and electricity must all be present; a missing key stops setup at
            // that point, so the listeners wired after it are never set.
            money = datajson.getString("real_amt");

            tv_money_pay.setText(money);

            tv_coid_pay = (TextView) findViewById(R.id.tv_coid_pay);
            coid = datajson.getString("co_id");
            tv_coid_pay.setText(coid);

            tv_elec_pay = (TextView) findViewById(R.id.tv_elec_pay);
            tv_elec_pay.setText(datajson.getString("electricity"));

            ll_alipay_pay = (LinearLayout) findViewById(R.id.ll_alipay_pay);
            ll_weipay_pay = (LinearLayout) findViewById(R.id.ll_weipay_pay);
            ll_walletpay_pay = (LinearLayout) findViewById(R.id.ll_walletpay_pay);
            ll_alipay_pay.setOnClickListener(this);
            ll_weipay_pay.setOnClickListener(this);
            ll_walletpay_pay.setOnClickListener(this);

            img_alisign_pay = (ImageView) findViewById(R.id.img_alisign_pay);
            img_weisign_pay = (ImageView) findViewById(R.id.img_weisign_pay);
            img_wallet_pay = (ImageView) findViewById(R.id.img_walletsign_pay);

            btn_sub_pay = (Button) findViewById(R.id.btn_sub_pay);
            btn_sub_pay.setOnClickListener(this);

            ll_voucher_pay = (LinearLayout)findViewById(R.id.ll_voucher_pay);
            ll_voucher_pay.setOnClickListener(this);

            tv_voucher_pay = (TextView) findViewById(R.id.tv_voucher_pay);

            tv_realPay_pay = (TextView)findViewById(R.id.tv_realPay_pay);

            // The payable amount starts equal to real_amt until a voucher is applied.
            tv_realPay_pay.setText(money);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The three method rows act as a radio group: each tap marks its own icon selected and the
        // other two normal, then sets payType.
        switch (v.getId()) {
            case R.id.ll_alipay_pay:
                img_alisign_pay.setImageResource(R.drawable.ic_rb_select);
                img_weisign_pay.setImageResource(R.drawable.ic_rb_normal);
                img_wallet_pay.setImageResource(R.drawable.ic_rb_normal);

                payType = 0;
                break;
            case R.id.ll_weipay_pay:
                img_alisign_pay.setImageResource(R.drawable.ic_rb_normal);
                img_weisign_pay.setImageResource(R.drawable.ic_rb_select);
                img_wallet_pay.setImageResource(R.drawable.ic_rb_normal);

                payType = 1;
                break;
            case R.id.ll_walletpay_pay:
                img_alisign_pay.setImageResource(R.drawable.ic_rb_normal);
                img_weisign_pay.setImageResource(R.drawable.ic_rb_normal);
                img_wallet_pay.setImageResource(R.drawable.ic_rb_select);

                payType = 2;
                break;
            case R.id.btn_sub_pay:
                toPay();
                break;
            case R.id.ll_voucher_pay:
                // Request code 100 is what onActivityResult matches to read the chosen voucher.
                startActivityForResult(new Intent(this,CouponActivity.class),100);
                break;
        }
    }

    OkHttpClient client;

    private void toPay() {
        FormBody rb = new FormBody.Builder()
                .add("juid", datas.getJuid())
                .add("co_id", coid)
                .add("pay_amt", money)
                .add("pay_source", String.valueOf(payType)) // 0 alipay, 1 wxchat, 2 wallet
                .add("voucher_id",voucher_id+"")
                .build();
        Request sr = new Request.Builder()
                .url(getResources().getString(R.string.url_base)
                        + getResources().getString(R.string.url_addPayment))
                .post(rb)
                .build();

        client.newCall(sr).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PayActivity", "支付失败");
                Log.e("PayActivity", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject recs = new JSONObject(res);
                    String appCode = recs.getString("appcode").trim();
                    String appMsg = recs.getString("appmsg").trim();
                    // appcode 1 means the payment was created; any other code shows the server's
                    // appmsg as a toast.
                    if (appCode.equals("1")) {
                        if (payType == 0) {  // 支付宝
                            // For Alipay only the sign string inside pay_data is passed on, while
                            // for WeChat the whole pay_data object is sent as text and parsed
                            // again in the handler.
                            String payInfo = recs.getJSONObject("pay_data").getString("sign");

                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("message", payInfo);
                            msg.setData(data);
                            msg.what = 2;
                            handler.sendMessage(msg);
                        } else if (payType == 1) { // 微信
                            String payInfo = recs.getString("pay_data");

                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("message", payInfo);
                            msg.setData(data);
                            msg.what = 3;
                            handler.sendMessage(msg);
                        } else if (payType == 2) { // 钱包
                            // Wallet payment needs no client SDK, so the status check is queued at
                            // once.
                            handler.sendEmptyMessage(4);
                        }

                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", appMsg);
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                        Log.e("url", sr.url().toString());
                    }


                } catch (Exception e) {
                    // Parse failures are only logged, and the user sees no message.
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", res);
                    Log.e("errorUrl", sr.url().toString());
                }
            }
        });
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on its own thread and then posts
     * PAY_CHECK_ORDER, which runs checkOrder whatever the SDK result.
     */
    void payByAlipay(final String orderInfo) {

        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = PAY_CHECK_ORDER;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Copies the seven signed fields of the server's pay_data into a PayReq and sends it through
     * the WeChat API; a missing field throws JSONException and no request is sent.
     */
    void payByWeipay(JSONObject payjson) {
        try {
            Log.e("payInfo", payjson.toString());
            IWXAPI api = WXAPIFactory.createWXAPI(this, null);
            api.registerApp("WECHAT_APP_ID");

            PayReq req = new PayReq();
            req.appId = payjson.getString("appid");
            req.partnerId = payjson.getString("partnerid");
            req.prepayId = payjson.getString("prepayid");
            req.packageValue = payjson.getString("package");
            req.nonceStr = payjson.getString("noncestr");
            req.timeStamp = payjson.getString("timestamp");
            req.sign = payjson.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the given code under the errId tag; being static, it can be called without an instance
     * of this activity.
     */
    public static void weiRe(int i) {
        Log.e("errId", "" + i);
    }

    /**
     * Looks up this order by juid and coid. Status 2 counts as paid and sends 5, every other
     * status sends 6, and an appcode other than 1 shows appmsg as a toast.
     */
    void checkOrder() {
        Request sr = new Request.Builder()
                .url(getResources().getString(R.string.url_base)
                        + getResources().getString(R.string.url_getMyChargingById)
                        + "&juid=" + datas.getJuid()
                        + "&co_id=" + coid)
                .get()
                .build();
        client.newCall(sr).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取订单详情连接失败(Charging)", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject recs = new JSONObject(res);
                    String appMsg = recs.getString("appmsg").trim();
                    String appCode = recs.getString("appcode").trim();
                    if (appCode.equals("1")) {
                        String status_ = recs.getJSONObject("data").getString("status_");

                        if (status_.equals("2")) {// 0 充电中，1 待支付，2 已支付，3 暂停，-1 取消
                            // jump to success
                            handler.sendEmptyMessage(5);
                        } else {// 支付未完成
                            handler.sendEmptyMessage(6);
                        }


                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", appMsg);
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", res);
                }
            }
        });
    }

    /**
     * Only on appcode 1 is the profile stored in the application object and message 1 sent to
     * finish, so a failed refresh leaves the user on this screen with a toast.
     */
    void getUserInfo(String juid) {
        Request sr = new Request.Builder()
                .url(getResources().getString(R.string.url_base)
                        + getResources().getString(R.string.url_userinfo) + "&juid=" + juid)
                .get().build();
        client.newCall(sr).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取用户信息失败", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "获取用户信息失败，请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject recs = new JSONObject(res);
                    String appMsg = recs.getString("appmsg").trim();
                    String appCode = recs.getString("appcode").trim();
                    if (appCode.equals("1")) {
                        JSONObject data = recs.getJSONObject("data");
                        // Stored from the network thread before finish is queued, so the next
                        // screen sees the refreshed data.
                        datas.setUserInfo(data);

                        handler.sendEmptyMessage(1);

                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", appMsg);
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", res);
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so any returned intent counts; both extras must be numeric
        // strings, since only JSONException is caught below.
        if (requestCode==100&&data!=null){
            voucher_id = Long.parseLong(data.getExtras().getString("voucher_id"));
            voucher_amt = Double.parseDouble(data.getExtras().getString("voucher_amt"));
            Log.e("测试","收到的数据是多少:voucher_id:"+voucher_id+", voucher_amt:"+voucher_amt);
            tv_voucher_pay.setText("可减："+voucher_amt+"元");
            try {
                // Recomputed from the original real_amt, so a second voucher replaces the first
                // rather than stacking. With real_amt 12.5, a 5 voucher gives 7.50; a 15 voucher
                // leaves no positive difference, so 0 is shown and voucher_amt is reset to 0.
                double total = Double.parseDouble(jo.getString("real_amt"));
                if ((total-voucher_amt)>0){
                    // The pattern keeps two decimals, e.g. 7.5 is shown as 7.50.
                    DecimalFormat df = new DecimalFormat("######0.00");
                    String realPay = df.format(total-voucher_amt);
                    tv_realPay_pay.setText(realPay);
                }else{
                    tv_realPay_pay.setText("0");
                    voucher_amt = 0;
                }
                // money now carries the payable amount that toPay will send, e.g. 7.50 or 0.
                money = tv_realPay_pay.getText().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
