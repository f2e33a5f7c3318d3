package ai.ralvolia.feature.spark

import ai.ralvolia.feature.todo.SignedInTab
import ai.ralvolia.network.endpoints.IdeaApi
import ai.ralvolia.network.models.IdeaItem
import ai.ralvolia.network.models.IdeasListResponse
import ai.ralvolia.stubs.microphone.MicrophoneShadow
import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Capturing ideas by voice through the Spark screen's own voice button. The app's shell
 * hides it (usesGlobalShell) and offers no entry of its own to this screen, so the route is hosted
 * without the shell here, against the backend and microphone stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [MicrophoneShadow::class], qualifiers = "w411dp-h891dp")
class SparkWithoutShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tab = SignedInTab(rule)

    // The phone's network state outlives the test; it goes back to Robolectric's (no Internet).
    @After
    fun networkBack() = tab.online(false)

    private fun open() = tab.start { environment -> SparkTabRoute(environment, usesGlobalShell = false) }

    private fun serverIdeas() = runBlocking { tab.environment.api.send(IdeaApi.list(), IdeasListResponse.serializer()).ideas.orEmpty() }

    private fun awaitServer(check: (List<IdeaItem>) -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check(serverIdeas())
    }

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun capturesIdeasByVoiceAndSavesTheReviewedDraft() {
        open()
        shadowOf(tab.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        await("Voice start")
        // Ideas are organized online only: offline the voice button waits for the network.
        tab.online(false)
        await("Voice offline")
        rule.onNodeWithText("Voice offline").assertIsNotEnabled()
        tab.online(true)
        await("Voice start")
        rule.onNodeWithText("Voice start").performClick()
        await("Voice stop")
        Thread.sleep(150)
        rule.onNodeWithText("Voice stop").performClick()
        await("Voice review title")
        // The transcript card and the draft's two fields show what was heard; a draft emptied of
        // both can't be saved.
        assertEquals(3, rule.onAllNodesWithText("Voice note of", substring = true).fetchSemanticsNodes().size)
        repeat(2) { rule.onAllNodes(hasSetTextAction() and hasText("Voice note of", substring = true))[0].performTextClearance() }
        rule.onNodeWithText("Voice save").assertIsNotEnabled()
        field("Editor title").performTextInput("Hum a tune")
        rule.onNodeWithText("Voice save").assertIsEnabled().performClick()
        awaitServer { ideas -> ideas.map { it.title } == listOf("Hum a tune") }
    }
}
