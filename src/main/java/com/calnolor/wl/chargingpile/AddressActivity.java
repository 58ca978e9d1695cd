/*
 * Lets the user choose a city and hands it back to the caller. The current-city label reads the
 * shared LocationUtils.locationMap under Constants.CITY, and the list holds every city name from
 * AssertsFileUtils sorted by PingYinUtil's pinyin. Both the label and a list row go through pick,
 * so the caller gets the same result shape from either path.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.utils.AssertsFileUtils;
import com.calnolor.wl.chargingpile.utils.LocationUtils;
import com.calnolor.wl.chargingpile.utils.PingYinUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a city: the current one, or one of the city-code file ordered by pinyin. The pick goes back
 * with result code 11 and the city name as "area".
 */
public class AddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        findViewById(R.id.img_back_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final TextView current = (TextView) findViewById(R.id.tv_current_address);
        // With no city entry in the map, get returns null and the label shows empty; tapping it
        // then returns an empty string.
        current.setText(LocationUtils.locationMap.get(Constants.CITY));
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(current.getText().toString());
            }
        });

        final List<String> cities = AssertsFileUtils.getCityNames();
        // Compares the pinyin spellings rather than the raw strings, so names order by their
        // reading; two names with equal pinyin keep their file order because Collections.sort is
        // stable.
        Collections.sort(cities, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return PingYinUtil.getPingYin(a).compareTo(PingYinUtil.getPingYin(b));
            }
        });
        ListView list = (ListView) findViewById(R.id.list_address);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cities));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same sorted list the adapter shows, so the row tapped and
                // the name returned match.
                pick(cities.get(position));
            }
        });
    }

    /**
     * Sets the result and finishes at once. Leaving with back sets no result, so the caller then
     * sees a canceled result rather than 11.
     */
    private void pick(String city) {
        Intent intent = new Intent();
        intent.putExtra("area", city);
        setResult(11, intent);
        finish();
    }
}
