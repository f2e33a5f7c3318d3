/*
 * Exercises the devices feature through the signed-in shell: listing, renaming, adding a recorder
 * over Bluetooth, managing its Wi-Fi, and releasing it. Devices reach the account through
 * BackendStandIn.seedDevice. A RecorderDevice, placed with RecorderRadio and served through
 * RecorderGattShadow, answers the Bluetooth side and reports into the same backend. SignedInShell
 * supplies the rules, sign-in and the await, click and text helpers. Each test seeds or places its
 * devices before open(), which signs in and taps the shell's device button.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.SignedInShell
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.device.RecorderCloud
import ai.ralvolia.stubs.device.RecorderDevice
import ai.ralvolia.stubs.device.RecorderGattShadow
import ai.ralvolia.stubs.device.RecorderRadio
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The devices as their users reach them: the shell's device button, signed in; against the backend and recorder stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderGattShadow::class], qualifiers = "w411dp-h891dp")
class DevicesShellTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    private fun text(id: Int) = app.string(id)

    /** A device of this test's account, under a code no other test binds. */
    private fun seed(name: String, online: Boolean = true, uid: String = "ralvolia-sf-%08d".format(System.nanoTime() % 100_000_000), secret: String? = null) {
        // Starts the backend before seeding, since tests call seed before open().
        BackendStandIn.start()
        // The default uid is the prefix plus nanoTime mod 100,000,000, padded to eight digits. For
        // example, nanoTime 1234567890123 gives ralvolia-sf-67890123.
        BackendStandIn.seedDevice(app.email, uid, name, secret = secret, online = online)
    }

    /** Signs in and opens the devices from the shell's device button ("Device online" once an online device has loaded). */
    private fun open() {
        BackendStandIn.start()
        BackendStandIn.stageMillis = 200
        app.signIn()
        // Matches the device button whichever status it shows, since the button's label depends on
        // whether an online device has loaded yet.
        val button = hasContentDescription(text(ai.ralvolia.R.string.shell_device_online)) or
            hasContentDescription(text(ai.ralvolia.R.string.shell_device_offline))
        app.await { app.rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // Taps the first button that matches.
        app.rule.onAllNodes(button)[0].performClick()
    }

    /** The recorder on the air, reporting to the backend stand-in; Bluetooth on and granted. */
    private fun recorderOnTheAir(code: String) = RecorderDevice(code, "F0:0D:${code.chunked(2).joinToString(":")}").apply {
        // The recorder sees one network, Home, at -40 with this password. The tests type or store
        // the same password.
        reachable["Home"] = -40 to "secret123"
        // The recorder's cloud reports go to the backend with its token, uid, MAC and its own
        // secret.
        cloud = RecorderCloud { token, uid, mac -> BackendStandIn.deviceReportsIn(token, uid, mac, secret = secret) }
        val context = app.rule.activity.application
        // Declares BLE hardware and grants scan and connect permissions. The permission test below
        // declares the hardware but skips the grant.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Installs the recorder on the radio only after it has been configured.
        RecorderRadio.install(this)
    }

    /**
     * Finds a text field by placeholder text among its descendants. The unmerged tree keeps the
     * placeholder as its own node.
     */
    private fun field(placeholder: String): SemanticsNodeInteraction =
        app.rule.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)

    @Test
    fun listsMyDevicesWithTheirStatus() {
        seed("Desk recorder")
        // Seeded offline, so both the online and offline labels appear.
        seed("Car recorder", online = false)
        open()
        app.awaitText("Desk recorder")
        app.awaitText("Car recorder")
        app.awaitText(text(R.string.devices_status_online))
        app.awaitText(text(R.string.devices_status_offline))
    }

    @Test
    fun renamesADeviceButNotToABlankName() {
        seed("Desk recorder")
        open()
        app.click("Desk recorder")
        app.awaitText(text(R.string.devices_detail_name))
        val name = app.rule.onNode(hasSetTextAction())
        name.performTextClearance()
        // A name of only spaces must keep Save disabled.
        name.performTextInput("   ")
        app.rule.onNodeWithText(text(R.string.devices_common_save)).assertIsNotEnabled()

        name.performTextClearance()
        name.performTextInput("Kitchen recorder")
        app.click(text(R.string.devices_common_save))
        app.awaitText("Kitchen recorder")
    }

    @Test
    fun addsADeviceOverBluetoothAndGivesItWifi() {
        // Nothing is seeded here: the recorder exists only on the air until provisioning binds it.
        val recorder = recorderOnTheAir("1A2B3C4D")
        open()
        app.awaitText(text(R.string.devices_empty_title))
        app.clickDescription(text(R.string.devices_add))
        app.click(recorder.name)
        app.awaitText("Home")
        // Nothing starts without a network name.
        app.rule.onNodeWithText(text(R.string.devices_provision_start)).assertIsNotEnabled()
        app.click("Home")
        // The password field is found by its placeholder.
        field(text(R.string.devices_provision_password)).performTextInput("secret123")
        app.click(text(R.string.devices_provision_start))
        app.click(text(R.string.devices_provision_done))
        // The recorder saw exactly one join, to Home.
        assertEquals(listOf("Home"), recorder.joinedSsids)
        app.awaitText(recorder.name)
        // The new device shows online only after it has reported to the backend.
        app.awaitText(text(R.string.devices_status_online))
    }

    @Test
    fun withoutTheNearbyDevicesPermissionTheGateAsksForIt() {
        // BLE is declared but no permission is granted, so the add flow stops at the
        // nearby-devices gate.
        shadowOf(app.rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        open()
        app.awaitText(text(R.string.devices_empty_title))
        app.clickDescription(text(R.string.devices_add))
        app.awaitText(text(R.string.devices_gate_nearby_title))
        app.rule.onNodeWithText(text(R.string.devices_gate_allow)).assertIsEnabled()
    }

    @Test
    fun addsAWifiNetworkToMyDeviceThroughTheSheet() {
        // Already bound, and seeded with a uid made from its lower-cased code and the same secret,
        // so the backend record matches the recorder on the air.
        val recorder = recorderOnTheAir("5E6F7A8B").apply { bound = true }
        seed("Desk recorder", uid = "ralvolia-sf-${recorder.code.lowercase()}", secret = recorder.secret)
        open()
        app.click("Desk recorder")
        app.click(text(R.string.devices_manage_wifi))
        app.awaitText(text(R.string.devices_wifi_no_saved))
        app.click(text(R.string.devices_wifi_add))
        app.awaitText("Home")
        // Join stays disabled until a network is picked.
        app.rule.onNodeWithText(text(R.string.devices_wifi_join)).assertIsNotEnabled()
        // The password was remembered on this phone at an earlier set-up; picking the network fills it.
        WifiPasswordStore.create(app.rule.activity.application).save("secret123", "Home")
        app.click("Home")
        app.click(text(R.string.devices_wifi_join))
        // The list read back from the device after the join: the new network, connected with auto-connect on.
        app.awaitText(text(R.string.devices_wifi_connected_auto))
        app.awaitText("Home")
        assertEquals(listOf("Home"), recorder.joinedSsids)
    }

    @Test
    fun releasesAnOfflineDeviceAfterConfirming() {
        seed("Old recorder", online = false)
        open()
        app.click("Old recorder")
        app.click(text(R.string.devices_detail_unbind))
        // Retries the assertion until it stops throwing, that is, until the unlink action is
        // enabled.
        app.await { runCatching { app.rule.onNodeWithText(text(R.string.devices_release_unlink_action)).assertIsEnabled() }.isSuccess }
        app.click(text(R.string.devices_release_unlink_action))
        app.click(text(R.string.devices_release_unlink_confirm_action))
        // The Done label comes from the design-system module's resources.
        app.click(text(ai.ralvolia.designsystem.R.string.common_done))
        app.awaitText(text(R.string.devices_empty_title))
    }

    @Test
    fun anOnlineDeviceCannotBeReleasedOffline() {
        seed("Busy recorder")
        open()
        app.click("Busy recorder")
        app.click(text(R.string.devices_detail_unbind))
        // An online device shows the sync-required message and keeps unlink disabled.
        app.awaitText(text(R.string.devices_release_binding_sync_required))
        app.rule.onNodeWithText(text(R.string.devices_release_unlink_action)).assertIsNotEnabled()
    }

    companion object {
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
