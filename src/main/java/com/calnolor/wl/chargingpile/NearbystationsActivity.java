/*
 * Shows a list of stations passed in by the calling screen and opens a station detail screen when
 * a row is tapped. onCreate reads the stations extra and copies each entry into a row map under
 * the keys the item layout binds. It notifies the adapter once, then sets a click listener that
 * passes the tapped row's id on.
 */
package com.calnolor.wl.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbystationsActivity extends AppCompatActivity {
    ImageView img_back_nearbystations;
    ListView list_nearbystation;
    SimpleAdapter adapter;
    /**
     * Station maps taken from the intent; null when the extra is absent, and then the list stays
     * empty.
     */
    List<Map<String,Object>> stations;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearbystations);
        img_back_nearbystations = (ImageView) findViewById(R.id.img_back_nearbystations);
        img_back_nearbystations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent =getIntent();
        // Unchecked cast: the caller must put a Serializable List of Maps under "stations", with
        // keys such as name_, addr_ and id_.
        stations = (List<Map<String, Object>>) intent.getSerializableExtra("stations");
        list_nearbystation = (ListView) findViewById(R.id.list_nearbystation);
        // Replaces the field's initial list before the adapter takes it, so the adapter and the
        // loop below share this instance.
        list_map = new ArrayList<Map<String, Object>>();
        //设置适配器
        adapter = new SimpleAdapter(
                NearbystationsActivity.this,
                list_map,
                R.layout.item_nearbystations,
                new String[]{
                        "name",     //名称 0
                        "addr",         //地址 1
                        "chargingprice",   //充电价格 2
                        "id",           //电站ID 3
                        "paytype",      //支付方式 4
                        "parking",      //停车费用 5
                        "tv_fastall_nearbyitem",     //快充桩数量
                        "tv_slowall_nearbyitem"},     //慢充桩数量
                new int[]{
                        R.id.tv_name_nearbyitem,
                        R.id.tv_addr_nearbyitem,
                        R.id.tv_chargingprice_nearbyitem,
                        R.id.tv_id_nearbyitem,
                        R.id.tv_paytype_nearbyitem,
                        R.id.tv_parking_nearbyitem,
                        R.id.tv_fastall_nearbyitem,
                        R.id.tv_slowall_nearbyitem});
        list_nearbystation.setAdapter(adapter);
        if(stations!= null){
            for(Map<String,Object> stationdata : stations){
                Map<String,Object> map = new HashMap<String, Object>();   //项数据
                //填充项数据
                map.put("name",stationdata.get("name_"));    //电站名称
                map.put("addr",stationdata.get("addr_"));  //电站地址
                map.put("chargingprice",stationdata.get("charging_price")); //充电价格
                map.put("id",stationdata.get("id_")); //电站ID
                map.put("paytype",stationdata.get("paytype"));
                // String concatenation appends the 元 suffix to whatever value is stored; a missing
                // parking_price becomes the text null followed by the suffix.
                map.put("parking" , stationdata.get("parking_price") +"元"); //停车费用
                // These keys look like view ids, but they only need to match the entries in the
                // adapter's key array.
                map.put("tv_fastall_nearbyitem",stationdata.get("num_all_fast"));
                map.put("tv_slowall_nearbyitem",stationdata.get("num_all_slow"));
                //项数据加载到列表
                list_map.add(map);
            }
            // One notify after the loop redraws the list once with every row.
            adapter.notifyDataSetChanged();
        }
        list_nearbystation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NearbystationsActivity.this, StationActivity.class);
                // The id is read back from the tapped row's TextView, so it is the displayed text,
                // trimmed. It becomes the "id" extra for StationActivity.
                intent.putExtra("id",((TextView)view.findViewById(R.id.tv_id_nearbyitem)).getText().toString().trim());
                startActivity(intent);
            }
        });
    }

    /**
     * Declared after onCreate, but initialized when the activity object is built, so it exists
     * before onCreate runs.
     */
    private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();

}
