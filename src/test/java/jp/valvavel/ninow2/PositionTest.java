/*
 * Feeds location fixes into the running location service and follows where they go. Setup grants
 * fine location and builds a Page, whose start launches GmsLocationServiceNext. It then starts a
 * StubServer, sets car and driver ids and the current date, and starts the service from the intent
 * the application recorded. The test keeps the service's location_manager, the GmsLocation
 * callback. fix() delivers a LocationResult straight to that callback, so no real location client
 * is involved. The tests then check RunInfo and the location_report posts the stub received.
 */
package jp.valvavel.ninow2;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Network.Service.GmsLocation;
import jp.valvavel.ninow2.Network.Service.GmsLocationServiceNext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location service that the app starts, fed the fixes Google's location client would report. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    StubServer server;
    GmsLocation client;
    RunInfo run_info = RunInfo.getInstance();

    @Before
    public void startTheService() throws Exception {
        // Granted before the Page starts the service. Without the grant, location_manager stays
        // null, as the second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new Page();
        server = new StubServer();
        // Car id 1 comes back in the report as car_no "1".
        AppInfo.getInstance().setCarId(1);
        AppInfo.getInstance().setDriverId(1);
        run_info.setCurrentDate("2026/12/15");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GmsLocationServiceNext.class.getName(), started.getComponent().getClassName());
        // Started from the very intent the app sent, with flags 0 and start id 1.
        GmsLocationServiceNext service = Robolectric.buildService(GmsLocationServiceNext.class, started).create().startCommand(0, 1).get();
        client = ReflectionHelpers.getField(service, "location_manager");
    }

    @After
    public void stop() {
        server.stop();
    }

    void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Calls the callback directly, as the location client would on a new fix.
        client.onLocationResult(LocationResult.create(Arrays.asList(location)));
    }

    @Test
    public void fixReachesRunInfoAndTheServer() throws Exception {
        fix(35.6812, 139.7671, 12f);
        assertEquals(35.6812, run_info.getLatitude(), 1e-9);
        // The report is posted asynchronously. The loop polls up to 200 times 10 ms, about two
        // seconds of real time, and idles the main looper each time so work posted back to it
        // runs.
        for (int i = 0; i < 200 && server.received("location_report").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> posted = server.received("location_report").get(0);
        // The posted form values are strings, so the longitude is compared as "139.7671".
        assertEquals("139.7671", posted.get("longitude"));
        assertEquals("1", posted.get("car_no"));
    }

    @Test
    public void serviceStartedBeforeThePermissionStartsUpdatesOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built without an intent while the permission is denied, so onStartCommand cannot create
        // location_manager.
        ServiceController<GmsLocationServiceNext> early = Robolectric.buildService(GmsLocationServiceNext.class).create().startCommand(0, 1);
        assertNull(ReflectionHelpers.getField(early.get(), "location_manager"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second start command after the grant must create it. A service started too early
        // recovers on its next start.
        early.startCommand(0, 2);
        assertNotNull(ReflectionHelpers.getField(early.get(), "location_manager"));
    }

    @Test
    public void inaccurateFixIsDropped() throws Exception {
        // Zeroed first, so an unchanged 0 afterwards proves the fix was ignored.
        run_info.setLatitude(0);
        // Location accuracy is a radius, so 50 above AppInfo's threshold means a less precise fix
        // than allowed.
        fix(35.6812, 139.7671, AppInfo.getInstance().accuracy + 50);
        // The check that nothing was stored or posted only covers this 200 ms wait plus one idle
        // of the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, run_info.getLatitude(), 0);
        assertTrue(server.received("location_report").isEmpty());
    }
}
