/*
 * Runs a foreground location service that records a ride. Each fix updates a running distance,
 * feeds an impact monitor, fires reminder and required-stop notifications, speaks turn guidance,
 * uploads a throttled live position and appends the raw point to a JSON-lines file. Start, stop
 * and impact-response commands arrive as intents in onStartCommand, which copies ride settings
 * from intent extras into one SharedPreferences file. Every per-fix step reads and writes that
 * same file, so ride state survives a service restart. That state is reset when a new ride UUID
 * arrives or when a stop clears the ride. Live uploads run on a single background thread, guarded
 * by an atomic flag and by a volatile enable switch that stopping turns off.
 */
package tech.velsavex.throttlerun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the LocationListener, so the same instance receives fixes and is the one
 * passed to removeUpdates wherever tracking ends.
 */
public class RideTrackingService extends Service implements LocationListener {

    /**
     * The ACTION values select the branch taken in onStartCommand. Several EXTRA names double as
     * the SharedPreferences keys under which the matching value is stored, so renaming one changes
     * both the intent contract and the persisted key.
     */
    public static final String ACTION_START = "tech.velsavex.throttlerun.START_TRACKING";
    public static final String ACTION_STOP = "tech.velsavex.throttlerun.STOP_TRACKING";
    public static final String EXTRA_RIDE_UUID = "ride_uuid";

    /**
     * Impact actions are forwarded straight to the monitor and never change tracking state or the
     * foreground notification.
     */
    public static final String ACTION_ESCALATE_IMPACT = "tech.velsavex.throttlerun.ESCALATE_POSSIBLE_IMPACT";
    public static final String ACTION_CANCEL_IMPACT = "tech.velsavex.throttlerun.CANCEL_POSSIBLE_IMPACT";
    public static final String EXTRA_REMINDER_PLAN = "reminder_plan";
    public static final String EXTRA_DISTANCE_METERS = "distance_meters";
    public static final String EXTRA_GUIDANCE_PLAN = "guidance_plan";
    public static final String EXTRA_USER_INITIATED = "user_initiated";
    public static final String EXTRA_API_BASE = "api_base";
    public static final String EXTRA_APP_VERSION = "app_version";
    public static final String EXTRA_IMPACT_EVALUATION_ENABLED = "impact_evaluation_enabled";
    public static final String EXTRA_STARTED_AT_MS = "started_at_ms";
    /**
     * These public keys are preference entries written here for status readers elsewhere: the last
     * fix time, the last successful upload time, the consecutive upload failure count (capped at
     * 99), and the pause flag with its reason.
     */
    public static final String KEY_LAST_FIX_AT_MS = "last_fix_at_ms";
    public static final String KEY_LAST_UPLOAD_AT_MS = "last_upload_at_ms";
    public static final String KEY_LIVE_LOCATION_FAILURES = "live_location_failures";
    public static final String KEY_PAUSE_REASON = "pause_reason";
    public static final String KEY_USER_PAUSED = "user_paused";
    public static final String EXTRA_CLEAR_RIDE = "clear_ride";
    public static final String EXTRA_STOP_REASON = "stop_reason";
    /**
     * PREFS and CHANNEL hold the same string, but one names a preferences file and the other a
     * notification channel, so they do not collide.
     */
    private static final String PREFS = "throttlerun_tracking";
    private static final String REMINDER_CHANNEL = "throttlerun_ride_reminders";
    /**
     * The keys below hold per-ride progress as JSON text: sets of reminder keys stored as arrays,
     * a key-to-metres object for the closest approach to each stop, and the last position stored
     * as raw double bits.
     */
    private static final String KEY_FIRED_REMINDERS = "fired_reminders";
    private static final String KEY_REACHED_REQUIRED_STOPS = "reached_required_stops";
    private static final String KEY_APPROACHED_REQUIRED_STOPS = "approached_required_stops";
    private static final String KEY_REQUIRED_CLOSEST_DISTANCE = "required_closest_distance";
    private static final String KEY_LAST_LATITUDE = "last_latitude";
    private static final String KEY_LAST_LONGITUDE = "last_longitude";
    private static final String KEY_GUIDANCE_INDEX = "guidance_index";
    private static final String KEY_GUIDANCE_CUES = "guidance_cues";

    private static final String CHANNEL = "throttlerun_tracking";
    private static final int NOTIFICATION_ID = 8401;
    /**
     * This is the minimum gap between live-location uploads; fixes that arrive sooner are not
     * uploaded.
     */
    private static final long LIVE_LOCATION_INTERVAL_MS = 15_000;
    /**
     * Lookup key into RideSecureStorage for the paired device record, whose device_uuid and
     * device_token fields become request headers.
     */
    private static final String DEVICE_RECORD_KEY = "throttlerun_device_v1";
    /**
     * Static and volatile so that isServiceRunning can be read from other components and threads
     * without a reference to the instance.
     */
    private static volatile boolean serviceRunning;

