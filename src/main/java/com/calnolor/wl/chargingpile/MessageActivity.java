/*
 * Shows one server-provided article. When started with a "type" extra, it requests url_base +
 * url_message with &type= appended and expects JSON with appmsg, appcode and a data object holding
 * title and content. The handler then sets the title, renders the content as HTML in the WebView
 * and hides the wait layout. Without the extra no request is made, and the wait layout stays
 * visible. The back image closes the screen.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {

    TextView tv_title;
    WebView web_message;
    LinearLayout wait;
    ImageView back;

    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        tv_title=(TextView)findViewById(R.id.tv_title_message);
        web_message=(WebView)findViewById(R.id.web_message_message);
        wait=(LinearLayout)findViewById(R.id.layout_wait_message);
        back=(ImageView)findViewById(R.id.img_back_message);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The 500-second connect timeout means a dead host can keep the wait layout up for a long
        // time before the failure toast appears.
        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();

        Intent intent=getIntent();
        // The extra's string value is appended to the query without escaping. MeFragment passes
        // "1".
        if(intent.hasExtra("type")){
            Request request = new Request.Builder()
                    .url(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_message)+"&type="+intent.getStringExtra("type"))
                    .get()
                    .build();

            // Callbacks run on an OkHttp thread and report through the handler. 0 is a network
            // failure or an unreadable reply (toast, then finish), 1 is the article, and 2 is the
            // server's refusal text (toast, page stays open). appcode "1" means success.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("文章获取连接失败",e.toString());
                    Message msg=new Message();
                    Bundle data=new Bundle();
                    data.putString("message","文章获取连接失败，请确认网络状态");
                    msg.setData(data);
                    msg.what=0;
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read as text before parsing so the raw reply can be logged if
                    // parsing fails.
                    String result = response.body().string();
                    try {
                        JSONObject json=new JSONObject(result);
                        // trim() keeps surrounding whitespace in the server's values from breaking
                        // the code comparison.
                        String appmsg=json.getString("appmsg").trim();
                        String appcode=json.getString("appcode").trim();
                        if(appcode.equals("1")){
                            JSONObject object=json.getJSONObject("data");
                            String title=object.getString("title");
                            String message=object.getString("content");
                            Message msg=new Message();
                            Bundle data=new Bundle();
                            data.putString("title",title);
                            data.putString("message",message);
                            msg.setData(data);
                            msg.what=1;
                            handler.sendMessage(msg);
                        }else {

                            Message msg=new Message();
                            Bundle data=new Bundle();
                            data.putString("message",appmsg);
                            msg.setData(data);
                            msg.what=2;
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

    /**
     * Created along with the activity on the main thread, so these messages run where the views
     * may be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MessageActivity.this,msg.getData().getString("message"),Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1:
                    tv_title.setText(msg.getData().getString("title"));
                    // A null base URL means relative links inside the content have no site to
                    // resolve against. The content string is rendered as UTF-8 HTML.
                    web_message.loadDataWithBaseURL(null,msg.getData().getString("message"),"text/html","utf-8",null);
                    // The wait layout is hidden only on success. After a what 2 refusal it stays
                    // up while the page remains open.
                    wait.setVisibility(View.GONE);
                    break;
                case 2:
                    Toast.makeText(MessageActivity.this,msg.getData().getString("message"),Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    };
}
