/*
 * Contract for an offline map backend: each method answers its plugin call itself, and destroy
 * releases resources at plugin teardown.
 */
package tech.velsavex.throttlerun;

import com.getcapacitor.PluginCall;

public interface RideOfflineMapsProvider {
    void getReadiness(PluginCall call);
    void listPackages(PluginCall call);
    void downloadPackage(PluginCall call);
    void getPackageStatus(PluginCall call);
    void cancelPackageDownload(PluginCall call);
    void deletePackage(PluginCall call);
    void destroy();
}
