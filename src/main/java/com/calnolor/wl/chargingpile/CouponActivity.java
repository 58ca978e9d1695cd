/*
 * Loads the user's vouchers from the server and shows them in a list, from which one can be picked
 * and handed back to the screen that started this one. onCreate builds the HTTP client, takes the
 * application object as dataUtils for the user's juid, wires the list in initViews and then calls
 * getdatas. The network callback runs off the main thread, so it only posts Messages to handler:
 * what 1 for each voucher row, then what 3 to refresh, or what 0 for a toast. handler fills
 * list_map, the list the adapter was built on. Tapping a row ends the activity with that row's id
 * and amount.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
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

public class CouponActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView img_back_coupon;
    ListView list_coupon;
    /**
     * Renders list_map by reference, so rows must be added to that same list instance and followed
     * by notifyDataSetChanged before they appear.
     */
    SimpleAdapter adapter;

    OkHttpClient client;
    dataUtils datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        // Only the connect timeout is set, to 500 seconds; read and write timeouts keep OkHttp's
        // defaults.
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        // The cast requires the application object to be a dataUtils; its getJuid supplies the
        // user id sent with each request.
        datas = (dataUtils) getApplication();

        // initViews runs before getdatas so that adapter and list_map exist before any response
        // can reach handler.
        initViews();
        getdatas();
    }

    private void initViews() {
        img_back_coupon = (ImageView) findViewById(R.id.img_back_coupon);
        img_back_coupon.setOnClickListener(this);

        list_coupon = (ListView) findViewById(R.id.list_coupon);
        // Replaces the list from the field initializer; from here on this instance is the one the
        // adapter reads and handler appends to.
        list_map = new ArrayList<Map<String, Object>>();
        // The from-keys map in order to the four row TextViews, so every map built in handler must
        // use exactly these keys.
        adapter = new SimpleAdapter(this, list_map, R.layout.item_coupon,
                new String[]{"id", "create_date", "voucher_amt", "effec_date"},
                new int[]{R.id.tv_id_couponitem, R.id.tv_createdate_couponitem,
                        R.id.tv_amt_couponitem, R.id.tv_effecdate_couponitem});
        list_coupon.setAdapter(adapter);
        list_coupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Values come from the row's displayed text rather than from list_map, so the id
                // and amount returned are exactly what is shown, trimmed.
                TextView tv_id = (TextView) view.findViewById(R.id.tv_id_couponitem);
                TextView tv_amt = (TextView) view.findViewById(R.id.tv_amt_couponitem);
                intent.putExtra("voucher_id", tv_id.getText().toString().trim());
                intent.putExtra("voucher_amt", tv_amt.getText().toString().trim());
                // A caller that started this screen for a result receives RESULT_OK with
                // voucher_id and voucher_amt extras.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back_coupon:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for at most 100 vouchers (start=0, limit=100) of type 0 for the current juid; vouchers
     * beyond the first 100 are not requested.
     */
    private void getdatas() {
        Request request_coupon = new Request.Builder()
                .url(getResources().getString(R.string.url_base) +
                        getResources().getString(R.string.url_getMyVoucherList) +
                        "&juid=" + datas.getJuid() + "&type=0" + "&start=0&limit=100")
                .get()
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, which may not touch views, so
        // every outcome is handed to handler as a Message.
        client.newCall(request_coupon).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取优惠券失败", e.toString());
                Message message_fail = new Message();
                Bundle bundle_fail = new Bundle();
                bundle_fail.putString("message", "获取优惠券失败，请确认网络状态");
                message_fail.setData(bundle_fail);
                message_fail.what = 0;
                handler.sendMessage(message_fail);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string so the catch block can still log the raw
                // text.
                String json = response.body().string();
                try {
                    JSONObject response_json = new JSONObject(json);
                    // A missing appmsg or appcode throws and lands in the catch below, which toasts
                    // a general error.
                    String appmsg = response_json.getString("appmsg").trim();
                    if (response_json.getString("appcode").trim().equals("1")) {
                        JSONObject data_json = response_json.getJSONObject("data");
                        JSONArray array = data_json.getJSONArray("_rows");
                        // Each row is sent as its raw JSON string, so the per-row parsing and the
                        // list change both happen on the main thread.
                        for (int i = 0; i < array.length(); i++) {
                            String coupon = array.getString(i);
                            Message message_coupon = new Message();
                            Bundle bundle_coupon = new Bundle();
                            bundle_coupon.putString("data", coupon);
                            message_coupon.setData(bundle_coupon);
                            message_coupon.what = 1;
                            handler.sendMessage(message_coupon);
                        }
                        // Sent after all row messages; the handler's queue runs messages in the
                        // order they were sent, so the refresh sees every row already added.
                        Message message_updatelist = new Message();
                        message_updatelist.what = 3;
                        handler.sendMessage(message_updatelist);
                    } else {
                        Message message_fail = new Message();
                        Bundle bundle_fail = new Bundle();
                        bundle_fail.putString("message", appmsg);
                        message_fail.setData(bundle_fail);
                        message_fail.what = 0;
                        handler.sendMessage(message_fail);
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

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and every case runs there; unknown what codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(CouponActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        // A missing field or a date not matching yyyy-MM-dd HH:mm:ss throws before
                        // list_map.add, so that voucher is silently skipped.
                        JSONObject json = new JSONObject(msg.getData().getString("data"));
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", json.getString("voucher_id"));
                        // Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as yyyy.MM.dd,
                        // dropping the time of day.
                        map.put("create_date",
                                (String) DateFormat.format("yyyy.MM.dd",
                                        stringToDate(json.getString("create_date"), "yyyy-MM-dd HH:mm:ss")));
                        map.put("voucher_amt", json.getString("voucher_amt"));
                        map.put("effec_date",
                                (String) DateFormat.format("yyyy.MM.dd",
                                        stringToDate(json.getString("effec_date"), "yyyy-MM-dd HH:mm:ss")));
                        list_map.add(map);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 将字符串按给定格式转为日期
     */
    Date stringToDate(String time, String formatType) throws ParseException {
        // A new formatter on each call, with the default locale and time zone; parse throws
        // ParseException when the text does not start with a match.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatType);
        Date date = simpleDateFormat.parse(time);
        return date;
    }

    /**
     * Field initializers all run before onCreate, so declaring this after its users changes
     * nothing.
     */
    private List<Map<String, Object>> list_map = new ArrayList<>();

}
