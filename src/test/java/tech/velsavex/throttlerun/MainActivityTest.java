/*
 * Calls the two plug-ins through MainActivity's bridge as the web layer does, building a
 * PluginCall and reading back its resolved data, reject message or reject code. Guidance readiness
 * depends on the text-to-speech engine, whose init the tests complete by hand through the shadow
 * engine's listener. Offline maps answer every call from a fixed licence block.
 */
package tech.velsavex.throttlerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The web layer's calls through MainActivity's bridge to the two registered plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        // setup runs the activity through create, start and resume, so onCreate has registered
        // both plug-ins before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * A null key sends an empty data object; the call is returned so the test can read what the
     * plug-in resolved or rejected.
     */
    private PluginCall call(String plugin, String method, String key, String value) {
        JSObject data = new JSObject();
        if (key != null) {
            data.put(key, value);
        }
        PluginCall call = new PluginCall(data);
        controller.get().callPluginMethod(plugin, method, call);
        return call;
    }

    /**
     * The last engine created is the one the guidance plug-in made; the US locale is made
     * available, then a successful init is reported to it.
     */
    private ShadowTextToSpeech engineReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void guidanceSpeaksOnceTheEngineIsReady() {
        ShadowTextToSpeech engine = engineReady();
        JSObject readiness = call("RideGuidance", "getReadiness", null, null).getResolved();
        assertTrue(readiness.optBoolean("available"));
        assertEquals("ready", readiness.optString("status"));

        // Surrounding spaces are trimmed before speaking, and QUEUE_FLUSH drops anything still
        // queued.
        PluginCall speak = call("RideGuidance", "speak", "text", "  Turn left on Main St  ");
        assertTrue(speak.getResolved() != null);
        assertEquals("Turn left on Main St", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        assertTrue(call("RideGuidance", "stop", null, null).getResolved() != null);
        assertTrue(engine.isStopped());
    }

    @Test
    public void guidanceRejectsBeforeInitBlankTextAndAfterTeardown() {
        // Before the engine reports init, readiness says initializing and speaking is rejected.
        JSObject readiness = call("RideGuidance", "getReadiness", null, null).getResolved();
        assertFalse(readiness.optBoolean("available"));
        assertEquals("initializing", readiness.optString("status"));
        assertEquals("Android voice guidance is not ready.",
            call("RideGuidance", "speak", "text", "Turn left").getRejectMessage());

        ShadowTextToSpeech engine = engineReady();
        // Whitespace-only text and a missing text key get the same rejection.
        assertEquals("Guidance text is required.", call("RideGuidance", "speak", "text", "   ").getRejectMessage());
        assertEquals("Guidance text is required.", call("RideGuidance", "speak", null, null).getRejectMessage());

        // Tearing down the activity shuts the engine down; later speak calls are rejected as not
        // ready and never resolved.
        controller.pause().stop().destroy();
        assertTrue(engine.isShutdown());
        PluginCall afterTeardown = call("RideGuidance", "speak", "text", "Turn left");
        assertEquals("Android voice guidance is not ready.", afterTeardown.getRejectMessage());
        assertNull(afterTeardown.getResolved());
    }

    @Test
    public void offlineMapsStayBehindTheLicenceBlock() {
        JSObject readiness = call("RideOfflineMaps", "getReadiness", null, null).getResolved();
        // The default of true makes a missing available key fail the check.
        assertFalse(readiness.optBoolean("available", true));
        assertEquals("license_required", readiness.optString("status"));
        assertTrue(readiness.optString("message").startsWith("Licensed offline maps require"));
        assertEquals(0, call("RideOfflineMaps", "listPackages", null, null).getResolved()
            .optJSONArray("packages").length());

        JSObject status = call("RideOfflineMaps", "getPackageStatus", "packageId", "alps").getResolved();
        assertEquals("alps", status.optString("package_id"));
        assertEquals("license_required", status.optString("state"));
        // The default of -1 makes a missing progress key fail. The package id is echoed, and with
        // none given it comes back as the empty string.
        assertEquals(0, status.optInt("progress_percent", -1));
        assertEquals("", call("RideOfflineMaps", "getPackageStatus", null, null).getResolved().optString("package_id"));

        // Each package action rejects with its own code: download needs a licence, cancel reports
        // unavailable and delete reports the package not found.
        assertEquals("offline_map_license_required",
            call("RideOfflineMaps", "downloadPackage", "packageId", "alps").getRejectCode());
        assertEquals("offline_map_unavailable",
            call("RideOfflineMaps", "cancelPackageDownload", "packageId", "alps").getRejectCode());
        PluginCall delete = call("RideOfflineMaps", "deletePackage", "packageId", "alps");
        assertEquals("offline_map_package_not_found", delete.getRejectCode());
        assertNull(delete.getResolved());
    }
}
