/*
 * Hosts one route's composable in a plain ComponentActivity, signed in as a freshly registered
 * account, after BackendStandIn.start(). start has to run before environment is read. It installs
 * the key store, turns the network on, builds the live AppEnvironment, then registers and runs
 * seed inside runBlocking. It waits until both the memo and idea stores have switched to the new
 * user before launching the activity. online changes the Internet capability the app is told about
 * and passes the change to every registered network callback.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A signed-in app environment against the backend stand-in, with one tab's route on screen. */
internal class SignedInTab(private val rule: ComposeTestRule) {
    val app = RuntimeEnvironment.getApplication()
    lateinit var environment: AppEnvironment

    fun start(seed: suspend (AppEnvironment) -> Unit = {}, content: @Composable (AppEnvironment) -> Unit) {
        BackendStandIn.start()
        AndroidKeyStoreProvider.install()
        online(true)
        environment = AppEnvironment.live(app)
        val userId = runBlocking {
            // The nanoTime suffix gives each start a new address, so registration never reuses an
            // earlier account.
            environment.auth.register("voice-${System.nanoTime()}@example.com", "password-1")
            seed(environment)
            // register is expected to leave a signed-in user behind; the !! fails the test if
            // there is none.
            environment.auth.user.value!!.id
        }
        // Idling the main looper on each poll lets the stores' user switch run. The wait gives up
        // after ten seconds.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            environment.memoStore.activeUserId.value == userId && environment.ideaStore.activeUserId.value == userId
        }
        // Robolectric needs the activity registered with the package manager before
        // ActivityScenario can launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { RalvoliaTheme { content(environment) } }
        }
    }

    /** The phone's Internet connection comes and goes as Android reports it to the app. */
    fun online(up: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val builder = NetworkCapabilities.Builder()
        // Down is expressed as capabilities without NET_CAPABILITY_INTERNET on the same active
        // network, not as the network disappearing.
        if (up) builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val capabilities = builder.build()
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // Each registered callback is also called directly with the new capabilities, so the app
        // hears the change the way it would from Android.
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }
}
