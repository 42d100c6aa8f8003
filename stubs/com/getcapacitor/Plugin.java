// Stand-in for the Capacitor runtime: the base of a native plugin, joined to its BridgeActivity.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    BridgeActivity bridge;
    final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public Context getContext() {
        return bridge;
    }

    public void load() {}

    // The result comes back to the @ActivityCallback method named here, with this call.
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.accept(data);
        }
    }

    protected void handleOnDestroy() {}
}
