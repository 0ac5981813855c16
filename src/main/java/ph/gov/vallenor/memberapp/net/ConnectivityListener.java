/*
 * Callback through which NetworkMonitor pushes the online or offline state.
 */
package ph.gov.vallenor.memberapp.net;

/**
 * Receives NetworkMonitor's "is online" value on each connectivity change.
 */
public interface ConnectivityListener {
    void onConnectivityChanged(boolean online);
}
