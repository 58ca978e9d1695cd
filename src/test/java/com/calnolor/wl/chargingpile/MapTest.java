/*
 * Robolectric tests of the map tab around a seed of three stations, with the device's location fix
 * placed on station 1. They cover drawing the stations in view, the fast, slow and parking
 * filters, traffic, picking a city, the map ignoring fixes while stopped, place search, a
 * station's popup with navigation, and the nearby list. shown() is the main probe: it reads which
 * stations are drawn from the intent the nearby button sends.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;
import com.calnolor.wl.chargingpile.utils.SqliteUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MapTest extends ServerTestBase {
    private MainActivity main;

    /** Starts the app at station 1 of the seed, which the map centres on. */
    @Before
    public void startAtStationOne() throws Exception {
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        // Sets the location fix before the main screen starts, so the map centres there.
        giveFix(29.8135, 121.5442);
        main = start(MainActivity.class);
        // Waits until all three stations are drawn before any test begins.
        waitFor(() -> shown().equals("[1, 2, 3]"));
    }

    /** The ids of the stations drawn on the map, as the nearby button hands them on. */
    private String shown() {
        click(main, R.id.tv_nearby_map);
        // Consumes the intent the nearby button starts; its stations extra is a list of maps keyed
        // by field name.
        List<Map<String, Object>> stations = (List<Map<String, Object>>) shadowOf(main).getNextStartedActivity()
                .getSerializableExtra("stations");
        // A TreeSet sorts the ids and drops duplicates, so the result reads "[1, 2, 3]" whatever
        // the drawing order, and "[]" when nothing is drawn.
        TreeSet<Object> ids = new TreeSet<>();
        for (Map<String, Object> station : stations) {
            ids.add(station.get("id_"));
        }
        return ids.toString();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private LatLng centre() {
        MapView map = main.findViewById(R.id.bmapView_map);
        // Projects the view's middle pixel back to a LatLng, which gives the point the map is
        // centred on.
        return map.getMap().getProjection().fromScreenLocation(new Point(map.getWidth() / 2, map.getHeight() / 2));
    }

    private static PopupWindow popup() {
        // The newest popup window the app has shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void stationsOfTheVisibleAreaAreDrawnAroundTheDevicesFixInItsCity() throws Exception {
        assertEquals(3, SqliteUtils.getStation().size());
        // The map is centred within 0.001 degrees of the fix.
        assertEquals(29.8135, centre().latitude, 0.001);
        giveFix(31.2360, 121.4800);
        MainActivity shanghai = start(MainActivity.class);
        // A fix in another city makes a fresh main screen show that city's name.
        waitFor(() -> text(shanghai, R.id.tv_screenbtn_map).equals("上海"));
    }

    @Test
    public void filtersChangeTheirLookAndTheStationsShown() {
        click(main, R.id.btn_fast_map);
        // Fast alone draws stations 1 and 2, and its button switches to white text and the
        // ic_fast3 icon.
        assertEquals("[1, 2]", shown());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.tv_fast_map)).getCurrentTextColor());
        assertEquals(R.drawable.ic_fast3, shadowOf(((ImageView) main.findViewById(R.id.img_fast_map)).getDrawable()).getCreatedFromResId());
        click(main, R.id.btn_fast_map);
        click(main, R.id.btn_slow_map);
        // Slow alone draws stations 2 and 3; with fast added, all three show.
        assertEquals("[2, 3]", shown());
        click(main, R.id.btn_fast_map);
        assertEquals("[1, 2, 3]", shown());
        click(main, R.id.btn_parking_map);
        // Adding parking to fast and slow narrows the set to station 1.
        assertEquals("[1]", shown());
        click(main, R.id.btn_parking_map);
        click(main, R.id.btn_fast_map);
        click(main, R.id.btn_slow_map);
        // With every filter off again, slow's text returns to #707070 grey and all stations show.
        assertEquals(Color.parseColor("#707070"), ((TextView) main.findViewById(R.id.tv_slow_map)).getCurrentTextColor());
        assertEquals("[1, 2, 3]", shown());
    }

    @Test
    public void trafficToggles() {
        ImageView traffic = main.findViewById(R.id.img_traffic_map);
        click(main, R.id.img_traffic_map);
        // Each tap swaps the icon between ic_traffic_light and ic_traffic_gray.
        assertEquals(R.drawable.ic_traffic_light, shadowOf(traffic.getDrawable()).getCreatedFromResId());
        click(main, R.id.img_traffic_map);
        assertEquals(R.drawable.ic_traffic_gray, shadowOf(traffic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPickedCityMovesTheMapAndMyLocationComesBack() throws Exception {
        click(main, R.id.ll_screenbtn_map);
        Intent request = shadowOf(main).getNextStartedActivity();
        AddressActivity address = start(AddressActivity.class, request);
        // The city screen opens showing the current city, 宁波, and lists cities from 北京 to 舟山.
        assertEquals("宁波", text(address, R.id.tv_current_address));
        ListView cities = address.findViewById(R.id.list_address);
        assertEquals("北京", cities.getItemAtPosition(0));
        assertEquals("舟山", cities.getItemAtPosition(cities.getCount() - 1));
        int hangzhou = 0;
        // Walks the list to find the index of 杭州.
        while (!cities.getItemAtPosition(hangzhou).equals("杭州")) {
            hangzhou++;
        }
        shadowOf(cities).performItemClick(hangzhou);
        assertTrue(address.isFinishing());
        // A picked city finishes the screen with result code 11, which is then handed back to the
        // main screen.
        assertEquals(11, shadowOf(address).getResultCode());
        shadowOf(main).receiveResult(request, 11, shadowOf(address).getResultIntent());

        assertEquals("杭州", text(main, R.id.tv_screenbtn_map));
        // The map moves to about 30.28 latitude, where none of the seeded stations is drawn.
        waitFor(() -> Math.abs(centre().latitude - 30.28) < 0.001 && shown().equals("[]"));
        // The location button returns the map to the device fix, with its stations and its city
        // label.
        click(main, R.id.img_location_map);
        waitFor(() -> shown().equals("[1, 2, 3]"));
        assertEquals("宁波", text(main, R.id.tv_screenbtn_map));
    }

    @Test
    public void aStoppedMapTakesNoFixesUntilItStartsAgain() throws Exception {
        // Controller 0 is the main screen; while it is paused and stopped, the test expects the
        // new fix not to move the map.
        controllers.get(0).pause().stop();
        giveFix(29.8043, 121.5321);
        SystemClock.sleep(2000);
        // Gives the fix time to be delivered before the location button is pressed.
        runFor(500);
        click(main, R.id.img_location_map);
        runFor(500);
        assertEquals(29.8135, centre().latitude, 0.001);
        // After restart and resume the new fix has to come through; the loop keeps pressing
        // location until the centre reaches it.
        controllers.get(0).restart().resume();
        waitFor(() -> {
            click(main, R.id.img_location_map);
            return Math.abs(centre().latitude - 29.8043) < 0.001;
        });
    }

    @Test
    public void aSearchedPlaceIsCentred() throws Exception {
        click(main, R.id.ll_search_map);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The search screen receives the current city.
        assertEquals("宁波", request.getStringExtra("city"));
        SugActivity sug = start(SugActivity.class, request);
        type(sug, R.id.edt_sug, "火星");
        click(sug, R.id.btn_search_sug);
        // An unknown place keeps the search screen open with a toast; a found place finishes it
        // with a result.
        waitForToast("未找到该地点");
        type(sug, R.id.edt_sug, "天一广场");
        click(sug, R.id.btn_search_sug);
        waitFor(sug::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(sug).getResultCode(), shadowOf(sug).getResultIntent());
        // The map centres on the found place within 0.001 degrees.
        waitFor(() -> Math.abs(centre().latitude - 29.877) < 0.001 && Math.abs(centre().longitude - 121.557) < 0.001);
    }

    @Test
    public void aTappedStationShowsItsPopupWithGuideAndDetail() throws Exception {
        MapView map = main.findViewById(R.id.bmapView_map);
        long now = SystemClock.uptimeMillis();
        // A tap at the view's middle lands on station 1, since the map is centred on it.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        waitFor(() -> popup() != null && popup().isShowing());
        View station = popup().getContentView();
        assertEquals("宁波南部商务区充电站", ((TextView) station.findViewById(R.id.tv_name_stationpop)).getText().toString());

        station.findViewById(R.id.img_guide_stationpop).performClick();
        // The guide icon opens a second popup, which is now the latest one.
        View guide = popup().getContentView();
        guide.findViewById(R.id.tv_baidu_guide).performClick();
        // At first neither map app is installed, so the Baidu choice shows the install hint.
        assertEquals("请先安装百度地图", ShadowToast.getTextOfLatestToast());
        ComponentName gaode = new ComponentName("com.autonavi.minimap", "com.autonavi.minimap.Navi");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("androidamap");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(gaode);
        // Registers an activity in Gaode's package that accepts ACTION_VIEW on the androidamap
        // scheme, so the Gaode intent resolves.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(gaode, filter);
        guide.findViewById(R.id.tv_gaode_guide).performClick();
        Intent navigation = shadowOf(main).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", navigation.getPackage());
        // The coordinates are converted for Gaode: the latitude comes out about 0.0063 below the
        // station's, within 0.001.
        assertEquals(29.8135 - 0.0063, Double.parseDouble(navigation.getData().getQueryParameter("lat")), 0.001);

        station.findViewById(R.id.ll_detail_stationpop).performClick();
        // The station popup still responds: its detail row opens station 1's details.
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void theNearbyListShowsTheDrawnStationsAndOpensOne() {
        click(main, R.id.tv_nearby_map);
        NearbystationsActivity nearby = start(NearbystationsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = nearby.findViewById(R.id.list_nearbystation);
        // The list holds the three stations the map drew.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(1);
        Intent station = shadowOf(nearby).getNextStartedActivity();
        // Clicking a row opens StationActivity with that row's id.
        assertEquals(((Map<?, ?>) list.getItemAtPosition(1)).get("id"), station.getStringExtra("id"));
        assertEquals(StationActivity.class.getName(), station.getComponent().getClassName());
    }
}
