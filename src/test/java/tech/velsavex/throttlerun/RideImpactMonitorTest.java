package tech.velsavex.throttlerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.velsavex.throttlerun.RideImpactMonitor.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystem;

import rideapi.RideApiServer;

/** Possible-impact alerts, run by RideTrackingService from sensor events, fixes and intents. */
@RunWith(RobolectricTestRunner.class)
public class RideImpactMonitorTest extends RideTestSupport {
    private RideTrackingService service;
    private final SharedPreferences prefs = prefs("throttlerun_tracking");
    private final SensorManager sensors = context().getSystemService(SensorManager.class);
    /**
     * Added in startRide before the service starts, so the service finds it when it registers its
     * listener.
     */
    private final Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
    private final NotificationManager notifications = context().getSystemService(NotificationManager.class);

    @Before
    public void startRide() {
        shadowOf(sensors).addSensor(accelerometer);
        // Every test begins with a ride running and impact evaluation on.
        service = start(true);
    }

    /**
     * With impact evaluation off, the service registers no accelerometer listener.
     */
    private RideTrackingService start(boolean impactEvaluation) {
        Intent intent = rideStart("ride-1")
            .putExtra(RideTrackingService.EXTRA_IMPACT_EVALUATION_ENABLED, impactEvaluation);
        return Robolectric.buildService(RideTrackingService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * The reading is in m/s² on the y axis: 4.5 g becomes 4.5 × 9.80665 ≈ 44.1 m/s².
     */
    private void spike(float g) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, g * SensorManager.GRAVITY_EARTH, 0f}).build());
    }

    /** Riding at the given speed, a spike, then a slow fix after the given seconds. */
    private void crash(float speedMps, float g, int secondsToSlowFix) {
        // The fast location comes first so the spike happens at riding speed; the slow one at
        // 45.0002, about 22 m on, supplies the drop in speed.
        deliver(fix(45.0, 7.0, speedMps, 10f));
        spike(g);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsToSlowFix));
        deliver(fix(45.0002, 7.0, 1f, 10f));
    }

    private String state() {
        return prefs.getString(KEY_STATE, STATE_NONE);
    }

    /**
     * The server's alert id appears in the preferences after the background create request
     * returns.
     */
    private String createdAlert() {
        await(() -> !prefs.getString(KEY_SERVER_ALERT_UUID, "").isEmpty());
        return prefs.getString(KEY_SERVER_ALERT_UUID, "");
    }

    /**
     * The list from server.requests() is changed in place; other requests from the ride, such as
     * location uploads, are removed so only alert calls remain.
     */
    private List<RideApiServer.Request> alertRequests() {
        List<RideApiServer.Request> sent = server.requests();
        sent.removeIf(request -> !request.path.contains("/safety-alerts"));
        return sent;
    }

    private void send(String action) {
        service.onStartCommand(new Intent(context(), RideTrackingService.class).setAction(action), 0, 2);
    }

    /**
     * Null when no alert notification is showing.
     */
    private Notification alertNotification() {
        return shadowOf(notifications).getNotification(8481);
    }

    @Test
    public void aSpikeThenASlowFixRaisesTheAlertAndCreatesItOnTheServer() throws Exception {
        // Exactly one listener, the one the service registered on the accelerometer.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        crash(12f, 4.5f, 3);
        // 12 m/s, 4.5 g and a slow location 3 s after the spike pass every gate.
        assertEquals(STATE_POSSIBLE, state());
        Notification alert = alertNotification();
        assertEquals("Possible impact detected", title(alert));
        assertEquals("I'm OK", alert.actions[0].title.toString());
        assertEquals(RideTrackingService.ACTION_ESCALATE_IMPACT, shadowOf(alert.actions[1].actionIntent).getSavedIntent().getAction());

        String alertUuid = createdAlert();
        RideApiServer.Request create = alertRequests().get(0);
        assertEquals("/rides/ride-1/safety-alerts?app_version=0.28.76", create.path);
        // The create request sends the request id stored with the alert as its Idempotency-Key.
        assertEquals(prefs.getString(KEY_REQUEST_ID, null), create.header("Idempotency-Key"));
        assertEquals(DEVICE_UUID, create.header("X-TCR-Device-Id"));
        // 4.5 g with a drop from 43.2 to 3.6 km/h: 0.55 + 0.08 + the speed term's 0.18 cap.
        assertEquals(0.81, new JSONObject(create.body).getDouble("confidence_score"), 1e-6);
        assertEquals(STATE_POSSIBLE, server.alertState(alertUuid));
    }

    @Test
    public void spikesOutsideTheGatesRaiseNothing() {
        // Each crash misses one gate: 3.4 g is too weak where 4.5 g passes, 7.9 m/s (28.4 km/h) is
        // too slow where 12 m/s passes, and a slow location 10 s after the spike comes too late
        // where 3 s is in time.
        crash(12f, 3.4f, 0);
        crash(7.9f, 5f, 0);
        crash(12f, 5f, 10);
        assertEquals(STATE_NONE, state());
        assertNull(alertNotification());

        // Destroying the first service removes its listener, so the empty list also shows that the
        // second start, with evaluation off, registered none.
        service.onDestroy();
        start(false);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void imOkCancelsOnTheServerClearsTheAlertAndStartsTheCooldown() throws Exception {
        crash(12f, 5f, 0);
        String alertUuid = createdAlert();
        // Cancelling removes the notification at once; the state returns to none after the
        // server's cancel comes back.
        send(RideTrackingService.ACTION_CANCEL_IMPACT);
        assertNull(alertNotification());
        await(() -> STATE_NONE.equals(state()));
        assertEquals("cancelled", server.alertState(alertUuid));
        List<RideApiServer.Request> sent = alertRequests();
        RideApiServer.Request cancel = sent.get(sent.size() - 1);
        assertEquals("/rides/ride-1/safety-alerts/" + alertUuid + "/cancel?app_version=0.28.76", cancel.path);
        assertEquals("rider_confirmed_ok", new JSONObject(cancel.body).getString("reason"));
        assertTrue(prefs.getString(KEY_SERVER_ALERT_UUID, "").isEmpty());

        // Escalating with no open alert changes nothing.
        send(RideTrackingService.ACTION_ESCALATE_IMPACT);
        assertEquals(STATE_NONE, state());
        // A crash right after the cancel is held back by the cooldown; two idle minutes later the
        // same crash raises an alert again.
        crash(12f, 5f, 0);
        assertEquals(STATE_NONE, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        crash(12f, 5f, 0);
        assertEquals(STATE_POSSIBLE, state());
    }

    @Test
    public void escalateNowShowsTheEscalatedAlertAndPostsIt() throws Exception {
        crash(12f, 5f, 0);
        String alertUuid = createdAlert();
        // Escalating moves straight to escalated, retitles the notification and sends the
        // escalation with reason countdown_or_rider_escalation.
        send(RideTrackingService.ACTION_ESCALATE_IMPACT);
        assertEquals(STATE_ESCALATED, state());
        assertEquals("Possible-impact alert escalated", title(alertNotification()));
        await(() -> "escalated".equals(server.alertState(alertUuid)));
        List<RideApiServer.Request> sent = alertRequests();
        assertEquals("countdown_or_rider_escalation", new JSONObject(sent.get(sent.size() - 1).body).getString("reason"));
        send(RideTrackingService.ACTION_CANCEL_IMPACT);
        assertEquals(STATE_ESCALATED, state());
    }

    @Test
    public void theCountdownEscalatesAfterThirtySeconds() {
        crash(12f, 5f, 0);
        String alertUuid = createdAlert();
        // The countdown runs on the main looper clock: at 29 s the alert is still possible, at 30
        // s it escalates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(STATE_POSSIBLE, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(STATE_ESCALATED, state());
        await(() -> "escalated".equals(server.alertState(alertUuid)));
    }

    @Test
    public void stopIsRefusedWhileTheAlertIsOpen() {
        crash(12f, 5f, 0);
        // The alert notification is dismissed before the stop; the service refuses with
        // START_STICKY, keeps the ride and shows the alert again.
        notifications.cancel(8481);
        Intent stop = new Intent(context(), RideTrackingService.class).setAction(RideTrackingService.ACTION_STOP);
        assertEquals(Service.START_STICKY, service.onStartCommand(stop, 0, 2));
        assertTrue(RideTrackingService.isServiceRunning());
        assertEquals("ride-1", prefs.getString(RideTrackingService.EXTRA_RIDE_UUID, null));
        assertEquals("Possible impact detected", title(alertNotification()));
    }

    @Test
    public void aRestartResumesTheStoredCountdownOrEscalatesAtOnce() {
        crash(12f, 5f, 0);
        String alertUuid = createdAlert();
        service.onDestroy();
        RideTrackingService restarted = Robolectric.setupService(RideTrackingService.class);
        // With no intent, the restarted service reads the stored alert, shows it again and sends a
        // second alert request.
        restarted.onStartCommand(null, 0, 1);
        assertEquals("Possible impact detected", title(alertNotification()));
        await(() -> alertRequests().size() == 2);
        // The destroyed service's countdown must not fire as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(STATE_ESCALATED, state());
        await(() -> "escalated".equals(server.alertState(alertUuid)));
        restarted.onDestroy();

        // An alert stored as possible whose countdown ends now is escalated at once when the
        // service restarts.
        prefs.edit().putString(KEY_STATE, STATE_POSSIBLE).putLong(KEY_EXPIRES_AT, ShadowSystem.currentTimeMillis()).commit();
        Robolectric.setupService(RideTrackingService.class).onStartCommand(null, 0, 1);
        assertEquals(STATE_ESCALATED, state());
    }

    @Test
    public void clearResolvedClearsOnlyTheStoredServerAlert() {
        // clearResolved clears the state only when the id given matches the stored server alert
        // id.
        prefs.edit().putString(KEY_STATE, STATE_ESCALATED).putString(KEY_SERVER_ALERT_UUID, "alert-1").commit();
        RideImpactMonitor monitor = new RideImpactMonitor(service);
        monitor.clearResolved("alert-2");
        assertEquals(STATE_ESCALATED, state());
        monitor.clearResolved("alert-1");
        assertEquals(STATE_NONE, state());
    }
}
