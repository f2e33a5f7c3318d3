package ai.ralvolia.appcore

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Exposes whether the device currently has a usable internet path and notifies when it changes.
 * State updates live via Android's [ConnectivityManager.NetworkCallback]. Start once with [monitoring] and
 * hook [onConnectivityChange] to react to changes.
 */
class ConnectivityStore private constructor(initialIsOnline: Boolean) {

    private val _isOnline = MutableStateFlow(initialIsOnline)

    /** True when there is at least one usable internet-capable network. */
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /** Invoked with the new state whenever connectivity changes. */
    var onConnectivityChange: ((Boolean) -> Unit)? = null

    private fun update(online: Boolean) {
        // A repeated report of the same state is ignored, so onConnectivityChange fires only on a
        // real transition.
        if (_isOnline.value != online) {
            _isOnline.value = online
            onConnectivityChange?.invoke(online)
        }
    }

    companion object {
        /** A store that never leaves the given state (no monitoring). */
        fun fixed(isOnline: Boolean = true): ConnectivityStore = ConnectivityStore(isOnline)

        /** A live store backed by [ConnectivityManager], already holding the current network state. */
        fun monitoring(context: Context): ConnectivityStore {
            // The application context is used so the registered callback keeps no Activity alive.
            val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)!!
            // The starting state is read synchronously. The callback registered below then keeps
            // it current.
            val store = ConnectivityStore(hasInternet(manager, manager.activeNetwork))
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    // Only the INTERNET capability is checked. NET_CAPABILITY_VALIDATED is not
                    // required for this to count as online.
                    store.update(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                }

                override fun onLost(network: Network) = store.update(false)
            }
            // Callbacks are delivered on the main looper, so update and onConnectivityChange
            // always run on the main thread.
            manager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
            return store
        }

        private fun hasInternet(manager: ConnectivityManager, network: Network?): Boolean {
            // No active network, or no capabilities for it, counts as offline.
            val caps = network?.let { manager.getNetworkCapabilities(it) } ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
