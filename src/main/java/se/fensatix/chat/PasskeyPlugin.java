/*
 * Stand-in for the passkey sign-in bridge, a sign-in service that is not rebuilt here. It is
 * registered under its name so the web app finds the plugin; no caller names a method of it.
 */
package se.fensatix.chat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Passkey")
public class PasskeyPlugin extends Plugin {
}
