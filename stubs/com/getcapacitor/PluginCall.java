// Stand-in for the Capacitor runtime: one call from the page, with its options and its answer.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        return data.has(key) ? (JSArray) data.optJSONArray(key) : defaultValue;
    }

    public JSObject getObject(String key) {
        return (JSObject) data.optJSONObject(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        error = message;
    }

    // What the page gets back: the resolved data, or the message it was rejected with.
    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
