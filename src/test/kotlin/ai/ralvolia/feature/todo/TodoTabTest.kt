package ai.ralvolia.feature.todo

import ai.ralvolia.SignedInShell
import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosListResponse
import ai.ralvolia.network.models.MemosSyncResponse
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.network.PhoneNetwork
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Todo tab of the app's shell, signed in, against the backend stand-in.
 * Adding by hand and by voice (the screen's own entries, which the shell hides) are in TodoWithoutShellTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TodoTabTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules
    /**
     * A getter, so each use reads app.rule at that moment.
     */
    private val rule get() = app.rule

    /** Signs in, puts [memos] on the account's server list and opens the Todo tab. */
    private fun open(vararg memos: MemoItem) {
        app.signIn()
        app.send(MemoApi.sync(memos.toList()), MemosSyncResponse.serializer())
        app.openTab("Todo")
    }

    /**
     * A null memos field becomes an empty list.
     */
    private fun serverMemos() = app.send(MemoApi.list(), MemosListResponse.serializer()).memos.orEmpty()

    private fun awaitServer(check: (List<MemoItem>) -> Boolean) = app.await { check(serverMemos()) }

    /**
     * The title text sits in a child node; this matcher selects the row, the node that carries
     * CustomActions and has that title among its descendants.
     */
    private fun row(title: String) = rule.onNode(
        SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions) and hasAnyDescendant(hasText(title)),
    )

    @Test
    fun listsServerToDosInPrioritySectionsWithCompletedOnesFolded() {
        // m3 is done, so it should be folded under Completed, while m1 and m2 appear under their
        // own priority sections.
        open(MemoItem("m1", "Buy milk", "", priority = TodoPriority.HIGH.rawValue),
            MemoItem("m2", "Water plants", "", priority = TodoPriority.LOW.rawValue),
            MemoItem("m3", "Filed taxes", "", done = true))
        app.awaitText("Buy milk")
        rule.onNodeWithText("Priority section high").assertExists()
        rule.onNodeWithText("Priority section low").assertExists()
        // Folded means the completed to-do is absent from the tree until Completed is clicked.
        rule.onNodeWithText("Filed taxes").assertDoesNotExist()
        app.click("Completed")
        app.awaitText("Filed taxes")
    }

    @Test
    fun editsAToDosTitle() {
        open(MemoItem("m1", "Call Ana", "about the trip"))
        app.click("Call Ana")
        app.awaitText("Editor edit title")
        rule.onNode(hasSetTextAction() and hasText("Call Ana")).performTextClearance()
        // After clearing, the title field is found by the text it shows while empty.
        rule.onNode(hasSetTextAction() and hasText("Editor title field")).performTextInput("Call Ana back")
        rule.onNodeWithText("Common save").performClick()
        // The notes must come through the title edit unchanged.
        awaitServer { memos -> memos.single().let { it.title == "Call Ana back" && it.content == "about the trip" } }
    }

    @Test
    fun completesAToDoAndKeepsItPendingWhileOffline() {
        open(MemoItem("m1", "Pay rent", ""))
        app.awaitText("Pay rent")
        // The network goes down before the tap, so the completion cannot reach the server yet.
        PhoneNetwork.down()
        rule.onNodeWithContentDescription("Mark complete").performClick()
        app.awaitText("Pending warning")
        // While the warning shows, the server copy is still not done.
        assertTrue(!serverMemos().single().done)
        PhoneNetwork.up()
        awaitServer { it.single().done }
        // Once the completion has synced, the pending warning has to disappear.
        app.await { rule.onAllNodesWithText("Pending warning").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun setsAToDosPriorityFromItsMenu() {
        open(MemoItem("m1", "Renew passport", ""))
        app.awaitText("Renew passport")
        rule.onNodeWithText("Renew passport").performTouchInput { longClick() }
        app.click("Priority")
        app.click("Priority option high")
        awaitServer { it.single().priority == TodoPriority.HIGH.rawValue }
        app.awaitText("Priority section high")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun deletesAToDoWithAnUndoWindow() {
        open(MemoItem("m1", "Old note", ""), MemoItem("m2", "Keep me", ""))
        app.awaitText("Old note")
        // A left swipe on the row deletes it with an undo offer, and the row leaves the screen at
        // once.
        row("Old note").performTouchInput { swipeLeft() }
        app.awaitText("Delete undo")
        rule.onNodeWithText("Old note").assertDoesNotExist()
        rule.onNodeWithText("Delete undo").performClick()
        app.awaitText("Old note")
        app.await { rule.onAllNodesWithText("Delete undo").fetchSemanticsNodes().isEmpty() }
        // Virtual time is pushed 100 ms past UndoWindow, proving that the undone delete never
        // fires later and the server keeps the to-do.
        rule.mainClock.advanceTimeBy(UndoWindow.inWholeMilliseconds + 100)
        rule.onNodeWithText("Old note").assertExists()
        assertTrue(serverMemos().any { it.title == "Old note" })

        // The second delete goes through the row's labelled accessibility action and is left to
        // expire this time.
        row("Old note").performCustomAccessibilityActionWithLabel("Action delete")
        app.awaitText("Delete undo")
        // Letting the window run out commits the delete, leaving only m2 on the server.
        rule.mainClock.advanceTimeBy(UndoWindow.inWholeMilliseconds + 100)
        awaitServer { memos -> memos.map { it.title } == listOf("Keep me") }
        app.await { rule.onAllNodesWithText("Delete undo").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun startsAFocusSessionOnAToDo() {
        open(MemoItem("m1", "Write report", ""))
        app.click("Start focus")
        // The shell opens the Focus tab with the to-do's title linked.
        app.await { rule.onAllNodesWithText("Start focus").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Focus").assertIsSelected()
        app.awaitText("Write report")
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
