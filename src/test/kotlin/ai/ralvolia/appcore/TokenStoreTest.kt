/*
 * Checks that TokenStore keeps the bearer token in the "ralvolia_secrets" preferences through
 * KeystoreSecretStore, with the token encrypted there and still there after a relaunch. relaunch
 * builds a new TokenStore each time, so every value it reads comes from storage and not from
 * memory. An unauthorized report clears the token and calls onUnauthorized only when it names the
 * current token. An entry that cannot be read is removed.
 */
package ai.ralvolia.appcore

import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bearer token kept by TokenStore on the real KeystoreSecretStore, over the keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun keystore() = AndroidKeyStoreProvider.install()

    /**
     * A new instance over the same preferences, standing in for an app restart.
     */
    private fun relaunch() = TokenStore(KeystoreSecretStore(context))

    @Test
    fun tokenSurvivesARestartEncryptedAndOnlyACurrentUnauthorizedClearsIt() {
        relaunch().setToken("token-1")
        val stored = context.getSharedPreferences("ralvolia_secrets", Context.MODE_PRIVATE)
            .getString(TokenStore.TOKEN_KEY, null)!!
        // The stored string must not contain the plain token.
        assertFalse(stored.contains("token-1"))

        val store = relaunch()
        assertEquals("token-1", store.bearerToken)
        // A 401 for a token already replaced leaves the current one.
        store.setToken("token-2")
        // The report names a token that was already replaced, so nothing is cleared.
        store.didReceiveUnauthorized("token-1")
        assertEquals("token-2", relaunch().bearerToken)

        var signedOut = false
        store.onUnauthorized = { signedOut = true }
        // Naming the current token calls onUnauthorized and removes the token from storage, which
        // the next relaunch shows.
        store.didReceiveUnauthorized("token-2")
        assertEquals(true, signedOut)
        assertNull(relaunch().bearerToken)
    }

    @Test
    fun anUnreadableStoredEntryIsDropped() {
        // commit writes synchronously, so the relaunch on the next line already sees this entry.
        context.getSharedPreferences("ralvolia_secrets", Context.MODE_PRIVATE).edit()
            .putString(TokenStore.TOKEN_KEY, "no-separator").commit()
        assertNull(relaunch().bearerToken)
        // The bad entry is deleted from the preferences, not merely read as null.
        assertFalse(context.getSharedPreferences("ralvolia_secrets", Context.MODE_PRIVATE).contains(TokenStore.TOKEN_KEY))
    }
}
