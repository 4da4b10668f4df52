/*
 * Runs the whole app under Robolectric with native graphics. It starts the local server, grants
 * location, phone, camera and notification permissions, and feeds in a GPS location. It then walks
 * from the package's launch activity through each activity that gets started explicitly. Every
 * screen is set up, and the main looper is advanced in 100 ms steps in step with real time. A
 * screenshot is taken after 1.5 s, and the next started activity becomes the next screen. The walk
 * ends after 12 screens, when no activity starts, or when a screen runs past SETTLE_MILLIS.
 */
package br.com.renrabex.taxifonecliente;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server. It plays the
 * device's part (permissions granted, a GPS fix in Betim), launches the manifest's launcher
 * activity, lets the app run on its own, follows each activity that the app starts, and writes
 * each screen's screenshot to target/screens/. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * How long one screen may run, in ms. It comes from the system property start.settle and is
     * 15000 by default.
     */
    private static final long SETTLE_MILLIS = Long.getLong("start.settle", 15000);

    @Test
    public void start() throws Exception {
        standin.StandinServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-19.9678);
        fix.setLongitude(-44.1986);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // GPS is marked enabled before the location is fed in, so the location comes from a
        // provider the app sees as on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);

        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int count = 0;
        // The count guard ends the walk after 12 screens, even when activities keep starting one
        // another.
        while (intent != null && count < 12) {
            // Every intent that reaches this line names a component: the launch intent does, and
            // the loop below drops intents without one.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            System.out.println("Screen " + (++count) + ": " + type.getSimpleName());
            intent = null;
            long idleSince = System.currentTimeMillis();
            boolean shot = false;
            // idleSince is not reset inside the loop, so SETTLE_MILLIS bounds the screen's whole
            // run.
            while (intent == null && System.currentTimeMillis() - idleSince < SETTLE_MILLIS) {
                Thread.sleep(100);
                // Sleeping and then idling the looper for the same 100 ms keeps its clock close to
                // real time. Results that background threads post to the main thread then get run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (!shot && System.currentTimeMillis() - idleSince > 1500) {
                    screenshot(activity, new File(screens, String.format("%02d-%s.png", count, type.getSimpleName())));
                    shot = true;
                }
                intent = shadowOf(app).getNextStartedActivity();
                // Intents without a component are printed and discarded, and the same screen keeps
                // waiting.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("  intent: " + intent);
                    intent = null;
                }
            }
            // A screen that started another activity within 1.5 s is still captured before the
            // loop moves on.
            if (!shot) {
                screenshot(activity, new File(screens, String.format("%02d-%s.png", count, type.getSimpleName())));
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A decor view not yet laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so such a screen gets no file.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}
