/*
 * Fetches the logged-in user's wallet records once when the screen opens and shows them in a list.
 * getRecords requests the first 100 records with the juid from the dataUtils application object.
 * Its callback hands handler either the raw rows string or an error text. On the main thread
 * handler parses the rows into maps under the date, type and amt keys that the SimpleAdapter binds
 * to the row views, then refreshes the list.
 */
package com.calnolor.wl.chargingpile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.dataUtils;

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
import org.json.JSONObject;

/**
 * Lists the wallet's records: date, kind and amount.
 */
public class WallettotalActivity extends AppCompatActivity {
    OkHttpClient client;
    dataUtils datas;
    SimpleAdapter adapter;
    /**
     * The adapter's backing list; it is changed only in handler on the main thread, followed by
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> list_map = new ArrayList<>();

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(WallettotalActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        // The rows come as a JSON string because a Bundle cannot hold a JSONArray,
                        // so they are parsed again here.
                        JSONArray rows = new JSONArray(msg.getData().getString("data"));
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            Map<String, Object> item = new HashMap<>();
                            item.put("date", row.getString("create_date"));
                            item.put("type", row.getString("type_name"));
                            item.put("amt", row.getString("amt"));
                            // Rows are appended, so a reply adds to what is already listed.
                            list_map.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A row without one of the three keys throws and ends the loop; the
                        // exception is only printed.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallettotal);
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        datas = (dataUtils) getApplication();
        findViewById(R.id.img_back_wallettotal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keys and view ids pair by position: date, type and amt fill the three text views of
        // item_wallettotal in that order.
        adapter = new SimpleAdapter(this, list_map, R.layout.item_wallettotal,
                new String[]{"date", "type", "amt"},
                new int[]{R.id.tv_date_wallettotalitem, R.id.tv_type_wallettotalitem, R.id.tv_amt_wallettotalitem});
        ((ListView) findViewById(R.id.list_wallettotal)).setAdapter(adapter);
        // The adapter is attached before the request, so the reply only has to add rows and notify
        // it.
        getRecords();
    }

    private void getRecords() {
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_getMyWalletList)
                        + "&juid=" + datas.getJuid() + "&start=0&limit=100")
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取收支明细失败", e.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "请确认网络状态");
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    if (json.getString("appcode").trim().equals("1")) {
                        // _rows is read as a string so it can travel in the Bundle; a missing data
                        // or _rows object falls into the catch and nothing is shown.
                        data.putString("data", json.getJSONObject("data").getString("_rows"));
                        msg.what = 1;
                    } else {
                        data.putString("message", json.getString("appmsg").trim());
                        msg.what = 0;
                    }
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("errorJson", result);
                }
            }
        });
    }
}
