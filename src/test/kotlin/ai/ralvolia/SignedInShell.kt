package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.network.Endpoint
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.network.PhoneNetwork
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.DeserializationStrategy
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as its users start it (RalvoliaApplication, MainActivity and its shell), signed in as a
 * fresh account of the backend stand-in. A test class takes [rules] as its rule, runs on a phone
 * screen (`@Config(qualifiers = "w411dp-h891dp")`) and installs the keystore stand-in in its
 * `@BeforeClass`, since the app builds its secret store as it starts.
 */
class SignedInShell {
    val rule = createAndroidComposeRule<MainActivity>()

    /** The compose rule; afterwards the phone's network goes back without Internet (its state outlives the test). */
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun after() {
            val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            manager.activeNetwork?.let { shadowOf(manager).setNetworkCapabilities(it, NetworkCapabilities.Builder().build()) }
        }
    }).around(rule)
    val email = "app-${System.nanoTime()}@ralvolia.example"
    val backend = BackendStandIn.state
    val environment: AppEnvironment get() = (rule.activity.application as RalvoliaApplication).environment

    fun string(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    fun account() = synchronized(backend) { backend.account(email) }

    /** Signs in with the email code the stand-in sends and waits until every store is the account's. */
    fun signIn(): SignedInShell {
        BackendStandIn.start()
        account()
        PhoneNetwork.up()
        val auth = environment.auth
        // The app's start settles first: restoring no session signs out, which cancels the requests in flight.
        await { auth.phase.value != AuthSession.Phase.Loading }
        offMain {
            auth.sendEmailCode(email, EmailCodeScene.Login, "en")
            auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
        }
        // The account work queue activates the stores one after another, the idea store last.
        await { environment.ideaStore.activeUserId.value != null }
        return this
    }

    /**
     * Runs [block] off the main thread, which await() keeps turning: the app's calls can wait on
     * work it runs there (blocking it would hang the test).
     */
    fun <T> offMain(block: suspend () -> T): T {
        val work = CoroutineScope(Dispatchers.IO).async { block() }
        await { work.isCompleted }
        return runBlocking { work.await() }
    }

    /** Sends [endpoint] through the app's own ApiClient (read here, on the main thread) with [offMain]. */
    fun <T> send(endpoint: Endpoint, deserializer: DeserializationStrategy<T>): T {
        val api = environment.api
        return offMain { api.send(endpoint, deserializer) }
    }

    /** Opens a tab of the shell's tab bar by its spoken label. */
    fun openTab(label: String) = clickDescription(label)

    fun click(text: String, index: Int = 0) {
        awaitText(text)
        rule.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Clicks the clickable node showing [text] (a menu entry or button, not a same-named label). */
    fun clickAction(text: String) {
        await { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    fun clickDescription(description: String) {
        awaitDescription(description)
        rule.onAllNodesWithContentDescription(description)[0].performClick()
    }

    /** A node whose spoken description names [text], once it shows. */
    fun described(text: String): SemanticsNodeInteraction {
        awaitDescription(text)
        return rule.onAllNodes(hasContentDescription(text, substring = true))[0]
    }

    fun awaitText(text: String, substring: Boolean = false) = await {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun awaitDescription(description: String) = await {
        rule.onAllNodesWithContentDescription(description, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits while the main looper's clock moves on, so the app's polls and delays (which run on
     * that clock) and the stand-in's threads get their turns.
     */
    fun await(timeout: Long = TIMEOUT, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    companion object {
        const val TIMEOUT = 20_000L
    }
}
