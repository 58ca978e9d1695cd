/*
 * Robolectric tests of the main screen's me tab and the screens it leads to, run against the local
 * HTTP server that ServerTestBase starts on port 8088 before each test. openMe starts MainActivity
 * with the welcome guide marked as seen and auto-login off, switches to the tab, and keeps the
 * activity's controller so that comeBack can stop and restart it, after which the tests expect the
 * tab to show changed data. Tests log in first when a row needs a user, then click rows and check
 * which activity each click starts, what the server's data puts into lists and headers, and which
 * dialogs, toasts and intents follow.
 */
package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Map;

public class MeTest extends ServerTestBase {
    /**
     * Controller of the MainActivity that openMe started; it is read as the last entry of the
     * shared list because start appends to it, so it must be taken right after start.
     */
    private ActivityController<?> controller;

    private MainActivity openMe() {
        // Both flags are written before start, so they are already in place when MainActivity is
        // created.
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        SharedPreferencesUtils.setAutoLogin(app(), false);
        MainActivity main = start(MainActivity.class);
        controller = controllers.get(controllers.size() - 1);
        // click idles the main looper, so the tab is showing when openMe returns.
        click(main, R.id.rb_me_main);
        return main;
    }

    /** Brings the main screen back, as when a screen started from it closes. */
    private void comeBack() {
        // Follows Android's lifecycle order from resumed through stopped and back, since
        // Robolectric's controller expects an activity to be stopped before restart.
        controller.pause().stop().restart().start().resume();
    }

    /**
     * Also serves EditText fields, which are TextViews.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the activity the row's click started; waitForStarted fails after
     * ten seconds if nothing starts.
     */
    private static String opened(Activity from, int row) throws Exception {
        click(from, row);
        return waitForStarted(from).getComponent().getClassName();
    }

    @Test
    public void loggedOutTheUserRowsOpenLogin() throws Exception {
        MainActivity main = openMe();
        // Logged out, each of these four rows leads to LoginActivity instead of its own screen.
        for (int row : new int[]{R.id.ll_user_me, R.id.ll_wallet_me, R.id.ll_courple_me, R.id.ll_order_me}) {
            assertEquals(LoginActivity.class.getName(), opened(main, row));
        }
    }

