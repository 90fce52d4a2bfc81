/*
 * Runs the app end to end for screenshots. It starts TestBackend, builds the first activity from
 * the launcher or -Dscreen intent and lets it run five seconds. It then saves the window with its
 * dialogs and asks TestBackend.nextScreen for the intent the activity opened, repeating for up to
 * six screens. The -Dlogin phone is reused whenever a LoginActivity appears in the chain.
 */
package com.veldevik.veldevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on this machine (not a test; README: `mvn -B test -Pstart [-Dscreen=<activity class>] [-Dlogin]`):
 * starts the backend stand-in, then the app as Android does (the manifest's Application, then its launcher
 * activity or the screen named by -Dscreen), follows each screen the app opens, and saves a screenshot of
 * each under target/screens/. With -Dlogin, a new customer is registered and signs in on the login screen
 * (before the screen named by -Dscreen, if one is named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.start(app);
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, screen);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Any -Dlogin value turns sign-in on; without the property, phone stays null and no
        // sign-in happens.
        String phone = System.getProperty("login") == null ? null : TestBackend.newCustomer(app, "12345");
        if (phone != null && !screen.isEmpty()) TestBackend.signInThroughLogin(phone, "12345");
        // Stops after six screens, or when no next intent was found.
        for (int step = 1; intent != null && step <= 6; step++) {
            // Needs an intent with an explicit component, which both the launcher intent and
            // setClassName provide.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int tick = 0; tick < 25; tick++) { // 5 s on the app's clock and on the wall's, for its background replies
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(200);
            }
            File png = new File(dir, step + "-" + type.getSimpleName() + ".png");
            save(activity, png);
            System.out.println("Screen " + step + ": " + type.getName() + " -> " + png);
            if (phone != null && type.getSimpleName().equals("LoginActivity")) {
                // Signs in on the login screen the chain reached, then waits for it to finish
                // before looking for the next screen.
                TestBackend.signIn(activity, phone, "12345");
                TestBackend.idleUntil(() -> activity.isFinishing());
            }
            intent = TestBackend.nextScreen(activity);
        }
    }

    /** The activity's window, and over it, dimmed behind them, the dialogs it shows (centred, as their windows are). */
    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the size at least 1 by 1, because createBitmap rejects a zero width or
        // height from a window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Skips dialogs already dismissed and those whose context wraps another activity, so
            // dialogs from earlier screens stay out.
            if (!dialog.isShowing() || ((ContextWrapper) dialog.getContext()).getBaseContext() != activity) continue;
            View window = dialog.getWindow().getDecorView();
            // Dims everything drawn so far, including any dialog drawn before this one, then draws
            // this dialog on top.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: for a 720 px root, the configured 360dp width at xhdpi, a 600 px
            // wide dialog is shifted right by 60.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
