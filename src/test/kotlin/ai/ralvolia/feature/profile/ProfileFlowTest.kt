package ai.ralvolia.feature.profile

import ai.ralvolia.RalvoliaApplication
import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AppLanguage
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.backend.seedIntegrationPairing
import ai.ralvolia.stubs.camera.QrCameraFrame
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The profile screens (jobs 5-10, 56-61) as the app routes "me" to ProfileFlow, on the app's live
 * environment (RalvoliaApplication), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ProfileFlowTest {
    private val app = ApplicationProvider.getApplicationContext<RalvoliaApplication>()
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    private val backend = BackendStandIn.state
    private val email = "profile-${System.nanoTime()}@ralvolia.example"
    private var signedOutTo = false

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Signs in with a password (the email stays unverified) and opens the profile. */
    private fun open(): AppEnvironment {
        BackendStandIn.start()
        AndroidKeyStoreProvider.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        synchronized(backend) { backend.account(email).passwordHash = backend.hash("open sesame", backend.account(email).salt) }
        val env = app.environment
        // The app's start (keyValue, bootstrap) runs on the main looper; let it finish first.
        val deadline = System.currentTimeMillis() + TIMEOUT
        while (env.auth.phase.value == AuthSession.Phase.Loading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        runBlocking { env.auth.loginWithEmail(email, "open sesame") }
        // The stores are activated one after another on the account work queue (the idea store
        // last); a tap before then finds no signed-in owner in its store.
        while (env.ideaStore.activeUserId.value == null && System.currentTimeMillis() < deadline + TIMEOUT) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.setContent {
            RalvoliaTheme {
                ProfileFlow(env, env.settings, onClose = {}, onSignIn = { signedOutTo = true }, onOpenDevices = {}, onOpenHelp = {})
            }
        }
        return env
    }

    private fun waitFor(value: String) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(value: String, index: Int = 0) {
        waitFor(value)
        compose.onAllNodesWithText(value)[index].let { runCatching { it.performScrollTo() }; it.performClick() }
    }

    private fun account() = synchronized(backend) { backend.accounts.getValue(email) }

    @Test
    fun accountDetailsShowTheSignedInEmail() {
        open()
        click(text(R.string.profile_account_manage))
        waitFor(text(R.string.profile_account_title))
        compose.onNodeWithText(email).assertExists()
    }

    @Test
    fun changesThePasswordButNotToAMismatchedPair() {
        open()
        click(text(R.string.profile_account_manage))
        click(text(R.string.profile_account_security))
        click(text(R.string.profile_security_change_password))
        waitFor(text(R.string.profile_password_save))
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("open sesame")
        fields[1].performTextInput("new secret 1")
        fields[2].performTextInput("new secret 2")
        waitFor(text(R.string.profile_password_mismatch))
        // Retype the confirmation to match, then save.
        fields[2].performTextClearance()
        fields[2].performTextInput("new secret 1")
        click(text(R.string.profile_password_save))
        compose.waitUntil(TIMEOUT) { account().passwordHash == backend.hash("new secret 1", account().salt) }
    }

    @Test
    fun verifiesTheEmailWithTheSentCode() {
        open()
        click(text(R.string.profile_account_manage))
        click(text(R.string.profile_account_security))
        click(text(R.string.profile_security_verify_email))
        // The screen sends the first code on entry.
        compose.waitUntil(TIMEOUT) { BackendStandIn.lastEmailCode(email) != null }
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(BackendStandIn.lastEmailCode(email)!!)
        compose.waitUntil(TIMEOUT) { account().emailVerified }
    }

    @Test
    fun signsOutOtherDevicesAndThenThisOne() {
        val env = open()
        click(text(R.string.profile_account_manage))
        val loaded = env.auth.account.value
        click(text(R.string.profile_account_security))
        // The screen reloads the account on entry; revoking first would turn that reload's token
        // stale while it is under way.
        compose.waitUntil(TIMEOUT) { env.auth.account.value !== loaded }
        click(text(R.string.profile_security_revoke_action))
        click(text(R.string.profile_security_revoke_action), index = 1)
        waitFor(text(R.string.profile_security_revoke_done))
        click(text(R.string.profile_security_sign_out))
        // The dialog's title and its confirm button both carry the action's name.
        click(text(R.string.profile_security_sign_out), index = 2)
        compose.waitUntil(TIMEOUT) { env.auth.phase.value == AuthSession.Phase.Guest }
        click(text(R.string.profile_sign_in))
        assertEquals(true, signedOutTo)
    }

    @Test
    fun deletionWaitsForTheDevicesThenDeletesTheAccount() {
        BackendStandIn.start()
        BackendStandIn.seedDevice(email, "ralvolia-sf-profile1", "Desk recorder")
        val env = open()
        click(text(R.string.profile_account_manage))
        click(text(R.string.profile_account_security))
        click(text(R.string.profile_security_delete_action))
        click(text(R.string.profile_security_delete_action), index = 1)
        waitFor(text(R.string.profile_security_account_delete_first))
        synchronized(backend) { account().devices.clear() }
        click(text(R.string.profile_security_delete_action))
        click(text(R.string.profile_security_delete_action), index = 1)
        compose.waitUntil(TIMEOUT) { env.auth.phase.value == AuthSession.Phase.Guest }
        assertEquals(null, synchronized(backend) { backend.accounts[email] })
    }

    @Test
    fun languageAndAppearanceApplyThroughAppSettings() {
        val env = open()
        click(text(R.string.profile_appearance))
        click(text(R.string.profile_appearance_dark))
        compose.waitUntil(TIMEOUT) { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals(AppAppearance.Dark, env.settings.appearance.value)
        click(text(R.string.profile_back))
        click(text(R.string.profile_language))
        click(text(R.string.profile_language_english))
        // Stored for the app's start; AppCompat applies locales through an AppCompat activity,
        // which this host (a ComponentActivity) is not.
        compose.waitUntil(TIMEOUT) { env.settings.language.value == AppLanguage.English }
    }

    @Test
    fun setsAFixedAccountTimeZone() {
        open()
        click(text(R.string.profile_timezone_title))
        waitFor(text(R.string.profile_timezone_fixed))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Tokyo")
        click(ProfileTimeZones.displayName("Asia/Tokyo"))
        compose.waitUntil(TIMEOUT) { account().timeZone == "Asia/Tokyo" && account().timeZoneMode == "fixed" }
    }

    @Test
    fun readsAndClearsNotifications() {
        BackendStandIn.start()
        val id = BackendStandIn.seedNotification(email, "Firmware ready", "Version 1.1 is out")
        open()
        click(text(R.string.profile_notifications_center))
        waitFor("Firmware ready")
        click(text(R.string.profile_notifications_mark_all_read))
        compose.waitUntil(TIMEOUT) { account().notifications.getValue(id).readAt != null }
    }

    @Test
    fun pairsAScannedIntegrationAfterApproval() {
        val env = open()
        val code = BackendStandIn.seedIntegrationPairing(client = "ChatGPT", mode = "both")
        click(text(R.string.profile_scan_connect))
        click(text(R.string.profile_pair_scan))
        // This host has no camera: the screen says so.
        waitFor(text(R.string.profile_pair_camera_unavailable))
        // The camera stand-in's frame of the issued code, read by the scanner's analyzer and handed
        // to the store as CameraQrScanner's onFound does.
        val frame = QrCameraFrame("ralvolia://integration-pair?v=1&origin=https://api.service.example&code=$code")
        var payload: String? = null
        QrAnalyzer { payload = it }.analyze(frame)
        runBlocking { scanValue(env.integrationPairingStore, payload!!) }
        waitFor(code.take(6).uppercase())
        click(text(R.string.profile_pair_approve))
        compose.waitUntil(TIMEOUT) { synchronized(backend) { backend.integrationPairings.getValue(code).status } == "approved" }
        waitFor(text(R.string.profile_pair_approved_chatgpt))
    }

    @Test
    fun privacyAndAboutWithTheAppVersion() {
        open()
        click(text(R.string.profile_privacy))
        waitFor(text(R.string.profile_privacy_title))
        click(text(R.string.profile_back))
        click(text(R.string.profile_about))
        waitFor(text(R.string.profile_about_title))
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        waitFor(text(R.string.profile_about_version_value, info.versionName.orEmpty(), info.longVersionCode))
    }

    companion object {
        private const val TIMEOUT = 10_000L
    }
}
