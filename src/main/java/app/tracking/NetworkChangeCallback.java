/*
 * Default-network listener whose target depends on kind: kind 0 serves a StatusBanner, other kinds
 * a TrackingService whose current validated network it tracks.
 */
package app.tracking;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.callbacks.DelayedTask;

import in.hussique.autotrack.TrackingService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;

    public NetworkChangeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
            case 0:
                // Capability 16 is NET_CAPABILITY_VALIDATED; each validated update posts
                // DelayedTask 9 to the banner's main-thread handler, with no de-duplication.
                if (capabilities.hasCapability(16)) {
                    ((StatusBanner) target).handler.post(new DelayedTask(9, this));
                }
                break;
            default: {
                TrackingService service = (TrackingService) target;
                boolean validated = capabilities.hasCapability(16);
                // Repeat callbacks for the already current network are skipped, so the controller
                // hears once per newly validated network, along with whether any network had been
                // seen before.
                if (validated && !network.equals(service.currentNetwork)) {
                    service.currentNetwork = network;
                    boolean hadNetwork = service.networkSeen;
                    service.networkSeen = true;
                    service.controller.executor.execute(new TrackingStateRunnable(service.controller, hadNetwork, 1));
                } else if (!validated && network.equals(service.currentNetwork)) {
                    service.currentNetwork = null;
                }
                break;
            }
        }
    }

    @Override
    public void onLost(Network network) {
        switch (kind) {
            case 1: {
                TrackingService service = (TrackingService) target;
                if (network.equals(service.currentNetwork)) {
                    service.currentNetwork = null;
                }
                break;
            }
            default:
                super.onLost(network);
                break;
        }
    }
}
