/*
 * Drives the signed-in app through its Compose UI under Robolectric. SignedInShell supplies the
 * rules, the backend, the account and its environment. Most tests open the profile from the
 * shell's Me button, tap through it by string resources, then wait for the effect on the backend's
 * account or on the app's AuthSession and settings. Backend state is read and changed only inside
 * synchronized(backend). The camera classes are swapped for the shadows in @Config, and
 * PhoneCamera decides which link the pairing sheet reads.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.BuildConfig
import ai.ralvolia.SignedInShell
import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppLanguage
import ai.ralvolia.appcore.AuthSession
import android.Manifest
import androidx.appcompat.app.AppCompatDelegate
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.backend.seedIntegrationPairing
import ai.ralvolia.stubs.camera.CameraSessionShadow
import ai.ralvolia.stubs.camera.FrameReaderShadow
import ai.ralvolia.stubs.camera.PhoneCamera
import ai.ralvolia.stubs.camera.PreviewTextureShadow
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile as its users reach it: the shell's "Me" button, signed in; against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [CameraSessionShadow::class, FrameReaderShadow::class, PreviewTextureShadow::class])
class ProfileShellTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    /**
     * The same lock and data that app.account() reads.
     */
    private val backend = app.backend

    /**
     * Formats a string resource with its arguments, as the app shows it.
     */
    private fun text(id: Int, vararg args: Any) = app.string(id, *args)

    /** Signs in and opens the profile from the shell's "Me" button. */
    private fun open() {
        app.signIn()
        // shell_me comes from the app module's resources, not this package's R.
        app.clickDescription(text(ai.ralvolia.R.string.shell_me))
    }

    /**
     * Every editable text field on screen. Tests index it in the order the semantics tree returns.
     */
    private fun fields() = app.rule.onAllNodes(hasSetTextAction())

    private fun awaitField() = app.await { fields().fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun turnsAutomaticTranscriptionOff() {
        open()
        app.awaitText(text(R.string.profile_auto_transcribe))
        // The switch shows once the account's recording settings have loaded (on by default).
        val on = isToggleable() and isOn()
        // Waits until exactly one toggle is shown on, so onNode below matches a single node.
        app.await { app.rule.onAllNodes(on).fetchSemanticsNodes().size == 1 }
        // runCatching lets the click go ahead when the scroll fails, for example when the switch
        // has no scrollable parent.
        app.rule.onNode(on).apply { runCatching { performScrollTo() } }.performClick()
        // The tap counts only once the backend's account has the flag off.
        app.await { synchronized(backend) { !app.account().autoTranscribe } }
    }

    @Test
    fun accountDetailsShowTheSignedInEmail() {
        open()
        app.click(text(R.string.profile_account_manage))
        app.awaitText(text(R.string.profile_account_title))
        app.awaitText(app.email)
    }

    @Test
    fun changesThePasswordButNotToAMismatchedPair() {
        // Gives the account a known current password by storing its hash with the account's own
        // salt.
        synchronized(backend) { app.account().passwordHash = backend.hash("open sesame", app.account().salt) }
        open()
        app.click(text(R.string.profile_account_manage))
        app.click(text(R.string.profile_account_security))
        app.click(text(R.string.profile_security_change_password))
        app.awaitText(text(R.string.profile_password_save))
        val fields = fields()
        // Fields are filled in order: current password, new password, confirmation.
        fields[0].performTextInput("open sesame")
        fields[1].performTextInput("new secret 1")
        fields[2].performTextInput("new secret 2")
        // The two new passwords differ, so the mismatch message must show before anything is
        // saved.
        app.awaitText(text(R.string.profile_password_mismatch))
        // Retype the confirmation to match, then save.
        fields[2].performTextClearance()
        fields[2].performTextInput("new secret 1")
        app.click(text(R.string.profile_password_save))
        // The saved hash must match the retyped password with the same salt.
        app.await { synchronized(backend) { app.account().passwordHash == backend.hash("new secret 1", app.account().salt) } }
    }

    @Test
    fun verifiesTheEmailWithTheSentCode() {
        open()
        // Signing in by email code verified the address; the account here has it unverified.
        synchronized(backend) { app.account().emailVerified = false }
        app.click(text(R.string.profile_account_manage))
        app.click(text(R.string.profile_account_security))
        app.click(text(R.string.profile_security_verify_email))
        // The screen sends the first code on entry.
        app.await { BackendStandIn.lastEmailCode(app.email) != null }
        awaitField()
        // No confirm button is tapped. The wait below passes only if typing the code is enough to
        // verify.
        fields()[0].performTextInput(BackendStandIn.lastEmailCode(app.email)!!)
        app.await { synchronized(backend) { app.account().emailVerified } }
    }

    @Test
    fun signsOutOtherDevicesAndThenThisOne() {
        open()
        val auth = app.environment.auth
        app.click(text(R.string.profile_account_manage))
        // Keeps the account instance shown so far, so the wait below can tell when a new one
        // arrives by identity.
        val loaded = auth.account.value
        app.click(text(R.string.profile_account_security))
        // The screen reloads the account on entry; revoking first would turn that reload's token
        // stale while it is under way.
        app.await { auth.account.value !== loaded }
        // The first tap opens the confirmation, and index 1 is its confirm button.
        app.click(text(R.string.profile_security_revoke_action))
        app.click(text(R.string.profile_security_revoke_action), index = 1)
        app.awaitText(text(R.string.profile_security_revoke_done))
        app.click(text(R.string.profile_security_sign_out))
        // The dialog's title and its confirm button both carry the action's name.
        app.click(text(R.string.profile_security_sign_out), index = 2)
        app.await { auth.phase.value == AuthSession.Phase.Guest }
        app.click(text(R.string.profile_sign_in))
        // login_continue comes from the auth module's resources and shows once the sign-in screen
        // is open.
        app.awaitText(text(ai.ralvolia.feature.auth.R.string.login_continue))
    }

    @Test
    fun aSignOutWinsOverAnAccountReloadUnderWay() {
        app.signIn()
        val auth = app.environment.auth
        // Holding the backend's lock makes the reload's request wait there. The 500 ms sleep gives
        // it time to arrive before signOut starts off the main thread.
        val reload = synchronized(backend) {
            // The reload's request waits at the backend while this device signs out.
            val reload = CoroutineScope(Dispatchers.IO).async { auth.refreshAccount() }
            Thread.sleep(500)
            app.offMain { auth.signOut() }
            reload
        }
        // The lock is released once signOut is called. After the reload finishes, both account and
        // user are still null, so the late reply did not restore them.
        app.await { reload.isCompleted }
        assertNull(auth.account.value)
        assertNull(auth.user.value)
    }

    @Test
    fun deletionWaitsForTheDevicesThenDeletesTheAccount() {
        // Starts the backend before seeding a device into it.
        BackendStandIn.start()
        // The serial uses the last eight digits of nanoTime, zero-padded. For example, nanoTime
        // ending in 00012345 gives ralvolia-sf-00012345.
        BackendStandIn.seedDevice(app.email, "ralvolia-sf-%08d".format(System.nanoTime() % 100_000_000), "Desk recorder")
        open()
        app.click(text(R.string.profile_account_manage))
        app.click(text(R.string.profile_account_security))
        app.click(text(R.string.profile_security_delete_action))
        // Index 1 is the confirm button of the dialog opened by the first tap.
        app.click(text(R.string.profile_security_delete_action), index = 1)
        // The bound device makes the backend refuse, and the page asks to remove the devices
        // first.
        app.awaitText(text(R.string.profile_security_account_delete_first))
        // Unbinds the device on the backend, then runs the same two taps again.
        synchronized(backend) { app.account().devices.clear() }
        app.click(text(R.string.profile_security_delete_action))
        app.click(text(R.string.profile_security_delete_action), index = 1)
        app.await { app.environment.auth.phase.value == AuthSession.Phase.Guest }
        // The account is gone from the backend, not just signed out.
        assertEquals(null, synchronized(backend) { backend.accounts[app.email] })
    }

    @Test
    fun setsAFixedAccountTimeZone() {
        open()
        app.click(text(R.string.profile_timezone_title))
        app.awaitText(text(R.string.profile_timezone_fixed))
        awaitField()
        // Types into the search field, then picks the entry by the same display name
        // ProfileTimeZones gives it.
        fields()[0].performTextInput("Tokyo")
        app.click(ProfileTimeZones.displayName("Asia/Tokyo"))
        app.await { synchronized(backend) { app.account().timeZone == "Asia/Tokyo" && app.account().timeZoneMode == "fixed" } }
    }

    @Test
    fun readsAndClearsNotifications() {
        BackendStandIn.start()
        // seedNotification returns the id used below to check readAt.
        val id = BackendStandIn.seedNotification(app.email, "Firmware ready", "Version 1.1 is out")
        open()
        app.click(text(R.string.profile_notifications_center))
        app.awaitText("Firmware ready")
        app.click(text(R.string.profile_notifications_mark_all_read))
        app.await { synchronized(backend) { app.account().notifications.getValue(id).readAt != null } }
    }

    /** A pairing link as a client shows it in its QR code. */
    private fun pairingLink(code: String, origin: String = "https://api.service.example") =
        "ralvolia://integration-pair?v=1&origin=$origin&code=$code"

    /** Opens the pairing sheet with the phone's back camera, allowed to the app, in front of [link]. */
    private fun openPairingBefore(link: String) {
        // Installs the camera first, so the sheet reads this link when it scans.
        PhoneCamera.install(sees = link)
        // The camera permission is granted up front, so no permission prompt is involved.
        shadowOf(app.rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.click(text(R.string.profile_scan_connect))
    }

    @Test
    fun pairsAScannedIntegrationAfterApproval() {
        open()
        val code = BackendStandIn.seedIntegrationPairing(client = "ChatGPT", mode = "both")
        openPairingBefore(pairingLink(code))
        app.click(text(R.string.profile_pair_scan))
        // The sheet shows the code's first six characters upper-cased, as part of a longer text.
        app.awaitText(code.take(6).uppercase(), substring = true)
        app.click(text(R.string.profile_pair_approve))
        app.await { synchronized(backend) { backend.integrationPairings.getValue(code).status } == "approved" }
        app.awaitText(text(R.string.profile_pair_approved_chatgpt), substring = true)
    }

    @Test
    fun refusesACodeForAnotherServerThenDeniesAScannedOne() {
        open()
        val code = BackendStandIn.seedIntegrationPairing(client = "ChatGPT", mode = "both")
        // The link's origin is not the app's server, so the first scan must show the wrong-server
        // message.
        openPairingBefore(pairingLink(code, origin = "https://elsewhere.example"))
        app.click(text(R.string.profile_pair_scan))
        app.awaitText(text(R.string.profile_pair_wrong_server))
        // Changes what the camera reads, then scans again with the right origin.
        PhoneCamera.sees = pairingLink(code)
        app.click(text(R.string.profile_pair_scan))
        app.click(text(R.string.profile_pair_deny))
        app.await { synchronized(backend) { backend.integrationPairings.getValue(code).status } == "denied" }
        app.awaitText(text(R.string.profile_pair_denied))
    }

    @Test
    fun privacyAndAboutWithTheAppVersion() {
        open()
        app.click(text(R.string.profile_privacy))
        app.awaitText(text(R.string.profile_privacy_title))
        app.click(text(R.string.profile_back))
        app.click(text(R.string.profile_about))
        app.awaitText(text(R.string.profile_about_title))
        // The version the build gives the app (BuildConfig), read back from the manifest.
        app.awaitText(text(R.string.profile_about_version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), substring = true)
    }

    @Test
    fun languageAndAppearanceApplyThroughAppSettings() {
        open()
        app.click(text(R.string.profile_appearance))
        app.click(text(R.string.profile_appearance_dark))
        // Choosing dark must reach AppCompat's night mode and the stored setting.
        app.await { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals(AppAppearance.Dark, app.environment.settings.appearance.value)
        app.click(text(R.string.profile_back))
        app.click(text(R.string.profile_language))
        app.click(text(R.string.profile_language_english))
        app.await { app.environment.settings.language.value == AppLanguage.English }
        // English must reach the application locales as the "en" tag.
        app.await { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "en" }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
