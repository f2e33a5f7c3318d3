package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.WifiPasswordStore
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.device.RecorderCloud
import ai.ralvolia.stubs.device.RecorderDevice
import ai.ralvolia.stubs.device.RecorderGattShadow
import ai.ralvolia.stubs.device.RecorderRadio
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Devices screens on the app's live environment, against the backend and recorder stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RecorderGattShadow::class], qualifiers = "w411dp-h2000dp")
class DevicesFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    private fun text(id: Int) = app.getString(id)

    private fun open(email: String): AppEnvironment {
        BackendStandIn.start()
        BackendStandIn.stageMillis = 200
        AndroidKeyStoreProvider.install()
        val env = AppEnvironment.live(app)
        runBlocking {
            env.auth.sendEmailCode(email, EmailCodeScene.Login, "en")
            env.auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
        }
        compose.setContent { RalvoliaTheme { DevicesFlow(environment = env, onClose = {}) } }
        return env
    }

    /** The recorder on the air, reporting to the backend stand-in; Bluetooth on and granted. */
    private fun recorderOnTheAir(code: String) = RecorderDevice(code, "F0:0D:${code.chunked(2).joinToString(":")}").apply {
        reachable["Home"] = -40 to "secret123"
        cloud = RecorderCloud { token, uid, mac -> BackendStandIn.deviceReportsIn(token, uid, mac, secret = secret) }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderRadio.install(this)
    }

    private fun waitFor(value: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(placeholder: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)

    @Test
    fun listsMyDevicesWithTheirStatus() {
        val email = "devices-list@ralvolia.example"
        BackendStandIn.start()
        BackendStandIn.seedDevice(email, "ralvolia-sf-00000001", "Desk recorder")
        BackendStandIn.seedDevice(email, "ralvolia-sf-00000002", "Car recorder", online = false)
        open(email)
        waitFor("Desk recorder")
        compose.onNodeWithText("Car recorder").assertExists()
        compose.onNodeWithText(text(R.string.devices_status_online)).assertExists()
        compose.onNodeWithText(text(R.string.devices_status_offline)).assertExists()
    }

    @Test
    fun renamesADeviceButNotToABlankName() {
        val email = "devices-rename@ralvolia.example"
        BackendStandIn.start()
        BackendStandIn.seedDevice(email, "ralvolia-sf-00000003", "Desk recorder")
        open(email)
        waitFor("Desk recorder")
        compose.onNodeWithText("Desk recorder").performClick()
        waitFor(text(R.string.devices_detail_name))
        val name = compose.onNode(hasSetTextAction())
        name.performTextClearance()
        name.performTextInput("   ")
        compose.onNodeWithText(text(R.string.devices_common_save)).assertIsNotEnabled()

        name.performTextClearance()
        name.performTextInput("Kitchen recorder")
        compose.onNodeWithText(text(R.string.devices_common_save)).performClick()
        waitFor("Kitchen recorder")
    }

    @Test
    fun addsADeviceOverBluetoothAndGivesItWifi() {
        val email = "devices-add@ralvolia.example"
        val recorder = recorderOnTheAir("1A2B3C4D")
        open(email)
        waitFor(text(R.string.devices_empty_title))
        compose.onNodeWithContentDescription(text(R.string.devices_add)).performClick()
        waitFor(recorder.name)
        compose.onNodeWithText(recorder.name).performClick()
        waitFor("Home")
        // Nothing starts without a network name.
        compose.onNodeWithText(text(R.string.devices_provision_start)).assertIsNotEnabled()
        compose.onNodeWithText("Home").performClick()
        field(text(R.string.devices_provision_password)).performTextInput("secret123")
        compose.onNodeWithText(text(R.string.devices_provision_start)).performClick()
        waitFor(text(R.string.devices_provision_done))
        assertEquals(listOf("Home"), recorder.joinedSsids)
        compose.onNodeWithText(text(R.string.devices_provision_done)).performClick()
        waitFor(recorder.name)
        compose.onNodeWithText(text(R.string.devices_status_online)).assertExists()
    }

    @Test
    fun withoutTheNearbyDevicesPermissionTheGateAsksForIt() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        open("devices-gate@ralvolia.example")
        waitFor(text(R.string.devices_empty_title))
        compose.onNodeWithContentDescription(text(R.string.devices_add)).performClick()
        waitFor(text(R.string.devices_gate_nearby_title))
        compose.onNodeWithText(text(R.string.devices_gate_allow)).assertIsEnabled()
    }

    @Test
    fun addsAWifiNetworkToMyDeviceThroughTheSheet() {
        val email = "devices-wifi@ralvolia.example"
        val recorder = recorderOnTheAir("5E6F7A8B").apply { bound = true }
        BackendStandIn.start()
        BackendStandIn.seedDevice(email, "ralvolia-sf-${recorder.code.lowercase()}", "Desk recorder", secret = recorder.secret)
        open(email)
        waitFor("Desk recorder")
        compose.onNodeWithText("Desk recorder").performClick()
        compose.onNodeWithText(text(R.string.devices_manage_wifi)).performClick()
        waitFor(text(R.string.devices_wifi_no_saved))
        compose.onNodeWithText(text(R.string.devices_wifi_add)).performClick()
        waitFor("Home")
        compose.onNodeWithText(text(R.string.devices_wifi_join)).assertIsNotEnabled()
        // The password was remembered on this phone at an earlier set-up; picking the network fills it.
        WifiPasswordStore.create(app).save("secret123", "Home")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText(text(R.string.devices_wifi_join)).performClick()
        waitFor(text(R.string.devices_wifi_connected))
        compose.onNodeWithText("Home").assertExists()
        assertEquals(listOf("Home"), recorder.joinedSsids)
    }

    @Test
    fun releasesAnOfflineDeviceAfterConfirming() {
        val email = "devices-release@ralvolia.example"
        BackendStandIn.start()
        BackendStandIn.seedDevice(email, "ralvolia-sf-00000004", "Old recorder", online = false)
        open(email)
        waitFor("Old recorder")
        compose.onNodeWithText("Old recorder").performClick()
        compose.onNodeWithText(text(R.string.devices_detail_unbind)).performClick()
        waitFor(text(R.string.devices_release_unlink_action))
        compose.waitUntil(10_000) {
            runCatching { compose.onNodeWithText(text(R.string.devices_release_unlink_action)).assertIsEnabled() }.isSuccess
        }
        compose.onNodeWithText(text(R.string.devices_release_unlink_action)).performClick()
        compose.onNodeWithText(text(R.string.devices_release_unlink_confirm_action)).performClick()
        waitFor(text(ai.ralvolia.designsystem.R.string.common_done))
        compose.onNodeWithText(text(ai.ralvolia.designsystem.R.string.common_done)).performClick()
        waitFor(text(R.string.devices_empty_title))
    }

    @Test
    fun anOnlineDeviceCannotBeReleasedOffline() {
        val email = "devices-release-online@ralvolia.example"
        BackendStandIn.start()
        BackendStandIn.seedDevice(email, "ralvolia-sf-00000005", "Busy recorder")
        open(email)
        waitFor("Busy recorder")
        compose.onNodeWithText("Busy recorder").performClick()
        compose.onNodeWithText(text(R.string.devices_detail_unbind)).performClick()
        waitFor(text(R.string.devices_release_binding_sync_required))
        compose.onNodeWithText(text(R.string.devices_release_unlink_action)).assertIsNotEnabled()
    }
}
