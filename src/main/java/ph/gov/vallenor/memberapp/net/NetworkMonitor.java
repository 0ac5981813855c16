/*
 * Tracks whether the device has a validated internet connection and pushes each change to a single
 * listener as a boolean. The constructor resolves the ConnectivityManager, start registers a
 * callback on the default network, and stop unregisters it. Both start and stop are guarded by the
 * started flag, so repeated calls do nothing. isOnline can also be polled directly, and two of the
 * callback's three methods reuse it.
 */
package ph.gov.vallenor.memberapp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Listens for connectivity changes and emits the latest "is online" boolean.
 * "Online" here means the network has INTERNET + VALIDATED, so "connected, no internet"
 * reads as offline.
 */
public final class NetworkMonitor {

    public static final String TAG = "NetworkMonitor";

    private final ConnectivityManager cm;
    /**
     * Receives an update on every callback event, so the same value can arrive several times in a
     * row.
     */
    private final ConnectivityListener onChange;
    private boolean started;

    /**
     * A single instance for the monitor's lifetime, so stop unregisters exactly the object that
     * start registered.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            // Re-reads the active network's state instead of assuming the new network is usable,
            // so a network that is up but not yet validated reports false here.
            onChange.onConnectivityChanged(isOnline());
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
            // Uses the capabilities delivered with the event rather than querying again, applying
            // the same INTERNET plus VALIDATED rule as isOnline.
            boolean online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            onChange.onConnectivityChanged(online);
        }

        @Override
        public void onLost(@NonNull Network network) {
            // After a loss the active network may be null or a different one, so the state is
            // re-read; no active network gives false.
            onChange.onConnectivityChanged(isOnline());
        }
    };

    public NetworkMonitor(@NonNull Context context, @NonNull ConnectivityListener onChange) {
        this.onChange = onChange;
        Object service = context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any other result leaves cm null, which makes start and stop no-ops and makes isOnline
        // always return true.
        this.cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
    }

    public boolean isOnline() {
        ConnectivityManager nonNullCm = cm;
        // Without a ConnectivityManager the device is treated as online.
        if (nonNullCm == null) {
            return true;
        }
        // No active network, or no capabilities for it, counts as offline.
        Network active = nonNullCm.getActiveNetwork();
        if (active == null) {
            return false;
        }
        NetworkCapabilities caps = nonNullCm.getNetworkCapabilities(active);
        if (caps == null) {
            return false;
        }
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public void start() {
        if (started) {
            return;
        }
        ConnectivityManager nonNullCm = cm;
        if (nonNullCm == null) {
            return;
        }
        // Set before registering, so a failed registration still counts as started and a later
        // stop attempts to unregister.
        started = true;
        Throwable failure = null;
        try {
            nonNullCm.registerDefaultNetworkCallback(callback);
        } catch (Throwable e) {
            failure = e;
        }

        if (failure != null) {
            Log.w(TAG, "Unable to register network callback", failure);
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        ConnectivityManager nonNullCm = cm;
        if (nonNullCm == null) {
            return;
        }
        started = false;
        try {
            // Unregister failures are swallowed. started is already false, so start can register
            // again afterwards.
            nonNullCm.unregisterNetworkCallback(callback);
        } catch (Throwable ignored) {
        }
    }
}
