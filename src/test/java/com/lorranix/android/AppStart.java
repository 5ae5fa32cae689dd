/*
 * Runs the app end to end for viewing, not checking: ListingServer serves replies for the chosen
 * home screen, AppConfig points the app at it, and a location fix is given before the launcher
 * starts. The start method then follows the app from screen to screen, drawing each one into a PNG
 * before building the activity it started next. Nothing is asserted; the output is the printed
 * server address and screenshot paths.
 */
package com.lorranix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorranix.android.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ListingServer;

/**
 * The README's start command, not a test of the normal run: starts the listing server stand-in
 * on a local port, then the app in Robolectric from its launcher with a location fix, and writes
 * a PNG of each screen it reaches to target/screens/. Options: -Dhome=HomeScreen5|7|8|9|10
 * (default HomeScreen8), -Dport (default any free port), -Dlat and -Dlon (default Austin).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Relative to the working directory, so screenshots land under wherever the run is started.
     */
    private final File dir = new File("target/screens");

    @Test
    public void start() throws Exception {
        String home = System.getProperty("home", "HomeScreen8");
        ListingServer server = ListingServer.start(Integer.getInteger("port", 0), home);
        System.out.println("Listing server at " + server.getBaseUrl() + ", home screen " + home);
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.baseUrl = server.getBaseUrl();
        // Both location permissions are granted up front so screens that check for them go ahead
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        double lat = Double.parseDouble(System.getProperty("lat", "30.27"));
        double lon = Double.parseDouble(System.getProperty("lon", "-97.74"));
        StandIn.giveLocation(lat, lon);
        dir.mkdirs();
        Activity screen = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Each pass shoots one screen and builds the next from the intents it started; the walk
        // ends once a screen starts no activity with a component.
        for (int n = 1; screen != null; n++) {
            Activity current = screen;
            StandIn.giveLocation(lat, lon); // the GPS goes on sending fixes
            settle(3000);
            // The counter prefix keeps files in visiting order, as in 1-LauncherActivity.png then
            // 2-HomeScreen8.png.
            shot(current, n + "-" + current.getClass().getSimpleName());
            Intent next = shadowOf(current).getNextStartedActivity();
            while (next != null && next.getComponent() == null) next = shadowOf(current).getNextStartedActivity();
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    /** Runs the UI thread for about that long, so background replies and images arrive. */
    private static void settle(long millis) throws InterruptedException {
        // The deadline is fixed once and compared with wall-clock time, so the wait ends after
        // millis have passed however much work the UI thread does.
        long end = System.currentTimeMillis() + millis;
        StandIn.await(() -> System.currentTimeMillis() > end);
    }

    private void shot(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a decor view not yet laid out
        // still gets a 1 by 1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + f.getPath());
    }
}
