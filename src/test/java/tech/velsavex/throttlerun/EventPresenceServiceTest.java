/*
 * Drives EventPresenceService under Robolectric the way the app does: each test starts it with an
 * ACTION_START intent aimed at the local RideApiServer, moves the main looper clock, hands it
 * locations, and reads back the JSON bodies the server recorded. Uploads run off the main thread,
 * so every check on the server first waits through await. The tests cover the stored start
 * settings and sticky restart, the fields of each update and the throttle, route state, the retry
 * file for failed updates, the final update on stop, and the end time.
 */
package tech.velsavex.throttlerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import rideapi.RideApiServer;

/** EventPresenceService started from its intents, with fixes from the location manager. */
@RunWith(RobolectricTestRunner.class)
public class EventPresenceServiceTest extends RideTestSupport {
    /**
     * Pairs are longitude then latitude: a straight route about 1.1 km north from latitude 45.0 to
     * 45.01 along longitude 7.0, so latitude 45.001 at longitude 7.0 lies on it.
     */
    private static final String ROUTE = "[[7.0,45.0],[7.0,45.01]]";
    /**
     * The service's own preferences, holding the settings of the last accepted start; the tests
     * read them after bad starts and restarts.
     */
    private final SharedPreferences prefs = prefs("throttlerun_event_presence");
    /**
     * Where the service saves an update that failed to send; the file is gone again once that
     * update has been delivered.
     */
    private final File pending = EventPresenceService.pendingFile(context());

    /**
     * The API base ends in a slash that the stored value does not keep. A null route leaves the
     * service nothing to compare locations with.
     */
    private Intent startIntent(String route) {
        return new Intent(context(), EventPresenceService.class).setAction(EventPresenceService.ACTION_START)
            .putExtra(EventPresenceService.EXTRA_EVENT_UUID, "event-1")
            .putExtra(EventPresenceService.EXTRA_EVENT_TITLE, "Alpine Meetup")
            .putExtra(EventPresenceService.EXTRA_API_BASE, "http://127.0.0.1:" + server.port() + "/")
            .putExtra(EventPresenceService.EXTRA_APP_VERSION, "0.28.76")
            .putExtra(EventPresenceService.EXTRA_ROUTE_COORDINATES, route);
    }