    private LocationManager locationManager;
    private RideImpactMonitor impactMonitor;
    /**
     * A single worker thread, so uploads run in submission order and never overlap each other.
     */
    private final ExecutorService liveLocationNetwork = Executors.newSingleThreadExecutor();
    /**
     * Set while an upload task is queued or running; queueLiveLocation skips new fixes until the
     * task's finally block clears it.
     */
    private final AtomicBoolean liveLocationSending = new AtomicBoolean(false);
    /**
     * Volatile because the upload thread checks it before each network step, which lets a stop on
     * the main thread cut off pending work.
     */
    private volatile boolean liveLocationEnabled;
    /**
     * Written only from onLocationChanged, which is synchronized, so it needs no further guard.
     */
    private long lastLiveLocationSubmittedAt;
    private TextToSpeech speech;
    /**
     * Stays false until the asynchronous TextToSpeech init callback reports success and US English
     * is usable, so guidance stays silent until then.
     */
    private boolean speechReady;
    /**
     * Built on each start command and reused by guidance notification updates, so the stop action
     * stays on the replacement notification.
     */
    private PendingIntent stopTracking;

    /**
     * Each tracked fix is appended here as one JSON object per line; this service only ever writes
     * to the file.
     */
    public static File pointFile(Context context) {
        return new File(context.getFilesDir(), "throttlerun-points.jsonl");
    }

