/*
 * Shows one charging pile, chosen by the cp_id intent extra, and starts a charging order on it.
 * When the screen opens it loads the pile's details and fills the views. The start button and the
 * refresh link both request the gun status. A status of "1" leads to m_addOrder, which checks the
 * charging mode, the amount and the wallet balance and then posts the order. A successful order
 * opens ChargingActivity with the new order id. All network results come back through `handler`,
 * using codes 0 (toast), 1 (details), 2 (gun status) and 3 (order created).
 */
package com.calnolor.wl.chargingpile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MachineActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    OkHttpClient client;
    dataUtils datas;

    /**
     * Set once from the intent; used in every request and passed on to ChargingActivity.
     */
    String cp_id;

    TextView tv_state_machine, tv_name_machine, tv_address_machine, tv_cpid_machine, tv_type_machine,
            tv_port_machine, tv_electricity_machine, tv_refresh_machine, tv_electricity_wallet, tv_electricity_money;
    Button btn_start_machine;
    ImageView img_back_machine, img_fail_machine;
    RadioGroup rg_chargingmode_machine;
    LinearLayout ll_money_machine;
    EditText edt_money_machine;

    /**
     * Runs on the activity's thread, so the OkHttp callbacks send their results here. Code 1
     * carries the details JSON as text, code 2 the gun status, code 3 the order and pile ids, and
     * code 0 a message to show.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(MachineActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    setMessage(msg.getData().getString("message"));
                    break;
                case 2:
                    setStartEnable(msg.getData().getString("message"));
                    break;
                case 3:
                    Intent charging = new Intent(MachineActivity.this, ChargingActivity.class);
                    charging.putExtra("co_id", msg.getData().getString("co_id"));
                    charging.putExtra("cp_id", msg.getData().getString("cp_id"));
                    Log.e("test", msg.getData().getString("co_id")+" "+msg.getData().getString("cp_id"));
                    startActivity(charging);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine);
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();

        datas = (dataUtils)getApplication();

        cp_id = getIntent().getStringExtra("cp_id");

        // The views must be looked up before the details request is sent, because its reply is
        // written into them.
        initViews();
        updateMessages();
    }

    /**
     * Only a gun status of exactly "1" places an order; any other value shows a single-button
     * dialog and nothing is ordered.
     */
    private void setStartEnable(String gun_status){
        if(gun_status.equals("1")){
            m_addOrder();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请确认充电桩状态");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Asks for the live gun status of this pile with the session id; on success it sends the
     * status as code 2, otherwise the server message or a generic error as code 0.
     */
    private void updateState(){
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_getChargingPileStatus)+"&juid="+datas.getJuid()+"&cp_id="+cp_id)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MachineActivity", "获取充电桩信息失败");
                Log.e("MaichineActivity", e.toString());
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                message.setData(data);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    String appcode = json.getString("appcode").trim();
                    String appmsg = json.getString("appmsg").trim();
                    if(appcode.equals("1")){
                        Message message = new Message();
                        Bundle data = new Bundle();
                        // Only gun_status is passed on; the rest of the reply is ignored here.
                        data.putString("message", json.getString("gun_status").trim());
                        message.setData(data);
                        message.what = 2;
                        handler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", appmsg);
                        message.setData(data);
                        message.what = 0;
                        handler.sendMessage(message);

                        Log.e("url", request.url().toString());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", body);
                    Log.e("errorUrl", request.url().toString());
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putString("message", "服务器数据有误，请稍后再试");
                    message.setData(data);
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Loads the pile's details once when the screen opens, sending a fixed location of 0,0. The
     * refresh link calls updateState, not this method.
     */
    private void updateMessages(){
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_getChargingPileById)+"&juid="+datas.getJuid()+"&cp_id="+cp_id+"&lon=0&lat=0")
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MachineActivity", "获取充电桩信息失败");
                Log.e("MaichineActivity", e.toString());
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                message.setData(data);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    String appcode = json.getString("appcode").trim();
                    String appmsg = json.getString("appmsg").trim();
                    if(appcode.equals("1")){
                        Message message = new Message();
                        Bundle data = new Bundle();
                        // The "data" object is passed on as JSON text and parsed again in
                        // setMessage on the main thread.
                        data.putString("message", json.getString("data").trim());
                        message.setData(data);
                        message.what = 1;
                        handler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", appmsg);
                        message.setData(data);
                        message.what = 0;
                        handler.sendMessage(message);

                        Log.e("url", request.url().toString());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", body);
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
     * Fills the detail views from the pile JSON. A missing key throws at that point, so the views
     * set before it keep their new values and the rest keep their old ones.
     */
    private void setMessage(String message){
        try {
            JSONObject jsonObject = new JSONObject(message);
            tv_state_machine.setText(jsonObject.getString("cp_status_name"));

            String status = jsonObject.getString("cp_status");
            // Status 1 shows green with the failure icon hidden, 2 shows red and 3 shows grey,
            // both with the icon shown. Any other status leaves the colour and the icon as they
            // were.
            if(status.equals("1")){
                tv_state_machine.setTextColor(Color.parseColor("#00ff00"));
                img_fail_machine.setVisibility(View.GONE);
            }else if(status.equals("2")){
                tv_state_machine.setTextColor(Color.parseColor("#ff0000"));
                img_fail_machine.setVisibility(View.VISIBLE);
            }else if(status.equals("3")){
                tv_state_machine.setTextColor(Color.parseColor("#aaaaaa"));
                img_fail_machine.setVisibility(View.VISIBLE);
            }

            tv_name_machine.setText(jsonObject.getString("serial"));
            // The address is province, city, county and street joined with no separator.
            tv_address_machine.setText(jsonObject.getString("province")+jsonObject.getString("city")+jsonObject.getString("county")+jsonObject.getString("addr"));
            tv_cpid_machine.setText(jsonObject.getString("cp_id"));
            // The port text is a fixed string, not read from the reply.
            tv_port_machine.setText("国标2015，国标2011");
            tv_electricity_machine.setText(jsonObject.getString("electricity"));
            String type;
            // "1" shows 慢 (slow) and "2" shows 快 (fast); any other code is shown as it is, so "5"
            // displays as "5".
            switch (jsonObject.getString("cp_type")){
                case "1":
                    type = "慢";
                    break;
                case "2":
                    type = "快";
                    break;
                default:
                    type = jsonObject.getString("cp_type");
            }
            tv_type_machine.setText(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Binds the views and their listeners, and shows the wallet balance from the user info that
     * the application object holds.
     */
    private void initViews(){
        tv_state_machine = findViewById(R.id.tv_state_machine);
        tv_name_machine = findViewById(R.id.tv_name_machine);
        tv_address_machine = findViewById(R.id.tv_address_machine);
        tv_cpid_machine = findViewById(R.id.tv_cpid_machine);
        tv_type_machine = findViewById(R.id.tv_type_machine);
        tv_port_machine = findViewById(R.id.tv_port_machine);
        tv_electricity_machine = findViewById(R.id.tv_electricity_machine);

        btn_start_machine = findViewById(R.id.btn_start_machine);
        btn_start_machine.setOnClickListener(this);
        tv_refresh_machine = findViewById(R.id.tv_refresh_machine);
        tv_refresh_machine.setOnClickListener(this);
        img_back_machine = findViewById(R.id.img_back_machine);
        img_back_machine.setOnClickListener(this);
        ll_money_machine = findViewById(R.id.ll_money_machine);
        rg_chargingmode_machine = findViewById(R.id.rg_chargingmode_machine);
        rg_chargingmode_machine.setOnCheckedChangeListener(this);

        edt_money_machine = findViewById(R.id.edt_money_machine);
        img_fail_machine = findViewById(R.id.img_fail_machine);
        tv_electricity_money = findViewById(R.id.tv_electricity_money);
        tv_electricity_wallet = findViewById(R.id.tv_electricity_wallet);
        tv_electricity_wallet.setOnClickListener(this);
        try {
            // gold_coins comes from the profile stored at login; if that key is missing the error
            // is printed and the balance text stays as laid out.
            tv_electricity_money.setText(datas.getUserInfo().getString("gold_coins"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Start and refresh both run the same status check, so either one continues to an order
        // when the gun status is "1".
        switch (v.getId()){
            case R.id.btn_start_machine:
                updateState();
                break;
            case R.id.img_back_machine:
                finish();
                break;
            case R.id.tv_electricity_wallet:
                Intent wallet = new Intent(this, WalletActivity.class);
                startActivity(wallet);
                break;
            case R.id.tv_refresh_machine:
                updateState();
                break;
        }
    }

    /**
     * Works out the order type and amount from the selected mode, checks them against the wallet
     * balance, and calls addOrder only if every check passes; each failure shows a toast or the
     * top-up dialog and returns.
     */
    private void m_addOrder() {
        String amount = "", charge_type = "";
        if (rg_chargingmode_machine.getCheckedRadioButtonId() == R.id.rb_autocharging_machine) { // 自动充电
            // 充电类型：0 金额充电，3 自动充电
            charge_type = "3";
            // Auto mode always sends an amount of "1" with type "3".
            amount = "1";
        } else if (rg_chargingmode_machine.getCheckedRadioButtonId() == R.id.rb_moneycharging_machine) { // 金额充电
            String s = edt_money_machine.getText()
                    .toString();
            // Only the exact strings "0" and "" are rejected here; other input goes on to be
            // parsed as a number below.
            if (s.equals("0") || s.equals("")) { // 判断输入框的值
                Toast.makeText(this, getResources().getText(R.string.errorpay_recharge),
                        Toast.LENGTH_LONG).show();
                return;
            }
            charge_type = "0";
            amount = s;
        } else {
            // 警告
            Toast.makeText(this, getResources().getText(R.string.errorpay_recharge),
                    Toast.LENGTH_LONG).show();
            // Reached when no mode is selected, so nothing is ordered.
            return;
        }
        if(charge_type.equals("3")){
            try {
                double s = Double.parseDouble(datas.getUserInfo().getString("gold_coins"));
                // Auto mode needs a balance above 0.1: 0.1 opens the top-up dialog, while 0.11
                // goes on to order.
                if(s <= 0.1){
                    showChargingDialog();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(charge_type.equals("0")){
            try {
                double s1 = Double.parseDouble(datas.getUserInfo().getString("gold_coins"));
                double s2 = Double.parseDouble(amount);
                // Money mode needs a balance strictly above the amount: a balance of 50 with an
                // amount of 50 opens the top-up dialog, while a balance of 50.5 goes on to order.
                if(s1 <= s2){
                    showChargingDialog();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) { // 金额不是数字，如单独的小数点
                Toast.makeText(this, getResources().getText(R.string.errorpay_recharge),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached only after every check has passed, or after a JSONException that was printed and
        // skipped.
        addOrder(charge_type, amount);
    }

    /**
     * Offers to open the wallet for a top-up; the dialog cannot be dismissed without choosing a
     * button.
     */
    private void showChargingDialog(){
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.lesscoin_moneyhint_machine))
                .setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent charging = new Intent(MachineActivity.this, WalletActivity.class);
                        startActivity(charging);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Posts the order as form fields (session id, pile id, type and amount). On success it sends
     * code 3 with the returned co_id and this pile's cp_id, so the handler opens ChargingActivity.
     */
    private void addOrder(String type, String num){
        FormBody body = new FormBody.Builder()
                .add("juid",datas.getJuid())
                .add("cp_id",cp_id)
                .add("co_type",type)
                .add("co_num",num)
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_addOrder))
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MachineActivity", "下订单失败");
                Log.e("MaichineActivity", e.toString());
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                message.setData(data);
                message.what = 0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    String appcode = json.getString("appcode").trim();
                    String appmsg = json.getString("appmsg").trim();
                    // An appcode of "1" means the order was created; any other code shows the
                    // server's appmsg.
                    if(appcode.equals("1")){
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("co_id", json.getString("co_id").trim());
                        data.putString("cp_id", cp_id);
                        message.setData(data);
                        message.what = 3;
                        handler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", appmsg);
                        message.setData(data);
                        message.what = 0;
                        handler.sendMessage(message);
                        Log.e("url", request.url().toString());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", body);
                    Log.e("errorUrl", request.url().toString());
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putString("message", "服务器数据有误，请稍后再试");
                    message.setData(data);
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group.getId() == R.id.rg_chargingmode_machine) {
            if(checkedId == R.id.rb_autocharging_machine){
                ll_money_machine.setVisibility(View.GONE);
            }else if(checkedId == R.id.rb_moneycharging_machine){
                ll_money_machine.setVisibility(View.VISIBLE);
            }
        }
    }
}
