/*
 * Gives a best-effort online flag from the active network's capabilities, and leans towards online
 * whenever the status cannot be read.
 */
package se.fensatix.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Best-effort läsning av nätstatus. */
final class BootNetworkState {
    private BootNetworkState() {
    }

    /** True = bedöm som online (INTERNET-kapacitet), false = offline. Kan statusen inte läsas räknas
     *  det som online. */
    static boolean isOnline(Context context) {
        if (context == null) return true;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            // Offline is reported only here, when no network is active, or below, when the network
            // lacks INTERNET capability.
            if (network == null) return false;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // INTERNET only says the network should reach the internet; it does not check that it
            // actually does.
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
