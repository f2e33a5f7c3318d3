package ai.ralvolia.feature.todo

import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosListResponse
import ai.ralvolia.network.models.MemosSyncResponse
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.stubs.microphone.MicrophoneShadow
import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 25-32: the to-do tab against the backend stand-in and the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [MicrophoneShadow::class], qualifiers = "w411dp-h891dp")
class TodoTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tab = SignedInTab(rule)

    // The phone's network state outlives the test; it goes back to Robolectric's (no Internet).
    @After
    fun networkBack() = tab.online(false)
    private val focusTitles = mutableListOf<String>()

    private fun open(usesGlobalShell: Boolean = true, vararg memos: MemoItem) {
        tab.start({ it.api.send(MemoApi.sync(memos.toList()), MemosSyncResponse.serializer()) }) { environment ->
            TodoTabRoute(environment, onStartFocus = { focusTitles += it }, usesGlobalShell = usesGlobalShell)
        }
    }

    private fun serverMemos() = runBlocking { tab.environment.api.send(MemoApi.list(), MemosListResponse.serializer()).memos.orEmpty() }

    private fun awaitServer(check: (List<MemoItem>) -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check(serverMemos())
    }

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun row(title: String) = rule.onNode(
        SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions) and hasAnyDescendant(hasText(title)),
    )

    @Test
    fun listsServerToDosInPrioritySectionsWithCompletedOnesFolded() {
        open(true, MemoItem("m1", "Buy milk", "", priority = TodoPriority.HIGH.rawValue),
            MemoItem("m2", "Water plants", "", priority = TodoPriority.LOW.rawValue),
            MemoItem("m3", "Filed taxes", "", done = true))
        await("Buy milk")
        rule.onNodeWithText("Priority section high").assertExists()
        rule.onNodeWithText("Priority section low").assertExists()
        rule.onNodeWithText("Filed taxes").assertDoesNotExist()
        rule.onNodeWithText("Completed").performClick()
        await("Filed taxes")
    }

    @Test
    fun addsAToDoByHandOnceItHasATitle() {
        open(usesGlobalShell = false)
        await("Empty title")
        rule.onNodeWithContentDescription("Add").performClick()
        await("Editor new title")
        rule.onNodeWithText("Common save").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasText("Editor title field")).performTextInput("Book dentist")
        rule.onNodeWithText("Common save").performClick()
        await("Book dentist")
        awaitServer { memos -> memos.map { it.title } == listOf("Book dentist") }
    }

    @Test
    fun editsAToDosTitle() {
        open(true, MemoItem("m1", "Call Ana", "about the trip"))
        await("Call Ana")
        rule.onNodeWithText("Call Ana").performClick()
        await("Editor edit title")
        rule.onNode(hasSetTextAction() and hasText("Call Ana")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText("Editor title field")).performTextInput("Call Ana back")
        rule.onNodeWithText("Common save").performClick()
        awaitServer { memos -> memos.single().let { it.title == "Call Ana back" && it.content == "about the trip" } }
    }

    @Test
    fun completesAToDoAndKeepsItPendingWhileOffline() {
        open(true, MemoItem("m1", "Pay rent", ""))
        await("Pay rent")
        tab.online(false)
        rule.onNodeWithContentDescription("Mark complete").performClick()
        await("Pending warning")
        assertTrue(!serverMemos().single().done)
        tab.online(true)
        awaitServer { it.single().done }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Pending warning").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun setsAToDosPriorityFromItsMenu() {
        open(true, MemoItem("m1", "Renew passport", ""))
        await("Renew passport")
        rule.onNodeWithText("Renew passport").performTouchInput { longClick() }
        rule.onNodeWithText("Priority").performClick()
        rule.onNodeWithText("Priority option high").performClick()
        awaitServer { it.single().priority == TodoPriority.HIGH.rawValue }
        await("Priority section high")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun deletesAToDoWithAnUndoWindow() {
        open(true, MemoItem("m1", "Old note", ""), MemoItem("m2", "Keep me", ""))
        await("Old note")
        row("Old note").performCustomAccessibilityActionWithLabel("Action delete")
        await("Delete undo")
        rule.onNodeWithText("Old note").assertDoesNotExist()
        rule.onNodeWithText("Delete undo").performClick()
        await("Old note")

        row("Old note").performCustomAccessibilityActionWithLabel("Action delete")
        await("Delete undo")
        rule.mainClock.advanceTimeBy(UndoWindow.inWholeMilliseconds + 100)
        awaitServer { memos -> memos.map { it.title } == listOf("Keep me") }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Delete undo").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun capturesToDosByVoiceAndAddsTheReviewedOnes() {
        open(usesGlobalShell = false)
        await("Voice start")
        shadowOf(tab.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Voice start").performClick()
        await("Voice stop")
        Thread.sleep(150)
        rule.onNodeWithText("Voice stop").performClick()
        await("Voice review title")
        rule.onNodeWithText("Voice note of", substring = true).assertExists()
        rule.onNodeWithText("Voice add selected (1)").performClick()
        awaitServer { memos -> memos.singleOrNull()?.title?.matches(Regex("Voice note of \\d+ bytes")) == true }
    }

    @Test
    fun startsAFocusSessionOnAToDo() {
        open(true, MemoItem("m1", "Write report", ""))
        await("Write report")
        rule.onNodeWithText("Start focus").performClick()
        assertEquals(listOf("Write report"), focusTitles)
    }
}
