// Stand-in for the Capacitor runtime: the activity that holds the plugins. Its call and
// addListener play the app's web page, which can't run here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // The page calls a plugin's @PluginMethod by name; the call holds what it resolves or rejects.
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The plugin method runs on the caller's thread, unlike Capacitor, which runs plugin
            // methods on its own plugin thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Not implemented: " + pluginName + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return call;
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, new Object[] {plugin, call, callbackName});
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object[] pending = pendingResults.remove(requestCode);
        if (pending == null) return;
        try {
            Method callback = pending[0].getClass().getDeclaredMethod(
                (String) pending[2], PluginCall.class, ActivityResult.class);
            if (!callback.isAnnotationPresent(ActivityCallback.class)) return;
            callback.setAccessible(true);
            callback.invoke(pending[0], pending[1], new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
