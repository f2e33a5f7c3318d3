// Stands in for the phone's Internet connection: Robolectric's phone has an active network without
// the INTERNET capability. up() gives it that capability and tells the registered network
// callbacks, as Android does when the connection comes up, so the app's ConnectivityStore sees
// the phone online; down() takes the capability away again.
package ai.ralvolia.stubs.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PhoneNetwork {
    fun up() = set(internet = true)

    fun down() = set(internet = false)

    private fun set(internet: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val builder = NetworkCapabilities.Builder()
        if (internet) builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val capabilities = builder.build()
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }
}
