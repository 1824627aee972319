/*
 * Binds the whole process to a network of the requested transport and then runs a callback with
 * that network. bindNetwork requests a Wi-Fi or cellular network from ConnectivityManager. When
 * that network becomes available, the network callback rebinds the process, runs
 * BinderCallback.execute with it, and unregisters itself so this happens once. NetworkType.Default
 * skips the request and runs the callback at once with null.
 */
package com.zenrevo.it.util.binder;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.N)
public class NetworkBinder {

    // How long a request waits for its transport before the system releases it
    private static final int NETWORK_REQUEST_TIMEOUT_MS = 30000;

    private NetworkBinder() {
    }

    public static void bindNetwork(final Context context, final NetworkType networkType, final BinderCallback callback) {

        // Default runs the callback synchronously with a null network and leaves any current
        // process binding in place. Exceptions from the callback are discarded.
        if (networkType == NetworkType.Default) {

            try {
                callback.execute(null);
            } catch (Exception e) {
            }

            return;
        }

        final ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();

        NetworkRequest networkRequest;
        switch (networkType) {
            case Cellular:
                networkRequest = builder
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();
                break;
            // Wifi falls here and requests a Wi-Fi transport.
            default:
                networkRequest = builder
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                break;
        }
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Clears any earlier binding before binding to the new network; the logged
                        // result of bindProcessToNetwork tells whether the bind took effect.
                        connectivityManager.bindProcessToNetwork(null);
                        Log.d("NetworkBinder", "is network bound: " + connectivityManager.bindProcessToNetwork(network));
                        try {
                            // Below API 23 neither the binding nor this callback happens, though
                            // the request is still unregistered.
                            callback.execute(network);
                        } catch (Exception e) {
                        }
                    }

                    // Unregistering after the first onAvailable keeps later availability events
                    // from rebinding the process, which stays bound to this network afterwards.
                    connectivityManager.unregisterNetworkCallback(this);
                } catch (NullPointerException e) {
                }
            }
        };
        // From API 26 a request whose transport never comes, e.g. Wi-Fi off, is released after the
        // timeout instead of staying registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.requestNetwork(networkRequest, networkCallback, NETWORK_REQUEST_TIMEOUT_MS);
        } else {
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * Default means no request or binding, while Wifi and Cellular request that transport.
     */
    public enum NetworkType {
        Default,
        Wifi,
        Cellular
    }

    /**
     * Receives the network the process was bound to, or null for Default.
     */
    public interface BinderCallback {
        void execute(Network network);
    }
}
