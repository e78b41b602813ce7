/*
 * Stand-in for Capacitor's PluginCall: the options the web app passed, and the call's outcome,
 * which the host hands back to the web app. The first resolve or reject decides it.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean done;
    private JSObject result;
    private String errorMessage;
    private String errorCode;

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve(JSObject value) {
        if (done) return;
        done = true;
        result = value;
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, Exception exception) {
        if (done) return;
        done = true;
        errorMessage = message;
        errorCode = code;
    }

    /** The resolved value, or null when the call was rejected or is still open. */
    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
