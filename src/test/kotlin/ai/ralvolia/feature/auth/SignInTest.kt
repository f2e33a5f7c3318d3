/*
 * Drives MainActivity through each sign-in path in Compose under Robolectric: email code,
 * new-account setup, password, password reset, and a wrong code. BackendStandIn is started before
 * each test with the phone network up. Tests seed accounts through its shared state while holding
 * its lock, and read back the emailed code with lastEmailCode. Each email carries nanoTime, so
 * accounts from different tests never collide. Helpers wait for a text before acting on it.
 * Sign-in counts as done once the sign-in entry is gone and Recordings shows.
 */
package ai.ralvolia.feature.auth

import ai.ralvolia.MainActivity
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.network.PhoneNetwork
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the guest shell's sign-in prompt to a signed-in shell, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Shared backend state. Every read or write of it in this class synchronizes on it.
     */
    private val backend = BackendStandIn.state

    @Before
    fun hosts() {
        BackendStandIn.start()
        PhoneNetwork.up()
    }

    @Test
    fun signsInWithAnEmailCode() {
        val email = "code-${System.nanoTime()}@example.com"
        // Seeds an existing account, so the code step signs in directly. The unseeded test is
        // asked for a name and password instead.
        synchronized(backend) { backend.account(email) }
        openSignIn(email)
        click("Login continue")
        typeCode(sentCode(email))
        awaitSignedIn()
    }

    @Test
    fun aNewAccountGetsItsNameAndPassword() {
        val email = "new-${System.nanoTime()}@example.com"
        openSignIn(email)
        click("Login continue")
        typeCode(sentCode(email))
        awaitText("Login new account title")
        // Fields are picked by index in tree order: name, password, then its repeat.
        field(0).performTextInput("Ada")
        field(1).performTextInput("correct horse")
        field(2).performTextInput("correct horse")
        click("Login save")
        awaitSignedIn()
        val account = synchronized(backend) { backend.accounts.getValue(email) }
        assertEquals("Ada", account.displayName)
        // The stored password is checked by recomputing the backend's hash with the account's
        // salt.
        assertEquals(backend.hash("correct horse", account.salt), account.passwordHash)
    }

    @Test
    fun signsInWithAPassword() {
        val email = "password-${System.nanoTime()}@example.com"
        seedPassword(email, "open sesame")
        openSignIn(email)
        click("Login entry use password")
        // Field 1, because field 0 still holds the email typed by openSignIn.
        field(1).performTextInput("open sesame")
        click("Login action sign in")
        awaitSignedIn()
    }

    @Test
    fun resetsAForgottenPassword() {
        val email = "reset-${System.nanoTime()}@example.com"
        seedPassword(email, "forgotten one")
        openSignIn(email)
        click("Login entry use password")
        click("Login forgot password")
        click("Login send code")
        typeCode(sentCode(email))
        awaitText("Login new password title")
        field(0).performTextInput("remembered one")
        field(1).performTextInput("remembered one")
        click("Login new password save")
        awaitSignedIn()
        val account = synchronized(backend) { backend.accounts.getValue(email) }
        assertEquals(backend.hash("remembered one", account.salt), account.passwordHash)
    }

    @Test
    fun aWrongCodeShowsItsError() {
        val email = "wrong-${System.nanoTime()}@example.com"
        synchronized(backend) { backend.account(email) }
        openSignIn(email)
        click("Login continue")
        // Picks whichever of two six-digit codes differs from the one sent, so the typed code can
        // never match by chance.
        val wrong = if (sentCode(email) == "000000") "111111" else "000000"
        typeCode(wrong)
        awaitText(app.activity.getString(ai.ralvolia.appcore.R.string.error_auth_invalid_code))
        // After the error the code screen is still showing.
        app.onNodeWithText("Login code title").assertExists()
    }

    private fun openSignIn(email: String) {
        awaitText("Account sign in")
        click("Account sign in")
        awaitText("Login unified title")
        field(0).performTextInput(email)
    }

    private fun sentCode(email: String): String {
        awaitText("Login code title")
        // Runs only after the code screen shows, so the code has been sent. The !! fails the test
        // if no code was recorded.
        return BackendStandIn.lastEmailCode(email)!!
    }

    /**
     * The code field is found by its content description rather than by index.
     */
    private fun typeCode(code: String) =
        app.onNodeWithContentDescription("Login code field").performTextInput(code)

    private fun seedPassword(email: String, password: String) = synchronized(backend) {
        val account = backend.account(email)
        account.passwordHash = backend.hash(password, account.salt)
    }

    /**
     * Signed in means no "Account sign in" node remains and a "Recordings" node exists, checked
     * repeatedly until TIMEOUT.
     */
    private fun awaitSignedIn() = app.waitUntil(TIMEOUT) {
        app.onAllNodesWithText("Account sign in").fetchSemanticsNodes().isEmpty() &&
            app.onAllNodesWithText("Recordings").fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The index counts all nodes with a set-text action, in tree order. An index past the end
     * throws.
     */
    private fun field(index: Int) = app.onAllNodes(hasSetTextAction())[index]

    /**
     * Waits for the text first, so the click does not fail while the screen is still changing.
     */
    private fun click(text: String) {
        awaitText(text)
        app.onNodeWithText(text).performClick()
    }

    private fun awaitText(text: String) = app.waitUntil(TIMEOUT) {
        app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        /**
         * Ten seconds, in milliseconds, for each waitUntil.
         */
        private const val TIMEOUT = 10_000L

        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
