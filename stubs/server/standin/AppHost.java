// Stand-in for an Android device, the host of the README's start command (see the class comment).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an Android device, for the README's start command: starts the stand-in server,
 * gives the device a location fix in Ningbo and launches MainActivity in Robolectric, then for
 * -Dapp.seconds seconds launches the screens that the app starts, pausing and stopping the one
 * below and restarting and resuming it with the result when the top one finishes, as a phone does.
 * It allows every permission that the app asks for, prints what the screen shows (the activity's
 * texts, then after " || " those of each dialog or popup over it) and the toasts, and saves the
 * screen with its dialogs and popups to target/screen.png. Intents for other apps are printed.
 * Input: lines appended to target/host-input, each "tap <view id>", "type <view id> <text>",
 * "touch <x> <y>" (pixels of screen.png, on the window on top), "scan <text>" (the capture screen
 * reads a QR code of the text) or "back".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        // Windows that wrap their content get that size, placed by their gravity, as on a phone.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        ChargingServer server = ChargingServer.start(8088);
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.8135);
        fix.setLongitude(121.5442);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup().visible());
        started.add(null);

        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 60);
        String shown = "", toast = null;
        Input input = new Input(new File("target/host-input"));
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            ShadowActivity.IntentForResult next = shadowOf(top.get()).getNextStartedActivityForResult();
            Class<? extends Activity> type = next == null ? null : screenOf(next.intent);
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                // The user allows it: the permission screen pauses the top one, which asked, and
                // hands the answer to it and through it to the fragment that asked.
                String[] names = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                System.out.println("PERMISSION " + String.join(" ", names) + " allowed");
                top.pause();
                shadowOf(top.get()).receiveResult(next.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                top.resume();
                continue;
            } else if (next != null && type == null) {
                System.out.println("INTENT " + next.intent);
            } else if (next != null) {
                // As a phone does: pause the screen below, open the new one, stop the one below.
                top.pause();
                stack.add(Robolectric.buildActivity(type, next.intent).setup().visible());
                started.add(next);
                top.stop();
                if (top.get().isFinishing()) {
                    close(stack, started, stack.size() - 2).destroy();
                }
                continue;
            }
            if (top.get().isFinishing()) {
                // The one below restarts, gets the result and resumes; then the finished one goes.
                ActivityController<? extends Activity> below = stack.size() > 1 ? stack.get(stack.size() - 2) : null;
                boolean back = below != null && !below.get().isFinishing();
                top.pause();
                if (back) {
                    below.restart();
                }
                close(stack, started, stack.size() - 1);
                if (back) {
                    below.resume();
                }
                top.stop().destroy();
                continue;
            }
            Activity screen = top.get();
            String line = input.nextLine();
            if (line != null) {
                String[] cmd = line.trim().split(" ", 3);
                int id = screen.getResources().getIdentifier(cmd.length > 1 ? cmd[1] : "", "id", screen.getPackageName());
                View view = id == 0 ? null : screen.findViewById(id);
                List<View> open = windows(screen);
                if (cmd[0].equals("back") && open.size() > 1) {
                    // The key goes to the dialog or popup on top, which closes.
                    open.get(open.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    open.get(open.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (cmd[0].equals("back")) {
                    screen.onBackPressed();
                } else if (view != null && cmd[0].equals("tap")) {
                    view.performClick();
                } else if (view instanceof TextView && cmd[0].equals("type") && cmd.length == 3) {
                    ((TextView) view).setText(cmd[2]);
                } else if (line.trim().matches("touch \\d+ \\d+")) {
                    touch(open, Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
                } else if (screen instanceof CaptureActivity && cmd[0].equals("scan") && cmd.length > 1) {
                    // What zxing's capture screen returns when the camera reads a QR code of the text.
                    Result read = readQrCode(line.trim().substring("scan ".length()));
                    screen.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(read, null), null));
                    screen.finish();
                } else {
                    System.out.println("UNKNOWN " + line);
                }
                // The screen settles as on a phone: clicks run, a frame is drawn (vector drawables
                // start their animations on one), pressed states and animations end.
                shadowOf(Looper.getMainLooper()).idle();
                picture(windows(screen));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            List<View> windows = windows(screen);
            List<String> texts = new ArrayList<>();
            for (View window : windows) {
                List<String> windowTexts = new ArrayList<>();
                collectTexts(window, windowTexts);
                texts.add(String.join(" | ", windowTexts));
            }
            String now = screen.getClass().getSimpleName() + ": " + String.join(" || ", texts);
            boolean changed = !now.equals(shown);
            if (changed) {
                System.out.println("SCREEN " + (shown = now));
            }
            if (changed || line != null) {
                try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                    picture(windows).compress(Bitmap.CompressFormat.PNG, 100, png);
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                System.out.println("TOAST " + (toast = ShadowToast.getTextOfLatestToast()));
            }
            Thread.sleep(200);
        }
        server.stop();
    }

    /** The activity class that an intent opens in this app, or null for another app's. */
    private static Class<? extends Activity> screenOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (RuntimeException | ClassNotFoundException e) {
            return null;
        }
    }

    /** Takes the finished screen at index off the stack and hands its result to the one below. */
    private static ActivityController<? extends Activity> close(
            List<ActivityController<? extends Activity>> stack, List<ShadowActivity.IntentForResult> started, int index) {
        ActivityController<? extends Activity> done = stack.remove(index);
        ShadowActivity.IntentForResult request = started.remove(index);
        if (request != null && request.requestCode >= 0 && index > 0) {
            shadowOf(stack.get(index - 1).get()).receiveResult(request.intent,
                    shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
        }
        return done;
    }

    /** The windows of the screen, bottom first: the activity's, then the dialogs and popups over it. */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        windows.add(decor);
        IBinder activityToken = ((WindowManager.LayoutParams) decor.getLayoutParams()).token;
        for (View window : WindowInspector.getGlobalWindowViews()) {
            // A dialog carries the activity's token, a popup that of the activity's window.
            IBinder token = ((WindowManager.LayoutParams) window.getLayoutParams()).token;
            if (window != decor && window.isShown() && (token == activityToken || token == decor.getWindowToken())) {
                windows.add(window);
            }
        }
        return windows;
    }

    /** A finger's press and release at (x, y) on the screen, on the window on top. */
    private static void touch(List<View> windows, int x, int y) {
        View window = windows.get(windows.size() - 1);
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
    }

    /** The reader's result for a QR code that holds the text. */
    private static Result readQrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = code.get(i % code.getWidth(), i / code.getWidth()) ? Color.BLACK : Color.WHITE;
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
    }

    /** Draws the windows at their places, each dimming what is behind it as it asks. */
    private static Bitmap picture(List<View> windows) {
        View root = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * params.dimAmount), 0, 0, 0));
            }
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.saveLayerAlpha(null, Math.round(255 * params.alpha));
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** The lines appended to the input file, one at a time. */
    private static class Input {
        private final File file;
        private final List<String> lines = new ArrayList<>();
        private long read;

        Input(File file) {
            this.file = file;
            file.delete();
        }

        String nextLine() throws IOException {
            if (file.length() > read) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(read);
                    byte[] bytes = new byte[(int) (file.length() - read)];
                    in.readFully(bytes);
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    int last = text.lastIndexOf('\n') + 1;
                    read += text.substring(0, last).getBytes(StandardCharsets.UTF_8).length;
                    for (String line : text.substring(0, last).split("\n")) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line);
                        }
                    }
                }
            }
            return lines.isEmpty() ? null : lines.remove(0);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
