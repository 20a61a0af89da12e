/*
 * Watches accelerometer and location updates during a tracked ride to detect a possible crash,
 * runs a 30-second countdown the rider can cancel, and reports the alert to the server.
 * onSensorChanged records a force spike while riding fast, and onLocation turns it into an alert
 * when the rider then stops within the candidate window. The alert's state lives in
 * SharedPreferences, so start can resume it after a restart. Notification actions are routed
 * through the owning service, and each state change calls syncCurrent, which posts a create and
 * then a cancel or escalate request on one background thread.
 */
package tech.velsavex.throttlerun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class RideImpactMonitor implements SensorEventListener {
    /**
     * These keys share the tracking preferences file; the state key holds one of the STATE_ values
     * and drives the guards in the methods below.
     */
    static final String KEY_ENABLED = "impact_evaluation_enabled";
    static final String KEY_STATE = "impact_alert_state";
    static final String KEY_LOCAL_ALERT_UUID = "impact_local_alert_uuid";
    static final String KEY_SERVER_ALERT_UUID = "impact_server_alert_uuid";
    static final String KEY_DETECTED_AT = "impact_detected_at";
    static final String KEY_EXPIRES_AT = "impact_expires_at";
    static final String KEY_PAYLOAD = "impact_payload";
    static final String KEY_REQUEST_ID = "impact_client_request_id";

    /**
     * Lifecycle of one alert: none, then possible_impact on detection, then either cancelled
     * (reset to none once the server accepts the cancel) or escalated (kept until clearResolved).
     */
    static final String STATE_NONE = "none";
    static final String STATE_POSSIBLE = "possible_impact";
    static final String STATE_CANCELLED = "cancelled";
    static final String STATE_ESCALATED = "escalated";

    private static final String PREFS = "throttlerun_tracking";
    private static final String DEVICE_RECORD_KEY = "throttlerun_device_v1";
    private static final String CHANNEL = "throttlerun_possible_impact";
    private static final int NOTIFICATION_ID = 8481;
    /**
     * Thirty seconds before an unanswered alert escalates by itself; the notification text also
     * promises thirty seconds.
     */
    private static final long COUNTDOWN_MS = 30_000L;
    /**
     * Measured from lastTriggeredAt, so no new spike is recorded for two minutes after an alert
     * fires.
     */
    private static final long COOLDOWN_MS = 120_000L;
    /**
     * A spike must reach 3.5 g of total acceleration, gravity included, to count.
     */
    private static final float IMPACT_THRESHOLD_G = 3.5f;
    /**
     * 8 m/s is 28.8 km/h of riding speed needed before a spike counts; 2.5 m/s (9 km/h) or less
     * afterwards counts as stopped.
     */
    private static final float MIN_RIDING_SPEED_MPS = 8.0f;
    private static final float STOPPED_SPEED_MPS = 2.5f;
    /**
     * A spike must be followed by a stop within 9 seconds or it is discarded.
     */
    private static final long CANDIDATE_WINDOW_MS = 9_000L;
    /**
     * Sent with each alert payload and reported by status.
     */
    private static final String RULE_VERSION = "android-impact-evaluation-1";

    private final RideTrackingService service;
    private final SharedPreferences prefs;
    /**
     * Main-looper handler whose only posted work is the countdown escalation, which is why
     * removing all its callbacks cancels the countdown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps server requests in order; syncing stops a second sync from being queued
     * while one is running.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean registered;
    private Location lastLocation;
    private float lastSpeedMps;
    /**
     * Zero at first, which places the cooldown check far in the past so the first spike is never
     * held back.
     */
    private long lastTriggeredAt;
    /**
     * Zero means no candidate; otherwise this is the time of the first spike that opened the
     * window, with the peak force and pre-spike speed kept alongside.
     */
    private long candidateAt;
    private float candidatePeakG;
    private float candidateSpeedMps;

    RideImpactMonitor(RideTrackingService service) {
        this.service = service;
        this.prefs = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The channel must exist before resumeCountdown can post an alert notification, and sensors
     * are registered only when the rider opted in earlier.
     */
    void start() {
        createChannel();
        if (prefs.getBoolean(KEY_ENABLED, false)) {
            registerSensors();
        }
        resumeCountdown();
        // Retries delivery of any alert still stored from before a restart.
        syncCurrent();
    }

    void setEnabled(boolean enabled) {
        // Persisted so start and onSensorChanged honor the choice later; repeated enabling is
        // harmless because registerSensors checks the registered flag.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled) {
            registerSensors();
        } else {
            unregisterSensors();
        }
    }

    void onLocation(Location location) {
        if (location == null) return;
        // A copy is kept so later changes to the caller's object do not affect it.
        lastLocation = new Location(location);
        // A fix without speed counts as 0, which keeps new spikes from counting and can also
        // satisfy the stopped test.
        lastSpeedMps = location.hasSpeed() ? Math.max(0.0f, location.getSpeed()) : 0.0f;
        // Example: a spike at t and a fix at t+4 s showing 1.2 m/s with 15 m accuracy triggers the
        // alert; a fix at t+4 s at 6 m/s just waits for the next fix; any fix after t+9 s clears
        // the candidate.
        if (candidateAt > 0L) {
            long elapsed = System.currentTimeMillis() - candidateAt;
            if (elapsed > CANDIDATE_WINDOW_MS) {
                clearCandidate();
            } else if (lastSpeedMps <= STOPPED_SPEED_MPS
                && (!location.hasAccuracy() || location.getAccuracy() <= 100.0f)) {
                triggerPossibleImpact(location);
            }
        }
        // Each fix also retries any stored alert that has not yet reached the server.
        syncCurrent();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // The event is dropped unless detection is on, no alert is stored, the cooldown has passed
        // and the last fix showed riding speed.
        if (!prefs.getBoolean(KEY_ENABLED, false)) return;
        if (event == null || event.values.length < 3) return;
        if (!STATE_NONE.equals(prefs.getString(KEY_STATE, STATE_NONE))) return;
        if (System.currentTimeMillis() - lastTriggeredAt < COOLDOWN_MS) return;
        if (lastSpeedMps < MIN_RIDING_SPEED_MPS) return;

        // Euclidean norm of the three axes divided by standard gravity; readings of 0, 29.4 and
        // 19.6 m/s² give about 3.6 g, which passes the 3.5 g threshold.
        float magnitude = (float) (Math.sqrt(
            event.values[0] * event.values[0]
                + event.values[1] * event.values[1]
                + event.values[2] * event.values[2]
        ) / SensorManager.GRAVITY_EARTH);
        if (magnitude < IMPACT_THRESHOLD_G) return;

        // Only the first spike sets the window start and the speed before impact; later spikes in
        // the same window only raise the peak, so repeated shaking does not extend the window.
        if (candidateAt == 0L) {
            candidateAt = System.currentTimeMillis();
            candidateSpeedMps = lastSpeedMps;
        }
        candidatePeakG = Math.max(candidatePeakG, magnitude);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    void cancel(String reason) {
        // Does nothing unless an alert is counting down. The state becomes cancelled rather than
        // none so the sync can still send the cancel, which then clears it; until then
        // blocksRideStop stays true.
        if (!STATE_POSSIBLE.equals(prefs.getString(KEY_STATE, STATE_NONE))) return;
        prefs.edit().putString(KEY_STATE, STATE_CANCELLED).apply();
        // Removes the pending countdown escalation.
        handler.removeCallbacksAndMessages(null);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.cancel(NOTIFICATION_ID);
        syncCurrent();
    }

    void escalate(String reason) {
        // Reached from the countdown timer or the notification action; the escalated notification
        // replaces the countdown one under the same id.
        if (!STATE_POSSIBLE.equals(prefs.getString(KEY_STATE, STATE_NONE))) return;
        prefs.edit().putString(KEY_STATE, STATE_ESCALATED).apply();
        handler.removeCallbacksAndMessages(null);
        showNotification(STATE_ESCALATED, 0L);
        syncCurrent();
    }

    void clearResolved(String alertUuid) {
        String current = prefs.getString(KEY_SERVER_ALERT_UUID, "");
        // A null or blank id clears whatever alert is stored; a given id clears only when it
        // equals the stored server id, so an answer about an older alert leaves a newer one alone.
        if (alertUuid == null || alertUuid.isBlank() || alertUuid.equals(current)) {
            clearAlertState();
        }
    }

    JSONObject status() {
        JSONObject status = new JSONObject();
        try {
            // Uses the sensor found at registration when there is one, otherwise asks the sensor
            // service, so availability is reported even while detection is off.
            status.put("available", accelerometer != null || sensorAvailable());
            status.put("enabled", prefs.getBoolean(KEY_ENABLED, false));
            status.put("state", prefs.getString(KEY_STATE, STATE_NONE));
            status.put("localAlertUuid", prefs.getString(KEY_LOCAL_ALERT_UUID, ""));
            status.put("alertUuid", prefs.getString(KEY_SERVER_ALERT_UUID, ""));
            status.put("detectedAtMs", prefs.getLong(KEY_DETECTED_AT, 0L));
            status.put("expiresAtMs", prefs.getLong(KEY_EXPIRES_AT, 0L));
            status.put("ruleVersion", RULE_VERSION);
        } catch (Exception ignored) {}
        return status;
    }

    boolean blocksRideStop() {
        // Any stored state besides none, including cancelled before the server confirms it, counts
        // as blocking.
        return !STATE_NONE.equals(prefs.getString(KEY_STATE, STATE_NONE));
    }

    void presentPendingAlert() {
        String state = prefs.getString(KEY_STATE, STATE_NONE);
        if (STATE_POSSIBLE.equals(state)) {
            // Floors the countdown at one second so an expired but not yet escalated alert still
            // shows a running chronometer.
            showNotification(state, Math.max(1000L, prefs.getLong(KEY_EXPIRES_AT, 0L) - System.currentTimeMillis()));
        } else if (STATE_ESCALATED.equals(state)) {
            showNotification(state, 0L);
        }
        syncCurrent();
    }

    /**
     * Sensors stop with the ride but the alert state and countdown stay, so an open alert can
     * still be answered.
     */
    void finishRide() { unregisterSensors(); }

    /** The countdown is released here; a restart's start() re-arms it from the stored expiry. */
    void destroy() {
        unregisterSensors();
        handler.removeCallbacksAndMessages(null);
        network.shutdown();
    }

    private void registerSensors() {
        // registered stays false when there is no accelerometer or the listener could not be
        // added, so a later call tries again.
        if (registered) return;
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager == null
            ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensorManager != null && accelerometer != null) {
            registered = sensorManager.registerListener(
                this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private boolean sensorAvailable() {
        SensorManager manager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        return manager != null
            && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    private void unregisterSensors() {
        // Unregisters only a listener that was actually added; the flag is reset either way.
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this);
        }
        registered = false;
    }

    private void triggerPossibleImpact(Location stoppedLocation) {
        // A second stop during an active alert cannot start another one.
        if (!STATE_NONE.equals(prefs.getString(KEY_STATE, STATE_NONE))) return;
        long now = System.currentTimeMillis();
        // Starts the cooldown from the moment of detection.
        lastTriggeredAt = now;
        String localUuid = UUID.randomUUID().toString();
        // The request id is the idempotency key for the create call and, with a suffix, for the
        // transition calls.
        String requestId = "impact-" + localUuid;
        float speedBeforeKph = Math.max(0.0f, candidateSpeedMps * 3.6f);
        // Example: a 5.0 g peak with 14 m/s before and 1 m/s after gives 0.12 + 0.55 + min(0.18,
        // 0.468) = 0.85; a 3.5 g peak with no speed drop stays at the 0.55 floor.
        float speedAfterKph = Math.max(0.0f, lastSpeedMps * 3.6f);
        // Confidence grows with the peak force and the speed drop, kept within 0.55..0.95
        double confidence = Math.min(
            0.95,
            Math.max(
                0.55,
                (candidatePeakG - IMPACT_THRESHOLD_G) * 0.08
                    + 0.55
                    + Math.min(0.18, (speedBeforeKph - speedAfterKph) / 100.0)
            )
        );

        JSONObject payload = new JSONObject();
        try {
            payload.put("source", "android_impact_evaluation");
            payload.put("client_request_id", requestId);
            // Formats the detection time in UTC with a literal Z suffix; the anonymous subclass
            // only sets the time zone.
            payload.put("detected_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {{
                setTimeZone(TimeZone.getTimeZone("UTC"));
            }}.format(new Date(now)));
            payload.put("countdown_seconds", (int) (COUNTDOWN_MS / 1000L));
            payload.put("rule_version", RULE_VERSION);
            payload.put("confidence_score", confidence);
            payload.put("latitude", stoppedLocation.getLatitude());
            payload.put("longitude", stoppedLocation.getLongitude());
            if (stoppedLocation.hasAccuracy()) {
                payload.put("accuracy_meters", stoppedLocation.getAccuracy());
            }
            payload.put("speed_before_kph", speedBeforeKph);
            payload.put("speed_after_kph", speedAfterKph);
            JSONObject metrics = new JSONObject();
            metrics.put("peak_acceleration_g", candidatePeakG);
            // Time from the first spike to the stop, at most the 9 s window.
            metrics.put("candidate_window_ms", now - candidateAt);
            metrics.put("minimum_riding_speed_kph", MIN_RIDING_SPEED_MPS * 3.6f);
            metrics.put("stopped_speed_kph", STOPPED_SPEED_MPS * 3.6f);
            payload.put("metrics", metrics);
        } catch (Exception ignored) {}

        // All alert fields go in one edit so state and payload stay consistent; the old server id
        // is removed so clearResolved cannot match the previous alert.
        prefs.edit()
            .putString(KEY_STATE, STATE_POSSIBLE)
            .putString(KEY_LOCAL_ALERT_UUID, localUuid)
            .remove(KEY_SERVER_ALERT_UUID)
            .putString(KEY_REQUEST_ID, requestId)
            .putLong(KEY_DETECTED_AT, now)
            .putLong(KEY_EXPIRES_AT, now + COUNTDOWN_MS)
            .putString(KEY_PAYLOAD, payload.toString())
            .apply();
        // The candidate is spent; a new one needs a fresh spike after the cooldown.
        clearCandidate();
        showNotification(STATE_POSSIBLE, COUNTDOWN_MS);
        // This posted escalation is what cancel, escalate and clearAlertState remove.
        handler.postDelayed(() -> escalate("countdown_expired"), COUNTDOWN_MS);
        syncCurrent();
    }

    /**
     * Example: an alert detected 12 s before a restart resumes with 18 s left; one whose expiry
     * already passed escalates at once.
     */
    private void resumeCountdown() {
        String state = prefs.getString(KEY_STATE, STATE_NONE);
        if (STATE_POSSIBLE.equals(state)) {
            long remaining = prefs.getLong(KEY_EXPIRES_AT, 0L) - System.currentTimeMillis();
            if (remaining <= 0L) {
                escalate("countdown_expired");
            } else {
                showNotification(state, remaining);
                handler.postDelayed(() -> escalate("countdown_expired"), remaining);
            }
        } else if (STATE_ESCALATED.equals(state)) {
            showNotification(state, 0L);
        }
    }

    /**
     * Rebuilds the single alert notification under one id for either state; remaining sets the
     * countdown shown and is ignored for escalated.
     */
    private void showNotification(String state, long remaining) {
        Intent open = new Intent(service, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("notification_kind", "possible_impact");
        // Opens the app on top of its existing activity, with an extra naming the notification
        // kind.
        PendingIntent contentIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_ID,
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Intent cancelIntent = new Intent(service, RideTrackingService.class)
            .setAction(RideTrackingService.ACTION_CANCEL_IMPACT);
        // Distinct request codes keep the three PendingIntents apart; the action strings route
        // these taps to the tracking service.
        PendingIntent cancelPending = PendingIntent.getService(
            service,
            NOTIFICATION_ID + 1,
            cancelIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Intent escalateIntent = new Intent(service, RideTrackingService.class)
            .setAction(RideTrackingService.ACTION_ESCALATE_IMPACT);
        PendingIntent escalatePending = PendingIntent.getService(
            service,
            NOTIFICATION_ID + 2,
            escalateIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Uses the channel-based builder from Android O on, matching createChannel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(service, CHANNEL)
            : new Notification.Builder(service);
        boolean possible = STATE_POSSIBLE.equals(state);
        builder
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(possible ? "Possible impact detected" : "Possible-impact alert escalated")
            .setContentText(possible
                ? "Tap I'm OK within 30 seconds or open ThrottleRun for help options."
                : "Open ThrottleRun to call a contact, call emergency services, or resolve the alert.")
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(contentIntent);
        if (possible) {
            builder
                .addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "I'm OK",
                    cancelPending
                ).build())
                .addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_dialog_alert,
                    "Escalate now",
                    escalatePending
                ).build())
                .setChronometerCountDown(true)
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis() + Math.max(1000L, remaining));
        }
        Notification notification = builder.build();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // The fixed id makes each call replace the previous alert notification.
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void createChannel() {
        // Channels exist only from Android O on; recreating the same channel on each start is
        // accepted by the platform.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            "Possible-impact safety alerts",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Visible, opt-in possible-impact alerts during an actively tracked ride.");
        channel.enableVibration(true);
        service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void syncCurrent() {
        String state = prefs.getString(KEY_STATE, STATE_NONE);
        // Skips when no alert is stored, its payload is missing or a sync is already running; the
        // next state change or location fix tries again.
        if (STATE_NONE.equals(state) || prefs.getString(KEY_PAYLOAD, "").isBlank()) return;
        if (!syncing.compareAndSet(false, true)) return;
        network.execute(() -> {
            try {
                // Create is sent on every sync, with the same idempotency key each time, because
                // its response supplies the server id the transition needs.
                String serverUuid = submitCreate();
                // State is reread after the create so a cancel or escalation made while it was in
                // flight is still sent.
                String desired = prefs.getString(KEY_STATE, STATE_NONE);
                if (STATE_CANCELLED.equals(desired)) {
                    submitTransition(serverUuid, "cancel");
                } else if (STATE_ESCALATED.equals(desired)) {
                    submitTransition(serverUuid, "escalate");
                }
            } catch (Exception ignored) {
            } finally {
                // Released even after a failure, which leaves the alert stored for the next
                // attempt.
                syncing.set(false);
            }
        });
    }

    private String submitCreate() throws Exception {
        String rideUuid = prefs.getString(RideTrackingService.EXTRA_RIDE_UUID, "");
        JSONObject payload = new JSONObject(prefs.getString(KEY_PAYLOAD, "{}"));
        JSONObject response = request(
            "/rides/" + rideUuid + "/safety-alerts",
            payload,
            prefs.getString(KEY_REQUEST_ID, "")
        );
        // Expects an alert object carrying alert_uuid; anything else throws, so no transition is
        // sent.
        String serverUuid = response.optJSONObject("alert") == null ? "" :
            response.optJSONObject("alert").optString("alert_uuid", "");
        if (serverUuid.isBlank()) throw new IllegalStateException("Safety alert identifier was not returned");
        prefs.edit().putString(KEY_SERVER_ALERT_UUID, serverUuid).apply();
        return serverUuid;
    }

    private void submitTransition(String serverUuid, String action) throws Exception {
        String rideUuid = prefs.getString(RideTrackingService.EXTRA_RIDE_UUID, "");
        JSONObject payload = new JSONObject();
        // The reason follows the current state: cancelled means the rider confirmed being OK,
        // anything else is sent as escalation.
        payload.put("reason", STATE_CANCELLED.equals(prefs.getString(KEY_STATE, STATE_NONE))
            ? "rider_confirmed_ok"
            : "countdown_or_rider_escalation");
        request(
            "/rides/" + rideUuid + "/safety-alerts/" + serverUuid + "/" + action,
            payload,
            prefs.getString(KEY_REQUEST_ID, "") + ":" + action
        );
        // Only a confirmed cancel returns to none; an escalated alert stays until clearResolved.
        if ("cancel".equals(action)) clearAlertState();
    }

    private JSONObject request(String path, JSONObject payload, String idempotencyKey) throws Exception {
        String apiBase = prefs.getString(RideTrackingService.EXTRA_API_BASE, "");
        String version = prefs.getString(RideTrackingService.EXTRA_APP_VERSION, "");
        String json = RideSecureStorage.get(service, DEVICE_RECORD_KEY);
        // Fails before any network call when no base URL or paired-device record is stored.
        if (apiBase.isBlank() || json == null || json.isBlank()) {
            throw new IllegalStateException("Paired device configuration is missing");
        }
        JSONObject device = new JSONObject(json);
        // Trailing slashes are stripped so the path joins with a single slash; the app version
        // goes URL-encoded into the query and again into a header.
        URL url = new URL(apiBase.replaceAll("/+$", "") + path + "?app_version="
            + URLEncoder.encode(version, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        // Device id and token from the paired-device record go with each request.
        connection.setRequestProperty("X-TCR-Device-Id", device.optString("device_uuid", ""));
        connection.setRequestProperty("X-TCR-Device-Token", device.optString("device_token", ""));
        connection.setRequestProperty("X-TCR-App-Version", version);
        connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        int code;
        StringBuilder body = new StringBuilder();
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, but that body is dropped when the
            // status check below throws.
            InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }
            }
        } finally {
            // Disconnects even when writing or reading fails.
            connection.disconnect();
        }
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("Safety request failed: " + code);
        }
        // An empty success body becomes an empty object, which submitCreate then rejects for
        // lacking an id.
        return body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
    }

    private void clearCandidate() {
        candidateAt = 0L;
        candidatePeakG = 0.0f;
        candidateSpeedMps = 0.0f;
    }

    private void clearAlertState() {
        // Resets everything tied to the alert, including the pending countdown and its
        // notification, but leaves lastTriggeredAt so the cooldown still applies.
        handler.removeCallbacksAndMessages(null);
        service.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        prefs.edit()
            .putString(KEY_STATE, STATE_NONE)
            .remove(KEY_LOCAL_ALERT_UUID)
            .remove(KEY_SERVER_ALERT_UUID)
            .remove(KEY_REQUEST_ID)
            .remove(KEY_DETECTED_AT)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_PAYLOAD)
            .apply();
    }
}
