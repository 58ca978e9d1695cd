/*
 * Loads the user's coupons into two lists, one for type 0 and one for type 1, and lets a radio
 * group switch which list is visible. onCreate builds the views and adapters first, then starts
 * two asynchronous GET requests. Each OkHttp callback turns the JSON reply into Messages for the
 * handler field, and only that handler changes the row lists and widgets. Rows arrive as what=1
 * messages, then one what=3 message per type refreshes the adapter and puts the server total into
 * the radio button label; what=0 shows a toast.
 */
package com.calnolor.wl.chargingpile;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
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

public class MycouponActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Each adapter is bound in initViews to one of the two row lists below. Rows are added to that
     * same list and then announced with notifyDataSetChanged, rather than by replacing the list.
     */
    SimpleAdapter adapter_avaliable,adapter_used;
    ImageView img_back_mycoupon;
    RadioGroup rg_type_mycoupon;
    RadioButton rbtn_avaliable_mycoupon,rbtn_used_mycoupon;
    ListView list_avaliable_mycoupon,list_used_mycoupon;
    /**
     * One HTTP client shared by both coupon requests.
     */
    OkHttpClient client;
    /**
     * Application object cast to dataUtils; its getJuid value is appended to every request URL.
     */
    dataUtils datas;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycoupon);
        // Only the connect timeout is set, to 500 seconds; read and write timeouts keep the
        // client's defaults.
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();
        // The cast needs the app's application class to be dataUtils, otherwise onCreate throws
        // ClassCastException.
        datas = (dataUtils) getApplication();
        // initViews must run before the requests, because the handler calls notifyDataSetChanged
        // on the adapters it creates.
        initViews();
        // The two requests run in parallel and can finish in either order; every message carries
        // its type, so the handler routes it to the right list.
        getCoupons(0);  //可用优惠券
        getCoupons(1);  //不可用优惠券
    }

    /**
     * Requests one page of coupons for the given type and reports through the handler: one what=1
     * message per row, then a what=3 with the total, or a what=0 with toast text on any failure.
     * This activity only passes 0 or 1, and the handler drops rows of any other type.
     */
    private void getCoupons(final int type) {
        // The URL is the base string, the endpoint string and the query parameters joined as text;
        // start=0 and limit=200 ask for at most the first 200 rows.
        Request.Builder requestBuilder = new Request.Builder()
                .url(getResources().getString(R.string.url_base)
                        +getResources().getString(R.string.url_getMyVoucherList)
                        +"&juid="+datas.getJuid()
                        +"&type="+type
                        +"&start=0"+"&limit=200")
                .get();
        Request request = requestBuilder.build();
        // enqueue runs the callback on an OkHttp worker thread, which is why results go through
        // the handler instead of touching views here.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取优惠券失败",e.toString());
                // A connection failure gives one toast per failed request, so if both requests
                // fail the user sees two toasts.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", "获取优惠券失败，请确认网络状态");
                message.setData(bundle);
                message.what=0;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole reply at once; the text is kept so the catch
                // block can log it.
                String jsonStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // getString throws JSONException when a key is absent, which lands in the
                    // catch block and gives the generic server-data toast.
                    final String appmsg = jsonObject.getString("appmsg").trim();
                    final String appcode = jsonObject.getString("appcode").trim();
                    // appcode is compared as text; getString turns a numeric 1 in the JSON into
                    // "1", so both forms match.
                    if(appcode.equals("1")){
                        // Rows are expected under data._rows; each element is sent as its JSON
                        // text and parsed again on the handler's thread.
                        JSONArray data = jsonObject.getJSONObject("data").getJSONArray("_rows");
                        for(int i=0;i<data.length();i++){
                            String row = data.getString(i);
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", type);
                            bundle.putString("data", row);
                            message.setData(bundle);
                            message.what=1;
                            handler.sendMessage(message);
                        }
                        // This message is queued on the same handler after all row messages of
                        // this reply, so by the time it is handled every row is already in the
                        // list. Example: three rows send what=1, what=1, what=1, then what=3.
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", type);
                        // _total comes from the server and is shown as is; it can be larger than
                        // the number of rows received when there are more than 200.
                        bundle.putString("size", jsonObject.getJSONObject("data").getString("_total"));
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
                    }
                } catch (Exception e) {
                    // Any exception, such as a non-JSON body, a missing key or a wrong value type,
                    // ends here. It is reported with a fixed toast, and the raw body is logged.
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
     * Backing lists for the two adapters. initViews replaces them with fresh lists before the
     * adapters are created, and only the handler adds to them.
     */
    private List<Map<String, Object>> list_map_avaliable = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> list_map_used = new ArrayList<Map<String, Object>>();
    /**
     * A Handler built without a Looper argument binds to the thread that constructs the activity,
     * normally the main thread, so handleMessage may touch views. Codes: 0 toast, 1 one coupon
     * row, 3 end of one type's rows.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    Toast.makeText(MycouponActivity.this,
                            msg.getData().getString("message"),
                            Toast.LENGTH_SHORT).show();
                    break;
                // End of a type's rows: refresh the matching list and label its radio button with
                // the total. For example, a total of "4" makes the label the title text followed
                // by (4).
                case 3:
                    int type = msg.getData().getInt("type");
                    switch(type){
                        case 0:
                            adapter_avaliable.notifyDataSetChanged();
                            rbtn_avaliable_mycoupon
                                    .setText(getResources()
                                            .getString(R.string.title_mycoupon_avaliable)
                                            +"("+msg.getData()
                                            .getString("size")+")");
                            break;
                        case 1:
                            adapter_used.notifyDataSetChanged();
                            rbtn_used_mycoupon.
                                    setText(getResources()
                                            .getString(R.string.title_mycoupon_used)
                                            +"("+msg.getData()
                                            .getString("size")+")");
                            break;
                    }

                    break;
                // Turns one row's JSON into the four keys the adapters map onto the item views.
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.
                                getData().
                                getString("data"));
                        Map<String,Object> map = new HashMap<String, Object>();
                        map.put("id", jsonObject.getString("voucher_id"));
                        // Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as yyyy.MM.dd,
                        // dropping the time; DateFormat.format returns a CharSequence, hence the
                        // cast.
                        map.put("create_date",
                                (String) DateFormat.format(
                                        "yyyy.MM.dd",
                                        stringToDate(jsonObject.getString("create_date"),
                                                "yyyy-MM-dd HH:mm:ss")));
                        map.put("voucher_amt", jsonObject.getString("voucher_amt"));
                        map.put("effec_date", (String) DateFormat.format(
                                "yyyy.MM.dd",
                                stringToDate(jsonObject.getString("effec_date"),
                                        "yyyy-MM-dd HH:mm:ss")));
                        // The row goes to the list for its type without a refresh; the later
                        // what=3 message refreshes the list.
                        int type2 = msg.getData().getInt("type");
                        switch(type2){
                            case 0:
                                list_map_avaliable.add(map);
                                break;
                            case 1:
                                list_map_used.add(map);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        // A row with a missing key or a date that does not fit the pattern is
                        // skipped with only a stack trace, so a list can hold fewer rows than the
                        // total in its label.
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Finds the views, wires the back button and the radio group, and builds both adapters over
     * the row lists. The same four keys and item view ids feed both adapters; only the item layout
     * differs.
     */
    private void initViews() {
        img_back_mycoupon = (ImageView) findViewById(R.id.img_back_mycoupon);
        img_back_mycoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        rg_type_mycoupon = (RadioGroup) findViewById(R.id.rg_type_mycoupon);
        rg_type_mycoupon.setOnCheckedChangeListener(this);
        list_avaliable_mycoupon = (ListView) findViewById(R.id.list_avaliable_mycoupon);
        // A fresh list is assigned before the adapter is built, so the adapter holds this instance
        // and rows the handler adds later show up.
        list_map_avaliable = new ArrayList<Map<String, Object>>();

        //适配器

        adapter_avaliable = new SimpleAdapter(
                MycouponActivity.this,
                list_map_avaliable,
                R.layout.item_coupon,
                new String[]{"id","create_date","voucher_amt","effec_date"},
                new int[]{R.id.tv_id_couponitem,R.id.tv_createdate_couponitem,R.id.tv_amt_couponitem,R.id.tv_effecdate_couponitem});
        //配置适配器
        list_avaliable_mycoupon.setAdapter(adapter_avaliable);

        //不可用优惠券
        list_used_mycoupon = (ListView) findViewById(R.id.list_used_mycoupon);
        list_map_used = new ArrayList<Map<String, Object>>();
        //适配器
        adapter_used = new SimpleAdapter(
                MycouponActivity.this,
                list_map_used,
                R.layout.item_coupon_used,
                new String[]{"id","create_date","voucher_amt","effec_date"},
                new int[]{R.id.tv_id_couponitem,R.id.tv_createdate_couponitem,R.id.tv_amt_couponitem,R.id.tv_effecdate_couponitem});
        list_used_mycoupon.setAdapter(adapter_used);



        // The radio buttons are looked up last; onCheckedChanged and the what=3 branch of the
        // handler both need them set.
        rbtn_avaliable_mycoupon = (RadioButton) findViewById(R.id.rbtn_avaliable_mycoupon);
        rbtn_used_mycoupon = (RadioButton) findViewById(R.id.rbtn_used_mycoupon);
    }

    /**
     * Shows one list and hides the other with GONE, so the hidden list takes no layout space. The
     * checked button gets the highlight colour and the other gets black; other group or button ids
     * change nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group.getId()==R.id.rg_type_mycoupon){
            switch(checkedId){
                case R.id.rbtn_avaliable_mycoupon:
                    list_avaliable_mycoupon.setVisibility(View.VISIBLE);
                    list_used_mycoupon.setVisibility(View.GONE);
                    rbtn_avaliable_mycoupon.setTextColor(Color.rgb(16,142,233));
                    rbtn_used_mycoupon.setTextColor(Color.rgb(0,0,0));
                    break;
                case R.id.rbtn_used_mycoupon:
                    list_avaliable_mycoupon.setVisibility(View.GONE);
                    list_used_mycoupon.setVisibility(View.VISIBLE);
                    rbtn_avaliable_mycoupon.setTextColor(Color.rgb(0,0,0));
                    rbtn_used_mycoupon.setTextColor(Color.rgb(16,142,233));
                    break;
            }
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the device's default locale and time zone,
     * and throws ParseException when the text does not fit the pattern.
     */
    Date stringToDate(String dateString, String pattern) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date date = dateFormat.parse(dateString);
        return date;
    }
}
