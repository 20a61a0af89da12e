package tech.velsavex.throttlerun;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric and plays the web layer's part: asks both native plug-ins for
 * their readiness through MainActivity's bridge and prints the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        for (String plugin : new String[] {"RideGuidance", "RideOfflineMaps"}) {
            PluginCall call = new PluginCall(new JSObject());
            app.get().callPluginMethod(plugin, "getReadiness", call);
            System.out.println(plugin + ".getReadiness -> "
                + (call.getResolved() != null ? call.getResolved() : "rejected: " + call.getRejectMessage()));
        }
        app.pause().stop().destroy();
    }
}
