// Stand-in for the Capacitor runtime: a JSON object passed between the page and a plugin.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // A value put rejects throws here, unlike Capacitor's JSObject, which ignores the
            // failure.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    public String getString(String key, String defaultValue) {
        return optString(key, defaultValue);
    }

    public Integer getInteger(String key, Integer defaultValue) {
        return has(key) ? optInt(key) : defaultValue;
    }
}
