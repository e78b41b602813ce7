/*
 * Stand-in for Capacitor's Bridge: holds the WebView and the registered plugins, and carries the
 * host's part of a call from the web app (Capacitor.Plugins.<name>.<method>(options)) to the
 * plugin's @PluginMethod. Calls run on the caller's thread.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Kunde inte skapa " + pluginClass.getName(), e);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Context getContext() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs the plugin method as the web app calls it and returns the call with its outcome. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options == null ? new JSObject() : options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method candidate : plugin.getClass().getMethods()) {
                if (candidate.getName().equals(methodName)
                        && candidate.isAnnotationPresent(PluginMethod.class)) {
                    method = candidate;
                }
            }
        }
        if (method == null) {
            call.reject(pluginName + "." + methodName + " finns inte", "UNIMPLEMENTED");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + methodName, e);
        }
        return call;
    }
}
