package tech.velsavex.throttlerun;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: the Capacitor bridge activity, with the app's two native plug-ins registered
 * before the bridge creates them.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(RideGuidancePlugin.class);
        registerPlugin(RideOfflineMapsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
