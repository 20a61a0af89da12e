/*
 * Offline map backend used when the build has no native map SDK: status calls resolve with a
 * license_required state and an empty package list, while download, cancel and delete reject with
 * distinct error codes.
 */
package tech.velsavex.throttlerun;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

final class RideOfflineMapsUnavailableProvider implements RideOfflineMapsProvider {
    private static final String DEFAULT_MESSAGE =
        "Licensed offline maps require the Mapbox Android SDK build and a protected downloads:read build credential.";
    /**
     * Returned as the readiness message and as the rejection text for download and cancel; the
     * second constructor lets a caller replace the default.
     */
    private final String message;

    RideOfflineMapsUnavailableProvider() {
        this(DEFAULT_MESSAGE);
    }

    RideOfflineMapsUnavailableProvider(String message) {
        this.message = message;
    }

    @Override
    public void getReadiness(PluginCall call) {
        JSObject status = new JSObject();
        status.put("available", false);
        status.put("status", "license_required");
        status.put("provider", "Mapbox Maps SDK for Android");
        // Fixed values describing this build; nothing is probed at runtime.
        status.put("native_sdk_present", false);
        status.put("storage_is_separate", true);
        status.put("credential_scope", "downloads:read");
        status.put("message", message);
        call.resolve(status);
    }

    @Override
    public void listPackages(PluginCall call) {
        JSObject status = new JSObject();
        status.put("packages", new JSArray());
        status.put("status", "license_required");
        call.resolve(status);
    }

    @Override
    public void downloadPackage(PluginCall call) {
        call.reject(message, "offline_map_license_required");
    }

    @Override
    public void getPackageStatus(PluginCall call) {
        JSObject status = new JSObject();
        // Echoes the requested id, empty when none was given, alongside zero progress.
        status.put("package_id", call.getString("packageId", ""));
        status.put("state", "license_required");
        status.put("progress_percent", 0);
        call.resolve(status);
    }

    @Override
    public void cancelPackageDownload(PluginCall call) {
        call.reject(message, "offline_map_unavailable");
    }

    @Override
    public void deletePackage(PluginCall call) {
        // Rejects with its own message and code because this provider never has an installed
        // package to remove.
        call.reject("No offline map package is installed in this build.", "offline_map_package_not_found");
    }

    @Override
    public void destroy() {}
}
