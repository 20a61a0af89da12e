/*
 * Capacitor plugin that forwards each offline map call unchanged to a provider built once in load,
 * so the provider alone decides whether a call resolves or rejects. handleOnDestroy lets that
 * provider release whatever it holds.
 */
package tech.velsavex.throttlerun;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RideOfflineMaps")
public class RideOfflineMapsPlugin extends Plugin {
    /**
     * Set in load; the plugin methods depend on load having run first.
     */
    private RideOfflineMapsProvider provider;

    @Override
    public void load() {
        provider = createProvider(getContext());
    }

    /**
     * Picks the provider that handles all offline map calls; this build only has the unavailable one.
     */
    private RideOfflineMapsProvider createProvider(Context context) {
        return new RideOfflineMapsUnavailableProvider();
    }

    @PluginMethod public void getReadiness(PluginCall call) { provider.getReadiness(call); }
    @PluginMethod public void listPackages(PluginCall call) { provider.listPackages(call); }
    @PluginMethod public void downloadPackage(PluginCall call) { provider.downloadPackage(call); }
    @PluginMethod public void getPackageStatus(PluginCall call) { provider.getPackageStatus(call); }

    @PluginMethod
    public void cancelPackageDownload(PluginCall call) {
        provider.cancelPackageDownload(call);
    }

    @PluginMethod
    public void deletePackage(PluginCall call) {
        provider.deletePackage(call);
    }

    @Override
    protected void handleOnDestroy() {
        // Guards against destruction before load has created a provider.
        if (provider != null) {
            provider.destroy();
        }
    }
}
