package tech.velsavex.throttlerun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import rideapi.RideApiServer;

/**
 * The device's part in the service tests: pairing with the API stand-in, GPS fixes, and waiting
 * for uploads. Each test starts with the device paired and the stand-in serving it.
 */
abstract class RideTestSupport {
    static final String DEVICE_UUID = "device-7f3a";
    static final String DEVICE_TOKEN = "token-91c2";
    private static long fixTime = 1_000_000L;
    protected RideApiServer server;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Writes the device record as the pairing flow does and starts the API stand-in for it. The
     * services' clock is the main looper's, which starts at boot: it is moved past the first
     * minutes, as on a device that has been up for a while.
     */
    @Before
    public void pairAndServe() throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        prefs("throttlerun_secure_storage").edit().putString("throttlerun_device_v1",
            "{\"device_uuid\":\"" + DEVICE_UUID + "\",\"device_token\":\"" + DEVICE_TOKEN + "\"}").commit();
        server = new RideApiServer(0, DEVICE_UUID, DEVICE_TOKEN, request -> {});
    }

    @After
    public void closeServer() {
        server.close();
    }

    /** The rider's start of a ride, reporting to the API stand-in. */
    Intent rideStart(String ride) {
        return new Intent(context(), RideTrackingService.class).setAction(RideTrackingService.ACTION_START)
            .putExtra(RideTrackingService.EXTRA_RIDE_UUID, ride)
            .putExtra(RideTrackingService.EXTRA_API_BASE, "http://127.0.0.1:" + server.port() + "//")
            .putExtra(RideTrackingService.EXTRA_APP_VERSION, "0.28.76")
            .putExtra(RideTrackingService.EXTRA_USER_INITIATED, true);
    }

    static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** A GPS fix a minute after the previous one; a negative speed or accuracy is left unset. */
    static Location fix(double latitude, double longitude, float speedMps, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(fixTime += 60_000L);
        location.setElapsedRealtimeNanos(fixTime * 1_000_000L);
        if (speedMps >= 0) {
            location.setSpeed(speedMps);
        }
        if (accuracy >= 0) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    /** Hands each fix to the location manager's listeners on the main looper. */
    static void deliver(Location... fixes) {
        LocationManager manager = context().getSystemService(LocationManager.class);
        for (Location location : fixes) {
            shadowOf(manager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits up to 10 s for a background upload's outcome, then lets its task finish. It counts
     * sleeps, since the clock this package reads is the main looper's, which stands still here.
     */
    static void await(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries += 1) {
            if (tries == 500) {
                fail("condition not reached in 10 s");
            }
            sleep(20);
        }
        sleep(100);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new IllegalStateException(error);
        }
    }
}
