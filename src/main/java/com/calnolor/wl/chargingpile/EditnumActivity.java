/*
 * Lets the user type a charging pile ID digit by digit and checks it with the server before
 * opening MachineActivity for it. A MyEditText with its cursor hidden takes the input;
 * afterTextChanged copies each character into one of nine TextViews and, once nine or more
 * characters are present, calls inputCompleteListener, whose default implementation passes the
 * text to checkQRcode. checkQRcode queries the pile status off the main thread and posts the
 * outcome to handler. handler either toasts a message or starts MachineActivity with the ID and
 * closes this screen.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolor.wl.chargingpile.utils.dataUtils;
import com.calnolor.wl.chargingpile.views.MyEditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class EditnumActivity extends AppCompatActivity {

    private ImageView img_back_editnum;
    private MyEditText editText;
    private TextView[] textViews;
    private String inputContent;
    /**
     * Both the number of digit boxes and the length at which input counts as complete; textViews
     * is sized from it but filled by nine explicit lookups, so a larger value needs matching views
     * or the loop in afterTextChanged hits null entries.
     */
    private int MAX = 9;
    OkHttpClient client;
    dataUtils datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editnum);

        client = new OkHttpClient.Builder()
                .connectTimeout(500, TimeUnit.SECONDS)
                .build();
        datas = (dataUtils) getApplication();

        img_back_editnum = (ImageView) findViewById(R.id.img_back_editnum);
        img_back_editnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editText = (MyEditText) findViewById(R.id.edt_num_editnum);
        textViews = new TextView[MAX];
        textViews[0] = (TextView) findViewById(R.id.tv_num1_editnum);
        textViews[1] = (TextView) findViewById(R.id.tv_num2_editnum);
        textViews[2] = (TextView) findViewById(R.id.tv_num3_editnum);
        textViews[3] = (TextView) findViewById(R.id.tv_num4_editnum);
        textViews[4] = (TextView) findViewById(R.id.tv_num5_editnum);
        textViews[5] = (TextView) findViewById(R.id.tv_num6_editnum);
        textViews[6] = (TextView) findViewById(R.id.tv_num7_editnum);
        textViews[7] = (TextView) findViewById(R.id.tv_num8_editnum);
        textViews[8] = (TextView) findViewById(R.id.tv_num9_editnum);
        // The cursor is hidden; the digits are shown in the TextViews rather than in the field.
        editText.setCursorVisible(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept for getEditContent, which returns null until the first text change.
                inputContent = editText.getText().toString();
                if (inputCompleteListener != null) {
                    // Fires on every edit that leaves nine or more characters, so deleting and
                    // retyping the last digit sends a new check; with more than nine, the whole
                    // text is checked though only the first nine are shown.
                    if (inputContent.length() >= MAX) {
                        inputCompleteListener.inputComplete();
                    } else {
                        inputCompleteListener.invalidContent();
                    }
                }

                // Every box is rewritten each time: box i shows character i or is cleared. For
                // example, after typing 123, boxes 0 to 2 show 1, 2 and 3, and boxes 3 to 8 are
                // empty.
                for (int i = 0; i < MAX; i++) {
                    if (i < inputContent.length()) {
                        textViews[i].setText(String.valueOf(inputContent.charAt(i)));
                    } else {
                        textViews[i].setText("");
                    }
                }
            }
        });

    }

    /**
     * Default listener: completion triggers the server check, while short content does nothing.
     * setInputCompleteListener can replace it, and passing null turns checking off, since
     * afterTextChanged skips a null listener.
     */
    private InputCompleteListener inputCompleteListener = new InputCompleteListener() {
        @Override
        public void inputComplete() {
            checkQRcode(editText.getText().toString());
        }

        @Override
        public void invalidContent() {

        }
    };

    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    public String getEditContent() {
        return inputContent;
    }

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    /**
     * 校验用户输入的充电桩ID是否可使用
     */
    void checkQRcode(String cp_id) {
        Log.e("checkQRcode", cp_id);
        // Requests the status of pile cp_id for the current juid; only appcode "1" counts as
        // usable.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) +
                        getResources().getString(R.string.url_getChargingPileStatus) +
                        "&juid=" + datas.getJuid() + "&cp_id=" + cp_id)
                .get()
                .build();
        // Callbacks run on an OkHttp worker thread, so results go to handler instead of touching
        // the UI; cp_id is captured so that success passes on the exact ID that was checked.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("校验连接失败", e.toString());
                Message message_fail = new Message();
                Bundle bundle_fail = new Bundle();
                bundle_fail.putString("message", "请确认网络状态");
                message_fail.setData(bundle_fail);
                message_fail.what = 0;
                handler.sendMessage(message_fail);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject json_body = new JSONObject(json);
                    // appmsg is read before appcode is tested, so a reply without appmsg goes to
                    // the catch even when appcode is 1.
                    String appmsg = json_body.getString("appmsg").trim();
                    if (json_body.getString("appcode").trim().equals("1")) {
                        Message message_succ = new Message();
                        Bundle bundle_succ = new Bundle();
                        bundle_succ.putString("cp_id", cp_id);
                        message_succ.setData(bundle_succ);
                        message_succ.what = 1;
                        handler.sendMessage(message_succ);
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
     * Bound to the main looper because it is created along with the activity. Because case 1 calls
     * finish, going back from MachineActivity skips this screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditnumActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Intent intent = new Intent(EditnumActivity.this, MachineActivity.class);
                    intent.putExtra("cp_id", msg.getData().getString("cp_id"));
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
