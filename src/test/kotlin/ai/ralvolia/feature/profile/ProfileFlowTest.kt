package ai.ralvolia.feature.profile

import ai.ralvolia.RalvoliaApplication
import ai.ralvolia.appcore.AppAppearance
import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AppLanguage
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
 * Appearance and language (the profile's settings that act on the host activity) as the app
 * routes "me" to ProfileFlow, on the app's live environment, against the backend stand-in.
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
                ProfileFlow(env, env.settings, onClose = {}, onSignIn = {}, onOpenDevices = {}, onOpenHelp = {})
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

    companion object {
        private const val TIMEOUT = 10_000L
    }
}
