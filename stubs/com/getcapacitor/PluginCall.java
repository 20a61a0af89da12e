package com.getcapacitor;

/**
 * Stand-in for Capacitor's bridge: one web-layer call, built from the call's data. It keeps the
 * outcome (resolved data, or rejection message and code) for the caller that made the call.
 */
public class PluginCall {
    private final JSObject data;
    private JSObject resolved;
    private String rejectMessage;
    private String rejectCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        resolved = result;
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        rejectMessage = message;
        rejectCode = code;
    }

    /** The resolved data, or null while the call is unresolved. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The rejection message, or null while the call is not rejected. */
    public String getRejectMessage() {
        return rejectMessage;
    }

    public String getRejectCode() {
        return rejectCode;
    }
}
