/*
 * Drives RideTrackingService through its start, stop and sticky-restart intents, feeds it
 * locations, and checks what it stored in the throttlerun_tracking preferences, the point file,
 * the notification manager, the speech engine and the local RideApiServer. Distances below are
 * worked from the test coordinates: 0.001° of latitude is about 111 m, and 0.001° of longitude at
 * latitude 45 about 79 m. The service reads the main looper's clock, so idling the looper passes
 * elapsed-time triggers and the upload throttle.
 */
package tech.velsavex.throttlerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import rideapi.RideApiServer;

/** RideTrackingService started from its intents, with fixes from the location manager. */
@RunWith(RobolectricTestRunner.class)
public class RideTrackingServiceTest extends RideTestSupport {
    /**
     * The service's preferences, holding ride settings, distance, pause state and reminder
     * progress.
     */
    private final SharedPreferences prefs = prefs("throttlerun_tracking");
    private final NotificationManager notifications = context().getSystemService(NotificationManager.class);

    private RideTrackingService run(Intent intent) {
        return Robolectric.buildService(RideTrackingService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * The reason is stored as the pause reason; clear decides whether the ride itself is
     * forgotten.
     */
    private Intent stopIntent(boolean clear) {
        return new Intent(context(), RideTrackingService.class).setAction(RideTrackingService.ACTION_STOP)
            .putExtra(RideTrackingService.EXTRA_CLEAR_RIDE, clear)
            .putExtra(RideTrackingService.EXTRA_STOP_REASON, "fuel_break");
    }

    /** Titles of the reminders posted since the last call, sorted. */
    private List<String> newReminders() {
        // Only notifications on the reminders channel count. cancelAll afterwards means the next
        // call sees only what was posted since, and sorting gives several reminders posted
        // together a fixed order.
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ("throttlerun_ride_reminders".equals(notification.getChannelId())) {
                titles.add(title(notification));
            }
        }
        notifications.cancelAll();
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void startShowsStopActionAndStickyRestartResumesTheRide() throws Exception {
        RideTrackingService service = run(rideStart("ride-1"));
        // The start intent's base ended in two slashes; the stored value has none.
        assertEquals("http://127.0.0.1:" + server.port(), prefs.getString(RideTrackingService.EXTRA_API_BASE, null));
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Stop tracking", stop.title.toString());
        assertEquals(RideTrackingService.ACTION_STOP, shadowOf(stop.actionIntent).getSavedIntent().getAction());
        // isServiceRunning is true while the service lives and false after onDestroy.
        assertTrue(RideTrackingService.isServiceRunning());
        service.onDestroy();
        assertFalse(RideTrackingService.isServiceRunning());

        RideTrackingService restarted = Robolectric.setupService(RideTrackingService.class);
        // Restarted with no intent, the service resumes the stored ride, asks to be restarted
        // again and writes the next location as the point file's only line.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
        assertTrue(RideTrackingService.isServiceRunning());
        assertEquals("ThrottleRun is recording", title(shadowOf(restarted).getLastForegroundNotification()));
        deliver(fix(45.0, 7.0, 8f, 10f));
        assertEquals(1, Files.readAllLines(RideTrackingService.pointFile(context()).toPath()).size());
    }

    @Test
    public void fixesAreRecordedAndOnlyPlausibleSegmentsCount() throws Exception {
        run(rideStart("ride-1"));
        deliver(fix(45.0, 7.0, 8f, 10f), fix(45.001, 7.0, 8f, 10f),
            fix(45.1, 7.0, 8f, 10f), fix(45.101, 7.0, 8f, 250f), fix(45.102, 7.0, 8f, -1f));
        // 111 m, then an 11 km jump and a 250 m-accuracy fix that are not counted, then 111 m.
        assertEquals(222L, prefs.getLong(RideTrackingService.EXTRA_DISTANCE_METERS, -1L));
        List<String> points = Files.readAllLines(RideTrackingService.pointFile(context()).toPath());
        // Every location is written to the point file, the uncounted jump and the 250 m one
        // included.
        assertEquals(5, points.size());
        assertEquals(45.101, new JSONObject(points.get(3)).getDouble("latitude"), 1e-9);
        // A location with no accuracy set is written with a JSON null.
        assertTrue(new JSONObject(points.get(4)).isNull("accuracy"));
        assertTrue(prefs.getLong(RideTrackingService.KEY_LAST_FIX_AT_MS, 0L) > 0L);
    }

    @Test
    public void rideWindowRemindersFireOnceByNearnessElapsedTimeAndDistance() {
        // View triggers by nearness to a point, Rest by time since the start, and Fuel by distance
        // ridden.
        run(rideStart("ride-1").putExtra(RideTrackingService.EXTRA_REMINDER_PLAN, "["
            + "{\"key\":\"view\",\"title\":\"View\",\"latitude\":45.0,\"longitude\":7.0,\"lead_meters\":20},"
            + "{\"key\":\"rest\",\"title\":\"Rest\",\"trigger_elapsed_seconds\":3600},"
            + "{\"key\":\"fuel\",\"title\":\"Fuel\",\"trigger_distance_meters\":300}]"));
        // 0.002° east is about 157 m from View and too far; at 0.001°, about 79 m, it fires, and
        // at 39 m it does not fire again.
        deliver(fix(45.0, 7.002, 8f, 10f));
        assertEquals(List.of(), newReminders());
        deliver(fix(45.0, 7.001, 8f, 10f));
        assertEquals(List.of("View"), newReminders());
        deliver(fix(45.0, 7.0005, 8f, 10f));
        assertEquals(List.of(), newReminders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        // The two hours idled on the main looper pass Rest's 3600 s.
        deliver(fix(45.0, 7.0006, 8f, 10f));
        assertEquals(List.of("Rest"), newReminders());
        // Distance so far is 79 + 39 + 8 = 126 m; this 268 m leg brings it to 394 m, past Fuel's
        // 300 m, and the next 157 m triggers nothing new.
        deliver(fix(45.0, 7.004, 8f, 10f));
        assertEquals(List.of("Fuel"), newReminders());
        deliver(fix(45.0, 7.006, 8f, 10f));
        assertEquals(List.of(), newReminders());
    }

    @Test
    public void requiredStopsAreReachedOrAlertedOnceWhenMissed() {
        // Each required stop alerts only when ridden past without being reached.
        run(rideStart("ride-1").putExtra(RideTrackingService.EXTRA_REMINDER_PLAN, "["
            + "{\"key\":\"a\",\"kind\":\"required_stop\",\"title\":\"Missed A\",\"latitude\":45.0,\"longitude\":7.0,"
            + "\"miss_after_distance_meters\":500},"
            + "{\"key\":\"b\",\"kind\":\"required_stop\",\"title\":\"Missed B\",\"latitude\":45.02,\"longitude\":7.0,"
            + "\"miss_after_distance_meters\":500}]"));
        // A is approached to 556 m; 834 m away is still within the grace, 1.1 km is past it.
        deliver(fix(44.98, 7.0, 8f, 10f), fix(44.995, 7.0, 8f, 10f), fix(44.9925, 7.0, 8f, 10f));
        assertEquals(List.of(), newReminders());
        // 1,112 m from A is more than 500 m beyond the 556 m closest approach, and Missed A fires.
        deliver(fix(44.99, 7.0, 8f, 10f));
        assertEquals(List.of("Missed A"), newReminders());
        // Riding back toward A does not alert it a second time.
        deliver(fix(44.98, 7.0, 8f, 10f));
        assertEquals(List.of(), newReminders());
        // B is reached within its radius, so riding on never alerts it.
        deliver(fix(45.0199, 7.0, 8f, 10f), fix(45.035, 7.0, 8f, 10f));
        assertEquals(List.of(), newReminders());
        // Only B, reached 11 m from its point, is stored as a reached stop; the missed A is not.
        assertEquals("[\"b\"]", prefs.getString("reached_required_stops", null));
    }

    @Test
    public void voiceCuesSpeakEachTierOnceThenArrive() {
        // The second instruction has no key; the speech engine is made ready by hand after the
        // start.
        RideTrackingService service = run(rideStart("ride-1").putExtra(RideTrackingService.EXTRA_GUIDANCE_PLAN,
            "{\"voice_enabled\":true,\"instructions\":["
                + "{\"key\":\"t1\",\"instruction\":\"Turn left\",\"latitude\":45.0,\"longitude\":7.0},"
                + "{\"instruction\":\"Arrive at Piazza\",\"latitude\":45.01,\"longitude\":7.0}]}"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // 0.0217° south is about 2.41 km, or 1.5 miles: the next-cue notification 8401 shows it,
        // but nothing is spoken at that range.
        deliver(fix(44.9783, 7.0, 8f, 10f));
        assertEquals("in 1.5 miles, Turn left", title(shadowOf(notifications).getNotification(8401)));
        // These distances give the spoken tiers: 889 m is said as 0.6 miles, 834 m repeats that
        // tier and speaks nothing, 222 m (729 ft) is said as 750 feet, 78 m (255 ft) as 250 feet,
        // and 22 m as Now.
        deliver(fix(44.992, 7.0, 8f, 10f), fix(44.9925, 7.0, 8f, 10f), fix(44.998, 7.0, 8f, 10f),
            fix(44.9993, 7.0, 8f, 10f), fix(44.9998, 7.0, 8f, 10f));
        // After Turn left is spoken as Now, the notification moves to the next instruction, 1,134
        // m or 0.7 miles ahead.
        assertEquals("in 0.7 miles, Arrive at Piazza", title(shadowOf(notifications).getNotification(8401)));
        // Reaching Piazza speaks Now; the location after it speaks the end-of-route line.
        deliver(fix(45.01, 7.0, 8f, 10f), fix(45.0101, 7.0, 8f, 10f));
        assertEquals(Arrays.asList("in 0.6 miles, Turn left", "in 750 feet, Turn left", "in 250 feet, Turn left",
                "Now, Turn left", "Now, Arrive at Piazza", "You have reached the end of the planned route."),
            engine.getSpokenTextList());
        // QUEUE_ADD lets cues wait behind one another, unlike the guidance plug-in's QUEUE_FLUSH.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    }

    @Test
    public void liveLocationWaitsWhileTheServerIsDownThenSendsTheBacklogFirst() throws Exception {
        int port = server.port();
        // The port is kept so a new server can take the address the service has already stored.
        server.close();
        run(rideStart("ride-1"));
        deliver(fix(45.0, 7.0, 8f, 10f));
        // The failed upload counts one failure and is saved to the pending file.
        await(() -> prefs.getInt(RideTrackingService.KEY_LIVE_LOCATION_FAILURES, 0) == 1);
        String pending = new String(Files.readAllBytes(RideTrackingService.liveLocationPendingFile(context()).toPath()));

        server = new RideApiServer(port, DEVICE_UUID, DEVICE_TOKEN, request -> {});
        // Sixteen idle seconds put the next delivery past the upload throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        deliver(fix(45.001, 7.0, 8f, 10f), fix(45.002, 7.0, 8f, 10f));
        await(() -> prefs.getLong(RideTrackingService.KEY_LAST_UPLOAD_AT_MS, 0L) > 0L);
        List<RideApiServer.Request> sent = server.requests();
        // Two requests: the saved one first, unchanged and keyed by its own device_request_id,
        // then 45.001; 45.002 came inside the throttle and was not sent.
        assertEquals(2, sent.size());
        assertEquals(pending, sent.get(0).body);
        assertEquals(new JSONObject(pending).getString("device_request_id"), sent.get(0).header("Idempotency-Key"));
        JSONObject current = new JSONObject(sent.get(1).body);
        assertEquals(45.001, current.getDouble("latitude"), 1e-9);
        assertTrue(current.getBoolean("location_consent_confirmed"));
        assertEquals("/rides/ride-1/location?app_version=0.28.76", sent.get(1).path);
        // Uploads carry the device token from the paired record and the app version as headers.
        assertEquals(DEVICE_TOKEN, sent.get(1).header("X-TCR-Device-Token"));
        assertEquals("0.28.76", sent.get(1).header("X-TCR-App-Version"));
        // Success removes the pending file and resets the failure count to zero.
        assertFalse(RideTrackingService.liveLocationPendingFile(context()).exists());
        assertEquals(0, prefs.getInt(RideTrackingService.KEY_LIVE_LOCATION_FAILURES, -1));
    }

    @Test
    public void stopPausesTheRideUntilTheRiderStartsItAndClearRemovesIt() {
        RideTrackingService service = run(rideStart("ride-1"));
        // A stop without clear pauses the ride: it records the pause and its reason, keeps the
        // ride id and ends the service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stopIntent(false), 0, 2));
        assertTrue(prefs.getBoolean(RideTrackingService.KEY_USER_PAUSED, false));
        assertEquals("fuel_break", prefs.getString(RideTrackingService.KEY_PAUSE_REASON, null));
        assertEquals("ride-1", prefs.getString(RideTrackingService.EXTRA_RIDE_UUID, null));
        assertFalse(RideTrackingService.isServiceRunning());

        // While paused, a restart with no intent is refused; only the rider's start resumes the
        // ride and drops the pause flag.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));
        assertFalse(RideTrackingService.isServiceRunning());
        assertEquals(Service.START_STICKY, service.onStartCommand(rideStart("ride-1"), 0, 4));
        assertFalse(prefs.contains(RideTrackingService.KEY_USER_PAUSED));

        // A clearing stop forgets the ride and its base, so a later restart with no intent finds
        // nothing to resume.
        service.onStartCommand(stopIntent(true), 0, 5);
        assertNull(prefs.getString(RideTrackingService.EXTRA_RIDE_UUID, null));
        assertFalse(prefs.contains(RideTrackingService.EXTRA_API_BASE));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 6));
    }

    @Test
    public void aNewRideStartsFromZeroDistanceAndTheSameRideKeepsItsOwn() {
        RideTrackingService service = run(rideStart("ride-1"));
        deliver(fix(45.0, 7.0, 8f, 10f), fix(45.001, 7.0, 8f, 10f));
        service.onStartCommand(stopIntent(false), 0, 2);
        service.onStartCommand(rideStart("ride-1"), 0, 3);
        // Restarting ride-1 keeps its 111 m.
        assertEquals(111L, prefs.getLong(RideTrackingService.EXTRA_DISTANCE_METERS, -1L));
        service.onStartCommand(stopIntent(false), 0, 4);
        service.onStartCommand(rideStart("ride-2"), 0, 5);
        // A different ride id starts at zero.
        assertEquals(0L, prefs.getLong(RideTrackingService.EXTRA_DISTANCE_METERS, -1L));
        // A distance passed in the start intent as a double is stored rounded: 8000.6 becomes
        // 8001.
        service.onStartCommand(rideStart("ride-2").putExtra(RideTrackingService.EXTRA_DISTANCE_METERS, 8000.6), 0, 6);
        assertEquals(8001L, prefs.getLong(RideTrackingService.EXTRA_DISTANCE_METERS, -1L));
    }
}