    /**
     * create then startCommand runs onCreate and then onStartCommand with start id 1, as for a
     * first start.
     */
    private EventPresenceService run(Intent intent) {
        return Robolectric.buildService(EventPresenceService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Bodies come back in the order the server received them; a body that is not a JSON object
     * makes parsing throw.
     */
    private List<JSONObject> bodies() throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (RideApiServer.Request request : server.requests()) {
            bodies.add(new JSONObject(request.body));
        }
        return bodies;
    }

    /** Lets the 15 s throttle pass, delivers the fix and returns the update it sends. */
    private JSONObject share(Location fix) throws Exception {
        // Counting first makes the returned body the first request sent after this call, not an
        // earlier one.
        int before = server.requests().size();
        // Sixteen seconds on the main looper clock put the delivery past the 15 s throttle since
        // the last sent update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        deliver(fix);
        await(() -> server.requests().size() > before);
        return bodies().get(before);
    }

    @Test
    public void startSharesWithTheEventAndBadStartsKeepTheEarlierSettings() throws Exception {
        EventPresenceService service = run(startIntent(ROUTE));
        // Stored without the trailing slash the start intent gave.
        assertEquals("http://127.0.0.1:" + server.port(), prefs.getString(EventPresenceService.EXTRA_API_BASE, null));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sharing with Alpine Meetup", title(shown));
        assertEquals("Stop sharing", shown.actions[0].title.toString());
        assertEquals(EventPresenceService.ACTION_STOP, shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());

        // A blank event id and then an empty API base are each refused with START_NOT_STICKY, and
        // neither replaces the stored event.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(
            startIntent(ROUTE).putExtra(EventPresenceService.EXTRA_EVENT_UUID, " "), 0, 2));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(
            startIntent(ROUTE).putExtra(EventPresenceService.EXTRA_API_BASE, ""), 0, 3));
        assertEquals("event-1", prefs.getString(EventPresenceService.EXTRA_EVENT_UUID, null));
        service.onDestroy();

        // Started with no intent, as after the system restarts it, the service restores the stored
        // event, base and route and asks to be restarted again.
        EventPresenceService restarted = Robolectric.setupService(EventPresenceService.class);
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals("on_route", share(fix(45.001, 7.0, 10f, 10f)).getString("route_state"));
    }

    @Test
    public void eachSentFixCarriesTheRidersStateAndTheThrottleDropsTheRest() throws Exception {
        // Sets the capacity the service reports as battery_percent.
        shadowOf(context().getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        run(startIntent(ROUTE));
        Location heading = fix(45.001, 7.0, 10f, 12f);
        heading.setBearing(90f);
        // Speed 10 m/s is expected as 10 × 3.6 = 36 km/h in speed_kph, and the 90° bearing as
        // heading_degrees.
        JSONObject update = share(heading);
        assertTrue(update.getBoolean("sharing_enabled"));
        assertEquals(45.001, update.getDouble("latitude"), 1e-9);
        assertEquals(12.0, update.getDouble("accuracy_meters"), 1e-6);
        assertEquals(36.0, update.getDouble("speed_kph"), 1e-4);
        assertEquals(90.0, update.getDouble("heading_degrees"), 1e-6);
        assertEquals(76, update.getInt("battery_percent"));
        assertTrue(update.has("connectivity_status"));
        // The path carries the event id and app version, the device header comes from the paired
        // record that RideTestSupport writes, and the Idempotency-Key repeats the body's
        // device_request_id.
        RideApiServer.Request request = server.requests().get(0);
        assertEquals("/events/event-1/presence?app_version=0.28.76", request.path);
        assertEquals(DEVICE_UUID, request.header("X-TCR-Device-Id"));
        assertEquals(update.getString("device_request_id"), request.header("Idempotency-Key"));

        // Delivered with no wait after the last update, this location falls inside the throttle
        // and is never sent, so only two requests exist after the next share.
        deliver(fix(45.002, 7.0, 10f, 10f));
        assertEquals(45.003, share(fix(45.003, 7.0, 10f, 10f)).getDouble("latitude"), 1e-9);
        assertEquals(2, server.requests().size());
    }

    @Test
    public void routeStateFollowsTheRouteTheFixAccuracyAndStops() throws Exception {
        // With no route, updates report unknown.
        EventPresenceService service = run(startIntent(null));
        assertEquals("unknown", share(fix(45.0, 7.004, 10f, 10f)).getString("route_state"));
        // A start while already running replaces the route, here giving it one.
        service.onStartCommand(startIntent(ROUTE), 0, 2);
        // About 320 m from the nearest route point: off the 200 m tolerance, on the 400 m of a 200 m fix.
        assertEquals("off_route", share(fix(45.0, 7.0042, 10f, 10f)).getString("route_state"));
        assertEquals("on_route", share(fix(45.0, 7.0040, 10f, 200f)).getString("route_state"));
        // A slow location, 0.5 m/s or 1.8 km/h, on the route still reads on_route.
        assertEquals("on_route", share(fix(45.001, 7.0, 0.5f, 10f)).getString("route_state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals("on_route", share(fix(45.0012, 7.0, 0.5f, 10f)).getString("route_state"));
        // Only the third slow location in a row, after the 100 s idle and each share's own wait,
        // reads stopped.
        assertEquals("stopped", share(fix(45.0014, 7.0, 0.5f, 10f)).getString("route_state"));
    }

    @Test
    public void aFailedUpdateWaitsAndGoesFirstNextTime() throws Exception {
        int port = server.port();
        // The port is kept so a new server can take the address the service has already stored.
        server.close();
        run(startIntent(ROUTE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        deliver(fix(45.001, 7.0, 10f, 10f));
        // With nothing listening, the update lands in the pending file instead.
        await(pending::exists);
        String saved = new String(Files.readAllBytes(pending.toPath()));

        server = new RideApiServer(port, DEVICE_UUID, DEVICE_TOKEN, request -> {});
        share(fix(45.002, 7.0, 10f, 10f));
        // The saved update goes first, unchanged, then the new one, and the file is removed once
        // both are accepted.
        await(() -> server.requests().size() == 2 && !pending.exists());
        assertEquals(saved, server.requests().get(0).body);
        assertEquals(45.002, bodies().get(1).getDouble("latitude"), 1e-9);
    }

    @Test
    public void stopSendsOneFinalUpdateWithoutCoordinates() throws Exception {
        EventPresenceService service = run(startIntent(ROUTE));
        Intent stop = new Intent(context(), EventPresenceService.class).setAction(EventPresenceService.ACTION_STOP);
        // A stop returns START_NOT_STICKY, leaves the foreground and stops the service itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStartCommand(stop, 0, 3);
        // Sharing again queues behind anything the second stop sent on the same upload thread.
        service.onStartCommand(startIntent(ROUTE), 0, 4);
        share(fix(45.001, 7.0, 10f, 10f));
        List<JSONObject> sent = bodies();
        // Exactly one final update comes from the two stops; the second body is the new share.
        assertEquals(2, sent.size());
        assertFalse(sent.get(0).getBoolean("sharing_enabled"));
        // The final update carries no coordinates and reports route_state unknown.
        assertFalse(sent.get(0).has("latitude"));
        assertEquals("unknown", sent.get(0).getString("route_state"));
        assertTrue(sent.get(1).getBoolean("sharing_enabled"));
    }

    @Test
    public void theEndTimeEndsSharingOnAFixOrAStart() throws Exception {
        // One minute ahead on the clock the shadows report.
        long endsAt = ShadowSystem.currentTimeMillis() + 60_000L;
        EventPresenceService service = run(startIntent(ROUTE).putExtra(EventPresenceService.EXTRA_ENDS_AT_MS, endsAt));
        // Idling 61 s moves past the end time; the next location then gets a final update with
        // sharing off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        JSONObject last = share(fix(45.001, 7.0, 10f, 10f));
        assertFalse(last.getBoolean("sharing_enabled"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The default of true makes a missing KEY_ENABLED fail the check, so the false must have
        // been written.
        assertFalse(prefs.getBoolean(EventPresenceService.KEY_ENABLED, true));

        Intent late = startIntent(ROUTE).putExtra(EventPresenceService.EXTRA_ENDS_AT_MS, endsAt);
        // A start whose end time has already passed is refused, and an update with sharing off
        // still follows it.
        assertEquals(Service.START_NOT_STICKY, run(late).onStartCommand(late, 0, 2));
        await(() -> server.requests().size() == 3);
        assertFalse(bodies().get(2).getBoolean("sharing_enabled"));
    }
}
