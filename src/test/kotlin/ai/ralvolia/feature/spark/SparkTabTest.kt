/*
 * Drives the signed-in shell's Spark tab with Compose UI tests under Robolectric and checks the
 * results on the account's server idea list. open seeds that list with IdeaApi.sync and then opens
 * the tab, so each test starts from exactly the ideas it passes. serverIdeas reads the list back
 * with IdeaApi.list, and awaitServer hands app.await a predicate over that fresh list, so a test
 * is judged by what the server holds and not only by the screen. The key store provider is
 * installed once, before any test in the class runs.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.SignedInShell
import ai.ralvolia.network.endpoints.IdeaApi
import ai.ralvolia.network.models.IdeaItem
import ai.ralvolia.network.models.IdeasListResponse
import ai.ralvolia.network.models.IdeasSyncResponse
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Spark tab of the app's shell, signed in, against the backend stand-in.
 * Capturing ideas by voice (the screen's own voice button, which the shell hides) is in SparkWithoutShellTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SparkTabTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own SignedInShell
     * and rules.
     */
    private val app = SignedInShell()
    @get:Rule val rules = app.rules
    /**
     * This is a getter rather than a stored field, so each use reads app.rule at that moment.
     */
    private val rule get() = app.rule

    /** Signs in, puts [ideas] on the account's server list and opens the Spark tab. */
    private fun open(vararg ideas: IdeaItem) {
        app.signIn()
        // The sync runs after signIn, because it writes to the signed-in account's list, and
        // before openTab, so the tab's first load already sees the seeded ideas.
        app.send(IdeaApi.sync(ideas.toList()), IdeasSyncResponse.serializer())
        app.openTab("Spark")
    }

    /**
     * A null ideas field in the response becomes an empty list, so the predicates given to
     * awaitServer never receive null.
     */
    private fun serverIdeas() = app.send(IdeaApi.list(), IdeasListResponse.serializer()).ideas.orEmpty()

    private fun awaitServer(check: (List<IdeaItem>) -> Boolean) = app.await { check(serverIdeas()) }

    /**
     * Finds an editable node by the text it currently shows. Once a field is cleared, it is found
     * by the text it shows while empty, as with Editor title.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun listsTheServersIdeas() {
        open(IdeaItem("i1", "Rope bridge", "across the creek", "2026-12-01"), IdeaItem("i2", "Tea garden", "by the shed", "2026-12-02"))
        app.awaitText("Rope bridge")
        app.awaitText("Tea garden")
    }

    @Test
    fun editsAnIdeaButNotIntoABlankOne() {
        open(IdeaItem("i1", "Rope bridge", "across the creek", "2026-12-01"))
        app.click("Rope bridge")
        app.awaitText("Editor navigation title")
        field("Rope bridge").performTextClearance()
        field("across the creek").performTextClearance()
        // With both the title and the notes cleared, Save must be disabled. It is clicked only
        // after a new title is typed.
        rule.onNodeWithText("Common save").assertIsNotEnabled()
        field("Editor title").performTextInput("Suspension bridge")
        rule.onNodeWithText("Common save").performClick()
        // single() throws unless the list holds exactly one idea, so an edit that added a second
        // idea instead of changing i1 cannot pass.
        awaitServer { ideas -> ideas.single().title == "Suspension bridge" }
    }

    @Test
    fun deletesAnIdeaFromItsMenu() {
        open(IdeaItem("i1", "Rope bridge", "across the creek", "2026-12-01"), IdeaItem("i2", "Tea garden", "by the shed", "2026-12-02"))
        app.awaitText("Rope bridge")
        // The long press opens the idea's menu, where the delete entry has the label Action
        // delete.
        rule.onNodeWithText("Rope bridge").performTouchInput { longClick() }
        app.click("Action delete")
        awaitServer { ideas -> ideas.map { it.title } == listOf("Tea garden") }
        // Besides the server check, the deleted row must also leave the screen.
        app.await { rule.onAllNodesWithText("Rope bridge").fetchSemanticsNodes().isEmpty() }
    }

    companion object {
        /**
         * Installed once before any test in the class signs in.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
