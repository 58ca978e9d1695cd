/*
 * Turns a typed place name into coordinates with the map SDK's GeoCoder, limited to the city the
 * caller passed. The search button starts an asynchronous geocode. onGetGeoCodeResult receives the
 * answer and either toasts a not-found message or returns the point and closes. The GeoCoder lives
 * as long as the screen and is destroyed in onDestroy.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * Searches a place in the city of the "city" extra with the map service's GeoCoder. A place found
 * goes back with result code 11 and its "lat" and "lon".
 */
public class SugActivity extends AppCompatActivity implements OnGetGeoCoderResultListener {
    GeoCoder geoCoder;
    String city;
    EditText edt_sug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sug);
        // city is read once at creation; it is shown in the title and also limits every search.
        city = getIntent().getStringExtra("city");
        ((TextView) findViewById(R.id.tv_city_sug)).setText(city);
        edt_sug = (EditText) findViewById(R.id.edt_sug);
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        findViewById(R.id.img_back_sug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_search_sug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String place = edt_sug.getText().toString().trim();
                // Empty input starts no search, so neither a result nor a toast follows.
                if (!place.equals("")) {
                    geoCoder.geocode(new GeoCodeOption().city(city).address(place));
                }
            }
        });
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // An error code, a missing result or a result without a location all count as not found
        // and keep the screen open for another try.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.getLocation() == null) {
            Toast.makeText(this, "未找到该地点", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // lat and lon are stored as double extras, so the caller must read them with
        // getDoubleExtra.
        intent.putExtra("lat", result.getLocation().latitude);
        intent.putExtra("lon", result.getLocation().longitude);
        setResult(11, intent);
        finish();
    }

    /**
     * Required by the listener interface; this screen never asks for a reverse geocode.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the GeoCoder made in onCreate; nothing uses it after this.
        geoCoder.destroy();
    }
}
