/*
 * Shows a map of charging stations around the device and keeps it in step with the user's
 * location, the filters and any open charging order. Stations come from the local SQLite store
 * through reWrite, which runs after each map move ends and after each filter toggle, and draws
 * only those inside the visible area that pass the parking, fast and slow filters. Tapping a
 * station marker fetches its details over HTTP and shows them in a popup. A timer started in
 * onStart posts to the handler every second until a logged-in user is known, then checkOrder asks
 * the server for an open order and shows or hides the order banner. OkHttp callbacks run off the
 * UI thread, so they only post Messages whose what code the handler dispatches; views are bound in
 * onCreateView before onStart uses them.
 */
package com.calnolor.wl.chargingpile;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.calnolor.wl.chargingpile.utils.AssertsFileUtils;
import com.calnolor.wl.chargingpile.utils.LocationUtils;
import com.calnolor.wl.chargingpile.utils.SqliteUtils;
import com.calnolor.wl.chargingpile.utils.dataUtils;
import com.calnolor.wl.chargingpile.utils.guideUtils;
import com.calnolor.wl.chargingpile.views.GuidePopWindow;
import com.calnolor.wl.chargingpile.views.StationPopWindow;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so that the toolbar and filter views bound in onCreateView
 * share one onClick switch keyed by view id.
 */
