package com.calnolor.wl.chargingpile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calnolor.wl.chargingpile.utils.SharedPreferencesUtils;
import com.calnolor.wl.chargingpile.utils.dataUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ChargingServer;

/** Starts a fresh stand-in server for each test and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ServerTestBase {
    static final String PHONE = "13800138000", PASSWORD = "123456";
    private static ChargingServer server;
    private static HttpServer errorPages;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static PrintStream out;
    static final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void captureConsole() {
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
    }

    @AfterClass
    public static void releaseConsole() {
        System.setOut(out);
    }

    /** Also lets the device's user have allowed the location, which MainActivity asks for. */
    @Before
    public void startServer() throws Exception {
        synchronized (console) {
            console.reset();
        }
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = ChargingServer.start(8088);
    }

    /** Closes the screens of the test, whose timers would go on polling, and stops the server. */
    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // finished or destroyed by the test itself
            }
        }
        controllers.clear();
        server.stop();
        if (errorPages != null) {
            errorPages.stop(0);
            errorPages = null;
        }
    }

    /** From now on the server answers every request with a 502 error page instead of JSON. */
    static void serveErrorPages() throws IOException {
        server.stop();
        errorPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        errorPages.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPages.start();
    }

    static dataUtils app() {
        return (dataUtils) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, e.g. to let the server's reply arrive. */
    static void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().visible().get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with this text. */
    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another and returns that one's intent. */
    static Intent waitForStarted(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The last SMS code that the stand-in SMS gateway printed for this number. */
    static String smsCode(String mobile) throws Exception {
        Pattern sms = Pattern.compile("SMS " + mobile + " (\\d+)");
        final String[] code = new String[1];
        waitFor(() -> {
            synchronized (console) {
                Matcher m = sms.matcher(console.toString("UTF-8"));
                while (m.find()) {
                    code[0] = m.group(1);
                }
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Gives the device a GPS fix, which the map's location client reports. */
    static void giveFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Logs in through LoginActivity and waits for the user info to be cached. */
    static void login(String phone, String password) throws Exception {
        SharedPreferencesUtils.putWelcomeGuideBoolean(app(), true);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edt_id_login, phone);
        type(login, R.id.edt_passwd_login, password);
        click(login, R.id.btn_login);
        waitFor(() -> app().getUserInfo() != null && login.isFinishing());
    }
}
