/*
 * Shared fixtures for the Robolectric tests. server() starts one ListingServer the first time it
 * is called and points AppConfig at it on every call. giveLocation() feeds a fix to the shadow
 * LocationManager. await() pumps the main looper while a helper thread moves the shadow clock
 * forward. Tests that point AppConfig.baseUrl at an unreachable address call server() again to get
 * the live URL back.
 */
package com.lorranix.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorranix.android.data.AppConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubserver.ListingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: one listing server stand-in for the test run, and a location fix for the device. */
public final class StandIn {
    /**
     * Static, so every test class in the same JVM shares one server; it is created on the first
     * server() call and is never stopped here.
     */
    private static ListingServer server;

    /** Starts the stand-in once and points the app at it, as a run sets the base URL. */
    public static ListingServer server() throws Exception {
        if (server == null) server = ListingServer.start(0);
        // These two steps run on every call, not only the first, so a test that broke baseUrl gets
        // the live one back.
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.baseUrl = server.getBaseUrl();
        return server;
    }

    /** Gives the GPS and network providers of Robolectric's location manager this fix. */
    public static Location giveLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = null;
        // Both providers get the same coordinates and time; the Location returned is the last one
        // built, the network provider's.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(l);
        }
        return l;
    }

    /**
     * Runs the UI thread until the condition holds (background tasks, replies, timers); fails
     * after 10 s. Meanwhile the UI clock follows real time, so scrolls and animations end (a
     * Gallery reposts its scroll step without delay until its clock says it is done).
     */
    public static void await(BooleanSupplier condition) {
        Thread clock = new Thread(() -> {
            while (!Thread.interrupted()) {
                // About every 10 ms of wall time the shadow clock gains 10 ms, so the UI clock
                // keeps close to real time while the test thread polls.
                LockSupport.parkNanos(10_000_000L);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            }
        });
        clock.start();
        try {
            // The deadline is checked before each idle, so a condition that already holds returns
            // without idling; otherwise each pass runs what is queued on the main looper and then
            // sleeps about 20 ms.
            for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); LockSupport.parkNanos(20_000_000L)) {
                assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Waits for the clock thread to exit so it cannot advance the clock into the next
            // test.
            clock.interrupt();
            while (clock.isAlive()) Thread.yield();
        }
    }
}