public class MapFragment extends Fragment implements View.OnClickListener {
    /**
     * Application object cast to dataUtils; checkOrder reads the logged-in user's juid from it.
     */
    dataUtils datas;
    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment;
     * network callbacks and the timer post here so that all view work happens on that thread.
     * Codes: 0 toasts the bundled message, 1 builds the station popup from JSON, 2 fetches a
     * station by id, 4 and 5 hide or show the order banner, 111 checks for an order.
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    Toast.makeText(getActivity(),message.getData().getString("message"),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        JSONObject data=new JSONObject(message.getData().getString("datas"));
                        JSONObject station=data.getJSONObject("station_info");
                        // point is kept for the navigation entries in itemsOnClick, so the guide
                        // popup targets the station whose details were shown last; any missing key
                        // in station_info throws JSONException and no popup opens.
                        point=new LatLng(Double.valueOf(station.getString("lat")),Double.valueOf(station.getString("lon")));
                        mPopwindow = new StationPopWindow(getActivity(),itemsOnClick,station.getString("name_"),
                                station.getString("num_free_fast"),station.getString("num_all_fast"),station.getString("num_free_slow"),station.getString("num_all_slow"),
                                station.getString("pay_type"),station.getString("parking_price"),
                                station.getString("charging_price"),station.getString("add_"),station.getString("remark"),getActivity());
                        //设置layout在PopupWindow中显示的位置
                        mPopwindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        mPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                //恢复背景透明度
                                mPopwindow.backgroundAlpha(getActivity(), 1f);
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("error",e.toString());
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    getPopInfo(message.getData().getString("message"));
                    break;
                // No open order: the banner is hidden and both ids cleared, so the enter-order
                // button in onClick does nothing until case 5 runs again.
                case 4:
                    rl_haveOrder_main.setVisibility(View.GONE);
                    co_id=null;
                    cp_id=null;
                    break;
                // Open order: the ids from checkOrder are kept for ChargingActivity, and the
                // banner text shows cp_id.
                case 5:
                    rl_haveOrder_main.setVisibility(View.VISIBLE);
                    co_id=message.getData().getString("co_id");
                    cp_id=message.getData().getString("cp_id");
                    tv_coid_map.setText(message.getData().getString("cp_id"));
                    break;
                // Posted by the timer task, which runs on the Timer's own thread; going through
                // the handler lets checkOrder read resources and start its request from the
                // handler's thread.
                case 111:
                    checkOrder();
                    break;
            }
        }
    };

    /**
     * Asks the server for one station's piles; id is the marker title, which is the station's id_
     * column. The request is asynchronous and its callbacks turn the reply into a what=1 or what=0
     * message, so nothing here touches views.
     */
    private void getPopInfo( String id){
        Request re = new Request.Builder().url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_getChargingPilesByStationID)+"&station_id="+id).get().build();
        client.newCall(re).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取站点信息连接失败",e.toString());
                Message msg=new Message();
                Bundle data=new Bundle();data.putString("message","请确认网络状态");
                msg.setData(data);msg.what=0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // appcode "1" means success and the data is forwarded. Otherwise appmsg is shown
                // as a toast. Unparseable replies are logged and toasted as a data error.
                final String result = response.body().string();
                try{
                    JSONObject returnData = new JSONObject(result);
                    String msg=returnData.getString("appmsg").trim();
                    boolean code= returnData.getString("appcode").trim().equals("1");
                    if(code){
                        Message msgg=new Message();
                        Bundle datas=new Bundle();datas.putString("datas",returnData.getString("data"));
                        msgg.setData(datas);msgg.what=1;
                        handler.sendMessage(msgg);
                    }else{
                        Message msgg=new Message();
                        Bundle datas=new Bundle();datas.putString("message",msg);
                        msgg.setData(datas);msgg.what=0;
                        handler.sendMessage(msgg);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.e("error",e.toString());
                    Log.e("errorJson",result);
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
     * Recreated on each onStart because a cancelled java.util.Timer accepts no further tasks;
     * cancelled in onPause and by checkOrder.
     */
    private Timer timer;
    /**
     * Shared by getPopInfo and checkOrder; built in onCreateView.
     */
    OkHttpClient client;
    /**
     * Binds all views and sets this fragment as their click listener; the map itself is only
     * fetched in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_map, container, false);
        datas=(dataUtils)getActivity().getApplication();
        // Only the connect timeout is set, to 500 seconds; the other timeouts keep OkHttp's
        // defaults.
        client=new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        this.img_traffic_map=view.findViewById(R.id.img_traffic_map);
        this.img_location_map=view.findViewById(R.id.img_location_map);
        img_traffic_map.setOnClickListener(this);
        img_location_map.setOnClickListener(this);
        this.ll_search_map=view.findViewById(R.id.ll_search_map);
        this.ll_search_map.setOnClickListener(this);
        this.ll_screenbtn_map=view.findViewById(R.id.ll_screenbtn_map);
        this.ll_screenbtn_map.setOnClickListener(this);

        this.mMapView=view.findViewById(R.id.bmapView_map);

        tv_nearby_map=view.findViewById(R.id.tv_nearby_map);tv_nearby_map.setOnClickListener(this);
        tv_coid_map=view.findViewById(R.id.tv_coid_map);
        rl_haveOrder_main=view.findViewById(R.id.rl_haveOrder_main);
        btn_enterOrder_map=view.findViewById(R.id.btn_enterOrder_map);btn_enterOrder_map.setOnClickListener(this);

        btn_parking_map=view.findViewById(R.id.btn_parking_map);img_parking_map=view.findViewById(R.id.img_parking_map);tv_parking_map=view.findViewById(R.id.tv_parking_map);btn_parking_map.setOnClickListener(this);
        btn_fast_map=view.findViewById(R.id.btn_fast_map);img_fast_map=view.findViewById(R.id.img_fast_map);tv_fast_map=view.findViewById(R.id.tv_fast_map);btn_fast_map.setOnClickListener(this);
        btn_slow_map=view.findViewById(R.id.btn_slow_map);img_slow_map=view.findViewById(R.id.img_slow_map);tv_slow_map=view.findViewById(R.id.tv_slow_map);btn_slow_map.setOnClickListener(this);
        tv_screenbtn_map=view.findViewById(R.id.tv_screenbtn_map);
        return view;
    }

    /**
     * Each start fetches the map, builds a fresh location client through setMap and restarts order
     * polling.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Stays hidden until checkOrder reports an open order through case 5.
        rl_haveOrder_main.setVisibility(View.GONE);
        map=mMapView.getMap();
        setMap();
        timer = new Timer();
        // Delay 0 and period 1000 ms: the first check is posted at once, then one every second
        // until checkOrder or onPause cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(111);
            }
        }, 0, 1000);
        // The GeoCoder for forward lookups only is created on the first onStart and kept until
        // onDestroy; reverse lookups go through mGeoCoder.
        if(mCoder==null){
            mCoder = GeoCoder.newInstance();
            mCoder.setOnGetGeoCodeResultListener(mOnGetGeoCoderResultListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart starts a new location client, so the one it started stops here.
        mLocationClient.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the fragment is not in front; onStart hides the banner again and the
        // next check decides whether it shows.
        timer.cancel();
        rl_haveOrder_main.setVisibility(View.GONE);
    }

    ImageView img_traffic_map,img_location_map;
    LinearLayout ll_search_map;
    private BaiduMap map;
    private MapView mMapView = null;
    LinearLayout ll_screenbtn_map;
    RelativeLayout rl_haveOrder_main;
    TextView tv_nearby_map,tv_coid_map;
    Button btn_enterOrder_map,btn_parking_map,btn_fast_map,btn_slow_map;
    ImageView img_parking_map,img_fast_map,img_slow_map;
    TextView tv_parking_map,tv_fast_map,tv_slow_map,tv_screenbtn_map;
    LocationClient mLocationClient;
    /**
     * Called from onStart after the map is fetched; each call registers the map listeners again
     * and creates a new LocationClient, which onStop stops.
     */
    void setMap(){
        UiSettings uiSettings=map.getUiSettings();
        uiSettings.setOverlookingGesturesEnabled(false);//禁用3D效果
        uiSettings.setRotateGesturesEnabled(false);//禁用旋转效果
        map.setMyLocationEnabled(true);//开启地图的定位图层
        MyMapStatusChangeListener listener = new MyMapStatusChangeListener();
        map.setOnMapStatusChangeListener(listener);
        mLocationClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Address data is requested because MyLocationListener reads the city name from each fix.
        option.setIsNeedAddress(true);
        // bd09ll gives coordinates in the system the Baidu map draws in, so cenpt can be passed
        // straight to setCenterPoint.
        option.setCoorType("bd09ll");
        // A 1000 ms scan span makes the client report repeatedly rather than once, so cenpt and
        // city follow the device.
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new MyLocationListener());
        mLocationClient.start();
        map.setOnMarkerClickListener(onMarkerClickListener);//设置标记点击监听
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_enterOrder_map:
                // co_id is null until case 5 of the handler stores an open order, so the button
                // does nothing before that.
                if(co_id!=null){
                    Intent intent=new Intent(getActivity(),ChargingActivity.class);
                    intent.putExtra("co_id",co_id);
                    intent.putExtra("cp_id",cp_id);
                    startActivity(intent);
                }
                break;
            case R.id.btn_fast_map:
                fast=!fast;
                if(fast){
                    btn_fast_map.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue));
                    img_fast_map.setImageDrawable(getResources().getDrawable(R.drawable.ic_fast3));
                    tv_fast_map.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    btn_fast_map.setBackground(getResources().getDrawable(R.drawable.bg_btn_white));
                    img_fast_map.setImageDrawable(getResources().getDrawable(R.drawable.ic_fast2));
                    tv_fast_map.setTextColor(Color.parseColor("#707070"));
                }
                reWrite();
                break;
            case R.id.btn_parking_map:
                parking=!parking;
                if(parking){
                    btn_parking_map.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue));
                    img_parking_map.setImageDrawable(getResources().getDrawable(R.drawable.ic_parking3));
                    tv_parking_map.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    btn_parking_map.setBackground(getResources().getDrawable(R.drawable.bg_btn_white));
                    img_parking_map.setImageDrawable(getResources().getDrawable(R.drawable.ic_parking2));
                    tv_parking_map.setTextColor(Color.parseColor("#707070"));
                }
                reWrite();
                break;
            case R.id.btn_slow_map:
                slow=!slow;
                if(slow){
                    btn_slow_map.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue));
                    img_slow_map.setImageDrawable(getResources().getDrawable(R.drawable.ic_slow3));
                    tv_slow_map.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    btn_slow_map.setBackground(getResources().getDrawable(R.drawable.bg_btn_white));
                    img_slow_map.setImageDrawable(getResources().getDrawable(R.drawable.ic_slow2));
                    tv_slow_map.setTextColor(Color.parseColor("#707070"));
                }
                reWrite();
                break;
            case R.id.img_location_map:
                // Returns to the latest fix stored by MyLocationListener; cenpt is null until the
                // first fix arrives.
                setCenterPoint(cenpt);
                tv_screenbtn_map.setText(city);
                break;
            case R.id.img_traffic_map:
                // showTraffic mirrors the traffic layer as this code last set it; it starts false.
                if(showTraffic) {
                    map.setTrafficEnabled(false);
                    img_traffic_map.setImageResource(R.drawable.ic_traffic_gray);
                    showTraffic=false;
                } else {
                    map.setTrafficEnabled(true);
                    img_traffic_map.setImageResource(R.drawable.ic_traffic_light);
                    showTraffic=true;
                }
                break;
            case R.id.ll_screenbtn_map:
                // The label's current city is handed to AddressActivity through the shared
                // LocationUtils map; the chosen area comes back in onActivityResult under request
                // code 10.
                LocationUtils.locationMap.put(Constants.CITY,tv_screenbtn_map.getText().toString());
                Intent intent=new Intent(getActivity(),AddressActivity.class);
                startActivityForResult(intent,10);
                break;
            case R.id.ll_search_map:
                intent=new Intent(getActivity(), SugActivity.class);
                intent.putExtra("city",city);
                // Request code 1: a chosen place comes back as lat and lon extras with result code
                // 11.
                startActivityForResult(intent,1);
                break;
            case R.id.tv_nearby_map:
                intent=new Intent(getActivity(), NearbystationsActivity.class);
                // stations holds only the stations drawn by the last reWrite, so the list matches
                // the markers and filters on screen; it is null if reWrite has not run.
                intent.putExtra("stations",(Serializable) stations);
                startActivity(intent);
                break;
        }
    }

    /**
     * Animates to the point at zoom level 14 whatever the current zoom.
     */
    private void setCenterPoint(LatLng latLng){
        MapStatus mapStatus=new MapStatus.Builder().target(latLng).zoom(14).build();
        MapStatusUpdate mapStatusUpdate= MapStatusUpdateFactory.newMapStatus(mapStatus);
        map.animateMapStatus(mapStatusUpdate);
    }

    /**
     * Keeps at most one search marker: the previous one is removed before the new one is added. It
     * has no title, so onMarkerClick ignores taps on it.
     */
    private void addInfoPoint(LatLng latLng){
        BitmapDescriptor bitmap= BitmapDescriptorFactory.fromResource(R.drawable.ic_gcoding);
        OverlayOptions index=new MarkerOptions().position(latLng).icon(bitmap);
        if(marker!=null){
            marker.remove();
        }
        marker=map.addOverlay(index);
    }

    /**
     * Latest device position, updated by every fix; read by the location button.
     */
    private LatLng cenpt;
    /**
     * Receives a fix every scan span set in setMap.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes arriving with no location, or with no map view, are dropped.
            if (location == null || mMapView == null) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(location.getDirection())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            map.setMyLocationData(locData);
            cenpt = new LatLng(location.getLatitude(), location.getLongitude());
            city=location.getCity();
            // Only the first fix centres the map and sets the city label; centered is never reset,
            // so later fixes and later onStart calls leave the view where the user put it. The
            // reverse geocode then replaces the label with the name found by city code.
            if (!centered) {
                centered = true;
                setCenterPoint(cenpt);
                tv_screenbtn_map.setText(city);
                getAddress(location.getLatitude(), location.getLongitude());
            }
        }
    }

    /**
     * Filter flags read by reWrite; with all three off, every station in view is shown.
     */
    boolean parking=false,fast=false,slow=false;
    /**
     * Station markers carry their id_ as title; the search marker has none and is ignored. The id
     * goes through the handler as code 2, which calls getPopInfo.
     */
    BaiduMap.OnMarkerClickListener onMarkerClickListener=new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Log.e("click","markerClick");
            if(marker.getTitle()!=null){
                // m_id is set now, before details arrive, so the popup's detail entry opens the
                // station that was tapped.
                m_id=marker.getTitle();
                Message msg=new Message();
                Bundle data=new Bundle();data.putString("message",marker.getTitle());
                msg.setData(data);msg.what=2;
                handler.sendMessage(msg);
            }
            return false;
        }
    };

    private String m_id;
    /**
     * Shared by the station popup and the guide popup it opens, so one switch covers ids from both
     * layouts.
     */
    private View.OnClickListener itemsOnClick=new View.OnClickListener(){
        public void onClick(View v) {
            switch (v.getId()){
                // Both navigation entries use point from the last station response handled in case
                // 1.
                case R.id.tv_baidu_guide:
                    guideUtils.goBaidu(getActivity(),point);
                    break;
                case R.id.tv_gaode_guide:
                    guideUtils.goGd(getActivity(),point);
                    break;
                case R.id.img_guide_stationpop:
                    // Passing itemsOnClick again routes the guide popup's navigation entries back
                    // into this switch.
                    mPopwindow2=new GuidePopWindow(getActivity(),itemsOnClick);
                    //设置layout在PopupWindow中显示的位置
                    mPopwindow2.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                    mPopwindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            //恢复背景透明度
                            mPopwindow2.backgroundAlpha(getActivity(), 1f);
                        }
                    });
                    break;
                // Opens the full station page for the last tapped marker.
                case R.id.ll_detail_stationpop:
                    Intent intent=new Intent(getActivity(),StationActivity.class);
                    intent.putExtra("id",m_id);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * Coordinates of the station whose popup was last built.
     */
    private LatLng point;
    private StationPopWindow mPopwindow;
    private GuidePopWindow mPopwindow2;
    /**
     * Ids of the user's open order, set and cleared only by the handler's cases 5 and 4.
     */
    private String cp_id,co_id;
    /**
     * Redraws station markers: works out the lat/lng box the screen covers, removes the old
     * markers and adds one for each stored station inside the box that passes the filters. The
     * shown stations also replace the stations list used by the nearby screen.
     */
    public void reWrite() {
        // Map moves can finish after the fragment is detached; with no activity there is no window
        // to measure.
        if(getActivity()==null){
            return;
        }try {
            // Uses the full display size in pixels, not the map view's size, as the area to
            // project.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            int width = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;
            // The four points are the screen corners (0,0), (width,0), (0,height) and
            // (width,height), each projected to a LatLng.
            Point LeftBottom = new Point();
            LeftBottom.x = (0);
            LeftBottom.y = (0);
            LatLng LeftBottomPoint = this.map.getProjection()
                    .fromScreenLocation(LeftBottom);
            Point RightBottom = new Point();
            RightBottom.x = (width);
            RightBottom.y = (0);
            LatLng RightBottomPoint = this.map.getProjection()
                    .fromScreenLocation(RightBottom);
            Point LeftTop = new Point();
            LeftTop.x = (0);
            LeftTop.y = (height);
            LatLng LeftTopPoint = this.map.getProjection().fromScreenLocation(
                    LeftTop);
            Point RightTop = new Point();
            RightTop.x = (width);
            RightTop.y = (height);
            LatLng RightTopPoint = this.map.getProjection().fromScreenLocation(
                    RightTop);
            double[] ydata = { LeftBottomPoint.latitude,
                    RightBottomPoint.latitude, LeftTopPoint.latitude,
                    RightTopPoint.latitude };
            double[] xdata = { LeftBottomPoint.longitude,
                    RightBottomPoint.longitude, LeftTopPoint.longitude,
                    RightTopPoint.longitude };
            // Sorting each axis gives min and max whichever corner they came from. For example
            // latitudes 29.84, 29.84, 29.80, 29.80 sort so that miny is 29.80 and maxy is 29.84.
            Arrays.sort(ydata);
            Arrays.sort(xdata);
            double maxy = ydata[3];
            double miny = ydata[0];
            double maxx = xdata[3];
            double minx = xdata[0];
            // Old markers go first; their list is then replaced by a new one that addStationPoint
            // fills.
            clearStationPoint();
            List<Map<String, Object>> stations= SqliteUtils.getStation();
            stationMarkers=new ArrayList<>();
            this.stations =new ArrayList<>();
            if(stations!=null){
                for(Map<String,Object> station:stations){
                    // lat and lon must be stored as Double and the pile counts as Integer, since
                    // the casts unbox the map values directly.
                    double tempy=(double)station.get("lat");
                    double tempx=(double)station.get("lon");
                    // The bounds are exclusive: a station exactly on an edge of the box is left
                    // out.
                    if(miny<tempy&&tempy<maxy&&minx<tempx&&tempx<maxx){
                        boolean justshow=true;
                        // With fast or slow on, a station passes if it has any pile of a selected
                        // kind; for example, with both on, a station with 0 fast and 2 slow piles
                        // is shown. The single & evaluates both sides, so both counts are read
                        // even for a filter that is off.
                        if(parking||fast||slow){
                            justshow=false;
                            if(fast&((int)station.get("num_all_fast")>0)){
                                justshow=true;
                            }
                            if(slow&((int)station.get("num_all_slow")>0)){
                                justshow=true;
                            }
                            // With the parking filter on, free parking is required as well as what
                            // the fast and slow filters ask for, if either is on. For example, a
                            // parking_price of "0" gives 0 < 0.01 and the station is shown; "5"
                            // hides it even if it has fast piles.
                            if(parking){
                                justshow=(justshow||!(fast||slow))&&Double.valueOf((String)station.get("parking_price"))<0.01;
                            }
                        }
                        if(justshow){
                            this.stations.add(station);
                            addStationPoint(new LatLng(tempy,tempx),(String)station.get("id_"));
                        }
                    }
                }
            }
        }
        catch (NullPointerException e){
            Log.e("NullPointerException",e.toString());
        }
    }
    /**
     * Stations drawn by the last reWrite; passed to the nearby screen and cleared by
     * clearStationPoint.
     */
    private List<Map<String,Object>> stations;

    /**
     * Subtracting x0,y0 from both points cancels out, so the result is the sign of the slope
     * between (x1,y1) and (x,y): true when it rises. For (2,3) and (1,1), k is (3-1)/(2-1)=2, so
     * true; equal x values are logged and give false.
     */
    boolean angel(double x,double y,double x1,double y1,double x0,double y0){
        double aaa=x-x0;double bbb=x1-x0;
        double ccc=y-y0;double ddd=y1-y0;
        if(aaa==bbb){
            Log.e("position","x");
            return false;
        }else{
            double k=(ccc-ddd)/(aaa-bbb);
            return k>0;
        }
    }GeoCoder mCoder;
    /**
     * Search marker placed by addInfoPoint; only one exists at a time.
     */
    private Overlay marker;
    /**
     * Set by the first location fix.
     */
    boolean centered=false;
    /**
     * Each station marker's title is its id_, which onMarkerClick passes to getPopInfo; every
     * added overlay is tracked so clearStationPoint can remove it.
     */
    private void addStationPoint(LatLng latLng,String id){
        BitmapDescriptor bitmap= BitmapDescriptorFactory.fromResource(R.drawable.ic_stationpoint3);
        OverlayOptions index=new MarkerOptions().position(latLng).icon(bitmap).title(id);
        stationMarkers.add(map.addOverlay(index));
    }
    private List<Overlay> stationMarkers;
    /**
     * Does nothing before the first reWrite, when stationMarkers is still null.
     */
    private void clearStationPoint(){
        if(stationMarkers!=null){
            for(Overlay overlay:stationMarkers){
                overlay.remove();
            }
            stationMarkers.clear();
            stations.clear();
        }
    }

    /**
     * Only the end of a move triggers reWrite, so markers refresh once per pan or zoom instead of
     * on every intermediate change.
     */
    public class MyMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
        @Override
        public void onMapStatusChangeFinish(MapStatus arg0) {
            reWrite();
        }
        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
        }
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int arg1) {
        }
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {

        }
    }private String city="宁波";
    /**
     * Used for reverse lookups from getAddress; created with the fragment and destroyed in
     * onDestroy.
     */
    private GeoCoder mGeoCoder = GeoCoder.newInstance();
    /**
     * Shared by both geocoders: forward results place the search marker and centre on it, reverse
     * results set the city label.
     */
    private OnGetGeoCoderResultListener mOnGetGeoCoderResultListener=new OnGetGeoCoderResultListener()
    {
        public void onGetGeoCodeResult(GeoCodeResult result)
        {
            // Lookups with no result, no location or an error code change nothing.
            if (result == null|| result.getLocation() == null) {
                return;
            }
            if (result == null
                    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                return;
            }
            double mLatitude = result.getLocation().latitude;
            double mLongitude = result.getLocation().longitude;
            LatLng cenpt = new LatLng(mLatitude, mLongitude);
            addInfoPoint(cenpt);
            setCenterPoint(cenpt);
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // The city code is mapped to a display name by AssertsFileUtils.
            tv_screenbtn_map.setText(AssertsFileUtils.getNameByCityCode(result.getCityCode()));
        }
    };
    /**
     * Result code 11 means a choice was made; any other result leaves the map unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if(resultCode == 11){
                    // A missing lat or lon extra falls back to the given default.
                    LatLng latLng = new LatLng(data.getDoubleExtra("lat",29.81),data.getDoubleExtra("lon",121.54));
                    addInfoPoint(latLng);
                    setCenterPoint(latLng);
                    // The reverse lookup sets the city label to the searched place's city.
                    getAddress(data.getDoubleExtra("lat",29.81),data.getDoubleExtra("lon",121.54));
                }
                break;
            case 10:
                if(resultCode==11){
                    tv_screenbtn_map.setText(data.getStringExtra("area"));
                    // The area name is used as both city and address; the answer arrives in
                    // onGetGeoCodeResult, which marks the place and centres on it.
                    mCoder.geocode(new GeoCodeOption().city(data.getStringExtra("area")).address(data.getStringExtra("area")));
                }
                break;
        }
    }
    boolean showTraffic=false;
    /**
     * Runs on the handler for code 111. While no user id is known it does nothing and the timer
     * keeps firing; once one is known it cancels the timer first, so polling stops after this
     * request.
     */
    void checkOrder(){
        if(datas.getJuid()!=null){
            timer.cancel();
            // juid is appended to the query string as it is.
            Request re = new Request.Builder().url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_getMyChargingOrder)+"&juid="+datas.getJuid()).get().build();
            client.newCall(re).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("校验连接失败",e.toString());
                    Message msg=new Message();
                    Bundle data=new Bundle();data.putString("message","请确认网络状态");
                    msg.setData(data);msg.what=0;
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String result = response.body().string();
                    try{
                        JSONObject returnData = new JSONObject(result);
                        String msg=returnData.getString("appmsg").trim();
                        boolean code= returnData.getString("appcode").trim().equals("1");
                        if(code){
                            // This local datas is the reply's data object, not the dataUtils
                            // field. A co_id key means an open order (code 5 with co_id and
                            // cp_id); without it, code 4 hides the banner.
                            JSONObject datas=returnData.getJSONObject("data");
                            if(datas.has("co_id")){
                                Message msgg=new Message();
                                Bundle data=new Bundle();
                                data.putString("co_id",datas.getString("co_id"));
                                data.putString("cp_id",datas.getString("cp_id"));
                                msgg.setData(data);msgg.what=5;
                                handler.sendMessage(msgg);
                            }else{
                                handler.sendEmptyMessage(4);
                            }
                        }else{
                            Message msgg=new Message();
                            Bundle data=new Bundle();data.putString("message",msg);
                            msgg.setData(data);msgg.what=0;
                            handler.sendMessage(msgg);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        Log.e("error",e.toString());
                        Log.e("errorJson",result);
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
    }

    /**
     * Starts an asynchronous reverse lookup; its result reaches onGetReverseGeoCodeResult and only
     * updates the city label.
     */
    public void getAddress(final double lat, final double lon){
        LatLng ptCenter = new LatLng(lat,lon);
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(ptCenter);
        mGeoCoder.reverseGeoCode(option);
        mGeoCoder.setOnGetGeoCodeResultListener(mOnGetGeoCoderResultListener);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        mGeoCoder.destroy();
        if(mCoder!=null){
            mCoder.destroy();
        }
    }
}
