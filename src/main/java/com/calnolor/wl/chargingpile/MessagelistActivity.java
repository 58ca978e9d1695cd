/*
 * Shows the user's message list. onCreate binds a SimpleAdapter over list_map, mapping the keys
 * "message" and "time" to the item's two TextViews, and then starts getMessages. The request asks
 * for the first 100 type-0 messages of datas.getJuid(). The callback posts each row's JSON as a
 * separate what 1 message, then one what 3. Because the handler processes messages in order on the
 * main thread, every row is added before the single notifyDataSetChanged. Network, server or parse
 * errors arrive as what 0 and only show a toast.
 */
package com.calnolor.wl.chargingpile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MessagelistActivity extends AppCompatActivity {

    ImageView img_messagelist;
    ListView list_messagelist;

    OkHttpClient client;
    SimpleAdapter adapter;
    /**
     * This initial list is replaced in onCreate before the adapter is built. After that the
     * adapter holds the reference, so rows must be added to this list and the list must not be
     * reassigned.
     */
    private List<Map<String, Object>> list_map=new ArrayList();

    dataUtils datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagelist);

        // Same 500-second connect timeout as the other screens; no read timeout is set here.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();

        datas=(dataUtils)getApplication();

        img_messagelist=(ImageView)findViewById(R.id.img_messagelist);
        img_messagelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list_messagelist=(ListView)findViewById(R.id.list_messagelist);

        list_map =new ArrayList<Map<String, Object>>();
        // The from-keys and to-ids are paired by position: "message" fills tv_message_messageitem
        // and "time" fills tv_time_messageitem.
        adapter=new SimpleAdapter(this,list_map,R.layout.item_message,
                new String[]{"message","time"},
                new int[]{R.id.tv_message_messageitem,R.id.tv_time_messageitem});

        list_messagelist.setAdapter(adapter);

        getMessages();

    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MessagelistActivity.this,msg.getData().getString("message"),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // A row lacking msg_content or create_date throws JSONException and is skipped
                    // with a log, while the rows around it are still added.
                    try {
                        JSONObject jsonObject=new JSONObject(msg.getData().getString("data"));
                        Map<String,Object> value=new HashMap<>();
                        value.put("message",jsonObject.getString("msg_content"));
                        value.put("time",jsonObject.getString("create_date"));
                        list_map.add(value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Sent once after all rows; refreshing here rather than per row redraws the list
                // only once.
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
                default:
            }
        }
    };

    private void getMessages(){
        // The query fixes start=0 and limit=100, so at most the first 100 messages are shown and
        // there is no paging. The juid comes from the shared dataUtils.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_getMyMessagesList)+"&juid="+datas.getJuid()+"&type=0&start=0&limit=100")
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取小系列吧失败",e.toString());
                Message msg=new Message();
                Bundle data=new Bundle();
                data.putString("message","获取消息列表失败，请确认网络状态");
                msg.setData(data);
                msg.what=0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {

                    JSONObject json=new JSONObject(result);
                    String appmsg=json.getString("appmsg").trim();
                    String appcode=json.getString("appcode").trim();
                    if(appcode.equals("1")){

                        // Rows are read from data._rows. getString(i) turns each element back into
                        // its JSON text so it can travel in a Bundle, and the handler parses it
                        // again.
                        JSONArray array=json.getJSONObject("data").getJSONArray("_rows");
                        for(int i=0;i<array.length();i++){
                            String data=array.getString(i);
                            Message msg=new Message();
                            Bundle bundle=new Bundle();
                            bundle.putString("data",data);
                            msg.setData(bundle);
                            msg.what=1;
                            handler.sendMessage(msg);
                        }
                        // Queued after every row message, so the adapter is refreshed once the
                        // whole batch is in list_map. With zero rows it still fires and leaves the
                        // list empty.
                        handler.sendEmptyMessage(3);
                    }else {

                        Message msg=new Message();
                        Bundle data=new Bundle();
                        data.putString("message",appmsg);
                        msg.setData(data);
                        msg.what=0;
                        handler.sendMessage(msg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("error",e.toString());
                    Log.e("errorJson",result);
                    Message msg=new Message();
                    Bundle data=new Bundle();
                    data.putString("message","服务器数据有误，请稍后再试");
                    msg.setData(data);
                    msg.what=0;
                    handler.sendMessage(msg);
                }
            }
        });
    }
}
