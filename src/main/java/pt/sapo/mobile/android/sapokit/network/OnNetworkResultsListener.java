package pt.sapo.mobile.android.sapokit.network;

import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

/**
 * Receives the outcome of a request run by {@link NetworkOperations}, on the thread of the handler given there.
 */
public interface OnNetworkResultsListener {
	void onNetworkResults(NetworkObject networkResponseObject);
}
