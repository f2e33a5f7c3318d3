package ai.ralvolia.feature.profile

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile as its users reach it: the shell's "Me" button, signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileShellTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    @Test
    fun accountDetailsShowTheSignedInEmail() {
        app.signIn()
        app.clickDescription(app.string(ai.ralvolia.R.string.shell_me))
        app.click(app.string(R.string.profile_account_manage))
        app.awaitText(app.string(R.string.profile_account_title))
        app.awaitText(app.email)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }
}
