package ai.ralvolia.feature.spark

import ai.ralvolia.feature.todo.SignedInTab
import ai.ralvolia.network.endpoints.IdeaApi
import ai.ralvolia.network.models.IdeaItem
import ai.ralvolia.network.models.IdeasListResponse
import ai.ralvolia.network.models.IdeasSyncResponse
import ai.ralvolia.stubs.microphone.MicrophoneShadow
import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 33-36: the ideas tab against the backend stand-in and the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [MicrophoneShadow::class], qualifiers = "w411dp-h891dp")
class SparkTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tab = SignedInTab(rule)

    // The phone's network state outlives the test; it goes back to Robolectric's (no Internet).
    @After
    fun networkBack() = tab.online(false)

    private fun open(usesGlobalShell: Boolean = true, vararg ideas: IdeaItem) {
        tab.start({ it.api.send(IdeaApi.sync(ideas.toList()), IdeasSyncResponse.serializer()) }) { environment ->
            SparkTabRoute(environment, usesGlobalShell = usesGlobalShell)
        }
    }

    private fun serverIdeas() = runBlocking { tab.environment.api.send(IdeaApi.list(), IdeasListResponse.serializer()).ideas.orEmpty() }

    private fun awaitServer(check: (List<IdeaItem>) -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check(serverIdeas())
    }

    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun listsTheServersIdeas() {
        open(true, IdeaItem("i1", "Rope bridge", "across the creek", "2026-12-01"), IdeaItem("i2", "Tea garden", "by the shed", "2026-12-02"))
        await("Rope bridge")
        await("Tea garden")
    }

    @Test
    fun capturesIdeasByVoiceAndSavesTheReviewedDraft() {
        open(usesGlobalShell = false)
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

    @Test
    fun editsAnIdeaButNotIntoABlankOne() {
        open(true, IdeaItem("i1", "Rope bridge", "across the creek", "2026-12-01"))
        await("Rope bridge")
        rule.onNodeWithText("Rope bridge").performClick()
        await("Editor navigation title")
        field("Rope bridge").performTextClearance()
        field("across the creek").performTextClearance()
        rule.onNodeWithText("Common save").assertIsNotEnabled()
        field("Editor title").performTextInput("Suspension bridge")
        rule.onNodeWithText("Common save").performClick()
        awaitServer { ideas -> ideas.single().title == "Suspension bridge" }
    }

    @Test
    fun deletesAnIdeaFromItsMenu() {
        open(true, IdeaItem("i1", "Rope bridge", "across the creek", "2026-12-01"), IdeaItem("i2", "Tea garden", "by the shed", "2026-12-02"))
        await("Rope bridge")
        rule.onNodeWithText("Rope bridge").performTouchInput { longClick() }
        rule.onNodeWithText("Action delete").performClick()
        awaitServer { ideas -> ideas.map { it.title } == listOf("Tea garden") }
        rule.onNodeWithText("Rope bridge").assertDoesNotExist()
    }
}
