/*
 * Shows one charging station's details and its list of charging piles, loaded by a single OkHttp
 * request whose background callbacks pass results to a main-thread Handler as Messages. Message
 * type 1 carries the raw "data" JSON, which fills the header, the info page and the pile list;
 * type 0 carries an error text shown as a toast. A two-page ViewPager holds the info page and the
 * pile list, with header tabs kept in step by MyOnPageChangeListener. The screen also offers
 * navigation through a popup, QR scanning behind a login and camera-permission check, and dialing
 * the station phone behind a CALL_PHONE check.
 */
package com.calnolor.wl.chargingpile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.calnolor.wl.chargingpile.utils.dataUtils;
import com.calnolor.wl.chargingpile.utils.guideUtils;
import com.calnolor.wl.chargingpile.views.GuidePopWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity opened with the station id in the "id" extra; it handles its own header, tab and scan
 * clicks through onClick.
 */
public class StationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built in onCreate before getStationInfo runs, so it is ready for the one request that screen
     * makes.
     */
    OkHttpClient client;
    /**
     * Created on the main thread with the no-argument constructor, so handleMessage runs on the
     * main thread and may touch views; OkHttp callbacks run on background threads and therefore
     * only post Messages here.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //接口错误
                    Toast.makeText(StationActivity.this,msg.getData().getString("message"),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    //获取数据成功
                    try {
                        // The payload is the JSON text of the response's "data" field, which holds
                        // "station_info" and "all_piles".
                        JSONObject jsonObject1 = new JSONObject(msg.getData().getString("datas"));
                        JSONObject jsStation = jsonObject1.getJSONObject("station_info");
                        // Latitude and longitude come as strings and are parsed to doubles; point
                        // stays null until this line runs, and the navigation popup hands it to
                        // guideUtils.
                        point = new LatLng(Double.valueOf(jsStation.getString("lat")),Double.valueOf(jsStation.getString("lon")));
                        // The waiting panel is hidden only once parsing reaches here; on an error
                        // message or an earlier JSON failure it stays visible.
                        ll_wait_station.setVisibility(View.GONE);
                        tv_name_station.setText(jsStation.getString("name_"));
                        String remarks = jsStation.getString("remark");
                        // The server may send the literal text "null" for an empty remark, so that
                        // string is treated like a missing value and adds no chips.
                        if (remarks != null && !remarks.equals("null")){
                            // Each comma-separated remark becomes one chip, e.g. "parking,wifi"
                            // gives two chips added side by side to ll_remark_station.
                            String[] str = remarks.split(",");
                            for (int i= 0; i<str.length;i++){
                                LinearLayout linearLayout = new LinearLayout(StationActivity.this);
                                TextView remark = new TextView(StationActivity.this);
                                remark.setText(str[i]);
                                remark.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                remark.setGravity(Gravity.CENTER);
                                remark.setBackground(getResources().getDrawable(R.drawable.bg_round_gray));
                                remark.setTextSize(18);
                                // Weight 1 on every wrapper lets the chips share the row's width
                                // equally; the 10px padding keeps gaps between their gray
                                // backgrounds.
                                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,1));
                                linearLayout.setPadding(10,10,10,10);
                                linearLayout.addView(remark);

                                ll_remark_station.addView(linearLayout);
                            }
                        }
                        tv_address_station.setText(jsStation.getString("add_"));
                        tv_fastfree_station.setText(jsStation.getString("num_free_fast"));
                        tv_fastall_station.setText(jsStation.getString("num_all_fast"));

                        tv_slowfree_station.setText(jsStation.getString("num_free_slow"));
                        tv_slowall_station.setText(jsStation.getString("num_all_slow"));

                        tv_electricity_stationpage.setText(jsStation.getString("charging_price"));

                        tv_parkingprise_stationpage.setText(jsStation.getString("parking_price"));

                        tv_opentime_stationpage.setText(jsStation.getString("open_time"));

                        tv_paytype_stationpage.setText(jsStation.getString("pay_type"));

                        tv_phone_stationpage.setText(jsStation.getString("tel"));


                        // Piles sit in all_piles._rows; null entries are skipped, so the list can
                        // have fewer rows than the array.
                        JSONArray jsonArray = jsonObject1.getJSONObject("all_piles").getJSONArray("_rows");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (!jsonArray.isNull(i)){
                                JSONObject cp = jsonArray.getJSONObject(i);
                                Map<String, Object> permessage = new HashMap<String, Object>();
                                // The pile row's name column is filled with a fixed placeholder
                                // because the pile objects give no name.
                                permessage.put("name", "服务端未返回站点名称");
                                permessage.put("id", cp.getString("cp_id"));
                                permessage.put("price", cp.getString("electricity"));

                                String statecode = cp.getString("cp_status");
                                String state = "";
                                // Status codes "1", "2" and "3" map to available, occupied and
                                // faulty; any other code leaves the state text empty.
                                switch (statecode) {
                                    case "1":
                                        state = "可用";
                                        break;
                                    case "2":
                                        state = "占用";
                                        break;
                                    case "3":
                                        state = "故障";
                                        break;
                                }
                                permessage.put("state", state);
                                list_map.add(permessage);
                            }
                        }
                        // list_map is the same list given to the SimpleAdapter in initPages, so
                        // this refresh shows the rows just added.
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // Only JSON errors are caught here; they are logged and the screen keeps
                        // whatever was already filled.
                        Log.e("error", e.toString());
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    dataUtils datas;
    ImageView img_back_ststion;
    LinearLayout ll_wait_station;
    TextView tv_name_station;
    TextView tv_address_station;
    TextView tv_fastfree_station;
    TextView tv_fastall_station;
    TextView tv_slowfree_station;
    TextView tv_slowall_station;
    ViewPager pages;
    ImageView img_station_scan;
    LinearLayout ll_remark_station;

    LinearLayout ll_guide_station;
    /**
     * Station id from the launching intent, appended as the station_id query parameter.
     */
    String id;
    private GuidePopWindow mPopwindow2;
    /**
     * Station location used by the navigation popup.
     */
    LatLng point;

    //标题导航栏
    LinearLayout ll_message_station;
    ImageView img_message_station;
    TextView tv_message_station;
    View view_message_station;
    LinearLayout ll_machine_station;
    ImageView img_machine_station;
    TextView tv_machine_station;
    View view_machine_station;

    //站点信息页
    TextView tv_electricity_stationpage;
    TextView tv_parkingprise_stationpage;
    TextView tv_opentime_stationpage;
    TextView tv_paytype_stationpage;
    TextView tv_phone_stationpage;

    //报价单页
    ListView list_machinepage;
    SimpleAdapter adapter;
    /**
     * Backing rows for the pile list; initPages replaces this list and binds that new one to the
     * adapter.
     */
    private List<Map<String, Object>> list_map = new ArrayList<>();

    private ArrayList<View> pageview;//把需要滑动的页卡添加到这个list中
    /**
     * Index of the selected page, 0 for station info and 1 for the pile list.
     */
    private int currIndex = 0;

    /**
     * Keeps the header tabs matching the visible page, whether it changed by swipe or by tab
     * click.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * The selected tab gets a visible underline and blue text rgb(16,142,233); the other gets
         * a hidden underline and gray rgb(136,143,163).
         */
        public void onPageSelected(int position) {
            currIndex = position;
            switch (currIndex) {
                case 0:
                    view_message_station.setVisibility(View.VISIBLE);
                    tv_message_station.setTextColor(Color.rgb(16, 142, 233));
                    view_machine_station.setVisibility(View.INVISIBLE);
                    tv_machine_station.setTextColor(Color.rgb(136, 143, 163));
                    break;
                case 1:
                    view_message_station.setVisibility(View.INVISIBLE);
                    tv_message_station.setTextColor(Color.rgb(136, 143, 163));
                    view_machine_station.setVisibility(View.VISIBLE);
                    tv_machine_station.setTextColor(Color.rgb(16, 142, 233));
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station);

        // May be null if the caller gave no extra; it is then concatenated as the text "null".
        id = getIntent().getStringExtra("id");
        // Only the connect timeout is set, to 500 seconds; other timeouts keep OkHttp defaults.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();
        // The Application object is cast to dataUtils, whose getJuid result decides whether the
        // user counts as logged in.
        datas = (dataUtils) getApplication();
        // Views and the adapter must exist before the request starts, because handleMessage writes
        // to them as soon as data arrives.
        initView();
        getStationInfo(id);

    }

    private void initView() {

        // Must run before initPages, which looks up page views inside the pageview list that
        // setViewPage fills.
        setViewPage();
        initPages();

        img_back_ststion = (ImageView) findViewById(R.id.img_back_ststion);
        img_back_ststion.setOnClickListener(this);

        ll_wait_station = (LinearLayout) findViewById(R.id.ll_wait_station);
        tv_name_station = (TextView) findViewById(R.id.tv_name_station);
        tv_address_station = (TextView) findViewById(R.id.tv_address_station);
        tv_fastfree_station = (TextView) findViewById(R.id.tv_fastfree_station);
        tv_fastall_station = (TextView) findViewById(R.id.tv_fastall_station);
        tv_slowfree_station = (TextView) findViewById(R.id.tv_slowfree_station);
        tv_slowall_station = (TextView) findViewById(R.id.tv_slowall_station);

        ll_guide_station = (LinearLayout) findViewById(R.id.ll_guide_station);
        ll_guide_station.setOnClickListener(this);

        img_station_scan = (ImageView) findViewById(R.id.img_station_scan);
        img_station_scan.setOnClickListener(this);

        ll_remark_station = (LinearLayout) findViewById(R.id.ll_remark_station);
    }

    //设置viewpage
    private void setViewPage() {
        pages = (ViewPager) findViewById(R.id.pages);

        ll_message_station = (LinearLayout) findViewById(R.id.ll_message_station);
        ll_message_station.setOnClickListener(this);
        img_message_station = (ImageView) findViewById(R.id.img_message_station);
        tv_message_station = (TextView) findViewById(R.id.tv_message_station);
        view_message_station = findViewById(R.id.view_message_station);
        ll_machine_station = (LinearLayout) findViewById(R.id.ll_machine_station);
        ll_machine_station.setOnClickListener(this);
        img_machine_station = (ImageView) findViewById(R.id.img_machine_station);
        tv_machine_station = (TextView) findViewById(R.id.tv_machine_station);
        view_machine_station = findViewById(R.id.view_machine_station);

        //引入page
        LayoutInflater mLi = getLayoutInflater();
        View v0 = mLi.inflate(R.layout.page_station_message, null);
        View v1 = mLi.inflate(R.layout.page_station_machine, null);

        //每个页面的view数据
        pageview = new ArrayList<View>();
        pageview.add(v0);
        pageview.add(v1);

        //填充数据
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // Both pages are inflated once and kept in pageview, so the count is always 2.
                return pageview.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own View, so identity comparison is enough.
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageview.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {

                ((ViewPager) container).addView(pageview.get(position));
                // The cached view is added to the pager and returned as its key, so pages are
                // reused rather than rebuilt.
                return pageview.get(position);
            }
        };

        //为viewpager绑定数据源
        pages.setAdapter(mPagerAdapter);

        // Page 0 starts selected; the header colors for it come from the layout because the
        // listener is added after this call.
        pages.setCurrentItem(0);

        pages.addOnPageChangeListener(new MyOnPageChangeListener());
    }


    private void initPages() {
        // page--站点信息
        tv_electricity_stationpage = (TextView) pageview.get(0).findViewById(R.id.tv_electricity_stationpage);
        tv_parkingprise_stationpage = (TextView) pageview.get(0).findViewById(R.id.tv_parkingprise_stationpage);
        tv_opentime_stationpage = (TextView) pageview.get(0).findViewById(R.id.tv_opentime_stationpage);
        tv_paytype_stationpage = (TextView) pageview.get(0).findViewById(R.id.tv_paytype_stationpage);
        tv_phone_stationpage = (TextView) pageview.get(0).findViewById(R.id.tv_phone_stationpage);

        // Tapping the phone text offers to dial whatever number was loaded into it.
        tv_phone_stationpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callServer(tv_phone_stationpage.getText().toString());
            }
        });


        // page--报价单

        list_machinepage = (ListView) pageview.get(1).findViewById(R.id.list_machinepage);
        // A fresh list that replaces the field's initial one; the adapter and handleMessage both
        // use this instance.
        list_map = new ArrayList<Map<String, Object>>();
        // Keys map to view ids by position: name, id, price and state fill the four TextViews of
        // each item_machine row.
        adapter = new SimpleAdapter(StationActivity.this,
                list_map,
                R.layout.item_machine,
                new String[]{"name", "id", "price", "state"},
                new int[]{R.id.tv_name_machineitem, R.id.tv_cpid_machineitem, R.id.tv_electricity_machineitem, R.id.tv_state_machineitem});
        list_machinepage.setAdapter(adapter);

        //点击了充电桩
        list_machinepage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null juid means not logged in, so the login screen opens instead of the pile
                // screen.
                if (datas.getJuid() == null) {
                    Intent intent = new Intent(StationActivity.this, LoginActivity.class);
                    StationActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(StationActivity.this, MachineActivity.class);
                    // The pile id is read back from the clicked row's id TextView and trimmed,
                    // then passed as the cp_id extra.
                    intent.putExtra("cp_id", ((TextView) view.findViewById(R.id.tv_cpid_machineitem)).getText().toString().trim());
                    StationActivity.this.startActivity(intent);
                }

            }
        });
    }


    //获取站点信息
    private void getStationInfo(String id) {
        // URL is the base string resource, then the endpoint resource, then "&station_id=" plus
        // the id, so the endpoint string is expected to already hold a query part.
        final Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_getChargingPilesByStationID) + "&station_id=" + id).get()
                .build();
        // enqueue runs the request off the main thread; both callbacks answer only through the
        // handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取站点信息连接失败", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into result so it can also be logged if parsing fails.
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String message = jsonObject.getString("appmsg").trim();
                    String handleResult = jsonObject.getString("appcode").trim();
                    // The envelope has appcode, appmsg and data; appcode "1" sends data on as type
                    // 1, any other code sends appmsg as a type 0 toast.
                    if (handleResult.equals("1")) {
                        /*
                        get station info success
                         */
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("datas", jsonObject.getString("data"));
                        msg.setData(data);
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        /*
                        get data failure
                         */
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", message);
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any failure here, including missing envelope keys, ends in a generic
                    // server-data toast and logs the raw body.
                    e.printStackTrace();
                    Log.e("error", e.toString());
                    Log.e("errorJson", result);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("message", "服务器数据有误，请稍后再试");
                    msg.setData(data);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks for the back icon, scan icon, guide row and the two header tabs
        // registered in initView and setViewPage.
        switch (v.getId()) {
            case R.id.img_back_ststion:
                finish();
                break;
            case R.id.img_station_scan:
                // Scanning needs a logged-in user; otherwise the login screen opens.
                if (datas.getJuid() == null) {
                    Intent intent = new Intent(StationActivity.this, LoginActivity.class);
                    StationActivity.this.startActivity(intent);

                } else {
                    // Without camera permission, API 23 and later request it with code 1 and
                    // return; onRequestPermissionsResult then starts the scan if granted. Below
                    // API 23 the method returns without scanning.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] permissions = {Manifest.permission.CAMERA};
                            requestPermissions(permissions, 1);
                        }
                        return;
                    }
                    // Starts the ZXing scanner using ToolbarCaptureActivity; its result returns
                    // through onActivityResult.
                    new IntentIntegrator(StationActivity.this).setCaptureActivity(ToolbarCaptureActivity.class).initiateScan();// 开始扫描

                }
                break;
            case R.id.ll_guide_station:
                // A new popup is created on each click, with itemsOnClick handling its two
                // navigation choices.
                mPopwindow2 = new GuidePopWindow(StationActivity.this, itemsOnClick);
                mPopwindow2.showAtLocation(ll_guide_station, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                //popupwindow消失的时候恢复成原样
                mPopwindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Resets the window background alpha to 1f when the popup closes.
                        mPopwindow2.backgroundAlpha(StationActivity.this, 1f);
                    }
                });
                break;
            case R.id.ll_machine_station:
                // Tab clicks only move the pager; the header colors change in
                // MyOnPageChangeListener.
                pages.setCurrentItem(1);
                break;
            case R.id.ll_message_station:
                pages.setCurrentItem(0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are handed, with request and result codes, to MainActivity.openScannedPile
        // to open the scanned pile.
        MainActivity.openScannedPile(this, requestCode, resultCode, data);
    }

    /**
     * 用户权限申请的回调方法
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only request code 1, the camera request from the scan icon, starts a scan here; an empty
        // grantResults array counts as denied.
        if (requestCode == 1) {
            // 如果请求被取消，grantResults数组为空
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                //同意授权
                IntentIntegrator integrator = new IntentIntegrator(StationActivity.this);
                //开始扫描
                integrator.setCaptureActivity(ToolbarCaptureActivity.class);
                integrator.initiateScan();

            } else {
                //用户授权拒绝之后，友情提示一下就可以了
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        // Passed to the superclass after handling so fragments can also see the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        // Handles the two navigation choices in GuidePopWindow, passing point to guideUtils for
        // the chosen map app; other ids do nothing.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_gaode_guide:
                    guideUtils.goGd(StationActivity.this, point);
                    break;
                case R.id.tv_baidu_guide:
                    guideUtils.goBaidu(StationActivity.this, point);
                    break;

                default:
                    break;
            }


        }

    };

    //call server
    private void callServer(final String phone) {
        // Shows the number in a dialog; the negative button only closes it.
        new android.app.AlertDialog.Builder(this)
                .setMessage(phone)
                .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If CALL_PHONE is missing, API 23 and later request it with code 0 and
                        // the call is not placed on that tap; with permission, dialing starts at
                        // once.
                        if (ContextCompat.checkSelfPermission(StationActivity.this, android.Manifest.permission.CALL_PHONE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] permissions = {Manifest.permission.CALL_PHONE};
                                requestPermissions(permissions, 0);
                            }
                        } else
                            phoneCall(phone);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    private void phoneCall(String phone) {
        // ACTION_CALL dials straight away rather than opening the dialer, which is why CALL_PHONE
        // is checked first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }
}