    @Test
    public void loggedInTheHeaderShowsNameLevelBadgeAndAvatar() throws Exception {
        // Each row holds a phone, the expected nickname, the expected level text and the badge
        // drawable's name; the second account expects the text shown for a nickname that is not
        // set.
        String[][] users = {{PHONE, "张三", "黄金会员", "pic_level_gold"},
                {"13900139000", "未设置", "普通会员", "pic_level_0"}, {"13700137000", "李四", "白银会员", "pic_level_silver"},
                {"13600136000", "王五", "铂金会员", "pic_level_platinum"}};
        for (String[] user : users) {
            // Each pass logs in again and starts a new MainActivity, so each header is checked
            // against that login only.
            login(user[0], PASSWORD);
            MainActivity main = openMe();
            assertEquals(user[1], text(main, R.id.tv_name_me));
            assertEquals(user[2], text(main, R.id.tv_level_me));
            // Finds the badge by name at run time; a missing name gives 0 and the comparison below
            // then fails.
            int badge = main.getResources().getIdentifier(user[3], "drawable", main.getPackageName());
            // Bitmap.sameAs compares pixels, because the ImageView holds a different Bitmap object
            // from a fresh decode.
            assertTrue(BitmapFactory.decodeResource(main.getResources(), badge)
                    .sameAs(((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_level_me)).getDrawable()).getBitmap()));
        }
        login(PHONE, PASSWORD);
        MainActivity main = openMe();
        ImageView head = main.findViewById(R.id.img_head_me);
        // Downloads PHONE's avatar from the image URL in resources and polls until the header
        // shows the same pixels, because the avatar arrives asynchronously.
        Bitmap served = BitmapFactory.decodeStream(new URL(main.getString(R.string.url_img) + "head_13800138000.png").openStream());
        waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().sameAs(served));
    }

    @Test
    public void settingsChangeTheNicknameAndLogOut() throws Exception {
        login(PHONE, PASSWORD);
        MainActivity main = openMe();
        click(main, R.id.ll_user_me);
        // The row click only records an intent; building SetMeActivity from it passes on the same
        // extras.
        SetMeActivity settings = start(SetMeActivity.class, waitForStarted(main));
        assertEquals(PHONE, text(settings, R.id.tv_account_setme));
        assertEquals("张三", text(settings, R.id.edt_name_setme));
        type(settings, R.id.edt_name_setme, "小明");
        click(settings, R.id.btn_save_setme);
        waitForToast("修改成功");
        // After the save toast, restarting the main screen must show the new nickname.
        comeBack();
        assertEquals("小明", text(main, R.id.tv_name_me));

        // Auto-login is switched on first so that the assertion below proves logout turns it off.
        SharedPreferencesUtils.setAutoLogin(app(), true);
        click(settings, R.id.btn_logout_setme);
        // Logging out finishes the settings screen, clears the cached juid and the auto-login
        // flag, and the restarted tab falls back to the not-logged-in name.
        assertTrue(settings.isFinishing());
        assertNull(app().getJuid());
        assertFalse(SharedPreferencesUtils.getAutoLogin(app()));
        comeBack();
        assertEquals(main.getString(R.string.notlogin_name_me), text(main, R.id.tv_name_me));
    }

    @Test
    public void loggedInTheUserRowsOpenTheirScreens() throws Exception {
        login(PHONE, PASSWORD);
        MainActivity main = openMe();
        assertEquals(WalletActivity.class.getName(), opened(main, R.id.ll_wallet_me));
        assertEquals(MycouponActivity.class.getName(), opened(main, R.id.ll_courple_me));
        assertEquals(OrderlistActivity.class.getName(), opened(main, R.id.ll_order_me));
        assertEquals(MessagelistActivity.class.getName(), opened(main, R.id.ll_message_me));
        assertEquals(FixActivity.class.getName(), opened(main, R.id.ll_fix_me));
    }

    @Test
    public void ordersAreListedWithTheirStateAndOpenTheirDetail() throws Exception {
        login(PHONE, PASSWORD);
        OrderlistActivity orders = start(OrderlistActivity.class);
        ListView list = orders.findViewById(R.id.list_order);
        // PHONE's seed data holds two orders; polling waits for the asynchronous load to fill the
        // list.
        waitFor(() -> list.getCount() == 2);
        Map<?, ?> first = (Map<?, ?>) list.getItemAtPosition(0);
        // Rows are maps; the "status_" key holds the state text.
        assertEquals("已完成", first.get("status_"));
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(orders).getNextStartedActivity();
        // The detail screen receives the row's "coid" value as its "co_id" extra.
        assertEquals(first.get("coid"), intent.getStringExtra("co_id"));

        OrderActivity order = start(OrderActivity.class, intent);
        waitFor(() -> text(order, R.id.tv_state_corder).equals("已完成"));
        String cpId = text(order, R.id.tv_cpid_order);
        // The row's "id" is the pile id that the detail screen shows.
        assertEquals(first.get("id"), cpId);
        assertEquals("钱包", text(order, R.id.tv_paytype_corder));
        assertTrue(text(order, R.id.tv_price_corder).endsWith("元"));
        assertTrue(text(order, R.id.tv_paytime_corder).startsWith("2024-"));
        MapView map = order.findViewById(R.id.map_point_order);
        // Expected pile position: one coordinate for NB0010001, the other for any other id.
        LatLng pile = cpId.equals("NB0010001") ? new LatLng(29.8136, 121.5441) : new LatLng(29.8198, 121.5584);
        waitFor(() -> {
            // Converts the screen point at the map view's centre back to coordinates and accepts
            // it within 0.0002 degrees on both axes, about 22 m of latitude; the map moves after
            // the data loads, hence the polling.
            LatLng centre = map.getMap().getProjection().fromScreenLocation(new Point(map.getWidth() / 2, map.getHeight() / 2));
            return Math.abs(centre.latitude - pile.latitude) < 0.0002 && Math.abs(centre.longitude - pile.longitude) < 0.0002;
        });
    }

    @Test
    public void messagesAreListedWithTheirTimes() throws Exception {
        login(PHONE, PASSWORD);
        MessagelistActivity messages = start(MessagelistActivity.class);
        ListView list = messages.findViewById(R.id.list_messagelist);
        waitFor(() -> list.getCount() == 2);
        // The first row is the newest message, so the list is ordered newest first.
        Map<?, ?> newest = (Map<?, ?>) list.getItemAtPosition(0);
        assertEquals("2024-06-01 10:00:00", newest.get("time"));
        assertTrue(newest.get("message").toString().startsWith("端午节"));
    }

    @Test
    public void contactDialsTheServiceNumberOnceCallsAreAllowed() throws Exception {
        MainActivity main = openMe();
        click(main, R.id.ll_contect_me);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.phone_me), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric grants no CALL_PHONE at first, so the positive button first starts a
        // permission request, which shows up as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", waitForStarted(main).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Grants the permission, then hands the result straight to the fragment as the system
        // would, with request code 0.
        main.meFragment.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = waitForStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + main.getString(R.string.phone_me), call.getData().toString());
    }

    @Test
    public void theShareBoardHandsTheLinkOnOrCopiesIt() throws Exception {
        MainActivity main = openMe();
        click(main, R.id.ll_share_me);
        // Item 0 starts a chooser whose wrapped send intent carries the share text with the app's
        // link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent send = waitForStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.chargeapp.example/app/"));
        click(main, R.id.ll_share_me);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 starts an intent whose title names the WeChat favourites target.
        assertEquals("微信收藏", waitForStarted(main).getStringExtra(Intent.EXTRA_TITLE));

        click(main, R.id.ll_share_me);
        // Item 5 copies the share text to the clipboard and confirms with a toast instead of
        // starting an activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        waitForToast("链接已复制！");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().endsWith("推荐你和我一起使用！http://www.chargeapp.example/app/"));
    }

    @Test
    public void aFaultReportIsSentAndConfirmed() throws Exception {
        // Runs without a login; a report with only a pile id is refused with a toast asking for a
        // description, and one with both is accepted, after which the screen finishes.
        FixActivity fix = start(FixActivity.class);
        type(fix, R.id.edt_cpid_fix, "NB0010003");
        click(fix, R.id.btn_sub_fix);
        waitForToast("请填写故障描述");
        type(fix, R.id.edt_content_fix, "充电枪无法拔出");
        click(fix, R.id.btn_sub_fix);
        waitForToast("提交成功，感谢您的反馈");
        assertTrue(fix.isFinishing());
    }
}
