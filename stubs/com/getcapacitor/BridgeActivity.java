/*
 * Stand-in for Capacitor's BridgeActivity, the host of the web app and its plugins (its served
 * package is a Gradle build that aapt can't link here). It keeps the plugins registered before
 * onCreate, builds the Bridge around a WebView that becomes the content view, and hands the launch
 * intent to onNewIntent, so that a link that starts the app reaches the activity as a new intent.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
        onNewIntent(getIntent());
    }
}
