/*
 * Robolectric tests of the charging path. They cover reaching a pile by the scan tab or by typing
 * its number, the pile screen, starting in automatic or amount mode with balance and state checks,
 * the charging screen through to payment, fault dialogs, and the banner for an unfinished order.
 * Started activities are read from the starting screen's shadow and launched by hand. Login, start
 * and the wait helpers come from ServerTestBase.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChargingTest extends ServerTestBase {

    /**
     * Reads a TextView's current text; used together with waitFor to poll until a screen has
     * loaded.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MachineActivity openPile(String cpId) throws Exception {
        MachineActivity machine = start(MachineActivity.class, new Intent(app(), MachineActivity.class).putExtra("cp_id", cpId));
        // Waits until the screen shows the pile id, which is taken as the sign that its data has
        // arrived.
        waitFor(() -> text(machine, R.id.tv_cpid_machine).equals(cpId));
        return machine;
    }

    /** Starts charging on the pile in automatic mode and returns the charging screen's intent. */
    private static Intent startCharging(String cpId) throws Exception {
        MachineActivity machine = openPile(cpId);
        click(machine, R.id.btn_start_machine);
        Intent charging = waitForStarted(machine);
        // The start button has to open ChargingActivity itself, with no dialog in between.
        assertEquals(ChargingActivity.class.getName(), charging.getComponent().getClassName());
        return charging;
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the title from the appcompat alertTitle view of the latest dialog, which is found
        // through ShadowDialog rather than ShadowAlertDialog.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void theScanTabOpensLoginOrTheScannerWhoseResultOpensThePile() throws Exception {
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rb_scan_main);
        click(main, R.id.img_scan_scan);
        // Without a session, the scan icon opens the login screen instead of the scanner.
        assertEquals(LoginActivity.class.getName(), waitForStarted(main).getComponent().getClassName());

        login(PHONE, PASSWORD);
        // Turns off automatic login so that later main screens do not open the login screen
        // because of the remembered account.
        SharedPreferencesUtils.setAutoLogin(app(), false);
        click(main, R.id.img_scan_scan);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", waitForStarted(main).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is not delivered on its own here, so the grant is both recorded
        // and passed by hand to the scan fragment's handler, with request code 1.
        main.scanFragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = waitForStarted(main);
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());

        ToolbarCaptureActivity capture = start(ToolbarCaptureActivity.class, scan);
        click(capture, R.id.btn_editnum_capture);
        // The scanner also offers typing the number instead, which opens EditnumActivity.
        assertEquals(EditnumActivity.class.getName(), waitForStarted(capture).getComponent().getClassName());

        // A scan result under the SCAN_RESULT key, returned to the main screen, opens the pile
        // screen with that id as cp_id.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NB0010001"));
        Intent machine = waitForStarted(main);
        assertEquals(MachineActivity.class.getName(), machine.getComponent().getClassName());
        assertEquals("NB0010001", machine.getStringExtra("cp_id"));
    }

    @Test
    public void ninePileCharactersFillTheBoxesAndAKnownPileOpens() throws Exception {
        login(PHONE, PASSWORD);
        EditnumActivity editnum = start(EditnumActivity.class);
        type(editnum, R.id.edt_num_editnum, "NB0");
        // Each typed character fills its own box: after "NB0" the third box holds 0 and the fourth
        // is still empty.
        assertEquals("0", text(editnum, R.id.tv_num3_editnum));
        assertEquals("", text(editnum, R.id.tv_num4_editnum));
        type(editnum, R.id.edt_num_editnum, "NB9999999");
        // A full nine-character number for a pile the backend does not know stops at a toast.
        waitForToast("充电桩不存在");
        type(editnum, R.id.edt_num_editnum, "NB0010001");
        assertEquals("1", text(editnum, R.id.tv_num9_editnum));
        Intent machine = waitForStarted(editnum);
        assertEquals("NB0010001", machine.getStringExtra("cp_id"));
        // A known pile opens the pile screen as soon as the ninth character lands, and the entry
        // screen closes.
        assertTrue(editnum.isFinishing());
    }

    @Test
    public void thePileScreenShowsThePileAndStartsAutomaticCharging() throws Exception {
        login(PHONE, PASSWORD);
        MachineActivity machine = openPile("NB0010001");
        assertEquals("空闲", text(machine, R.id.tv_state_machine));
        // A free pile shows its state in green.
        assertEquals(Color.parseColor("#00ff00"), ((TextView) machine.findViewById(R.id.tv_state_machine)).getCurrentTextColor());
        assertEquals("1号桩", text(machine, R.id.tv_name_machine));
        assertEquals("浙江省宁波市鄞州区天童南路588号 A01车位", text(machine, R.id.tv_address_machine));
        assertEquals("快", text(machine, R.id.tv_type_machine));
        assertEquals("1.50", text(machine, R.id.tv_electricity_machine));
        assertEquals("100.00", text(machine, R.id.tv_electricity_money));
        click(machine, R.id.btn_start_machine);
        Intent charging = waitForStarted(machine);
        assertEquals("NB0010001", charging.getStringExtra("cp_id"));
        // The charging intent carries the pile id and a numeric order id.
        assertTrue(charging.getStringExtra("co_id").matches("\\d+"));
    }

    @Test
    public void chargingByAmountChecksTheAmountAndTheBalance() throws Exception {
        login(PHONE, PASSWORD);
        MachineActivity machine = openPile("NB0020002");
        ((RadioButton) machine.findViewById(R.id.rb_moneycharging_machine)).setChecked(true);
        // Choosing amount mode reveals the amount field.
        assertEquals(View.VISIBLE, machine.findViewById(R.id.ll_money_machine).getVisibility());
        click(machine, R.id.btn_start_machine);
        waitForToast(machine.getString(R.string.errorpay_recharge));
        type(machine, R.id.edt_money_machine, ".");
        // Clears the first toast so the next wait can only match a new one.
        ShadowToast.reset();
        click(machine, R.id.btn_start_machine);
        // An empty amount and a lone dot are both refused with the same message.
        waitForToast(machine.getString(R.string.errorpay_recharge));

        type(machine, R.id.edt_money_machine, "200");
        click(machine, R.id.btn_start_machine);
        // 200 is more than this account's balance of 100.00, so a low-balance dialog appears; its
        // positive button opens the wallet.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(machine.getString(R.string.lesscoin_moneyhint_machine), shadowOf(low).getTitle().toString());
        low.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WalletActivity.class.getName(), waitForStarted(machine).getComponent().getClassName());

        type(machine, R.id.edt_money_machine, "20");
        click(machine, R.id.btn_start_machine);
        // 20 fits within the balance and starts charging.
        assertEquals(ChargingActivity.class.getName(), waitForStarted(machine).getComponent().getClassName());
    }

    @Test
    public void aPileThatIsNotReadyOrAnEmptyWalletStopsTheStart() throws Exception {
        // A second account, whose wallet the test expects to be empty.
        login("13900139000", PASSWORD);
        MachineActivity faulty = openPile("NB0010003");
        assertEquals("故障", text(faulty, R.id.tv_state_machine));
        // A faulty pile shows its fault state and icon, and pressing start only brings up a dialog
        // asking to check the pile.
        assertEquals(View.VISIBLE, faulty.findViewById(R.id.img_fail_machine).getVisibility());
        click(faulty, R.id.btn_start_machine);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("请确认充电桩状态", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Clears the dialog record so the next wait can only see the new dialog.
        ShadowAlertDialog.reset();
        MachineActivity ready = openPile("NB0010001");
        click(ready, R.id.btn_start_machine);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(ready.getString(R.string.lesscoin_moneyhint_machine),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With no balance, the low-balance dialog shows and nothing is started.
        assertEquals(null, shadowOf(ready).getNextStartedActivity());
    }

    @Test
    public void theChargingScreenFollowsTheOrderAndStopsIntoPayment() throws Exception {
        login(PHONE, PASSWORD);
        ChargingActivity charging = start(ChargingActivity.class, startCharging("NB0010001"));
        // The state moves from waiting to charging as the order progresses.
        waitFor(() -> text(charging, R.id.tv_state_charging).equals(charging.getString(R.string.state_wait_charging)));
        waitFor(() -> text(charging, R.id.tv_state_charging).equals(charging.getString(R.string.state_charging_charging)));
        assertEquals("1号桩", text(charging, R.id.tv_cpno_charging));
        assertTrue(text(charging, R.id.tv_starttime_charging).startsWith("20"));
        // Waits until the amount is no longer 0.00 and the power reads 60; the current, energy and
        // elapsed time are checked after that.
        waitFor(() -> !text(charging, R.id.tv_amounted_charging).equals("0.00") && text(charging, R.id.tv_power_charging).equals("60"));
        assertEquals("100", text(charging, R.id.tv_current_charging));
        assertNotEquals("0.000", text(charging, R.id.tv_electricity_charging));
        assertTrue(text(charging, R.id.tv_time_charging).matches("\\d+:\\d+"));

        click(charging, R.id.btn_stop_charging);
        Intent pay = waitForStarted(charging);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // Stopping opens payment with the order as JSON in the message extra, and shows the
        // waiting-for-payment layer.
        assertEquals(View.VISIBLE, charging.findViewById(R.id.ll_waitpay_charging).getVisibility());
        JSONObject order = new JSONObject(pay.getStringExtra("message"));
        assertEquals("1", order.getString("status_"));
        // The order passed to payment has status 1, and its real amount equals the charged amount.
        assertEquals(order.getString("amounted"), order.getString("real_amt"));

        // Back from the payment page unpaid: the order waits for payment, which does not open again.
        controllers.get(controllers.size() - 1).pause().stop().restart().resume();
        waitFor(() -> text(charging, R.id.tv_state_charging).equals(charging.getString(R.string.state_waitpay_charging)));
        // Runs for five seconds so that any repeat launch of payment would have had time to
        // appear.
        runFor(5000);
        assertEquals(null, shadowOf(charging).getNextStartedActivity());
    }

    @Test
    public void faultCodesShowTheirDialogs() throws Exception {
        login(PHONE, PASSWORD);
        // On pile NB0030002 the charging screen shows the CP fault dialog.
        start(ChargingActivity.class, startCharging("NB0030002"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("cp故障提示，请重新插枪", dialogTitle());

        ShadowDialog.reset();
        // A second account then starts the emergency-stop case on a different pile.
        login("13600136000", PASSWORD);
        start(ChargingActivity.class, startCharging("NB0020003"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("急停故障提示:请联系维护人员更换充电桩", dialogTitle());
    }

    @Test
    public void anUnfinishedOrderShowsItsBannerWhichOpensTheChargingScreen() throws Exception {
        login(PHONE, PASSWORD);
        String coId = startCharging("NB0010001").getStringExtra("co_id");
        MainActivity main = start(MainActivity.class);
        // An order that was started but never opened shows as a banner on the main screen, with
        // its pile id.
        waitFor(() -> main.findViewById(R.id.rl_haveOrder_main).getVisibility() == View.VISIBLE);
        assertEquals("NB0010001", text(main, R.id.tv_coid_map));
        // Clears earlier starts so that the next started intent is the one from the banner.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.btn_enterOrder_map);
        Intent charging = shadowOf(main).getNextStartedActivity();
        assertEquals(ChargingActivity.class.getName(), charging.getComponent().getClassName());
        // The banner reopens the same order by its co_id.
        assertEquals(coId, charging.getStringExtra("co_id"));
    }
}
