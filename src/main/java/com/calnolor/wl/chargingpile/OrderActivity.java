/*
 * Shows one charging order, picked by the co_id extra, and marks its pile on a map with a
 * navigation popup. Loading runs in two steps: getCurrentStatus fetches the order, then the
 * handler fills the text fields and calls getMachineInfo with the order's cp_id. That second
 * reply's coordinates become a marker and the map centre. Both OkHttp callbacks post Messages to
 * one handler: what=0 is a toast, 1 the order JSON, 3 the pile JSON. The point field is set only
 * in the what=3 branch, and the navigation items read it from there.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calnolor.wl.chargingpile.utils.dataUtils;
import com.calnolor.wl.chargingpile.utils.guideUtils;
import com.calnolor.wl.chargingpile.views.GuidePopWindow;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself listens for clicks on the back button and the guide row; items inside the
 * popup use the separate itemsOnClick listener.
 */
public class OrderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Rebuilt on every tap of the guide row.
     */
    private GuidePopWindow mPopwindow2;
    /**
     * Order id from the intent; it is shown as given and sent as co_id in the order request.
     */
    String co_id;
    ImageView img_back_order;
    TextView tv_coid_corder,
            tv_address_order,
            tv_time_corder,
            tv_timelimit_corder,
            tv_amount_corder,
            tv_price_corder,
            tv_paytype_corder,
            tv_paytime_corder,
            tv_state_corder;
    LinearLayout ll_guide_order;
    TextView tv_cpid_order;
    MapView map_point_order;
    BaiduMap map;
    /**
     * Pile location; it stays null until a what=3 message has been handled.
     */
    LatLng point;
    double lat,lon;
    OkHttpClient client;
    dataUtils datas;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Intent intent =getIntent();
        // getStringExtra returns null when no co_id was passed; concatenation then puts the text
        // null into the request URL.
        co_id = intent.getStringExtra("co_id");
        // Only the connect timeout is set, to 500 seconds; read and write timeouts keep the
        // client's defaults.
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        datas = (dataUtils) getApplication();
        initViews();

    }

    private void initViews() {
        img_back_order = (ImageView) findViewById(R.id.img_back_order);
        img_back_order.setOnClickListener(this);
        tv_coid_corder = (TextView) findViewById(R.id.tv_coid_corder);
        tv_coid_corder.setText(co_id);
        tv_address_order = (TextView) findViewById(R.id.tv_address_order);
        tv_time_corder = (TextView) findViewById(R.id.tv_time_corder);
        tv_timelimit_corder = (TextView) findViewById(R.id.tv_timelimit_corder);
        tv_amount_corder = (TextView) findViewById(R.id.tv_amount_corder);
        tv_price_corder = (TextView) findViewById(R.id.tv_price_corder);
        tv_paytype_corder = (TextView) findViewById(R.id.tv_paytype_corder);
        tv_state_corder = (TextView) findViewById(R.id.tv_state_corder);
        tv_paytime_corder = (TextView) findViewById(R.id.tv_paytime_corder);
        map_point_order = (MapView) findViewById(R.id.map_point_order);
        map = map_point_order.getMap();
        ll_guide_order = (LinearLayout) findViewById(R.id.ll_guide_order);
        ll_guide_order.setOnClickListener(this);
        tv_cpid_order = (TextView) findViewById(R.id.tv_cpid_order);
        // The request starts only after every view has been looked up, because the handler writes
        // the results into those views.
        getCurrentStatus();

    }
    /**
     * Fetches the order by juid and co_id. On appcode 1 the data value goes on as text in a what=1
     * message; otherwise appmsg, or a fixed text on a parse error, is toasted.
     */
    private void getCurrentStatus() {
        Request request = new Request
                .Builder()
                .url(getResources().getString(R.string.url_base) +
                        getResources().getString(R.string.url_getMyChargingById)+
                        "&juid="+ datas.getJuid()+
                        "&co_id="+ co_id)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取订单详情连接失败(Charging)",e.toString());
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                message.setData(bundle);
                message.what=0;
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    final String appmsg = jsonObject.getString("appmsg").trim();
                    final String appcode = jsonObject.getString("appcode").trim();
                    if(appcode.equals("1")){
                        // getString on a JSON object value returns that object's JSON text, which
                        // the handler parses again.
                        String data = jsonObject.getString("data");
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", data);
                        message.setData(bundle);
                        message.what=1;
                        handler.sendMessage(message);
                    }else{
                        //返回值错误
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appmsg);
                        message.setData(bundle);
                        message.what=0;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", jsonStr);
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "服务器数据有误，请稍后再试");
                    message.setData(bundle);
                    message.what=0;
                    handler.sendMessage(message);
                }
            }
        });
    }
    /**
     * 根据充电桩编号获取充电桩信息
     * @param cpId 充电桩编号
     */
    private void getMachineInfo(final String cpId) {
        // Pile lookup with lon and lat fixed at 0; only the lat and lon of the reply are used
        // later. The request is final so both callback branches can log its URL.
        final Request request = new Request
                .Builder()
                .url(getResources().getString(R.string.url_base) +
                        getResources().getString(R.string.url_getChargingPileById)+
                        "&juid="+ datas.getJuid()+
                        "&cp_id="+ cpId+
                        "&lon=0&lat=0")
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failure is logged and toasted; point then stays unset, so the map
                // shows no marker.
                Log.e("MachineActivity", "获取充电桩信息失败");
                Log.e("MaichineActivity", e.toString());
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "请确认网络状态");
                message.setData(bundle);
                message.what=0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    //获取响应代码
                    final String appcode = jsonObject.getString("appcode").trim();
                    final String appmsg = jsonObject.getString("appmsg").trim();
                    //判断响应是否正常
                    if(appcode.equals("1")){
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message",jsonObject.getString("data").trim());
                        message.setData(bundle);
                        message.what=3;
                        handler.sendMessage(message);
                    }else{
                        //返回值错误
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", appmsg);
                        message.setData(bundle);
                        message.what=0;
                        handler.sendMessage(message);
                        Log.e("url",request.url().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", jsonStr);
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "服务器数据有误，请稍后再试");
                    message.setData(bundle);
                    message.what=0;
                    handler.sendMessage(message);
                    Log.e("errorUrl",request.url().toString());
                }
            }
        });
    }
    /**
     * Runs on the thread that created the activity. The what=3 request is started only from the
     * what=1 branch, so a map update can only follow a successfully parsed order.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    // Toast text comes from the callbacks: either the server's appmsg or a fixed
                    // message.
                    Toast.makeText(OrderActivity.this,
                            msg.getData().getString("message"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    //订单详情数据更新
                    try {
                        JSONObject data = new JSONObject(
                                msg.getData().getString("message")
                        );
                        // Units are appended as text to the raw values. For example, an
                        // electricity value of 12.5 shows as 12.5度 and a real_amt of 30 as 30元.
                        tv_time_corder.setText(data.getString("create_date"));
                        tv_timelimit_corder.setText(data.getString("dateed")+"分");
                        tv_amount_corder.setText(data.getString("electricity")+"度");
                        tv_price_corder.setText(data.getString("real_amt")+"元");
                        String pay_source = data.getString("pay_source");
                        String pay_type = "";
                        // Maps payment source codes "0" to "3" to fixed labels; any other code
                        // shows --.
                        switch(pay_source){
                            case "0":
                                pay_type="支付宝";
                                break;
                            case "1":
                                pay_type="微信";
                                break;
                            case "2":
                                pay_type="钱包";
                                break;
                            case "3":
                                pay_type="优惠券";
                                break;
                            default:
                                pay_type="--";
                        }
                        tv_paytype_corder.setText(pay_type);
                        String pay_time = data.getString("pay_time");
                        // org.json's getString returns a JSON null as the text null, so that case
                        // is shown as --.
                        if(pay_time.equals("null")){
                            tv_paytime_corder.setText("--");
                        }else{
                            tv_paytime_corder.setText(pay_time);
                        }

                        tv_state_corder.setText(data.getString("status_name"));
                        tv_cpid_order.setText(data.getString("cp_id"));
                        // Starts the second request from the handler's thread; its result arrives
                        // later as a what=3 message.
                        getMachineInfo(data.getString("cp_id"));
                        tv_address_order.setText(data.getString("station_name"));
                    } catch (JSONException e) {
                        // If a key is missing, updates stop at that field, and every later line is
                        // skipped, including the pile request and the address text.
                        e.printStackTrace();
                    }

                    break;
                //获取地图信息
                case 3:
                    try {
                        JSONObject data = new JSONObject(
                                msg.getData().getString("message")
                        );
                        // getDouble also accepts numeric strings; a missing or non-numeric lat or
                        // lon throws here and leaves point and the map unchanged.
                        lat = data.getDouble("lat");
                        lon = data.getDouble("lon");
                        point = new LatLng(lat,lon);
                        // Each what=3 adds one more marker; earlier markers are not removed.
                        addInfoPoint(point);
                        setCenterPoint(point);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    private void setCenterPoint(LatLng center) {
        // Zoom level 17 is fixed; animateMapStatus moves the camera to the pile with an animation
        // rather than a jump.
        MapStatus ms = new MapStatus.Builder().target(center).zoom(17).build();
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
        map.animateMapStatus(u);
    }
    /**
     * Adds a marker at latLng using the ic_gcoding drawable as its icon.
     */
    private void addInfoPoint(LatLng latLng){
        //创建MarkerOptions对象，并将位置放置在该坐标

        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_gcoding);
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap);
//        在地图上添加Marker，并显示
        map.addOverlay(option);
    }

    @Override
    public void onClick(View v) {
        // Back finishes the activity; the guide row opens the navigation popup.
        switch(v.getId()){
            case R.id.img_back_order:
                finish();
                break;
            case R.id.ll_guide_order:
                //弹PopupWindow出来导航

                mPopwindow2 = new GuidePopWindow(this,itemsOnClick);

                // The guide row is passed as the parent view, and the gravity puts the popup at
                // the bottom centre of the window.
                mPopwindow2.showAtLocation(ll_guide_order, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                //为弹出窗口实现监听类
                mPopwindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // When the popup closes, backgroundAlpha is called with 1f for this
                        // activity.
                        mPopwindow2.backgroundAlpha(OrderActivity.this,1f);
                    }
                });
                break;
        }
    }
    //自定义的弹出框监听器
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        // Both navigation entries pass the current point to guideUtils, so they need the pile
        // location to have loaded through what=3.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_baidu_guide:
                    guideUtils.goBaidu(OrderActivity.this,point);
                    break;
                case R.id.tv_gaode_guide:
                    guideUtils.goGd(OrderActivity.this, point);
                    break;
                // Any other view id in the popup does nothing.
                default:
                    break;
            }

        }
    };
}
