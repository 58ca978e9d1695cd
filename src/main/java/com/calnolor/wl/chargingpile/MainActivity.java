/*
 * Hosts the three tabs and runs the startup flow. The map, scan and me fragments are added once
 * into the same container and switched by hiding and showing, so each keeps its state while
 * another tab is shown. On the first run the consent screen decides whether the app goes on. Later
 * runs ask for the location and may start an automatic login. The station list is refreshed in the
 * background on each create and stored through SqliteUtils, and handler then has the map fragment
 * redraw. Results from screens other than the consent screen are treated as scanner results and
 * open the scanned pile.
 */
package com.calnolor.wl.chargingpile;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;
import com.calnolor.wl.chargingpile.utils.SqliteUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The start: the map, scan and me tabs. Asks for consent on the first run, then for the location;
 * logs in with the stored account when auto-login is on, refreshes the station list and opens the pile of a scan.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Request codes for startActivityForResult and the permission request. onActivityResult
     * separates out the consent screen by REQUEST_ALLOW and hands every other code to the scan
     * parser.
     */
    private static final int REQUEST_ALLOW = 2;
    private static final int REQUEST_LOCATION = 3;

    MapFragment mapFragment;
    ScanFragment scanFragment;
    MeFragment meFragment;
    OkHttpClient client;

    /**
     * Runs on the main thread. what 0 toasts the "message" text; what 1 follows a stored station
     * refresh and makes mapFragment redraw from the database.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MainActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    mapFragment.reWrite();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        client = new OkHttpClient.Builder().connectTimeout(500, TimeUnit.SECONDS).build();

        mapFragment = new MapFragment();
        scanFragment = new ScanFragment();
        meFragment = new MeFragment();
        // After this commit only the map fragment is visible.
        getFragmentManager().beginTransaction()
                .add(R.id.fl_content_main, mapFragment)
                .add(R.id.fl_content_main, scanFragment).hide(scanFragment)
                .add(R.id.fl_content_main, meFragment).hide(meFragment)
                .commit();
        ((RadioGroup) findViewById(R.id.rg_tab_main)).setOnCheckedChangeListener(this);

        // Until consent is stored, the consent screen opens first. On that run the location is
        // asked only after it answers, and auto-login is not started.
        if (!SharedPreferencesUtils.getWelcomeGuideBoolean(this)) {
            startActivityForResult(new Intent(this, AllowActivity.class), REQUEST_ALLOW);
        } else {
            askLocation();
            // Auto-login needs both the stored flag and a non-empty stored user id; the "auto"
            // extra set to true lets LoginActivity tell this start from a manual one.
            if (SharedPreferencesUtils.getAutoLogin(this) && !SharedPreferencesUtils.getUserId(this).equals("")) {
                Intent login = new Intent(this, LoginActivity.class);
                login.putExtra("auto", true);
                startActivity(login);
            }
        }
        // Runs whether or not consent has been given yet, so the fetch can finish while the
        // consent screen is on top.
        getStationList();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than scan or me falls back to the map tab.
        Fragment shown = checkedId == R.id.rb_scan_main ? scanFragment : checkedId == R.id.rb_me_main ? meFragment : mapFragment;
        // Hiding all three before showing one leaves exactly one visible, whichever tab was shown
        // before.
        getFragmentManager().beginTransaction()
                .hide(mapFragment).hide(scanFragment).hide(meFragment).show(shown)
                .commit();
    }

    /** Asks for the location that the map's location client needs; below API 23 it is held already. */
    private void askLocation() {
        // requestPermissions exists only from API 23, so the version check keeps it from running
        // on older systems.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /** Fetches the stations changed since the stored refresh time into SqliteUtils. */
    private void getStationList() {
        // With no stored time the update_time parameter is left off. url_getStationList must
        // already hold a query string so the appended "&update_time=" joins it.
        String time = SharedPreferencesUtils.getStationListUpdateTime(this);
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_getStationList)
                        + (time == null ? "" : "&update_time=" + time))
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("获取充电站列表失败", e.toString());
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
                    if (json.getString("appcode").trim().equals("1")) {
                        JSONObject data = json.getJSONObject("data");
                        // Rows are written before the new update_time is stored. If saving throws,
                        // the old time is kept and the next start asks for the same changes again.
                        SqliteUtils.saveStations(data.getJSONArray("_rows"));
                        SharedPreferencesUtils.setStationListUpdateTime(MainActivity.this, data.getString("update_time"));
                        // what 1 makes the map redraw from the rows just written.
                        handler.sendEmptyMessage(1);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("message", json.getString("appmsg").trim());
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("errorJson", result);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALLOW) {
            // The consent screen agrees by returning a "re" extra of true; a missing intent or a
            // false value finishes this activity.
            if (data != null && data.getBooleanExtra("re", false)) {
                SharedPreferencesUtils.putWelcomeGuideBoolean(this, true);
                askLocation();
            } else {
                finish();
            }
        } else {
            // Any other request code is assumed to come from a barcode scan.
            openScannedPile(this, requestCode, resultCode, data);
        }
    }

    /** Opens MachineActivity for the pile id that a scan started with IntentIntegrator returned. */
    static void openScannedPile(Activity activity, int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code is not the scanner's, and null
        // contents when the scan was cancelled; both cases open nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            Intent machine = new Intent(activity, MachineActivity.class);
            // The scanned text is trimmed and passed as the pile id "cp_id".
            machine.putExtra("cp_id", result.getContents().trim());
            activity.startActivity(machine);
        }
    }
}
