/* Stand-in for Capacitor's Plugin base class: the bridge that created it, and its context. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    protected Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }
}
