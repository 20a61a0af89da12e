/*
 * Runs a foreground service that, while enabled, listens for GPS and network location fixes and
 * posts accepted fixes as JSON to an event presence endpoint, along with battery, connectivity and
 * route-state data. The start intent supplies the configuration, which is saved in shared
 * preferences, so a sticky restart with a null intent resumes from the saved values; the enabled
 * flag in those preferences gates every path. Location callbacks arrive on the main looper, are
 * throttled to one send per 15 seconds and hand network work to a single-thread executor, with an
 * atomic flag keeping location sends from overlapping. A failed send is written to a pending file
 * and retried before the next one; stopping queues a final sharing-disabled payload while the flag
 * is still on, then clears the flag and removes the notification.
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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventPresenceService extends Service implements LocationListener {
    public static final String ACTION_START = "tech.velsavex.throttlerun.START_EVENT_PRESENCE";
    public static final String ACTION_STOP = "tech.velsavex.throttlerun.STOP_EVENT_PRESENCE";
    /**
     * The extra names double as the preference keys under which onStartCommand stores each value,
     * so submit and routeState read them back through the same constants.
     */
    public static final String EXTRA_EVENT_UUID = "event_uuid";
    public static final String EXTRA_EVENT_TITLE = "event_title";
    public static final String EXTRA_API_BASE = "api_base";
    public static final String EXTRA_APP_VERSION = "app_version";
    public static final String EXTRA_ENDS_AT_MS = "ends_at_ms";
    public static final String EXTRA_ROUTE_COORDINATES = "route_coordinates";
    public static final String KEY_ENABLED = "enabled";

    /**
     * PREFS names the shared preferences file and CHANNEL names the notification channel; they
     * share a string but live in separate namespaces.
     */
    private static final String PREFS = "throttlerun_event_presence";
    private static final String CHANNEL = "throttlerun_event_presence";
    /**
     * Also used as the request code of the open-app PendingIntent, with NOTIFICATION_ID + 1 for
     * the stop action, so the two pending intents stay distinct.
     */
    private static final int NOTIFICATION_ID = 8461;
    private static final String DEVICE_RECORD_KEY = "throttlerun_device_v1";
    /**
     * Serves both as the minimum time for location requests and as the submission throttle in
     * onLocationChanged.
     */
    private static final long UPDATE_INTERVAL_MS = 15_000L;

    /**
     * A single thread runs submissions in queue order, including the final payload queued by
     * stopPresence.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Set before a location send is queued and cleared in that task's finally block, so a new fix
     * is dropped while a send is running.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private LocationManager locationManager;
    /**
     * Starts at 0, so the first fix always passes the 15-second throttle.
     */
    private long lastSubmittedAt;
    /**
     * Zero means the rider is not currently in a slow stretch; otherwise it is the time the
     * current stretch under 3 km/h began.
     */
    private long stoppedSinceMs;

    /**
     * Holds at most one payload, because savePending truncates the file on each write.
     */
    static File pendingFile(Context context) {
        return new File(context.getFilesDir(), "throttlerun-event-presence-pending.json");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Notification channels exist only on Android O and later; low importance keeps the
        // ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "Live ride location sharing",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Visible while you choose to share your location with a ride event.");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request is handled before any configuration check and asks for a final
        // sharing-disabled payload.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPresence(true);
            return START_NOT_STICKY;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A start request needs a non-blank event UUID and API base; without them the service
        // stops and the saved state is left untouched.
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            String eventUuid = intent.getStringExtra(EXTRA_EVENT_UUID);
            String apiBase = intent.getStringExtra(EXTRA_API_BASE);
            if (eventUuid == null || eventUuid.isBlank() || apiBase == null || apiBase.isBlank()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Trailing slashes are stripped so submit's "/events/" join stays single-slashed, for
            // example "api/v1//" becomes "api/v1". A missing end time is stored as 0, meaning no
            // deadline.
            prefs.edit()
                    .putBoolean(KEY_ENABLED, true)
                    .putString(EXTRA_EVENT_UUID, eventUuid)
                    .putString(EXTRA_EVENT_TITLE, intent.getStringExtra(EXTRA_EVENT_TITLE))
                    .putString(EXTRA_API_BASE, apiBase.replaceAll("/+$", ""))
                    .putString(EXTRA_APP_VERSION, intent.getStringExtra(EXTRA_APP_VERSION))
                    .putLong(EXTRA_ENDS_AT_MS, intent.getLongExtra(EXTRA_ENDS_AT_MS, 0))
                    .putString(EXTRA_ROUTE_COORDINATES, intent.getStringExtra(EXTRA_ROUTE_COORDINATES))
                    .apply();
        }

        // Also reached with a null intent after a sticky restart, where only the saved flag
        // decides whether sharing resumes.
        if (!prefs.getBoolean(KEY_ENABLED, false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        long endsAtMs = prefs.getLong(EXTRA_ENDS_AT_MS, 0);
        // With endsAtMs = 0 the deadline check is skipped; otherwise a start at or past the end
        // time stops sharing immediately.
        if (endsAtMs > 0 && System.currentTimeMillis() >= endsAtMs) {
            stopPresence(true);
            return START_NOT_STICKY;
        }

        // notification() also falls back to "ride event" when the stored title is null or blank.
        Notification notification = notification(prefs.getString(EXTRA_EVENT_TITLE, "Ride event"));
        // On Android Q and later the foreground service is declared with the location type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Runs after startForeground on every start command, re-registering the location listener
        // each time.
        requestUpdates();
        // Sticky, so the system may restart the service with a null intent and rely on the
        // preferences saved above.
        return START_STICKY;
    }

    private Notification notification(String title) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification brings MainActivity forward; FLAG_UPDATE_CURRENT refreshes an
        // existing pending intent with this request code.
        PendingIntent opened = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The stop action routes back into onStartCommand as ACTION_STOP.
        Intent stop = new Intent(this, EventPresenceService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(
                this,
                NOTIFICATION_ID + 1,
                stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The channel constructor is needed from Android O on; older versions use the channel-less
        // builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Sharing with " + (title == null || title.isBlank() ? "ride event" : title))
                .setContentText("Location sharing is visible, optional, and can be stopped here.")
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(opened)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Stop sharing",
                        stopIntent
                ).build())
                .build();
    }

    private void requestUpdates() {
        try {
            // Clears every earlier registration of this listener so repeated start commands do not
            // stack requests.
            locationManager.removeUpdates(this);
            // Both providers can feed the same listener (GPS with a 10 m minimum move, network
            // with 20 m); the throttle in onLocationChanged keeps the combined rate down. If
            // neither provider is enabled, nothing is registered and the service stays in the
            // foreground without fixes.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        UPDATE_INTERVAL_MS,
                        10,
                        this,
                        Looper.getMainLooper()
                );
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        UPDATE_INTERVAL_MS,
                        20,
                        this,
                        Looper.getMainLooper()
                );
            }
        } catch (SecurityException ignored) {
            // A SecurityException from a missing location permission stops sharing without a final
            // payload.
            stopPresence(false);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The deadline is checked on each fix too, because a running service can outlive the
        // event's end time.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long endsAtMs = prefs.getLong(EXTRA_ENDS_AT_MS, 0);
        if (endsAtMs > 0 && System.currentTimeMillis() >= endsAtMs) {
            stopPresence(true);
            return;
        }
        long now = System.currentTimeMillis();
        // For example, a fix 10,000 ms after the last send is dropped because 10,000 < 15,000.
        // compareAndSet only runs once the time check passes, so throttled fixes never touch the
        // flag, and lastSubmittedAt advances only when both checks pass.
        if (now - lastSubmittedAt < UPDATE_INTERVAL_MS || !sending.compareAndSet(false, true)) return;
        lastSubmittedAt = now;
        // Built on the main thread before handoff, so its device_request_id is fixed and a saved
        // copy keeps the same idempotency key when resent.
        JSONObject payload = locationPayload(location, true);
        network.execute(() -> {
            try {
                // The pending payload goes first; if it throws, the current payload is not sent
                // and overwrites the pending file instead.
                submitPending();
                submit(payload);
                // The pending file is deleted only after both sends succeed.
                File file = pendingFile(this);
                if (file.exists()) file.delete();
            } catch (Exception ignored) {
                savePending(payload);
            } finally {
                sending.set(false);
            }
        });
    }

    /**
     * A null location gives a payload with no coordinates or speed, as used for the final stop
     * message; an exception part way through returns whatever fields were already set.
     */
    private JSONObject locationPayload(Location location, boolean sharingEnabled) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("sharing_enabled", sharingEnabled);
            if (location != null) {
                payload.put("latitude", location.getLatitude());
                payload.put("longitude", location.getLongitude());
                payload.put("accuracy_meters", location.hasAccuracy() ? location.getAccuracy() : 0);
                // Speed is converted from m/s to km/h, for example 5 m/s gives 18 km/h; a missing
                // accuracy or speed is sent as 0.
                payload.put("speed_kph", location.hasSpeed() ? Math.max(0, location.getSpeed() * 3.6) : 0);
                if (location.hasBearing()) payload.put("heading_degrees", location.getBearing());
            }
            BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
            int battery = batteryManager == null
                    ? -1
                    : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Negative readings, including the -1 used when there is no battery service, leave
            // battery_percent out.
            if (battery >= 0) payload.put("battery_percent", battery);
            payload.put("connectivity_status", connectivityStatus());
            payload.put("route_state", routeState(location));
            // A fresh UUID per payload, which submit sends as the Idempotency-Key header.
            payload.put("device_request_id", UUID.randomUUID().toString());
        } catch (Exception ignored) {
        }
        return payload;
    }

    private String routeState(Location location) {
        // The null-location stop payload returns here without touching the slow-stretch timer.
        if (location == null) return "unknown";
        double speedKph = location.hasSpeed() ? Math.max(0, location.getSpeed() * 3.6) : 0;
        long now = System.currentTimeMillis();
        // Under 3 km/h for 120 s counts as stopped, for example a first slow fix at t = 0 and
        // another at t = 130 s. The timer only advances on fixes that pass the throttle, and a
        // slow fix before 120 s falls through to the route check.
        if (speedKph < 3) {
            if (stoppedSinceMs == 0) stoppedSinceMs = now;
            if (now - stoppedSinceMs >= 120_000) return "stopped";
        } else {
            stoppedSinceMs = 0;
        }
        String routeJson = getSharedPreferences(PREFS, MODE_PRIVATE).getString(EXTRA_ROUTE_COORDINATES, "[]");
        try {
            JSONArray route = new JSONArray(routeJson == null ? "[]" : routeJson);
            // An empty route yields "unknown"; if every point is malformed, minDistance stays
            // infinite and the result is "off_route".
            if (route.length() == 0) return "unknown";
            double minDistance = Double.POSITIVE_INFINITY;
            // Route points are stored as [longitude, latitude]
            for (int index = 0; index < route.length(); index++) {
                JSONArray point = route.optJSONArray(index);
                if (point == null || point.length() < 2) continue;
                // Index 1 is passed as latitude and index 0 as longitude to match the stored point
                // order.
                minDistance = Math.min(minDistance, distanceMeters(
                        location.getLatitude(),
                        location.getLongitude(),
                        point.optDouble(1),
                        point.optDouble(0)
                ));
            }
            double accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
            // The tolerance grows with poor accuracy: 150 m accuracy gives max(200, 300) = 300 m,
            // while 60 m accuracy keeps the 200 m floor.
            double routeTolerance = Math.max(200, accuracy * 2);
            return minDistance > routeTolerance ? "off_route" : "on_route";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Haversine great-circle distance on a sphere of mean Earth radius in metres; for example,
     * 0.001 degrees of latitude comes to about 111 m.
     */
    private double distanceMeters(double startLat, double startLng, double endLat, double endLng) {
        double earthRadius = 6_371_000;
        double latDistance = Math.toRadians(endLat - startLat);
        double lngDistance = Math.toRadians(endLng - startLng);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat))
                * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);
        return earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String connectivityStatus() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) return "unknown";
            // No active network yields null capabilities and "offline"; a network with no
            // validated internet access reports "degraded".
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) return "offline";
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ? "online"
                    : "degraded";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Exceptions from reading or sending propagate, so the caller skips the current send and saves
     * the current payload instead.
     */
    private void submitPending() throws Exception {
        File file = pendingFile(this);
        if (!file.exists()) return;
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        // Lines are joined without separators, which is enough because savePending writes one JSON
        // line; an empty file sends nothing.
        if (builder.length() > 0) submit(new JSONObject(builder.toString()));
    }

    private void savePending(JSONObject payload) {
        // false opens the file in truncate mode, replacing any earlier pending payload.
        try (FileWriter writer = new FileWriter(pendingFile(this), false)) {
            writer.write(payload.toString());
        } catch (Exception ignored) {
        }
    }

    private void submit(JSONObject payload) throws Exception {
        // Configuration is re-read from preferences on every send, so a later start command
        // retargets queued and retried payloads.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String eventUuid = prefs.getString(EXTRA_EVENT_UUID, "");
        String apiBase = prefs.getString(EXTRA_API_BASE, "");
        String appVersion = prefs.getString(EXTRA_APP_VERSION, "");
        if (eventUuid.isBlank() || apiBase.isBlank()) throw new IllegalStateException("Event presence configuration is missing");
        // The paired device record supplies the device id and token headers; missing fields are
        // sent as empty strings.
        String deviceJson = RideSecureStorage.get(this, DEVICE_RECORD_KEY);
        if (deviceJson == null || deviceJson.isBlank()) throw new IllegalStateException("Paired device credentials are missing");
        JSONObject device = new JSONObject(deviceJson);
        // Only the app version is URL-encoded; the event UUID is inserted into the path as stored.
        URL url = new URL(apiBase + "/events/" + eventUuid + "/presence?app_version="
                + URLEncoder.encode(appVersion == null ? "" : appVersion, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-TCR-Device-Id", device.optString("device_uuid", ""));
        connection.setRequestProperty("X-TCR-Device-Token", device.optString("device_token", ""));
        // A random key is used only when the payload lacks a device_request_id.
        connection.setRequestProperty("Idempotency-Key", payload.optString("device_request_id", UUID.randomUUID().toString()));
        int status;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        // Any non-2xx status throws, so the location path saves the payload for retry.
        if (status < 200 || status >= 300) throw new IllegalStateException("Event presence update failed: " + status);
    }

    private void stopPresence(boolean submitFinal) {
        if (locationManager != null) locationManager.removeUpdates(this);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The flag is read before it is cleared below, so only the first stop queues a final
        // payload; that payload stays queued even though stopSelf follows.
        if (submitFinal && prefs.getBoolean(KEY_ENABLED, false)) {
            network.execute(() -> {
                try { submit(locationPayload(null, false)); } catch (Exception ignored) {}
            });
        }
        prefs.edit().putBoolean(KEY_ENABLED, false).apply();
        // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven by start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        // shutdown lets already queued sends, such as the final stop payload, finish, but accepts
        // no new tasks.
        network.shutdown();
        super.onDestroy();
    }
}
