/*
 * Shows the signed-in user's charging orders in a list and opens an order's detail screen when a
 * row is tapped. On creation it builds the list adapter over list_map and sends one GET for up to
 * 100 of the user's orders, with the user id taken from the application object. The network
 * callback runs off the main thread. It passes each accepted row to the handler as a JSON string
 * and then sends a refresh message. The handler builds the row map on the main thread, appends it
 * to list_map, and redraws the list when the refresh arrives. Handler messages are processed in
 * send order, so every row is added before the redraw.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.dataUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class OrderlistActivity extends AppCompatActivity {

    ImageView img_back_orderlist;

    OkHttpClient client;

    ListView orderList;

    dataUtils datas;

    /**
     * Backing rows for the adapter, each map holding the keys named in the adapter's from-array.
     * Change it in place with clear and add, never by reassigning it after the adapter exists,
     * because the adapter keeps the list it was given.
     */
    private List<Map<String,Object>> list_map = new ArrayList<>();

    SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderlist);

        datas = (dataUtils) getApplication();
        // Only the connect timeout is raised, to 500 seconds; read and write timeouts keep
        // OkHttp's defaults.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();

        img_back_orderlist = (ImageView) findViewById(R.id.img_back_orderlist);
        img_back_orderlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        orderList = (ListView) findViewById(R.id.list_order);
        // Replaced here before the adapter is built, so the adapter and the handler work on this
        // same list instance.
        list_map = new ArrayList<>();

        // Keys and view ids pair up by position, e.g. the eighth key station fills
        // tv_station_orderitem; status_ holds the display label built in the handler, not the raw
        // code.
        adapter = new SimpleAdapter(
                this,
                list_map,
                R.layout.item_orderlist,
                new String[]{
                        "date",
                        "money",
                        "id",
                        "ordertime",
                        "address",
                        "coid",
                        "status_",
                        "station"

                },
                new int[]{
                        R.id.tv_datetime_orderitem,
                        R.id.tv_money_orderitem,
                        R.id.tv_cpid_orderitem,
                        R.id.tv_time_orderitem,
                        R.id.tv_address_orderitem,
                        R.id.tv_coid_orderitem,
                        R.id.tv_status_orderitem,
                        R.id.tv_station_orderitem
                }

        );

        orderList.setAdapter(adapter);

        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order id is read back from the row's coid text view rather than from
                // list_map, so that view must stay in item_orderlist for taps to open the right
                // order.
                String co_id = ((TextView)view.findViewById(R.id.tv_coid_orderitem)).
                        getText().toString();

                Intent intent = new Intent(OrderlistActivity.this,OrderActivity.class);
                intent.putExtra("co_id",co_id);
                startActivity(intent);
            }
        });

        // Initial load with both date bounds null, so no rows are filtered out.
        getListItems();

    }

    private void getListItems(){
        getListItems(null,null);
    }

    /**
     * Both bounds are inclusive and a null bound is open; with only start set, a row created
     * exactly at start is kept and one created a second earlier is skipped.
     */
    private void getListItems(Date start, Date end){
        String url = getResources().getString(R.string.url_base);
        url += getResources().getString(R.string.url_getMyChargingList);
        // Only the first 100 orders are requested; any date filtering happens on the client after
        // they arrive.
        url += "&start=0&limit=100&juid=" + datas.getJuid();
        Request sr = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(sr).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取订单列表连接失败",e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message","请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String resMsg = response.body().string();
                try {
                    JSONObject rejson = new JSONObject(resMsg);
                        // Cleared before any row message is queued, so a reload replaces the list
                        // rather than appending to it.
                        list_map.clear();
                        JSONArray dataArr = rejson.getJSONObject("data").getJSONArray("_rows");
                        for (int i=0;i<dataArr.length();i++){
                            // Each row travels as JSON text because a Bundle carries strings; the
                            // handler parses it again.
                            String json = dataArr.getString(i);

                            JSONObject item = new JSONObject(json);

                            // A create_date that does not match this pattern throws
                            // ParseException, which jumps to the catch below and drops every
                            // remaining row.
                            Date datetime = stringToDate(
                                    item.getString("create_date"),
                                    "yyyy-MM-dd HH:mm:ss");

                            if (start != null && datetime.compareTo(start) < 0) {
                                // data before start, do nothing
                            } else if (end != null && datetime.compareTo(end) > 0) {
                                // data after end, do nothing
                            } else { // if in right time range, add to list_map and show
                                Message msg = new Message();
                                Bundle data = new Bundle();
                                data.putString("data", json);
                                msg.setData(data);
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                        }
                        // Sent after all row messages, so the redraw sees every row that was
                        // added.
                        handler.sendEmptyMessage(3);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error",e.toString());
                    Log.e("errorJson",resMsg);
                    // Redraws whatever rows were queued before the failure, then queues the error
                    // toast.
                    handler.sendEmptyMessage(3);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("message","服务器数据有误，请稍后再试");
                    msg.setData(data);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread where list_map and the adapter may be touched; code 0 shows a toast, 1 adds one
     * row, 3 redraws.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(
                            OrderlistActivity.this,
                            msg.getData().getString("message"),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        JSONObject orderjson = new JSONObject(msg.getData().getString("data"));
                        Log.e("order",orderjson.toString());

                        Map<String,Object> item = new HashMap<>();
                        item.put("date",orderjson.getString("create_date"));
                        item.put("money",orderjson.getString("amounted"));
                        item.put("id",orderjson.getString("cp_id"));
                        // The dateed value is shown with the minutes suffix appended, e.g. 45
                        // followed by 分钟.
                        String time = orderjson.getString("dateed") + "分钟";
                        item.put("ordertime",time);
                        item.put("coid",orderjson.getString("co_id"));
                        item.put("address",orderjson.getString("addr"));
                        item.put("station",orderjson.getString("station_name"));

                        // A status code outside the listed set leaves the label empty.
                        String status_ = "";
                        //-1取消，-2确定中，-3不同意充电，0充电中，1等待支付，2已完成，3暂停
                        switch (orderjson.getString("status_")){
                            case "-1":
                                status_ = "取消";
                                break;
                            case "-2":
                                status_ = "确定中";
                                break;
                            case "-3":
                                status_ = "不同意充电";
                                break;
                            case "0":
                                status_ = "充电中";
                                break;
                            case "1":
                                status_ = "等待支付";
                                break;
                            case "2":
                                status_ = "已完成";
                                break;
                            case "3":
                                status_ = "暂停";
                                break;
                        }

                        item.put("status_",status_);

                        list_map.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Parses with the device's default locale and time zone; the ParseException propagates to the
     * caller's catch.
     */
    Date stringToDate(String d, String f) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(f);
        Date date = sdf.parse(d);
        return date;
    }

}
