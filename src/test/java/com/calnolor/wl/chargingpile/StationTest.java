/*
 * Robolectric tests of StationActivity opened for station id "2". Each test starts its own screen
 * through openStationTwo, which waits for the loading view to disappear before anything is read.
 * The tests check the shown details and the pile list, and where taps lead. Screen changes are
 * checked through the intents the activity would start, read from its shadow. The call dialog and
 * the guide popup are read from Robolectric's latest-dialog and latest-popup records. Tests that
 * need a signed-in user call the inherited login helper before the action that needs it.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

public class StationTest extends ServerTestBase {

    /**
     * Finds the view with this id under root and returns its text; a missing id or a view that is
     * not a TextView ends the test with an exception.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Starts the station screen with extra "id" = "2" and blocks until ll_wait_station is GONE, so
     * every assertion runs on a loaded screen.
     */
    private static StationActivity openStationTwo() throws Exception {
        StationActivity station = start(StationActivity.class,
                new Intent(app(), StationActivity.class).putExtra("id", "2"));
        waitFor(() -> station.findViewById(R.id.ll_wait_station).getVisibility() == View.GONE);
        return station;
    }

    @Test
    public void showsTheStationAndItsPiles() throws Exception {
        StationActivity station = openStationTwo();
        assertEquals("鄞州万达广场充电站", text(station.getWindow().getDecorView(), R.id.tv_name_station));
        LinearLayout remarks = station.findViewById(R.id.ll_remark_station);
        // Three rows are expected in the remarks layout, and the label sits in the first child of
        // the second row.
        assertEquals(3, remarks.getChildCount());
        assertEquals("慢充", ((TextView) ((LinearLayout) remarks.getChildAt(1)).getChildAt(0)).getText().toString());
        // One fast and two slow piles are counted, which matches the three entries the pile list
        // must hold below.
        assertEquals("1", text(station.getWindow().getDecorView(), R.id.tv_fastall_station));
        assertEquals("2", text(station.getWindow().getDecorView(), R.id.tv_slowall_station));
        View info = station.getWindow().getDecorView();
        assertEquals("1.50", text(info, R.id.tv_electricity_stationpage));
        assertEquals("5", text(info, R.id.tv_parkingprise_stationpage));
        assertEquals("08:00-22:00", text(info, R.id.tv_opentime_stationpage));
        assertEquals("微信/支付宝/钱包", text(info, R.id.tv_paytype_stationpage));
        assertEquals("0574-88880002", text(info, R.id.tv_phone_stationpage));

        click(station, R.id.ll_machine_station);
        // Tapping the machine row must move the pager to page 1, where the pile list lives.
        assertEquals(1, station.pages.getCurrentItem());
        ListView piles = station.findViewById(R.id.list_machinepage);
        assertEquals(3, piles.getCount());
        // Pile list items are Maps, so fields are read by the keys "id" and "state".
        Map<?, ?> first = (Map<?, ?>) piles.getItemAtPosition(0);
        assertEquals("NB0020001", first.get("id"));
        assertEquals("可用", first.get("state"));
    }

    @Test
    public void aPileOpensLoginOrThePileScreen() throws Exception {
        StationActivity station = openStationTwo();
        ListView piles = station.findViewById(R.id.list_machinepage);
        // This first tap comes before any login, so the next started activity must be the login
        // screen.
        shadowOf(piles).performItemClick(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        // Login happens while the station stays open, so the repeated tap on the same list shows
        // that the login state is read when the tap happens.
        login(PHONE, PASSWORD);
        shadowOf(piles).performItemClick(0);
        Intent machine = shadowOf(station).getNextStartedActivity();
        assertEquals(MachineActivity.class.getName(), machine.getComponent().getClassName());
        assertEquals("NB0020001", machine.getStringExtra("cp_id"));
    }

    @Test
    public void thePhoneRowCallsAndTheGuideRowOffersNavigation() throws Exception {
        StationActivity station = openStationTwo();
        // CALL_PHONE is granted to the application first, since the test expects confirming the
        // dialog to start the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        station.findViewById(R.id.tv_phone_stationpage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("0574-88880002", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the other tests, this reads the started intent through waitForStarted. The intent
        // must be ACTION_CALL with tel: plus the number exactly as displayed.
        Intent call = waitForStarted(station);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0574-88880002", call.getData().toString());

        click(station, R.id.ll_guide_station);
        // The guide row opens a popup window rather than an activity, so its content is taken from
        // the application's latest popup.
        View guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("百度地图导航", text(guide, R.id.tv_baidu_guide));
    }

    @Test
    public void theScanIconScansAndTheResultOpensThePile() throws Exception {
        // Login comes before the station opens here, so the scan result leads straight to the pile
        // screen.
        login(PHONE, PASSWORD);
        StationActivity station = openStationTwo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(station, R.id.img_station_scan);
        Intent scan = shadowOf(station).getNextStartedActivity();
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The capture screen's reply is faked as RESULT_OK with SCAN_RESULT "NB0020002", a
        // different code from the first pile's, so the cp_id check shows the scanned code is what
        // is passed on.
        shadowOf(station).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NB0020002"));
        Intent machine = shadowOf(station).getNextStartedActivity();
        assertEquals("NB0020002", machine.getStringExtra("cp_id"));
    }
}
