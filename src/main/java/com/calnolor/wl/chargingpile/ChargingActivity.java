/*
 * Tracks one charging order and its pile by polling a server and updating the screen until the
 * order ends. A Timer sends message 250 every two seconds, which runs checkError. A fault code of
 * "2" or "3" stops polling and shows a dialog; any other code sends 111, which fetches the order
 * status and the pile readings. Every OkHttp callback runs off the main thread and reports back
 * through the shared Handler, using a what code. The Handler updates views, starts a one-second
 * elapsed-time clock, opens PayActivity once, and finishes the activity when the order is
 * cancelled, unusable or done. The fields havePay and time_s, together with the two timers, carry
 * state between messages and lifecycle callbacks.
 */
package com.calnolor.wl.chargingpile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargingActivity extends AppCompatActivity implements View.OnClickListener {
    TextView tv_state_charging;//改变状态的控件
    TextView tv_electricity_charging;//耗电量的控件
    TextView tv_amounted_charging;//充电金额的控件
    TextView tv_cpno_charging;//cp的控件
    TextView tv_time_charging;//充电时间的控件
    TextView tv_starttime_charging;//开始充电的时间
    TextView tv_current_charging;//电流
    TextView tv_power_charging;//功率
    Button btn_stop_charging;//停止充电的控件
    ImageView img_back_charging;//返回键的控件
    LinearLayout ll_waitpay_charging;//等待支付时显示的布局
    /**
     * co_id identifies the order and cp_id the pile. Both come from the launching intent and are
     * appended unencoded to every request URL.
     */
    String co_id;
    String cp_id;
    OkHttpClient client;
    dataUtils datas;
    /**
     * 1 opens PayActivity the first time the order reaches status "1". 0 shows the waiting-to-pay
     * layout instead. After either branch it is moved past both values, so each runs at most once
     * until reset.
     */
    int havePay = 1;//为1时跳转支付页面，为0时显示待支付信息

    long time_s = 0;//充电时间（秒）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charging);
        Intent intent = getIntent();//接收上一个页面传过来的
        co_id = intent.getStringExtra("co_id");
        cp_id = intent.getStringExtra("cp_id");
        // Only the connect timeout is raised, to 500 seconds. The read and write timeouts keep
        // OkHttp's defaults.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();//初始化网络请求客户端
        // The Application object is expected to be a dataUtils, and its getJuid value is added to
        // every request.
        datas = (dataUtils) this.getApplication();
        initViews();//初始化控件
        initTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the foreground after payment was opened, for example back from
        // PayActivity, switches status "1" handling to the waiting-to-pay display instead of
        // opening payment again.
        if (havePay > 1)
            havePay = 0;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Both onRestart and onResume run on a return, so this reset happens twice; the second one
        // finds havePay already 0 and does nothing.
        if (havePay > 1)
            havePay = 0;
    }

    private Timer timer;

    //开启定时器用来获取充电桩的相关状态//

    private void initTimer() {
        // This Timer is created only here, and a cancelled Timer cannot be rescheduled. Once a
        // fault, a final status or onDestroy cancels it, polling stays off for the life of this
        // activity.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts message 250, so checkError and everything after it
                // starts on the main thread through the Handler.
                handler.sendEmptyMessage(250);
            }
        }, 0, 2000);
    }

    //------------------------------//

    private void initViews() {
        tv_state_charging = (TextView) findViewById(R.id.tv_state_charging);
        tv_electricity_charging = (TextView) findViewById(R.id.tv_electricity_charging);
        tv_amounted_charging = (TextView) findViewById(R.id.tv_amounted_charging);
        tv_cpno_charging = (TextView) findViewById(R.id.tv_cpno_charging);
        tv_time_charging = (TextView) findViewById(R.id.tv_time_charging);
        tv_starttime_charging = (TextView) findViewById(R.id.tv_starttime_charging);

        btn_stop_charging = (Button) findViewById(R.id.btn_stop_charging);
        btn_stop_charging.setOnClickListener(this);

        img_back_charging = (ImageView) findViewById(R.id.img_back_charging);
        img_back_charging.setOnClickListener(this);

        ll_waitpay_charging = (LinearLayout) findViewById(R.id.ll_waitpay_charging);

        tv_current_charging = (TextView) findViewById(R.id.tv_current_charging);
        tv_power_charging = (TextView) findViewById(R.id.tv_power_charging);
    }

    /**
     * Answers with what 1 carrying the "data" JSON, or what 0 carrying a toast text. A body that
     * fails to parse is logged and toasted as a data error.
     */
    private void getCurrentStatus() {//获取充电的当前状态
        // The order is looked up by juid and co_id. The response's "data" value is passed on as a
        // JSON string to be parsed in case 1 of the Handler.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_getMyChargingById) + "&juid=" + datas.getJuid() + "&co_id=" + co_id)
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {//如果获取失败，则弹出网络不佳的请检查网络
                Log.e("获取订单详情连接失败(Charging)", e.toString());
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                message.setData(bundle);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp worker thread, so results go to the UI only through
                // handler messages.
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String appmsg = jsonObject.getString("appmsg").trim();
                    String appcode = jsonObject.getString("appcode").trim();
                    if (appcode.equals("1")) {//返回代码判断，1为成功，其他为不成功，弹出信息
                        String message_ = jsonObject.getString("data");
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", message_);
                        message.setData(bundle);
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appmsg);
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", json);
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

    private void getMachineInfo() {
        // Longitude and latitude are always sent as 0.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_getChargingPileById) + "&juid=" + datas.getJuid() + "&cp_id=" + cp_id + "&lon=" + 0 + "&lat=" + 0)
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MachineActivity", "获取充电桩信息失败");
                Log.e("MaichineActivity", e.toString());

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                message.setData(bundle);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String appcode = jsonObject.getString("appcode").trim();
                    String appmsg = jsonObject.getString("appmsg").trim();
                    if (appcode.equals("1")) {
                        // The pile's "data" value goes to case 3, which reads "current" and
                        // "power" from it.
                        String fault_code = jsonObject.getString("data").trim();
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", fault_code);
                        message.setData(bundle);
                        message.what = 3;
                        handler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appmsg);
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                        Log.e("url", request.url().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", json);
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

    /**
     * This runs first on each poll, and the status and reading requests go out only through its
     * 111 message. So a network error, a non-"1" appcode or bad JSON here skips both of them for
     * that tick and shows only a toast.
     */
    private void checkError() {
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_getChargingPileStatus) + "&juid=" + datas.getJuid() + "&cp_id=" + cp_id)
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MachineActivity", "获取充电桩状态失败");
                Log.e("MaichineActivity", e.toString());

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                message.setData(bundle);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String appcode = jsonObject.getString("appcode").trim();
                    String appmsg = jsonObject.getString("appmsg").trim();
                    if (appcode.equals("1")) {
                        // The fault code is read from the top level of the response, not from
                        // "data".
                        String fault_code = jsonObject.getString("fault_code").trim();

                        switch (fault_code) {
                            case "2": {
                                // Both timers are stopped before the dialog appears, so no further
                                // polls or clock ticks pile up behind it.
                                timer.cancel();
                                if (timer_charging != null)
                                    timer_charging.cancel();
                                AlertDialog.Builder builder = new AlertDialog.Builder(ChargingActivity.this);
                                builder.setTitle("cp故障提示，请重新插枪");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing the button triggers one last status and reading
                                        // fetch. With the timers stopped, nothing after that
                                        // refreshes the screen.
                                        handler.sendEmptyMessage(111);
                                    }
                                });
                                // A non-cancelable dialog leaves the button as its only way out.
                                builder.setCancelable(false);
                                // The callback runs on a worker thread and the dialog has to be
                                // shown on the main thread, so show is posted with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        builder.show();
                                    }
                                });
                                break;
                            }
                            case "3": {
                                timer.cancel();
                                if (timer_charging != null)
                                    timer_charging.cancel();
                                AlertDialog.Builder builder = new AlertDialog.Builder(ChargingActivity.this);
                                builder.setTitle("急停故障提示:请联系维护人员更换充电桩");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.sendEmptyMessage(111);
                                    }
                                });
                                builder.setCancelable(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        builder.show();
                                    }
                                });
                                break;
                            }
                            default:
                                // Any code other than "2" or "3", including an empty one, counts
                                // as no fault and lets this tick's status and reading fetch go
                                // ahead.
                                handler.sendEmptyMessage(111);
                                break;
                        }
                    } else {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appmsg);
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                        Log.e("url", request.url().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", json);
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

    /**
     * The type flag decides what a successful stop does. With true it posts 2 and closes the
     * screen; with false it does nothing more, and the screen reacts when a later poll reports the
     * new order status.
     */
    private void stopCharging(Boolean type) {//type为true时停止成功后关闭页面
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_stopCharging) + "&juid=" + datas.getJuid() + "&co_id=" + co_id)
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("停止充电连接失败(Charging)", e.toString());
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                message.setData(bundle);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String appmsg = jsonObject.getString("appmsg").trim();
                    String appcode = jsonObject.getString("appcode").trim();
                    if (appcode.equals("1")) {
                        if (type)//关闭页面
                            handler.sendEmptyMessage(2);
                    } else {
                        // Failures post what 0. That toast also makes the stop button clickable
                        // again, so the user can retry.
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appmsg);
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", json);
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

    private void Pay(JSONObject jsonObject) {//跳转订单支付页面
        Intent intent = new Intent(this, PayActivity.class);
        // The whole order object from the status response is passed on as a string extra named
        // "message".
        intent.putExtra("message", jsonObject.toString());
        startActivity(intent);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so all view updates happen here. The what codes are: 0 toast, 1 order status, 2
     * finish, 3 pile readings, 111 fetch status and readings, 250 fault check, 112 clock tick.
     */
    private Handler handler = new Handler() {//主线程
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://显示
                    Toast.makeText(ChargingActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    // Every error toast, including ones from background polling, re-enables the
                    // stop button.
                    btn_stop_charging.setClickable(true);
                    break;
                case 1://获取订单状态
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("message"));
                        //充电桩编号
                        tv_cpno_charging.setText(jsonObject.getString("cp_no"));
                        //判断订单是否开启充电
                        if (!jsonObject.getString("create_date").equals("null")) {
                            tv_starttime_charging.setText(jsonObject.getString("create_date"));
                            // The clock starts only while time_s is 0. Worked example: a
                            // create_date of 10:00:00 polled at 10:03:20 gives 200 seconds, shown
                            // as 3:20. A gap under 5 seconds is treated as 0.
                            if (time_s == 0) {
                                // The text is parsed in the device's default time zone. Text that
                                // does not match the pattern throws a ParseException, which is
                                // caught below and ends this update.
                                Date start_date = stringToDate(jsonObject.getString("create_date"), "yyyy-MM-dd HH:mm:ss");
                                Date nowDate = new Date();
                                long timeStart = (nowDate.getTime() - start_date.getTime()) / 1000;
                                if (timeStart < 5) {
                                    timeStart = 0;
                                }
                                time_s = timeStart;
                                // This field is null until the first order with a start time
                                // arrives, which is why every cancel of it is null-checked.
                                timer_charging = new Timer();
                                timer_charging.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.sendEmptyMessage(112);
                                    }
                                }, 0, 1000);
                            }
                        }
                        //订单状态
                        switch (jsonObject.getString("status_")) {
                            case "-1":
                                Toast.makeText(ChargingActivity.this, getResources().getText(R.string.state_cancel_charging), Toast.LENGTH_SHORT).show();
                                timer.cancel();
                                if (timer_charging != null)
                                    timer_charging.cancel();
                                finish();
                                break;
                            case "-2":
                                tv_state_charging.setText(getResources().getText(R.string.state_wait_charging));
                                ll_waitpay_charging.setVisibility(View.GONE);
                                break;
                            case "-3":
                                Toast.makeText(ChargingActivity.this, getResources().getText(R.string.state_unable_charging), Toast.LENGTH_SHORT).show();
                                timer.cancel();
                                if (timer_charging != null)
                                    timer_charging.cancel();
                                finish();
                                break;
                            case "0":
                                ll_waitpay_charging.setVisibility(View.GONE);
                                tv_state_charging.setText(getResources().getText(R.string.state_charging_charging));
                                // Electricity and amount fall back to a dash while the server
                                // still reports null.
                                if (!jsonObject.getString("electricity").equals("null"))
                                    tv_electricity_charging.setText(jsonObject.getString("electricity"));
                                else
                                    tv_electricity_charging.setText("——");
                                if (!jsonObject.getString("amounted").equals("null"))
                                    tv_amounted_charging.setText(jsonObject.getString("amounted"));
                                else
                                    tv_amounted_charging.setText("——");
                                break;
                            case "1":
                                ll_waitpay_charging.setVisibility(View.VISIBLE);
                                // The first "1" opens payment and moves havePay to 2. When the
                                // user comes back, onResume sets it to 0. The next "1" then
                                // freezes the clock, shows the waiting-to-pay values, and sets
                                // havePay back to 2 so this display runs only once per return.
                                if (havePay == 1) {
                                    Pay(jsonObject);
                                    havePay++;
                                } else if (havePay == 0) {
                                    if (timer_charging != null)
                                        timer_charging.cancel();
                                    tv_state_charging.setText(getResources().getText(R.string.state_waitpay_charging));
                                    if (!jsonObject.getString("electricity").equals("null"))
                                        tv_electricity_charging.setText(jsonObject.getString("electricity"));
                                    else
                                        tv_electricity_charging.setText("——");
                                    if (!jsonObject.getString("amounted").equals("null"))
                                        tv_amounted_charging.setText(jsonObject.getString("amounted"));
                                    else
                                        tv_amounted_charging.setText("——");
                                    havePay = 2;
                                }
                                break;
                            case "2":
                                ll_waitpay_charging.setVisibility(View.GONE);
                                // A status of "2" closes the screen after both timers are stopped.
                                // The "-1" and "-3" cases do the same after a toast.
                                timer.cancel();
                                if (timer_charging != null)
                                    timer_charging.cancel();
                                finish();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    finish();
                    break;
                case 3: {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("message"));
                        // A missing key throws and is caught, so the old readings stay.
                        tv_current_charging.setText(jsonObject.getString("current"));
                        tv_power_charging.setText(jsonObject.getString("power"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case 111: {
                    getCurrentStatus();
                    getMachineInfo();
                    break;
                }
                case 250: {
                    checkError();
                    break;
                }
                case 112: {//充电时长
                    // The time is shown as minutes:seconds without zero padding. For example, 65
                    // seconds shows as "1:5", and 3600 seconds as "60:0".
                    long minute = time_s / 60;
                    long second = time_s % 60;
                    tv_time_charging.setText(minute + ":" + second);
                    // The count goes up after it is shown, so each tick displays the count before
                    // the increment and time_s stays one ahead of the screen.
                    time_s++;
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 将字符串转为日期
     */
    Date stringToDate(String time, String formatType) throws ParseException {
        // A new formatter is made on each call, so no SimpleDateFormat is shared between calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatType);
        Date date = simpleDateFormat.parse(time);
        return date;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_stop_charging:
                // The button stays disabled until an error toast re-enables it. A successful stop
                // keeps it disabled while polling waits for the order to end.
                btn_stop_charging.setClickable(false);
                stopCharging(false);
                break;
            case R.id.img_back_charging:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled so that no more polls or ticks are posted. Requests already
        // enqueued in OkHttp are not cancelled here, and their callbacks may still post messages.
        timer.cancel();
        if (timer_charging != null)
            timer_charging.cancel();
    }

    private Timer timer_charging;
}
