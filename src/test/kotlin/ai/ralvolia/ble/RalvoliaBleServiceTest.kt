package ai.ralvolia.ble

import ai.ralvolia.ble.android.AndroidBleCentral
import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.DeviceStatus
import ai.ralvolia.bleprotocol.ProvisioningRole
import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.bleprotocol.WifiManagementCommand
import ai.ralvolia.bleprotocol.WifiManagementResult
import ai.ralvolia.stubs.device.RecorderDevice
import ai.ralvolia.stubs.device.RecorderGattShadow
import ai.ralvolia.stubs.device.RecorderRadio
import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** RalvoliaBleService on the app's AndroidBleCentral, against the recorder stand-in on the air. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RecorderGattShadow::class])
class RalvoliaBleServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val recorder = RecorderDevice().apply {
        reachable["Home"] = -40 to "secret123"
        reachable["Cafe"] = -71 to null
    }
    private lateinit var service: RalvoliaBleService

    @Before
    fun putTheRecorderOnTheAir() {
        // Android 12 and later need these runtime permissions before scanning or connecting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The radio gets the recorder before the service and its central are created.
        RecorderRadio.install(recorder)
        service = RalvoliaBleService(AndroidBleCentral(app))
    }

    @Test
    fun scansReadsTheWifiListAndSendsTheCredentialThenReportsTheJoin() {
        // single fails unless the scan finds exactly one device.
        val device = onMain { service.scan() }.single()
        assertEquals("ralvolia-1A2B3C4D", device.name)

        assertEquals(listOf("Home", "Cafe"), onMain { service.scanWifiNetworks(device) }.map { it.ssid })

        // Longer than one write at MTU 247, so it goes in several chunks.
        val credential = """{"v":1,"token":"${"t".repeat(300)}","onboardingToken":"onb-1"}"""
        // Filled by the provisioning callback, which gets the device status and returns the bytes
        // to write.
        var firstStatus: DeviceStatus? = null
        val codes = mutableListOf<String>()
        onMain {
            // The trailing lambda collects each progress code in the order it arrives.
            service.provision(device, "Home", "secret123", { status ->
                firstStatus = status
                credential.encodeToByteArray()
            }) { codes += it.code }
        }
        // One more second of main-looper time, so progress reported after provision returns is
        // still collected.
        idle(Duration.ofSeconds(1))

        // With the recorder not marked bound, the status it reports gives the CLAIM role.
        assertEquals(ProvisioningRole.CLAIM, DeviceStatus.provisioningRole(firstStatus))
        assertEquals(credential, recorder.lastCredential)
        assertEquals(
            listOf("phone_connected", "config_received", "wifi_connecting", "wifi_connected", "account_received"),
            codes,
        )
    }

    @Test
    fun aLockedDeviceRefusesWritesWithStatus129UntilTheOwnerUnlocksIt() {
        // A bound recorder refuses Wi-Fi management until the owner unlocks it.
        recorder.bound = true
        val device = onMain { service.scan() }.single()

        // onMain rethrows the coroutine's failure, so the WifiLocked error reaches assertThrows.
        assertThrows(BleError.WifiLocked::class.java) {
            onMain { service.manageWifi(device, WifiManagementCommand.List) }
        }

        onMain { service.unlockWifi(device, recorder::ownerProof) }
        val added = onMain { service.manageWifi(device, WifiManagementCommand.Upsert("Home", "secret123", true)) }
        // The listing must contain exactly the profile just added, under the id the upsert
        // returned.
        val listed = onMain { service.manageWifi(device, WifiManagementCommand.List) } as WifiManagementResult.Listed
        assertEquals(
            listOf(SavedWifiProfile((added as WifiManagementResult.Upserted).id, "Home", true)),
            listed.snapshot.profiles,
        )
    }

    @Test
    fun aFreshScanResumesAtTheNextPageAfterTheLinkDrops() {
        // The recorder is not ready for the first two polls and drops the link after one page is
        // read, so the service has to reconnect and continue from the next page.
        recorder.scanPollsBeforeReady = 2
        recorder.dropLinksAfterPageReads = 1
        val device = onMain { service.scan() }.single()

        assertEquals(listOf("Home", "Cafe"), onMain { service.scanWifiNetworks(device, refresh = true) }.map { it.ssid })
    }

    /**
     * Starts the block on Main and idles the looper in 100 ms steps until it completes, with no
     * deadline. runBlocking then returns its value or rethrows its exception.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        while (!result.isCompleted) idle(Duration.ofMillis(100))
        return runBlocking { result.await() }
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
