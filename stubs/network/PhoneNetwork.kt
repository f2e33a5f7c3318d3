// Stands in for the phone's Internet connection: Robolectric's phone has an active network without
// the INTERNET capability. up() gives it that capability and tells the registered network
// callbacks, as Android does when the connection comes up, so the app's ConnectivityStore sees
// the phone online.
package ai.ralvolia.stubs.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PhoneNetwork {
    fun up() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val capabilities = NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }
}
