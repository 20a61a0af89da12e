/*
 * Exposes Android text-to-speech to the web layer as a Capacitor plugin for spoken ride guidance.
 * load starts the engine asynchronously and onInit decides readiness, so speak fails until that
 * callback reports a working engine with US English. getReadiness lets the caller poll for that
 * moment, stop silences current speech, and handleOnDestroy releases the engine.
 */
package tech.velsavex.throttlerun;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "RideGuidance")
public class RideGuidancePlugin extends Plugin implements TextToSpeech.OnInitListener {
    private TextToSpeech speech;
    /**
     * Written by onInit and read by getReadiness and speak; it stays false until initialization
     * has finished.
     */
    private boolean ready;

    @Override
    public void load() {
        speech = new TextToSpeech(getContext(), this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            // setLanguage returns a result code rather than throwing; missing data or an
            // unsupported locale turns readiness back off even though the engine itself started.
            int language = speech.setLanguage(Locale.US);
            ready = language != TextToSpeech.LANG_MISSING_DATA
                && language != TextToSpeech.LANG_NOT_SUPPORTED;
        }
    }

    @PluginMethod
    public void getReadiness(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", ready);
        // There is no separate failed status: a failed start or an unusable language also reads as
        // initializing.
        result.put("status", ready ? "ready" : "initializing");
        result.put("provider", "Android TextToSpeech");
        call.resolve(result);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        // Missing text defaults to empty, so absent and whitespace-only input both end in the same
        // rejection.
        String text = call.getString("text", "").trim();
        if (text.isBlank()) {
            call.reject("Guidance text is required.");
            return;
        }
        if (!ready || speech == null) {
            call.reject("Android voice guidance is not ready.");
            return;
        }
        // QUEUE_FLUSH drops any utterance still playing or queued, so the newest guidance line
        // replaces them.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "throttlerun-preview");
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (speech != null) {
            speech.stop();
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (speech != null) {
            speech.stop();
            // Nulling the field after shutdown makes later speak and stop calls see no engine
            // instead of using a shut-down one.
            speech.shutdown();
            speech = null;
        }
        super.handleOnDestroy();
    }
}