    /**
     * Holds at most one failed upload payload as a single JSON object; each new failure overwrites
     * it, and a success or a stop deletes it.
     */
    static File liveLocationPendingFile(Context context) {
        return new File(context.getFilesDir(), "throttlerun-live-ride-location-pending.json");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is marked running as soon as the instance exists, before any start command
        // is handled.
        serviceRunning = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        impactMonitor = new RideImpactMonitor(this);
        // The callback may run after onCreate returns, so any guidance cue raised before it runs
        // is neither spoken nor recorded as spoken.
        speech = new TextToSpeech(this, status -> {
            speechReady = status == TextToSpeech.SUCCESS;
            if (speechReady) {
                final int result = speech.setLanguage(Locale.US);
                speechReady = result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED;
            }
        });
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only on API 26 and later; older releases build notifications
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Active ride tracking", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while ThrottleRun records a ride location.");
            manager.createNotificationChannel(channel);
            // Reminder alerts use a separate channel with default importance so that they can
            // alert, while the ongoing tracking notice stays at low importance.
            NotificationChannel reminders = new NotificationChannel(
                REMINDER_CHANNEL, "Ride reminders and required-stop alerts",
                NotificationManager.IMPORTANCE_DEFAULT);
            reminders.setDescription("Fuel, rest, and required-stop alerts during a visible active ride.");
            manager.createNotificationChannel(reminders);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Impact responses are checked first and return early, so they work even while a ride is
        // paused or its state has been cleared.
        if (intent != null && ACTION_CANCEL_IMPACT.equals(intent.getAction())) {
            impactMonitor.cancel("rider_confirmed_ok");
            return START_STICKY;
        }
        if (intent != null && ACTION_ESCALATE_IMPACT.equals(intent.getAction())) {
            impactMonitor.escalate("rider_requested_escalation");
            return START_STICKY;
        }
        // A stop can be refused while the impact monitor blocks it. In that case the service keeps
        // running as sticky, and the monitor has already re-presented its alert.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            final boolean clearRide = intent.getBooleanExtra(EXTRA_CLEAR_RIDE, false);
            final String stopReason = intent.getStringExtra(EXTRA_STOP_REASON);
            final boolean stopped = stopTracking(clearRide, stopReason == null ? "rider" : stopReason);
            if (stopped) {
                stopSelf();
                return START_NOT_STICKY;
            }
            return START_STICKY;
        }
        // A null intent, as when the system restarts a sticky service, falls through and resumes
        // whatever ride UUID is already stored.
        final String rideUuid = intent == null
            ? null
            : intent.getStringExtra(EXTRA_RIDE_UUID);
        final boolean userInitiated = intent != null && intent.getBooleanExtra(EXTRA_USER_INITIATED, false);
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Only a rider-initiated start lifts a pause, so a system restart cannot resume tracking
        // that the rider stopped.
        if (userInitiated) {
            prefs.edit().remove(KEY_USER_PAUSED).remove(KEY_PAUSE_REASON).apply();
        }
        if (rideUuid != null) {
            final String existingUuid = prefs.getString(EXTRA_RIDE_UUID, null);
            SharedPreferences.Editor editor = prefs.edit();
            // A different UUID means a new ride. All progress ledgers, the last position and the
            // guidance state are dropped, and distance restarts at zero before the new settings
            // are written.
            if (!rideUuid.equals(existingUuid)) {
                editor.remove(KEY_FIRED_REMINDERS).remove(KEY_REACHED_REQUIRED_STOPS)
                    .remove(KEY_APPROACHED_REQUIRED_STOPS).remove(KEY_REQUIRED_CLOSEST_DISTANCE)
                    .remove(KEY_LAST_LATITUDE).remove(KEY_LAST_LONGITUDE)
                    .remove(KEY_GUIDANCE_INDEX).remove(KEY_GUIDANCE_CUES)
                    .putLong(EXTRA_DISTANCE_METERS, 0L);
            }
            editor.putString(EXTRA_RIDE_UUID, rideUuid);
            final String plan = intent.getStringExtra(EXTRA_REMINDER_PLAN);
            if (plan != null) {
                editor.putString(EXTRA_REMINDER_PLAN, plan);
            }
            final String guidancePlan = intent.getStringExtra(EXTRA_GUIDANCE_PLAN);
            if (guidancePlan != null) {
                // Guidance progress is kept only while the plan text stays identical; any change
                // restarts the instruction index and clears the set of spoken cues.
                final String previousGuidancePlan = prefs.getString(EXTRA_GUIDANCE_PLAN, "");
                editor.putString(EXTRA_GUIDANCE_PLAN, guidancePlan);
                if (!guidancePlan.equals(previousGuidancePlan)) {
                    editor.remove(KEY_GUIDANCE_INDEX).remove(KEY_GUIDANCE_CUES);
                }
            }
            final String apiBase = intent.getStringExtra(EXTRA_API_BASE);
            if (apiBase != null && !apiBase.isBlank()) {
                // Trailing slashes are stripped so that endpoint building can append "/rides/"
                // directly; a base ending in "/v1//" is stored ending in "/v1".
                editor.putString(EXTRA_API_BASE, apiBase.replaceAll("/+$", ""));
            }
            final String appVersion = intent.getStringExtra(EXTRA_APP_VERSION);
            if (appVersion != null && !appVersion.isBlank()) {
                editor.putString(EXTRA_APP_VERSION, appVersion);
            }
            // hasExtra is checked so that a start intent without this flag keeps the stored
            // setting instead of turning evaluation off.
            if (intent.hasExtra(EXTRA_IMPACT_EVALUATION_ENABLED)) {
                editor.putBoolean(EXTRA_IMPACT_EVALUATION_ENABLED,
                    intent.getBooleanExtra(EXTRA_IMPACT_EVALUATION_ENABLED, false));
            }
            // When the extra is missing, the current time is recorded. An explicit zero or
            // negative value leaves the previously stored start time in place.
            final long startedAtMs = intent.getLongExtra(EXTRA_STARTED_AT_MS, System.currentTimeMillis());
            if (startedAtMs > 0) {
                editor.putLong(EXTRA_STARTED_AT_MS, startedAtMs);
            }
            final double requestedStartingDistance = intent.getDoubleExtra(EXTRA_DISTANCE_METERS, 0.0);
            // Distance only grows within a ride. It takes the larger of the stored and requested
            // totals, and negatives are clamped to zero; a different ride UUID counts as stored 0.
            // Example: stored 12000 and requested 8000.4 keeps 12000; stored 0 and requested
            // 8000.6 gives 8001.
            final long storedDistance = rideUuid.equals(existingUuid) ? prefs.getLong(EXTRA_DISTANCE_METERS, 0L) : 0L;
            editor.putLong(
                EXTRA_DISTANCE_METERS,
                Math.max(storedDistance, Math.round(Math.max(0.0, requestedStartingDistance)))
            );
            editor.apply();
        }
        // With no UUID from either the intent or storage there is no ride to track, so the service
        // ends without entering the foreground.
        if (prefs.getString(EXTRA_RIDE_UUID, null) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // When the ride is paused and the start is not from the rider, such as a sticky restart,
        // the service removes any foreground notice and stops instead of resuming.
        if (prefs.getBoolean(KEY_USER_PAUSED, false) && !userInitiated) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Re-enables uploads that an earlier stop in the same instance turned off.
        liveLocationEnabled = true;
        serviceRunning = true;

        // Request code 0 with FLAG_UPDATE_CURRENT means every open-app tap target here shares one
        // PendingIntent, which is refreshed each time.
        PendingIntent openApp = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The notification's stop button pauses rather than clears, because clear_ride is false.
        // The UUID and progress therefore stay for a later resume by the rider.
        Intent stopIntent = new Intent(this, RideTrackingService.class);
        stopIntent.setAction(ACTION_STOP);
        stopIntent.putExtra(EXTRA_CLEAR_RIDE, false);
        stopIntent.putExtra(EXTRA_STOP_REASON, "notification_action");
        // Its request code differs from the open-app intent's, so the two PendingIntents do not
        // replace each other.
        stopTracking = PendingIntent.getService(
            this,
            NOTIFICATION_ID + 1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("ThrottleRun is recording")
            .setContentText("Location tracking is visible and active for this ride.")
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_pause,
                "Stop tracking",
                stopTracking
            ).build());

        Notification notification = builder.build();
        // From API 29 the location foreground type is declared on entering the foreground; earlier
        // releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Dismisses any notification posted under the id one above the tracking notification, once
        // tracking is active again.
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID + 1);
        // Location updates are requested only after the service is already in the foreground.
        requestUpdates();
        // The enable flag is read from preferences, so a null-intent restart keeps the setting
        // from the last start that carried it.
        impactMonitor.setEnabled(prefs.getBoolean(EXTRA_IMPACT_EVALUATION_ENABLED, false));
        impactMonitor.start();
        return START_STICKY;
    }

    /**
     * Calling removeUpdates first means repeated start commands do not register the listener
     * twice. GPS is asked for a fix every 3 s or 3 m, and the network provider every 5 s or 5 m.
     * Both deliver on the main looper, so onLocationChanged runs on the main thread. If neither
     * provider is enabled, no request is made and no fixes arrive.
     */
    private void requestUpdates() {
        try {
            locationManager.removeUpdates(this);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    3_000,
                    3,
                    this,
                    Looper.getMainLooper()
                );
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5_000,
                    5,
                    this,
                    Looper.getMainLooper()
                );
            }
        } catch (SecurityException error) {
            // A missing location permission pauses the ride with a reason that status readers can
            // show, then ends the service.
            stopTracking(false, "location_permission_unavailable");
            stopSelf();
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_FIX_AT_MS, System.currentTimeMillis()).apply();
        updateDistance(location);
        impactMonitor.onLocation(location);
        evaluateReminders(location);
        evaluateGuidance(location);
        queueLiveLocation(location);
        // Opened in append mode, so points from every start of the service accumulate until
        // something else removes the file.
        try (FileWriter writer = new FileWriter(pointFile(this), true)) {
            JSONObject point = new JSONObject();
            point.put("latitude", location.getLatitude());
            point.put("longitude", location.getLongitude());
            point.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            point.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            point.put("timestamp", location.getTime());
            writer.write(point.toString());
            writer.write("\n");
        } catch (Exception ignored) {
            // Raw point persistence must not interrupt ride motion.
        }
    }

    /**
     * Throttled both by time and by the in-flight flag. A fix skipped because an upload is still
     * running leaves the timestamp unchanged, so the very next fix can try again. A queued fix
     * stamps the time before sending, so a failed upload still waits the full interval.
     */
    private void queueLiveLocation(Location location) {
        final long now = System.currentTimeMillis();
        // For example, with the last submission at 100000 ms, a fix at 112000 ms is 12000 ms later
        // and is skipped, while a fix at 116000 ms is queued.
        if (!liveLocationEnabled || now - lastLiveLocationSubmittedAt < LIVE_LOCATION_INTERVAL_MS) {
            return;
        }
        if (!liveLocationSending.compareAndSet(false, true)) {
            return;
        }
        lastLiveLocationSubmittedAt = now;
        // The payload is built on the calling thread, so the task captures fixed values rather
        // than the live Location object.
        final JSONObject payload = liveLocationPayload(location);
        liveLocationNetwork.execute(() -> {
            try {
                // The enabled flag is checked before each network step because a stop may arrive
                // while the task waits in the queue or between the two requests.
                if (!liveLocationEnabled) {
                    return;
                }
                // A saved payload is sent before the current one. If that send fails, the
                // exception skips the current send, and the current payload then replaces it in
                // the pending file.
                submitPendingLiveLocation();
                if (!liveLocationEnabled) {
                    return;
                }
                submitLiveLocation(payload);
                // This is reached only when both sends succeeded, so the pending copy is no longer
                // needed.
                final File pendingFile = liveLocationPendingFile(this);
                if (pendingFile.exists()) {
                    pendingFile.delete();
                }
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_UPLOAD_AT_MS, System.currentTimeMillis())
                    .putInt(KEY_LIVE_LOCATION_FAILURES, 0)
                    .apply();
            } catch (Exception ignored) {
                // Failures after a stop are neither saved nor counted, so a stopped ride leaves no
                // pending payload behind.
                if (liveLocationEnabled) {
                    savePendingLiveLocation(payload);
                    final SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
                    // Counts consecutive failures up to a cap of 99; a successful upload resets
                    // the count to 0.
                    final int failures = Math.min(99, preferences.getInt(KEY_LIVE_LOCATION_FAILURES, 0) + 1);
                    preferences.edit().putInt(KEY_LIVE_LOCATION_FAILURES, failures).apply();
                }
            } finally {
                liveLocationSending.set(false);
            }
        });
    }

    /**
     * Field names follow the request body the server expects. Unknown accuracy becomes 0.0, a
     * negative speed becomes 0.0, and a missing fix time falls back to the device clock.
     */
    private JSONObject liveLocationPayload(Location location) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("latitude", location.getLatitude());
            payload.put("longitude", location.getLongitude());
            payload.put("accuracy_meters", location.hasAccuracy() ? location.getAccuracy() : 0.0);
            payload.put("speed_mps", location.hasSpeed() ? Math.max(0.0, location.getSpeed()) : 0.0);
            payload.put("observed_at", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
            payload.put("location_consent_confirmed", true);
            // A random id is generated per payload and reused as the Idempotency-Key, so a pending
            // payload resent later carries the same key as its first attempt.
            payload.put("device_request_id", UUID.randomUUID().toString());
        } catch (Exception ignored) {
            // Fields after a rejected value are left out rather than interrupting tracking.
        }
        return payload;
    }

    /**
     * Lines are joined without separators, which matches savePendingLiveLocation writing one JSON
     * string. An empty file sends nothing; malformed text throws and is treated as a failed
     * upload.
     */
    private void submitPendingLiveLocation() throws Exception {
        final File pendingFile = liveLocationPendingFile(this);
        if (!pendingFile.exists()) {
            return;
        }
        final StringBuilder contents = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(pendingFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                contents.append(line);
            }
        }
        if (contents.length() > 0) {
            submitLiveLocation(new JSONObject(contents.toString()));
        }
    }

    private void savePendingLiveLocation(JSONObject payload) {
        // Append is false, so the file is overwritten and only the most recent failed payload is
        // kept.
        try (FileWriter writer = new FileWriter(liveLocationPendingFile(this), false)) {
            writer.write(payload.toString());
        } catch (Exception ignored) {
            // The next failed update can still replace this one.
        }
    }

    /**
     * Configuration is read from preferences at send time, so the request follows whatever ride is
     * stored when it runs. A missing ride UUID, API base or device record throws, and the caller
     * counts that as a failure. The endpoint is the base plus "/rides/", the UUID, and
     * "/location?app_version=" followed by the URL-encoded version.
     */
    private void submitLiveLocation(JSONObject payload) throws Exception {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final String rideUuid = prefs.getString(EXTRA_RIDE_UUID, "");
        final String apiBase = prefs.getString(EXTRA_API_BASE, "");
        final String appVersion = prefs.getString(EXTRA_APP_VERSION, "");
        if (rideUuid.isBlank() || apiBase.isBlank()) {
            throw new IllegalStateException("Live Ride configuration is missing");
        }
        final String deviceJson = RideSecureStorage.get(this, DEVICE_RECORD_KEY);
        if (deviceJson == null || deviceJson.isBlank()) {
            throw new IllegalStateException("Paired device credentials are missing");
        }
        final JSONObject device = new JSONObject(deviceJson);
        final String endpoint = apiBase + "/rides/" + rideUuid + "/location?app_version="
            + URLEncoder.encode(appVersion == null ? "" : appVersion, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-TCR-Device-Id", device.optString("device_uuid", ""));
        connection.setRequestProperty("X-TCR-Device-Token", device.optString("device_token", ""));
        connection.setRequestProperty("X-TCR-App-Version", appVersion == null ? "" : appVersion);
        // Uses the payload's own request id when present, so the server can recognise a retried
        // payload.
        connection.setRequestProperty("Idempotency-Key", payload.optString("device_request_id", UUID.randomUUID().toString()));
        final int status;
        try {
            // The response code is read inside the try, so the connection is disconnected both on
            // success and on an exception.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        // Any status outside 200 to 299 counts as a failure, including redirects and server
        // errors.
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Live Ride location update failed: " + status);
        }
    }

    private String distancePhrase(double meters) {
        // At 1609 m and above the distance is given in miles to one decimal; for example, 3218.7 m
        // gives "in 2.0 miles".
        if (meters >= 1_609.0) {
            return String.format(Locale.US, "in %.1f miles", meters / 1_609.344);
        }
        if (meters >= 300) {
            // This band runs from 300 m to 1608 m and is rounded to tenths.
            // Example: 500 m is 0.31 miles, which rounds to "in 0.3 miles".
            return "in " + Math.round((meters / 1_609.344) * 10.0) / 10.0 + " miles";
        }
        // Below 300 m the distance is given in feet, rounded to the nearest 50 with a floor of
        // 100. For example, 80 m is 262.5 ft, which rounds to 250 and gives "in 250 feet". 20 m is
        // 65.6 ft, which rounds to 50 and is raised to "in 100 feet".
        final long feet = Math.max(100L, Math.round((meters * 3.28084) / 50.0) * 50L);
        return "in " + feet + " feet";
    }

    /**
     * Each cue key is spoken at most once, because it is added to the persisted set only after
     * speaking. When speech is not ready nothing is recorded, so a later fix in the same band can
     * still speak it. QUEUE_ADD lets a cue play after any phrase still being spoken, and the key
     * doubles as the utterance id.
     */
    private void speakGuidance(String key, String phrase, Set<String> cues, SharedPreferences prefs) {
        if (!speechReady || speech == null || cues.contains(key)) {
            return;
        }
        speech.speak(phrase, TextToSpeech.QUEUE_ADD, null, key);
        cues.add(key);
        storeKeys(prefs, KEY_GUIDANCE_CUES, cues);
    }

    /**
     * Replaces the foreground notification under the same id, using the current distance and
     * instruction as its title. It keeps the stop action by reusing the stored stop PendingIntent.
     */
    private void updateTrackingNotification(String instruction, double distanceMeters) {
        try {
            PendingIntent openApp = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
            builder.setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(distancePhrase(distanceMeters) + ", " + instruction)
                .setContentText("ThrottleRun voice guidance is active.")
                .setOngoing(true)
                .setContentIntent(openApp)
                .addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_pause,
                    "Stop tracking",
                    stopTracking
                ).build());
            // The navigation category exists from API 28, so it is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setCategory(Notification.CATEGORY_NAVIGATION);
            }
            Notification notification = builder.build();
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
        } catch (Exception ignored) {
            // Foreground-service updates must never interrupt location delivery.
        }
    }

    /**
     * Walks the instruction list starting from the stored index, skipping entries that lack
     * coordinates. Within 45 m of an instruction, the "now" cue is spoken, the index is stored
     * past that instruction, and the loop moves on to the next one in the same fix. Otherwise at
     * most one distance-band cue is spoken and the loop stops.
     */
    private void evaluateGuidance(Location location) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final JSONObject plan;
        try {
            // A missing plan reads as "{}", whose voice_enabled is false, and unparseable text
            // also turns guidance off for this fix.
            plan = new JSONObject(prefs.getString(EXTRA_GUIDANCE_PLAN, "{}"));
        } catch (Exception ignored) {
            return;
        }
        if (!plan.optBoolean("voice_enabled", false)) {
            return;
        }
        final JSONArray instructions = plan.optJSONArray("instructions");
        if (instructions == null || instructions.length() == 0) {
            return;
        }
        // A negative stored index is raised to 0.
        int index = Math.max(0, prefs.getInt(KEY_GUIDANCE_INDEX, 0));
        final Set<String> cues = storedKeys(prefs, KEY_GUIDANCE_CUES);
        while (index < instructions.length()) {
            final JSONObject instruction = instructions.optJSONObject(index);
            // Skipped entries advance only the local index. The index is stored only when a "now"
            // cue is passed, so skipped entries are simply skipped again on later fixes.
            if (instruction == null
                || !instruction.has("latitude")
                || !instruction.has("longitude")) {
                index += 1;
                continue;
            }
            final float[] result = new float[1];
            Location.distanceBetween(
                location.getLatitude(),
                location.getLongitude(),
                instruction.optDouble("latitude"),
                instruction.optDouble("longitude"),
                result
            );
            final double remaining = Math.max(0.0, result[0]);
            final String text = instruction.optString("instruction", "Continue").trim();
            // Without a key, the 1-based position is used, so cue keys stay distinct within a
            // plan.
            final String eventKey = instruction.optString("key", String.valueOf(index + 1));
            // Each instruction visited in this fix overwrites the notification, so it ends up
            // showing the one the loop stops at.
            updateTrackingNotification(text, remaining);
            // The index advances here even when speech is unavailable, so guidance never waits on
            // a cue that could not be played.
            if (remaining <= 45.0) {
                speakGuidance(eventKey + ":now", "Now, " + text, cues, prefs);
                prefs.edit().putInt(KEY_GUIDANCE_INDEX, index + 1).apply();
                index += 1;
                continue;
            }
            // The bands are 90 m for "close", 320 m for "near" and 1050 m for "far", with silence
            // beyond that. For example, 200 m from an instruction keyed "3" speaks "in 650 feet,
            // ..." once under "3:near"; at 60 m, "3:close" would be spoken next.
            if (remaining <= 90.0) {
                speakGuidance(eventKey + ":close", distancePhrase(remaining) + ", " + text, cues, prefs);
            } else if (remaining <= 320.0) {
                speakGuidance(eventKey + ":near", distancePhrase(remaining) + ", " + text, cues, prefs);
            } else if (remaining <= 1_050.0) {
                speakGuidance(eventKey + ":far", distancePhrase(remaining) + ", " + text, cues, prefs);
            }
            break;
        }
        // Once the last instruction is passed, the arrival phrase is spoken once under its own cue
        // key, and later fixes find that key already recorded.
        if (index >= instructions.length()) {
            speakGuidance("route:arrived", "You have reached the end of the planned route.", cues, prefs);
        }
    }

    /**
     * SharedPreferences has no double type, so the last position is stored as raw long bits and
     * defaults to the bits of NaN. The first fix of a ride therefore has no finite previous point,
     * adds nothing, and only records its position.
     */
    private void updateDistance(Location location) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final double previousLatitude = Double.longBitsToDouble(prefs.getLong(
            KEY_LAST_LATITUDE,
            Double.doubleToLongBits(Double.NaN)
        ));
        final double previousLongitude = Double.longBitsToDouble(prefs.getLong(
            KEY_LAST_LONGITUDE,
            Double.doubleToLongBits(Double.NaN)
        ));
        long distanceMeters = prefs.getLong(EXTRA_DISTANCE_METERS, 0L);
        if (Double.isFinite(previousLatitude) && Double.isFinite(previousLongitude)) {
            final float[] result = new float[1];
            Location.distanceBetween(
                previousLatitude,
                previousLongitude,
                location.getLatitude(),
                location.getLongitude(),
                result
            );
            final float segmentMeters = result[0];
            // A segment over 5000 m, or a fix whose accuracy is worse than 200 m, is not added.
            // The position is still replaced below, so the next segment is measured from this fix.
            // For example, a 12.6 m step with 8 m accuracy adds 13 m.
            if (segmentMeters >= 0f && segmentMeters <= 5_000f
                && (!location.hasAccuracy() || location.getAccuracy() <= 200f)) {
                distanceMeters += Math.round(result[0]);
            }
        }
        prefs.edit()
            .putLong(KEY_LAST_LATITUDE, Double.doubleToLongBits(location.getLatitude()))
            .putLong(KEY_LAST_LONGITUDE, Double.doubleToLongBits(location.getLongitude()))
            .putLong(EXTRA_DISTANCE_METERS, distanceMeters)
            .apply();
    }

    /**
     * Reads a JSON array of strings into a set and drops blank entries; unparseable text yields an
     * empty set.
     */
    private Set<String> storedKeys(SharedPreferences preferences, String name) {
        final Set<String> keys = new HashSet<>();
        try {
            final JSONArray stored = new JSONArray(preferences.getString(name, "[]"));
            for (int index = 0; index < stored.length(); index += 1) {
                final String key = stored.optString(index, "");
                if (!key.isBlank()) {
                    keys.add(key);
                }
            }
        } catch (Exception ignored) {
            // A corrupt local reminder ledger must not stop the live ride.
        }
        return keys;
    }

    /**
     * Writes the whole set back as a JSON array, replacing the stored value; the set is a HashSet,
     * so the stored order carries no meaning.
     */
    private void storeKeys(SharedPreferences preferences, String name, Set<String> keys) {
        final JSONArray stored = new JSONArray();
        for (String key : keys) {
            stored.put(key);
        }
        preferences.edit().putString(name, stored.toString()).apply();
    }

    /**
     * Checks the reminder plan against the current fix. Entries of kind required_stop track
     * reached, approached and closest-distance state and can raise one missed alert. Every other
     * entry is a ride-window reminder that fires once, on distance, elapsed time or proximity. The
     * ledgers are loaded once, edited in memory, and written back only when something changed.
     */
    private void evaluateReminders(Location location) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final JSONArray plan;
        try {
            plan = new JSONArray(prefs.getString(EXTRA_REMINDER_PLAN, "[]"));
        } catch (Exception ignored) {
            return;
        }
        if (plan.length() == 0) {
            return;
        }
        final Set<String> fired = storedKeys(prefs, KEY_FIRED_REMINDERS);
        final Set<String> reached = storedKeys(prefs, KEY_REACHED_REQUIRED_STOPS);
        final Set<String> approached = storedKeys(prefs, KEY_APPROACHED_REQUIRED_STOPS);
        JSONObject closestDistances;
        try {
            closestDistances = new JSONObject(prefs.getString(KEY_REQUIRED_CLOSEST_DISTANCE, "{}"));
        } catch (Exception ignored) {
            closestDistances = new JSONObject();
        }
        boolean changed = false;
        boolean stopStateChanged = false;
        final long distanceMeters = prefs.getLong(EXTRA_DISTANCE_METERS, 0L);
        // Without a stored start time the elapsed time is 0, so time-based triggers wait until a
        // start time exists.
        final long startedAt = prefs.getLong(EXTRA_STARTED_AT_MS, System.currentTimeMillis());
        final long elapsedSeconds = Math.max(0L, (System.currentTimeMillis() - startedAt) / 1_000L);
        for (int index = 0; index < plan.length(); index += 1) {
            final JSONObject reminder = plan.optJSONObject(index);
            if (reminder == null) {
                continue;
            }
            final String key = reminder.optString("key", "");
            if (key.isBlank()) {
                continue;
            }
            // An entry without a kind defaults to ride_window.
            if ("required_stop".equals(reminder.optString("kind", "ride_window"))) {
                // A reached stop is never evaluated again during this ride.
                if (reached.contains(key) || (!reminder.has("latitude") || !reminder.has("longitude"))) {
                    continue;
                }
                final float[] result = new float[1];
                Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    reminder.optDouble("latitude"),
                    reminder.optDouble("longitude"),
                    result
                );
                final double stopDistance = Math.max(0.0, result[0]);
                // Plan values are floored: the required radius to at least 25 m, the miss grace to
                // at least 100 m and the approach radius to at least 2500 m. Their defaults are
                // 150, 800 and 2500.
                final double requiredRadius = Math.max(25.0, reminder.optDouble("required_radius_meters", 150.0));
                final double missedGrace = Math.max(100.0, reminder.optDouble("missed_grace_meters", 800.0));
                final double approachRadius = Math.max(2_500.0, reminder.optDouble("approach_radius_meters", 2_500.0));
                // The closest distance seen so far for this stop is infinite when none has been
                // recorded. It is updated before the miss test, so a fix that sets a new minimum
                // cannot also count as passing the stop.
                double closestDistance = closestDistances.optDouble(key, Double.POSITIVE_INFINITY);
                if (stopDistance < closestDistance) {
                    closestDistance = stopDistance;
                    try {
                        closestDistances.put(key, stopDistance);
                    } catch (Exception ignored) {
                        // A failed numeric ledger must not break rider guidance.
                    }
                    stopStateChanged = true;
                }
                // A fix counts only when its accuracy is unknown or no worse than the larger of
                // 100 m and the required radius.
                final boolean accurateEnough = !location.hasAccuracy()
                    || location.getAccuracy() <= Math.max(100f, (float) requiredRadius);
                // Inside the radius the stop is reached, and its key is never shown as missed
                // afterwards.
                if (accurateEnough && stopDistance <= requiredRadius) {
                    reached.add(key);
                    stopStateChanged = true;
                    continue;
                }
                if (accurateEnough && stopDistance <= approachRadius) {
                    if (approached.add(key)) {
                        stopStateChanged = true;
                    }
                }
                // A miss needs all of the following: the stop was approached, a positive
                // miss_after_distance_meters has been ridden, and the rider is now both far from
                // the stop and clearly farther than at the closest point. With the defaults and a
                // closest distance of 200 m, the far limit is max(950, 500) = 950 m and the pass
                // window is 266.7 m, so any fix at 950 m or more qualifies.
                final double missAfter = reminder.optDouble("miss_after_distance_meters", 0.0);
                final double meaningfulPassWindow = Math.max(150.0, missedGrace / 3.0);
                final boolean passedByEnough = stopDistance >= Math.max(requiredRadius + missedGrace, 500.0)
                    && stopDistance >= closestDistance + meaningfulPassWindow;
                final boolean crossedAfterApproach = approached.contains(key)
                    && missAfter > 0.0
                    && distanceMeters >= missAfter
                    && passedByEnough;
                if (crossedAfterApproach) {
                    // The missed alert is raised at most once per stop; it shares the fired set
                    // with ride-window keys.
                    if (fired.contains(key)) {
                        continue;
                    }
                    showReminder(
                        key,
                        "missed_required_stop",
                        reminder.optString("title", "Required stop may have been missed"),
                        reminder.optString("body", "Pull over safely to review the required stop.")
                    );
                    fired.add(key);
                    changed = true;
                }
                continue;
            }
            if (fired.contains(key)) {
                continue;
            }
            // Any of three conditions fires the reminder: a positive distance threshold is
            // reached, a positive elapsed threshold is reached, or the rider is within the lead of
            // the coordinates. For example, trigger_distance_meters of 80000 fires at a stored
            // distance of 80012. The lead is at least 100 m.
            final double triggerDistance = reminder.optDouble("trigger_distance_meters", 0.0);
            final long triggerElapsed = reminder.optLong("trigger_elapsed_seconds", 0L);
            boolean trigger = triggerDistance > 0 && distanceMeters >= triggerDistance;
            if (triggerElapsed > 0 && elapsedSeconds >= triggerElapsed) {
                trigger = true;
            }
            if (reminder.has("latitude") && reminder.has("longitude")) {
                final float[] result = new float[1];
                Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    reminder.optDouble("latitude"),
                    reminder.optDouble("longitude"),
                    result
                );
                final double lead = Math.max(100.0, reminder.optDouble("lead_meters", 0.0));
                if (result[0] <= lead) {
                    trigger = true;
                }
            }
            if (trigger) {
                showReminder(
                    key,
                    "ride_window",
                    reminder.optString("title", "Ride reminder"),
                    reminder.optString("body", "A planned ride window is approaching.")
                );
                fired.add(key);
                changed = true;
            }
        }
        // Only ledgers that changed are written, so a fix with no change makes no preference
        // writes.
        if (changed) {
            storeKeys(prefs, KEY_FIRED_REMINDERS, fired);
        }
        if (stopStateChanged) {
            storeKeys(prefs, KEY_REACHED_REQUIRED_STOPS, reached);
            storeKeys(prefs, KEY_APPROACHED_REQUIRED_STOPS, approached);
            prefs.edit().putString(KEY_REQUIRED_CLOSEST_DISTANCE, closestDistances.toString()).apply();
        }
    }

    /**
     * The request code is the key's hash modulo 1000 made non-negative, plus 8500, so it lies
     * between 8500 and 9499. It serves as both the PendingIntent request code and the notification
     * id, so re-posting the same key replaces its earlier alert. The extras tell MainActivity
     * which alert was tapped.
     */
    private void showReminder(String key, String kind, String title, String body) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notification_kind", kind);
            intent.putExtra("notification_key", key);
            final int requestCode = Math.abs(key.hashCode() % 1_000) + 8500;
            PendingIntent page = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, REMINDER_CHANNEL)
                : new Notification.Builder(this);
            builder.setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(page);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setCategory(Notification.CATEGORY_NAVIGATION);
            }
            getSystemService(NotificationManager.class)
                .notify(requestCode, builder.build());
        } catch (SecurityException ignored) {
            // Posting may be refused; the reminder is still recorded as fired.
        }
    }

    /**
     * When the impact monitor blocks the stop, this returns false without changing anything, after
     * the monitor re-presents its alert. Otherwise location updates and uploads end, the pending
     * payload is deleted, and the monitor finishes the ride. Clearing removes every ride key. Not
     * clearing keeps the progress and marks a pause that only a rider-initiated start lifts.
     */
    private boolean stopTracking(boolean clearRide, String reason) {
        if (impactMonitor.blocksRideStop()) {
            impactMonitor.presentPendingAlert();
            return false;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        liveLocationEnabled = false;
        serviceRunning = false;
        final File pendingFile = liveLocationPendingFile(this);
        if (pendingFile.exists()) {
            pendingFile.delete();
        }
        impactMonitor.finishRide();
        final SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        if (clearRide) {
            editor.remove(EXTRA_RIDE_UUID)
                .remove(EXTRA_REMINDER_PLAN)
                .remove(EXTRA_STARTED_AT_MS)
                .remove(EXTRA_DISTANCE_METERS)
                .remove(KEY_FIRED_REMINDERS)
                .remove(KEY_REACHED_REQUIRED_STOPS)
                .remove(KEY_APPROACHED_REQUIRED_STOPS)
                .remove(KEY_REQUIRED_CLOSEST_DISTANCE)
                .remove(KEY_LAST_LATITUDE)
                .remove(KEY_LAST_LONGITUDE)
                .remove(EXTRA_GUIDANCE_PLAN)
                .remove(KEY_GUIDANCE_INDEX)
                .remove(KEY_GUIDANCE_CUES)
                .remove(EXTRA_API_BASE)
                .remove(EXTRA_APP_VERSION)
                .remove(EXTRA_IMPACT_EVALUATION_ENABLED)
                .remove(KEY_LAST_FIX_AT_MS)
                .remove(KEY_LAST_UPLOAD_AT_MS)
                .remove(KEY_LIVE_LOCATION_FAILURES)
                .remove(KEY_USER_PAUSED)
                .remove(KEY_PAUSE_REASON);
        } else {
            editor.putBoolean(KEY_USER_PAUSED, true)
                .putString(KEY_PAUSE_REASON, reason == null ? "rider" : reason);
        }
        editor.apply();
        // Leaves the foreground here and returns true; the caller decides whether to call
        // stopSelf.
        stopForeground(STOP_FOREGROUND_REMOVE);
        return true;
    }

    @Override
    public void onDestroy() {
        // This cleanup repeats parts of stopTracking because the service can be destroyed without
        // a stop command. shutdownNow interrupts an upload in progress and drops any queued ones.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        liveLocationEnabled = false;
        serviceRunning = false;
        liveLocationNetwork.shutdownNow();
        if (impactMonitor != null) {
            impactMonitor.destroy();
        }
        // speech is set to null so that speakGuidance ignores any later call.
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
        super.onDestroy();
    }

    /**
     * Reports the static flag, which is true from creation and on each start until a stop or
     * destruction.
     */
    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }
}
