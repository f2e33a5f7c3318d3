package ai.ralvolia.feature.todo

import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosListResponse
import ai.ralvolia.stubs.microphone.MicrophoneShadow
import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Adding a to-do by hand and by voice, through the Todo screen's own Add and voice
 * buttons. The app's shell hides them (usesGlobalShell) and offers no entry of its own to these
 * screens, so the route is hosted without the shell here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [MicrophoneShadow::class], qualifiers = "w411dp-h891dp")
class TodoWithoutShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tab = SignedInTab(rule)

    // The phone's network state outlives the test; it goes back to Robolectric's (no Internet).
    @After
    fun networkBack() = tab.online(false)

    /**
     * onStartFocus is an empty lambda; these tests never start focus.
     */
    private fun open() = tab.start { environment -> TodoTabRoute(environment, onStartFocus = {}, usesGlobalShell = false) }

    private fun serverMemos() = runBlocking { tab.environment.api.send(MemoApi.list(), MemosListResponse.serializer()).memos.orEmpty() }

    private fun awaitServer(check: (List<MemoItem>) -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check(serverMemos())
    }

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addsAToDoByHandOnceItHasATitle() {
        open()
        // Empty title marks the empty list, so the new account starts with no to-dos.
        await("Empty title")
        rule.onNodeWithContentDescription("Add").performClick()
        await("Editor new title")
        // Save stays disabled until the title field has text.
        rule.onNodeWithText("Common save").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasText("Editor title field")).performTextInput("Book dentist")
        rule.onNodeWithText("Common save").performClick()
        await("Book dentist")
        // The new to-do must be the only one on the server.
        awaitServer { memos -> memos.map { it.title } == listOf("Book dentist") }
    }

    @Test
    fun capturesToDosByVoiceAndAddsTheReviewedOnes() {
        open()
        await("Voice start")
        // The microphone permission is granted after the screen appears but before Voice start is
        // pressed.
        shadowOf(tab.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Voice start").performClick()
        await("Voice stop")
        // Lets 150 ms of wall-clock time pass while recording, before Stop is pressed.
        Thread.sleep(150)
        rule.onNodeWithText("Voice stop").performClick()
        await("Voice review title")
        rule.onNodeWithText("Voice note of", substring = true).assertExists()
        // The count in the label shows that one reviewed draft is selected for adding.
        rule.onNodeWithText("Voice add selected (1)").performClick()
        // The title must be Voice note of, then a number, then bytes. singleOrNull makes the check
        // fail if more than one memo was added.
        awaitServer { memos -> memos.singleOrNull()?.title?.matches(Regex("Voice note of \\d+ bytes")) == true }
    }
}
