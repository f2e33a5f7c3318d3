// The start command's host part (README, "Start the app"): Robolectric plays the phone. With the
// keystore stand-in in place it starts the backend stand-in, brings the phone's network up and
// puts the recorder stand-in on the air, then launches the real RalvoliaApplication and
// MainActivity, whose AppEnvironment.live wiring is the app's own, and prints the texts of the
// composed screen.
// Run: stubs/start.sh (mvn -B test -Dtest=StartApp); the name keeps it out of the plain test run.
package ai.ralvolia.stubs.start

import ai.ralvolia.MainActivity
import ai.ralvolia.RalvoliaApplication
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.device.RecorderCloud
import ai.ralvolia.stubs.device.RecorderDevice
import ai.ralvolia.stubs.device.RecorderGattShadow
import ai.ralvolia.stubs.device.RecorderRadio
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.network.PhoneNetwork
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [RecorderGattShadow::class])
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Before
    fun hosts() {
        BackendStandIn.start()
        PhoneNetwork.up()
        val phone = RuntimeEnvironment.getApplication()
        shadowOf(phone.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(phone).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        RecorderRadio.install(RecorderDevice().apply {
            cloud = RecorderCloud { token, uid, mac -> BackendStandIn.deviceReportsIn(token, uid, mac, secret = secret) }
        })
    }

    @Test
    fun start() {
        // The app has started once its session is restored (or found absent).
        val auth = (app.activity.application as RalvoliaApplication).environment.auth
        app.waitUntil(10_000) { auth.phase.value != AuthSession.Phase.Loading }
        app.waitForIdle()
        println("---- the screen ----")
        printTexts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
        println("--------------------")
    }

    // Each node's text, or its spoken label where it shows an icon, indented by depth.
    private fun printTexts(node: SemanticsNode, depth: Int) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.map { "[$it]" }
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("<$it>") }
        val next = if (texts.isNullOrEmpty()) depth else depth + 1
        texts?.forEach { println("  ".repeat(depth) + it) }
        node.children.forEach { printTexts(it, next) }
    }

    companion object {
        // Before the app starts: it builds its KeystoreSecretStore on the platform keystore.
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
