// Stand-in for an Android device, the host of the README's start command (see the class comment).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnolor.wl.chargingpile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an Android device, for the README's start command: starts the stand-in server,
 * gives the device a location fix in Ningbo and launches MainActivity in Robolectric, then for
 * -Dapp.seconds seconds launches the screens that the app starts (handing results back when they
 * finish), prints what each new screen shows and the toasts, and saves the screen to
 * target/screen.png. Intents for other apps are printed. Input: lines appended to
 * target/host-input, each "tap <view id>", "type <view id> <text>" or "back".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        ChargingServer server = ChargingServer.start(8088);
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.8135);
        fix.setLongitude(121.5442);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        List<Activity> stack = new ArrayList<>();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
        started.add(null);

        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 60);
        String shown = "", toast = null;
        Input input = new Input(new File("target/host-input"));
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = stack.get(stack.size() - 1);
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            while (top != null && top.isFinishing()) {
                Activity done = stack.remove(stack.size() - 1);
                ShadowActivity.IntentForResult request = started.remove(started.size() - 1);
                top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (request != null && request.requestCode >= 0 && top != null) {
                    shadowOf(top).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
            if (top == null) {
                break;
            }
            if (next != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.add(Robolectric.buildActivity(type, next.intent).setup().visible().get());
                    started.add(next);
                } catch (RuntimeException e) {
                    System.out.println("INTENT " + next.intent);
                }
                continue;
            }
            for (String line : input.readNewLines()) {
                String[] cmd = line.trim().split(" ", 3);
                int id = top.getResources().getIdentifier(cmd.length > 1 ? cmd[1] : "", "id", top.getPackageName());
                View view = id == 0 ? null : top.findViewById(id);
                if (cmd[0].equals("back")) {
                    top.onBackPressed();
                } else if (view != null && cmd[0].equals("tap")) {
                    view.performClick();
                } else if (view instanceof TextView && cmd[0].equals("type") && cmd.length == 3) {
                    ((TextView) view).setText(cmd[2]);
                } else {
                    System.out.println("UNKNOWN " + line);
                }
            }
            List<String> texts = new ArrayList<>();
            collectTexts(top.getWindow().getDecorView(), texts);
            String now = top.getClass().getSimpleName() + ": " + String.join(" | ", texts);
            if (!now.equals(shown)) {
                System.out.println("SCREEN " + (shown = now));
                View root = top.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                System.out.println("TOAST " + (toast = ShadowToast.getTextOfLatestToast()));
            }
            Thread.sleep(200);
        }
        server.stop();
    }

    /** The lines appended to the input file since the last read. */
    private static class Input {
        private final File file;
        private long read;

        Input(File file) {
            this.file = file;
            file.delete();
        }

        List<String> readNewLines() throws IOException {
            List<String> lines = new ArrayList<>();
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
            return lines;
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
