package ai.ralvolia.feature.devices

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The devices as their users reach them: the shell's device button, signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DevicesShellTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    @Test
    fun listsMyDevicesFromTheShellsDeviceButton() {
        BackendStandIn.start()
        BackendStandIn.seedDevice(app.email, "ralvolia-sf-%08d".format(System.nanoTime() % 100_000_000), "Desk recorder", online = false)
        app.signIn()
        app.clickDescription(app.string(ai.ralvolia.R.string.shell_device_offline))
        app.awaitText("Desk recorder")
        app.awaitText(app.string(R.string.devices_status_offline))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
